/*
 * Runs every expert and expert evaluation validator through a single parameterized test. Each case
 * gives a validator, its entity, the operation, the data rows and the message expected for bill 2.
 * The test builds the configuration with data, adds to it in one case, and hands it to
 * assertPassesOneStopsTwo, which expects bill 1 to pass. USERS, comp and ref supply shared users,
 * component rows and references, so the cases only spell out the fields their check reads.
 */
package kd.scm.src.opplugin.validator;

import static kd.bos.host.RunnerSupport.config;
import static kd.bos.host.RunnerSupport.data;
import static kd.bos.host.RunnerSupport.ref;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.host.RunnerSupport;

/**
 * The expert and expert evaluation validators, run as configured through the runner: bill 1
 * passes, bill 2 is stopped with the message its check gives.
 */
class SrcExpertValidatorsTest {

    /**
     * User 7 has a name, phone 139 and id card X1, while user 8 has only the name Li. Cases
     * compare these fields against expert data or print the names.
     */
    private static final String USERS = "'bos_user':[{'id':7,'name':'Zhang','phone':'139','idcard':'X1'},{'id':8,'name':'Li'}]";

    /** A component row of an expert evaluation bill. */
    private static String comp(long id, long bill, String fields) {
        // The parentid and pentitykey fields tie the row to an src_expertevaluate bill. The fields
        // text is appended as is, so it must start with a comma or be empty.
        return "{'id':" + id + ",'parentid':" + bill + ",'pentitykey':'src_expertevaluate'" + fields + "}";
    }

