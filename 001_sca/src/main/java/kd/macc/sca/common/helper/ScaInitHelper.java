/*
 * Turns work-in-process opening balances (sca_wipcostinit) into sca_calcresult bills and can
 * remove them again. initCostToCalcResult reads the balance rows flattened per cost element entry
 * and groups them by bill id. For each group, putToCalcResult builds one result bill: the header,
 * one detail row per entry plus a total row, and the period before the cost account's start
 * period. delCalcResult finds the results through their srcbill link to the balance bills. Bill
 * numbers come from a shared, clock-based counter, and getCostType separately reads the cost type
 * currently in effect for a cost account.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class ScaInitHelper {

    /**
     * Holds the last issued billno timestamp; being static and atomic, it is shared by all threads
     * in this JVM.
     */
    private static final AtomicLong LAST_BILLNO_TIME = new AtomicLong();

    /**
     * costAccountIdMap maps each cost account id to its start period. A missing org or an empty
     * map does nothing.
     */
    public static void initCostToCalcResult(Long orgId, Map<Long, DynamicObject> costAccountIdMap) {
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(costAccountIdMap)) {
            return;
        }
        // The entryentity aliases flatten the entries, so the query returns one row per entry with
        // the header fields repeated on each row.
        String fields =
            "id,org,costaccount,costobject,currency,costcenter,material,auxpty,initqty,initamt,costobject.bomversion AS bomversion,entryentity.element AS element,entryentity.subelement AS subelement,entryentity.stdamt AS stdamt,entryentity.realamt AS realamt,entryentity.datatype AS datatype,entryentity.subelement.type AS eleType,entryentity.resource AS resource,entryentity.costlevel AS costlevel,entryentity.calcbasis AS calcbasis";
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costAccountQF = new QFilter("costaccount", "in", costAccountIdMap.keySet());
        QFilter[] qfArr = new QFilter[] {orgQF, costAccountQF};
        ExecuteResult er = new ExecuteResult();
        er.setFalseInfo(new HashMap<>());
        Map<String, List<DynamicObject>> wipCostInitMap = new HashMap<>();
        DynamicObjectCollection res = QueryServiceHelper.query("sca_wipcostinit", fields, qfArr);
        if (CadEmptyUtils.isEmpty(res)) {
            return;
        }
        // 按id分组
        for (DynamicObject wipcostinit : res) {
            // Grouping by header id rebuilds each bill from its flattened rows, so a bill with
            // three entries gives one list of three rows.
            wipCostInitMap.computeIfAbsent(wipcostinit.getString("id"), s -> new ArrayList<>()).add(wipcostinit);
        }
        List<DynamicObject> calcResultList = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> entry : wipCostInitMap.entrySet()) {
            List<DynamicObject> wipCostInitList = entry.getValue();
            // Header fields are the same on every row of a group, so the first row supplies the
            // cost account used to find the start period.
            DynamicObject startperiod = costAccountIdMap.get(wipCostInitList.get(0).getLong("costaccount"));
            // 封装结转成本对象
            DynamicObject calcResult = putToCalcResult(wipCostInitList, startperiod);
            calcResultList.add(calcResult);
        }
        if (!CadEmptyUtils.isEmpty(calcResultList)) {
            SaveServiceHelper.save(calcResultList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Deletes the results whose srcbill is one of this org's balance bills for the given cost
     * accounts, and does nothing when there are none.
     */
    public static void delCalcResult(Long orgId, List<Long> costAccountIdList) {
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costAccountQF = new QFilter("costaccount", "in", costAccountIdList);
        QFilter[] qfArr = new QFilter[] {orgQF, costAccountQF};
        DynamicObjectCollection wipCosts = QueryServiceHelper.query("sca_wipcostinit", "id", qfArr);
        if (CadEmptyUtils.isEmpty(wipCosts)) {
            return;
        }
        Set<Object> wipCostIdSet = new HashSet<>();
        for (DynamicObject wipCost : wipCosts) {
            wipCostIdSet.add(wipCost.get("id"));
        }
        QFilter srcBillQF = new QFilter("srcbill", "in", wipCostIdSet);
        DeleteServiceHelper.delete("sca_calcresult", new QFilter[] {srcBillQF});
    }

    private static DynamicObject putToCalcResult(List<DynamicObject> wipCostInitList, DynamicObject startperiod) {
        DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject("sca_calcresult");
        DynamicObject wipCost = wipCostInitList.get(0);
        setEntity(calcResult, wipCost);
        setEntryEntity(calcResult, wipCostInitList, wipCost);
        // 设置期间和日期：取启用期间的上一期间
        if (startperiod != null) {
            // The result is dated to the end of the period before the start period. If no start
            // period or previous period is found, period and bizdate stay unset.
            DynamicObject endPeriod = PeriodHelper.getPreviousPeriod(startperiod.get("id"));
            if (endPeriod != null) {
                calcResult.set("period", endPeriod);
                calcResult.set("bizdate", endPeriod.get("enddate"));
            }
        }
        return calcResult;

    }

    private static void setEntryEntity(DynamicObject calcResult, List<DynamicObject> wipCostInitList,
        DynamicObject wipCost) {
        DynamicObjectCollection entryentity = calcResult.getDynamicObjectCollection("entryentity");
        for (DynamicObject initData : wipCostInitList) {
            DynamicObject calcResultRow = entryentity.addNew();
            // Every balance entry is written as an ending-fee row.
            setEntryEntity(calcResultRow, initData, "endFee");
        }
        // A final total row carries the bill's header initial quantity and amount.
        DynamicObject calcResultRow3 = entryentity.addNew();
        setFinalResult(calcResultRow3, wipCost);
    }

    private static void setFinalResult(DynamicObject calcResultRow, DynamicObject wipCost) {
        // 合计行
        calcResultRow.set("caltype", "5");
        calcResultRow.set("datatype", "99");
        calcResultRow.set("pdendqty", wipCost.get("initqty"));
        calcResultRow.set("pdendamount", wipCost.get("initamt"));
    }

    /**
     * Maps one flattened balance row to a result row, using the real amount, not the standard
     * amount, as the period-end amount.
     */
    private static void setEntryEntity(DynamicObject calcResultRow, DynamicObject initData, String caltype) {
        calcResultRow.set("resource", initData.get("resource"));
        calcResultRow.set("costlevel", getCostlevel(initData));
        calcResultRow.set("calcbasis", initData.get("calcbasis"));
        calcResultRow.set("element", initData.get("element"));
        calcResultRow.set("subelement", initData.get("subelement"));
        calcResultRow.set("pdendqty", initData.get("initqty"));
        calcResultRow.set("pdendamount", initData.get("realamt"));
        calcResultRow.set("datatype", initData.get("datatype"));
        String eleType = initData.getString("eleType");
        // 直接材料、直接人工
        if ("001".equals(eleType) || "002".equals(eleType)) {
            calcResultRow.set("difftype", "1");
            if ("endFee".equals(caltype)) {
                calcResultRow.set("caltype", "1");
            } else if ("finishFee".equals(caltype)) {
                calcResultRow.set("caltype", "3");
            }
        } else {
            // 除直接材料、直接人工外的其他成本要素
            calcResultRow.set("difftype", "2");
            if ("endFee".equals(caltype)) {
                calcResultRow.set("caltype", "2");
            } else if ("finishFee".equals(caltype)) {
                calcResultRow.set("caltype", "4");
            }
        }
    }

    /**
     * Cost level is blank when the row has no resource or its datatype is "1"; otherwise it is the
     * stored value, with null turned into blank.
     */
    private static String getCostlevel(DynamicObject initData) {
        if (CadEmptyUtils.isEmpty(initData.getLong("resource"))) {
            return "";
        }
        if ("1".equals(initData.getString("datatype"))) {
            return "";
        }
        return initData.getString("costlevel") == null ? "" : initData.getString("costlevel");
    }

    private static long nextBillnoTime() {
        long now = System.currentTimeMillis();
        // Takes the later of the current time and the previous value plus one, so values strictly
        // increase even within one millisecond: previous 1000 and now 1000 give 1001.
        return LAST_BILLNO_TIME.updateAndGet(prev -> Math.max(prev + 1, now));
    }

    private static void setEntity(DynamicObject calcResult, DynamicObject wipCost) {
        String billno = "NO." + nextBillnoTime();
        calcResult.set("billno", billno);
        // srcbill is the link that delCalcResult uses to find this result again.
        calcResult.set("srcbill", wipCost.get("id"));
        calcResult.set("org", wipCost.get("org"));
        calcResult.set("costaccount", wipCost.get("costaccount"));
        calcResult.set("costobject", wipCost.get("costobject"));
        calcResult.set("currency", wipCost.get("currency"));
        calcResult.set("costcenter", wipCost.get("costcenter"));
        // The current time and the request's user are recorded as the last modification.
        calcResult.set("modifytime", new Date());
        calcResult.set("modifier", RequestContext.get().getUserId());
        calcResult.set("billstatus", "A");
    }
    
    /**
     * 根据核算账簿获取成本类型
     */
    public static Long getCostType(Long costAccountId) {
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return null;
        }
        // Matches assignments for the account whose effective window covers the current time and
        // whose bizstatus is "1".
        QFilter costaccountQf = new QFilter("costaccount", "=", costAccountId);
        Date now = new Date();
        QFilter effectdateQf = new QFilter("effectdate", "<=", now);
        QFilter invaliddateQf = new QFilter("invaliddate", ">=", now);
        QFilter bizstatusQf = new QFilter("bizstatus", "=", "1");
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "id,costtype",
            new QFilter[] {costaccountQf, effectdateQf, invaliddateQf, bizstatusQf});
        // When several assignments match, the first one returned is used; when none match, null is
        // returned.
        if (infos != null && infos.length > 0) {
            return infos[0].getLong("costtype.id");
        }
        return null;
    }

}
