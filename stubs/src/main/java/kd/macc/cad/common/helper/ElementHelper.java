// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.ElementHelper (cost sub-elements, cad_subelement).
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ElementHelper {

    /** Ids of the material-type (type 001) cost sub-elements. */
    public static Set<Long> getMatSubElementIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{new QFilter("type", "=", "001")})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
