/*
 * Turns completion settlement difference bills into cost adjustment bills by building parameter
 * maps and passing them to the inventory accounting service
 * "CalStandardCostDiffBillService.buildDiffBill". calCostBillService first calls
 * loadWareHouseRateByFacted, which reads grouped completion output quantities into per-warehouse
 * shares and also fills the cost record lookup and BOM version maps. getCostAdjustParam then
 * splits each entry's amount across those shares, and checkCostAdjustamt puts the rounding
 * remainder on one row. Warehouse-level detail travels as '#'-joined keys of 11 values that
 * unionField2Key builds and getDetailInfo parses back. The returned bill ids and numbers are
 * written onto the entries. Currency precision, period end dates and reduction strategies are kept
 * in instance maps that are filled across calls and never cleared.
 */
package kd.macc.sca.common.costcalc;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 完工结算差异生成成本调整单
 */
public class Diff2CostAdjust {

    private static final Log LOG = LogFactory.getLog(Diff2CostAdjust.class);
    /**
     * Separator for every composite key in this class. It is also passed to String.split, where
     * '#' has no special regex meaning.
     */
    private static final String SPILTSIGN = "#";

    // 缓存币别精度
    private static final int DEFAULT_PRECISION = 10;
    /**
     * Cache of amount precision by currency id, filled lazily by loadCurrencyAmtPrecision.
     * DEFAULT_PRECISION (10) is also used as the scale of warehouse share rates.
     */
    private Map<Long, Integer> currencyAmtPrecision = new HashMap<>();

    /**
     * Returns the amount precision of a currency. A null or zero id returns 10 and is not cached.
     * Otherwise the bd_currency record is read once per id.
     */
    private Integer loadCurrencyAmtPrecision(Long currencyId) {
        if (currencyId == null || Long.compare(0L, currencyId) == 0) {
            return DEFAULT_PRECISION;
        }

        // A currency with no bd_currency record is cached with the default 10, so it is not
        // queried again.
        if (!currencyAmtPrecision.containsKey(currencyId)) {
            int amtprecision = DEFAULT_PRECISION;
            QFilter cur = new QFilter("id", QCP.equals, currencyId);
            DynamicObject currency_amt = QueryServiceHelper.queryOne("bd_currency", "amtprecision", new QFilter[]{cur});
            if (currency_amt != null) {
                amtprecision = currency_amt.getInt("amtprecision");
            }
            currencyAmtPrecision.put(currencyId, amtprecision);
        }
        return currencyAmtPrecision.get(currencyId);
    }

    /**
     * Period id to period end date. getReductStrategyAndPeriodDate fills it and createDiffRowParam
     * reads it for the business and booking dates.
     */
    private Map<Long, Date> bizdateMap = new HashMap<>(16);
    /**
     * Key "org#costaccount" to the reduction strategy from cad_sysparam. getCostAdjustParam uses
     * it to skip bills whose strategy is ITEMIZED_REDUCT.
     */
    private Map<String, String> reductStrategy = new HashMap<>(16);

