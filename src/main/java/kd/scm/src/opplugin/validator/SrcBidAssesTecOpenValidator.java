/*
 * Blocks submission of a sourcing project while any of its bid-opening packages still has the
 * technical bid unopened. Unless the flow template contains a scorer-task node, it also blocks
 * while a valid package's technical evaluation is unfinished and a scorer is still at work. Both
 * checks are exists queries on src_bidopenpackage, filtered by the project's primary key in
 * billid. The open check runs first and returns on failure, so an unopened package yields only
 * that message.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 提交校验，校验当前项目中，是否所有标段技术标已全部开标且完成评标。
 */
public class SrcBidAssesTecOpenValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();

        // projectId keys both package lookups through the billid field.
        long projectId = SrmCommonUtil.getPkValue(billObj);
        // 存在未开标标段
        if (isExistsNotTecOpen(projectId)) {
            getUnSuccedResult(context, ResManager.loadKDString("还有未开标的标段，请全部开标后再提交。", "SrcBidAssesTecOpenValidator_0",
                    "scm-src-opplugin", new Object[0]));
            return;
        }
        // 流程中包含评标任务节点时不校验评标进度
        if (SrcBidCompTplUtil.hasNode(billObj, "src_scorertask")) {
            return;
        }

        // 存在未评标完成的标段
        if (isExistsNotTecAccess(projectId)) {
            // Only scorers with the codes "1" and "3" are looked up. When none is found, no
            // message is added and the bill passes, even though a package is unfinished.
            String scorerName = SrcBidAssessUtils.getUnFinishScorer(projectId,
                    PdsCommonUtils.buildSet(new String[] {"1", "3"}));
            if (StringUtils.isNotEmpty(scorerName)) {
                getUnSuccedResult(context,
                        String.format(
                                ResManager.loadKDString("%1$s评标中，请全部评标后再提交。", "SrcBidAssesTecOpenValidator_2",
                                        "scm-src-opplugin", new Object[0]),
                                scorerName));
            }
        }
    }

    /**
     * 根据项目id查询是否存在技术标未开标的标段
     * 
     * @param projectId
     *            - 项目id
     * @return 是否存在未开标的标段
     */
    private boolean isExistsNotTecOpen(final long projectId) {
        QFilter filters = new QFilter("billid", "=", projectId);
        // The flag is compared with the char '0', so only packages whose istecopen is "0" count as
        // unopened. A project with no package rows passes.
        filters = filters.and("istecopen", "=", '0');
        return QueryServiceHelper.exists("src_bidopenpackage", filters.toArray());
    }

    /**
     * 根据项目id查询有效标段中是否存在技术标未评标完成的标段
     * 
     * @param projectId
     *            - 项目id
     * @return 是否存在未评标完成的标段
     */
    private boolean isExistsNotTecAccess(long projectId) {
        QFilter qfilter = new QFilter("billid", "=", projectId);
        qfilter.and("istecassess", "=", '0');
        // Narrows the search to the ids returned by SrcPurListUtil.getValidPackageIds for this
        // project.
        qfilter.and("id", "in", SrcPurListUtil.getValidPackageIds(projectId));
        return QueryServiceHelper.exists("src_bidopenpackage", qfilter.toArray());
    }
}
