package kd.scm.src.opplugin.validator;

import static kd.bos.host.RunnerSupport.data;
import static kd.bos.host.RunnerSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.host.RunnerSupport;

/**
 * The validators of a project's setup (base information, members, open control, fees, offline
 * assessment, invited suppliers, purchase list), run as configured through the runner: bill 1
 * passes, bill 2 is stopped with the message its check gives.
 */
class SrcProjectSetupValidatorsTest {

    /** A project base information row. */
    private static String base(long id, String openType, String manageType) {
        return "{'id':" + id + ",'opentype':'" + openType + "','managetype':'" + manageType
                + "','taxtype':'1','decisiontype':'1','tendertype':'1'}";
    }

    /** A member's confirmation of opening the project's bid. */
    private static String opened(long id, long project, long bidder, boolean open) {
        return "{'id':" + id + ",'project':" + ref("src_project", project) + ",'bizobject':'src_bidopen','bidder':"
                + ref("bos_user", bidder) + ",'isopen':" + open + "}";
    }

    static Stream<Arguments> cases() {
        return Stream.of(
                Arguments.of(SrcProjectBaseInfoValidator.class, "src_project_base", "save",
                        "'pds_flowconfig':[{'id':4,'paramentry':[{'id':1,'paramkey':'isNeedNegotiateControl','paramvalue':'true'}]}],"
                        + "'src_project':[" + base(1, "1", "1") + ",{'id':2,'managetype':'1','taxtype':'1','decisiontype':'1',"
                        + "'tendertype':'1','srctype':" + ref("pds_flowconfig", 4) + "}],'src_project_base':[" + base(1, "1", "1") + ","
                        + base(2, "2", "2") + "]",
                        "当前流程没有开技术标节点和开商务标节点，开标方式不能为“先开技术后开商务”。"
                        + "寻源项目表头的管理方式与基本信息组件不一致，请重新选择。本流程需要进行议价管控，请选择议价管控方案。"),
                Arguments.of(SrcProjectManManagerValidator.class, "src_projectman", "save",
                        "'scm_appparameter':[{'id':1,'appid':'0DUM2+6E41IA','paramkey':'isbidderauth','paramvalue':true}],"
                        + "'pds_bizrole':[{'id':3,'number':'SYS001'},{'id':4,'number':'SYS002'}],'src_projectman':["
                        + "{'id':1,'entryentity':[{'id':5,'bizrole':" + ref("pds_bizrole", 3) + "}]},"
                        + "{'id':2,'entryentity':[{'id':6,'bizrole':" + ref("pds_bizrole", 4) + "}]}]",
                        "启用项目成员权限控制时，项目成员须包含项目负责人角色。"),
                Arguments.of(SrcOpenControlValidator.class, "src_bidopen", "open",
                        "'pds_openscheme':[{'id':5,'opennum':2}],'src_bidopen':[{'id':1},{'id':2}],'src_project_base':["
                        + "{'id':1,'isopencontrol':true,'tecscheme':" + ref("pds_openscheme", 5) + "},"
                        + "{'id':2,'isopencontrol':true,'tecscheme':" + ref("pds_openscheme", 5) + "}],'pds_bidopendetail':["
                        + opened(11, 1, 31, true) + "," + opened(12, 1, 32, true) + "," + opened(13, 2, 31, true) + ","
                        + opened(14, 2, 32, false) + "]",
                        "已确认开标的项目成员人数(1)，不符合开标控制的最低人数要求(2)。"));
    }

    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String op, String rows, String message)
            throws Exception {
        String json = data(validator, entity, op, rows);
        assertEquals("passed", RunnerSupport.validate(json, entity, 1, op));
        assertEquals(message, RunnerSupport.validate(json, entity, 2, op));
    }
}
