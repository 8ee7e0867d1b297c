// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CalcRptHelper (helpers of the calc-result reports).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcRptHelper {

    /** Currency of the cost account (its calculation policy's currency); null when unknown. */
    public static Long getCurrency(DynamicObject costAccount) {
        if (costAccount == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.id currency",
                new QFilter[]{new QFilter("id", "=", costAccount.getPkValue())});
        return row == null ? null : row.getLong("currency");
    }

    /** Current period of the cost account for the org (costing control); null when none. */
    public static Long getCurrPeriod(Long orgId, Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.id pid",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("entry.costaccount", "=", costAccountId),
                        new QFilter("entry.isenabled", "=", Boolean.TRUE)});
        return row == null ? null : row.getLong("pid");
    }

    /** True when every listed filter item has a value. */
    public static boolean verifyMustInput(ReportQueryParam param, List<String> filterKeys) {
        FilterInfo filter = param.getFilter();
        for (String key : filterKeys) {
            if (CadEmptyUtils.isEmpty(getFilterItemValue(filter, key))) {
                return false;
            }
        }
        return true;
    }

    /** Value of the filter item: the pk of a data object, the pks of a collection, the raw value otherwise; null when absent. */
    public static Object getFilterItemValue(FilterInfo filter, String key) {
        FilterItemInfo item = filter.getFilterItem(key);
        if (item == null || item.getValue() == null) {
            return null;
        }
        Object value = item.getValue();
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                pks.add(row.getPkValue());
            }
            return pks;
        }
        return value;
    }

    /**
     * Filter on sca_calcresult from the common report filter (org, costaccount, currency, fperiod, manuorg,
     * fcostcenter, fcostobject, fmaterial, and fbizstatus for head-level queries); a new filter each call.
     * Head-level queries read the product head of each cost object: the total row of the entries (caltype 5).
     */
    public static QFilter getQFilter(ReportQueryParam param, boolean headQuery) {
        FilterInfo filter = param.getFilter();
        QFilter qFilter = new QFilter("org", "=", getFilterItemValue(filter, "org"));
        addEquals(qFilter, "costaccount", getFilterItemValue(filter, "costaccount"));
        addEquals(qFilter, "currency", getFilterItemValue(filter, "currency"));
        addIn(qFilter, "period", getFilterItemValue(filter, "fperiod"));
        addIn(qFilter, "costobject.manuorg", getFilterItemValue(filter, "manuorg"));
        addIn(qFilter, "costcenter", getFilterItemValue(filter, "fcostcenter"));
        addIn(qFilter, "costobject", getFilterItemValue(filter, "fcostobject"));
        addIn(qFilter, "costobject.material", getFilterItemValue(filter, "fmaterial"));
        if (headQuery) {
            qFilter.and(new QFilter("entryentity.caltype", "=", "5"));
            Object bizStatus = getFilterItemValue(filter, "fbizstatus");
            if (!CadEmptyUtils.isEmpty(bizStatus)) {
                List<String> statuses = new ArrayList<>();
                for (String status : String.valueOf(bizStatus).split(",")) {
                    if (!status.trim().isEmpty()) {
                        statuses.add(status.trim());
                    }
                }
                qFilter.and(new QFilter("bizstatus", "in", statuses));
            }
        }
        return qFilter;
    }

    private static void addEquals(QFilter qFilter, String property, Object value) {
        if (!CadEmptyUtils.isEmpty(value)) {
            qFilter.and(new QFilter(property, "=", value));
        }
    }

    private static void addIn(QFilter qFilter, String property, Object value) {
        if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
            qFilter.and(new QFilter(property, "in", value));
        } else if (!(value instanceof Collection) && !CadEmptyUtils.isEmpty(value)) {
            qFilter.and(new QFilter(property, "=", value));
        }
    }
}
