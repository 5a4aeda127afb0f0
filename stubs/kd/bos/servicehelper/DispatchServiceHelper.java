package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform's dispatch of a call to a service of another application (cloud,
 * application, service, method, arguments). Those services and the systems behind them can't be
 * had: each called service is replaced by a small class of the same name in the folder
 * kd.bos.host.service (stubs/kd/bos/host/service), whose public static method of the called name
 * and number of arguments gets the arguments. To add a replacement, add such a class there. A
 * call with no replacement is refused.
 */
public class DispatchServiceHelper {

    /** The package of the replacements of the services. */
    private static final String REPLACEMENTS = "kd.bos.host.service.";

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        try {
            for (Method method : Class.forName(REPLACEMENTS + serviceName).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    return method.invoke(null, paras);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new KDBizException(e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            // no replacement: refused below
        }
        throw new KDBizException("no replacement of the service " + cloudId + "/" + appId + "/" + serviceName + "."
                + methodName);
    }
}
