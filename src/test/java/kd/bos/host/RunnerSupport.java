package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Runs the start (OperationRunner) on a data file written from a test's JSON, as a user would,
 * and gives back what it printed and the data it wrote out.
 */
public final class RunnerSupport {

    public String output;
    public JSONObject data;

    /** Runs the runner on the data; quotes in the JSON may be written as ' for readability. */
    public static RunnerSupport run(String json, String... args) throws Exception {
        Path dir = Files.createTempDirectory("runner");
        Path in = dir.resolve("in.json");
        Path out = dir.resolve("out.json");
        Files.write(in, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        String[] all = new String[args.length + 4];
        all[0] = "--data";
        all[1] = in.toString();
        all[2] = "--out";
        all[3] = out.toString();
        System.arraycopy(args, 0, all, 4, args.length);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        RunnerSupport result = new RunnerSupport();
        OperationRunner.run(all, new PrintStream(printed, true, "UTF-8"));
        result.output = printed.toString("UTF-8");
        result.data = JSON.parseObject(new String(Files.readAllBytes(out), StandardCharsets.UTF_8), Feature.OrderedField);
        return result;
    }

    /** Asks for the validations configured for the entity and operation on one bill (more runner options after); what they return. */
    public static String validate(String json, String entity, Object id, String operation, String... more) throws Exception {
        String[] args = {"--entity", entity, "--ids", String.valueOf(id), "--op", operation, "--validate", "configured"};
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        String printed = run(json, all).output;
        String marker = "bill " + id + ": ";
        return printed.substring(printed.indexOf(marker) + marker.length(), printed.lastIndexOf("\ndata written")).trim();
    }

    /** Bill 1 passes the validations configured for the entity and operation; bill 2 is stopped with the message. */
    public static void assertPassesOneStopsTwo(String json, String entity, String operation, String message) throws Exception {
        assertEquals("passed", validate(json, entity, 1, operation));
        assertEquals(message, validate(json, entity, 2, operation));
    }

    /** A data file whose only configured validator is this one, for the entity and operation, with these rows. */
    public static String data(Class<?> validator, String entity, String operation, String rows) {
        return data(validator, entity, operation, null, rows);
    }

    /** The same, the validator having these paramentry rows. */
    public static String data(Class<?> validator, String entity, String operation, String params, String rows) {
        return "{'pds_validatorconfig':[" + config(1, entity, operation, validator, params) + "]," + rows + "}";
    }

    /** The row with that id of the entity in the data a run wrote out, or null. */
    public static JSONObject row(RunnerSupport run, String entity, long id) {
        JSONArray rows = run.data.getJSONArray(entity);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (rows.getJSONObject(i).getLongValue("id") == id) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /** A reference to a row of an entity. */
    public static String ref(String entity, long id) {
        return "{'_entity':'" + entity + "','id':" + id + "}";
    }

    /** A pds_validatorconfig row that runs the validator class for the entity and operation. */
    public static String config(long id, String entity, String operation, Class<?> validator, String params) {
        return "{'id':" + id + ",'number':'V" + id + "','entitykey':'" + entity + "','operationkey':'" + operation
                + "','classname':'" + validator.getName() + "','seq':" + id + ",'enable':true,'paramentry':["
                + (params == null ? "" : params) + "]}";
    }
}
