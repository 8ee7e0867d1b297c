/*
 * Runs the carry-difference action of the product difference list over loaded base data and checks
 * the carried amounts. One test carries an unabsorbed difference at a manual rule rate. Another
 * carries finished differences at a ratio taken from each material's opening balance and
 * movements. A third shows the action is cancelled without an accounting org.
 */
package kd.macc.sca.formplugin.difftransfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ProductDiffTransferListPluginTest {
    @Test
    void unabsorbedDifferenceIsCarriedAtTheRuleRate() {
        // Org 100's book 20 has standard cost and a current period, and the rule for cost center
        // 60 carries unabsorbed differences manually at 0.4.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100,\"enablestandardcost\":true}]",
                "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"name\":\"2024-01\"}]",
                "load cal_sysctrlentity [{\"id\":30,\"org\":100,\"entry\":[{\"costaccount\":20,\"currentperiod\":202401,\"isenabled\":true}]}]",
                "load sca_startstdcost [{\"id\":31,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":20,\"isenabled\":true}]}]",
                "load bos_costcenter [{\"id\":60,\"number\":\"CC1\",\"name\":\"Line 1\",\"accountorg\":100,\"orgduty\":4}]",
                "load cad_subelement [{\"id\":41,\"number\":\"SE1\",\"name\":\"Labour\"}]",
                "load sca_diffrule [{\"id\":1,\"org\":100,\"costcenter\":60,\"carryoverbill\":\"UNABSORBDIFF\",\"diffrule\":\"MANUAL\",\"rate\":0.4}]",
                "load sca_unabsorbdiff [{\"id\":80,\"billno\":\"UD-1\",\"org\":100,\"costaccount\":20,\"period\":202401,\"costcenter\":60,"
                        + "\"entryentity\":[{\"element\":2,\"subelement\":41,\"amount\":250}]}]",
                "org 100",
                "app sca",
                "list sca_prodiffbill",
                "item tblcarrydiff");
        assertTrue(out.contains("结转差异操作已完成。"), out);
        // 250 × 0.4 = 100 is carried, and 250 − 100 = 150 stays as the end amount.
        assertTrue(out.contains("curcarryamt=100 curdiffamt=250 diffrule=MANUAL endamt=150"), out);
        // The carry entry names UD-1 as its source bill and records the rate it used.
        assertTrue(out.contains("entrysourcebill=UD-1") && out.contains("exerate=0.4"), out);
    }

    @Test
    void finishedDifferencesAreCarriedAtTheStockRatioOfTheirOwnMaterial() {
        // opening balances (period 0, the one before period 10) of 1000 for P1 and 200 for P2; in period 10 P1 takes in 1000 and
        // gives out 500, P2 takes in 800 and gives out 250: each carries out / (own opening + in) = 0.25
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100,\"enablestandardcost\":true}]",
                "load bd_period [{\"id\":10,\"number\":\"2024-01\",\"periodyear\":2024,\"periodnumber\":1}]",
                "load cal_sysctrlentity [{\"id\":30,\"org\":100,\"entry\":[{\"costaccount\":20,\"currentperiod\":10,\"isenabled\":true}]}]",
                "load sca_startstdcost [{\"id\":31,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":20,\"isenabled\":true}]}]",
                "load bos_costcenter [{\"id\":60,\"number\":\"CC1\",\"name\":\"Line 1\",\"accountorg\":100,\"orgduty\":4}]",
                "load bd_material [{\"id\":801,\"number\":\"P1\",\"name\":\"Product 1\"},{\"id\":802,\"number\":\"P2\",\"name\":\"Product 2\"}]",
                "load sca_diffrule [{\"id\":1,\"org\":100,\"costcenter\":60,\"carryoverbill\":\"FINISHDIFFBILL\",\"diffrule\":\"PRODINPUTAMT\"}]",
                "load cal_balance [{\"id\":1,\"calorg\":100,\"costaccount\":20,\"material\":801,\"year\":2023,\"month\":12,\"periodbeginactualcost\":1000},"
                        + "{\"id\":2,\"calorg\":100,\"costaccount\":20,\"material\":802,\"year\":2023,\"month\":12,\"periodbeginactualcost\":200}]",
                "load cal_costrecord [{\"id\":1,\"billno\":\"IN-1\",\"calorg\":100,\"costaccount\":20,\"period\":10,\"calbilltype\":\"IN\","
                        + "\"entry\":[{\"material\":801,\"actualcost\":1000},{\"material\":802,\"actualcost\":800}]},"
                        + "{\"id\":2,\"billno\":\"OUT-1\",\"calorg\":100,\"costaccount\":20,\"period\":10,\"calbilltype\":\"OUT\","
                        + "\"entry\":[{\"material\":801,\"actualcost\":500},{\"material\":802,\"actualcost\":250}]}]",
                "load sca_finishdiffbill [{\"id\":81,\"billno\":\"FD-1\",\"org\":100,\"costaccount\":20,\"period\":10,\"costcenter\":60,"
                        + "\"material\":801,\"entryentity\":[{\"element\":2,\"amount\":40}]},{\"id\":82,\"billno\":\"FD-2\",\"org\":100,"
                        + "\"costaccount\":20,\"period\":10,\"costcenter\":60,\"material\":802,\"entryentity\":[{\"element\":2,\"amount\":80}]}]",
                "org 100",
                "app sca",
                "list sca_prodiffbill",
                "item tblcarrydiff",
                "records sca_prodiffbill entryentity.material,entryentity.carryrate,entryentity.entrycurcarryamt");
        // For P1, 500 / (1000 + 1000) = 0.25, so FD-1's 40 × 0.25 = 10 is carried.
        assertTrue(out.contains("entryentity.material=801, entryentity.carryrate=0.25, entryentity.entrycurcarryamt=10"), out);
        // For P2, 250 / (200 + 800) = 0.25, so FD-2's 80 × 0.25 = 20 is carried.
        assertTrue(out.contains("entryentity.material=802, entryentity.carryrate=0.25, entryentity.entrycurcarryamt=20"), out);
    }

    @Test
    void withoutAnAccountingOrgNothingIsCarried() {
        // No org command runs here, so the list has no accounting org and the click is cancelled
        // with a tip asking to confirm the org.
        String out = Runner.runFresh("app sca", "list sca_prodiffbill", "item tblcarrydiff");
        assertTrue(out.contains("请确认核算组织"), out);
        assertTrue(out.contains("[item click cancelled] tblcarrydiff"), out);
    }
}
