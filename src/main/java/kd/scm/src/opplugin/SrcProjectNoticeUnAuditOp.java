/*
 * Runs after a notice unaudit on either a sourcing project or a decision bill. It deletes the
 * published notice linked to each bill, together with its bill-tracker record, and clears the
 * matching notice flag: the bid notice for projects, the win notice for decisions. The end notice
 * flag is cleared for every bill, and all bills are saved together at the end. The bill type is
 * read once from the first entity and used for every entity in the call.
 */
package kd.scm.src.opplugin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcProjectNoticeUnAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * The three notice flags must be loaded with the entities, because they are set and saved
	 * below.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		super.onPreparePropertys(evt);
		evt.getFieldKeys().add("isbidnotice");
		evt.getFieldKeys().add("iswinnotice");
		evt.getFieldKeys().add("isendnotice");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
		DynamicObject[] billObjs = evt.getDataEntities();
		// The type of the first entity decides the branch for every entity in the array.
		String billType = billObjs[0].getDynamicObjectType().getName();
		for (DynamicObject billObj : billObjs) {
			switch (billType) {
				//如果是寻源项目，删除寻源公告，修改寻源项目通知记录
				case "src_project":
					deleteNotice(billObj, billType);
					billObj.set("isbidnotice", false);
					break;
				//如果是决策主单，删除决策公告，修改决策主单通知记录
				case "src_decision":
					deleteNotice(billObj, billType);
					billObj.set("iswinnotice", false);
					break;
				// A bill of any other type only has its end notice flag cleared.
				default:
					break;
			}
			billObj.set("isendnotice", false);
		}
		// One save writes the changed flags for every bill in the array.
		PdsCommonUtils.saveDynamicObjects(billObjs);
	}

	/**
	 *
	 * @Description 删除公告
	 * @param billObj
	 * @param billType
	 */
	private void deleteNotice(DynamicObject billObj, String billType) {

		// The parent id is compared as a string, and the entity key separates source notices from
		// decision notices.
		QFilter qfilter = new QFilter("parentid", "=", billObj.getPkValue().toString());
        if (Objects.equals("src_project", billType)) {
            qfilter.and("entitykey", "=", "src_sourcenotice");
        } else if (Objects.equals("src_decision", billType)) {
            qfilter.and("entitykey", "=", "src_decisionnotice");
        }
        // The tracker filter starts from the source bill id and is narrowed below to the found
        // notice as the target bill.
        QFilter botpQfilter = new QFilter("sbillid", "=", billObj.getPkValue());
		//src_sourcenotice OR src_decisionnotice
        if (Objects.equals("src_project", billType)) {
            DynamicObject sourceNotice = QueryServiceHelper.queryOne("src_sourcenotice", "id", qfilter.toArray());
            // With no notice found nothing is deleted, but the caller still clears the flags and
            // saves.
            if (Objects.isNull(sourceNotice)) {
                return;
            }
            botpQfilter.and("tbillid", "=", sourceNotice.getLong("id"));
        } else if (Objects.equals("src_decision", billType)) {
            DynamicObject decisionNotice = QueryServiceHelper.queryOne("src_decisionnotice", "id", qfilter.toArray());
            if (Objects.isNull(decisionNotice)) {
                return;
            }
            botpQfilter.and("tbillid", "=", decisionNotice.getLong("id"));
        }
		// The bill-tracker record is deleted before the notice record.
		DeleteServiceHelper.delete("botp_billtracker", botpQfilter.toArray());
		DeleteServiceHelper.delete("src_sourcenotice", qfilter.toArray());
	}
}
