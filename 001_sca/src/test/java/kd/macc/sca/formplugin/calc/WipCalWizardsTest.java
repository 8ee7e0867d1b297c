package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class WipCalWizardsTest {

    @Test
    void periodEndCalculationValuesCompletedOutputAndEndingWipAtStandard() {
        String out = Runner.runFresh(StdCostCalcData.with(
                "open sca_wipcalwizards",
                "item startcalc",
                "progress 5000",
                "controls",
                "click btncalcbill",
                "query"));
        // CO-1: 60 completed × (10 + 4) = 840; 40 in process × 0.5 × (10 + 4) = 280; input 1250 material + 320 fee absorbed
        assertTrue(out.contains("labsuccesscocount (Label) {\"text\":\"2\"}"), out);
        assertTrue(out.contains("labsuccesscocountabsorb (Label) {\"text\":\"2\"}"), out);
        assertTrue(out.contains("objnumber=CO-1, costobject=CO-1 Order 1 CO-1 {id=1001}, entrymanuorg=0, material=801, auxpty=0, unit=700, pdstartqty=0, "
                + "pdstartamount=0, pdcurrqty=100, pdcurramount=1570, pdcompqty=60, pdcompanount=840, pdendqty=40, pdendamount=280"), out);
    }
}
