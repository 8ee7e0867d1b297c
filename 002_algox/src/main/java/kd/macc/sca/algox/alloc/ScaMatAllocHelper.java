/*
 * Imports audited material-consumption collection entries into material allocation bills for each
 * cost account, then allocates the shared ones. toAlloc calls importCostAccount once per cost
 * account and passes it one shared set of bill ids. importCostAccount finds the period's
 * collection rows, skips entries this cost account has already imported, builds a bill per
 * remaining entry with buildBill, and saves them in one batch. Shared-material bills that found an
 * allocation standard are added to the id set. After every account is done, one
 * MatAllocHelper.doAlloc call allocates all of them together.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.sca.algox.utils.MatCostHelper;

/**
 * 按成本账簿引入材料耗用数据生成材料耗用分配单并分配。
 * 每个成本账簿：核算组织（及生产组织）下、账簿当前期间内记账的已审核材料耗用归集单，每个还没有分配单的分录生成一张分配单
 * （matcollect 为归集单分录id）：领用数量为分录数量，领料成本为数量×物料标准单价；分录有成本对象时为直接耗用，
 * 否则为共耗材料，来源标准和分配标准取成本中心已审核的材料分配标准，有分配标准的随即自动分配。
 * 结果的 reasonMap 中 successQty 为生成的分配单数。
 */
public class ScaMatAllocHelper {

    /**
     * The aliases (entryid, material, qty and so on) are the names that importCostAccount and
     * buildBill read, so each result row stands for one collection entry with its header fields
     * repeated.
     */
    private static final String FIELDS = "id,billno,org,manuorg,costcenter,bookdate,entryentity.id entryid,"
            + "entryentity.material material,entryentity.matversion matversion,entryentity.auxpty auxpty,"
            + "entryentity.unit unit,entryentity.qty qty,entryentity.costobject costobject,entryentity.material.baseunit baseunit";

    /**
     * Always reports success, even when no account produced a bill; the per-bill reasons come only
     * from doAlloc.
     */
    public static AllocResult toAlloc(List<Map<String, Object>> costAccountList, String progressId) {
        AllocResult result = new AllocResult();
        Map<String, String> reasonMap = new HashMap<>(16);
        int successQty = 0;
        Set<Long> toAllocIds = new HashSet<>(16);
        for (Map<String, Object> costAccount : costAccountList) {
            // The id set is shared across accounts, so allocation runs once at the end instead of
            // once per account.
            successQty += importCostAccount(costAccount, toAllocIds);
        }
        if (!toAllocIds.isEmpty()) {
            // doAlloc is skipped when no shared bill got a standard, because direct bills are
            // already complete.
            reasonMap.putAll(MatAllocHelper.doAlloc(toAllocIds).getReasonMap());
        }
        // These keys are written after the doAlloc reasons, so they win if the same key came back
        // from allocation.
        reasonMap.put("successQty", String.valueOf(successQty));
        reasonMap.put("success", String.format(ResManager.loadKDString("引入完成，生成%s张材料耗用分配单。", "ScaMatAllocHelper_0", "macc-sca-algox"), successQty));
        result.setReasonMap(reasonMap);
        result.setSuccess(true);
        return result;
    }

