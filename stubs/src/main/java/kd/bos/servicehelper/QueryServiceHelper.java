// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: row queries over the H2 tables (one row per entry row when entry fields are selected).
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class QueryServiceHelper {
    public static Boolean exists(String entity, Object filtersOrPk) {
        // One method serves both the filter and the pk forms: a single QFilter is wrapped, any
        // other non-null value is taken as an id, and null means no filter.
        QFilter[] filters = filtersOrPk instanceof QFilter[] ? (QFilter[]) filtersOrPk
                : filtersOrPk instanceof QFilter ? new QFilter[] {(QFilter) filtersOrPk}
                : filtersOrPk == null ? null : new QFilter[] {new QFilter("id", "=", filtersOrPk)};
        return !Query.ids(entity, filters, null, 1).isEmpty();
    }

    public static kd.bos.dataentity.entity.DynamicObjectCollection query(String entity, String selectFields, Object filters) {
        return Query.collection(entity, selectFields, (QFilter[]) filters, null, -1);
    }

    public static kd.bos.dataentity.entity.DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, Object orderBy) {
        return Query.collection(entity, selectFields, filters, (String) orderBy, -1);
    }

    public static kd.bos.dataentity.entity.DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, Object orderBy, int top) {
        return Query.collection(entity, selectFields, filters, (String) orderBy, top);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, Object orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, Object orderBy, int top) {
        // algoKey is not used here.
        Query.Rows r = Query.rows(entity, selectFields, filters, (String) orderBy, top);
        return kd.bos.algo.MemDataSet.fromJdbc(r.names, r.result.types, r.result.rows);
    }

    public static kd.bos.dataentity.entity.DynamicObject queryOne(String entity, String selectFields, Object filters) {
        kd.bos.dataentity.entity.DynamicObjectCollection c = Query.collection(entity, selectFields, (QFilter[]) filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static java.util.List<Object> queryPrimaryKeys(String entity, QFilter[] filters, Object orderBy, int top) {
        return Query.ids(entity, filters, (String) orderBy, top);
    }
}
