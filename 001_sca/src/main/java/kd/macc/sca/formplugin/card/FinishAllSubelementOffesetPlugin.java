/*
 * Supplies the difference-offset card with one row for each calculation-result entry, giving the
 * cost object with its actual and standard amount. The base class groups these rows by cost
 * object.
 */
package kd.macc.sca.formplugin.card;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/***
 **完工的产成品差异最后一个成本要素偏差监控
 */
public class FinishAllSubelementOffesetPlugin extends AbstractSubeleOffsetCardPlugin{

    public FinishAllSubelementOffesetPlugin(){
        // diffType "2" keys the user's saved tolerance settings for this card.
        super.diffType = "2";
    }

    @Override
    protected DataSet queryData(String datetype) {
        Map<String, Object> dateMap = getDateRange(datetype);
        List<QFilter> filters = getOrgFilter();
        // The date bounds are inclusive, and both come from getDateRange. Requiring costobject > 0
        // drops rows that have no cost object.
        filters.add(new QFilter("entryentity.caltype", "=","3"));
        filters.add(QFilter.of("bizdate >=? and bizdate <=?", new Object[]{dateMap.get("start"), dateMap.get("end")}));
        filters.add(new QFilter("entryentity.datatype", "=","2"));
        filters.add(new QFilter("costobject", ">",0L));
        // The aliases give exactly the column names that the base class groups and reads.
        String selectFields = "costobject,entryentity.totalamount totalamount,entryentity.stdamount stdamount";
        DataSet dataSet =  QueryServiceHelper.queryDataSet("FinishAllSubelementOffesetPlugin.queryData","sca_calcresult",
                selectFields, filters.toArray(new QFilter[0]), null);
        return dataSet;
    }

}
