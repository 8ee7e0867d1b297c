/*
 * check fills accountOrgs, walks the configuration entries in their stored order and runs each
 * enabled item through runCheckItem. It then counts an item with findings either as a tip or as a
 * failure. With a report id it appends one entry per item run and saves the report, then all
 * details in one batch. Each finding is an Object[] of org, account, material and text; the same
 * array drives both the failed-org set and the detail rows. The count getters only hold values
 * after check has run.
 */
package kd.macc.sca.algox.costrec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 成本还原合法性检查：逐项执行检查配置（checkConfigId）中启用的检查项，范围为参与还原的成本账簿（主账簿和关联账簿）及其核算组织的本期数据。
 * 检查报告（sca_reductreport）每个检查项一行分录；有发现的检查项另有一张检查明细（sca_reductcheckdetail，id 与分录id相同），
 * 逐条列出组织、成本账簿、物料和说明。本期成本计算结果的发现为不合法，所在组织检查失败；
 * 半成品成本构成（勾选检查物料时执行）的发现为提示，不影响还原。
 */
public class CostReductChecker {

    /** 分录状态：通过、不通过、提示 */
    private static final String STATUS_PASS = "4";

    private static final String STATUS_NOPASS = "3";

    /**
     * Only the half-product item can end in this status. Every other item with findings gets
     * STATUS_NOPASS.
     */
    private static final String STATUS_TIP = "7";

    private final CostRecoveryParams params;

    /** 成本账簿 → 核算组织，主账簿在前 */
    private final Map<Long, Long> accountOrgs = new LinkedHashMap<>(8);

    /**
     * Holds the orgs named in findings of non-tip items. Because it is a set, an org that fails
     * several items is counted once.
     */
    private final Set<Long> failOrgIds = new HashSet<>(8);

    private int failCount;

    private int tipCount;

    public CostReductChecker(CostRecoveryParams params) {
        this.params = params;
    }

    /**
     * 执行检查；检查报告id不为空时写入检查报告的分录和检查明细
     */
    public void check(Long checkReportId) {
        // This must come first, because calcResult and getSucOrgCount read accountOrgs.
        loadAccountOrgs();
        // No config id gives an empty item list, so nothing is checked and every count stays zero.
        DynamicObject config = params.getCheckConfigId() == null ? null
                : BusinessDataServiceHelper.loadSingle(params.getCheckConfigId(), "sca_checkconfig");
        DynamicObject report = checkReportId == null ? null : BusinessDataServiceHelper.loadSingle(checkReportId, "sca_reductreport");
        List<DynamicObject> details = new ArrayList<>(4);
        DynamicObjectCollection items = config == null ? new DynamicObjectCollection() : config.getDynamicObjectCollection("entryentity");
        for (DynamicObject configEntry : items) {
            DynamicObject checkItem = configEntry.getDynamicObject("checkitem");
            // Items that are missing or have enable "0" are skipped entirely: they get no report
            // entry and no count.
            if (checkItem == null || "0".equals(checkItem.getString("enable"))) {
                continue;
            }
            Long itemId = checkItem.getLong("id");
            boolean tip = FactCostReductCalcCheck.HALFPRDCOST.equals(itemId);
            // The half-product item runs only when checkMaterial is Boolean.TRUE. Null counts as
            // not ticked.
            if (tip && !Boolean.TRUE.equals(params.getCheckMaterial())) {
                continue;
            }
            List<Object[]> findings = runCheckItem(itemId);
            // An item with findings counts as a tip or as a failure, never both. An item without
            // findings adds to neither count.
            if (!findings.isEmpty() && tip) {
                tipCount++;
            } else if (!findings.isEmpty()) {
                failCount++;
                // finding[0] is the org of each finding, so the main org and related orgs can fail
                // separately.
                findings.forEach(finding -> failOrgIds.add((Long) finding[0]));
            }
            if (report != null) {
                DynamicObject entry = report.getDynamicObjectCollection("entryentity").addNew();
                // The id is generated here, before saving, because buildDetail reuses it as the
                // detail bill's id to link the two records.
                Long entryId = DBServiceHelper.genGlobalLongId();
                entry.set("id", entryId);
                entry.set("checkitem", itemId);
                entry.set("checkstatus", findings.isEmpty() ? STATUS_PASS : (tip ? STATUS_TIP : STATUS_NOPASS));
                entry.set("errorcount", findings.size());
                entry.set("subparam", findings.isEmpty() ? ResManager.loadKDString("检查通过。", "CostReductChecker_0", "macc-sca-algox")
                        : String.format(ResManager.loadKDString("%1$s：%2$s条。", "CostReductChecker_1", "macc-sca-algox"),
                                checkItem.getString("name"), findings.size()));
                if (!findings.isEmpty()) {
                    details.add(buildDetail(entryId, checkReportId, checkItem, findings));
                }
            }
        }
        if (report != null) {
            // With a null report id nothing is written, even when items have findings, but the
            // counts are still kept.
            SaveServiceHelper.save(new DynamicObject[] { report });
        }
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
    }

