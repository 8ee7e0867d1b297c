/*
 * Checks the resource use bill's save: the price date taken from the business date, an imported
 * row's material taken from its cost object, and the refusal of a row with no actual figures.
 */
package kd.macc.sca.opplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.formplugin.MaintenanceData;

class ResourceUseSaveOpPluginTest {
    @Test
    void manualBillTakesItsPriceDateFromTheBusinessDateAndAnExcelRowItsCostObjectsMaterial() {
        // Bill 950 has hour figures on its row, while bill 951's row has only a cost object.
        String out = MaintenanceData.run(
                "load bd_measureunits [{\"id\":800,\"number\":\"h\",\"name\":\"Hour\"}]",
                "load sca_resourceuse [{\"id\":950,\"org\":100,\"costcenter\":200,\"bizdate\":\"2024-01-15\",\"appnum\":\"sca\","
                        + "\"entryentity\":[{\"costobject\":400,\"facthour\":8,\"workhour\":800}]}]",
                "load sca_resourceuse [{\"id\":951,\"org\":100,\"costcenter\":200,\"bizdate\":\"2024-01-15\",\"appnum\":\"sca\",\"entryentity\":[{\"costobject\":400}]}]",
                "operate sca_resourceuse save 950",
                "operate sca_resourceuse save 951",
                "edit sca_resourceuse 950",
                "print",
                "import sca_resourceuse [{\"org\":100,\"costcenter\":200,\"bizdate\":\"2024-01-20\",\"appnum\":\"sca\","
                        + "\"entryentity\":[{\"costobject\":400,\"facthour\":3,\"workhour\":800}]}]",
                "records sca_resourceuse source,entryentity.material.number,entryentity.facthour");
        assertTrue(out.contains("[operation] save on sca_resourceuse succeeded [950]"), out);
        // The price date equals bill 950's bizdate of 2024-01-15.
        assertTrue(out.contains("pricedate = 2024-01-15"), out);
        // an Excel row's material follows its cost object
        assertTrue(out.contains("source=EXCEL, entryentity.material.number=M1, entryentity.facthour=3"), out);
        // Bill 951 is refused because its first row gives none of actual hours, actual usage or
        // actual batch.
        assertTrue(out.contains("[operation error] 保存失败，明细信息第1行，不符合条件：实际工时、实际用量、实际批量不能全部为空。"), out);
    }
}