    /**
     * Arguments follow the test's parameters: validator, entity, operation, rows, message. In the
     * first two cases bill 2's only entry lacks the expert reference or the grade that bill 1's
     * entry has.
     */
    static Stream<Arguments> cases() {
        // One entry referencing expert 9 through its supplier field, shared by the evaluate expert
        // case and bill 1's expert component.
        String expertRow = "[{'id':3,'supplier':" + ref("src_expert", 9) + "}]";
        // Starts with a comma so it can follow another field directly.
        String scheme = ",'scheme':" + ref("src_evaluatescheme", 5);
        // In the push case, bill 2 has no period or score type, has equal from and to dates, and
        // has a config without a grade scheme. Its expert component has no entries, so five
        // messages come back joined. In the second push case, bill 2's scorer is user 7, who is
        // also the user of the evaluated expert 10. That overlap names Zhang. Bill 1's scorer is
        // user 7 while its expert 9 is user 8.
        return Stream.of(
                Arguments.of(SrcEvaluateExpertValidator.class, "src_evaluateexpert", "submit", "'src_evaluateexpert':["
                        + "{'id':1,'entryentity':" + expertRow + "},{'id':2,'entryentity':[{'id':4}]}]",
                        "待考评专家的专家编码为空，请先选择。"),
                Arguments.of(SrcEvaluateResultValidator.class, "src_evaluateresult", "submit", "'src_evaluateresult':["
                        + "{'id':1,'entryentity':[{'id':3,'grade':" + ref("src_evaluategrade", 5) + "}]},{'id':2,'entryentity':[{'id':4}]}]",
                        "考评等级不能为空，请先评分或手工维护考评等级。"),
                // The expert component of each bill goes through its own configured submit validation.
                Arguments.of(SrcExpertEvaluatePushValidator.class, "src_expertevaluate", "submit", "'src_expertevaluate':["
                        + "{'id':1,'period':'Q1','scoretype':'1','datefrom':'2024-01-01','dateto':'2024-03-31'},"
                        + "{'id':2,'datefrom':'2024-03-31','dateto':'2024-03-31'}],"
                        + "'src_evaluateconfigf7':[{'id':11,'billid':1" + scheme + ",'gradescheme':" + ref("src_gradescheme", 6) + "},"
                        + "{'id':12,'billid':2" + scheme + "}],"
                        + "'src_evaluateexpert':[" + comp(21, 1, ",'entryentity':" + expertRow) + "," + comp(22, 2, "") + "]",
                        "考评周期不能为空。“考评期间从”应早于“考评期间至”。评分方式不能为空。线上评分，考评方案和分级方案都不能为空。"
                                + "待考评专家分录为空，请先选择。"),
                Arguments.of(SrcExpertEvaluatePushValidator2.class, "src_expertevaluate", "submit", USERS + ",'src_expertevaluate':"
                        + "[{'id':1},{'id':2}],'src_evaluateconfigf7':["
                        + "{'id':11,'billid':1,'scorer':[{'id':1,'fbasedataid':" + ref("bos_user", 7) + "}]},"
                        + "{'id':12,'billid':2,'scorer':[{'id':2,'fbasedataid':" + ref("bos_user", 7) + "}]}],"
                        + "'src_expert':[{'id':9,'user':" + ref("bos_user", 8) + "},{'id':10,'user':" + ref("bos_user", 7) + "}],"
                        + "'src_evaluateexpertf7':[{'id':21,'billid':1,'supplier':" + ref("src_expert", 9) + "},"
                        + "{'id':22,'billid':2,'supplier':" + ref("src_expert", 10) + "}]",
                        "这些评委与专家重叠，评委不允许自己评自己： Zhang。"),
                Arguments.of(SrcExpertEvaluateUnPushValidator.class, "src_expertevaluate", "unsubmit", USERS + ",'src_expertevaluate':"
                        + "[{'id':1,'scoretype':'1'},{'id':2,'scoretype':'1'},{'id':3,'scoretype':'2'}],'src_evaluateanalyse':["
                        + "{'id':1,'project':" + ref("src_expertevaluate", 1) + ",'scored':'1','isautoscore':'1','scorer':" + ref("bos_user", 7) + "},"
                        + "{'id':2,'project':" + ref("src_expertevaluate", 2) + ",'scored':'1','isautoscore':'0','scorer':" + ref("bos_user", 8) + "},"
                        + "{'id':3,'project':" + ref("src_expertevaluate", 2) + ",'scored':'1','isautoscore':'0','scorer':" + ref("bos_user", 8) + "}]",
                        "这些评委“Li”已评分，不允许撤销。"),
                Arguments.of(SrcExpertRepeatValidator.class, "src_expert", "save", USERS + ",'src_expert':["
                        + "{'id':1,'telephone':'111','email':'a@x.cn'},{'id':2,'user':" + ref("bos_user", 7) + ",'email':'b@x.cn'},"
                        + "{'id':3,'number':'E3','name':'Wang','user':" + ref("bos_user", 7) + ",'idnumber':'X3','telephone':'333','email':'c@x.cn'}]",
                        "当前专家与如下专家的系统用户/身份证号/手机号/邮箱重复，请修改。\n专家编码：E3,专家姓名：Wang,系统用户：Zhang,身份证号：X3,手机号：333,邮箱：c@x.cn"),
                // The expert was last updated by award 1, so only award 1 may be unaudited.
                Arguments.of(SrcExpertUpdateUnAuditValidator.class, "src_expertaward", "unaudit", "'src_expert':[{'id':9,'name':'Wang',"
                        + "'enable':true,'srcbilltype':'2','expertaward':" + ref("src_expertaward", 1) + "}],'src_expertaward':["
                        + "{'id':1,'number':'AW1','name':'Award1','grade':" + ref("src_expertgrade", 5) + ",'expert':" + ref("src_expert", 9) + "},"
                        + "{'id':2,'number':'AW2','name':'Award2','grade':" + ref("src_expertgrade", 5) + ",'expert':" + ref("src_expert", 9) + "}]",
                        "专家(Wang) 已经被其他单据(AW1_Award1) 更新了，本单据不允许反审核。"),
                Arguments.of(SrcMyExpertChgValidator.class, "src_myexpertchg", "submit", "'src_myexpertchg':["
                        + "{'id':1,'entrychange':[{'id':3,'fieldname':'email'}]},{'id':2,'entrychange':[{'id':4,'fieldname':'email'},{'id':5}]}]",
                        "数据没有变化，不需要提交。"),
                Arguments.of(SrcRegExpertUserValidator.class, "src_regexpert", "submit", USERS + ",'src_regexpert':["
                        + "{'id':1,'telephone':'138','idnumber':'X2'},{'id':2,'telephone':'139','idnumber':'X1'}]",
                        "该手机号已存在于系统。该身份证号已存在于系统。"));
    }

    /**
     * The display name shows the validator and the entity of each case.
     */
    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String op, String rows, String message) throws Exception {
        // Builds the configuration of the case's validator on its entity and operation, followed
        // by the rows.
        String json = data(validator, entity, op, rows);
        // In the unsubmit case only bill 2 has manually scored rows, both by user 8, and Li is
        // named once. In the repeat case bill 2 shares user 7 with expert 3, so expert 3's fields
        // are listed. Award 2 is stopped because the expert was last updated by award 1. Bill 2's
        // change entry without a field name counts as no change. The registered phone 139 and id
        // X1 match user 7.
        if (validator == SrcExpertEvaluatePushValidator.class) {
            // the expert component's own submit validation, which the validator runs
            json = json.replace("]," + rows, "," + config(2, "src_evaluateexpert", "submit", SrcEvaluateExpertValidator.class, null) + "]," + rows);
        }
        // The runner checks that bill 1 passes and that bill 2 returns exactly the expected
        // message.
        RunnerSupport.assertPassesOneStopsTwo(json, entity, op, message);
    }
}
