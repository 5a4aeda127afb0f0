/*
 * Checks package names on the entry rows of src_project and src_purlist bills according to
 * managetype. Under "2", every row needs a package name, and each blank row is reported by number.
 * Under "1", a bill passes when its names are all "ByItem", all blank, or neither contain ByItem
 * nor leave any blank. A mix of ByItem and other rows gives one combined message. Otherwise, a mix
 * of blank and filled rows lists the blank rows. Other managetype values and empty entries go
 * unchecked.
 */
package kd.scm.src.opplugin.validator;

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
 * 如果存在名称为"ByItem"的标段，则所有的标段名称必须为"ByItem"。
 */
public class SrcPurlistPackageValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;


    @Override
    public void validate( SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        String pentitykey = billObj.getString("pentitykey");
        if(Objects.equals(pentitykey,"src_project") || Objects.equals(pentitykey,"src_purlist")) {
            String manageType = billObj.getString("managetype");
            if (Objects.equals(manageType, "2")) {
	                DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
	                if (!CollectionUtils.isEmpty(rows)) {
                    int i = 1;
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject row : rows) {
                        // Rows are numbered from 1; for example, blank names on rows 2 and 4
                        // produce two lines.
                        if(StringUtils.isBlank(row.getString("packagename"))){
                                sb.append(MessageFormat.format(ResManager
                                        .loadKDString("第{0}行标段不能为空。",
                                                "SrcPurlistPackageValidator_1", "scm-src-opplugin", new Object[0]), i));
                                sb.append('\n');
	                        }
	                        i++;
	                    }
	                    if (StringUtils.isNotBlank(sb.toString())) {
	                        getUnSuccedResult(context,sb.toString());
	                    }
	                }
            }else if(Objects.equals(manageType, "1")){
                DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(rows)) {
                    StringBuilder sb = new StringBuilder();
                    int emptyCount = 0;
                    // Despite its name, this counts rows whose package name is exactly ByItem.
                    int noPackageNameCount = 0;
                    for (DynamicObject row : rows){
                        String packageName = row.getString("packagename");
                        if(StringUtils.isBlank(packageName)){
                            emptyCount++;
                        }else if("ByItem".equals(packageName)){
                            noPackageNameCount++;
                        }
                    }
                    // For example, the names ByItem, ByItem, A give a count of 2 against 3 rows,
                    // so the single message is added; the blank-row listing is then skipped, even
                    // if some rows are blank.
                    if(noPackageNameCount > 0 && noPackageNameCount != rows.size()){
                        sb.append(MessageFormat.format(ResManager
                                .loadKDString("如果存在名称为{0}的标段，则所有的标段名称必须为“{1}”。",
                                        "SrcPurlistPackageValidator_2", "scm-src-opplugin", new Object[0]), "ByItem","ByItem"));
                    }else if(emptyCount > 0 && emptyCount != rows.size()){
                        // This runs only when no row is ByItem and some, but not all, rows are
                        // blank: A, blank, B reports row 2, while three blank rows pass.
                        int i = 1;
                        for (DynamicObject row : rows) {
                            if(StringUtils.isBlank(row.getString("packagename"))){
                                sb.append(MessageFormat.format(ResManager
                                        .loadKDString("第{0}行标段不能为空。",
                                                "SrcPurlistPackageValidator_1", "scm-src-opplugin", new Object[0]), i));
                                sb.append('\n');
                            }
                            i++;
                        }
                    }

                    if (StringUtils.isNotBlank(sb.toString())) {
                        getUnSuccedResult(context,sb.toString());
                    }
                }
            }
        }
    }

}
