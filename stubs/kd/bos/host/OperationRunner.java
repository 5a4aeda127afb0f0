package kd.bos.host;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.store.DataStore;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;

/**
 * The start: a command-line runner that plays the host platform's part and no more. It loads a
 * JSON data file into the store, loads the named bills, runs an operation plug-in on them through
 * the host's sequence, prints the result and writes the store back out.
 *
 * <pre>
 * --data FILE --out FILE --entity NAME --ids 1,2 --op KEY --plugin CLASS [--validator CLASS]...
 * --data FILE --out FILE --entity NAME --ids 1,2 --op KEY --validate configured
 * </pre>
 * Either form takes --user ID, the current user (a bos_user row). The second form asks, as a bill's operation does, for the validations configured for the entity
 * and operation (SrcCommonValidatorHelper) and prints what they return for each bill.
 */
public final class OperationRunner {

    private OperationRunner() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(args, System.out));
    }

    public static int run(String[] args, PrintStream out) throws Exception {
        Map<String, List<String>> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.computeIfAbsent(args[i].replaceFirst("^--", ""), key -> new ArrayList<>()).add(args[i + 1]);
        }
        for (String required : new String[] {"data", "out", "entity", "ids", "op"}) {
            if (!options.containsKey(required) || !options.containsKey("plugin") && !options.containsKey("validate")) {
                out.println("usage: --data FILE --out FILE --entity NAME --ids 1,2 --op KEY"
                        + " (--plugin CLASS [--validator CLASS]... | --validate configured)");
                return 2;
            }
        }
        DataStore.load(Paths.get(first(options, "data")));
        if (options.containsKey("user")) {
            RequestContext.get().setCurrUserId(Long.parseLong(first(options, "user")));
        }
        String entity = first(options, "entity");
        String operationKey = first(options, "op");
        List<DynamicObject> bills = new ArrayList<>();
        for (String id : first(options, "ids").split(",")) {
            DynamicObject bill = DataStore.get(entity, id.trim());
            if (bill == null) {
                out.println("no bill " + id.trim() + " of " + entity);
                return 2;
            }
            bills.add(bill);
        }
        if (options.containsKey("validate")) {
            out.println("configured validations of " + entity + " for " + operationKey);
            for (DynamicObject bill : bills) {
                String message = SrcCommonValidatorHelper.validate(bill, entity, operationKey, null);
                out.println("bill " + bill.getPkValue() + ": " + (message.isEmpty() ? "passed" : message));
            }
            return finish(options, out);
        }
        AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance(first(options, "plugin"));
        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : options.getOrDefault("validator", new ArrayList<>())) {
            validators.add((AbstractValidator) instance(name));
        }
        OperationResult result = OperationHost.execute(entity, operationKey, bills.toArray(new DynamicObject[0]),
                plugin, validators, OperateOption.create());
        out.println("operation " + operationKey + " on " + entity + " " + first(options, "ids"));
        out.println("success: " + result.isSuccess());
        for (OperateErrorInfo error : result.getAllErrorOrValidateInfo()) {
            out.println(error.getLevel() + ": bill " + error.getPkValue() + ": " + error.getMessage());
        }
        if (result.getMessage() != null) {
            out.println("message: " + result.getMessage());
        }
        out.println("done: " + result.getSuccessPkIds());
        return finish(options, out);
    }

    private static int finish(Map<String, List<String>> options, PrintStream out) throws Exception {
        Path target = Paths.get(first(options, "out"));
        DataStore.write(target);
        out.println("data written to " + target);
        return 0;
    }

    private static String first(Map<String, List<String>> options, String name) {
        return options.get(name).get(0);
    }

    private static Object instance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
