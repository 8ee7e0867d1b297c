/*
 * Runs voucher generation on two overhead allocations, FA-01 with allocstatus 1 and FA-02 with
 * allocstatus 2. It then runs op_confirm on 951 and generates its voucher again, so the same
 * record is checked before and after confirmation.
 */
package kd.macc.sca.opplugin.mfgfeealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

/**
 * Voucher generation on manufacturing overhead allocations (sca_mfgfeealloc) needs a confirmed allocation.
 */
class MfgFeeAllocOpPluginTest {

    @Test
    void generateVoucherRefusesAnUnconfirmedAllocation() {
        String out = Runner.runFresh(
                "load sca_mfgfeealloc [{\"id\":951,\"billno\":\"FA-01\",\"allocstatus\":\"1\",\"appnum\":\"sca\"},"
                        + "{\"id\":952,\"billno\":\"FA-02\",\"allocstatus\":\"2\",\"appnum\":\"sca\"}]",
                "operate sca_mfgfeealloc generatevoucher 951,952", "operate sca_mfgfeealloc op_confirm 951", "operate sca_mfgfeealloc generatevoucher 951");
        assertTrue(out.contains("[operation] generatevoucher on sca_mfgfeealloc failed [952]"), out);
        // The refusal names 951, which is not yet in the confirmed state before op_confirm runs.
        assertTrue(out.contains("[operation error] 非确认状态不能生成凭证。 (record 951)"), out);
        // confirmed, the allocation can take its voucher
        assertTrue(out.contains("[operation] generatevoucher on sca_mfgfeealloc succeeded [951]"), out);
    }
}
