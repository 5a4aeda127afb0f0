package kd.scm.src.opplugin.validator;

import static kd.bos.host.RunnerSupport.config;
import static kd.bos.host.RunnerSupport.data;
import static kd.bos.host.RunnerSupport.ref;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.host.RunnerSupport;

/**
 * The scoring, score task and grade validators, run as configured through the runner: bill 1
 * passes, bill 2 is stopped with the message its check gives.
 */
class SrcScoreValidatorsTest {

    /**
     * Users 7 and 8 serve as scorers and attachment creators; the stop messages quote the name of
     * user 8.
     */
    private static final String USERS = "'bos_user':[{'id':7,'name':'Zhang'},{'id':8,'name':'Li'}]";

    /** A grade scheme whose rows score from/to the given pairs. */
    private static String grades(long id, int... fromTo) {
        // Takes from/to pairs, so an odd count of numbers makes fromTo[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < fromTo.length; i += 2) {
            // Row ids are id * 10 + i, so scheme 1 gets rows 10 and 12 and scheme 2 gets 20 and
            // 22. Up to five pairs keep the rows of neighbouring schemes apart.
            rows.append(i == 0 ? "" : ",").append("{'id':").append(id * 10 + i).append(",'scorefrom':").append(fromTo[i])
                    .append(",'scoreto':").append(fromTo[i + 1]).append('}');
        }
        return "{'id':" + id + ",'entryentity':[" + rows + "]}";
    }

    /** An analysis row of a scorer for a project's task. */
    private static String analyse(long id, String project, String task, String scored, long scorer) {
        // Project and task go in as given, so pass refs. Scored is quoted, as '0' or '1'.
        return "{'id':" + id + ",'project':" + project + ",'billid':" + task + ",'scored':'" + scored
                + "','scorer':" + ref("bos_user", scorer) + "}";
    }

    /** An analysis row of a scorer for a bid score task of project 1 or 2. */
    private static String analyse(long id, long project, long task, String scored, long scorer) {
        return analyse(id, ref("src_project", project), ref("src_scoretask", task), scored, scorer);
    }

    /** A bid score task of project 1 or 2 for an index type (1: technical, 2: business). */
    private static String task(long id, long project, long indexType) {
        return "{'id':" + id + ",'project':" + ref("src_project", project) + ",'indextype':" + ref("src_indextype", indexType) + "}";
    }

    /**
     * Two scorer task bills of projects 1 and 2 (scorers Zhang, and Zhang and Li), each project
     * with a technical bid-open setting, and these projects, score tasks and analyses.
     */
    private static String scoring(String projects, String tasks, String analyses) {
        // The %d is the entry id, filled in by String.format. Entries 1 to 3 stay distinct across
        // both bills.
        String zhang = "{'id':%d,'fbasedataid':" + ref("bos_user", 7) + "}";
        // Config 11 belongs to bill 1 and config 12 to bill 2, both with scheme 5 and index type
        // 1.
        String cfg = "{'id':%d,'billid':%d,'scheme':" + ref("src_scheme", 5) + ",'indextype':" + ref("src_indextype", 1) + "}";
        // USERS comes with every scoring data set, so callers add no users of their own.
        return USERS + ",'src_indextype':[{'id':1,'basetype':'1'},{'id':2,'basetype':'2'}],'src_scorertask':["
                + "{'id':1,'scoretype':'1','scorers':[" + String.format(zhang, 1) + "]},{'id':2,'scoretype':'1','scorers':["
                + String.format(zhang, 2) + ",{'id':3,'fbasedataid':" + ref("bos_user", 8) + "}]}],'src_bidopenconfig':["
                + String.format(cfg, 11, 1) + "," + String.format(cfg, 12, 2) + "],'src_project':[" + projects
                + "],'src_scoretask':[" + tasks + "],'src_scoreanalyse':[" + analyses + "]";
    }

    static Stream<Arguments> cases() {
        String scheme = "'scheme':" + ref("src_scheme", 5);
        String p1 = ref("src_expertevaluate", 1);
        String p2 = ref("src_expertevaluate", 2);
        // the task of the analyses of bill 1 is scored (D), so its unscored analysis no longer counts
        String tasks = "'src_evaluatetask':[{'id':31,'project':" + p1 + ",'bizstatus':'D'},{'id':32,'project':" + p2 + ",'bizstatus':'B'}]";
        // Fields in order are config id, project, entry id and expert count. Each entry lists one
        // scorer, so project 1 (count 1) passes and project 2 (count 2) is stopped.
        String cfg = "{'id':%d,'parentid':%d,'pentitykey':'src_project','entryentity':[{'id':%d,'expertcount':%d,'scorer':[{'id':1}]}]}";
        // Worked numbers: bill 2's grade row 2 ends at 70 while its row 1 starts at 80, and bill
        // 2's range row 1 runs from 90 to 90. Scheme 2 has 2 experts, no more than the 2 removed
        // as highest and lowest, while scheme 1 has 3.
        return Stream.of(
                Arguments.of(SrcGradeScoreContinueValidator.class, "src_gradescheme",
                        "'src_gradescheme':[" + grades(1, 80, 100, 60, 80) + "," + grades(2, 80, 100, 60, 70) + "]",
                        "行2：本行的“考评得分至” 应等于 上一行的“考评得分从”。"),
                Arguments.of(SrcGradeScoreRangeValidator.class, "src_gradescheme",
                        "'src_gradescheme':[" + grades(1, 80, 100) + "," + grades(2, 90, 90, 60, 80) + "]",
                        "行1：“考评得分从”应小于“考评得分至”。"),
                Arguments.of(SrcSchemeExpertcountValidator.class, "src_scheme", "'src_scheme':["
                        + "{'id':1,'expertcount':3,'paramentry':[{'id':3,'paramkey':'minvalue','paramvalue':'1'},{'id':4,'paramkey':'maxvalue','paramvalue':'1'}]},"
                        + "{'id':2,'expertcount':2,'paramentry':[{'id':5,'paramkey':'minvalue','paramvalue':'1'},{'id':6,'paramkey':'maxvalue','paramvalue':'1'}]}]",
                        "评委最低人数要求(2)应大于去掉最高分和去掉最低分的人数(2)。"),
                Arguments.of(SrcEvaluateScorerTaskValidator.class, "src_expertevaluate", USERS + "," + tasks
                        + ",'src_expertevaluate':[{'id':1,'scoretype':'1'},{'id':2,'scoretype':'1'}],'src_evaluateanalyse':["
                        + analyse(1, p1, ref("src_evaluatetask", 31), "0", 7) + "," + analyse(2, p2, ref("src_evaluatetask", 32), "1", 7) + ","
                        + analyse(3, p2, ref("src_evaluatetask", 32), "0", 8) + "]",
                        "评委“Li”正在评分中，请稍后提交。"),
                Arguments.of(SrcEvaluateScorerTaskValidator.class, "src_expertevaluate", tasks.replace("32,'project':" + p2, "32")
                        + ",'src_expertevaluate':[{'id':1,'scoretype':'2'},{'id':2,'scoretype':'2'}],"
                        + "'src_evaluateconfigf7':[{'id':11,'billid':1," + scheme + "},{'id':12,'billid':2," + scheme + "}]",
                        "考评任务未下达，请先下达并评分后再提交。"),
                Arguments.of(SrcScorerTaskValidator.class, "src_scorertask", scoring("{'id':1},{'id':2}", task(31, 1, 1),
                        analyse(41, 1, 31, "1", 7)), "评标任务未下达，请先下达并评标后再提交。"),
                Arguments.of(SrcScorerTaskValidator.class, "src_scorertask", scoring("{'id':1},{'id':2}", task(31, 1, 1) + ","
                        + task(32, 2, 1), analyse(41, 1, 31, "1", 7) + "," + analyse(42, 2, 32, "1", 7) + "," + analyse(43, 2, 32, "0", 8)),
                        "评委“ Li”正在评分中，请稍后提交。"),
                // the extension registered for the check (SrcValidScorerHandler): Li, a scorer of bill 2, has not scored
                Arguments.of(SrcScorerTaskValidator.class, "src_scorertask", scoring("{'id':1},{'id':2}", task(31, 1, 1) + ","
                        + task(32, 2, 1), analyse(41, 1, 31, "1", 7) + "," + analyse(42, 2, 32, "1", 7)),
                        "评委“Li”尚未评分，请评分后再提交。"),
                // Both projects open their bids in parallel: project 1 has opened the technical bid only, so
                // the unscored business index does not count; project 2 the business bid only, so it does.
                Arguments.of(SrcScorerTaskValidator.class, "src_scorertask", scoring("{'id':1,'opentype':'4','openstatus':'B'},"
                        + "{'id':2,'opentype':'4','openstatus':'C'}", task(31, 1, 1) + "," + task(33, 1, 2) + "," + task(34, 2, 2),
                        analyse(41, 1, 31, "1", 7) + "," + analyse(44, 1, 33, "0", 8) + "," + analyse(45, 2, 34, "0", 8)),
                        "评委“ Li”正在评分中，请稍后提交。"),
                Arguments.of(SrcScoreTaskPushValidator.class, "src_project", "'src_project':[{'id':1},{'id':2}],"
                        + "'src_bidopenconfig':[{'id':11,'billid':1," + scheme + "},{'id':12,'billid':2}]",
                        "评标方案不能为空。"),
                // the bid-open config component of each project goes through its own configured submit validation
                Arguments.of(SrcScoreTaskPushValidator.class, "src_project", "'src_project':[{'id':1},{'id':2}],"
                        + "'src_bidopenconfig':[{'id':11,'billid':1," + scheme + "},{'id':12,'billid':2," + scheme + "}],"
                        + "'src_bidopen_config':[" + String.format(cfg, 21, 1, 31, 1) + "," + String.format(cfg, 22, 2, 32, 2) + "]",
                        "第1行的评委人数(1), 不符合要求(2)\n。"));
    }

    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String rows, String message) throws Exception {
        String json = data(validator, entity, "submit", rows);
        // Inserts the config just before rows, which must follow a "]," in the output of data.
        // Where nothing matches, String.replace leaves json unchanged and the case loses its
        // bid-open check.
        if (validator == SrcScoreTaskPushValidator.class) {
            // the bid-open config component's own submit validation, which the validator runs
            json = json.replace("]," + rows, "," + config(2, "src_bidopen_config", "submit",
                    SrcBidOpenCfgExpertCountValidator.class, null) + "]," + rows);
        }
        RunnerSupport.assertPassesOneStopsTwo(json, entity, "submit", message);
    }

    @Test
    void suggestionNeedsAnAttachmentOfTheCurrentUser() throws Exception {
        // The placeholders are the attachment id, the finterid of the bill and the creator ref.
        String attach = "{'id':%d,'fbilltype':'src_scoresuggestion','finterid':%d,'fattachmentpanel':'attachmentpanel','creator':%s}";
        String json = data(SrcSubmitSuggestionValidator.class, "src_scoresuggestion", "submit", USERS
                + ",'src_scoresuggestion':[{'id':1},{'id':2}],'bos_attachment':[" + String.format(attach, 1, 1, ref("bos_user", 7))
                + "," + String.format(attach, 2, 2, ref("bos_user", 8)) + "]");
        // Runs as user 7, so bill 1, whose attachment user 7 created, passes, and bill 2, with
        // user 8's attachment, is stopped.
        RunnerSupport.assertPassesOneStopsTwo(json, "src_scoresuggestion", "submit", "请上传评审意见的附件。", "--view", "bill",
                "--user", "7");
    }
}
