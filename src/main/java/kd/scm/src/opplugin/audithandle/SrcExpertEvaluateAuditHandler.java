/*
 * On audit or unaudit of an expert evaluation bill, copies each evaluation result onto the
 * matching enabled expert record. process acts only when the bill's ischanged flag is set.
 * updateExpert loads the result rows for the bill, keeps one row per key, loads the enabled
 * experts whose ids are among those keys, and passes both to the protected overload. That overload
 * fills evaluation fields, score, grade and pause period on audit. On unaudit it only logs, and
 * only for experts that still point at this bill. All loaded experts are saved on either path.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.EvaluateGradeEnums;
import kd.scm.pds.common.expertitem.PdsExpertItemUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcExpertEvaluateAuditHandler implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		if(context.getBillObj().getBoolean("ischanged")) {
			this.updateExpert(context);
		}

	}

	public void updateExpert(ExtPluginContext context){
		DynamicObject[] resultRows = this.getResultRows(context);
		if(null == resultRows || resultRows.length == 0)
			return ;
		// Results are grouped by scoretask.supplier.id, and the first row of each group is kept.
		// For example, two results with key 101 leave only the one loaded first in the map. The
		// map's keys are then used as expert ids.
		Map<Long, DynamicObject> resultMap = Arrays.asList(resultRows).stream().collect(Collectors.groupingBy(e -> e.getLong("scoretask.supplier.id"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0)))); //去除重复的
		DynamicObject[] expertRows = this.getExpertRows(context, resultMap.keySet());
		if(null == expertRows || expertRows.length == 0)
			return ;
		this.updateExpert(context, expertRows, resultMap);
	}

	/**
	 * This overload is protected so that a subclass can change how the loaded rows are written.
	 */
	protected void updateExpert(ExtPluginContext context, DynamicObject[] expertRows, Map<Long, DynamicObject> resultMap){
		DynamicObject billObj = context.getBillObj();
		long billId = SrmCommonUtil.getPkValue(billObj);
		if("audit".equals(context.getOperationKey())){
			//新增、修改
			PdsExpertItemUtils.expertUpdateLog(expertRows, "audit");
			for(DynamicObject expertRow : expertRows) {
				DynamicObject resultObj = resultMap.get(expertRow.getLong("id"));
				// An expert without a result in the map is skipped, but it is still saved at the
				// end.
				if(null == resultObj)
					continue;
				// srcbilltype 1 marks an evaluation as the expert's latest source. The unaudit
				// branch checks this value together with evaluate.id.
				expertRow.set("srcbilltype", "1" );
				expertRow.set("evaluatedate", TimeServiceHelper.now());
				expertRow.set("evaluate", billId);
				expertRow.set("evaluatetype", billObj.getLong("biztype.id")); //业务类别
				expertRow.set("period", billObj.getLong("period.id")); //期间

				//评价时间段
				expertRow.set("evaluatefrom", billObj.getDate("datefrom"));//(从
				expertRow.set("evaluateto", billObj.getDate("dateto"));//  到)
				// scoretype 2 takes the manually entered total score. Every other value takes the
				// score task's summed score.
				if("2".equals(billObj.getString("scoretype"))) {
					expertRow.set("evaluatescore", resultObj.getBigDecimal("inputscore") ); //总结评分
				} else {
					expertRow.set("evaluatescore", resultObj.getBigDecimal("scoretask.sumscore") );  //评分维度（汇总评分1）
				}

				expertRow.set("evaluategrade", resultObj.getLong("grade.id") );  //评价等级

				//根据参数停用专家
				Object valueObj = resultObj.get("grade.paramvalue");
				// A blank parameter leaves any existing pause period as it is. A value of 6 sets
				// the pause from now until six months later.
				if(!StringUtils.isBlank(valueObj)) {
					//按等级参数（月数）设置暂停期间
                    int month = Integer.parseInt(valueObj.toString());
					expertRow.set("pausefrom", TimeServiceHelper.now());
					expertRow.set("pauseto", DateUtil.addMonth(TimeServiceHelper.now(),month));
				}
				// The terminate grade also disables the expert.
				if(EvaluateGradeEnums.TERMINATE.getId() == resultObj.getLong("grade.id")){
					//已终止则标记为停用
					expertRow.set("enable", "0");
				}
			}
		} else {
			for(DynamicObject expertRow : expertRows) {
				// The log is written only when the expert's last source is this evaluation bill.
				boolean isAllowUnAudit = "1".equals(expertRow.getString("srcbilltype")) && billId == expertRow.getLong("evaluate.id");
				if(isAllowUnAudit){
					//更新日志
					PdsExpertItemUtils.expertUpdateLog(expertRow,"unaudit");
				}
			}
		}
		PdsCommonUtils.saveDynamicObjects(expertRows);
	}

	public DynamicObject[] getResultRows(ExtPluginContext context){
		long billId = SrmCommonUtil.getPkValue(context.getBillObj());
		QFilter qfilters = new QFilter("billid", "=", billId);
		String selectFields = DynamicObjectUtil.getSelectfields("src_evaluateresultf7", false);
		// Loads every result row whose billid is this bill, with all fields of the result entity.
		return BusinessDataServiceHelper.load("src_evaluateresultf7", selectFields, qfilters.toArray());
	}

	public DynamicObject[] getExpertRows(ExtPluginContext context, Set<Long> expertIds){
		// 取评价结果对应的启用专家
		QFilter qfilters = new QFilter("id", "in", expertIds);
		qfilters.and("enable", "=", "1");
		String selectFields = DynamicObjectUtil.getSelectfields("src_expert", false);
		return BusinessDataServiceHelper.load("src_expert", selectFields, qfilters.toArray());
	}

}
