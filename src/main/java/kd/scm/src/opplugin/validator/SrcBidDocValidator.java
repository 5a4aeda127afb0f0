/*
 * Checks on submit that a sourcing project has uploaded every bid document type its sourcing type
 * requires. It returns early when documents are not needed, no types are configured, or the
 * project has no src_biddoc_src component. An empty document entry fails at once. Otherwise each
 * configured type is checked against the document rows, either for the whole project or per
 * package depending on managetype, and each miss is appended to one message buffer. A non-empty
 * buffer marks the result failed and becomes the message.
 */
package kd.scm.src.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * Description： 采购项目提交校验标书文件是否全部上传<br>
 */
public class SrcBidDocValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        DynamicObject billObj = srcValidatorData.getBillObj();
        // Both settings are read through the sourcing type referenced by the project.
        Boolean isneedbiddoc = billObj.getBoolean("srctype.isneedbiddoc");
        if (!isneedbiddoc) {
            return;
        }
        String bidDoc = billObj.getString("srctype.biddoc");
        // 未配置标书类型时直接跳出
        if (StringUtils.isBlank(bidDoc)) {
            return;
        }
        long projectId = SrmCommonUtil.getPkValue(billObj);
        DynamicObject purBidDocObj = TemplateUtil.getComponentData(String.valueOf(projectId),
                "src_biddoc_src");
        if (null == purBidDocObj) {
            return;
        }
        DynamicObjectCollection docRows = purBidDocObj.getDynamicObjectCollection("entryentity");
        if (null == docRows || docRows.size() == 0) {
            getUnSuccedResult(srcValidatorData,
                    ResManager.loadKDString("该寻源流程需要上传采购方标书文件，请按要求上传标书文件。",
                            "SrcBidDocValidator_4", "scm-src-opplugin", new Object[0]));
            return;
        }
        String manageType = billObj.getString("managetype");
        StringBuilder sb = new StringBuilder();
        // The configured types are a comma-separated list. Empty pieces are dropped and repeats
        // collapse in the set, so "A,,A" is checked once, for A.
        Set<String> bidDocTypes = Arrays.stream(bidDoc.split(","))
                .filter(org.apache.commons.lang3.StringUtils::isNotEmpty).collect(Collectors.toSet());
        for (String bidDocType : bidDocTypes) {
            verifyBidDoc(docRows, bidDocType, manageType, sb);
        }
        if (sb.length() > 0) {
            // 校验不通过
            srcValidatorData.setSucced(false);
            String str = sb.toString();
            // Each message ends with ";", so the last one is trimmed: "x;y;" becomes "x;y".
            if (str.length() > 1 && str.endsWith(";")) {
                str = str.substring(0, str.length() - 1);
            }
            srcValidatorData.setMessage(str);
        }
    }

    /**
     * 校验单个标书是否录入
     * 
     * @param docRows
     *            标书信息
     * @param bidDocType
     *            标书类型
     * @param manageType
     *            分包方式
     * @param sb
     *            提示
     */
    private void verifyBidDoc(DynamicObjectCollection docRows, String bidDocType, String manageType, StringBuilder sb) {
        // 分包方式为1或3时不按标段校验
        if ("1".equals(manageType) || "3".equals(manageType)) {
            // For managetype "1" or "3", one row of the type anywhere in the entry is enough,
            // whatever its package.
            Boolean notmatch = docRows.stream()
                    .noneMatch(row -> bidDocType.equals(row.getString("packfiletype")));
            if (notmatch) {
                sb.append(
                        String.format(
                                ResManager.loadKDString("请上传%1$s。", "SrcBidDocValidator_3",
                                        "scm-src-opplugin", new Object[0]),
                                BidDocTypeEnums.getBidDocTypeName(bidDocType)))
                        .append(";");

            }
        } else {
            List<String> packageNames = new ArrayList<String>();
            // Rows without a package are ignored, and rows are grouped by package name. Packages
            // sharing a name are therefore judged together, and a package with no rows at all is
            // never reported.
            Map<String, List<DynamicObject>> groupMap = docRows.stream()
                    .filter(row -> row.get("package.id") != null).collect(Collectors
                            .groupingBy(row -> row.getString("package.packagename")));
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                Boolean notmatch = entry.getValue().stream()
                        .noneMatch(obj -> bidDocType.equals(obj.getString("packfiletype")));
                if (notmatch) {
                    packageNames.add(entry.getKey());
                }
            }
            if (packageNames != null && packageNames.size() != 0) {
                for (String packageName : packageNames) {
                    // Adds one message per package lacking the type. Example: package P1 with
                    // types A and B and package P2 with only A, checked for B, report P2 alone.
                    sb.append(String.format(
                            ResManager.loadKDString("请上传标段(%1$s)的%2$s。", "SrcBidDocValidator_2",
                                    "scm-src-opplugin", new Object[0]),
                            packageName, BidDocTypeEnums.getBidDocTypeName(bidDocType)))
                            .append(";");
                }
            }
        }
    }

}
