/*
 * Reads report filter values into parameter objects and turns those into query filters for the
 * manufacturing-fee allocation reports. getRptParam feeds getFilters, and getMfgCoRptParam feeds
 * getMfgCoFilters. In each pair the first method copies fields from the ReportQueryParam's
 * FilterInfo, and the second adds an equality filter for each value that is set plus a period
 * range. Both filter methods always add an allocation-status condition.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.sca.common.constants.MfgFeeAllocCostObjectRptParam;
import kd.macc.sca.common.constants.MfgFeeAllocRptParam;
import kd.macc.sca.common.enums.ScaAllocEnum;

public class MfgFeeAllocRptHelp {

    /**
     * Copies org, cost account, currency, period range, expense item, benefiting cost center and
     * appnum from the report filter. Fields the filter lacks are left as whatever FilterInfo
     * returns.
     */
    public static MfgFeeAllocRptParam getRptParam(ReportQueryParam param) {

        FilterInfo filter = param.getFilter();
        MfgFeeAllocRptParam rptParam = new MfgFeeAllocRptParam();
        rptParam.setOrg(filter.getDynamicObject("org"));
        rptParam.setCostaccount(filter.getDynamicObject("costaccount"));
        rptParam.setCurrency(filter.getDynamicObject("currency"));
        rptParam.setBeginperiod(filter.getDynamicObject("beginperiod"));
        rptParam.setEndperiod(filter.getDynamicObject("endperiod"));
        rptParam.setExpenseitem(filter.getDynamicObject("expenseitem"));
        rptParam.setBenefcostcenter(filter.getDynamicObject("benefcostcenter"));
        rptParam.setAppnum(filter.getString("appnum"));
        return rptParam;
    }

    /**
     * Same fields as getRptParam, except appnum is not copied and the isproductgroup flag is
     * added.
     */
    public static MfgFeeAllocCostObjectRptParam getMfgCoRptParam(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        MfgFeeAllocCostObjectRptParam rptParam = new MfgFeeAllocCostObjectRptParam();
        rptParam.setOrg(filter.getDynamicObject("org"));
        rptParam.setCostaccount(filter.getDynamicObject("costaccount"));
        rptParam.setCurrency(filter.getDynamicObject("currency"));
        rptParam.setBeginperiod(filter.getDynamicObject("beginperiod"));
        rptParam.setEndperiod(filter.getDynamicObject("endperiod"));
        rptParam.setExpenseitem(filter.getDynamicObject("expenseitem"));
        rptParam.setBenefcostcenter(filter.getDynamicObject("benefcostcenter"));
        rptParam.setIsproductgroup(filter.getBoolean("isproductgroup"));
        return rptParam;
    }


    /**
     * Each filter is added only when its value is non-null, so an empty parameter yields just the
     * allocation-status filter.
     */
    public static List<QFilter> getFilters(MfgFeeAllocRptParam queryParam) {
        // 构造默认过滤条件
        List<QFilter> filters = new ArrayList<>();
        if (queryParam.getOrg() != null) {
            filters.add(new QFilter("org", QCP.equals, queryParam.getOrg()
                    .getPkValue()));
        }

        if (queryParam.getCostaccount() != null) {
            filters.add(new QFilter("costaccount", QCP.equals, queryParam.getCostaccount()
                    .getPkValue()));
        }
        if (queryParam.getCurrency() != null) {
            filters.add(new QFilter("currency", QCP.equals, queryParam.getCurrency()
                    .getPkValue()));
        }

        if (queryParam.getExpenseitem() != null) {
            filters.add(new QFilter("expenseitem", QCP.equals, queryParam.getExpenseitem()
                    .getPkValue()));
        }

        if (queryParam.getBenefcostcenter() != null) {
            // Here the benefiting cost center is matched on the entry row
            // (entryentity.benefcostcenter). getMfgCoFilters matches it on a header-level field
            // instead.
            filters.add(new QFilter("entryentity.benefcostcenter", QCP.equals, queryParam.getBenefcostcenter()
                    .getPkValue()));
        }
        DynamicObject beginperiod = queryParam.getBeginperiod();
        if (beginperiod != null) {
            // The bounds compare period primary keys, not dates. Setting only a begin period gives
            // an open-ended lower bound.
            Long begindateId = beginperiod.getLong("id");
            filters.add(new QFilter("period", QCP.large_equals, begindateId));
        }
        DynamicObject endperiod = queryParam.getEndperiod();
        if (endperiod != null) {
            Long endperiodId = endperiod.getLong("id");
            filters.add(new QFilter("period", QCP.less_equals, endperiodId));
        }
        // Keeps only bills whose status is the allocated or confirmed value from ScaAllocEnum.
        filters.add(new QFilter("allocstatus", QCP.in, new String[]{ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()}));
        return filters;
    }

    /**
     * Mirrors getFilters for the cost-object report. The one difference is that benefcostcenter is
     * filtered as a direct field.
     */
    public static List<QFilter> getMfgCoFilters(MfgFeeAllocCostObjectRptParam queryParam) {
        List<QFilter> filters = new ArrayList<>();
        if (queryParam.getOrg() != null) {
            filters.add(new QFilter("org", QCP.equals, queryParam.getOrg()
                    .getPkValue()));
        }

        if (queryParam.getCostaccount() != null) {
            filters.add(new QFilter("costaccount", QCP.equals, queryParam.getCostaccount()
                    .getPkValue()));
        }
        if (queryParam.getCurrency() != null) {
            filters.add(new QFilter("currency", QCP.equals, queryParam.getCurrency()
                    .getPkValue()));
        }

        if (queryParam.getExpenseitem() != null) {
            filters.add(new QFilter("expenseitem", QCP.equals, queryParam.getExpenseitem()
                    .getPkValue()));
        }
        if (queryParam.getBenefcostcenter() != null) {
            filters.add(new QFilter("benefcostcenter", QCP.equals, queryParam.getBenefcostcenter()
                    .getPkValue()));
        }
        DynamicObject beginperiod = queryParam.getBeginperiod();
        if (beginperiod != null) {
            Long begindateId = beginperiod.getLong("id");
            filters.add(new QFilter("period", QCP.large_equals, begindateId));
        }
        DynamicObject endperiod = queryParam.getEndperiod();
        if (endperiod != null) {
            Long endperiodId = endperiod.getLong("id");
            filters.add(new QFilter("period", QCP.less_equals, endperiodId));
        }
        // Added on every call, so this report also shows only allocated or confirmed bills.
        filters.add(new QFilter("allocstatus", QCP.in, new String[]{ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()}));

        return filters;
    }

}
