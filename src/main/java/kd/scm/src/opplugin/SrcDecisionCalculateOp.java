/*
 * Runs the decision-bill calculations before the transaction of the recalculate, calculate and
 * ratio-calculate operations. For each valid bill, the bid-open status is refreshed where needed,
 * and bills that are not technically, commercially or fully opened are skipped. The operation key
 * decides whether ranking runs; ranking may cancel the operation. Ratio and total calculation
 * follow, sharing one context per bill, and if the context reports failure the operation is
 * cancelled. The first cancellation returns at once, leaving any later bills uncalculated.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsObjectCacheUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.calc.SrcGlobalCalcContext;
import kd.scm.src.common.calc.rank.SrcRankFacade;
import kd.scm.src.common.calc.ratio.SrcRatioFacade;
import kd.scm.src.common.calc.total.SrcTotalFacade;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * SrcDecisionCalculateOp
 * 描述:定标单 插件-计算
 */
public class SrcDecisionCalculateOp extends AbstractOperationServicePlugIn {
	
	/**
	 * The source class and source type are read through their referenced number fields in
	 * isSellOffAndOffline.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fields = e.getFieldKeys();
		fields.add("id");
		fields.add("sourceclass");
		fields.add("sourcetype");
		fields.add("openstatus");
	}
	
	@Override	
	public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
		super.beforeExecuteOperationTransaction(evt);
		List<ExtendedDataEntity> dataEntity = evt.getValidExtDataEntities();
		String opKey = evt.getOperationKey();
		boolean isRankCalculate = false;
		
		for(ExtendedDataEntity extDataEntity : dataEntity) {
			DynamicObject billObj = extDataEntity.getDataEntity();
			String openStatus = billObj.getString("openstatus");
			//开标状态为空或快速采购未开标时，重新设置并读取开标状态
			if (StringUtils.isEmpty(openStatus) || (BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus) && SrcProjectUtil.isQuickPur(billObj))) {
				// The status is recomputed and then read back from the cache, because the value on
				// the loaded bill may be empty or out of date.
				SrcBidOpenFacade.setProjectOpenStatus(billObj.getLong("id"));
				openStatus = PdsObjectCacheUtils.getProjectOpenStatus(billObj.getLong("id"));
			}
			// Only the three opened states go on to calculation; every other state, including an
			// empty one, skips the bill.
			if (!BidOpenStatusEnums.TECOPEN.getValue().equals(openStatus) && 
					!BidOpenStatusEnums.BIZOPEN.getValue().equals(openStatus) && 
					!BidOpenStatusEnums.OPEN.getValue().equals(openStatus)) {
				continue;
			}
			
			// isRankCalculate is declared outside the loop, so an unlisted operation key keeps the
			// value from the previous bill, which starts as false.
			switch (opKey) {
			case "recalculate":
				isRankCalculate = true;
				break;
			case "calculate":
				isRankCalculate = isAllowRankCalculate(billObj);
				break;
			case "ratiocalculate":
				isRankCalculate = false;
				break;
			default:
				break;
			}
			
			// The entity name and primary key identify the bill to every facade, and one context
			// per bill carries results and messages through rank, ratio and total.
			String entityId = billObj.getDataEntityType().getName();
			long projectId = PdsCommonUtils.object2Long(billObj.getPkValue());
			SrcGlobalCalcContext gcontext = new SrcGlobalCalcContext();
			
			if (isRankCalculate) {
				SrcRankFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.TRUE);
				// A synth-calc flag of 0 from ranking cancels the operation, with the context's
				// "message" entry as the reason, or an empty string if none.
				if (gcontext.getIsAllowSynthCalc() == 0) {
					evt.setCancel(true);
					evt.setCancelMessage(PdsCommonUtils.object2String(gcontext.getCustomMap().get("message"),""));
 					return;
				}
			}
			
			// Ratio and total run for every opened bill, whether or not ranking ran.
			SrcRatioFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.FALSE);
			SrcTotalFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.FALSE);
			
			// The ratio and total steps report failure through the shared context; the first
			// failure cancels the operation with the context's message.
			if (!gcontext.isSucced()) {
				evt.setCancel(true);
				evt.setCancelMessage(gcontext.getMessage().toString());
				return;
			}
		}		
	}
	
	/**
	 * 是否可以排名计算
	 */
	private boolean isAllowRankCalculate(DynamicObject billObj) {
		// 卖标离线的排名不参与计算
		if (isSellOffAndOffline(billObj)) {
			// Sell-off bills of this source class never take part in ranking.
			return false;
		}
		// 单据已经开标
		QFilter purlistFilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(billObj));
		// Looks for opened supplier rows with a real result that is not a loss; if none exist,
		// ranking is allowed.
		purlistFilter.and("entrystatus" , "=", ProjectStatusEnums.OPENED.getValue());
		purlistFilter.and("result", "is not null", "");
		purlistFilter.and("result", "!=", " ");
		purlistFilter.and("result", "!=", ResultStatusEnums.LOSE.getValue());
		if (!QueryServiceHelper.exists("src_purlistf7", purlistFilter.toArray())) {
			return true;
		}
		
		// 已经进行资质审查
		QFilter bidassessFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
		// Without any bid assessment record for the bill, ranking is allowed.
		if (!QueryServiceHelper.exists("src_bidassess_biz", bidassessFilter.toArray())) {
			return true;
		}
		
		// 资格通过才可参与排名
		QFilter rankFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
		// Ranking is allowed when some assessment row is still unranked (rank 0) and has a
		// non-empty result other than not-recommended or no-aptitude.
		rankFilter.and("rank", "=", 0);
		rankFilter.and("result", "!=", ResultStatusEnums.NOTRECOMMEND.getValue());
		rankFilter.and("result", "!=", ResultStatusEnums.NOPASSAPTITUDE.getValue());
		rankFilter.and("result", "is not null", "");
		rankFilter.and("result", "!=", " ");
		if (QueryServiceHelper.exists("src_bidassess_biz", rankFilter.toArray())) {
			return true;
		}
		// Reached only when opened results and assessments exist but no unranked qualified row
		// remains, so ranking is skipped.
		return false;
	}

	/**
	 * 判断是否为离线卖标
	 */
	private boolean isSellOffAndOffline(DynamicObject billObj) {
		// Both the source type and the source class must match, and each is compared through its
		// number.
		if (billObj.getString("sourcetype.number").equals(SourceTypeEnums.SELL_OFF.getValue()) && 
			billObj.getString("sourceclass.number").equals("C011402")) {
			return true;
		} else {
			return false;
		}
	}
}
