package kd.macc.sca.formplugin.costreduction;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The cost-reduction test data (org 100, cost account 200, period 102, P1 made of the semi-finished H1) and the script after it. */
public final class ReductData {
    private ReductData() {
    }

    public static String[] with(String... more) {
        List<String> lines = new ArrayList<>();
        try (InputStream in = ReductData.class.getResourceAsStream("/costreduction/reduct-data.txt")) {
            lines.addAll(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.toList()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        lines.addAll(Arrays.asList(more));
        return lines.toArray(new String[0]);
    }
}
