/*
 * An extension handler that updates the review status of a scorer task and its packages, then
 * saves both.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreHelper;

public class SrcScorerTaskConfirmOp implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(final ExtPluginContext context) {
        final List<DynamicObject> scorertaskList = new ArrayList<>(1);
        final List<DynamicObject> packageList = new ArrayList<>(8);
        final DynamicObject scorertaskObj = context.getBillObj();
        final SrcScoreContext scoreContext = new SrcScoreContext();
        // 处理评分任务及标包的评审状态，再分别保存
        SrcScoreHelper.handleAssessStatus(scoreContext, scorertaskObj, scorertaskList, packageList, false);
        // Packages are saved first and then the scorer task, each list in its own save call.
        PdsCommonUtils.saveDynamicObjects(packageList);
        PdsCommonUtils.saveDynamicObjects(scorertaskList);
    }
}
