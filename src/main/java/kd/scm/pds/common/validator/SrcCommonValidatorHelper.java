package kd.scm.pds.common.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Runs the validators configured for an entity and operation. Each pds_validatorconfig row names
 * the entity (entitykey), the operation (operationkey), the validator's class (classname), its
 * order (seq) and whether it is on (enable); its parameters are in its paramentry rows.
 */
public class SrcCommonValidatorHelper {

    /** Runs the configured validators on the bill in order; the messages of those that failed, joined, or "". */
    public static String validate(DynamicObject billObj, String entityName, String operationKey, IFormView view) {
        List<String> messages = new ArrayList<>();
        // Only enabled rows (enable as the text "1") of this entity and operation run.
        QFilter filter = new QFilter("entitykey", "=", entityName).and("operationkey", "=", operationKey)
                .and("enable", "=", "1");
        // Ordered by seq, so validators run, and their messages are joined, in that order.
        for (DynamicObject row : QueryServiceHelper.query("pds_validatorconfig", "id,classname", filter.toArray(),
                "seq")) {
            // A fresh context for each validator, so one failure never carries into the next; the
            // option stays at its default.
            SrcValidatorData context = new SrcValidatorData();
            context.setBillObj(billObj);
            context.setBizObject(entityName);
            context.setOperation(operationKey);
            context.setView(view);
            context.setPluginId(row.get("id"));
            // A new instance on every run; the class needs an accessible no-argument constructor.
            newValidator(row.getString("classname")).validate(context);
            if (!context.isSucced()) {
                messages.add(context.getMessage());
            }
        }
        // Messages are separated by newlines; "" when every validator passed.
        return String.join("\n", messages);
    }

    private static ISrcValidator newValidator(String className) {
        try {
            return (ISrcValidator) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("校验器%1$s无法加载。",
                    "SrcCommonValidatorHelper_0", "scm-pds-common"), className), e);
        }
    }
}
