package kd.scm.src.common.change;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.change.DataHandleFactory;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * The handling that applies a sourcing change bill to the bills it names. Each row of a
 * component's data (in the event's parameters, by component key, in the template's order) names
 * in srcentryid the row it changes; the fields of the row that the named row also has (not id,
 * seq or srcentryid) are copied onto it. Each changed row gives one log line of its changed
 * fields, old and new value; the changed rows are saved together at the end.
 */
public class SrcDataHandleFactory extends DataHandleFactory {

    private static final List<String> NOT_CHANGED = List.of("id", "seq", "srcentryid");

    public SrcDataHandleFactory(DynamicObject obj) {
        super(obj);
    }

    @Override
    protected List<IDataHandleService> getHandleServices() {
        return Collections.singletonList(this::applyChange);
    }

    private HandleResult applyChange(HandleEvent event) {
        HandleResult result = new HandleResult();
        // Targets are keyed by entity name and id. A row named by several changes is loaded once,
        // takes all of them, and is saved once.
        Map<String, DynamicObject> targets = new LinkedHashMap<>();
        for (String compKey : TemplateUtil.getCompKeyList(event.getObj())) {
            Object compObj = event.getParams().get(compKey);
            // A component with no DynamicObject among the event's parameters is skipped.
            if (!(compObj instanceof DynamicObject)) {
                continue;
            }
            for (DynamicObject row : ((DynamicObject) compObj).getDynamicObjectCollection("entryentity")) {
                DynamicObject named = row.getDynamicObject("srcentryid");
                if (named == null) {
                    continue;
                }
                String entity = named.getDataEntityType().getName();
                DynamicObject target = targets.computeIfAbsent(entity + ' ' + named.getPkValue(),
                        key -> BusinessDataServiceHelper.loadSingle(named.getPkValue(), entity));
                if (target != null) {
                    applyRow(row, target, entity, result);
                }
            }
        }
        // Every loaded target is saved, including those no field changed.
        SaveServiceHelper.save(targets.values().toArray(new DynamicObject[0]));
        return result;
    }

    private void applyRow(DynamicObject row, DynamicObject target, String entity, HandleResult result) {
        List<String> targetFields = DynamicObjectUtil.getDynamicAllProperties(target);
        List<String> changes = new ArrayList<>();
        for (String field : DynamicObjectUtil.getDynamicAllProperties(row)) {
            String oldText = text(target.get(field));
            String newText = text(row.get(field));
            // Values are compared by their log text. So 1.50 and 1.5, or two references with the
            // same id, count as unchanged.
            if (!NOT_CHANGED.contains(field) && targetFields.contains(field) && !oldText.equals(newText)) {
                target.set(field, row.get(field));
                changes.add(String.format(ResManager.loadKDString("%1$s由“%2$s”改为“%3$s”", "SrcDataHandleFactory_0",
                        "scm-src-common"), field, oldText, newText));
            }
        }
        if (!changes.isEmpty()) {
            // One log line per target with changes, its field changes joined by "；".
            result.getHandLogList().add(String.format(ResManager.loadKDString("%1$s（%2$s）：%3$s", "SrcDataHandleFactory_1",
                    "scm-src-common"), entity, target.getPkValue(), String.join("；", changes)));
        }
    }

    /** A value as the log shows it: a reference by its id, a number without trailing zeros. */
    private static String text(Object value) {
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (plain instanceof Number) {
            // For example, 12.500 shows as 12.5, and 100 shows as 100 rather than 1E+2.
            return new BigDecimal(plain.toString()).stripTrailingZeros().toPlainString();
        }
        return plain == null ? "" : plain.toString();
    }
}
