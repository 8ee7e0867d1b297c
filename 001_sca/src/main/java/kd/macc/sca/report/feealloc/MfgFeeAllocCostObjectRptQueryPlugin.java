/*
 * Produces the dataset for the cost-object allocation report. The report query is turned into a
 * parameter object, filters are built from it through MfgFeeAllocRptHelp, and bill fields are read
 * from sca_mfgfeeallocco. Column aliases such as allocbillno and orgnum are the keys the form
 * plugin reads on a link click. The product-group flag decides whether amount, driver value, cost
 * object and sub-element come from entry rows or from nested sub-entry rows.
 */
package kd.macc.sca.report.feealloc;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.macc.sca.common.constants.MfgFeeAllocCostObjectRptParam;
import kd.macc.sca.common.helper.MfgFeeAllocRptHelp;

@Deprecated
public class MfgFeeAllocCostObjectRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Names the ORM query after the class name plus the method name, for example the class name
     * followed by .queryAllocData.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg) throws Throwable {
        MfgFeeAllocCostObjectRptParam rptParam = MfgFeeAllocRptHelp.getMfgCoRptParam(reportQueryParam);
        //查询分摊单数据
        return queryAllocData(rptParam);
    }

    /**
     * 根据参数获取分摊单数据
     */
    private DataSet queryAllocData(MfgFeeAllocCostObjectRptParam queryParam) {
        StringBuilder fields = new StringBuilder();
        // Header fields shared by both modes. The trailing comma and space let either entry field
        // list be appended directly.
        String baseField = "id AS allocbillid, billno AS allocbillno, org AS orgnum, costaccount AS costaccountnum, period AS periodnum, period.begindate AS begindate, bizdate AS bizdate, expenseitem AS expenseitemnum, "
                + "expenseitem.number AS expenseitem_num, benefcostcenter AS benefcostcenternum, benefcostcenter.number AS benefcostcenter_num, currency AS currencys, costdriver AS costdriver, ";

        String fieldEntry = "entryentity.allocamt AS allocamt, entryentity.allocvalue AS allocvalue, entryentity.costobject AS costobject, entryentity.subelement AS subelement";
        // Uses the same four aliases as fieldEntry but reads the nested sub-entry's group fields,
        // so the output columns have the same names in both modes.
        String fieldSubEntry = "entryentity.subentryentity.allocamtgroup AS allocamt, entryentity.subentryentity.allocvaluegroup AS allocvalue, entryentity.subentryentity.costobjectgroup AS costobject, entryentity.subentryentity.subelementgroup AS subelement";

        fields.append(baseField);
        // When the product-group flag is true, line values come from sub-entry rows. Otherwise
        // they come from entry rows.
        if (queryParam.getIsproductgroup()) {
            fields.append(fieldSubEntry);
        } else {
            fields.append(fieldEntry);
        }

        List<QFilter> filters = MfgFeeAllocRptHelp.getMfgCoFilters(queryParam);

        ORM orm = new ORMImpl();
        // Rows are sorted by period begin date, then expense item number, bill number and
        // beneficiary cost center number, so lines of one bill stay together within each period
        // and expense item.
        return orm.queryDataSet(getAlgoKey("queryAllocData"), "sca_mfgfeeallocco", fields.toString(), filters.toArray(new QFilter[0])).orderBy(new String[]{"begindate ASC", "expenseitem_num ASC", "allocbillno ASC", "benefcostcenter_num ASC"});
    }

}
