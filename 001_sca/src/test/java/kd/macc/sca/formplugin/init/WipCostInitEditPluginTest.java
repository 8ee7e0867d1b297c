/*
 * Checks how the opening WIP cost bill spreads its amount over the standard-cost sub-elements read
 * from cad_calceffectiveresult for the cost object's material.
 */
package kd.macc.sca.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.formplugin.MaintenanceData;

class WipCostInitEditPluginTest {
    @Test
    void openingWipAmountIsSpreadOverTheRolledUpSubElements() {
        String out = MaintenanceData.run(
                "load cad_calceffectiveresult [{\"costtype\":957770985921275904,\"material\":300,\"ismaindata\":true,\"effectdate\":\"2024-01-01\","
                        + "\"entryentity\":[{\"datatype\":\"2\",\"subelement\":501,\"stdprice\":5},{\"datatype\":\"2\",\"subelement\":502,\"stdprice\":3}]}]",
                "app sca",
                "list sca_wipcostinit",
                "op new",
                "f7 costobject",
                "set costcenter 200",
                "set costobject 400",
                "set initqty 2",
                "set initamt 20",
                "op save",
                "print");
        // f7 on the cost object before a cost center is set only shows the tip asking for the cost
        // center first.
        assertTrue(out.contains("[tip] 请先录入成本中心。"), out);
        assertTrue(out.contains("[operation] save succeeded"), out);
        // The standard total is (5 + 3) × 2 = 16, so totaldiffamt is 20 − 16 = 4.
        assertTrue(out.contains("totaldiffamt = 4"), out);
        // Sub-element 501 shows a standard amount of 5 × 2 = 10 and a real amount of 20 × 10 / 16
        // = 12.5, leaving a difference of 2.5. Sub-element 502 takes the remaining 7.5 and 1.5.
        assertTrue(out.contains("showdiffamt=2.5 showelement=null showrealamt=12.5 showresource=0 showstdamt=10 showstdcost=5"), out);
    }

    /**
     * Here the quantity is set before the cost object, so the standard amounts are worked out when
     * the cost object fills the rows.
     */
    @Test
    void theHiddenCollectRowsKeepTheirOwnStandardCostAndAmountWhenTheQuantityComesFirst() {
        String out = MaintenanceData.run(
                "load cad_calceffectiveresult [{\"costtype\":957770985921275904,\"material\":300,\"ismaindata\":true,\"effectdate\":\"2024-01-01\","
                        + "\"entryentity\":[{\"datatype\":\"2\",\"subelement\":501,\"stdprice\":5},{\"datatype\":\"2\",\"subelement\":501,\"stdprice\":3}]}]",
                "app sca",
                "list sca_wipcostinit",
                "op new",
                "set costcenter 200",
                "set initqty 2",
                "set costobject 400",
                "print");
        // both rows of sub-element 501 sum to 5 + 3 = 8 once in each entry, times the quantity entered before
        assertTrue(out.contains("showstdamt=16 showstdcost=8"), out);
        // The hidden collect row (datatype 1) holds the same standard cost 8 and amount 16. Its
        // real amount and difference are 0 because no initamt is entered.
        assertTrue(out.contains("datatype=1 diffamt=0 element=null realamt=0 resource=null stdamt=16 stdcost=8"), out);
    }
}
