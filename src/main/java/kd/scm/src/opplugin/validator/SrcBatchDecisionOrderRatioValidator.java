/*
 * For every operation except unaudit, checks order ratios for the purchase lists named in the
 * batch decision's entries. The shared validation supplies the changed component object and the
 * project. The purlist ids taken from the entries are passed with the project to
 * SrcDecisionOrderRatioValidator.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 非反审核时判断包件的中标份额是否超过分批定标单份额总和
 *
 */
public class SrcBatchDecisionOrderRatioValidator implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        Object opKey = validateEvent.getParams().get("opkey");
        if ("unaudit".equals(opKey)) {
            return new ValidateResult();
        }
        ValidateResult result =
                SrcBidChangeUtil.commonValidate(validateEvent, "src_decision_purlist");
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObjectCollection rows = result.getChgCompObj().getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            // A decision with no entries is rejected here, before the ratio check runs.
            return getUnSuccedResult(result, ResManager.loadKDString("定标分录不能为空。", "SrcBatchDecisionOrderRatioValidator_0",
                    "scm-src-opplugin"));
        }
        // Each entry reaches its purlist through srcentryid. Several entries on the same purlist
        // give one id in the set.
        Set<Long> purlistIds = rows.stream().map(e -> e.getLong("srcentryid.purlist.id")).collect(Collectors.toSet());
        SrcValidatorData context = new SrcValidatorData();
        context.setBillObj(result.getProjectObj());
        // The ids go into the context with the project, so the ratio validator receives the lists
        // this decision covers.
        context.setPurlistIds(purlistIds);
        ISrcValidator validator = new SrcDecisionOrderRatioValidator();
        validator.validate(context);
        if (!context.isSucced()) {
            // Failure text from the context goes through getUnSuccedResult, and the same result
            // object is then returned.
            getUnSuccedResult(result, context.getMessage());
        }
        return result;
    }

}
