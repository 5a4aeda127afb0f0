package kd.bos.host;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.DataStore;
import kd.bos.store.Values;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;

/**
 * The start: a command-line runner that plays the host platform's part and no more. It loads a
 * JSON data file into the store, loads the named bills, runs an operation plug-in on them through
 * the host's sequence, prints the result and writes the store back out.
 *
 * <pre>
 * --data FILE --out FILE --entity NAME --ids 1,2 --op KEY --plugin CLASS [--validator CLASS]...
 * --data FILE --out FILE --entity NAME --ids 1,2 --op KEY --validate configured
 *     [--view bill [--parent ENTITY:ID] [--page KEY=ENTITY:ID]...]
 * --data FILE --out FILE --entity NAME --ids 1,2 --op KEY --ext NUMBER
 * </pre>
 * Either form takes --user ID, the current user (a bos_user row). The second form asks, as a bill's operation does, for the validations configured for the entity
 * and operation (SrcCommonValidatorHelper) and prints what they return for each bill. With --view,
 * the validations get the bill opened in a form view (HostFormView), with a parent form showing
 * the row --parent names; each --page opens a form on a row and keeps its page id in the parent's
 * page cache (the bill's own, with no parent) under KEY. A business exception that a validation
 * throws is printed as the bill's answer. The third form runs the extension handlers registered
 * under NUMBER on each bill, as the application's operations do (ExtPluginFactory.executeExtplugin
 * with a context of the bill, its entity, its id as bill and project id, the bill as project and
 * the operation key), and prints what the context reports.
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
            if (!options.containsKey(required) || !options.containsKey("plugin") && !options.containsKey("validate")
                    && !options.containsKey("ext")) {
                out.println("usage: --data FILE --out FILE --entity NAME --ids 1,2 --op KEY"
                        + " (--plugin CLASS [--validator CLASS]... | --validate configured | --ext NUMBER)");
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
                String message;
                try {
                    message = SrcCommonValidatorHelper.validate(bill, entity, operationKey, view(options, bill));
                } catch (KDBizException e) {
                    message = e.getMessage();
                }
                out.println("bill " + bill.getPkValue() + ": " + (message.isEmpty() ? "passed" : message));
            }
            return finish(options, out);
        }
        if (options.containsKey("ext")) {
            out.println("extension " + first(options, "ext") + " on " + entity + " for " + operationKey);
            // An enrolment chain (its handlers are IPdsEnrollHandlers) gets an enrolment context,
            // whose shortlist is the bill's unpublished invitation rows, and runs through whole.
            List<Object> handlers = ExtPluginFactory.getInstance().getExtPluginInstances(first(options, "ext"));
            boolean enroll = !handlers.isEmpty() && handlers.get(0) instanceof IPdsEnrollHandler;
            for (DynamicObject bill : bills) {
                ExtPluginContext context = enroll ? new PdsEnrollContext() : new ExtPluginContext();
                context.setBillObj(bill);
                context.setBillId(Values.toLong(bill.getPkValue()));
                context.setEntityId(entity);
                context.setProjectObj(bill);
                context.setProjectId(Values.toLong(bill.getPkValue()));
                context.setOperationKey(operationKey);
                if (enroll) {
                    PdsEnrollContext enrollContext = (PdsEnrollContext) context;
                    enrollContext.setSelectSupplierList(Arrays.asList(BusinessDataServiceHelper.load("src_supplierinvite",
                            "", new QFilter("billid", "=", bill.getPkValue()).and("publishstatus", "=", "A").toArray())));
                    handlers.forEach(handler -> ((IPdsEnrollHandler) handler).process(enrollContext));
                } else {
                    ExtPluginFactory.executeExtplugin(first(options, "ext"), context, false);
                }
                out.println("bill " + bill.getPkValue() + ": success: " + context.isSucced()
                        + (context.getMessage() == null ? "" : ", message: " + context.getMessage()));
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

    private static IFormView view(Map<String, List<String>> options, DynamicObject bill) {
        HostFormView.closeAll();
        if (!options.containsKey("view")) {
            return null;
        }
        IFormView parent = options.containsKey("parent") ? HostFormView.open(row(first(options, "parent")), null) : null;
        IFormView view = HostFormView.open(bill, parent);
        for (String page : options.getOrDefault("page", new ArrayList<>())) {
            String[] keyAndRow = page.split("=", 2);
            (parent == null ? view : parent).getPageCache().put(keyAndRow[0],
                    HostFormView.open(row(keyAndRow[1]), parent).getPageId());
        }
        return view;
    }

    /** The stored row that ENTITY:ID names. */
    private static DynamicObject row(String entityAndId) {
        String[] parts = entityAndId.split(":", 2);
        DynamicObject row = DataStore.get(parts[0], parts[1]);
        if (row == null) {
            throw new IllegalArgumentException("no row " + entityAndId);
        }
        return row;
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
