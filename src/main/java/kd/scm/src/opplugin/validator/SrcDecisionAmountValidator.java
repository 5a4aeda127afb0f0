/*
 * Checks that the estimated total covers the sum of the scene amounts. It uses tax-inclusive
 * fields when taxtype is "1" and tax-exclusive fields when it is "2"; any other tax type skips the
 * check. Entry amounts are summed as BigDecimal, and the bill fails only when the total is
 * strictly smaller, so an equal total passes.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @menu 按税类型校验预估总金额是否大于等于各寻源场景的金额之和
 */
public class SrcDecisionAmountValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Loads the tax type, both totals and both scene amount columns so that either branch can run.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("taxtype");
        propertys.add("sumamount");
        propertys.add("sumtaxamount");
        propertys.add("entry");
        propertys.add("entry.sceneamount");
        propertys.add("entry.scenetaxamount");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        StringBuilder verifyMessage = new StringBuilder();
        DynamicObject obj = validatorData.getBillObj();

        String taxType = obj.getString("taxtype");
        //含税
        if(Objects.equals(taxType, "1")) {
            BigDecimal amount =  obj.getBigDecimal("sumtaxamount");
            // Sums scenetaxamount from zero, e.g. 100 and 250.50 give 350.50; a total of 350.50
            // passes while 350.49 fails, and an empty entry list sums to zero.
            BigDecimal sumSceneAmount = obj.getDynamicObjectCollection("entry").stream()
                    .map(row -> row.getBigDecimal("scenetaxamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            if(amount.compareTo(sumSceneAmount)<0) {
                verifyMessage.append( ResManager.loadKDString("预估含税总金额≥寻源场景含税金额之和。","SrcDecisionAmountValidator_1", "scm-src-opplugin") );
            }
            //未税
        }else if(Objects.equals(taxType, "2")) {
            BigDecimal amount =  obj.getBigDecimal("sumamount");
            // Same rule as the tax-inclusive branch, applied to sumamount and each entry's
            // sceneamount.
            BigDecimal sumSceneAmount = obj.getDynamicObjectCollection("entry").stream()
                    .map(row -> row.getBigDecimal("sceneamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            if(amount.compareTo(sumSceneAmount)<0) {
                verifyMessage.append( ResManager.loadKDString("预估未税总金额≥寻源场景未税金额之和。","SrcDecisionAmountValidator_2", "scm-src-opplugin") );
            }

        }

        // Only one branch runs, so at most one message is built.
        if (verifyMessage.length() > 0) {
            validatorData.setMessage(verifyMessage.toString());
            validatorData.setSucced(false);
        }
    }
}
