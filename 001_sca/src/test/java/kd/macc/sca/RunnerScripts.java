package kd.macc.sca;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.runner.Runner;

/**
 * Runner scripts of the tests: data lines followed by a test's own lines, the lines of a test resource, a script continued
 * on the current database, and the wait for a task running on a background thread.
 */
public final class RunnerScripts {
    private RunnerScripts() {
    }

    /** The lines followed by more lines. */
    public static String[] join(String[] lines, String... more) {
        String[] all = Arrays.copyOf(lines, lines.length + more.length);
        System.arraycopy(more, 0, all, lines.length, more.length);
        return all;
    }

    /** Runs the data lines followed by more lines on an empty database and returns what the script printed. */
    public static String runFresh(String[] data, String... more) {
        return Runner.runFresh(join(data, more));
    }

    /** The lines of a test resource (one runner line each, e.g. "/calc/stdcost-data.txt") followed by more lines. */
    public static String[] resource(String path, String... more) {
        try (InputStream in = RunnerScripts.class.getResourceAsStream(path)) {
            return join(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"), more);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Continues the script on the current database and pages; returns what it printed. */
    public static String runOnCurrent(String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new Runner(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(new BufferedReader(new StringReader(String.join("\n", lines))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The task runs on a background thread; waits until its record is finished or failed. */
    public static void waitForTask() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            boolean done = false;
            for (DynamicObject record : QueryServiceHelper.query("sca_taskrecord", "status", null)) {
                done = "3".equals(record.getString("status")) || "4".equals(record.getString("status"));
            }
            if (done) {
                return;
            }
            Thread.sleep(100);
        }
    }
}
