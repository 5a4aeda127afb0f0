package kd.bos.host;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.DataStore;
import kd.bos.store.Values;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import org.h2.tools.RunScript;

/**
 * Part of the host platform's stand-in, and the start: a command-line runner that plays the host
 * platform's part and no more. It loads a JSON data file into the store, loads the named bills,
 * runs an operation plug-in on them through the host's sequence, prints the result and writes the
 * store back out.
 *
 * <pre>
 * --data FILE --out FILE --entity NAME --ids 1,2 --op KEY --plugin CLASS [--validator CLASS]...
 * --data FILE --out FILE --entity NAME --ids 1,2 --op KEY --validate configured
 *     [--view bill [--parent ENTITY:ID] [--page KEY=ENTITY:ID]...]
 * --data FILE --out FILE --entity NAME --ids 1,2 --op KEY --ext NUMBER
 * --upgrade CLASS --sql FILE
 * --data FILE --out FILE --entity NAME --ids 1,2 --op KEY --event CLASS
 * --data FILE --out FILE --entity NAME --ids 1,2 --op push --push TARGET
 * </pre>
 * Every form but the fourth takes --user ID, the current user (a bos_user row). The second form
 * asks, as a bill's operation does, for the validations configured for the entity and operation
 * (SrcCommonValidatorHelper) and prints what they return for each bill. With --view, the
 * validations get the bill opened in a form view (HostFormView), with a parent form showing the
 * row --parent names; each --page opens a form on a row and keeps its page id in the parent's
 * page cache (the bill's own, with no parent) under KEY. A business exception that a validation
 * throws is printed as the bill's answer. The third form runs the extension handlers registered
 * under NUMBER on each bill, as the application's operations do (ExtPluginFactory.executeExtplugin
 * with a context of the bill, its entity, its id as bill and project id, the bill as project and
 * the operation key), and prints what the context reports. The fourth runs an upgrade plug-in on
 * the embedded database of the stand-in of DB (see upgrade below); the data store is not used.
 * The fifth raises the operation's entity event for each bill and calls the event service
 * plug-in CLASS; the sixth pushes the bills to the TARGET entity through the conversion service
 * and saves what it makes.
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
        if (options.containsKey("upgrade")) {
            if (!options.containsKey("sql")) {
                out.println("usage: --upgrade CLASS --sql FILE");
                return 2;
            }
            return upgrade(first(options, "upgrade"), Paths.get(first(options, "sql")), out);
        }
        if (!options.keySet().containsAll(List.of("data", "out", "entity", "ids", "op"))
                || Stream.of("plugin", "validate", "ext", "event", "push").noneMatch(options::containsKey)) {
            out.println("usage: --data FILE --out FILE --entity NAME --ids 1,2 --op KEY"
                    + " (--plugin CLASS [--validator CLASS]... | --validate configured | --ext NUMBER"
                    + " | --event CLASS | --push TARGET)");
            return 2;
        }
        DataStore.load(Paths.get(first(options, "data")));
        RequestContext.get().setCurrUserId(options.containsKey("user") ? Long.parseLong(first(options, "user")) : 0L);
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
        if (options.containsKey("event")) {
            return event(options, entity, operationKey, bills, out);
        }
        if (options.containsKey("push")) {
            return push(options, entity, bills, out);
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

    /**
     * Raises an entity event of the operation for each bill (its source a JSON array of the bill's
     * fields, a reference as its id) and calls the plug-in's handleEvent as the host's event
     * service does; prints its answer and the messages delivered meanwhile.
     */
    private static int event(Map<String, List<String>> options, String entity, String operationKey,
            List<DynamicObject> bills, PrintStream out) throws Exception {
        IEventServicePlugin plugin = (IEventServicePlugin) instance(first(options, "event"));
        out.println("event " + operationKey + " of " + entity + " to " + first(options, "event"));
        for (DynamicObject bill : bills) {
            JSONObject fields = new JSONObject(true);
            bill.fields().forEach((name, value) -> {
                if (!(value instanceof DynamicObjectCollection)) {
                    fields.put(name, value instanceof Date ? Values.toStringValue(value) : Values.plain(value));
                }
            });
            JSONArray source = new JSONArray();
            source.add(fields);
            int sent = DataStore.select("msg_delivery", null).size();
            Object answer = plugin.handleEvent(new EntityEvent(bills.indexOf(bill) + 1, entity, operationKey,
                    source.toJSONString()));
            out.println("bill " + bill.getPkValue() + ": answer " + answer);
            List<DynamicObject> delivered = DataStore.select("msg_delivery", null);
            for (DynamicObject message : delivered.subList(sent, delivered.size())) {
                out.println("  " + message.getString("channel") + " to " + message.getString("receiver")
                        + (message.get("title") == null ? "" : ", title " + message.getString("title"))
                        + ": " + message.getString("content"));
            }
        }
        return finish(options, out);
    }

    /**
     * Pushes the bills to the target entity through the conversion service (which runs the
     * conversion rule's plug-ins) and saves the target bills, as the host's push does.
     */
    private static int push(Map<String, List<String>> options, String entity, List<DynamicObject> bills,
            PrintStream out) throws Exception {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entity);
        args.setTargetEntityNumber(first(options, "push"));
        for (DynamicObject bill : bills) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(bill.getPkValue());
            args.getSelectedRows().add(row);
        }
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        out.println("push " + entity + " " + first(options, "ids") + " to " + args.getTargetEntityNumber());
        out.println("success: " + result.isSuccess() + (result.isSuccess() ? "" : ", message: " + result.getMessage()));
        if (result.isSuccess()) {
            SaveServiceHelper.save(result.getTargets().toArray(new DynamicObject[0]));
            result.getTargets().forEach(target -> out.println("target bill " + target.getPkValue()));
        }
        return finish(options, out);
    }

    /**
     * --upgrade CLASS --sql FILE: lays the upgrade plug-ins' tables anew (upgrade-schema.sql), runs
     * the file's SQL (the rows as they were), calls the plug-in as the host's upgrade does before
     * the version's SQL script, prints its result (or the message it stopped with) and the rows
     * of the tables its statements named. Exit code 1 when the upgrade did not succeed.
     */
    private static int upgrade(String className, Path rows, PrintStream out) throws Exception {
        try (Connection connection = DB.connect(); Statement statement = connection.createStatement();
                Reader schema = new InputStreamReader(OperationRunner.class.getResourceAsStream("/upgrade-schema.sql"),
                        StandardCharsets.UTF_8);
                Reader data = Files.newBufferedReader(rows)) {
            statement.execute("DROP ALL OBJECTS");
            RunScript.execute(connection, schema);
            RunScript.execute(connection, data);
        }
        DB.takeTables();
        out.println("upgrade " + className + " on " + rows.getFileName());
        boolean success = false;
        try {
            UpgradeResult result = ((IUpgradeService) instance(className)).beforeExecuteSqlWithResult("1.0", "1",
                    "pur", rows.getFileName().toString());
            success = result.isSuccess();
            out.println("success: " + success + ", level: " + result.getEl());
            out.println("log: " + result.getLog());
            if (result.getErrorInfo() != null) {
                out.println("error: " + result.getErrorInfo());
            }
        } catch (KDBizException e) {
            out.println("stopped: " + e.getMessage());
        }
        try (Connection connection = DB.connect(); Statement statement = connection.createStatement()) {
            for (String table : DB.takeTables()) {
                out.println("table " + table);
                try (ResultSet result = statement.executeQuery("select * from " + table + " order by 1")) {
                    while (result.next()) {
                        List<String> fields = new ArrayList<>();
                        for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                            Object value = result.getObject(i);
                            fields.add(result.getMetaData().getColumnLabel(i).toLowerCase() + "="
                                    + (value instanceof String ? "'" + value + "'" : value instanceof BigDecimal
                                    ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value));
                        }
                        out.println("  " + String.join(", ", fields));
                    }
                }
            }
        }
        return success ? 0 : 1;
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
