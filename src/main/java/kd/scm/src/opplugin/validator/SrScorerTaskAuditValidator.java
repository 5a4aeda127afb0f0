/*
 * Blocks approval of a scorer task until all its scoring indexes are scored. The task is reloaded
 * in full and an index filter is built from it. That filter leaves out index base types 4 and 7,
 * and also type 2 when SrcBidAssessUtils says so. SrcScoreHelper then compares the indexes that
 * have scores with those that do not, and if isAllScored is false the validation fails with the
 * unfinished-scoring message.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.score.SrcScoreHelper;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * @Title: SrScorerTaskAuditValidator
 * @Description: 招标专家评标校验器
 */
public class SrScorerTaskAuditValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData srcValidatorData) {
		DynamicObject scorertaskObj = srcValidatorData.getBillObj();
		// 校验评标是否完成
		if (!isFinishScore(scorertaskObj, PdsCommonUtils.object2Long(scorertaskObj.getPkValue()))) {
			getUnSuccedResult(srcValidatorData,
					ResManager.loadKDString("评标未完成，请确认评标明细已完成评分后再审核。",
							"SrScorerTaskAuditValidator_0", "scm-src-opplugin"));
		}
	}
	
	/**
	 * The projectId passed in is the scorer task's own primary key. The task is reloaded from
	 * storage by its key and type before the index filter is built from it.
	 */
	private boolean isFinishScore(DynamicObject scorerTaskObj, long projectId) {
		QFilter indexFilter = getIndexFilter(
				BusinessDataServiceHelper.loadSingle(scorerTaskObj.getPkValue(), scorerTaskObj.getDynamicObjectType()));

		// 已有评分的指标
		QFilter hasScoreFilter = SrcScoreHelper.getHasScoreIndexFilter(projectId, 0L, indexFilter);
		// 未评分的指标
		QFilter unScoreFilter = SrcScoreHelper.getUnScoreIndexFilter(projectId, 0L, indexFilter);
		return SrcScoreHelper.isAllScored(hasScoreFilter, unScoreFilter);
	}
	
	/**
	 * 获取指标过滤条件
	 * @param scorertaskObj 评标任务
	 * @return 指标过滤条件
	 */
	private QFilter getIndexFilter(DynamicObject scorertaskObj) {
		// 剔除指标类型4和7
		QFilter qFilter = new QFilter("indextype.basetype", "!=", "4")
				.and("indextype.basetype", "!=", "7");
		// 需要时剔除商务指标
		if (SrcBidAssessUtils.isNeedExcludeBizIndex(scorertaskObj)) {
			qFilter.and("indextype.basetype", "!=", "2");
		}
		return qFilter;
	}
}
