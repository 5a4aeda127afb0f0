package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Runs the start (OperationRunner) on a data file written from a test's JSON, as a user would,
 * and gives back what it printed and the data it wrote out.
 */
public final class RunnerSupport {

    /**
     * The text the runner printed, read back as UTF-8.
     */
    public String output;
    /**
     * The data file the run wrote out, with its fields in file order.
     */
    public JSONObject data;

    /** Runs the runner on the data; quotes in the JSON may be written as ' for readability. */
    public static RunnerSupport run(String json, String... args) throws Exception {
        // Each run gets a fresh directory, so runs never share an in or out file.
        Path dir = Files.createTempDirectory("runner");
        Path in = dir.resolve("in.json");
        Path out = dir.resolve("out.json");
        // Every ' becomes ", so a value in the JSON cannot hold an apostrophe.
        Files.write(in, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // The fixed options come first and the caller's after. With args {"--x"} this gives --data
        // in --out out --x.
        String[] all = new String[args.length + 4];
        all[0] = "--data";
        all[1] = in.toString();
        all[2] = "--out";
        all[3] = out.toString();
        System.arraycopy(args, 0, all, 4, args.length);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        RunnerSupport result = new RunnerSupport();
        // UTF-8 with autoflush, so Chinese messages are read back whole.
        OperationRunner.run(all, new PrintStream(printed, true, "UTF-8"));
        result.output = printed.toString("UTF-8");
        // OrderedField keeps rows' fields in the order they were written.
        result.data = JSON.parseObject(new String(Files.readAllBytes(out), StandardCharsets.UTF_8), Feature.OrderedField);
        return result;
    }

    /** Runs the operation plug-in on the bills ("1,2") of the entity, more runner options after. */
    public static RunnerSupport plugin(String json, String entity, String ids, String operation, Class<?> plugin,
            String... more) throws Exception {
        // The mode options follow the operation, and the caller's extra options come last.
        return run(json, options(entity, ids, operation, more, "--plugin", plugin.getName()));
    }

    /** Runs the extension handlers registered under the number on the bills of the entity, more runner options after. */
    public static RunnerSupport ext(String json, String entity, String ids, String operation, String number, String... more)
            throws Exception {
        return run(json, options(entity, ids, operation, more, "--ext", number));
    }

    /** Asks for the validations configured for the entity and operation on one bill (more runner options after); what they return. */
    public static String validate(String json, String entity, Object id, String operation, String... more) throws Exception {
        String printed = run(json, options(entity, String.valueOf(id), operation, more, "--validate", "configured")).output;
        String marker = "bill " + id + ": ";
        // The text runs from the bill's marker up to the last "data written" line, trimmed, so a
        // message of several lines is kept whole.
        return printed.substring(printed.indexOf(marker) + marker.length(), printed.lastIndexOf("\ndata written")).trim();
    }

    /** Bill 1 passes the validations configured for the entity and operation; bill 2 is stopped with the message. */
    public static void assertPassesOneStopsTwo(String json, String entity, String operation, String message, String... more)
            throws Exception {
        assertEquals("passed", validate(json, entity, 1, operation, more));
        assertEquals(message, validate(json, entity, 2, operation, more));
    }

    private static String[] options(String entity, String ids, String operation, String[] more, String... mode) {
        // The order is entity, ids, operation, then the mode, then the extra options.
        List<String> all = new ArrayList<>(Arrays.asList("--entity", entity, "--ids", ids, "--op", operation));
        all.addAll(Arrays.asList(mode));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    /** A data file whose only configured validator is this one, for the entity and operation, with these rows. */
    public static String data(Class<?> validator, String entity, String operation, String rows) {
        return data(validator, entity, operation, null, rows);
    }

    /** The same, the validator having these paramentry rows. */
    public static String data(Class<?> validator, String entity, String operation, String params, String rows) {
        // The rows must be JSON members such as "'src_bill':[...]" with no outer braces. Quotes
        // are written as '.
        return "{'pds_validatorconfig':[" + config(1, entity, operation, validator, params) + "]," + rows + "}";
    }

    /** The rows of the entity in the data a run wrote out; none when it has none. */
    public static JSONArray rows(RunnerSupport run, String entity) {
        JSONArray rows = run.data.getJSONArray(entity);
        // An entity missing from the output gives an empty array, so callers can count or loop
        // over it without a null check.
        return rows == null ? new JSONArray() : rows;
    }

    /** The row with that id of the entity in the data a run wrote out, or null. */
    public static JSONObject row(RunnerSupport run, String entity, Object id) {
        // Ids are compared as text, so 5, 5L and "5" all match.
        return rows(run, entity).stream().map(JSONObject.class::cast)
                .filter(row -> String.valueOf(id).equals(row.getString("id"))).findFirst().orElse(null);
    }

    /** Each row of the entity in the data a run wrote out, as its fields' values joined by "/". */
    public static List<String> values(RunnerSupport run, String entity, String... fields) {
        List<String> values = new ArrayList<>();
        for (Object row : rows(run, entity)) {
            // A missing field shows as "null" in the joined text.
            values.add(Arrays.stream(fields).map(field -> String.valueOf(((JSONObject) row).get(field)))
                    .collect(Collectors.joining("/")));
        }
        return values;
    }

    /** A reference to a row of an entity. */
    public static String ref(String entity, long id) {
        return "{'_entity':'" + entity + "','id':" + id + "}";
    }

    /** A pds_validatorconfig row that runs the validator class for the entity and operation. */
    public static String config(long id, String entity, String operation, Class<?> validator, String params) {
        // The number is "V" plus the id and seq equals the id, so several configs run in id order.
        return "{'id':" + id + ",'number':'V" + id + "','entitykey':'" + entity + "','operationkey':'" + operation
                + "','classname':'" + validator.getName() + "','seq':" + id + ",'enable':true,'paramentry':["
                + (params == null ? "" : params) + "]}";
    }
}
