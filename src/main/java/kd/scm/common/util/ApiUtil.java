package kd.scm.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls to the outside ERP (EAS): the request goes as JSON text and the answer comes back as JSON
 * text, through the host's dispatch to the ERP's service (EasService).
 */
public class ApiUtil {

    private static final Log log = LogFactory.getLog(ApiUtil.class);

    /**
     * Tells the ERP that sourcing bills made from its bills are deleted (param: code, and data with
     * the ERP's bill ids under "inquiry" and row ids under "inquirysrcentry"); gives its answer.
     */
    public static Map<String, Object> souBillDeleteEAS(Map<String, Object> param) {
        // The answer is cast to String, so the service must return JSON text.
        String answer = (String) DispatchServiceHelper.invokeBizService("scm", "eas", "EasService", "souBillDelete",
                JSON.toJSONString(param));
        // The raw answer is logged before parsing, so it is kept even when it is not valid JSON.
        log.info("souBillDeleteEAS: " + answer);
        return JSON.parseObject(answer);
    }
}
