package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MfgFeeImpSchExportPluginTest {
    @Test
    void exportShowsDimensionNumbers() {
        String out = MfgFeeImpSchSavePluginTest.run(
                "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":600,\"isenabled\":true,\"isinit\":true}]}]",
                "app sca", "org 100", "list sca_mfgfeeimpsch", "export");
        assertTrue(out.contains("[export] sca_mfgfeeimpsch: 1 record(s)"), out);
        assertTrue(out.contains("\"assgrp\":\"CC:CC2;\""), out);
    }
}
