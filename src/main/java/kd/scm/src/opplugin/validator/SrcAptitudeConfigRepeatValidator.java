/*
 * Rejects an aptitude configuration bill that is unsaved, has no entries, or has repeated entries.
 * Messages collect in one builder, and the data is marked failed only when it is non-empty.
 */
package kd.scm.src.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 重复性校验
 *
 */
public class SrcAptitudeConfigRepeatValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        StringBuilder verifyMessage = new StringBuilder();
        DynamicObject billObj = srcValidatorData.getBillObj();
        if (null == billObj) {
            verifyMessage.append(ResManager.loadKDString("请先保存单据。", "SrcAptitudeConfigRepeatValidator_2", "scm-src-opplugin"));
        } else {
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
            if (null == rows || rows.size() == 0) {
                verifyMessage.append(ResManager.loadKDString("分录信息不能为空。", "SrcAptitudeConfigRepeatValidator_1", "scm-src-opplugin"));
            } else {
                // The helper checks the entries on the package, indextype and scheme fields and
                // reports the outcome in its map under "succed" and "message".
                Map<String, Object> resultMap = PdsCommonUtils.isRepeatForEntry(rows, "package", "indextype", "scheme");
                if (!(Boolean) resultMap.get("succed")) {
                    verifyMessage.append(resultMap.get("message").toString());
                }

            }
        }

        if (verifyMessage.length() > 0) {
            srcValidatorData.setMessage(verifyMessage.toString());
            srcValidatorData.setSucced(false);
        }

    }

}
