/*
 * Base class for sourcing data-handling actions. getSourceData loads the source bill named by the
 * context's input args, by id and entity key, so subclasses can work on it.
 */
package kd.scm.src.opplugin.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;

/**
 * 寻源业务数据处理基类
 *
 */
public abstract class SrcPurDataHandleAction extends AbstractPurDataHandleAction{
	
	public DynamicObject getSourceData() {
		Long billId = Long.valueOf(context.getInputArgs().getSourceBillId());
		DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, context.getInputArgs().getSourceBillkey());
		// When no bill is found, a not-found message is put into resultMap before throwException
		// is called.
		if (null == billObj) {
			resultMap.put("message", ResManager.loadKDString("源单未找到，请确认数据是否存在。", "SrcPurDataHandleAction_0",
					"scm-src-opplugin", new Object[0]));
			throwException();
		}
		return billObj;
	}
}
