/*
 * Unaudits two sca_matusecollect bills through Runner.runFresh with a minimal data set built here.
 * Each sca_matalloc links to a collection through its matcollect field, which holds the id of the
 * collection's entry row.
 */
package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

/**
 * Unaudit of material-use collections (sca_matusecollect): refused while an allocation of its entries is confirmed,
 * otherwise the linked allocations are deleted with a change record.
 */
class MatUseCollectUnAuditOpTest {

    @Test
    void unauditRefusesConfirmedAllocationsAndDeletesTheOthers() {
        // MA-01 is confirmed (status 2) and linked to entry 9211 of MU-01. MA-02 is allocated
        // (status 1), linked to entry 9221 of MU-02, and has a row for cost object 61.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"工厂一\",\"masterid\":100}]",
                "load cal_bd_costaccount [{\"id\":21,\"number\":\"CA1\",\"name\":\"主账簿\",\"calorg\":100}]",
                "load bos_costcenter [{\"id\":41,\"number\":\"CC1\",\"name\":\"一车间\",\"accountorg\":100}]",
                "load bd_material [{\"id\":81,\"number\":\"M1\",\"name\":\"钢板\"},{\"id\":82,\"number\":\"M2\",\"name\":\"铜板\"}]",
                "load cad_costobject [{\"id\":61,\"number\":\"CO1\",\"name\":\"产品甲\",\"costcenter\":41}]",
                "load sca_matusecollect [{\"id\":921,\"billno\":\"MU-01\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"org\":100,\"entryentity\":[{\"id\":9211,\"material\":81,\"qty\":5}]},"
                        + "{\"id\":922,\"billno\":\"MU-02\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"org\":100,\"entryentity\":[{\"id\":9221,\"material\":82,\"qty\":5}]}]",
                "load sca_matalloc [{\"id\":931,\"billno\":\"MA-01\",\"allocstatus\":\"2\",\"appnum\":\"sca\",\"org\":100,\"costaccount\":21,\"material\":81,\"matcollect\":9211},"
                        + "{\"id\":932,\"billno\":\"MA-02\",\"allocstatus\":\"1\",\"appnum\":\"sca\",\"org\":100,\"costaccount\":21,\"costcenter\":41,\"material\":82,"
                        + "\"matcollect\":9221,\"entryentity\":[{\"costobejctentry\":61}]}]",
                "operate sca_matusecollect unaudit 921,922",
                "records sca_matusecollect billno,billstatus",
                "records sca_matalloc billno",
                "records sca_costchangerecord costobject.number,businessbill");
        // The message names the cost account by name and the material by number.
        assertTrue(out.contains("[operation error] 不能反审核。成本账簿【主账簿】下，物料【M1】对应材料耗用分配单已确认。 (record 921)"), out);
        // Only MU-02, whose allocation was not confirmed, goes back to status A.
        assertTrue(out.contains("id=921, billno=MU-01, billstatus=C") && out.contains("id=922, billno=MU-02, billstatus=A"), out);
        // MA-02 was deleted, so only MA-01 remains.
        assertTrue(out.contains("[records] sca_matalloc: 1\n  id=931, billno=MA-01"), out);
        // The single change record comes from MA-02's row for cost object CO1.
        assertTrue(out.contains("[records] sca_costchangerecord: 1") && out.contains("costobject.number=CO1, businessbill=sca_matalloc"), out);
    }
}
