/*
 * Blocks submit of a bill whose entry has no row marked as a winning supplier; any other operation
 * key passes unchecked.
 */
package kd.scm.src.opplugin.validator;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *
 * @description 提交时校验至少有一个中标供应商
 */
public class SrcListComNetSubValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only the submit operation is validated.
        switch (operateKey) {
            case "submit":
                // Each data entity is checked on its own and gets its own error.
                for (ExtendedDataEntity extendedDataEntity:dataEntities){
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    Boolean checkNumWinSupplier = checkNumWinSupplier(dataEntity);
                    if(!checkNumWinSupplier){
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("至少有一个中标供应商。","SrcListComNetSubValidator_0","scm-src-opplugin"));
                        // Only this entity is stopped; the remaining entities are still checked.
                        continue;
                    }

                    Boolean numisEmpty = numisEmpty(dataEntity);
                    if(numisEmpty){//订货比例为0
                    }
                }
                break;
            default:
                break;
        }
    }

    // 校验供应商是否都没有中标
    private Boolean checkNumWinSupplier(DynamicObject dataEntity) {
        Boolean flag=Boolean.TRUE;
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // A row counts as winning when its result field equals "1".
        long count = entryEntity.stream().filter(e -> StringUtils.equals(
                e.getString("result"), "1"
        )).count();
        // Example: results "1", "0", "0" give a count of 1 and pass; all "0" give 0 and the entity
        // fails.
        if(count == 0){
            flag=Boolean.FALSE;
        }
        return flag;
    }

    //中标供应商订货比例是否有为0
    private Boolean numisEmpty(DynamicObject dataEntity) {
        boolean flag = false;
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entryEntity) {
            if ("1".equals(entity.getString("result"))) {
                if(entity.getBigDecimal("orderratio").compareTo(BigDecimal.ZERO)==0){
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }
}
