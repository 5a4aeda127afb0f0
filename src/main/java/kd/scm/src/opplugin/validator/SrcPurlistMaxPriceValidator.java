/*
 * Checks the entry rows of bills whose pentitykey is src_project or src_purlist and flags each row
 * whose maxprice exceeds maxtaxprice or whose maxamount exceeds maxtaxamount. Bills with any other
 * pentitykey, and bills with no entries, are not checked. Each flagged row adds one numbered line,
 * and the combined text goes to getUnSuccedResult.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 控制限价含税单价(金额)必须大于或等于未含税单价(金额)
 */
public class SrcPurlistMaxPriceValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		String pentitykey = billObj.getString("pentitykey");
		if (Objects.equals(pentitykey, "src_project") || Objects.equals(pentitykey, "src_purlist")) {
			DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
			if (!CollectionUtils.isEmpty(rows)) {
				// i counts every row from 1, so each message carries the row's grid position.
				int i = 1;
				StringBuilder sb = new StringBuilder();
				for (DynamicObject row : rows) {
					// A pair is compared only when both of its values are positive: maxprice 10
					// with maxtaxprice 9 is flagged, while maxprice 10 with maxtaxprice 0 is
					// skipped; a failure in either the price pair or the amount pair is enough to
					// flag the row.
					if ((row.getBigDecimal("maxprice").compareTo(BigDecimal.ZERO) > 0
							&& row.getBigDecimal("maxtaxprice").compareTo(BigDecimal.ZERO) > 0 
							&& row.getBigDecimal("maxprice").compareTo(row.getBigDecimal("maxtaxprice")) > 0) 
							|| (row.getBigDecimal("maxamount").compareTo(BigDecimal.ZERO) > 0
							&& row.getBigDecimal("maxtaxamount").compareTo(BigDecimal.ZERO) > 0
							&& row.getBigDecimal("maxamount").compareTo(row.getBigDecimal("maxtaxamount")) > 0)) {
						sb.append(MessageFormat.format(
								ResManager.loadKDString("第{0}行,含税起标单价(金额)必须大于或等于未税起标单价(金额)。",
										"SrcPurlistMaxPriceValidator_1", "scm-src-opplugin", new Object[0]),
								i));
						sb.append('\n');
					}
					i++;
				}
				if (StringUtils.isNotBlank(sb.toString())) {
					getUnSuccedResult(context,sb.toString());
				}
			}
		}
	}

}
