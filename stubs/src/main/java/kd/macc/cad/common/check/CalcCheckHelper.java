// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.check.CalcCheckHelper (manufacturing orgs of a calculation's source bills).
package kd.macc.cad.common.check;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;

public class CalcCheckHelper {

    /**
     * Manufacturing orgs the user may see on the bills of the entity for the accounting org, narrowed to those of
     * the cost centers the calculation covered (the model's costcenter); empty when the org is not multi-factory.
     */
    public static Set<Long> getManuOrgIdsByEntity(IDataModel model, Long orgId, String entityNumber, Boolean isMulFactory, String appNum) {
        Set<Long> manuOrgIds = new LinkedHashSet<>();
        if (!Boolean.TRUE.equals(isMulFactory)) {
            return manuOrgIds;
        }
        List<Long> permitted = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityNumber, appNum);
        Set<Long> costCenterIds = new LinkedHashSet<>();
        Object costCenters = model.getValue("costcenter");
        if (costCenters instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) costCenters) {
                DynamicObject costCenter = row.getDynamicObject("fbasedataid");
                if (costCenter != null) {
                    costCenterIds.add((Long) costCenter.getPkValue());
                }
            }
        }
        if (costCenterIds.isEmpty()) {
            manuOrgIds.addAll(permitted);
            return manuOrgIds;
        }
        // the manufacturing orgs of the cost objects the org keeps in those cost centers
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("costcenter", "in", costCenterIds)};
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "manuorg", filters)) {
            if (permitted.contains(row.getLong("manuorg"))) {
                manuOrgIds.add(row.getLong("manuorg"));
            }
        }
        return manuOrgIds;
    }
}