    /** 有不合法发现的检查项数 */
    public int getFailCount() {
        return failCount;
    }

    /** 只有提示的检查项数 */
    public int getTipCount() {
        return tipCount;
    }

    public int getFailOrgCount() {
        return failOrgIds.size();
    }

    public int getSucOrgCount() {
        // This is the number of distinct orgs in scope minus the failed orgs: three accounts on
        // two orgs with one failed org gives 1.
        return new HashSet<>(accountOrgs.values()).size() - failOrgIds.size();
    }

    /**
     * 主账簿在前；关联账簿的核算组织取账簿的核算组织
     */
    private void loadAccountOrgs() {
        // The main account goes in first so it leads the LinkedHashMap, and its org comes from
        // params rather than from cal_bd_costaccount.
        accountOrgs.put(params.getCostAccountId(), params.getCalOrgId());
        Set<Long> relaAccounts = new LinkedHashSet<>(8);
        if (params.getRelationCostAccountIds() != null) {
            relaAccounts.addAll(params.getRelationCostAccountIds());
        }
        // Removing the main account keeps it from being put again with the org read from its
        // account record.
        relaAccounts.remove(params.getCostAccountId());
        if (relaAccounts.isEmpty()) {
            return;
        }
        // Related accounts not found in cal_bd_costaccount stay out of accountOrgs and are not
        // checked.
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,calorg", new QFilter[] { new QFilter("id", "in", relaAccounts) },
                "id")) {
            accountOrgs.put(account.getLong("id"), account.getLong("calorg"));
        }
    }

    /**
     * 执行一个检查项，返回发现的 [组织id, 成本账簿id, 物料id, 说明]
     */
    private List<Object[]> runCheckItem(Long checkItemId) {
        if (FactCostReductCalcCheck.CALCRESULT.equals(checkItemId)) {
            return calcResult();
        }
        if (FactCostReductCalcCheck.HALFPRDCOST.equals(checkItemId)) {
            return halfPrdCost();
        }
        // Any other enabled item yields one finding on the main org, so the item counts as failed
        // and the main org fails.
        List<Object[]> findings = new ArrayList<>(1);
        findings.add(new Object[] { params.getCalOrgId(), params.getCostAccountId(), 0L,
                ResManager.loadKDString("该检查项没有检查规则。", "CostReductChecker_2", "macc-sca-algox") });
        return findings;
    }

    /**
     * 每个成本账簿本期都有成本计算结果（主账簿按生产组织计算时为该生产组织的成本对象）
     */
    private List<Object[]> calcResult() {
        List<Object[]> findings = new ArrayList<>(4);
        String tip = ResManager.loadKDString("成本账簿%s本期没有成本计算结果，不能进行成本还原计算。", "CostReductChecker_3", "macc-sca-algox");
        for (Map.Entry<Long, Long> accountOrg : accountOrgs.entrySet()) {
            QFilter filter = getFilter(accountOrg.getValue(), accountOrg.getKey());
            // The manufacturing-org filter applies only to the main account. Related accounts are
            // checked across all their cost objects.
            if (accountOrg.getKey().equals(params.getCostAccountId()) && !CadEmptyUtils.isEmpty(params.getManuOrgId())) {
                filter.and(new QFilter("costobject.manuorg", "=", params.getManuOrgId()));
            }
            // A single result row in the period is enough for the account to pass.
            if (!QueryServiceHelper.exists("sca_calcresult", new QFilter[] { filter })) {
                DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "name",
                        new QFilter[] { new QFilter("id", "=", accountOrg.getKey()) });
                findings.add(new Object[] { accountOrg.getValue(), accountOrg.getKey(), 0L,
                        String.format(tip, account == null ? accountOrg.getKey() : account.getString("name")) });
            }
        }
        return findings;
    }

    /**
     * 主账簿本期完工成本耗用的自制半成品（本组织有以其为产品的成本对象），本期没有完工成本也没有已审核的半成品结构时不能继续分解
     */
    private List<Object[]> halfPrdCost() {
        QFilter filter = getFilter(params.getCalOrgId(), params.getCostAccountId());
        if (!CadEmptyUtils.isEmpty(params.getManuOrgId())) {
            filter.and(new QFilter("costobject.manuorg", "=", params.getManuOrgId()));
        }
        Set<Long> products = new HashSet<>(16);
        Map<Long, String> used = new LinkedHashMap<>(16);
        // products collects the finished products of the main account's period results. used
        // collects the materials consumed with a nonzero completed amount in datatype 2 rows,
        // keeping the name of the last row read.
        for (DynamicObject row : QueryServiceHelper.query("sca_calcresult", "costobject.material product,entryentity.datatype datatype,"
                + "entryentity.material material,entryentity.material.name matname,entryentity.pdcompanount pdcompanount",
                new QFilter[] { filter }, null)) {
            products.add(row.getLong("product"));
            if ("2".equals(row.getString("datatype")) && row.getLong("material") != 0L && row.getBigDecimal("pdcompanount") != null
                    && row.getBigDecimal("pdcompanount").signum() != 0) {
                used.put(row.getLong("material"), row.getString("matname"));
            }
        }
        // Materials finished in this period are dropped, since their own period cost can supply
        // the breakdown: used {A, B} with products {A} leaves {B}.
        used.keySet().removeAll(products);
        List<Object[]> findings = new ArrayList<>(4);
        if (used.isEmpty()) {
            return findings;
        }
        Set<Long> made = new HashSet<>(16);
        // made holds the remaining materials that have a cost object in the calculation org.
        QueryServiceHelper.query("cad_costobject", "material",
                new QFilter[] { new QFilter("org", "=", params.getCalOrgId()), new QFilter("material", "in", used.keySet()) })
                .forEach(row -> made.add(row.getLong("material")));
        Set<Long> withStructure = new HashSet<>(16);
        // withStructure holds the remaining materials that have a half-product structure with
        // billstatus C for the main org and account.
        QueryServiceHelper.query("sca_halfprdstructure", "material", new QFilter[] { new QFilter("org", "=", params.getCalOrgId()),
                new QFilter("costaccount", "=", params.getCostAccountId()), new QFilter("material", "in", used.keySet()),
                new QFilter("billstatus", "=", "C") }).forEach(row -> withStructure.add(row.getLong("material")));
        String tip = ResManager.loadKDString("半成品%s本期没有完工成本，也没有已审核的半成品结构，按耗用金额还原，不再分解。", "CostReductChecker_4",
                "macc-sca-algox");
        for (Map.Entry<Long, String> material : used.entrySet()) {
            // Only materials that are made here and have no structure are reported. A material
            // without a cost object in the org gives no finding.
            if (made.contains(material.getKey()) && !withStructure.contains(material.getKey())) {
                findings.add(new Object[] { params.getCalOrgId(), params.getCostAccountId(), material.getKey(),
                        String.format(tip, material.getValue()) });
            }
        }
        return findings;
    }

    private QFilter getFilter(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("costaccount", "=", costAccountId));
        // The period comes from params for every account, related ones included.
        filter.and(new QFilter("period", "=", params.getPeriodId()));
        return filter;
    }

    private static DynamicObject buildDetail(Long entryId, Long checkReportId, DynamicObject checkItem, List<Object[]> findings) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("sca_reductcheckdetail");
        // The detail id equals the report entry id, which ties the detail to its report entry.
        detail.set("id", entryId);
        detail.set("checkreport", checkReportId);
        detail.set("checkitem", checkItem.getLong("id"));
        detail.set("checkname", checkItem.getString("name"));
        DynamicObjectCollection rows = detail.getDynamicObjectCollection("entryentity");
        for (Object[] finding : findings) {
            DynamicObject row = rows.addNew();
            row.set("org", finding[0]);
            row.set("costaccount", finding[1]);
            row.set("material", finding[2]);
            row.set("description", finding[3]);
        }
        return detail;
    }
}
