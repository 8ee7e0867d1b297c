// Stand-in for the platform's kd.bos.orm.ORM: DataSet queries over the H2 tables.
package kd.bos.orm;

public class ORM {
    public ORM() { }

    public static kd.bos.orm.ORM create() {
        return new kd.bos.orm.impl.ORMImpl();
    }

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, null);
    }
}
