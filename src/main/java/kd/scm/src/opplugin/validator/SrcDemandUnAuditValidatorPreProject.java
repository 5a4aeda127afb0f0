/*
 * Blocks un-auditing a sourcing demand bill while any src_preproject record sourced from it has a
 * bizstatus other than D or E. If no such record exists, it detaches the bill by clearing parentid
 * and saving it. Multi-scene bills and bills with a blank parentid pass without any query.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 寻源需求单反审核校验器
 */
public class SrcDemandUnAuditValidatorPreProject implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    /**
     * Names the bill fields that validate reads from the bill object, ismultiscene and parentid
     * among them.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<String>(8);
        propertys.add("ismultiscene");
        propertys.add("srctype2");
        propertys.add("parentid");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject billObj = validatorData.getBillObj();
        if (billObj.getBoolean("ismultiscene")) {
            // 分场寻源
            return;
        }
        String parentId = billObj.getString("parentid");
        if (StringUtils.isBlank(parentId)) {
            // 非寻源立项
            return;
        }
        // 检查来源于该寻源立项的寻源项目状态，存在非终止状态时，不允许反审核，提示：已下推寻源立项，不允许反审核，请先删除对应的寻源项目后再反审核。
        // 查询有非终止状态的寻源项目
        QFilter qfilter = new QFilter("source", "=", SrmCommonUtil.getPkValue(billObj));
        // Records whose bizstatus is D or E do not block. Any other status, from even one record,
        // fails the check.
        qfilter.and("bizstatus", "not in",
                PdsCommonUtils.buildSet(new String[]{"D", "E"}));
        if (QueryServiceHelper.exists("src_preproject", qfilter.toArray())) {
            getUnSuccedResult(validatorData, ResManager.loadKDString("已下推寻源立项，不允许反审核，请先删除对应的寻源项目后再反审核。",
                    "SrcDemandUnAuditValidatorPreProject_0", "scm-src-opplugin", new Object[0]));
            return;
        }
        // 清空parentid
        billObj.set("parentid", null);
        // 保存
        PdsCommonUtils.saveDynamicObjects(billObj);
    }
}