    /**
     * Builds adjustment parameters for the given bills, calls the inventory accounting service,
     * and writes the returned adjustment bill id and number onto each entry. The same array is
     * returned with its entries changed in place. createType is copied into every parameter map.
     */
    public DynamicObject[] calCostBillService(DynamicObject[] finishDiffBills, String createType) {
        Set<Map<String, Object>> params = new HashSet<>(16);
        // costaccount@sourcebillentry -> 成本记录信息
        Map<String, Object[]> invbillInfo = new HashMap<>(16);
        Map<Long, Long> costobectVersionMap = new HashMap<>();

        // This call must come first: it fills invbillInfo and costobectVersionMap, which
        // getCostAdjustParam reads.
        Map<String, BigDecimal> wareHouseRate = loadWareHouseRateByFacted(Arrays.asList(finishDiffBills), invbillInfo, costobectVersionMap);

        //构建参数
        params = getCostAdjustParam(finishDiffBills, wareHouseRate, invbillInfo, costobectVersionMap, createType);

        // With no parameters the service is not called and the bills come back unchanged.
        if (params.size() > 0) {
            // 调用存货核算服务，返回调整单ID和单号
            @SuppressWarnings({"unchecked"})
            Map<String, Map<String, Object>> result =
                    (Map<String, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                            "fi", "cal", "CalStandardCostDiffBillService", "buildDiffBill", new Object[]{params});

            // A null result is only logged, and no entry is updated.
            if (result == null) {
                LOG.warn(ResManager.loadKDString("对接存货核算系统失败，返回null", "Diff2CostAdjust_0", "macc-sca-form",
                        new Object[0]));
                return finishDiffBills;
            }
            LOG.info(ResManager.loadKDString("对接存货系统，返回结果：", "Diff2CostAdjust_1", "macc-sca-form", new Object[0]) +
                    SerializationUtils.toJsonString(result));
            // When this marker key is present, the lookup by entry key is done even if that key is
            // absent, which yields null and falls through to the bill-level lookup.
            boolean isReturnByEntryId = result.containsKey("srcbillentryid,createtype");
            //更新单据返回值
            Set<DynamicObject> failFinishDiffs = new HashSet<>();
            Set<DynamicObject> failEntryRows = new HashSet<>();
            for (DynamicObject finishDiffBill : finishDiffBills) {
                String sourcebill = finishDiffBill.getString("id");
                DynamicObjectCollection entryentity = finishDiffBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    String diffType = getDiffType(entry.getString("difftype"));
                    Map<String, Object> adjustInfo = null;
                    // Result keys are "<id>_<difftype>", with difftype mapped by getDiffType. For
                    // example, entry 55 with type "1" gives "55_P". An unknown type gives "55_".
                    String key_entryid = entry.getString("id") + "_" + diffType;
                    if (isReturnByEntryId || result.containsKey(key_entryid)) {
                        adjustInfo = result.get(key_entryid);
                    }
                    if (adjustInfo == null) {
                        // Fallback to a bill-level result, for example "900_P" for bill 900.
                        String key_billid = sourcebill + "_" + diffType;
                        adjustInfo = result.get(key_billid);
                    }
                    // Entries with no matching result keep their old adjustbill/adjustnum. They
                    // are only counted: distinct bills and distinct rows.
                    if (adjustInfo == null) {
                        failFinishDiffs.add(finishDiffBill);
                        failEntryRows.add(entry);
                        continue;
                    }
                    entry.set("adjustbill", adjustInfo.get("id"));
                    entry.set("adjustnum", adjustInfo.get("billno"));
                }
            }
            if (!failEntryRows.isEmpty()) {
                LOG.warn(String.format(ResManager.loadKDString(
                        "对接存货核算系统结束，%s张完工结算差异单，%s行分录，没有收到返回的成本调整单内码",
                        "Diff2CostAdjust_2", "macc-sca-form",
                        new Object[0]), failFinishDiffs.size(), failEntryRows.size()));
            }
        }
        return finishDiffBills;
    }

    /**
     * Produces one parameter map per entry and warehouse share, or one map for the whole entry
     * when no share matches. Maps with a zero adjustment are dropped. It reads the rates and maps
     * from loadWareHouseRateByFacted and fills the instance strategy and date maps first.
     */
    private Set<Map<String, Object>> getCostAdjustParam(DynamicObject[] finishDiffBills,
                                                        Map<String, BigDecimal> wareHouseRate, Map<String, Object[]> invbillInfo,
                                                        Map<Long, Long> costobectVersionMap, String createType) {
        Set<Map<String, Object>> params = new HashSet<>(16);
        // Must run before createDiffRowParam, which reads bizdateMap for the bill's period.
        getReductStrategyAndPeriodDate(finishDiffBills, reductStrategy, bizdateMap);

        int i = 0;
        Map<Long, DynamicObject> idCostObjectMap = Maps.newHashMapWithExpectedSize(16);

        // Loads configuredcode and tracknumber for each distinct cost object once, so
        // createDiffRowParam can read them by id.
        Set<Long> costObjectIds = Sets.newHashSetWithExpectedSize(finishDiffBills.length);
        for (DynamicObject finishDiffBill : finishDiffBills) {
            costObjectIds.add(finishDiffBill.getLong("costobject"));
        }

        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            QFilter qFilter = new QFilter("id", QCP.in, costObjectIds);
            DynamicObjectCollection costObjectList = QueryServiceHelper.query("cad_costobject",
                    "id,configuredcode,tracknumber", new QFilter[]{qFilter});

            if (!CadEmptyUtils.isEmpty(costObjectList)) {
                for (DynamicObject costObject : costObjectList) {
                    idCostObjectMap.put(costObject.getLong("id"), costObject);
                }
            }
        }

        for (DynamicObject finishDiffBill : finishDiffBills) {
            Long orgId = finishDiffBill.getLong("org");
            String costcenterId = finishDiffBill.getString("costcenter");
            String costObjectId = finishDiffBill.getString("costobject");
            String costaccount = finishDiffBill.getString("costaccount");
            String reductKey = orgId + SPILTSIGN + costaccount;

            // Bills under the itemized reduction strategy get no adjustment rows at all.
            if ("ITEMIZED_REDUCT".equals(reductStrategy.get(reductKey))) {
                continue;
            }
            DynamicObjectCollection entryentity = finishDiffBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {

                // The prefix ends with '#' so that a cost object 3 matches keys "1#2#3#..." but
                // not "1#2#30#...". It must match unionField2Key's output for
                // org,costcenter,costobject.
                String key = orgId + SPILTSIGN + costcenterId + SPILTSIGN + costObjectId + SPILTSIGN;
                List<CostAdjustamt> subEntryRows = new ArrayList<>(10);
                // Scans every rate key for each entry, so the work grows with the number of
                // entries times the number of rate keys.
                for (Map.Entry<String, BigDecimal> rate : wareHouseRate.entrySet()) {

                    if (!rate.getKey().startsWith(key)) {
                        continue;
                    }
                    BigDecimal houseRate = wareHouseRate.get(rate.getKey());
                    // Shares that are empty by CadEmptyUtils.isEmpty are skipped.
                    if (CadEmptyUtils.isEmpty(houseRate)) {
                        continue;
                    }
                    Map<String, Object> param = createDiffRowParam(finishDiffBill, entry, costobectVersionMap, idCostObjectMap, createType);
                    // Keys that do not parse into 11 parts are skipped and produce no row.
                    if (!fillInvBillInfo(param, rate.getKey(), invbillInfo)) {
                        continue;
                    }

                    int amtprecision = loadCurrencyAmtPrecision(finishDiffBill.getLong("currency"));
                    // Example: entry amount 50 with share 0.3000000000 and precision 2 gives
                    // 15.0000000000, stored as adjustamt 15.00 (HALF_DOWN). The unrounded amount
                    // is kept in CostAdjustamt for reference.
                    BigDecimal amount = entry.getBigDecimal("amount").multiply(houseRate);
                    BigDecimal adjustamt = amount.setScale(amtprecision, RoundingMode.HALF_DOWN);
                    param.put("adjustamt", adjustamt);
                    CostAdjustamt adjust = new CostAdjustamt(amount, adjustamt, param, houseRate, amtprecision);
                    subEntryRows.add(adjust);

                }
                // No warehouse share matched, so the whole entry amount goes out on one row
                // flagged isupdatecost=false. This row has no warehouse, location or cost record
                // fields.
                if (subEntryRows.isEmpty()) {
                    Map<String, Object> param = createDiffRowParam(finishDiffBill, entry, costobectVersionMap, idCostObjectMap, createType);
                    param.put("isupdatecost", false);
                    int amtprecision = loadCurrencyAmtPrecision(finishDiffBill.getLong("currency"));
                    BigDecimal amount = entry.getBigDecimal("amount").setScale(amtprecision, RoundingMode.HALF_DOWN);
                    // Only non-zero amounts after rounding are sent. For example, 0.004 at
                    // precision 2 rounds to 0.00 and the row is dropped.
                    if (BigDecimal.ZERO.compareTo(amount) != 0) {
                        param.put("adjustamt", entry.getBigDecimal("amount").setScale(amtprecision, RoundingMode.HALF_DOWN));
                        // Each map gets a distinct counter key, so two otherwise equal maps stay
                        // separate in the HashSet, which compares maps by content.
                        param.put(i++ + "", "1");
                        params.add(param);
                    }
                } else {
                    // 仓库分摊
                    List<Map<String, Object>> passParams = checkCostAdjustamt(subEntryRows, entry.getBigDecimal("amount"));
                    // checkCostAdjustamt has already added the rounding remainder to the largest
                    // row and removed zero rows, so the rows sent add up to the entry amount.
                    for (Map<String, Object> param : passParams) {
                        param.put(i++ + "", "1");
                        params.add(param);
                    }
                }
            }
        }

        return params;
    }

    /**
     * Fills the fields shared by every row of one entry: org, account, dates, material, currency,
     * cost element and source bill references. The caller adds the amount and warehouse details.
     * The biztype, billsrctype and the fixed bill type, inventory type and status ids are
     * constants.
     */
    private Map<String, Object> createDiffRowParam(DynamicObject finishDiffBill, DynamicObject entry,
                                                   Map<Long, Long> costobectVersionMap, Map<Long, DynamicObject> idCostObjectMap, String createType) {
        Map<String, Object> param = new HashMap<>(16);
        param.put("calorg", finishDiffBill.get("org"));
        param.put("costaccount", finishDiffBill.get("costaccount"));
        param.put("biztype", "A");
        param.put("cstype", "bd_supplier");
        param.put("difftype", getDiffType(entry.getString("difftype")));
        param.put("billsrctype", "D");
        // Both dates are the start of the day of the period's end date, read from bizdateMap.
        Object bizDate = DateUtils.getDayStartTime(bizdateMap.get(finishDiffBill.getLong("period")));
        param.put("bizdate", bizDate);//业务日期取所属期间结束日期
        param.put("bookdate", bizDate);//入账日期
        param.put("currency", finishDiffBill.get("currency"));
        param.put("material", finishDiffBill.get("material"));
        // 同步产品信息BOM版本
        Long version = costobectVersionMap.get(finishDiffBill.getLong("costobject"));
        // The BOM version is sent only when the cost object has a positive bomversion.
        if (version != null && version > 0) {
            param.put("mversion", version);
        }

        long costObjectId = finishDiffBill.getLong("costobject");
        // Depends on getCostAdjustParam having loaded every cost object id of the bills into
        // idCostObjectMap.
        DynamicObject costObject = idCostObjectMap.get(costObjectId);
        param.put("configuredcode", costObject.get("configuredcode"));
        param.put("tracknumber", costObject.get("tracknumber"));

        param.put("assist", finishDiffBill.get("auxpty"));
        param.put("billtype", 920040553033394176L);
        param.put("baseunit", finishDiffBill.get("unit"));
        param.put("invtype", 688884005529250816L);
        param.put("invstatus", 691928582720825344L);
        param.put("ownertype", "bos_org");
        param.put("createtype", createType);
        param.put("costelement", entry.getLong("element"));
        param.put("costsubelement", entry.getLong("subelement"));
        // 来源单据编号
        param.put("srcbillnum", finishDiffBill.getString("billno"));
        // 来源单据分录行号
        param.put("srcentryseq", entry.getLong("seq"));
        // 来源单据内码值
        param.put("srcbillid", finishDiffBill.getLong("id"));
        // 来源单据分录id
        param.put("srcbillentryid", entry.getLong("id"));
        // 来源单据表单标识
        param.put("srcbizentityobject", "sca_finishdiffbill");
        return param;
    }

    // 填充库存维度及成本记录信息
    private boolean fillInvBillInfo(Map<String, Object> param, String key, Map<String, Object[]> invbillInfo) {
        // Adds the inventory dimensions and cost record references from a rate key to the
        // parameter map. It returns false, leaving the map unused, when the key does not have
        // exactly 11 parts.
        Map<String, Object> info = getDetailInfo(key);  //分组维度信息存在于key中，此处将key解析为Map<String,Object>结构

        if (info.size() == 0) {
            return false;
        }
        // The lookup key is "costaccount@sourcebillentry", the same format
        // getCalCostRecordInfoByBizEntryId uses to build invbillInfo.
        String invKey = String.format("%s@%s", param.get("costaccount"), info.get("sourcebillentry"));

        // The array positions follow getCalCostRecordInfoByBizEntryId: billno, seq, record id,
        // record entry id, ecostcenter, storageorgunit. Without a cost record, these fields are
        // left out.
        if (invbillInfo.containsKey(invKey)) {
            Object[] srcInfomap = invbillInfo.get(invKey);
            param.put("invbillnum", srcInfomap[0]);
            param.put("inventryseq", srcInfomap[1]);
            param.put("invbillid", srcInfomap[2]);
            param.put("invbillentryid", srcInfomap[3]);
            param.put("ecostcenter", srcInfomap[4]);
            param.put("storageorgunit", srcInfomap[5]);
        }
        param.put("invbizentityobject", "im_mdc_mftmanuinbill");
        // The warehouse part must be numeric. A value of "null" from a missing warehouse would
        // make Long.valueOf throw NumberFormatException.
        param.put("warehouse", Long.valueOf(String.valueOf(info.get("warehouse"))));

        // A location of "0" means none, so the field is left unset.
        if (info.get("location") != null && !"0".equals(String.valueOf(info.get("location")))) {
            param.put("location", Long.valueOf(String.valueOf(info.get("location"))));
        }
        // The "owner" part is position 5 of the key, which holds the wareinorg value.
        param.put("owner", (info.get("owner") != null) ? Long.parseLong(String.valueOf(info.get("owner"))) : 0L);
        param.put("lot", info.get("lot"));
        return true;
    }

    // 仓库分摊后的金额尾差处理
    private List<Map<String, Object>> checkCostAdjustamt(List<CostAdjustamt> entryRowParams, BigDecimal totalAmount) {
        // Makes the rounded shares of one entry add up to its total by adding the difference to
        // the row with the largest adjustamt. Rows that then equal zero are dropped, and the rest
        // are returned with adjustamt refreshed.
        List<Map<String, Object>> passParams = new ArrayList<>(entryRowParams.size());
        if (entryRowParams.isEmpty()) {
            return passParams;
        }

        // The search starts at the last row and replaces it only on a strictly greater amount, so
        // a tie with the last row keeps the last row.
        CostAdjustamt maxAmountRow = entryRowParams.get(entryRowParams.size() - 1);

        BigDecimal sumAmount = BigDecimal.ZERO;
        for (CostAdjustamt row : entryRowParams) {
            if (row.getAdjustamt().compareTo(maxAmountRow.getAdjustamt()) > 0) {
                maxAmountRow = row;
            }
            sumAmount = sumAmount.add(row.getAdjustamt());
        }

        // 尾差放到调整金额最大的行
        BigDecimal diffAmount = totalAmount.subtract(sumAmount);
        // Example: total 100.00 split into three shares of 0.3333333333 gives 33.33 each, sum
        // 99.99. The difference 0.01 goes to the last row, which becomes 33.34. The difference
        // also absorbs shares that do not add up exactly to 1.
        maxAmountRow.setAdjustamt(diffAmount.add(maxAmountRow.getAdjustamt()));
        // 过滤调整单中调整金额等于0的分录行，不传给供应链
        for (CostAdjustamt row : entryRowParams) {
            // A row can end at zero after rounding or after taking a negative remainder. Such rows
            // are not sent.
            if (BigDecimal.ZERO.compareTo(row.getAdjustamt()) != 0) {
                row.getParam().put("adjustamt", row.getAdjustamt());
                passParams.add(row.getParam());
            }
        }

        return passParams;
    }

    /**
     * 获取核算参数中的还原策略
     * 获取调整单期间(期末日期)
     *
     * @param finishDiffBills
     * @param reductStrategy
     * @param bizdateMap
     */
    private void getReductStrategyAndPeriodDate(DynamicObject[] finishDiffBills, Map<String, String> reductStrategy, Map<Long, Date> bizdateMap) {

        // Collects the distinct orgs, cost accounts and periods of the bills. It then fills the
        // strategy map from cad_sysparam and the end-date map from PeriodHelper.
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> costAccounts = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        for (DynamicObject finishDiffBill : finishDiffBills) {
            orgIds.add(finishDiffBill.getLong("org"));
            costAccounts.add(finishDiffBill.getLong("costaccount"));
            periods.add(finishDiffBill.getLong("period"));
        }
        QFilter orgQF = new QFilter("org", QCP.in, orgIds);
        QFilter costAccountQF = new QFilter("costaccount", QCP.in, costAccounts);
        // The filters match any org in the set with any account in the set. The map keys still
        // come from each parameter's own org and account.
        DynamicObject[] sysparams = BusinessDataServiceHelper.load("cad_sysparam", "org,costaccount,reductstrategy", new QFilter[]{orgQF, costAccountQF});
        for (DynamicObject sysparam : sysparams) {
            Long orgId = sysparam.getLong("org.id");
            String costAccount = sysparam.getString("costaccount.id");
            String reductstrategy = sysparam.getString("reductstrategy");
            String key = orgId + SPILTSIGN + costAccount;
            reductStrategy.put(key, reductstrategy);
        }

        bizdateMap.putAll(PeriodHelper.getEndDateByPeriod(periods));
    }

    // 查询生产入库单的库存组织
    private Map<Long, Long> getStorageOrg(Set<String> sourceBill) {
        // Maps a production receipt bill id to its org. The ids are position 6 (sourcebill) of
        // 11-part rate keys. Keys of another length and a bill id of "0" are ignored.
        Map<Long, Long> storageOrg = new HashMap<>(16);
        Set<Long> ids = new HashSet<>(16);
        for (String bill : sourceBill) {
            String[] bls = bill.split(SPILTSIGN);
            if (bls.length != 11 || "0".equals(bls[6])) {
                continue;
            }
            ids.add(Long.valueOf(bls[6]));
        }
        if (ids.size() == 0) {
            return storageOrg;
        }
        DynamicObjectCollection mftManu =
                QueryServiceHelper.query("im_mdc_mftmanuinbill", "id,org", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject manu : mftManu) {
            storageOrg.put(manu.getLong("id"), manu.getLong("org"));
        }
        return storageOrg;
    }

    /**
     * Computes each warehouse detail's share of completed quantity within its org, cost center and
     * cost object for the bills' periods. As side effects it fills invbillInfo with cost record
     * references and costobectVersionMap with each cost object's bomversion. The result keys are
     * 11-part '#' strings whose first three parts are the grouping prefix used by
     * getCostAdjustParam.
     */
    private Map<String, BigDecimal> loadWareHouseRateByFacted(List<DynamicObject> finishDiffBills,
                                                              Map<String, Object[]> invbillInfo, Map<Long, Long> costobectVersionMap) {

        Map<String, BigDecimal> wareHouseRate = new HashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> costCenterIds = new HashSet<>(16);
        Set<Long> costObjectIds = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        for (DynamicObject unAbsorbDiff : finishDiffBills) {
            orgIds.add(unAbsorbDiff.getLong("org"));
            costCenterIds.add(unAbsorbDiff.getLong("costcenter"));
            costObjectIds.add(unAbsorbDiff.getLong("costobject"));
            periods.add(unAbsorbDiff.getLong("period"));
        }
        // These sets are empty only when the bill list is empty, so an empty list returns no
        // rates.
        if (orgIds.size() == 0) {
            return wareHouseRate;
        }
        if (costCenterIds.size() == 0) {
            return wareHouseRate;
        }
        if (costObjectIds.size() == 0) {
            return wareHouseRate;
        }

        QFilter costObjectF = new QFilter("id", QCP.in, costObjectIds);
        DynamicObjectCollection costObjectVersion =
                QueryServiceHelper.query("cad_costobject", "id,bomversion", costObjectF.toArray());
        costObjectVersion.forEach(t -> {
            Long l = costobectVersionMap.put(t.getLong("id"), t.getLong("bomversion"));
        });

        Map<String, BigDecimal> costObjectTotal = new HashMap<>(16);
        Map<String, BigDecimal> costObjectHouse = new HashMap<>(16);

        // The select aliases must match groupByFields and the field lists passed to
        // unionField2Key.
        String selectFields =
                "org,costcenter,entryentity.costobject AS costobject,entryentity.qty AS qty,warehouse,location,wareinorg,sourcebill,sourcebillentry,batch as lot,entryentity.costobject.srcbillnumber AS scrbillnum,entryentity.costobject.srcbillrow AS srcbillrow";
        String groupByFields =
                "org,costcenter,costobject,warehouse,location,wareinorg,sourcebill,sourcebillentry,lot,scrbillnum,srcbillrow";
        // Filters are per-field IN sets, so rows for any combination of the collected org, cost
        // center and cost object are read. The prefix match in getCostAdjustParam later pairs each
        // entry with its own rows.
        QFilter qfOrg = new QFilter("org", QCP.in, orgIds);
        QFilter qfCostCenter = new QFilter("costcenter", QCP.in, costCenterIds);
        QFilter qfCostObject = new QFilter("entryentity.costobject", QCP.in, costObjectIds);

        // The output is narrowed to the begin and end dates of the bills' periods; with several
        // periods, to the dates of any of them.
        if (periods.size() == 1) {
            QFilter filter = new QFilter("id", QCP.in, periods);
            DynamicObject periodTemp = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate", filter.toArray());
            qfCostCenter.and("bizdate", QCP.large_equals, periodTemp.getDate("begindate"));
            qfCostCenter.and("bizdate", QCP.less_equals, periodTemp.getDate("enddate"));
        } else {
            QFilter periodDates = null;
            for (DynamicObject periodTemp : QueryServiceHelper.query("bd_period", "id,begindate,enddate", new QFilter("id", QCP.in, periods).toArray())) {
                QFilter dates = new QFilter("bizdate", QCP.large_equals, periodTemp.getDate("begindate"));
                dates.and("bizdate", QCP.less_equals, periodTemp.getDate("enddate"));
                periodDates = periodDates == null ? dates : periodDates.or(dates);
            }
            qfCostCenter.and(periodDates);
        }
        // Grouping over the same 11 dimensions used for the detail key sums quantity per detail,
        // so each detail key normally occurs once.
        DataSet factedOut = QueryServiceHelper
                .queryDataSet("kd.macc.sca.common.costcalc.Diff2CostAdjust.getWareHouseRateByFacted",
                        "cad_factnedoutputbill", selectFields, new QFilter[]{qfOrg, qfCostCenter, qfCostObject}, null)
                .groupBy(groupByFields.split(",")).sum("qty").finish();
        // 无完工产出数据时返回空结果
        if (factedOut.isEmpty()) {
            // With no completion output, the map is returned empty, and every entry then takes the
            // single-row path in getCostAdjustParam.
            factedOut.close();
            return wareHouseRate;
        }
        // 数据集遍历一次后无法再次遍历，先复制一份
        DataSet factnedBillCopy = factedOut.copy();
        Set<Long> srcIdset = new HashSet<>(16);
        for (Row row : factnedBillCopy) {
            srcIdset.add(row.getLong("sourcebillentry"));
        }
        factnedBillCopy.close();
        // Cost records are looked up by all source entry ids of the output in one query.
        invbillInfo.putAll(getCalCostRecordInfoByBizEntryId(srcIdset));

        while (factedOut.hasNext()) {
            Row row = factedOut.next();
            BigDecimal qty = row.getBigDecimal("qty");
            // Example: org 1, cost center 2, cost object 3 give the key "1#2#3#". Quantities 30
            // and 70 for that key add up to a total of 100.
            String key = unionField2Key("org,costcenter,costobject", row);
            BigDecimal curVal = costObjectTotal.computeIfAbsent(key, s -> BigDecimal.ZERO);
            // 按组织、成本中心、成本对象汇总数量
            curVal = curVal.add(qty);
            costObjectTotal.put(key, curVal);
            key = unionField2Key(
                    "org,costcenter,costobject,warehouse,location,wareinorg,sourcebill,lot,scrbillnum,srcbillrow,sourcebillentry",
                    row);
            // The first quantity seen for a detail key is kept. Because of the grouping this is
            // already the summed quantity.
            costObjectHouse.computeIfAbsent(key, s -> qty);

        }
        factedOut.close();

        // Groups with a zero or empty total are skipped, so none of their details get a share.
        for (Map.Entry<String, BigDecimal> totalEntry : costObjectTotal.entrySet()) {
            BigDecimal total = totalEntry.getValue();
            if (CadEmptyUtils.isEmpty(total)) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> subEntry : costObjectHouse.entrySet()) {

                // The trailing '#' in the total key limits the prefix match to exact org, cost
                // center and cost object values.
                if (!subEntry.getKey().startsWith(totalEntry.getKey())) {
                    continue;
                }
                // Example: 30 of a total of 100 gives 0.3000000000, and 70 gives 0.7000000000.
                // Shares are rounded HALF_UP to 10 places.
                wareHouseRate.put(subEntry.getKey(), subEntry.getValue().divide(total, DEFAULT_PRECISION, RoundingMode.HALF_UP));
            }
        }
        return wareHouseRate;
    }

    /**
     * 根据原单分录内码查询已创建的成本记录信息
     *
     * @param costRecordSourceEntryIds
     */
    public static Map<String, Object[]> getCalCostRecordInfoByBizEntryId(Set<Long> costRecordSourceEntryIds) {
        // Looks up cost records whose entries point at the given business entry ids. It returns
        // "costaccount@sourceentryid" mapped to billno, seq, id, entryid, ecostcenter and
        // storageorgunit, in the order fillInvBillInfo reads them.
        QFilter filter = new QFilter("entry.bizbillentryid", QCP.in, costRecordSourceEntryIds);
        String selectField =
                "costaccount,id,billnumber billno,entry.id as entryid,entry.seq seq,entry.bizbillentryid as srcbillentryid,entry.ecostcenter ecostcenter,storageorgunit";
        Map<String, Object[]> map = Maps.newHashMapWithExpectedSize(10);
        try (DataSet ds = QueryServiceHelper.queryDataSet("getCalCostRecord", "cal_costrecord_subentity", selectField,
                filter.toArray(), null)) {
            for (Row row : ds) {
                Long srcbillentryid = row.getLong("srcbillentryid");
                // When several rows share a key, only the first row read is kept.
                map.putIfAbsent(String.format("%s@%s", row.getLong("costaccount"), srcbillentryid),
                        new Object[]{row.getString("billno"), row.getLong("seq"), row.getLong("id"), row.getLong("entryid"),
                                row.getLong("ecostcenter"), row.getLong("storageorgunit")});
            }
        }

        return map;
    }

    /**
     * 根据分录内码查询生产入库单的单据编号和分录行号
     *
     * @param invbillInfo
     */
    private void loadIvnBillNos(Map<String, Map<String, Object>> invbillInfo) {

        // Fills invbillnum and inventryseq in each map from im_mdc_mftmanuinbill, using the maps'
        // invbillid and invbillentryid. Bills or entries that are not found get null.
        Set<Long> srcEntryIds = new HashSet<>();

        for (Map.Entry<String, Map<String, Object>> entry : invbillInfo.entrySet()) {
            Long entryId = (Long) entry.getValue().get("invbillentryid");
            if (entryId != null) {
                srcEntryIds.add(entryId);
            }
        }

        Map<Long, String> billNos = new HashMap<>();
        Map<Long, Integer> entrySeqs = new HashMap<>();
        QFilter idQf = new QFilter("billentry.id", QCP.in, srcEntryIds);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".loadIvnBillNos",
                "im_mdc_mftmanuinbill", "id, billno, billentry.id entryid, billentry.seq seq", new QFilter[]{idQf}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long billId = row.getLong("id");
                Long entryId = row.getLong("entryid");
                String billNo = row.getString("billno");
                Integer seq = row.getInteger("seq");
                // Bill numbers are indexed by bill id and sequence numbers by entry id, since one
                // bill repeats on every entry row.
                billNos.put(billId, billNo);
                entrySeqs.put(entryId, seq);
            }
        }

        for (Map.Entry<String, Map<String, Object>> entry : invbillInfo.entrySet()) {
            Long billId = (Long) entry.getValue().get("invbillid");
            Long entryId = (Long) entry.getValue().get("invbillentryid");
            entry.getValue().put("invbillnum", billNos.get(billId));
            entry.getValue().put("inventryseq", entrySeqs.get(entryId));
        }
    }

    /**
     * 将行中各维度字段的值拼接为字符串键
     *
     * @param fields 维度字段组，以逗号分隔
     * @param row    从DataSet中取出的Row数据
     * @return
     */
    private String unionField2Key(String fields, Row row) {
        // Appends each field value followed by '#', so the key always ends with the separator. A
        // null value appears as the text "null", for example "1#null#3#".
        StringBuilder sb = new StringBuilder();
        for (String field : fields.split(",")) {
            sb.append((Object) row.get(field)).append(SPILTSIGN);
        }
        return sb.toString();
    }

    /**
     * 解析查询到的组合字段，拼接为一个Map结构返回
     *
     * @param rateKey 查询得到的组合字段
     * @return Map
     */
    private Map<String, Object> getDetailInfo(String rateKey) {

        // Splits a rate key back into named parts by position. It returns an empty map unless
        // there are exactly 11 parts. Positions 0 to 2 (org, cost center, cost object) are not
        // returned.
        Map<String, Object> result = new HashMap<>(16);
        String[] rateKeyInfos = rateKey.split(SPILTSIGN);
        // String.split drops trailing empty strings, so a key whose last value is an empty string
        // has fewer than 11 parts and is rejected.
        if (rateKeyInfos.length != 11) {
            return result;
        }
        result.put("warehouse", rateKeyInfos[3]);
        result.put("location", rateKeyInfos[4]);
        result.put("owner", rateKeyInfos[5]);
        result.put("sourcebill", rateKeyInfos[6]);
        result.put("lot", rateKeyInfos[7]);
        result.put("srcbillnum", rateKeyInfos[8]);
        result.put("srcbillrow", rateKeyInfos[9]);
        result.put("sourcebillentry", rateKeyInfos[10]);
        return result;
    }

    // 差异类型转换为调整单的差异类型
    private String getDiffType(String type) {
        // Maps the bill's difference type codes "1", "2" and "3" to the adjustment bill's "P", "Q"
        // and "S". Any other code gives an empty string, which is still sent and used in result
        // keys.
        String diffType = "";
        switch (type) {
            case "1":
                diffType = "P";
                break;
            case "2":
                diffType = "Q";
                break;
            case "3":
                diffType = "S";
                break;
            default:
                break;
        }
        return diffType;
    }
}
