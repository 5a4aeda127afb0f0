/*
 * Rejects a bid-document receipt bill that holds the same attachment more than once. It gathers
 * the bidattach rows from every entry row into one collection. It groups them by the attachment's
 * type, name and size joined together, and writes one line per group with more than one member.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @description :寻源采购项目-投标文件接收，文件也不能重复
 */
public class SrcBiddocRepeatedValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {

		DynamicObject billObj = context.getBillObj();
		// Attachments from all entry rows are pooled, so a file attached under two different entry
		// rows counts as a duplicate.
		DynamicObjectCollection allAttachRows = new DynamicObjectCollection();
		DynamicObjectCollection entryRows = billObj.getDynamicObjectCollection("entryentity");
		for (DynamicObject entryRow : entryRows) {
			DynamicObjectCollection attachRows = entryRow
					.getDynamicObjectCollection("bidattach");
			if (null == attachRows || attachRows.size() == 0) {
				continue;
			}
			allAttachRows.addAll(attachRows);
		}
		if (null == allAttachRows || allAttachRows.size() == 0) {
			return;
		}

		StringBuilder message = new StringBuilder();
		// The grouping key joins type, name and size with no separator. Two attachments of the
		// same type named "plan" with size 1024 fall into the same group.
		Map<String, List<DynamicObject>> groupMap = allAttachRows.stream().collect(
				Collectors.groupingBy(e -> e.getString("fbasedataid.type")
						+ e.getString("fbasedataid.name")
						+ e.getString("fbasedataid.size")));
		for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
			// A single attachment in a group is not a repeat.
			if (entry.getValue().size() <= 1) {
				continue;
			}
			// Each line names the file from its group's first attachment, then gives the group
			// size. The example above reports "plan" repeated 2 times.
			message.append(
					entry.getValue().get(0).getString("fbasedataid.name"));
			message.append(String.format(
					ResManager.loadKDString("文件重复了%1$s次。\n",
							"SrcBiddocRepeatedValidator_1", "scm-src-opplugin", new Object[0]),
					entry.getValue().size()));
		}
		if (message.length() > 0) {
			context.setSucced(false);
			context.setMessage(message.toString());
		}
	}

}
