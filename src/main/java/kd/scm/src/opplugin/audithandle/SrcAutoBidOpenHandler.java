/*
 * When the flow configuration enables isAutoOpenAndPushScoreTask (default "0"), this handler opens
 * bids automatically. On audit it marks every bid-open package of the project as technically
 * opened, technically assessed and commercially opened, with the current time and user, and then
 * pushes the scoring task. On any other operation it clears those flags, dates and users and
 * deletes the project's old bid-open data. The package changes are saved before the scoring step
 * runs, and the project's open status is set last in both cases.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenOldDataDelete;

/**
 * 单据审核时自动完成开标、评共分析、推送评标任务
 *
 */
public class SrcAutoBidOpenHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * This lists the two bill properties sourceclass and srctype. process reads srctype.id from
     * the bill.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> proSet = new HashSet<>(2);
        proSet.add("sourceclass");
        proSet.add("srctype");
        return proSet;
    }

    @Override
    public void process(ExtPluginContext context) {

        long sourceFlowId = context.getBillObj().getLong("srctype.id");
        // 是否自动开标并推送评分任务
        boolean isAutoOpenAndPushScoreTask = PdsCommonUtils.object2Boolean(
                ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                        sourceFlowId,
                        "isAutoOpenAndPushScoreTask",
                        "0",
                        context.getProjectId()));

        // When the switch is off, neither packages nor scoring data are touched and the project
        // open status is not set.
        if (!isAutoOpenAndPushScoreTask) {
            return;
        }
        // 自动开标
        autoBidOepn(context);
        // 自动推送评分任务
        autoPushScoreTask(context);
        // 设置项目的开标状态
        SrcBidOpenFacade.setProjectOpenStatus(context.getProjectId());
    }

    /**
     * 自动开标
     */
    public void autoBidOepn(ExtPluginContext context) {

        //获取开标的开标包件
        QFilter openFilter = new QFilter("billid", "=", context.getProjectId());
        // Only the eight fields that this method changes are loaded.
        String selectFields = "istecopen,istecassess,isbizopen,tecopendate,tecopenuser,tecassessdate,bizopendate,bizopenuser";
        DynamicObject[] openObjs = BusinessDataServiceHelper.load("src_bidopenpackage", selectFields, openFilter.toArray());
        // A project with no bid-open packages saves nothing.
        if (openObjs == null || openObjs.length == 0) {
            return;
        }
        for (DynamicObject openObj : openObjs) {

            // Every operation key other than "audit" takes the reversal branch, not only unaudit.
            if ("audit".equals(context.getOperationKey())) {
                openObj.set("istecopen", "1");
                openObj.set("tecopendate", TimeServiceHelper.now());
                openObj.set("tecopenuser", RequestContext.get().getCurrUserId());
                openObj.set("istecassess", "1");
                openObj.set("tecassessdate", TimeServiceHelper.now());
                openObj.set("isbizopen", "1");
                openObj.set("bizopendate", TimeServiceHelper.now());
                openObj.set("bizopenuser", RequestContext.get().getCurrUserId());
            } else {
                openObj.set("istecopen", "0");
                openObj.set("tecopendate", null);
                openObj.set("tecopenuser", null);
                openObj.set("istecassess", "0");
                openObj.set("tecassessdate", null);
                openObj.set("isbizopen", "0");
                openObj.set("bizopendate", null);
                openObj.set("bizopenuser", null);
            }
        }
        //保存开标单
        PdsCommonUtils.saveDynamicObjects(openObjs);
    }

    /**
     * 自动推送评分任务
     */
    public void autoPushScoreTask(ExtPluginContext context) {

        // This uses the same audit test as autoBidOepn, so packages and scoring data are always
        // set or reset together.
        if ("audit".equals(context.getOperationKey())) {
            //推送评分任务
            SrcBidOpenFacade.pushScoreTask(null, context.getBillObj(), "allopen", Collections.emptyList(), "pushscore");
        } else {
            // The reversal path builds a bid-open context that carries only the project id for the
            // old-data deletion.
            SrcBidOpenContext bidOpenContext = new SrcBidOpenContext();
            bidOpenContext.setProjectId(context.getProjectId());
            //删除开标相关的旧数据
            SrcBidOpenOldDataDelete bidOpenOldDataDelete = new SrcBidOpenOldDataDelete();
            bidOpenOldDataDelete.process(bidOpenContext);
        }
    }
}
