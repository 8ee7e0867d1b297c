/*
 * Drives the WIP-calculation wizard on the shared standard-cost data. The tests check the
 * cost-center limit of thirty, the standard values of completed output and ending WIP, and that an
 * unaudited planned-output bill stops the run after its check step. They also check that saved
 * production orgs return on reopen, and that the check opens for a book without a policy.
 */
package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class WipCalWizardsTest {

    @Test
    void moreThanThirtyCostCentersAreRefusedAndTheSelectionGoesBack() {
        // The loop builds 30 extra centers, 601 to 630. With the shared center 600, the id list
        // has 31 entries, one over the limit.
        StringBuilder centers = new StringBuilder();
        StringBuilder ids = new StringBuilder("600");
        for (int i = 1; i <= 30; i++) {
            centers.append(i == 1 ? "" : ",").append("{\"id\":").append(600 + i).append(",\"number\":\"C").append(i)
                    .append("\",\"name\":\"C").append(i).append("\",\"masterid\":").append(600 + i).append(",\"accountorg\":100}");
            ids.append(',').append(600 + i);
        }
        // 600 is set first, so the refused 31-id set has a valid selection to fall back to.
        String out = Runner.runFresh(StdCostCalcData.with(
                "load bos_costcenter [" + centers + "]",
                "open sca_wipcalwizards",
                "set costcenter 600",
                "set costcenter " + ids,
                "print"));
        assertTrue(out.contains("多选框不能选择超过30个。"), out);
        // The newline and currency right after the single center show that no other id stayed in
        // the field.
        assertTrue(out.contains("costcenter = [CC1 Workshop 1 {id=600}]\ncurrency"), out);
    }

    @Test
    void periodEndCalculationValuesCompletedOutputAndEndingWipAtStandard() {
        String out = Runner.runFresh(StdCostCalcData.with(
                "open sca_wipcalwizards",
                "set costcenter 600",
                "item startcalc",
                "progress 5000",
                "controls",
                "click btncalcrpt",
                "controls",
                "page sca_finishcalend",
                "click btncalcbill",
                "query",
                "page sca_finishcalend",
                "click btnunabsorbfee",
                "query"));
        // CO-1: 60 completed × (10 + 4) = 840; 40 in process × 0.5 × (10 + 4) = 280; input 1250 material + 320 fee absorbed
        assertTrue(out.contains("labsuccesscocount (Label) {\"text\":\"2\"}"), out);
        assertTrue(out.contains("labsuccesscocountabsorb (Label) {\"text\":\"2\"}"), out);
        // the calculation report shows the run's counts: one cost center, no failed check item
        assertTrue(out.contains("[opened] sca_calcreport"), out);
        assertTrue(out.contains("labsuccesscountzc (Label) {\"text\":\"1\"}"), out);
        assertTrue(out.contains("labcheckfail (Label) {\"text\":\"0\"}"), out);
        // pdcurrqty 100 is the 60 completed plus the 40 in process, and pdcurramount 1570 is the
        // 1250 material plus the 320 absorbed fee.
        assertTrue(out.contains("objnumber=CO-1, costobject=CO-1 Order 1 CO-1 {id=1001}, entrymanuorg=0, material=801, auxpty=0, unit=700, pdstartqty=0, "
                + "pdstartamount=0, pdcurrqty=100, pdcurramount=1570, pdcompqty=60, pdcompanount=840, pdendqty=40, pdendamount=280"), out);
        // the chosen cost centers reach the calculation and the result page
        assertTrue(out.contains("\\\"costCenterIds\\\":[600]"), out);
        assertTrue(out.contains("labcostcenter (Label) {\"text\":\"Workshop 1；\"}"), out);
        // the unabsorbed fee report opens on the calculated cost center: 700 allocated, 320 of it absorbed by CO-1 at standard
        assertTrue(out.contains("endperiod = 202401 2024-01 {id=101}\n  costcenter = [CC1 Workshop 1 {id=600}]"), out);
        // unabsorbamount 41.29 is the 361.29 produced for CO-1 less the 320 it absorbed.
        assertTrue(out.contains("entrycostobject=CO-1 Order 1 CO-1 {id=1001}, manuorgname=null, entrymaterialnum=P1, entrymaterial=801, elementnum=902, "
                + "subelementnum=912, totalproduce=361.29, absorbamount=320, absorbupdate=0, unabsorbamount=41.29"), out);
    }

    @Test
    void anUnauditedPlannedOutputBillStopsTheCalculation() {
        // PO-3 is unaudited (status A), lies within the period and belongs to CO-2, so the check
        // step fails before any calculation.
        String out = Runner.runFresh(StdCostCalcData.with(
                "load cad_plannedoutputbill [{\"id\":1203,\"billno\":\"PO-3\",\"billstatus\":\"A\",\"appnum\":\"sca\",\"accountorg\":100,"
                        + "\"costcenter\":600,\"costobject\":1002,\"material\":802,\"baseunit\":700,\"bizdate\":\"2024-01-06\",\"qty\":5}]",
                "open sca_wipcalwizards",
                "item startcalc",
                "progress 5000",
                "controls",
                "list sca_calcreport",
                "records sca_taskrecord status,entryentity.subname,entryentity.substatus"));
        // A failed check count of 1 and zero costed objects show that the run stopped at the
        // check.
        assertTrue(out.contains("labcheckfail (Label) {\"text\":\"1\"}"), out);
        assertTrue(out.contains("labsuccesscocount (Label) {\"text\":\"0\"}"), out);
        // the check report carries the wizard's org and period; the calculation step never ran
        assertTrue(out.contains("accountorg.name=Org 1 nextpagepara={\"checkResultId\""), out);
        assertTrue(out.contains("period.name=2024-01 reporttype=1 taskname=期末成本计算合法性检查 usetime=0 detailstep=计划产量单已审核 dtstatus=3"), out);
        // The trailing space stops longer step names that begin with the same text from matching.
        assertFalse(out.contains("detailstep=期末成本计算 "), out);
        // the task record: the check step failed, the calculation step never started
        assertTrue(out.contains("status=3, entryentity.subname=合法性检查, entryentity.substatus=3")
                && out.contains("status=3, entryentity.subname=期末成本计算, entryentity.substatus=1"), out);
    }

    @Test
    void theSavedProductionOrgsComeBackWhenTheFormReopens() {
        // The book is reloaded with dividebasis manuorg. The user's saved conditionforend holds
        // org 100, center 600 and production org 110, and reopening the wizard is expected to fill
        // manuorg from it.
        String out = Runner.runFresh(StdCostCalcData.with(
                "load cal_bd_costaccount [{\"id\":200,\"number\":\"CA1\",\"name\":\"Account 1\",\"masterid\":200,\"calorg\":100,\"calpolicy\":11,"
                        + "\"ismainaccount\":true,\"enablestandardcost\":true,\"dividebasis\":\"manuorg\",\"enable\":true,\"status\":\"C\"}]",
                "load bos_org [{\"id\":110,\"number\":\"MO1\",\"name\":\"Plant 1\",\"masterid\":110,\"enable\":true,\"status\":\"C\",\"dutyentry\":[{\"duty\":\"5\"}]}]",
                "load cad_userdatarecord [{\"id\":1801,\"user\":1,\"conditionforend\":\"{\\\"orgId\\\":100,\\\"costCenterIds\\\":[600],\\\"manuOrgId\\\":[110]}\"}]",
                "app sca",
                "open sca_wipcalwizards",
                "print"));
        assertTrue(out.contains("manuorg = [MO1 Plant 1 {id=110}]"), out);
    }

    @Test
    void theCheckRunsForACostAccountWithoutCalculationPolicy() {
        // The book is reloaded without calpolicy, so no currency is found and currencyId 0 reaches
        // the check setting.
        String out = Runner.runFresh(StdCostCalcData.with(
                "load cal_bd_costaccount [{\"id\":200,\"number\":\"CA1\",\"name\":\"Account 1\",\"masterid\":200,\"calorg\":100,"
                        + "\"ismainaccount\":true,\"enablestandardcost\":true,\"enable\":true,\"status\":\"C\"}]",
                "app sca",
                "open sca_wipcalwizards",
                "item check"));
        // no policy, no currency: the check still opens, with no currency
        assertTrue(out.contains("[opened] cad_checktasksetting") && out.contains("\\\"currencyId\\\":0,"), out);
    }
}
