/*
 * Supplies the rows for a card that compares actual and standard direct-material amounts of
 * finished products for each cost object. The constructor sets the deviation type to "1".
 * queryData adds its own conditions to the organisation filters from getOrgFilter and returns cost
 * object, total amount and standard amount rows from sca_calcresult.
 */
package kd.macc.sca.formplugin.card;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 品类-完工产品与物料相同要素偏差
 */
public class FinishMatSubelementOffesetPlugin extends AbstractSubeleOffsetCardPlugin {

    public FinishMatSubelementOffesetPlugin() {
        this.diffType = "1";
    }

    @Override
    protected DataSet queryData(String dateType) {
        Map<String, Object> dateMap =  getDateRange(dateType);
        List<QFilter> filters = getOrgFilter();
        filters.add(new QFilter("entryentity.caltype", "=", "3"));
        // The start and end come from getDateRange for the requested date type, and both bounds
        // are inclusive.
        filters.add(QFilter.of("bizdate >=? and bizdate <=?", dateMap.get("start"), dateMap.get("end")));
        // 2-完工产品
        filters.add(new QFilter("entryentity.datatype", "=", "2"));
        // 001：直接材料
        filters.add(new QFilter("entryentity.subelement.type", "=", "001"));
        // Leaves out result rows whose cost object id is 0, that is, rows with no cost object.
        filters.add(new QFilter("costobject", ">", 0L));


        String selectFields ="costobject,entryentity.totalamount totalamount,entryentity.stdamount stdamount";
        return  QueryServiceHelper.queryDataSet("FinishAllSubelementOffesetPlugin.queryData",
                "sca_calcresult", selectFields, filters.toArray(new QFilter[0]), null);
    }
}
