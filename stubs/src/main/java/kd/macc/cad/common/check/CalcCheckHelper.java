// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.check.CalcCheckHelper (manufacturing orgs of a calculation's source bills).
package kd.macc.cad.common.check;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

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
        for (Long manuOrgId : OrgHelper.getCenterManuOrgByIds(orgId, costCenterIds, appNum)) {
            if (permitted.contains(manuOrgId)) {
                manuOrgIds.add(manuOrgId);
            }
        }
        return manuOrgIds;
    }
}
