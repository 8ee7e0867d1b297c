/*
 * Supplies the dataset for the fee allocation report. The report query is converted through
 * MfgFeeAllocRptHelp into a parameter object and a filter list. Fields of sca_mfgfeealloc are then
 * read with aliases that match the keys the form plugin uses, such as allocbillno and orgnum.
 */
package kd.macc.sca.report.feealloc;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.macc.sca.common.constants.MfgFeeAllocRptParam;
import kd.macc.sca.common.helper.MfgFeeAllocRptHelp;

public class MfgFeeAllocRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Names the ORM query by class name and method name, for example ending in .queryAllocData.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg) throws Throwable {
        //分摊报表参数信息（包括一些筛选字段等）
        MfgFeeAllocRptParam rptParam = MfgFeeAllocRptHelp.getRptParam(reportQueryParam);
        //查询分摊单数据
        return queryAllocData(rptParam);
    }
    /**
     * 根据参数获取分摊单数据
     */
    private DataSet queryAllocData(MfgFeeAllocRptParam queryParam) {
        // Unlike the cost-object report, the beneficiary cost center and its number come from
        // entry rows rather than the bill header. Each entry line therefore carries its own cost
        // center alongside its amount, driver value and sub-element.
        String fields = "id AS allocbillid, billno AS allocbillno, org AS orgnum, costaccount AS costaccountnum, period AS periodnum, period.begindate AS begindate, bizdate AS bizdate, expenseitem AS expenseitemnum, "
                + "expenseitem.number AS expenseitem_num, currency AS currencys, costdriver AS costdriver, entryentity.allocamt AS allocamt, entryentity.allocvalue AS allocvalue, entryentity.benefcostcenter AS benefcostcenternum, entryentity.benefcostcenter.number AS benefcostcenter_num"
                + ", entryentity.subelement AS subelement";
        List<QFilter> filters = MfgFeeAllocRptHelp.getFilters(queryParam);

        ORM orm = new ORMImpl();
        // Sorting by period begin date, then expense item number, bill number and cost center
        // number keeps each bill's entry lines together within a period and expense item.
        return orm.queryDataSet(getAlgoKey("queryAllocData"), "sca_mfgfeealloc", fields, filters.toArray(new QFilter[0])).orderBy(new String[]{"begindate ASC", "expenseitem_num ASC", "allocbillno ASC", "benefcostcenter_num ASC"});
    }

}
