/*
 * Rejects a template bill whose compentry rows point to the same component business object more
 * than once. A map counts each bizobject number. Every repeat occurrence adds its 1-based row
 * label to the message, and the bill gets a single error at the end.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * SrcSettingTpl  平台表模板校验器
 */
public class SrcSettingTplValidator extends AbstractValidator {


    @Override
    public void validate() {
        // Reports duplicate component business objects in compentry, one error per bill. A bill
        // with an empty entry list is skipped; later bills are still checked.
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("compentry");
            if (rows == null || rows.size() == 0) {
                continue;
            }
            // A new map for each bill, so duplicates are only found within one bill.
            Map<String, Integer> countMap = new HashMap<>(16);
            StringBuilder message = new StringBuilder();
            String key;
            Integer count;
            // Row numbers start at 1 to match the entry as the user sees it.
            int i = 1;
            // 加一个标识，是否重复-默认不重复
            boolean success = true;
            for (DynamicObject row : rows) {
                key = null;
                // Rows with a null number are skipped, still advancing i, so the reported row
                // numbers are those of the entry.
                key = row.getDynamicObject("component").getString("bizobject.number");
                if (key == null) {
                    i++;
                    continue;
                }
                count = countMap.get(key);
                // 记录存在，说明重复，错误信息
                if (count != null) {
                    //拼接重复的行号：第{i}行
                    if (message.length() == 0) {
                        // Only the first label has no leading comma, so the labels come out as a
                        // comma-separated list.
                        message.append(ResManager.loadKDString("第", "SrcSettingTplValidator_0", "scm-src-opplugin", new Object[] {})).append(i)
                            .append(ResManager.loadKDString("行", "SrcSettingTplValidator_1", "scm-src-opplugin", new Object[] {}));
                    } else {
                        message.append(',').append(ResManager.loadKDString("第", "SrcSettingTplValidator_0", "scm-src-opplugin", new Object[] {})).append(i)
                            .append(ResManager.loadKDString("行", "SrcSettingTplValidator_1", "scm-src-opplugin", new Object[] {}));
                    }
                    //叠加次数
                    countMap.put(key, count + 1);
                    success = false;
                } else {
                    //第一次记录
                    countMap.put(key, 1);
                }
                i++;
            }
            // One combined error per bill, with the duplicate-data text added after the row
            // labels.
            if (!success) {
                //第1,2,3,4,5行数据重复，请修改。
                addErrorMessage(rowDataEntity, message.append(ResManager.loadKDString("数据重复，请修改。", "SrcSettingTplValidator_2", "scm-src-opplugin", new Object[] {})).toString());
            }

        }
    }

}
