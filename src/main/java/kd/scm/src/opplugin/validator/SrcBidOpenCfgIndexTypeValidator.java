/*
 * Verifies that each package of the project has the evaluation schemes its configured ratios
 * demand. It loads the project's packages from src_packagef7. It then scans the entry rows once,
 * recording per package id which index base types ("1", "2", "3", "6") appear, in four maps. A
 * second pass over the loaded packages reads those maps and uses the isbyproject flag to decide
 * whether only type "6" counts or the other three do. It appends one message for each missing
 * scheme whose ratio is above zero and reports all messages together at the end.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 保存校验器-评标设置 1、当项目上设置了按标段投标，则要求所有标段都必须上传
 * 评标方案，否则阻止保存，并提示xx标段未上传评标方案；
 * 2、项目属性上有设置技术标、商务标、商务综合标占比时，需要对所有标段的技术标、
 * 商务标、商务综合标是否上传评标方案进行校验，并且提示xx标段未上传xx标评标方案；
 * 3.项目属性上有设置综合评标占比时，需要对所有标段的综合评标是否上传评标方案进行校验，并且提示xx标段未上传综合评标方案
 */
public class SrcBidOpenCfgIndexTypeValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        DynamicObject billObj = context.getBillObj();
        DynamicObjectCollection entryCols = billObj.getDynamicObjectCollection("entryentity");

        //当前标包是否已维护各类评标方案
        boolean isTec = false;
        boolean isBiz = false;
        boolean isOth = false;
        boolean isSyn = false;
        //各评分类型占比，为空时按0处理
        BigDecimal ratio_tec = (billObj.getBigDecimal("ratio_tec") == null ? BigDecimal.ZERO : billObj.getBigDecimal("ratio_tec"));
        BigDecimal ratio_biz = (billObj.getBigDecimal("ratio_biz") == null ? BigDecimal.ZERO : billObj.getBigDecimal("ratio_biz"));
        BigDecimal ratio_oth = (billObj.getBigDecimal("ratio_oth") == null ? BigDecimal.ZERO : billObj.getBigDecimal("ratio_oth"));
        BigDecimal ratio_syn = (billObj.getBigDecimal("ratio_syn") == null ? BigDecimal.ZERO : billObj.getBigDecimal("ratio_syn"));
        //标包
        QFilter filter = new QFilter("project", "=", billObj.getPkValue());
        // Packages are queried with project equal to the bill's primary key, so that key is used
        // as the project id.
        DynamicObjectCollection packageCols = QueryServiceHelper.query("src_packagef7", "id,packagename", filter.toArray());

        Map<String, String> packageMap = new HashMap<>();
        // packageMap drives the second loop; when no packages exist it stays empty and no
        // per-package scheme check runs.
        if (packageCols != null && packageCols.size() > 0) {
            for (DynamicObject packageObj : packageCols) {
                packageMap.put(packageObj.getString("id"), packageObj.getString("packagename"));
            }

        } else {
            // With no packages but the multi-package flag set, validation stops at once with a
            // single message, before any row is scanned.
            boolean ismultipackage = billObj.getBoolean("ismultipackage");
            if (ismultipackage) {
                getUnSuccedResult(context, ResManager.loadKDString("管理方式为按标段，标段数据为空，请保存后再选择标段。",
                        "SrcBidOpenCfgIndexTypeValidator_8", "scm-src-opplugin", new Object[0]));
                return;
            }
        }

        Map<String, Boolean> packageTecMap = new HashMap<>();
        Map<String, Boolean> packageBizMap = new HashMap<>();
        Map<String, Boolean> packageOthMap = new HashMap<>();
        Map<String, Boolean> packageSynMap = new HashMap<>();
        for (DynamicObject entryData : entryCols) {
            DynamicObject indexType = entryData.getDynamicObject("indextype");
            String type = (indexType == null ? "" : indexType.getString("basetype"));
            DynamicObject packageObj = entryData.getDynamicObject("package");
            // A row without a package falls back to the sole package when exactly one exists.
            // Otherwise it is keyed "0", which is only checked if a queried package id equals "0".
            String packageId = "0";
            if (packageObj != null) {
                packageId = packageObj.getString("id");
            } else if (packageCols != null && packageCols.size() == 1) {
                packageId = packageCols.get(0).getString("id");
            }

            // Each row's type matches at most one of these branches; repeated rows of the same
            // type for a package just put TRUE again.
            if (StringUtils.equals("1", type)) {
                packageTecMap.put(packageId, Boolean.TRUE);
            }
            if (StringUtils.equals("2", type)) {
                packageBizMap.put(packageId, Boolean.TRUE);
            }
            if (StringUtils.equals("3", type)) {
                packageOthMap.put(packageId, Boolean.TRUE);
            }
            if (StringUtils.equals("6", type)) {
                packageSynMap.put(packageId, Boolean.TRUE);
            }
        }

        StringBuilder message = new StringBuilder();
        //当开启了按标段投标时,每个标段必须至少有一条属性维护了技术或者商务评标方案
        for (Map.Entry<String, String> entry : packageMap.entrySet()) {
            //获取标包ID做Key
            String packageId = entry.getKey();
            //初始化
            isTec = false;
            isBiz = false;
            isOth = false;
            isSyn = false;
            String packageName = entry.getValue();
            // When isbyproject is true, a package with a type "6" row passes all four checks.
            // Without one, all four flags stay false, so every ratio above zero is reported for
            // that package.
            if (billObj.getBoolean("isbyproject")) {//是否按项目评分 true:按综合；false:按技术，商务
                if (packageSynMap.get(packageId) != null) {
                    isSyn = packageSynMap.get(packageId);
                    isTec = true;
                    isBiz = true;
                    isOth = true;
                }
            } else {
                //同一个标段的三种评分类型映射关系
                if (packageTecMap.get(packageId) != null) {
                    isTec = packageTecMap.get(packageId);
                }
                if (packageBizMap.get(packageId) != null) {
                    isBiz = packageBizMap.get(packageId);
                }
                if (packageOthMap.get(packageId) != null) {
                    isOth = packageOthMap.get(packageId);
                }
                // In per-item mode the combined scheme is treated as present, so ratio_syn never
                // raises a message here.
                isSyn = true;
            }
            //当前标包技术评标方案没有编制，并且技术评标给了比例
            if (!isTec && ratio_tec.compareTo(BigDecimal.ZERO) > 0) {
                // A package named "ByItem" gets the message variant without a package name.
                if (Objects.equals(packageName, "ByItem")) {
                    message.append(ResManager.loadKDString("未维护技术评标方案。", "SrcBidOpenCfgIndexTypeValidator_0", "scm-src-opplugin", new Object[0])).append("\n");
                } else {
                    message.append(String.format(ResManager.loadKDString("标段(%1$s)未维护技术评标方案。", "SrcBidOpenCfgIndexTypeValidator_1", "scm-src-opplugin", new Object[0]), packageName)).append("\n");
                }
            }
            //当前标包商务评标方案没有编制，并且商务评标给了比例
            if (!isBiz && ratio_biz.compareTo(BigDecimal.ZERO) > 0) {
                if (Objects.equals(packageName, "ByItem")) {
                    message.append(ResManager.loadKDString("未维护商务评标方案。", "SrcBidOpenCfgIndexTypeValidator_6", "scm-src-opplugin", new Object[0])).append("\n");
                } else {
                    message.append(String.format(ResManager.loadKDString("标段“%1$s”未维护商务评标方案。", "SrcBidOpenCfgIndexTypeValidator_7", "scm-src-opplugin", new Object[0]), packageName)).append("\n");
                }
            }
            //商务综合标
            if (!isOth && ratio_oth.compareTo(BigDecimal.ZERO) > 0) {
                if (Objects.equals(packageName, "ByItem")) {
                    message.append(ResManager.loadKDString("未维护商务综合评标方案。", "SrcBidOpenCfgIndexTypeValidator_2", "scm-src-opplugin", new Object[0])).append("\n");
                } else {
                    message.append(String.format(ResManager.loadKDString("标段(%1$s)未维护商务综合评标方案。", "SrcBidOpenCfgIndexTypeValidator_3", "scm-src-opplugin", new Object[0]), packageName)).append("\n");
                }
            }
            //综合评标方案
            if (!isSyn && ratio_syn.compareTo(BigDecimal.ZERO) > 0) {
                if (Objects.equals(packageName, "ByItem")) {
                    message.append(ResManager.loadKDString("未维护综合评标方案。", "SrcBidOpenCfgIndexTypeValidator_4", "scm-src-opplugin", new Object[0])).append("\n");
                } else {
                    message.append(String.format(ResManager.loadKDString("标段“%1$s”未维护综合评标方案。", "SrcBidOpenCfgIndexTypeValidator_5", "scm-src-opplugin", new Object[0]), packageName)).append("\n");
                }
            }
        }

        // All collected lines are passed to getUnSuccedResult in one call; an empty builder
        // reports nothing.
        if (message.length() > 0) {
            getUnSuccedResult(context, message.toString());
        }

    }

}
