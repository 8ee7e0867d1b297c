// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.MaterialGroupHelper (materials classified under material groups).
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialGroupHelper {
    /** Separator of the levels of a material group's long number. */
    private static final String LONG_NUMBER_DLM = "!";

    /**
     * DataSet (material, materialgroup) of the materials classified, in the group standard, under the selected
     * groups; with onlySelected false the sub-groups count too.
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection materialGroups, boolean onlySelected, DynamicObject groupStandard) {
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
                "material,group materialgroup", detailFilters(materialGroups, onlySelected, groupStandard), null);
    }

    /** Ids of those materials. */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection materialGroups, boolean onlySelected, DynamicObject groupStandard) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material",
                detailFilters(materialGroups, onlySelected, groupStandard))) {
            ids.add(row.getLong("material"));
        }
        return ids;
    }

    private static QFilter[] detailFilters(DynamicObjectCollection materialGroups, boolean onlySelected, DynamicObject groupStandard) {
        Object standardId = groupStandard == null ? 0L : groupStandard.getPkValue();
        Set<Object> groupIds = new LinkedHashSet<>();
        if (materialGroups != null) {
            for (DynamicObject row : materialGroups) {
                DynamicObject group = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
                if (group == null) {
                    continue;
                }
                groupIds.add(group.getPkValue());
                if (!onlySelected) {
                    QFilter[] subFilters = new QFilter[]{new QFilter("standard", "=", standardId),
                            new QFilter("longnumber", "like", group.getString("longnumber") + LONG_NUMBER_DLM + "%")};
                    for (DynamicObject sub : QueryServiceHelper.query("bd_materialgroup", "id", subFilters)) {
                        groupIds.add(sub.get("id"));
                    }
                }
            }
        }
        return new QFilter[]{new QFilter("standard", "=", standardId), new QFilter("group", "in", groupIds)};
    }
}
