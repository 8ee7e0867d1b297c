/*
 * Runs a data-check plan through the scheduled task class, then opens the result it writes and
 * prints it. The plan has two enabled entries, both at level B: one whose check class exists and
 * one whose class cannot be loaded. This shows that one bad entry does not stop the rest.
 */
package kd.macc.sca.formplugin.checkdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

/**
 * A data-check plan run as a scheduled task writes its result (sca_datacheckresult), shown in the results list.
 */
class CheckDataDispatchTaskTest {

    @Test
    void planRunFindsTheUnauditedResourceUseBillAndMarksAMissingItemClass() {
        // Two resource-use bills share a booking date, RU-01 in status A and RU-02 in status C.
        // Only RU-01 should be reported by the audit check.
        String out = Runner.runFresh(
                "load sca_datacheckitem [{\"id\":901,\"number\":\"RUA\",\"name\":\"资源耗用量归集单已审核\","
                        + "\"plugin\":\"kd.macc.sca.business.checkdata.item.ResourceUseAudit\",\"tips\":\"资源耗用量归集单已审核\",\"appnum\":\"sca\"},"
                        + "{\"id\":902,\"number\":\"BAD\",\"name\":\"不存在的检查项\",\"plugin\":\"kd.macc.sca.business.checkdata.item.NoSuchItem\",\"appnum\":\"sca\"}]",
                "load sca_datachecktask [{\"id\":911,\"number\":\"PLAN-01\",\"name\":\"月末检查\",\"appnum\":\"sca\",\"status\":\"1\","
                        + "\"entryentity\":[{\"checkitem\":901,\"entryenable\":true,\"level\":\"B\"},{\"checkitem\":902,\"entryenable\":true,\"level\":\"B\"}]}]",
                "load sca_resourceuse [{\"id\":921,\"billno\":\"RU-01\",\"billstatus\":\"A\",\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\"},"
                        + "{\"id\":922,\"billno\":\"RU-02\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\"}]",
                "task kd.macc.sca.business.checkdata.CheckDataDispatchTask {\"number\":\"PLAN-01\"}",
                "list sca_datacheckresult",
                "openrow 0",
                "print");
        // The working check item finishes its entry with entrystatus C.
        assertTrue(out.contains("status=B appnum=sca checkitem.name=资源耗用量归集单已审核 entrystatus=C"), out);
        // The entry whose class is missing is marked D, and the ClassNotFoundException text is
        // kept as its description instead of failing the whole task.
        assertTrue(out.contains("entrystatus=D runingstatus=C description=java.lang.ClassNotFoundException:kd.macc.sca.business.checkdata.item.NoSuchItem"), out);
        // The finding names the unaudited bill RU-01, and the next check shows the audited RU-02
        // is not listed.
        assertTrue(out.contains("单据编号：RU-01，审核状态：A"), out);
        assertTrue(!out.contains("单据编号：RU-02"), out);
    }
}
