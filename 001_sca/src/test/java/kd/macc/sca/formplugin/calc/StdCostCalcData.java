package kd.macc.sca.formplugin.calc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The runner lines that load one org, cost account and period, a cost center, two cost objects with standard costs,
 * material and fee allocations, planned and completed output (calc/stdcost-data.txt), followed by the given lines.
 */
final class StdCostCalcData {

    private StdCostCalcData() {
    }

    static String[] with(String... lines) {
        try (InputStream in = StdCostCalcData.class.getResourceAsStream("/calc/stdcost-data.txt")) {
            List<String> all = new ArrayList<>(Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
            all.addAll(Arrays.asList(lines));
            return all.toArray(new String[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
