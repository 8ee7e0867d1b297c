/*
 * Warns when an audited material cost collection bill of the current app has no matching material
 * allocation bill. collectExceptionObj reads collection rows booked from the first day of the
 * execution month. getQty sums each bill's entry quantities, and every bill is reduced to a key of
 * bill number, org, cost center, biz date and total quantity. Allocation rows are reduced to the
 * same key shape, with the bill number cut at the first underscore. Each collection key absent
 * from the allocation keys becomes one ExceptionObj.
 */
package kd.macc.sca.business.checkdata.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 *      描述:
 *      　　结果预警-按消耗参数分配检查项
 *      　　检查材料费用归集单都生成分配单;
 *
 */
public class MatUseCollectionToAlloc extends DataEntityDataCheck implements IDataCheck {
    /**
     * Compares composite string keys rather than entities, so a bill passes only when every key
     * field, including the quantity text, is identical on some allocation row.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList<>(16);
        // Only bills booked on or after the first day of the execution month are checked, so
        // earlier months are ignored.
        Date date = getFirstDayDateOfMonth(param.getExecuteDate());
        // 查询条件
        QFilter qfBizDate = new QFilter("bookdate", ">=", date);
        // Billstatus "C" limits the check to bills in that status; bills in other states are never
        // reported here.
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        QFilter qfAppNum = new QFilter("appnum", "=", param.getAppNum());

        String selectFields = "id,billno,org.id AS orgid,costcenter.id AS costcenterid,bizdate,entryentity.qty AS qty";
        // Selecting an entry field returns one row per entry, so a bill with several entries
        // appears several times in matUseCollect.
        DynamicObjectCollection matUseCollect = QueryServiceHelper.query("aca".equals(param.getAppNum()) ? "aca_matusecollect" : "sca_matusecollect", selectFields, new QFilter[]{qfBizDate, qfBillStatus, qfAppNum});
        // With no collection rows there is nothing to compare, and getQty is never reached with an
        // empty collection.
        if (matUseCollect.size() == 0){
            return list;
        }
        String splitString = "@";
        // Totals per bill id are needed before building keys, because each entry row carries only
        // its own quantity.
        Map<Long, BigDecimal> qtys = getQty(matUseCollect);
        // 获取材料费用归集单的单据关键信息（单据编号+核算组织+成本中心+归集日期+总归集合格数量）
        Set<String> matUseBillNos = new HashSet<>(16);
        // Repeated entry rows of one bill all produce the same key, since they share the header
        // fields and the bill's total, so the set holds one key per bill. Example: entries 3 and 2
        // give total 5, and the key ends in "@5".
        matUseCollect.forEach(
                p -> matUseBillNos.add(
                        p.getString("billno") + splitString +
                                p.getString("orgid") + splitString +
                                p.getString("costcenterid") + splitString +
                                p.getString("bizdate") + splitString +
                                qtys.get(p.getLong("id"))
                )
        );

        // 查询分配单
        selectFields = "id,billno,org.id AS orgid,costcenter.id AS costcenterid,bizdate,useqty AS qty";
        // The allocation query passes an empty filter array, so every allocation row of the entity
        // is read, whatever its date or status.
        DynamicObjectCollection matAlloc = QueryServiceHelper.query("aca".equals(param.getAppNum()) ? "aca_matalloc" : "sca_matalloc", selectFields
                , new QFilter[]{});
        // 获取材料分配单的单据关键信息（单据编号+核算组织+成本中心+归集日期+合格产品数量）
        Set<String> matAllocBillNos = new HashSet<>(16);
        // Only the part of billno before the first "_" is kept, so an allocation numbered "B001_1"
        // matches collection bill "B001".
        matAlloc.forEach(
                p -> matAllocBillNos.add(
                        p.getString("billno").split("_")[0] + splitString +
                                p.getString("orgid") + splitString +
                                p.getString("costcenterid") + splitString +
                                p.getString("bizdate") + splitString +
                                p.getString("qty")
                )
        );

        ExceptionObj exceObj = null;
        // %s is filled with the collection bill number taken from the key.
        String tip = ResManager.loadKDString("单据编号：%s 材料费用归集单没有生成分配单。", "MatUseCollectionToAlloc_0", "macc-sca-business", new Object[0]);
        for(String matUseBillNo: matUseBillNos){
            if (!matAllocBillNos.contains(matUseBillNo)){
                exceObj = new ExceptionObj(0l, "sca_matusecollect");
                exceObj.setDescription(String.format(tip, matUseBillNo.split(splitString)[0]));
                // Index 2 of the split key is the cost center id, carried as extra info.
                exceObj.setExtralInfo(matUseBillNo.split(splitString)[2]);
                list.add(exceObj);
            }
        }
        return list;
    }

    /**
     * 计算总产量
     * @param matUseCollect 材料费用归集单集合
     */
    private Map<Long, BigDecimal> getQty(DynamicObjectCollection matUseCollect){
        // Returns null only for an empty collection; the caller checks emptiness before calling.
        if (matUseCollect.isEmpty()){
            return null;
        }
        Map<Long, BigDecimal> qtyMap = new HashMap<>(16);
        for (DynamicObject matUse : matUseCollect){
            Long id = matUse.getLong("id");
            // A null entry quantity counts as zero, so the sum never fails on a missing value.
            BigDecimal qty = matUse.getBigDecimal("qty") == null ? BigDecimal.ZERO : matUse.getBigDecimal("qty");
            // The first row of a bill seeds its total, and later rows of the same id add to it.
            // Example: rows 3, 2 and null give 5.
            if (!qtyMap.containsKey(id)){
                qtyMap.put(id, qty);
            }else{
                qtyMap.put(id, qtyMap.get(id).add(qty));
            }
        }
        return qtyMap;
    }
}
