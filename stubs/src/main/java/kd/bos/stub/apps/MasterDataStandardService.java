// Stand-in for the master-data service bd/bd/IMasterDataStandardService: material group standards and groups (bd_materialgroupstandard, bd_materialgroup).
package kd.bos.stub.apps;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MasterDataStandardService {

    /** Ids of the enabled, audited group standards of the entity's groups (the stand-in shares them with every org). */
    public Set<Long> getGroupStandardByOrgs(String entityNumber, Collection<Long> orgIds, Boolean includeChildren) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupstandard", "id",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE), new QFilter("status", "=", "C")})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Filter on the material groups (bd_materialgroup): enabled ones of the standard, of every usable standard when none is given. */
    public QFilter getGroupByOrgs(String entityNumber, Collection<Long> orgIds, Object groupStandardId, Boolean includeChildren) {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        if (groupStandardId != null) {
            filter.and(new QFilter("standard", "=", Long.valueOf(String.valueOf(groupStandardId))));
        } else {
            filter.and(new QFilter("standard", "in", getGroupStandardByOrgs(entityNumber, orgIds, includeChildren)));
        }
        return filter;
    }
}
