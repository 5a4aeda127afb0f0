/*
 * Checks that every entry row requiring experts has at least that many scorers selected. Each
 * shortfall adds one newline-terminated localized line, and the context fails with the joined
 * text.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.collections.CollectionUtils;

/**
 * SrcBidOpenCfgExpertCountValidator.
 * 评标设置专家人数校验器
 */
public class SrcBidOpenCfgExpertCountValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        if (null == context.getBillObj()) {
            return;
        }
        DynamicObjectCollection entryentity = context.getBillObj().getDynamicObjectCollection("entryentity");
        if (entryentity == null || entryentity.size() == 0) {
            return;
        }
        StringBuilder message = new StringBuilder();
        // index is the 1-based row number shown in messages. It must advance on every path,
        // including the skip branch, or later rows would be misnumbered.
        int index = 1;
        //  校验每行评委人数
        for (DynamicObject entry : entryentity) {
            //获取当前行专家评委数量
            int expert = entry.get("expertcount") == null ? 0 : entry.getInt("expertcount");
            if (expert == 0) {
                index++;
                continue;
            }
            //获取当前行实际选取的专家
            DynamicObjectCollection scorer = entry.getDynamicObjectCollection("scorer");
            int scorerSize;
            if (CollectionUtils.isEmpty(scorer)) {
                scorerSize = 0;
            } else {
                scorerSize = scorer.size();
            }
            // Example: an expertcount of 3 with two scorers on the second row reports row 2 with
            // (2) against (3). Having more scorers than required is accepted.
            if (scorerSize < expert) {
                message.append(
                        String.format(ResManager.loadKDString("第%1$s行的评委人数(%2$s), 不符合要求(%3$s)%4$s。", "SrcBidOpenCfgExpertCountValidator_0", "scm-src-opplugin", new Object[0]),
                                index, scorerSize, expert, "\n"));
            }
            index++;
        }
        // When nothing was appended, the success state is left as it was.
        if (StringUtils.isNotBlank(message.toString())) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }

}
