// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostBomImportHelper (cost BOMs synchronised from the audited manufacturing BOMs).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostBomImportHelper {

    /** Creates a cost BOM (cad_costbom) for each audited manufacturing BOM (pdm_mftbom) of the org not synchronised yet; returns how many. */
    public static int syncBom(Long orgId) {
        List<DynamicObject> costBoms = new ArrayList<>();
        for (DynamicObject bom : BusinessDataServiceHelper.load("pdm_mftbom", "id,material,entryentity.material,entryentity.qty",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("billstatus", "=", "C")})) {
            if (QueryServiceHelper.exists("cad_costbom", new QFilter[]{new QFilter("srcbomid", "=", bom.getPkValue())})) {
                continue;
            }
            DynamicObject costBom = BusinessDataServiceHelper.newDynamicObject("cad_costbom");
            costBom.set("billno", CodeRuleServiceHelper.getNumber("cad_costbom", costBom, String.valueOf(orgId)));
            costBom.set("billstatus", "C");
            costBom.set("org", orgId);
            costBom.set("material", bom.getLong("material_id") == 0L ? null : Long.valueOf(bom.getLong("material_id")));
            costBom.set("srcbomid", bom.getPkValue());
            for (DynamicObject row : bom.getDynamicObjectCollection("entryentity")) {
                DynamicObject target = costBom.getDynamicObjectCollection("entryentity").addNew();
                target.set("material", row.getLong("material_id") == 0L ? null : Long.valueOf(row.getLong("material_id")));
                target.set("qty", row.getBigDecimal("qty"));
            }
            costBoms.add(costBom);
        }
        if (!costBoms.isEmpty()) {
            SaveServiceHelper.save(costBoms.toArray(new DynamicObject[0]));
        }
        return costBoms.size();
    }
}
