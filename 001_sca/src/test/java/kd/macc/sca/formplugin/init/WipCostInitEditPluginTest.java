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
        assertTrue(out.contains("[tip] 请先录入成本中心。"), out);
        assertTrue(out.contains("[operation] save succeeded"), out);
        assertTrue(out.contains("totaldiffamt = 4"), out);
        assertTrue(out.contains("showdiffamt=2.5 showelement=null showrealamt=12.5 showresource=0 showstdamt=10 showstdcost=5"), out);
    }
}
