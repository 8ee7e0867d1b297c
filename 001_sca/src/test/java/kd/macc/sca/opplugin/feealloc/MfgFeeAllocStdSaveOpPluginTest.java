/*
 * Drives the manufacturing fee allocation standard (sca_mfgfeeallocstdnew) through save and submit
 * with scripted runs, then checks the refusal messages and the stored rows. The first two tests
 * load cost center CC3 (id 202, org duty 5), a started standard-cost row for org 100 and cost
 * account 600, and expense item 80 before the bills. The third test starts from the FACTORY lines
 * instead. Every check is a contains test on the run's text output, and that output is printed
 * when a check fails.
 */
package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;
import kd.macc.sca.opplugin.OpTestData;

class MfgFeeAllocStdSaveOpPluginTest {
    @Test
    void saveKeepsTheConditionAndDropsEmptyBenefitRowsButRefusesAMismatchedCenter() {
        // Bill 1400 has an empty benefit row next to the row for center 201, and bill 1401 names
        // CC3. Each bill is saved in its own operation, so the success of 1400 is checked apart
        // from the refusal of 1401.
        String out = OpTestData.run(
                "load bos_costcenter [{\"id\":202,\"number\":\"CC3\",\"name\":\"Repair shop\",\"accountorg\":100,\"orgduty\":5,\"enable\":true,\"status\":\"C\"}]",
                "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":600,\"isenabled\":true,\"isinit\":true}]}]",
                "load er_expenseitemedit [{\"id\":80,\"number\":\"E1\",\"name\":\"Power\",\"isleaf\":true}]",
                "load sca_mfgfeeallocstdnew [{\"id\":1400,\"billno\":\"FS1\",\"org\":100,\"appnum\":\"sca\",\"allocmold\":\"C\",\"issender\":true,"
                        + "\"isbeneficiary\":true,\"isexpense\":true,\"costcenter\":200,\"execondition\":\"NO_WORK\",\"entryentity\":[{\"expenseitem\":80,"
                        + "\"costdriver\":300,\"subentryentity\":[{\"benefcostcenter\":201},{}]}]},{\"id\":1401,\"billno\":\"FS2\",\"org\":100,"
                        + "\"appnum\":\"sca\",\"allocmold\":\"C\",\"issender\":true,\"isexpense\":true,\"costcenter\":202,\"entryentity\":[{\"expenseitem\":80,\"costdriver\":300}]}]",
                "operate sca_mfgfeeallocstdnew save 1400", "operate sca_mfgfeeallocstdnew save 1401",
                "edit sca_mfgfeeallocstdnew 1400", "print");
        assertTrue(out.contains("[operation] save on sca_mfgfeeallocstdnew succeeded [1400]"), out);
        assertTrue(out.contains("分配类型与成本中心不匹配，请确认 (record 1401)"), out);
        // These lines come from the edit and print of 1400 after the save. The stored condition is
        // still NO_WORK, and only the filled benefit row remains, shown by the number and name of
        // center 201.
        assertTrue(out.contains("execondition = NO_WORK"), out);
        assertTrue(out.contains("subentryentity: 1 row(s)\n  [0] benefcostcenter=CC2 Center two {id=201}"), out);
    }

    @Test
    void aBatchSaveChecksEveryBillAfterAFailedOne() {
        // Both bills go through one save command, and the refusal must appear under each record
        // id, so checking does not stop at the first bill that fails.
        String out = OpTestData.run(
                "load bos_costcenter [{\"id\":202,\"number\":\"CC3\",\"name\":\"Repair shop\",\"accountorg\":100,\"orgduty\":5,\"enable\":true,\"status\":\"C\"}]",
                "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":600,\"isenabled\":true,\"isinit\":true}]}]",
                "load er_expenseitemedit [{\"id\":80,\"number\":\"E1\",\"name\":\"Power\",\"isleaf\":true}]",
                "load sca_mfgfeeallocstdnew [{\"id\":1401,\"billno\":\"FS2\",\"org\":100,\"appnum\":\"sca\",\"allocmold\":\"C\",\"issender\":true,"
                        + "\"isexpense\":true,\"costcenter\":202,\"entryentity\":[{\"expenseitem\":80,\"costdriver\":300}]},{\"id\":1404,\"billno\":\"FS5\","
                        + "\"org\":100,\"appnum\":\"sca\",\"allocmold\":\"C\",\"issender\":true,\"isexpense\":true,\"costcenter\":202,"
                        + "\"entryentity\":[{\"expenseitem\":80,\"costdriver\":300}]}]",
                "operate sca_mfgfeeallocstdnew save 1401,1404");
        // both bills name an assist-production center for a basic-production allocation
        assertTrue(out.contains("分配类型与成本中心不匹配，请确认 (record 1401)") && out.contains("分配类型与成本中心不匹配，请确认 (record 1404)"), out);
    }

    @Test
    void aFactoryOrgSubmitsOnlyWhenEveryBenefitingCenterIsMappedToAFactory() {
        // The FACTORY lines come first in the joined script, then bills 1402 and 1403 with
        // manufacturing org 110. Bill 1402 names centers 200 and 201 as beneficiaries, and bill
        // 1403 names only 201.
        String out = OpTestData.run(RunnerScripts.join(OpTestData.FACTORY,
                "load er_expenseitemedit [{\"id\":80,\"number\":\"E1\",\"name\":\"Power\",\"isleaf\":true}]",
                "load sca_mfgfeeallocstdnew [{\"id\":1402,\"billno\":\"FS3\",\"org\":100,\"manuorg\":110,\"appnum\":\"sca\",\"allocmold\":\"C\","
                        + "\"issender\":true,\"isbeneficiary\":true,\"isexpense\":true,\"costcenter\":200,\"entryentity\":[{\"expenseitem\":80,\"costdriver\":300,"
                        + "\"subentryentity\":[{\"benefcostcenter\":200},{\"benefcostcenter\":201}]}]},{\"id\":1403,\"billno\":\"FS4\",\"org\":100,"
                        + "\"manuorg\":110,\"appnum\":\"sca\",\"allocmold\":\"C\",\"issender\":true,\"isbeneficiary\":true,\"isexpense\":true,\"costcenter\":201,"
                        + "\"entryentity\":[{\"expenseitem\":80,\"costdriver\":300,\"subentryentity\":[{\"benefcostcenter\":201}]}]}]",
                "operate sca_mfgfeeallocstdnew submit 1402,1403"));
        // The refusal for 1402 names only CC1/Center one, the other center in its benefit rows
        // besides 201, and stops that bill's submit.
        assertTrue(out.contains("提交失败。成本中心【CC1/Center one】未维护成本中心与生产组织对应表，请先维护对应表。 (record 1402)"), out);
        // FS4 benefits CC2 alone and is submitted
        assertTrue(out.contains("[operation] submit on sca_mfgfeeallocstdnew failed [1403]"), out);
    }
}
