/*
 * Validates bills of src_bidopen_config through RunnerSupport.validate. The validator rows are set
 * up so that seq order, a disabled row and a row for another entity and operation each show in the
 * outcome.
 */
package kd.scm.pds.common.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunnerSupport;
import kd.scm.src.opplugin.validator.SrcBidOpenCfgBidAttachValidator;
import kd.scm.src.opplugin.validator.SrcBidOpenCfgExpertCountValidator;

/** The framework's own rules: configured order, joined messages, what is not configured. */
class SrcCommonValidatorHelperTest {

    /**
     * Row 2 (seq 1, attachments) runs before row 1 (seq 2, expert count); row 3 is disabled and
     * row 4 is for src_other on submit. Bill 1 has no attachment and no scorer against an expert
     * count of 3. Bill 2 has one attachment and one scorer against a count of 1.
     */
    private static final String DATA = "{'pds_validatorconfig':["
            + "{'id':1,'entitykey':'src_bidopen_config','operationkey':'save','seq':2,'enable':true,'classname':'"
            + SrcBidOpenCfgExpertCountValidator.class.getName() + "'},"
            + "{'id':2,'entitykey':'src_bidopen_config','operationkey':'save','seq':1,'enable':true,'classname':'"
            + SrcBidOpenCfgBidAttachValidator.class.getName() + "'},"
            + "{'id':3,'entitykey':'src_bidopen_config','operationkey':'save','seq':3,'enable':false,'classname':'"
            + SrcBidOpenCfgExpertCountValidator.class.getName() + "'},"
            + "{'id':4,'entitykey':'src_other','operationkey':'submit','seq':1,'enable':true,'classname':'"
            + SrcBidOpenCfgBidAttachValidator.class.getName() + "'}],"
            + "'src_bidopen_config':[{'id':1,'scoretype':'2','entryentity':[{'id':11,'expertcount':3}]},"
            + "{'id':2,'scoretype':'2','entryentity':[{'id':21,'bidattach':[{'id':5}],'expertcount':1,'scorer':[{'id':1}]}]}]}";

    @Test
    void enabledValidatorsRunInTheirOrderAndTheFailedMessagesAreJoined() throws Exception {
        // Both checks fail on bill 1, and their messages are joined by a newline in seq order,
        // attachment first.
        assertEquals("评标设置：第1行未上传评标方案(线下)。\n第1行的评委人数(0), 不符合要求(3)\n。",
                RunnerSupport.validate(DATA, "src_bidopen_config", 1, "save"));
        assertEquals("passed", RunnerSupport.validate(DATA, "src_bidopen_config", 2, "save"));
    }

    @Test
    void anOperationWithNoValidatorConfiguredPasses() throws Exception {
        // Only src_other has a submit validator, so nothing runs here and the bill passes.
        assertEquals("passed", RunnerSupport.validate(DATA, "src_bidopen_config", 1, "submit"));
    }
}