    /**
     * Returns the number of bills saved for this account, counting direct and shared bills alike.
     * It adds the ids of shared bills that have a standard to toAllocIds.
     */
    private static int importCostAccount(Map<String, Object> costAccount, Set<Long> toAllocIds) {
        Long orgId = toLong(costAccount.get("org"));
        Long manuOrgId = toLong(costAccount.get("manuorg"));
        Long costAccountId = toLong(costAccount.get("costaccountId"));
        Long currencyId = toLong(costAccount.get("currencyId"));
        Long periodId = toLong(costAccount.get("currentperiodId"));
        Object precision = costAccount.get("amtprecision");
        // A missing precision defaults to 10 decimals; a non-numeric value makes parseInt throw.
        int amtPrecision = precision == null ? 10 : Integer.parseInt(String.valueOf(precision));
        // The app number chooses both the collection entity (aca or sca) and the appnum filter. A
        // missing value is treated as sca.
        String appNum = costAccount.get("appnum") == null ? "sca" : String.valueOf(costAccount.get("appnum"));
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[] { new QFilter("id", "=", periodId) });
        // Without the period there are no date bounds, so the account is skipped with zero bills.
        if (period == null) {
            return 0;
        }
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("bookdate", ">=", period.getDate("begindate")));
        // The upper bound is midnight of the day after enddate and is exclusive, so bookdates
        // carrying a time on the last day still match. For example, enddate 31 Jan 00:00 gives
        // bookdate < 1 Feb 00:00.
        filters.add(new QFilter("bookdate", "<", new Date(period.getDate("enddate").getTime() + 24L * 3600 * 1000)));
        // A null or zero production org means the rows are not limited by production org.
        if (manuOrgId != null && manuOrgId != 0L) {
            filters.add(new QFilter("manuorg", "=", manuOrgId));
        }
        // Only appnum "aca" reads the aca collection entity; every other value reads the sca one.
        String collectEntity = "aca".equals(appNum) ? "aca_matusecollect" : "sca_matusecollect";
        DynamicObjectCollection rows = QueryServiceHelper.query(collectEntity, FIELDS, filters.toArray(new QFilter[0]), "billno");
        if (rows.isEmpty()) {
            return 0;
        }
        Set<Long> entryIds = new HashSet<>(16);
        rows.forEach(row -> entryIds.add(row.getLong("entryid")));
        Set<Long> imported = new HashSet<>(16);
        // Entries are de-duplicated per cost account, so re-running the import skips entries
        // already turned into bills for this account. A different cost account can still import
        // the same entry.
        QueryServiceHelper.query("sca_matalloc", "matcollect", new QFilter[] { new QFilter("matcollect", "in", entryIds),
                new QFilter("costaccount", "=", costAccountId) }).forEach(row -> imported.add(row.getLong("matcollect")));
        List<DynamicObject> bills = new ArrayList<>(16);
        for (DynamicObject row : rows) {
            // A zero entry id marks a header row with no entry; it cannot be linked through
            // matcollect, so it is skipped.
            if (row.getLong("entryid") == 0L || imported.contains(row.getLong("entryid"))) {
                continue;
            }
            bills.add(buildBill(row, costAccountId, currencyId, periodId, amtPrecision, appNum));
        }
        if (bills.isEmpty()) {
            return 0;
        }
        // All bills are saved in one call. Their ids were assigned in buildBill, so they can be
        // collected below without reading them back.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        for (DynamicObject bill : bills) {
            // Only shared bills whose standard supplied a cost driver are queued; shared bills
            // without a standard stay unallocated.
            if (bill.get("costobject") == null && bill.get("costdriver") != null) {
                toAllocIds.add(bill.getLong("id"));
            }
        }
        return bills.size();
    }

    /**
     * Builds one unsaved bill from a collection row. The amount is qty × standard price, rounded
     * HALF_UP to amtPrecision. For example, qty 3 × price 2.125 at precision 2 gives 6.375, which
     * rounds to 6.38. A null qty counts as 0. A material with no cost info or no price gets amount
     * 0.
     */
    private static DynamicObject buildBill(DynamicObject row, Long costAccountId, Long currencyId, Long periodId, int amtPrecision, String appNum) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
        Long id = DBServiceHelper.genGlobalLongId();
        BigDecimal qty = row.getBigDecimal("qty") == null ? BigDecimal.ZERO : row.getBigDecimal("qty");
        Long matCostInfoId = getMatCostInfoId(row.getLong("material"));
        BigDecimal price = matCostInfoId == null ? null : MatCostHelper.getMatStdPrice(matCostInfoId);
        BigDecimal amount = price == null ? BigDecimal.ZERO : qty.multiply(price).setScale(amtPrecision, RoundingMode.HALF_UP);
        bill.set("id", id);
        // Appending the entry id keeps bill numbers distinct when one collection bill has several
        // entries.
        bill.set("billno", row.getString("billno") + "-" + row.getLong("entryid"));
        bill.set("billstatus", "A");
        bill.set("appnum", appNum);
        bill.set("org", row.getLong("org"));
        // Zero ids from the query become null so that optional references stay empty.
        bill.set("manuorg", row.getLong("manuorg") == 0L ? null : row.getLong("manuorg"));
        bill.set("costaccount", costAccountId);
        bill.set("currency", currencyId == null || currencyId == 0L ? null : currencyId);
        bill.set("period", periodId);
        bill.set("bizdate", row.getDate("bookdate"));
        bill.set("costcenter", row.getLong("costcenter"));
        bill.set("material", row.getLong("material"));
        bill.set("matversion", row.getLong("matversion") == 0L ? null : row.getLong("matversion"));
        bill.set("unit", row.getLong("unit") == 0L ? null : row.getLong("unit"));
        bill.set("baseunit", row.getLong("baseunit") == 0L ? null : row.getLong("baseunit"));
        bill.set("matcollect", row.getLong("entryid"));
        // Unlike the other optional references, a missing cost info is stored as 0 rather than
        // null.
        bill.set("matcostinfo", matCostInfoId == null ? 0L : matCostInfoId);
        bill.set("useqty", qty);
        bill.set("useamount", amount);
        long costObjectId = row.getLong("costobject");
        // With a cost object, the bill is direct consumption and is marked allocated at once. Its
        // single entry gives that object the whole quantity and amount with allocation value 1.
        // The price may be null here.
        if (costObjectId != 0L) {
            bill.set("costobject", costObjectId);
            bill.set("usetype", "2");
            bill.set("allocstatus", "1");
            bill.set("alloctype", "1");
            bill.set("allocatedate", new Date());
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("costobejctentry", costObjectId);
            entry.set("allocvalue", BigDecimal.ONE);
            entry.set("qty", qty);
            entry.set("amount", amount);
            entry.set("price", price);
        } else {
            bill.set("usetype", "1");
            bill.set("allocstatus", "0");
            DynamicObject std = getMatAllocStd(row.getLong("org"), row.getLong("costcenter"), row.getLong("material"));
            if (std != null) {
                bill.set("matallocstd", std.getLong("id"));
                bill.set("costdriver", std.getLong("costdriver"));
            }
        }
        return bill;
    }

    /**
     * 成本中心已审核的材料分配标准中物料（或没有指定物料）对应的行：id 为来源标准，costdriver 为分配标准
     */
    static DynamicObject getMatAllocStd(long orgId, long costCenterId, long materialId) {
        DynamicObjectCollection stds = QueryServiceHelper.query("sca_matallocstd",
                "id,allocentry.material material,allocentry.costdriver costdriver",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("billstatus", "=", "C"),
                        new QFilter("allocentry.costcenter", "=", costCenterId) });
        DynamicObject anyMaterial = null;
        for (DynamicObject std : stds) {
            // Rows with no cost driver cannot allocate anything, so they are never returned.
            if (std.getLong("costdriver") == 0L) {
                continue;
            }
            // An exact material match wins at once, ahead of any blank-material row seen earlier.
            // For example, with rows (blank, driver 5) and (M7, driver 9), material M7 returns the
            // M7 row and material M8 returns the blank row.
            if (std.getLong("material") == materialId) {
                return std;
            }
            // Only the first blank-material row met is kept as the fallback; the query sets no
            // sort order.
            if (std.getLong("material") == 0L && anyMaterial == null) {
                anyMaterial = std;
            }
        }
        // Null when the cost center has neither a matching row nor a blank-material row with a
        // driver.
        return anyMaterial;
    }

    /**
     * Returns the id of a cost info row for the material, or null when there is none.
     */
    private static Long getMatCostInfoId(long materialId) {
        DynamicObject info = QueryServiceHelper.queryOne("cad_matcostinfo", "id", new QFilter[] { new QFilter("material", "=", materialId) });
        return info == null ? null : info.getLong("id");
    }

    /**
     * Going through String accepts Integer, Long or numeric text alike; non-numeric text throws
     * NumberFormatException.
     */
    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(String.valueOf(value));
    }
}
