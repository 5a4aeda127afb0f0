/*
 * Fails submission when a user is both a scorer and an expert on the same evaluation bill. It
 * gathers scorer user ids from the multi-valued scorer field of every config row, and expert user
 * ids through each expert row's supplier. It then intersects the two sets and reports the
 * overlapping users by name. With no config rows or no expert rows, it returns without checking.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 考评专家提交时校验
 * 
 */
public class SrcExpertEvaluatePushValidator2 implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        long billId = SrmCommonUtil.getPkValue(context.getBillObj());

        QFilter qFilter = new QFilter("billid", "=", billId);

        // 专家与评委不能重叠，就是某人既是评委又是专家
        DynamicObject[] scorers = BusinessDataServiceHelper.load("src_evaluateconfigf7", "scorer", qFilter.toArray());
        if (scorers.length == 0) {
            return;
        }

        // The ids from all config rows are merged, so a person named on any row counts as a
        // scorer.
        Set<Long> scorerSet = new HashSet<>(4);
        for (DynamicObject scorer : scorers) {
            scorerSet.addAll(MultiBasedataUtils.getBasedataIdSet(scorer, "scorer"));
        }

        DynamicObjectCollection rows = QueryServiceHelper.query("src_evaluateexpertf7", "supplier.user.id",
                qFilter.toArray());
        if (rows.size() == 0) {
            return;
        }

        Set<Long> expertSet = rows.stream().map(e -> e.getLong("supplier.user.id")).collect(Collectors.toSet());

        // Worked case: scorers {101, 102} and experts {102, 103} give {102}. An empty intersection
        // lets the bill pass.
        Set<Long> userSet = PdsCommonUtils.getIntersectSet(scorerSet, expertSet);

        if (userSet.size() > 0) {
            QFilter qfilter = new QFilter("id", "in", userSet);
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "number,name", qfilter.toArray());
            // Names go into a set, so two overlapping users who share one name are listed once.
            Set<String> userNames = users.stream().map(e -> e.getString("name")).collect(Collectors.toSet());

            getUnSuccedResult(context,
                    String.format(ResManager.loadKDString("这些评委与专家重叠，评委不允许自己评自己： %1$s。",
                    "SrcExpertEvaluatePushValidator2_0", "scm-src-opplugin", new Object[0]),
                    String.join(",", userNames)));
        }
    }

}
