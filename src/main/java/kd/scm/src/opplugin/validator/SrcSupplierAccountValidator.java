/*
 * Base class for supplier-account validators. It turns a map of suppliers without accounts into
 * one message: a header line, then each supplier's name on its own line.
 */
package kd.scm.src.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;

/**
 * 供应商账号校验基类，为未开通账号的供应商生成提示信息
 */
public abstract class SrcSupplierAccountValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * 获得供应商账号未开通的提示信息
     *
     * @param bizpartnerIDSupMap 未开通账号的供应商集合
     * @return 提示信息，无未开通账号的供应商时为空串
     */
    public String getUnAccountMsg(Map<Long, DynamicObject> bizpartnerIDSupMap) {
        StringBuilder sb = new StringBuilder();
        // The header is added only when the map has entries, so an empty map yields an empty
        // string. Subclasses rely on that to tell pass from fail.
        if (bizpartnerIDSupMap.size() > 0) {
            sb.append(ResManager.loadKDString("以下供应商无账号，请联系管理员维护供应商账号后再提交:", "SrcSupplierAccountValidator_0", "scm-src-opplugin", new Object[] {}));
        }
        for (Map.Entry<Long, DynamicObject> bizpartnerIDMapEntry : bizpartnerIDSupMap.entrySet()) {
            sb.append("\n").append(bizpartnerIDMapEntry.getValue().getString("name"));
        }
        return sb.toString();
    }
}
