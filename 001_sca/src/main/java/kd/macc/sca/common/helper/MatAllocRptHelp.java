/*
 * Turns a material-allocation report query into filters. getRptParam copies each filter field of
 * the ReportQueryParam into a MatAllocRptParam. getFilters and getFiltersTwo then read that object
 * and add one QFilter for each condition that is set, so unset conditions do not narrow the query.
 * getFilters covers organization, cost account, currency, cost centers, factories, cost objects,
 * materials, order numbers and the period range. getFiltersTwo covers only the organization and
 * the collection bill numbers. Both return a list for the caller to apply and do not join the
 * filters themselves.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.constants.MatAllocRptParam;

public class MatAllocRptHelp {

    public static MatAllocRptParam getRptParam(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();

        MatAllocRptParam rptParam = new MatAllocRptParam();
        rptParam.setOrg(filter.getDynamicObject("org"));
        rptParam.setCostaccount(filter.getDynamicObject("costaccount"));
        rptParam.setCurrency(filter.getDynamicObject("currency"));
        rptParam.setBeginperiod(filter.getDynamicObject("beginperiod"));
        rptParam.setEndperiod(filter.getDynamicObject("endperiod"));
        rptParam.setCostcenter(filter.getDynamicObject("costcenter"));
        rptParam.setMulcostobejctentry(filter.getDynamicObjectCollection("mulcostobejctentry"));
        rptParam.setMulsubmat(filter.getDynamicObjectCollection("mulsubmat"));
        rptParam.setMulmaterial(filter.getDynamicObjectCollection("mulmaterial"));
        // Order numbers and collection bill numbers arrive as comma-separated strings; they are
        // split later in getFilters and getFiltersTwo.
        rptParam.setProbillnos(filter.getString("probillnos"));
        rptParam.setMatcollectbillnos(filter.getString("matcollectbillnos"));
        rptParam.setMulcostcenter(filter.getDynamicObjectCollection("mulcostcenter"));
        rptParam.setManuorg(filter.getDynamicObjectCollection("manuorg"));
        return rptParam;


    }

    /**
     * 根据报表查询参数构建过滤条件
     *
     */
    public static List<QFilter> getFilters(MatAllocRptParam queryParam, String entityId){
        List<QFilter> filters = new ArrayList<>();

        // Single-value conditions compare against the primary key of the selected object.
        if(queryParam.getOrg() != null) {
            filters.add(new QFilter("org", "=", queryParam.getOrg().getPkValue()));
        }
        if(queryParam.getCostaccount() != null) {
            filters.add(new QFilter("costaccount", "=", queryParam.getCostaccount().getPkValue()));
        }
        if(queryParam.getCurrency() != null) {
            filters.add(new QFilter("currency", "=", queryParam.getCurrency().getPkValue()));
        }

        if (queryParam.getMulcostcenter() != null && !queryParam.getMulcostcenter().isEmpty()){
            Set<Long> costcenterIds = new HashSet<>(16);
            // Ids are gathered into a set so each cost center appears only once in the in-list.
            queryParam.getMulcostcenter().forEach(p ->costcenterIds.add(p.getLong("id")));
            filters.add(new QFilter("costcenter","in", costcenterIds));
        }

        // Selected factories take priority. Otherwise, if the organization has multi-factory
        // enabled, results are limited to the production organizations the user may access for
        // entityId under that organization. With neither, no factory condition is added.
        if(!CadEmptyUtils.isEmpty(queryParam.getManuorg())) {
            // 多工厂
            Set<Long> manuorgIds = new HashSet<>(16);
            queryParam.getManuorg().forEach(p -> manuorgIds.add(p.getLong("id")));
            filters.add(new QFilter("manuorg", "in", manuorgIds));
        } else {
            DynamicObject org = queryParam.getOrg();
            if(org != null) {
                long orgId = org.getLong("id");
                if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    filters.add(new QFilter("manuorg", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId)));
                }
            }
        }

        if (queryParam.getMulcostobejctentry() != null && !queryParam.getMulcostobejctentry().isEmpty()){
            Set<Long> costobejctIds = new HashSet<>(16);
            queryParam.getMulcostobejctentry().forEach(p ->costobejctIds.add(p.getLong("id")));
            // Cost objects are matched on the entry rows through the entryentity path, not on the
            // header.
            filters.add(new QFilter("entryentity.costobejctentry","in", costobejctIds));
        }
        if (queryParam.getMulsubmat() != null && !queryParam.getMulsubmat().isEmpty()){
            Set<Long> submatIds = new HashSet<>(16);
            queryParam.getMulsubmat().forEach(p ->submatIds.add(p.getLong("id")));
            // Sub-materials are matched through the material of each entry's cost object, while
            // mulmaterial below filters the header material field.
            filters.add(new QFilter("entryentity.costobejctentry.material","in", submatIds));
        }

        // 被归集物料
        if (queryParam.getMulmaterial() != null && !queryParam.getMulmaterial().isEmpty()){
            Set<Long> matIds = new HashSet<>(16);
            queryParam.getMulmaterial().forEach(p ->matIds.add(p.getLong("id")));
            filters.add(new QFilter("material","in", matIds));
        }

        if (!CadEmptyUtils.isEmpty(queryParam.getProbillnos())) {
            // 生产订单明细的【来源单据号】
            String probillnos = queryParam.getProbillnos();
            // The string is split on commas without trimming, so "MO1, MO2" yields "MO1" and "
            // MO2", and the second value keeps its leading space when matched.
            String[] probillnosArray = probillnos.split(",");
            filters.add(new QFilter("entryentity.costobejctentry.srcbillnumber","in", probillnosArray));
        }

        DynamicObject beginperiod = queryParam.getBeginperiod();
        if(beginperiod != null) {
            Long begindateId = beginperiod.getLong("id");
            // Begin and end compare period ids and are applied independently. With only
            // beginperiod set, every period id at or above it matches.
            filters.add(new QFilter("period",">=",begindateId));
        }

        DynamicObject endperiod = queryParam.getEndperiod();
        if(endperiod != null) {
            Long endperiodId = endperiod.getLong("id");
            filters.add(new QFilter("period","<=",endperiodId));
        }

        return filters;
    }

    /**
     * Builds a narrower set of filters for an entity queried by org and billno only.
     */
    public static List<QFilter> getFiltersTwo(MatAllocRptParam queryParam){
        List<QFilter> filters = new ArrayList<>();

        if(queryParam.getOrg() != null) {
            filters.add(new QFilter("org", "=", queryParam.getOrg().getPkValue()));
        }

        if (!CadEmptyUtils.isEmpty(queryParam.getMatcollectbillnos())) {
            // 集本计算分摊ID，就是来源集本单的billno
            String billnos = queryParam.getMatcollectbillnos();
            String[] billnosArray = billnos.split(",");
            // Each comma-separated value must equal a billno exactly; no trimming is done.
            filters.add(new QFilter("billno","in", billnosArray));
        }

        return filters;
    }

}
