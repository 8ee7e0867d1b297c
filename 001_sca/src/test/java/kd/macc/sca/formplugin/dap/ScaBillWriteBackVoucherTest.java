/*
 * Feeds voucher write-back events for manufacturing fee allocation bills through the runner's
 * voucher command and checks the voucher number stored on each bill.
 */
package kd.macc.sca.formplugin.dap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ScaBillWriteBackVoucherTest {
    /**
     * Each command is this prefix plus the event, the bill entity and a JSON map from bill id to
     * voucher.
     */
    private static final String WB = "voucher kd.macc.sca.formplugin.dap.ScaBillWriteBackVoucher ";

    @Test
    void voucherNumbersAreWrittenOntoTheBillsAndClearedOnDelete() {
        String out = Runner.runFresh(
                "load gl_voucher [{\"id\": 9001, \"billno\": \"V-0001\"}]",
                "load sca_mfgfeealloc [{\"id\": 700, \"billno\": \"MF001\"}, {\"id\": 701, \"billno\": \"MF002\"}]",
                WB + "Create sca_mfgfeealloc {\"700\": {\"id\": 9001}}",
                WB + "Submit sca_mfgfeealloc {\"701\": {\"id\": 9002, \"number\": \"V-0002\"}}",
                "records sca_mfgfeealloc vouchernum",
                WB + "Delete sca_mfgfeealloc {\"701\": {\"id\": 9002}}",
                "records sca_mfgfeealloc vouchernum");
        // Bill 700 gets V-0001, the number of loaded voucher 9001, since its event gives only the
        // id. Bill 701 takes the number passed with its event.
        assertTrue(out.contains("id=700, vouchernum=V-0001\n  id=701, vouchernum=V-0002"), out);
        // Deleting 701's voucher blanks its number and leaves bill 700 unchanged.
        assertTrue(out.contains("id=700, vouchernum=V-0001\n  id=701, vouchernum= \n"), out);
    }
}
