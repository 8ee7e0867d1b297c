// Tests of the platform stand-in's data layer: metadata, objects, storage, queries, filters and DataSets.
package kd.bos.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataLayerTest {
    @Test
    void savesLoadsAndQueries() {
        List<Object> refs = DataLoader.load("test_ref", "[{\"number\":\"R1\",\"name\":\"Ref one\"},{\"number\":\"R2\",\"name\":\"Ref two\"}]");
        long r1 = (Long) refs.get(0);
        List<Object> ids = DataLoader.load("test_bill", "[{\"billno\":\"B1\",\"org\":{\"number\":\"R1\"},\"bizdate\":\"2024-01-31\",\"refs\":[{\"number\":\"R2\"}],"
                + "\"entryentity\":[{\"material\":{\"number\":\"R2\"},\"qty\":2.5,\"subentryentity\":[{\"note\":\"n1\"}]},{\"material\":" + r1 + ",\"qty\":1}]}]");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ids.get(0), "test_bill");
        assertTrue(bill.getDataEntityState().getFromDatabase());
        assertEquals("R1", bill.getString("org.number"));
        assertEquals(r1, bill.getLong("org_id"));
        assertEquals((Long) r1, bill.getDynamicObject("org").getPkValue());
        assertEquals(r1, bill.getDynamicObject("org").getLong("masterid"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals(0, new BigDecimal("2.5").compareTo(entries.get(0).getBigDecimal("qty")));
        assertEquals("n1", entries.get(0).getDynamicObjectCollection("subentryentity").get(0).getString("note"));
        assertEquals("R2", bill.getDynamicObjectCollection("refs").get(0).getDynamicObject("fbasedataid").getString("number"));
        assertEquals("A", bill.getString("status"));

        // query rows: one per entry row, dotted names and aliases
        DynamicObjectCollection rows = QueryServiceHelper.query("test_bill", "id,billno,org.number orgnum,entryentity.material.number,qty AS q",
                new QFilter[] {new QFilter("status", "=", Character.valueOf('A')).and("org", "in", Arrays.asList(r1, 5L))}, "entryentity.seq desc");
        assertEquals(2, rows.size());
        assertEquals("R1", rows.get(0).getString("entryentity.material.number"));
        assertEquals("R1", rows.get(0).getString("orgnum"));
        assertEquals(1, rows.get(0).getInt("q"));
        // header-only select with a filter on entries gives one row per bill
        assertEquals(1, QueryServiceHelper.query("test_bill", "billno", new QFilter[] {new QFilter("entryentity.qty", ">", 0)}).size());
        assertTrue(QueryServiceHelper.exists("test_bill", QFilter.of("bizdate >= ? and billno like ?", java.sql.Date.valueOf("2024-01-01"), "B%").toArray()));
        QFilter f = new QFilter("billno", "=", "X").or(new QFilter("refs.fbasedataid.number", "=", "R2"));
        assertEquals(1, QueryServiceHelper.query("test_bill", "id", QFilter.fromSerializedString(f.toSerializedString()).toArray()).size());
        assertNull(QueryServiceHelper.queryOne("test_bill", "id", new QFilter[] {new QFilter("bizdate", "is null", null)}));

        // update through the object, raw SQL, delete
        bill.set("billno", "B1x");
        entries.remove(1);
        SaveServiceHelper.update(bill);
        assertEquals(1, BusinessDataServiceHelper.loadSingle(ids.get(0), "test_bill").getDynamicObjectCollection("entryentity").size());
        DB.execute(DBRoute.of("cal"), "update t_test_bill set fbillno = ? where fid = ?", "B9", ids.get(0));
        assertEquals("B9", QueryServiceHelper.queryOne("test_bill", "billno", new QFilter("id", "=", ids.get(0)).toArray()).getString("billno"));
        DeleteServiceHelper.delete("test_bill", new QFilter[] {new QFilter("billno", "=", "B9")});
        assertFalse(QueryServiceHelper.exists("test_bill", ids.get(0)));
    }

    @Test
    void dataSetOperations() {
        DataLoader.load("test_ref", "[{\"number\":\"D1\",\"name\":\"x\"},{\"number\":\"D2\",\"name\":\"y\"},{\"number\":\"D3\",\"name\":\"y\"}]");
        DataSet ds = QueryServiceHelper.queryDataSet("t", "test_ref", "id,number,name,masterid", new QFilter[] {new QFilter("number", "like", "D%")}, "number");
        DataSet grouped = ds.copy().groupBy(new String[] {"name"}).sum("masterid").max("number", "maxnum").finish().orderBy(new String[] {"name"});
        Row g = grouped.next();
        assertEquals("x", g.getString("name"));
        assertEquals("D3", grouped.next().getString("maxnum"));
        DataSet sel = ds.copy().select("number, case when name = 'y' then 1.5 else 0 end as v, 0L as z, concat(number,'!') n2")
                .filter("v != null and v > 1 and number in ('D2','D3')");
        assertEquals(2, sel.copy().count("number", true));
        DataSet right = ds.copy().executeSql("select name, sum(masterid) total, count(*) cnt group by name");
        DataSet joined = ds.copy().leftJoin(right).on("name", "name").select(new String[] {"number", "name"}, new String[] {"cnt", "(case when cnt > 1 then 1 else 0 end) multi"}).finish();
        int multi = 0;
        for (Row r : joined) {
            multi += r.getInteger("multi");
        }
        assertEquals(2, multi);
        DataSet u = ds.copy().select("number").union(ds.copy().select("name")).distinct();
        assertEquals(5, u.count("number", false));
        assertEquals(BigDecimal.ZERO, ds.copy().select("1/0 as d, number").addField("0", "k").filter("d is null").next().getBigDecimal("k").subtract(BigDecimal.ZERO));
    }
}
