package kd.macc.sca.report.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class CalcResultReportsTest {

    @Test
    void calcResultReportsAfterSettlementAndConfirmation() throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = getClass().getResourceAsStream("/calc/stdcost-data.txt")) {
            lines.addAll(Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
        }
        lines.addAll(Arrays.asList(
                "load cad_userdatarecord [{\"id\":1801,\"user\":1,\"confirmnottip\":true}]",
                "load bd_materialgroupstandard [{\"id\":1901,\"number\":\"GS\",\"name\":\"Groups\",\"enable\":true,\"status\":\"C\"}]",
                "open sca_wipcalwizards", "item startcalc", "progress 5000",
                "open sca_finishcalwizards", "set minrate -10", "set maxrate 10", "op calc", "progress 5000",
                "list sca_costconfirm", "pick 0", "op op_confirm",
                "report sca_calcresultrpt_fact {\"org\": \"ORG1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"fperiod\": [\"202401\"]}",
                "report sca_calcdetailitemprt {\"org\": \"ORG1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"period\": [\"202401\"], "
                        + "\"materialgrpstd\": \"GS\"}"));
        String out = Runner.runFresh(lines.toArray(new String[0]));
        // actual cost of CO-2: 1300 at standard + material difference 100 + unabsorbed fee 38.71
        assertTrue(out.contains("costobject=CO-2 Order 2 CO-2 {id=1002}") && out.contains("stdamount=1300, currper_matdiff=100, currper_mancdiff=0, "
                + "currper_orderdiff=0, currper_invoicediff=0, currper_feediff=0, currper_unabsorbdiff=38.71, currper_costupdatediff=0, currper_factcost=1438.71"), out);
        // by element: CO-1 material 1250 in, 60 × 10 completed, 40 × 0.5 × 10 left in process
        assertTrue(out.contains("entrycostobjectname=Order 1, elementid=901, element=Material, subelement=Direct material, pdstartqty=0, pdstartamount=0, "
                + "pdcurrqty=100, pdcurramount=1250, pdcompqty=60, pdcompanount=600, pdendqty=40, pdendamount=200"), out);
    }
}
