package kd.bos.stub.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RunnerTest {
    @Test
    void runsAScriptThroughTheFormsPlugins() throws Exception {
        Host.reset();
        String script = String.join("\n",
                "# a comment",
                "open test_runnerform {\"note\":\"hello\"}",
                "addrow entryentity 2",
                "setrow entryentity 0 amount 5",
                "setrow entryentity 1 amount 2.5",
                "click btnok",
                "answer yes",
                "print",
                "bogus");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int failures = new Runner(new PrintStream(bytes, true, "UTF-8")).run(new BufferedReader(new StringReader(script)));
        String out = bytes.toString(StandardCharsets.UTF_8.name());
        assertEquals(1, failures, out);
        assertTrue(out.contains("note = hello"), out);
        assertTrue(out.contains("total = 7.5"), out);
        assertTrue(out.contains("[confirm yes/no] Clear? (callback clear)"), out);
        assertTrue(out.contains("[success] Cleared"), out);
        assertTrue(out.contains("entryentity: 0 row(s)"), out);
        assertTrue(out.contains("[exception] java.lang.IllegalArgumentException: Unknown command 'bogus'"), out);
    }
}
