/*
 * Exports the manufacturing fee import schemes (sca_mfgfeeimpsch) listed in app sca under org 100
 * and checks how stored dimension ids come back as numbers in the assgrp text. Both tests start
 * from the setup and imports of MfgFeeImpSchSavePluginTest.run, where scheme S1 stores its
 * dimension as f0001 with id 201.
 */
package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MfgFeeImpSchExportPluginTest {
    @Test
    void exportShowsDimensionNumbers() {
        String out = MfgFeeImpSchSavePluginTest.run(
                "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":600,\"isenabled\":true,\"isinit\":true}]}]",
                "app sca", "org 100", "list sca_mfgfeeimpsch", "export");
        // S1 is the only record exported, since S2 was refused at import. Its id 201 comes back as
        // the number CC2, followed by a semicolon after the dimension.
        assertTrue(out.contains("[export] sca_mfgfeeimpsch: 1 record(s)"), out);
        assertTrue(out.contains("\"assgrp\":\"CC:CC2;\""), out);
    }

    @Test
    void aDimensionWhoseValuesAreAllGoneIsLeftOutOfTheExport() {
        // S5 is loaded straight into storage with the dimension value id 999, which no cost center
        // has, so it never passes through the import conversion.
        String out = MfgFeeImpSchSavePluginTest.run(
                "load sca_mfgfeeimpsch [{\"id\":1700,\"billno\":\"S5\",\"org\":100,\"costaccount\":600,\"appnum\":\"sca\",\"assgrp\":\"{\\\"f0001\\\":[\\\"999\\\"]}\"}]",
                "app sca", "org 100", "list sca_mfgfeeimpsch", "export");
        // cost center 999 no longer exists: S5 exports no "CC:" without values, S1 keeps its CC2
        assertTrue(out.contains("\"assgrp\":\"CC:CC2;\"") && out.contains("\"assgrp\":\"\""), out);
    }
}
