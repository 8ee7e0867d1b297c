/*
 * Generates production cost difference transfer bills (sca_prodiffbill) from a list view when the
 * user clicks the tblcarrydiff toolbar item. Filter initialisation and search clicks keep the
 * chosen accounting org and cost account in the page cache under orgId and costaccountId, and
 * dealDiff reads them back to decide what to process. dealDiff loads the current periods, cost
 * centers, existing transfer bills and difference rules once. It passes them first to
 * dealUnAborbDiff for unabsorbed differences and then to dealFinishDiff for finished-product
 * differences. Each builds one bill per org, cost account, period and cost center group, deletes
 * the earlier bills it replaces, and saves the new ones. For the PRODINPUTAMT rule, the rate per
 * material is derived from a stock ledger built out of cost records, cost adjustments and opening
 * balances.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * List plugin whose only persistent state between events is the page cache (orgId, costaccountId)
 * and the saved filter init arguments; every database write happens inside dealDiff.
 */
public class ProductDiffTransferListPlugin extends AbstractListPlugin {

    /**
     * Log service handed to WriteLogUtils after a transfer run, so one operation log entry is
     * written per click.
     */
    private ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
    /**
     * Holds the arguments of the last non-lookup filterContainerInit call so that
     * filterContainerSearchClick can re-run the initialisation and reload the cost account combo
     * after the org changes; it stays null in lookup mode.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * Registers the tblcarrydiff toolbar item so that beforeItemClick and itemClick receive its
     * clicks.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[] { "tblcarrydiff" });
    }

    /**
     * Forces every bill opened from this list into view status, so generated transfer bills cannot
     * be edited from here.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.getParameter().setStatus(OperationStatus.VIEW);
    }

    /**
     * Guards the transfer button: without a cached orgId the click is cancelled and a message asks
     * the user to confirm the accounting org, so dealDiff is never reached from the toolbar
     * without an org.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "tblcarrydiff":
                String orgId = getPageCache().get("orgId");
                if (StringUtils.isEmpty(orgId)) {
                    getView().showMessage(ResManager.loadKDString("请确认核算组织", "ProductDiffTransferListPlugin_0", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                }
                break;
        }
    }

    /**
     * Runs the transfer only after beforeItemClick has let the click through; dealDiff still
     * re-checks the cached org itself.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "tblcarrydiff":
                dealDiff();
                break;
        }
    }

    /**
     * Sorts the list by period name, cost account name, cost center name and bill number.
     */
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("period.name,costaccount.name,costcenter.name,billno asc");
    }

    /**
     * Returns the list's entity name, which OrgHelper uses to look up the accounting orgs that may
     * use this list.
     */
    protected String getBillEntityId() {
        return ((IListView)getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * Fills the org and cost account combos of the common filter and seeds the page cache with
     * their defaults; in lookup mode nothing is changed and the args are not stored.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        if (listShowParameter.isLookUp())
            return;
        this.filterContainerInitArgs = args;
        // Accounting orgs available to this entity and app; with none the combos are left
        // untouched and orgId is not cached.
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(),
                getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(acctOrgs))
            return;
        // The cached org wins when present, so re-running this method after a search keeps the org
        // the user picked.
        String orgId = getPageCache().get("orgId");
        if (orgId == null ||
                "".equals(orgId)) {
            // With no cached org, the login org becomes the default if checkOrgFunction accepts it
            // with function "10"; otherwise the first org in the combo list is used, and the
            // choice is cached.
            Long currAcctOrg = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
            if (isAccounting) {
                orgId = currAcctOrg + "";
            } else {
                ComboItem comboItem = acctOrgs.get(0);
                orgId = comboItem.getValue();
            }
            getPageCache().put("orgId", orgId);
        }
        // Cost account items for the chosen org; an empty orgId string is turned into 0 instead of
        // failing in Long.parseLong.
        List<ComboItem> costaccountItems = StartCostHelper.getCostAccountItems(
                Long.valueOf(StringUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId)),
                AppIdHelper.getCurAppNum(getView()));
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            switch (fieldName) {
                // Replaces the org combo items with the accounting orgs and preselects the cached
                // or default org.
                case "org.id":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(acctOrgs);
                    commonFilterColumn.setDefaultValue(orgId);
                    break;
                // Replaces the cost account combo with the accounts of the current org; when at
                // least one exists the first is preselected and cached as costaccountId,
                // overwriting any earlier value.
                case "costaccount.name":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(costaccountItems);
                    if (costaccountItems != null &&
                            costaccountItems.size() > 0) {
                        commonFilterColumn.setDefaultValue(costaccountItems.get(0).getValue());
                        getPageCache().put("costaccountId",
                                costaccountItems.get(0).getValue());
                    }
                    break;
            }
        }
    }

    /**
     * Copies the user's filter choices into the page cache so that dealDiff, which does not read
     * the list filter, works on the same org and cost account.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only the custom filter section is read; without it the cache is left as it was.
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty())
            return;
        String orgId = "";
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> filter = customfilter.get(i);
            List<Object> listFieldName = filter.get("FieldName");
            List<Object> listValue = filter.get("Value");
            // Filters with no value are skipped, so clearing a combo leaves the previous cached
            // value in place.
            if (CadEmptyUtils.isEmpty(listValue))
                continue;
            for (int j = 0; j < listFieldName.size(); j++) {
                String fieldName = (String)listFieldName.get(j);
                switch (fieldName) {
                    // A new org clears costaccountId and re-runs filterContainerInit with the
                    // stored args; that reloads the cost account combo and, if the org has
                    // accounts, caches its first account again.
                    case "org.id":
                        orgId = (String)listValue.get(j);
                        getPageCache().put("orgId", orgId);
                        getPageCache().put("costaccountId", "");
                        filterContainerInit(this.filterContainerInitArgs);
                        break;
                    // The search reports the cost account as costaccount.id, while the combo is
                    // keyed costaccount.name during initialisation; only the id form is cached
                    // here.
                    case "costaccount.id":
                        String costaccountId = (String)listValue.get(j);
                        getPageCache().put("costaccountId", costaccountId);
                        break;
                }
            }
        }
    }

    /**
     * Runs the whole transfer for the cached org and ends with a log entry, a success notification
     * and a list refresh.
     */
    private void dealDiff() {
        String org = getPageCache().get("orgId");
        if (StringUtils.isEmpty(org))
            return;
        Long orgId = Long.valueOf(org);
        Set<Long> costAccountIds = new HashSet<>();
        String costAccountId = getPageCache().get("costaccountId");
        // An empty costaccountId means all cost accounts of the org that have standard cost
        // enabled; with none found, the method returns silently without logging or notifying.
        if (StringUtils.isEmpty(costAccountId)) {
            costAccountIds = getCostAccount(orgId.longValue());
        } else {
            costAccountIds.add(Long.valueOf(costAccountId));
        }
        if (costAccountIds.size() == 0)
            return;
        // The period set holds the current period of each cost account from the system control
        // entity; both transfer passes derive their preceding period ids from it.
        Set<Long> periodIds = getPeriod(orgId, costAccountIds);
        Set<Long> costCenterIds = getCostCenter(orgId);
        // The existing-bill map is read once, before either pass, so bills saved by
        // dealUnAborbDiff are not in the map that dealFinishDiff uses.
        Map<String, Long> proDiff = getExistsProDiffBill(orgId, costAccountIds, costCenterIds);
        // Keys have the form org@costcenter@carryoverbill@diffrule, for example
        // "100@0@UNABSORBDIFF@MANUAL" for an org-wide manual rule; a pass runs only if some rule
        // names its source bill type.
        Map<String, BigDecimal> allTransferRate = getDiffRule(orgId);
        if (isExistsTransferRate(allTransferRate.keySet(), "UNABSORBDIFF").booleanValue())
            dealUnAborbDiff(orgId, costAccountIds, periodIds, costCenterIds, proDiff, allTransferRate);
        if (isExistsTransferRate(allTransferRate.keySet(), "FINISHDIFFBILL").booleanValue())
            dealFinishDiff(orgId, costAccountIds, periodIds, costCenterIds, proDiff, allTransferRate);
        String opName = ResManager.loadResFormat(
                ResManager.loadKDString(
                        "结转差异", "ProductDiffTransferListPlugin_1", "macc-sca-form", new Object[0]),
                "ProductDiffTransferListPlugin_3", "macc-sca-form", new Object[0]);
        String opDescription = ResManager.loadResFormat(
                ResManager.loadKDString(
                        "生产成本差异结转单", "ProductDiffTransferListPlugin_2", "macc-sca-form", new Object[0]),
                "ProductDiffTransferListPlugin_7",
                "macc-sca-form", new Object[0]);
        // The log is written after both passes and before the notification, even when neither pass
        // found a rule and nothing was saved.
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opName, opDescription, "sca_prodiffbill", getModel());
        getView().showSuccessNotification(
                ResManager.loadKDString(
                        "结转差异操作已完成。", "ProductDiffTransferListPlugin_3", "macc-sca-form", new Object[0]));
        // The refresh shows newly saved bills and drops those deleted by the passes.
        getView().invokeOperation("refresh");
    }

    /**
     * Returns true as soon as one rule key has source in its third @-separated position, such as
     * "100@0@FINISHDIFFBILL@MANUAL" for source FINISHDIFFBILL.
     */
    private Boolean isExistsTransferRate(Set<String> keys, String source) {
        for (String key : keys) {
            String[] arr = key.split("@");
            if ((CadEmptyUtils.isEmpty(arr) && arr.length == 4) || !source.equals(arr[2]))
                continue;
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    /**
     * Collects the ids of the org's cost accounts that have standard cost enabled.
     */
    private Set<Long> getCostAccount(long orgId) {
        Set<Long> costAccountIds = new HashSet<>();
        QFilter accountorgQF = new QFilter("calorg", "=", Long.valueOf(orgId));
        QFilter enablestdtQF = new QFilter("enablestandardcost", "=", Boolean.valueOf(true));
        String orderby = "enablestandardcost DESC, number ASC";
        DynamicObjectCollection costAccount = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[] { accountorgQF, enablestdtQF },
                orderby);
        costAccount.forEach(p -> costAccountIds.add(Long.valueOf(p.getLong("id"))));
        return costAccountIds;
    }

    /**
     * Gathers the current period id of each requested cost account of the org into one set, so
     * several accounts in the same period give a single id.
     */
    private Set<Long> getPeriod(Long orgId, Set<Long> costAccountIds) {
        Set<Long> periodIds = new HashSet<>(16);
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "in", costAccountIds);
        DynamicObjectCollection sysCtrlEntity = QueryServiceHelper.query("cal_sysctrlentity",
                "id costaccountid,entry.currentperiod curperiod",
                new QFilter[] { qfOrg, qfCostAccount });
        for (DynamicObject sysCtrl : sysCtrlEntity)
            periodIds.add(Long.valueOf(sysCtrl.getLong("curperiod")));
        return periodIds;
    }

    /**
     * Maps "org@costaccount" to that account's current period id; both passes use it to stamp the
     * period on each new bill, and a missing key leaves the period null.
     */
    private Map<String, Long> getAllPeriod(Long orgId, Set<Long> costAccountIds) {
        Map<String, Long> periodIds = new HashMap<>();
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "in", costAccountIds);
        DynamicObjectCollection sysCtrlEntity = QueryServiceHelper.query("cal_sysctrlentity",
                "org,entry.costaccount costaccount,entry.currentperiod curperiod",
                new QFilter[] { qfOrg, qfCostAccount });
        for (DynamicObject sysCtrl : sysCtrlEntity)
            periodIds.put(sysCtrl.getString("org") + "@" + sysCtrl.getString("costaccount"),
                    Long.valueOf(sysCtrl.getLong("curperiod")));
        return periodIds;
    }

    /**
     * Cost centers of the accounting org whose org duty number is "4"; these restrict both the
     * source difference queries and the existing-bill lookup.
     */
    private Set<Long> getCostCenter(Long orgId) {
        Set<Long> costCenterIds = new HashSet<>();
        QFilter qfAccountOrg = new QFilter("accountorg", "=", orgId);
        QFilter QForgDuty = new QFilter("orgduty.number", "=", "4");
        DynamicObjectCollection costCenter = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[] { qfAccountOrg, QForgDuty });
        costCenter.forEach(p -> costCenterIds.add(Long.valueOf(p.getLong("id"))));
        return costCenterIds;
    }

    /**
     * Builds the rate map from sca_diffrule; one rule whose carryoverbill holds several
     * comma-separated values produces one key per value, all with the same rate.
     */
    private Map<String, BigDecimal> getDiffRule(Long orgId) {
        Map<String, BigDecimal> diffRate = new HashMap<>();
        QFilter qfOrg = new QFilter("org", "=", orgId);
        DynamicObjectCollection diffRule = QueryServiceHelper.query("sca_diffrule",
                "org,costcenter,carryoverbill,diffrule,rate", new QFilter[] { qfOrg });
        for (DynamicObject rule : diffRule) {
            String carryoverbill = rule.getString("carryoverbill");
            // Rules with no carry-over bill, and empty parts left by double commas, add no keys.
            if (StringUtils.isEmpty(carryoverbill))
                continue;
            String[] bills = carryoverbill.split(",");
            for (String bill : bills) {
                if (StringUtils.isEmpty(bill))
                    continue;
                // A later rule with the same org, cost center, bill and rule overwrites an earlier
                // one's rate.
                diffRate.put(rule.getString("org") + "@" + rule.getString("costcenter") + "@" + bill + "@" + rule.getString("diffrule"),
                        rule.getBigDecimal("rate"));
            }
        }
        return diffRate;
    }

    /**
     * Turns each current period id into the id the code treats as the preceding period by
     * subtracting 10, for example 2024 into 2014; no lookup checks that such a period exists.
     */
    private Set<Long> getPrePeriodIds(Set<Long> periodIds) {
        Set<Long> prePeriodIds = new HashSet<>(16);
        for (Long id : periodIds)
            prePeriodIds.add(Long.valueOf(id.longValue() - 10L));
        return prePeriodIds;
    }

    /**
     * Reads the entries of transfer bills from the given periods, with sourcebill "1" for
     * unabsorbed and "0" for finished differences, giving each entry's cumulative rate and ending
     * amount.
     */
    private DynamicObjectCollection getPreProductDiff(Long orgId, Set<Long> costAccountIds, Set<Long> periodIds, Set<Long> costCenterIds,
                                                      String sourcebill) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("costaccount", "in", costAccountIds));
        filters.add(new QFilter("period", "in", periodIds));
        filters.add(new QFilter("costcenter", "in", costCenterIds));
        filters.add(new QFilter("sourcebill", "=", sourcebill));
        String selectFields = "org,costaccount,period,costcenter,entryentity.entrysourcebill entrysourcebill,entryentity.subelement subelement,entryentity.sumrate sumrate,entryentity.entryendamt entryendamt";
        return QueryServiceHelper.query("sca_prodiffbill", selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * Scans all previous-bill rows for one whose org, cost account, period, cost center, source
     * bill and sub-element strings, concatenated without separators, equal key. If several rows
     * match, the last one wins. If none match, the map is empty and callers fall back to zero.
     */
    private Map<String, BigDecimal> getPreProductTransfer(DynamicObjectCollection unAborbDiff, String key) {
        Map<String, BigDecimal> preDiff = new HashMap<>();
        for (DynamicObject diff : unAborbDiff) {
            String diffKey = diff.getString("org") + diff.getString("costaccount") + diff.getString("period") + diff
                    .getString("costcenter") + diff
                    .getString("entrysourcebill") + diff.getString("subelement");
            if (key.equals(diffKey)) {
                preDiff.put("sumrate", diff.getBigDecimal("sumrate"));
                preDiff.put("entryendamt", diff.getBigDecimal("entryendamt"));
            }
        }
        return preDiff;
    }

    /**
     * Creates sourcebill "1" transfer bills from sca_unabsorbdiff rows, one per org, cost account,
     * period and cost center group, using only MANUAL rates.
     */
    private void dealUnAborbDiff(Long orgId, Set<Long> costAccountIds, Set<Long> periodIds, Set<Long> costCenterIds,

            Map<String, Long> proDiff, Map<String, BigDecimal> allTransferRate) {
        String algoKey = "ProductDiffTransferListPlugin.getData";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("costaccount", "in", costAccountIds));
        filters.add(new QFilter("costcenter", "in", costCenterIds));
        String selectFields = "billno,org,costaccount,period,costcenter,difftype,entryentity.element element,entryentity.subelement subelement,entryentity.amount amount";
        // No period filter is applied, so difference rows of every period take part; only rows
        // whose period equals the current period count as the current difference.
        DataSet unAborbDiff = QueryServiceHelper.queryDataSet(algoKey + 1, "sca_unabsorbdiff", selectFields,
                filters.toArray(new QFilter[0]), null);
        Set<Long> prePeriodIds = getPrePeriodIds(periodIds);
        // Previous transfer entries supply the starting balance and the rate already carried for
        // each source bill and sub-element.
        DynamicObjectCollection preProductTransfer = getPreProductDiff(orgId, costAccountIds, prePeriodIds, costCenterIds, "1");
        List<DynamicObject> needSaveProDiffBill = new ArrayList<>();

        Map<String, Long> costAccountPeriod = getAllPeriod(orgId, costAccountIds);

        Map<String, DataSet> groupUnAborbDiff = initGroupDiffBill(unAborbDiff);
        Set<Long> needDeleteProDiff = new HashSet<>();

        // Group keys come from initGroupDiffBill as org@costaccount@period@costcenter, so info[2]
        // is the source rows' period, not the bill's period.
        for (Map.Entry<String, DataSet> entryForSet : groupUnAborbDiff.entrySet()) {
            String[] info = entryForSet.getKey().split("@");
            if (info.length != 4)
                continue;
            DataSet curEntryData = entryForSet.getValue();
            if (curEntryData == null)
                continue;
            DynamicObject proDiffBill = BusinessDataServiceHelper.newDynamicObject("sca_prodiffbill");
            // The code rule is fetched with a separate blank object; when no rule exists, the
            // group key itself becomes the bill number.
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("sca_prodiffbill",
                    BusinessDataServiceHelper.newDynamicObject("sca_prodiffbill"), "");
            proDiffBill.set("billno", (codeRuleInfo != null) ? CodeRuleServiceHelper.getNumber(codeRuleInfo, proDiffBill) : entryForSet.getKey());

            proDiffBill.set("org", info[0]);
            proDiffBill.set("costaccount", info[1]);

            String periodKey = info[0] + "@" + info[1];
            Long periodId = costAccountPeriod.get(periodKey);
            proDiffBill.set("period", periodId);

            proDiffBill.set("costcenter", info[3]);
            proDiffBill.set("sourcebill", "1");
            proDiffBill.set("diffrule", "MANUAL");
            // New bills are saved with billstatus "C" and diffrule MANUAL.
            proDiffBill.set("billstatus", "C");
            proDiffBill.set("creator", RequestContext.get().getUserId());
            proDiffBill.set("createtime", TimeServiceHelper.now());
            BigDecimal startamt = BigDecimal.ZERO;
            BigDecimal curdiffamt = BigDecimal.ZERO;
            BigDecimal curcarryamt = BigDecimal.ZERO;
            BigDecimal endamt = BigDecimal.ZERO;
            // A rate for the bill's own cost center takes precedence over the org-wide rule stored
            // with cost center 0; with neither, the group produces no bill at all.
            String carryRateKey = info[0] + "@" + info[3] + "@UNABSORBDIFF@MANUAL";

            BigDecimal carryrate = (allTransferRate.get(carryRateKey) != null) ? allTransferRate.get(carryRateKey)
                    : allTransferRate.get(info[0] + "@0@UNABSORBDIFF@MANUAL");
            if (carryrate == null)
                continue;
            DynamicObjectCollection entryCollection = proDiffBill.getDynamicObjectCollection("entryentity");

            Iterator<Row> it = curEntryData.iterator();
            StringBuilder sg = new StringBuilder();
            while (it.hasNext()) {
                Row row = it.next();
                // Rebuilds the existing-bill key period@org@costaccount@costcenter@1@billno, using
                // the current period, to match getExistsProDiffBill.
                sg = new StringBuilder();

                sg.append(String.valueOf(periodId));
                sg.append('@');
                sg.append(info[0]);
                sg.append('@');
                sg.append(info[1]);
                sg.append('@');
                sg.append(info[3]);
                sg.append('@');
                sg.append('1');
                sg.append('@');
                sg.append(row.getString("billno"));

                Long val = proDiff.get(sg.toString());
                // Value 0 means the existing bill already has a voucher, so this source bill is
                // skipped; a positive id schedules the whole existing bill for deletion and the
                // entry is rebuilt.
                if (val != null) {
                    if (val.longValue() == 0L)
                        continue;
                    if (val.longValue() > 0L)
                        needDeleteProDiff.add(val);
                }
                DynamicObject entry = entryCollection.addNew();
                entry.set("entrysourcebill", row.getString("billno"));
                entry.set("carryrate", carryrate);
                String preDiffKey = info[0] + info[1] + info[2] + info[3] + row.getString("billno") + row
                        .getString("subelement");
                Map<String, BigDecimal> preDiffTransfer = getPreProductTransfer(preProductTransfer, preDiffKey);
                BigDecimal preSumRate = (preDiffTransfer.get("sumrate") == null) ? BigDecimal.ZERO : preDiffTransfer.get("sumrate");
                BigDecimal preEntryEndAmt = (preDiffTransfer.get("entryendamt") == null) ? BigDecimal.ZERO : preDiffTransfer
                        .get("entryendamt");
                BigDecimal entrycurcarryamt = BigDecimal.ZERO;
                BigDecimal oneRate = new BigDecimal(1);
                // Caps the cumulative rate at 1: with a previous sum of 0.7, a rate of 0.5 and an
                // amount of 1000, the sum 1.2 exceeds 1, so exerate is 0.3, sumrate is 1 and the
                // carried amount is 300.
                if (preSumRate.add(carryrate).compareTo(oneRate) <= 0) {
                    entry.set("exerate", carryrate);
                    entry.set("sumrate", preSumRate.add(carryrate));
                    entrycurcarryamt = row.getBigDecimal("amount").multiply(carryrate);
                } else {
                    entry.set("exerate", oneRate.subtract(preSumRate));
                    entry.set("sumrate", oneRate);
                    entrycurcarryamt = oneRate.subtract(preSumRate).multiply(row.getBigDecimal("amount"));
                }
                entry.set("difftype", row.getString("difftype"));
                entry.set("element", row.getLong("element"));
                entry.set("subelement", row.getLong("subelement"));
                entry.set("entrystartamt", preEntryEndAmt);
                startamt = startamt.add(preEntryEndAmt);
                // A row from an earlier period adds no current difference but is still carried at
                // the rate, so its carried amount lowers the balance brought forward.
                BigDecimal entrycurdiffamt = periodId.equals(row.getLong("period")) ? row.getBigDecimal("amount") : BigDecimal.ZERO;

                entry.set("entrycurdiffamt", entrycurdiffamt);
                curdiffamt = curdiffamt.add(entrycurdiffamt);
                entry.set("entrycurcarryamt", entrycurcarryamt);
                curcarryamt = curcarryamt.add(entrycurcarryamt);
                // Ending balance is start plus current difference minus carried amount; for
                // example 200 + 1000 - 300 = 900, and the bill totals are sums of these entry
                // values.
                BigDecimal entryendamt = preEntryEndAmt.add(entrycurdiffamt).subtract(entrycurcarryamt);
                entry.set("entryendamt", entryendamt);
                endamt = endamt.add(entryendamt);
            }
            proDiffBill.set("startamt", startamt);
            proDiffBill.set("curdiffamt", curdiffamt);
            proDiffBill.set("curcarryamt", curcarryamt);
            proDiffBill.set("endamt", endamt);
            // Bills whose rows were all skipped are not saved.
            if (entryCollection.size() > 0)
                needSaveProDiffBill.add(proDiffBill);
        }
        // Every grouped DataSet and the source DataSet are closed before any write.
        groupUnAborbDiff.values().forEach(DataSet::close);
        unAborbDiff.close();
        // Deletion runs before the save, so a replaced bill and its successor do not both remain
        // after the pass.
        if (needDeleteProDiff.size() > 0)
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_prodiffbill"), needDeleteProDiff.toArray(new Long[0]));
        if (needSaveProDiffBill.size() > 0)
            SaveServiceHelper.save(needSaveProDiffBill.<DynamicObject>toArray(new DynamicObject[0]));
    }

    /**
     * Creates sourcebill "0" transfer bills from sca_finishdiffbill rows, keeping cost object,
     * material, unit and auxiliary property on each entry, with MANUAL, PRODINPUTAMT or
     * MULTIINPUTAMT rates.
     */
    private void dealFinishDiff(Long orgId, Set<Long> costAccountIds, Set<Long> periodIds, Set<Long> costCenterIds,
                                Map<String, Long> proDiff, Map<String, BigDecimal> allTransferRate) {
        String algoKey = "ProductDiffTransferListPlugin.dealFinishDiff";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("costaccount", "in", costAccountIds));
        filters.add(new QFilter("costcenter", "in", costCenterIds));


        String selectFields = "billno,org,costaccount,period,costcenter,costobject,material,unit,auxpty,entryentity.difftype difftype,entryentity.element element,entryentity.subelement subelement,entryentity.amount amount";

        DataSet finishDiff = QueryServiceHelper.queryDataSet(algoKey + 1, "sca_finishdiffbill", selectFields,
                filters.toArray(new QFilter[0]), null);
        Set<Long> prePeriodIds = getPrePeriodIds(periodIds);
        DynamicObjectCollection preProductTransfer = getPreProductDiff(orgId, costAccountIds, prePeriodIds, costCenterIds, "0");
        // Materials are read from a copy so finishDiff can still be grouped afterwards; they limit
        // the stock ledger used for PRODINPUTAMT rates.
        Set<Long> materialIds = getMaterialIds(finishDiff.copy());


        // Rates keyed calorg@periodid@materialid, which match the org@period@material keys built
        // for each row below.
        Map<String, BigDecimal> productRate = getStockDetailData(orgId, costAccountIds, materialIds);

        List<DynamicObject> needSaveProDiffBill = new ArrayList<>();

        Map<String, Long> costAccountPeriod = getAllPeriod(orgId, costAccountIds);

        Map<String, DataSet> groupFinishDiff = initGroupDiffBill(finishDiff);
        Set<Long> needDeleteProDiff = new HashSet<>();

        for (Map.Entry<String, DataSet> entrySet : groupFinishDiff.entrySet()) {
            String[] info = entrySet.getKey().split("@");
            if (info.length != 4)
                continue;
            DataSet curEntryData = entrySet.getValue();
            if (curEntryData == null)
                continue;
            DynamicObject proDiffBill = BusinessDataServiceHelper.newDynamicObject("sca_prodiffbill");
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("sca_prodiffbill",
                    BusinessDataServiceHelper.newDynamicObject("sca_prodiffbill"), "");
            proDiffBill.set("billno", (codeRuleInfo != null) ? CodeRuleServiceHelper.getNumber(codeRuleInfo, proDiffBill)

                    : entrySet.getKey());

            proDiffBill.set("org", info[0]);
            proDiffBill.set("costaccount", info[1]);

            String periodKey = info[0] + "@" + info[1];
            Long periodId = costAccountPeriod.get(periodKey);
            proDiffBill.set("period", periodId);

            proDiffBill.set("costcenter", info[3]);
            proDiffBill.set("sourcebill", "0");
            proDiffBill.set("billstatus", "C");
            proDiffBill.set("creator", RequestContext.get().getUserId());
            proDiffBill.set("createtime", TimeServiceHelper.now());
            BigDecimal startamt = BigDecimal.ZERO;
            BigDecimal curdiffamt = BigDecimal.ZERO;
            BigDecimal curcarryamt = BigDecimal.ZERO;
            BigDecimal endamt = BigDecimal.ZERO;


            // Rule choice per group: a cost-center MANUAL rule, then an org-wide MANUAL rule, then
            // a MULTIINPUTAMT rule of either kind. With only MULTIINPUTAMT the rate stays zero, so
            // entries carry nothing and their whole amount stays in the ending balance.
            BigDecimal carryrate = BigDecimal.ZERO;
            String carryRateManual = info[0] + "@" + info[3] + "@FINISHDIFFBILL@MANUAL";
            String carryRateManualNoCenter = info[0] + "@0@FINISHDIFFBILL@MANUAL";
            String carryRateProduct = info[0] + "@" + info[3] + "@FINISHDIFFBILL@PRODINPUTAMT";
            String carryRateProductNoCenter = info[0] + "@0@FINISHDIFFBILL@PRODINPUTAMT";
            String carryRateMult = info[0] + "@" + info[3] + "@FINISHDIFFBILL@MULTIINPUTAMT";
            String carryRateMultNoCenter = info[0] + "@0@FINISHDIFFBILL@MULTIINPUTAMT";
            if (allTransferRate.containsKey(carryRateManual)) {
                proDiffBill.set("diffrule", "MANUAL");
                carryrate = allTransferRate.get(carryRateManual);
            } else if (allTransferRate.containsKey(carryRateManualNoCenter)) {
                proDiffBill.set("diffrule", "MANUAL");
                carryrate = allTransferRate.get(carryRateManualNoCenter);
            } else if (allTransferRate.containsKey(carryRateMult) || allTransferRate.containsKey(carryRateMultNoCenter)) {

                proDiffBill.set("diffrule", "MULTIINPUTAMT");
            }
            // Only a MANUAL rule whose rate value is null makes the rate null here, which skips
            // the group; an unmatched group continues with rate zero and no diffrule.
            if (carryrate == null)
                continue;
            DynamicObjectCollection entryCollection = proDiffBill.getDynamicObjectCollection("entryentity");
            Iterator<Row> it = curEntryData.iterator();
            StringBuilder sg = new StringBuilder();
            while (it.hasNext()) {
                Row row = it.next();
                sg = new StringBuilder();

                sg.append(String.valueOf(periodId));
                sg.append('@');
                sg.append(info[0]);
                sg.append('@');
                sg.append(info[1]);
                sg.append('@');
                sg.append(info[3]);
                sg.append('@');
                sg.append('0');
                sg.append('@');
                sg.append(row.getString("billno"));
                // Same existing-bill check as the unabsorbed pass, but with source flag 0 in the
                // key.
                Long val = proDiff.get(sg.toString());
                if (val != null) {
                    if (val.longValue() == 0L)
                        continue;
                    if (val.longValue() > 0L)
                        needDeleteProDiff.add(val);
                }
                // A PRODINPUTAMT rule for the cost center or the org replaces any rate chosen
                // above with the material's rate for the current period, and the rule name is set
                // on the bill.
                if (allTransferRate.containsKey(carryRateProduct) || allTransferRate.containsKey(carryRateProductNoCenter)) {

                    proDiffBill.set("diffrule", "PRODINPUTAMT");

                    String productKey = info[0] + "@" + periodId + "@" + row.getLong("material");
                    carryrate = productRate.get(productKey);
                }
                // A material with no stock-ledger rate is skipped for this row only, while the
                // other rows of the group still produce entries.
                if (carryrate == null)
                    continue;
                DynamicObject entry = entryCollection.addNew();
                entry.set("costobject", row.getLong("costobject"));
                entry.set("material", row.getLong("material"));
                entry.set("unit", row.getLong("unit"));
                entry.set("auxpty", row.getLong("auxpty"));
                entry.set("entrysourcebill", row.getString("billno"));
                entry.set("carryrate", carryrate);
                String preDiffKey = info[0] + info[1] + info[2] + info[3] + row.getString("billno") + row
                        .getString("subelement");
                Map<String, BigDecimal> preDiffTransfer = getPreProductTransfer(preProductTransfer, preDiffKey);
                BigDecimal preSumRate = (preDiffTransfer.get("sumrate") == null) ? BigDecimal.ZERO : preDiffTransfer.get("sumrate");
                BigDecimal preEntryEndAmt = (preDiffTransfer.get("entryendamt") == null) ? BigDecimal.ZERO : preDiffTransfer
                        .get("entryendamt");
                BigDecimal entrycurcarryamt = BigDecimal.ZERO;
                BigDecimal oneRate = new BigDecimal(1);
                // Same cap at a cumulative rate of 1 as in the unabsorbed pass; a PRODINPUTAMT
                // rate of 0.25 after a previous 0.9 gives exerate 0.1.
                if (preSumRate.add(carryrate).compareTo(oneRate) <= 0) {
                    entry.set("exerate", carryrate);
                    entry.set("sumrate", preSumRate.add(carryrate));
                    entrycurcarryamt = row.getBigDecimal("amount").multiply(carryrate);

                } else {

                    entry.set("exerate", oneRate.subtract(preSumRate));
                    entry.set("sumrate", oneRate);
                    entrycurcarryamt = oneRate.subtract(preSumRate).multiply(row.getBigDecimal("amount"));
                }
                entry.set("difftype", row.getString("difftype"));
                entry.set("element", row.getLong("element"));
                entry.set("subelement", row.getLong("subelement"));
                entry.set("entrystartamt", preEntryEndAmt);
                startamt = startamt.add(preEntryEndAmt);
                BigDecimal entrycurdiffamt = periodId.equals(row.getLong("period")) ? row.getBigDecimal("amount") : BigDecimal.ZERO;

                entry.set("entrycurdiffamt", entrycurdiffamt);
                curdiffamt = curdiffamt.add(entrycurdiffamt);
                entry.set("entrycurcarryamt", entrycurcarryamt);
                curcarryamt = curcarryamt.add(entrycurcarryamt);
                BigDecimal entryendamt = preEntryEndAmt.add(entrycurdiffamt).subtract(entrycurcarryamt);
                entry.set("entryendamt", entryendamt);
                endamt = endamt.add(entryendamt);
            }
            proDiffBill.set("startamt", startamt);
            proDiffBill.set("curdiffamt", curdiffamt);
            proDiffBill.set("curcarryamt", curcarryamt);
            proDiffBill.set("endamt", endamt);
            // As in the unabsorbed pass, only bills with entries are kept, all DataSets are
            // closed, and deletion precedes the save.
            if (entryCollection.size() > 0)
                needSaveProDiffBill.add(proDiffBill);
        }
        groupFinishDiff.values().forEach(DataSet::close);
        finishDiff.close();
        if (needDeleteProDiff.size() > 0)
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_prodiffbill"), needDeleteProDiff.toArray(new Long[0]));
        if (needSaveProDiffBill.size() > 0)
            SaveServiceHelper.save(needSaveProDiffBill.<DynamicObject>toArray(new DynamicObject[0]));
    }

    /**
     * Iterating consumes the DataSet, so callers pass a copy; a duplicate material id collapses in
     * the set.
     */
    private Set<Long> getMaterialIds(DataSet data) {
        Set<Long> materialIds = new HashSet<>();
        Iterator<Row> it = data.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            materialIds.add(row.getLong("material"));
        }
        return materialIds;
    }

    /**
     * Splits the difference rows into one filtered DataSet per org, cost account, period and cost
     * center combination. The distinct combinations are read from a copy, and each group filters a
     * fresh copy of diffBillData, leaving the source usable. The caller must close the returned
     * DataSets and diffBillData.
     */
    private Map<String, DataSet> initGroupDiffBill(DataSet diffBillData) {
        Map<String, DataSet> groupDiffBill = new HashMap<>();
        DataSet data = diffBillData.copy();
        DataSet groupData = data.executeSql("select org,costaccount,period,costcenter group by org,costaccount,period,costcenter");
        Iterator<Row> it = groupData.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            DataSet newGroupData = diffBillData.copy();
            // Long values of the group row are embedded in the filter expression, so the key
            // strings and the expression describe the same group.
            String exp = "org = " + row.getLong("org") + " and costaccount = " + row.getLong("costaccount") + " and period = " + row
                    .getLong("period")
                    + " and costcenter = " + row.getLong("costcenter");
            String key = row.getString("org") + "@" +
                    row.getString("costaccount") + "@" +
                    row.getString("period") + "@" + row
                    .getString("costcenter");
            DataSet newData = newGroupData.filter(exp);
            groupDiffBill.put(key, newData);
        }
        groupData.close();
        data.close();
        return groupDiffBill;
    }

    /**
     * Maps each entry of an existing transfer bill to its bill id, so one bill with several source
     * bills appears under several keys with the same id.
     */
    private Map<String, Long> getExistsProDiffBill(Long orgId, Set<Long> costAccountIds, Set<Long> costCenterIds) {
        Map<String, Long> existsProDiff = new HashMap<>();
        String algoKey = "ProductDiffTransferListPlugin.getExistsProDiffBill";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("costaccount", "in", costAccountIds));
        filters.add(new QFilter("costcenter", "in", costCenterIds));
        // vouchernum decides whether the entry's bill may be replaced.
        String selectField = "id,vouchernum,period,org,costaccount,costcenter,sourcebill,entryentity.entrysourcebill entrysourcebill";
        DataSet data = QueryServiceHelper.queryDataSet(algoKey, "sca_prodiffbill", selectField, filters.toArray(new QFilter[0]), null);
        Iterator<Row> it = data.iterator();
        StringBuilder sg = new StringBuilder();
        while (it.hasNext()) {
            Row row = it.next();
            sg = new StringBuilder();

            sg.append(row.getString("period"));
            sg.append('@');
            sg.append(row.getString("org"));
            sg.append('@');
            sg.append(row.getString("costaccount"));
            sg.append('@');
            sg.append(row.getString("costcenter"));
            sg.append('@');
            sg.append(row.getString("sourcebill"));
            sg.append('@');
            sg.append(row.getString("entrysourcebill"));
            // bills that already have a voucher are marked with 0 and must not be regenerated
            existsProDiff.put(sg.toString(), StringUtils.isEmpty(row.getString("vouchernum")) ? Long.valueOf(row.getLong("id")) : Long.valueOf(0L));
        }
        data.close();
        return existsProDiff;
    }

    /**
     * Derives a per-material outflow rate for each org and period from cost records, cost
     * adjustments and opening balances over the current and preceding periods.
     */
    private Map<String, BigDecimal> getStockDetailData(Long orgId, Set<Long> costAccountIds, Set<Long> materialIds) {
        Set<Long> periodIds = new HashSet<>();
        Map<String, Long> curPeriodIds = getAllPeriod(orgId, costAccountIds);
        curPeriodIds.values().forEach(p -> periodIds.add(p));
        Set<Long> prePeriodIds = getPrePeriodIds(periodIds);
        // Preceding periods are added so their ending balances are present for the preKey lookup
        // below.
        periodIds.addAll(prePeriodIds);
        DataSet dataSet = getCostRecordDataSet(costAccountIds, materialIds, periodIds);
        // Pipeline order matters: opening rows are tagged 0 before calPeriodEndDataSet sorts and
        // computes running balances, and period totals are added afterwards from those balances.
        dataSet = dataSet.union(getCostAdjustDataSet(costAccountIds, materialIds, periodIds));
        dataSet = unionPeriodBeginDataSet(dataSet, costAccountIds, materialIds, periodIds);
        dataSet = calPeriodEndDataSet(dataSet);
        dataSet = unionTotalDataSet(dataSet, costAccountIds, materialIds);
        dataSet = dataSet.select(getFinalSelects().split(","));


        // Ending amounts read from a copy so the main DataSet can still be iterated.
        Map<String, BigDecimal> prePeriodData = preBeginAmout(dataSet.copy());
        Map<String, BigDecimal> result = new HashMap<>();
        Iterator<Row> it = dataSet.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            // Rate = outflow / (previous period end + period inflow); for example 250 / (400 +
            // 600) = 0.2500000000 at 10 decimals, HALF_UP. A zero denominator gives rate 0 rather
            // than a division error.
            Long prePeriod = Long.valueOf(row.getLong("periodid") - 10L);
            String preKey = row.getString("calorg") + "@" + row.getString("materialid") + "@" + prePeriod;
            BigDecimal preEndData = prePeriodData.get(preKey) == null ? BigDecimal.ZERO : prePeriodData.get(preKey);
            BigDecimal curData = preEndData.add(row.getBigDecimal("periodinamount"));
            // Every ledger row writes to its key, so for a given org, period and material the last
            // row iterated sets the rate.
            result.put(row.getString("calorg") + "@" + row
                    .getString("periodid") + "@" + row

                    .getString("materialid"), BigDecimal.ZERO

                    .compareTo(curData) != 0 ? row
                    .getBigDecimal("periodoutamount").divide(curData, 10, RoundingMode.HALF_UP) : BigDecimal.ZERO);
        }
        return result;
    }

    /**
     * Maps calorg@materialid@periodid to periodendamount; later rows of the same key overwrite
     * earlier ones.
     */
    private Map<String, BigDecimal> preBeginAmout(DataSet data) {
        Map<String, BigDecimal> result = new HashMap<>();
        Iterator<Row> it = data.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            result.put(row.getString("calorg") + "@" + row.getString("materialid") + "@" + row.getString("periodid"), row
                    .getBigDecimal("periodendamount"));
        }
        return result;
    }

    /**
     * Final column list of the stock ledger; a period number of 99 is written as 0, and the year,
     * period and amount columns feed the rate calculation.
     */
    private String getFinalSelects() {
        StringBuilder select = new StringBuilder();
        select.append("calorg,periodid,year,case when period = 99 then 0 else period end as period,bizdate,audittime,");
        select.append("billno,calbilltype,billtype,");

        select.append("assist as assistproperty,projectnumber,");

        select.append("periodinamount,periodoutamount,periodendamount,");

        select.append("billid,bizentityobject,materialid");
        return select.toString();
    }

    /**
     * Adds one total row per org, period, year, period number and material, with summed inflow and
     * outflow. minP over ordercol_second and periodendamount gives the base to which inflow minus
     * outflow is added. Detail rows get ordercol_first 0 and totals 1.
     */
    private DataSet unionTotalDataSet(DataSet dataSet, Set<Long> costAccountIds, Set<Long> materialIds) {
        DataSet periodTotalDataSet = dataSet.copy()

                .groupBy(new String[] { "calorg", "periodid", "year", "period", "materialid" })

                .sum("periodinamount")

                .sum("periodoutamount")

                .minP("ordercol_second", "periodendamount").finish()

                .select(new String[] { "calorg", "periodid", "materialid", "year", "period", "periodinamount", "periodoutamount", "periodendamount+periodinamount-periodoutamount as periodendamount" })

                .select(getPeriodTotalFinalSelects().split(","));
        return dataSet.addField("0", "ordercol_first")
                .union(periodTotalDataSet.addField("1", "ordercol_second").addField("1", "ordercol_first"));
    }

    /**
     * Column list for the total rows, labelled with the loaded "period total" text as billtype and
     * with empty document fields.
     */
    private String getPeriodTotalFinalSelects() {
        String s = ResManager.loadKDString("本期合计", "ProductDiffTransferListPlugin_4", "macc-sca-form", new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append("calorg,periodid,year as year,period as period,null as bizdate,null as audittime,");
        select.append("null as billno,null as calbilltype,'");
        select.append(s);
        select.append("' as billtype,materialid,");
        select.append("null as assist,null as projectnumber,null as entryid,null as srcobject,");
        select.append("periodinamount as periodinamount,");
        select.append("periodoutamount as periodoutamount,");
        select.append("periodendamount as periodendamount,");
        select.append("0 as billid,null as bizentityobject");
        return select.toString();
    }

    private DataSet calPeriodEndDataSet(DataSet dataSet) {
        // Running balance: each row's end amount is the previous row's end of the same material
        // plus periodinamountbak minus periodoutamount. It depends on the sort order below.
        String[] selectFields = (getTempSelects() + ",case when PreRowValue(materialid) = materialid then PreRowValue(periodendamount) else 0 end + periodinamountbak - periodoutamount as periodendamount,billid,bizentityobject,ordercol_second")
                .split(",");

        // Rows are sorted by material first. Sorting by ordercol_second puts each period's
        // opening balance row (0) before its document rows (1). Bizdate and audittime then order
        // the documents.
        return dataSet.orderBy(new String[] { "materialid", "year", "period", "ordercol_second", "bizdate", "audittime" })
                .select(selectFields);
    }

    /**
     * Shared leading columns for the running-balance select; periodinamountbak is used in the
     * balance expression there but not kept in the output.
     */
    private String getTempSelects() {
        StringBuilder select = new StringBuilder();
        select.append("calorg,periodid,year,period,bizdate,audittime,");
        select.append("billno,calbilltype,billtype,materialid,");
        select.append("assist,projectnumber,entryid,srcobject,");
        select.append("periodinamount,periodoutamount");
        return select.toString();
    }

    /**
     * Opening balance rows are tagged ordercol_second 0 and document rows 1, which the sort in
     * calPeriodEndDataSet relies on.
     */
    private DataSet unionPeriodBeginDataSet(DataSet dataSet, Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> periodIds) {
        DataSet data = getPeriodBeginDataSet(costAccountIds, materialIds, periodIds)
                .addField("0", "ordercol_second");
        return dataSet.addField("1", "ordercol_second").union(data);
    }

    /**
     * Opening balances come from cal_balance rows with period 0 and are summed per org, period,
     * year, month and material; they are not filtered by periodIds.
     */
    private DataSet getPeriodBeginDataSet(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> periodIds) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(((Object) this).getClass().getName(), "cal_balance", "calorg,periodid,year,month,material as materialid,periodbeginqty,periodbeginactualcost", new QFilter[] {


                getPeriodBeginBalFilter(costAccountIds, materialIds) }, null)
                .groupBy(new String[] { "calorg", "periodid", "year", "month", "materialid" })
                .sum("periodbeginqty")
                .sum("periodbeginactualcost").finish();
        return dataSet.select(getPeriodBeginFinalSelects().split(","));
    }

    /**
     * Opening rows carry their cost only in periodinamountbak, so they start the running balance
     * without adding to the period's inflow. The columns follow the same order as the record and
     * adjustment selects.
     */
    private String getPeriodBeginFinalSelects() {
        String s = ResManager.loadKDString("期初余额", "ProductDiffTransferListPlugin_5", "macc-sca-form", new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append("calorg,periodid,year as year,month as period,null as bizdate,null as audittime,");
        select.append("null as billno,null as calbilltype,'");
        select.append(s);
        select.append("' as billtype,materialid,");
        select.append("null as assist,null as projectnumber,");

        select.append("0 as periodinamount,");
        select.append("0 as periodoutamount,");
        select.append("0 as periodendamount,");
        select.append("periodbeginactualcost as periodinamountbak,");
        select.append("0 as billid,null as bizentityobject,null as entryid,null as srcobject");
        return select.toString();
    }

    /**
     * Cost record rows of the given accounts, periods and materials in the shared ledger layout.
     */
    private DataSet getCostRecordDataSet(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> periodIds) {
        return QueryServiceHelper.queryDataSet(((Object) this).getClass().getName(), "cal_costrecord", getCostRecordSelects(), new QFilter[] {


                this

                        .getCostRecordFilter(costAccountIds, materialIds, periodIds) }, null);
    }

    /**
     * Cost adjustment rows in the same layout, so they can be unioned with the cost records.
     */
    private DataSet getCostAdjustDataSet(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> periodIds) {
        return QueryServiceHelper.queryDataSet(((Object) this).getClass().getName(), "cal_costadjustbill", getCostAdjustSelects(), new QFilter[] {


                this

                        .getCostAdjustFilter(costAccountIds, materialIds, periodIds) }, null);
    }

    /**
     * Adjustments with biztype A count as inflow and B as outflow; any other biztype is labelled
     * OUT but adds zero to both amounts.
     */
    private String getCostAdjustSelects() {
        String s = ResManager.loadKDString("成本调整单", "ProductDiffTransferListPlugin_6", "macc-sca-form", new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append("calorg,period.id as periodid,period.periodyear as year,period.periodnumber as period,bizdate as bizdate,auditdate as audittime,");
        select.append("billno as billno,case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,'");
        select.append(s);
        select.append("' as billtype,entryentity.material.id as materialid,");

        select.append("entryentity.assist as assist,entryentity.project.number as projectnumber,");
        select.append("case when biztype = 'A' then entryentity.adjustamt else 0 end as periodinamount,");
        select.append("case when biztype = 'B' then entryentity.adjustamt else 0 end as periodoutamount,");
        select.append("0 as periodendamount,");
        select.append("case when biztype = 'A' then entryentity.adjustamt else 0 end as periodinamountbak,");
        select.append(
                "id as billid,'cal_costadjust_subentity' as bizentityobject,entryentity.id as entryid,'costadjustbill' as srcobject");
        return select.toString();
    }

    /**
     * Cost records split on calbilltype: IN amounts go to inflow and to the balance column, OUT
     * amounts to outflow, using the entry's actual cost.
     */
    private String getCostRecordSelects() {
        StringBuilder select = new StringBuilder();


        select.append("calorg,period.id as periodid,period.periodyear as year,period.periodnumber as period,bizdate as bizdate,auditdate as audittime,");
        select.append("billno as billno,calbilltype as calbilltype,billtype.name as billtype,entry.material.id as materialid,");

        select.append("entry.assist as assist,entry.project.number as projectnumber,");
        select.append("case when calbilltype = 'IN' then entry.actualcost else 0 end as periodinamount,");
        select.append("case when calbilltype = 'OUT' then entry.actualcost else 0 end as periodoutamount,");
        select.append("0 as periodendamount,");
        select.append("case when calbilltype = 'IN' then entry.actualcost else 0 end as periodinamountbak,");
        select.append(
                "id as billid,'cal_costrecord_subentity' as bizentityobject,entry.id as entryid,'costrecord' as srcobject");
        return select.toString();
    }

    /**
     * Excludes cost records created by splitting and initial bills.
     */
    private QFilter getCostRecordFilter(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> periodIds) {


        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        q.and("period", "in", periodIds);
        q.and("entry.material", "in", materialIds);
        q.and("issplitcreate", "=", Boolean.valueOf(false));
        q.and("isinitbill", "=", Boolean.valueOf(false));
        return q;
    }

    /**
     * Only adjustments with billstatus C are read, and those with createtype G, H or K are
     * excluded.
     */
    private QFilter getCostAdjustFilter(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> periodIds) {


        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        q.and("period", "in", periodIds);
        q.and("entryentity.material", "in", materialIds);
        q.and("billstatus", "=", "C");
        q.and("createtype", "not in", new String[]{"G", "H", "K"});
        return q;
    }

    /**
     * Opening balances are limited by cost account and material and by period equal to 0.
     */
    private QFilter getPeriodBeginBalFilter(Set<Long> costAccountIds, Set<Long> materialIds) {
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        q.and("material", "in", materialIds);
        q.and("period", "=", Integer.valueOf(0));
        return q;
    }
}
