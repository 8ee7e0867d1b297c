/*
 * Finds manufacturing-fee allocation records that come from an upstream bill and are in the given
 * allocation states. Cost-center allocations (sca_mfgfeealloccc) and cost-object allocations
 * (sca_mfgfeeallocco) are each loaded by srcbillid and allocstatus, and the combined method joins
 * the two result lists.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 制造费用分配-未确认到明细查询
 */
public class MfgFeeAllocUnConfirmHelper {

    /**
     * 根据上游单据id及分配状态来查询下游制造费用到成本对象的分配明细
     *
     * @param upstreamBillId
     * @param statuses
     * @return
     */
    public static List<DynamicObject> getDownStreamCostObjAllocByStatus(Object upstreamBillId, Set<String> statuses) {
        // The id is converted through toString and Long.parseLong, so a Long or a string of digits
        // works, while any other text throws NumberFormatException.
        QFilter scrBillIdFilter = new QFilter("srcbillid", "=", Long.parseLong(upstreamBillId.toString()));
        QFilter allocStatusFilter = new QFilter("allocstatus", "in", statuses);
        String selectedFields = "billno,id,allocstatus";
        // Only billno, id and allocstatus are loaded; the list from Arrays.asList has a fixed
        // size, so nothing can be added to it.
        DynamicObject[] results = BusinessDataServiceHelper.load("sca_mfgfeeallocco", selectedFields, new QFilter[]{scrBillIdFilter, allocStatusFilter});
        return Arrays.asList(results);
    }

    /**
     * 根据上游单据id及分配状态来查询下游制造费用到成本中心或成本对象的分配情况
     *
     * @param upstreamBillId
     * @param statuses
     * @return
     */
    public static List<DynamicObject> getDownStreamCostCenterAndObjAllocByStatus(Object upstreamBillId, Set<String> statuses) {
        // Cost-center rows come before cost-object rows; the result is a new ArrayList that
        // callers may extend, unlike the per-type lists.
        List<DynamicObject> billNoListInAllocCostCenter = getDownStreamCostCenterAllocByStatus(upstreamBillId, statuses);
        List<DynamicObject> billNoListInAllocCostObj = getDownStreamCostObjAllocByStatus(upstreamBillId, statuses);
        List<DynamicObject> totalBillNoWhichIsConfirm = new ArrayList<>(10);
        totalBillNoWhichIsConfirm.addAll(billNoListInAllocCostCenter);
        totalBillNoWhichIsConfirm.addAll(billNoListInAllocCostObj);
        return totalBillNoWhichIsConfirm;
    }

    /**
     * 根据上游单据id及分配状态来查询下游制造费用到成本中心的分配明细
     *
     * @param upstreamBillId
     * @param statuses
     * @return
     */
    public static List<DynamicObject> getDownStreamCostCenterAllocByStatus(Object upstreamBillId, Set<String> statuses) {
        QFilter scrBillIdFilter = new QFilter("srcbillid", "=", Long.parseLong(upstreamBillId.toString()));
        QFilter allocStatusFilter = new QFilter("allocstatus", "in", statuses);
        String selectedFields = "billno,id";
        // Unlike the cost-object query, this one does not load allocstatus.
        DynamicObject[] results = BusinessDataServiceHelper.load("sca_mfgfeealloccc", selectedFields, new QFilter[]{scrBillIdFilter, allocStatusFilter});
        return Arrays.asList(results);
    }
}
