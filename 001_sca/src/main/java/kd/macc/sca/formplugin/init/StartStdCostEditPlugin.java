/*
 * Backs the form that turns on cost accounting for one accounting organization under the sca, aca
 * or eca app. Each entry row is one cost account with a start period, a current period, an enabled
 * flag and an init-closed flag. When new data is created, the form reloads the saved
 * sca_startstdcost bill for the org and current app, or else seeds rows from the cal_sysctrlentity
 * enablement scope. Before each bind it recomputes current periods and drops cost accounts that
 * another app's bill already uses. Each of the four entry operations validates the selected rows,
 * changes flags row by row, saves the whole bill through showNotificationAfterSave, and reports
 * failed rows by 1-based row number.
 */
package kd.macc.sca.formplugin.init;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.AcaInitHelper;
import kd.macc.sca.common.helper.ScaInitHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Keeps no instance fields; state lives in the model and in one page cache key, "init", and every
 * other value is queried when needed.
 */
public class StartStdCostEditPlugin extends AbstractBillPlugIn {

    /**
     * Enablement scope entity: per org, it lists cost accounts with their start and current
     * periods, and it is the source for seeding, refreshing and period lookups.
     */
    private static final String CAL_SYSCTRLENTITY = "cal_sysctrlentity";
    /**
     * Appended after each failure message so that several failure kinds from one operation appear
     * on separate lines of the same dialog.
     */
    public static final String NEW_LINE = System.getProperty("line.separator");
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Operation keys matched in beforeDoOperation; the entry operations for enable, close init,
     * reopen init and unenable are run there.
     */
    private static final String ENABLE_USE = "enableuse";
    private static final String CLOSE_INIT = "closeinit";
    private static final String ANTI_CLOSE_INIT = "anticloseinit";
    private static final String ANTI_ENABLE_USE = "antienableuse";
    /**
     * Cost type id written into each newly enabled row when the form's app id is aca.
     */
    public static final Long ACA_COST_TYPE_ID = 957770985921275904L;

    /**
     * Sets the caption from the app id the form was opened under; any other app id keeps the
     * form's default caption.
     */
    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //可以为 sca（标准成本核算）、aca（实际成本核算）、eca（服务成本核算）。
        final FormShowParameter showParameter = (FormShowParameter) e.getSource();
        if ("sca".equals(showParameter.getAppId())) {
            //启用标准成本核算
            showParameter.setCaption(ResManager.loadKDString("启用标准成本核算", "StartStdCostEditPlugin_1", "macc-sca-form", new Object[0]));
        } else if ("aca".equals(showParameter.getAppId())) {
            //启用实际成本核算
            showParameter.setCaption(ResManager.loadKDString("启用实际成本核算", "StartStdCostEditPlugin_2", "macc-sca-form", new Object[0]));
        } else if ("eca".equals(showParameter.getAppId())) {
            //启用服务成本核算
            showParameter.setCaption(ResManager.loadKDString("启用服务成本核算", "StartStdCostEditPlugin_33", "macc-sca-form", new Object[0]));
        }
    }

    /**
     * Chooses what a new form shows: an empty org on the first open without a specific org,
     * otherwise the saved bill for this org and app, otherwise a fresh bill seeded from the
     * enablement scope.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        // Stamps the view's app id on the new data before any lookup or seeding below.
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());

        // The page cache key set below makes this branch run at most once per page; later new-data
        // events in the same page take the lookup path.
        if (isFilterByNoSpecificOrgAndPageFirstInit()) {
            // 未指定核算组织且页面首次初始化时，清空核算组织
            final DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org != null) {
                // Clears an org that came in as a default so that the user picks one.
                this.getModel().setValue("org", null);
            }
            getPageCache().put("init", "true");
            // Returns before separateAccountByAppNum because no org is chosen yet to filter by.
            return;
        } else {
            // Finds an existing bill for this org and app; only its id is fetched.
            DynamicObject stdCostInfo = loadDbInfo();
            //已存在单据时加载该单据
            if (stdCostInfo != null) {
                BillModel model = (BillModel) this.getModel();
                // Switching the primary key and loading it replaces the blank new data with the
                // saved bill, so reopening the form edits that bill instead of starting another.
                model.setPKValue(stdCostInfo.get("id"));
                model.load(stdCostInfo.get("id"));
            } else {
                // No bill exists yet, so rows are seeded from the scope, and the bill is saved if
                // a bill number is present.
                createStdCostForNewOp();
            }
        }
        separateAccountByAppNum();
    }

    /**
     * Runs on every bind, including after a load, so current periods and the other-app filter
     * reflect the database when the form is shown.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // Rewrites currentperiod on rows that have a start period; see setCurrentPeriod for the
        // rule.
        setCurrentPeriod();
        AppIdHelper.setAppId(this.getView(), this.getModel());
        separateAccountByAppNum();
    }

    /**
     * 过滤其他appId下的存在的成本账簿
     */
    private void separateAccountByAppNum() {
        DynamicObjectCollection entrys = (DynamicObjectCollection) getModel().getValue(ENTRY_ENTITY);
        // Returns early only when the entry and the org are both empty; with an org set, the query
        // for other-app cost accounts still runs.
        if (CadEmptyUtils.isEmpty(entrys) && CadEmptyUtils.isEmpty(getOrgId())) {
            return;
        }
        Iterator<DynamicObject> iterator = entrys.iterator();
        // Example: if the aca bill for this org has cost account 7 enabled, a row for 7 is removed
        // from the sca bill of the same org.
        List<Long> costAccountByAppId = getCostAccountNotCurrentAppId(getOrgId());
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            if (costAccountByAppId.contains(next.getLong("costaccount.id"))) {
                // Removing through the iterator changes the bound collection directly; updateView
                // then redraws the grid from it.
                iterator.remove();
            }
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String operationKey = ((FormOperate) args.getSource()).getOperateKey();
        String billNo = (String) this.getModel().getValue("billno");
        if (ENABLE_USE.equals(operationKey)) {
            // 开始启用
            if (CadEmptyUtils.isEmpty(billNo)) {
                return;
            }
            // The selection check throws first and checkData second; either KDBizException stops
            // the operation before any row changes.
            checkEntryEntity();
            checkData();
            enableUse();
        } else if (ANTI_ENABLE_USE.equals(operationKey)) {
            // 反启用
            if (CadEmptyUtils.isEmpty(billNo)) {
                return;
            }
            checkEntryEntity();
            checkData();
            antiEnableUse();
        } else if (CLOSE_INIT.equals(operationKey)) {
            // 结束初始化
            if (CadEmptyUtils.isEmpty(billNo)) {
                return;
            }
            checkEntryEntity();
            checkData();
            // Only under aca does an unaudited opening WIP cost bill for a selected cost account
            // block closing; that check throws before closeInit touches a row.
            if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                existUnAuditWipCostInit();
            }
            closeInit();
        } else if (ANTI_CLOSE_INIT.equals(operationKey)) {
            // 反初始化
            if (CadEmptyUtils.isEmpty(billNo)) {
                return;
            }
            checkEntryEntity();
            checkData();
            antiCloseInit();
        }
    }

    /**
     * 校验单据编号、核算组织、所属应用已填写，且单据编号与核算组织的组合不重复
     */
    private void checkData() {
        final Object billno = this.getModel().getValue("billno");
        if (billno == null) {
            throw new KDBizException(ResManager.loadKDString("请填写单据编号", "StartStdCostEditPlugin_29", "macc-sca-form"));
        }
        final Object org = this.getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请填写核算组织", "StartStdCostEditPlugin_30", "macc-sca-form"));
        }
        final Object appnum = this.getModel().getValue("appnum");
        if (appnum == null) {
            throw new KDBizException(ResManager.loadKDString("请填写所属应用", "StartStdCostEditPlugin_31", "macc-sca-form"));
        }
        final QFilter billnoQf = new QFilter("billno", "=", billno);
        // Excluding this bill's own primary key keeps a saved bill from matching itself.
        final QFilter idQf = new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue());
        // The org value is a reference object, so its primary key is used in the filter.
        final QFilter orgQf = new QFilter("org", "=", ((DynamicObject) org).getPkValue());
        // No app filter is applied, so a bill of any appnum with the same number and org counts as
        // a clash.
        final boolean exists = QueryServiceHelper.exists("sca_startstdcost", new QFilter[]{billnoQf, orgQf, idQf});
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("“单据编号”、“核算组织” 的组合值与其他表单重复，请至少修改一项。", "StartStdCostEditPlugin_32", "macc-sca-form"));
        }
    }

    /**
     * 所选成本账簿存在未审核的期初在产品成本单据时，不允许结束初始化
     */
    private void existUnAuditWipCostInit() {
        final EntryGrid entryEntityGrid = (EntryGrid) this.getControl("entryentity");
        // The selected indices address rows of the entry collection loaded on the next line.
        final int[] selectRows = entryEntityGrid.getSelectRows();
        final DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        // A set, so a cost account selected on several rows is queried once.
        Set<Long> costAccountIdSet = Sets.newHashSetWithExpectedSize(16);
        for (int selectRow : selectRows) {
            final DynamicObject rowData = entryEntity.get(selectRow);
            Long costAccountId = rowData.getLong("costaccount.id");
            costAccountIdSet.add(costAccountId);
        }
        QFilter costAccountF = new QFilter("costaccount", "in", costAccountIdSet);
        // Bills whose status is anything other than C are the ones that block closing.
        QFilter statusF = new QFilter("billstatus", "!=", "C");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("aca_wipcostinit", "billno", new QFilter[]{costAccountF, statusF});

        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            // Bill numbers are joined with commas and appended to the message; for example, bills
            // WIP001 and WIP002 produce "WIP001,WIP002".
            String billNos = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadKDString("不能结束初始化，单据编号", "StartStdCostEditPlugin_3",
                    "macc-sca-form", new Object[0]).concat(billNos));
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String operationKey = evt.getOperationKey();
        /*
         * 刷新成本账簿
         */
        if ("refreshcostaccount".equals(operationKey)) {
            if (checkOrgExistIfDataNotFromDB()) {
                return;
            }
            // 删除多余的成本账簿
            removeUnavailableCostAccount();
            // 添加新的成本账簿
            refreshNewCostAccount();
            // A changed model is saved by showNotificationAfterSave, which shows the success text
            // only when the save succeeds; an unchanged model just shows success with no save.
            if (this.getModel().getDataChanged()) {
                showNotificationAfterSave(ResManager.loadKDString("刷新成本账簿成功。", "StartStdCostEditPlugin_24", "macc-sca-form"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("刷新成本账簿成功。", "StartStdCostEditPlugin_24", "macc-sca-form"));
            }
        }
    }

    /**
     * Returns true after showing an error when the bill did not come from the database and a bill
     * already exists for the same org and app; a loaded bill returns false.
     */
    private boolean checkOrgExistIfDataNotFromDB() {
        if (!this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            Long orgId = getOrgId();
            QFilter[] filters = getFiltersByOrgAndApplication(orgId, "org");
            boolean exists = QueryServiceHelper.exists("sca_startstdcost", filters);
            if (exists) {
                // 刷新成本账簿失败，核算组织已存在。
                this.getView().showErrorNotification(ResManager.loadKDString("刷新成本账簿失败，核算组织已存在。", "StartStdCostEditPlugin_5", "macc-sca-form"));
                return true;
            }
        }
        return false;
    }

    /**
     * The org field path is a parameter because callers compare either the org reference ("org")
     * or its id ("org.id"); the app filter comes from AppIdHelper for the current view.
     */
    private QFilter[] getFiltersByOrgAndApplication(Long orgId, String org) {
        QFilter orgFilter = new QFilter(org, "=", orgId);
        return new QFilter[]{orgFilter, AppIdHelper.getAppIdFilter(this.getView())};
    }

    /**
     * 根据启用范围设置刷新成本账簿：新的成本账簿自动添加到分录，已启用或已结束初始化的记录不删除。
     *
     * @return 是否刷新成本账簿。
     */
    private boolean refreshNewCostAccount() {
        final DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        final DynamicObjectCollection costAccountList = getCostAccountList();
        // Returns false with the entry untouched when the org is unset or the scope has no enabled
        // cost account with a start period.
        if (costAccountList == null || costAccountList.isEmpty()) {
            return false;
        }
        /*
         * 把未启用且未结束初始化、并且在启用范围中找不到的成本账簿记录从分录中删除。
         */
        final Set<Long> costAccountIdsForCalSysCtrl = costAccountList.stream().map(costAccount -> costAccount.getLong("cost_account_id"))
                .collect(Collectors.toSet());
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        while (iterator.hasNext()) {
            DynamicObject costAccountInfo = iterator.next();
            long costAccountId = costAccountInfo.getLong("costaccount.id");
            // Example: a row for cost account 5 that is no longer in the scope is dropped when
            // both flags are false, but kept if it was enabled or its initialization was closed.
            if (!costAccountIdsForCalSysCtrl.contains(costAccountId) && !costAccountInfo.getBoolean("isenabled") && !costAccountInfo.getBoolean("isinit")) {
                // isenabled==false && isinit==false
                iterator.remove();
            }
        }
        /*
         * 把新建成本账簿记录添加到分录中。
         */
        final Set<Long> costIdSet = entryEntity.stream().map(entry -> entry.getLong("costaccount.id")).collect(Collectors.toSet());
        // Row creation and field writes run inside the model's init mode, which endInit closes
        // before the grid is redrawn.
        this.getModel().beginInit();
        for (final DynamicObject costAccount : costAccountList) {
            if (!costIdSet.contains(costAccount.getLong("cost_account_id"))) {
                final int rowIndex = this.getModel().createNewEntryRow("entryentity");
                // set cost account & cost policy
                this.getModel().setValue("costaccount", costAccount.get("cost_account_id"), rowIndex);
                this.getModel().setValue("calpolicy", costAccount.get("calpolicy_id"), rowIndex);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
        return true;
    }

    /**
     * 刷新时删除已被禁用的成本账簿以及其他应用已使用的成本账簿
     */
    private boolean removeUnavailableCostAccount() {
        Set<Long> unavailableCostAccountIds = getUnavailableCostAccountIds();
        // Merges the other-app ids with the ids of disabled cost accounts. Example: other-app [7]
        // plus disabled [9] gives [7, 9], and rows for 7 or 9 are removed. For other-app ids the
        // row flags are not checked.
        List<Long> costAccountByAppId = getCostAccountNotCurrentAppId(getOrgId());
        costAccountByAppId.addAll(unavailableCostAccountIds);
        if (CollectionUtils.isEmpty(costAccountByAppId)) {
            // Nothing to remove, so the method returns without redrawing.
            return false;
        }
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        Iterator<DynamicObject> entrys = entryEntity.iterator();
        while (entrys.hasNext()) {
            DynamicObject next = entrys.next();
            if (costAccountByAppId.contains(next.getLong("costaccount.id"))) {
                entrys.remove();
            }
        }
        this.getView().updateView(ENTRY_ENTITY);
        return true;
    }

    /**
     * 返回分录中未启用且未结束初始化、已被禁用的成本账簿ids
     */
    private Set<Long> getUnavailableCostAccountIds() {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        // Only rows that are neither enabled nor init-closed are candidates, so a disabled cost
        // account that is already in use stays in the entry.
        Set<Long> costAccountIds = entryEntity.stream().filter(costAccount -> !costAccount.getBoolean("isenabled") && (!costAccount.getBoolean("isinit")))
                .map(costAccount -> costAccount.getLong("costaccount.id")).collect(Collectors.toSet());

        // Of the candidates, keeps those whose cost account record has enable set to false.
        QFilter enableFilter = new QFilter("enable", "=", false);
        QFilter idsFilter = new QFilter("id", "in", costAccountIds);
        QFilter[] filters = new QFilter[] {enableFilter, idsFilter};
        DynamicObjectCollection unavailableCostAccountList = QueryServiceHelper.query("cal_bd_costaccount", "id", filters);
        if (CollectionUtils.isEmpty(unavailableCostAccountList)) {
            // With no match an immutable empty set is returned; the caller only reads it.
            return Collections.emptySet();
        }
        return unavailableCostAccountList.stream().map(costAccount -> costAccount.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Reopens initialization for selected rows that are init-closed, whose current period equals
     * the start period, and whose start period has no sca_calcresult for this org and cost
     * account. A failing row lands in the first failure list whose test it fails, in that order.
     */
    private void antiCloseInit() {
        final EntryGrid entryEntityGrid = (EntryGrid) this.getControl("entryentity");
        final int[] selectRows = entryEntityGrid.getSelectRows();
        final DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        List<Integer> needSaveRowIndexes = new ArrayList<>();
        List<Integer> alreadyDoCalculateRowIndexes = new ArrayList<>();
        List<Integer> notEndInitRowIndexes = new ArrayList<>();
        List<Integer> currPeriodNotEqualsStartPeriodRowIndexes = new ArrayList<>();

        // Filled only for rows that pass; used after the save to clear or restate the app's
        // calculation data.
        List<Long> costAccountIds = new ArrayList<>();
        Map<Long, DynamicObject> costAccountIdAndStartPeriodMap = new HashMap<>();

        for (int selectRowIndex : selectRows) {
            final DynamicObject row = entryEntity.get(selectRowIndex);
            if (row.getBoolean("isinit") == false) {   // 未结束初始化
                // Row numbers are stored 1-based for messages; for example, selected index 2 that
                // is not init-closed is reported as row 3.
                notEndInitRowIndexes.add(selectRowIndex + 1);
                continue;
            }
            Object startPeriod = row.getDynamicObject("startperiod").getPkValue();
            Object currentPeriod = null;
            if (row.getDynamicObject("currentperiod") != null) {
                currentPeriod = row.getDynamicObject("currentperiod").getPkValue();
            }
            // A null current period against a set start period counts as a mismatch.
            if (!Objects.equals(startPeriod, currentPeriod)) {
                currPeriodNotEqualsStartPeriodRowIndexes.add(selectRowIndex + 1);
                continue;
            }

            if (existProductCalculateResult(row)) {
                alreadyDoCalculateRowIndexes.add(selectRowIndex + 1);
                continue;
            }

            // Clears the flag in the model; nothing is persisted until the single save below.
            this.getModel().setValue("isinit", Boolean.FALSE, selectRowIndex);
            needSaveRowIndexes.add(selectRowIndex);

            costAccountIds.add(row.getLong("costaccount.id"));
            costAccountIdAndStartPeriodMap.put(row.getLong("costaccount.id"), row.getDynamicObject("startperiod"));
        }
        // Saving and the app follow-up run once for all passing rows together.
        if (CollectionUtils.isNotEmpty(needSaveRowIndexes)) {
            showNotificationAfterSave(ResManager.loadKDString("反初始化成功。", "StartStdCostEditPlugin_25", "macc-sca-form"));

            if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                // Under sca, deletes the calculation results of the reopened cost accounts for
                // this org.
                ScaInitHelper.delCalcResult(this.getOrgId(), costAccountIds);
            }
            if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                // Under aca, rewrites period-end info with the last argument true; closeInit calls
                // the same helper with false.
                AcaInitHelper.insertOrUpdateCalcResultPeriodEndInfo(this.getOrgId(), costAccountIdAndStartPeriodMap, true);
            }
        }
        // 未通过的分录行以分录行号（从1开始）提示
        StringBuilder errorMessages = new StringBuilder();
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(alreadyDoCalculateRowIndexes)) {
            errorMessages.append(
                String.format(ResManager.loadKDString("反初始化失败。第%1$s行成本账簿已经进行了完工产品结算或期末在产品成本计算。%2$s",
                    "StartStdCostEditPlugin_7", "macc-sca-form"), StringUtils.join(alreadyDoCalculateRowIndexes, ","),
                    NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(notEndInitRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("反初始化失败。第%1$s行成本账簿未结束初始化。%2$s", "StartStdCostEditPlugin_8", "macc-sca-form"),
                StringUtils.join(notEndInitRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(currPeriodNotEqualsStartPeriodRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("反初始化失败。第%1$s行成本账簿当前期间≠启用期间。%2$s", "StartStdCostEditPlugin_9", "macc-sca-form"),
                StringUtils.join(currPeriodNotEqualsStartPeriodRowIndexes, ","), NEW_LINE));
        }
        // All failure kinds appear together in one dialog after the success notification, so a
        // mixed selection reports both outcomes.
        if (!"".equals(errorMessages.toString())) {
            this.getView().showMessage(errorMessages.toString());
        }
    }

    /**
     * Closes initialization for selected rows that are enabled, not yet init-closed, and whose
     * current period equals the start period; other rows are reported by kind.
     */
    private void closeInit() {
        final EntryGrid entryEntityGrid = (EntryGrid) this.getControl("entryentity");
        final int[] selectRows = entryEntityGrid.getSelectRows();
        final DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        List<Integer> needSaveRowIndexes = new ArrayList<>();
        List<Integer> isUnEnabledRowIndexes = new ArrayList<>();
        List<Integer> alreadyEndInitRowIndexes = new ArrayList<>();
        List<Integer> currPeriodNotEqualsStartPeriodRowIndexes = new ArrayList<>();
        Map<Long, DynamicObject> costAccountIdAndStartPeriodMap = new HashMap<>();

        for (int selectRowIndex : selectRows) {
            final DynamicObject row = entryEntity.get(selectRowIndex);
            // Not enabled is tested before already closed, so a row that is both not enabled and
            // flagged init-closed is reported only as not enabled.
            if (row.getBoolean("isenabled") == false) { // 未启用
                isUnEnabledRowIndexes.add(selectRowIndex + 1);
                continue;
            } else if (row.getBoolean("isinit") == true) {
                alreadyEndInitRowIndexes.add(selectRowIndex + 1);
                continue;
            }
            Object startPeriod = row.getDynamicObject("startperiod").getPkValue();
            Object currentPeriod = null;
            if (row.getDynamicObject("currentperiod") != null) {
                currentPeriod = row.getDynamicObject("currentperiod").getPkValue();
            }
            if (!Objects.equals(startPeriod, currentPeriod)) {
                currPeriodNotEqualsStartPeriodRowIndexes.add(selectRowIndex + 1);
                continue;
            }

            needSaveRowIndexes.add(selectRowIndex);
            this.getModel().setValue("isinit", Boolean.TRUE, selectRowIndex);
            // Each passing cost account is mapped to its start period object for the app follow-up
            // after saving.
            costAccountIdAndStartPeriodMap.put(row.getLong("costaccount.id"), row.getDynamicObject("startperiod"));
        }
        if (CollectionUtils.isNotEmpty(needSaveRowIndexes)) {
            // 已达到启用条件的成本账簿保存并显示结束初始化成功的提示信息
            showNotificationAfterSave(ResManager.loadKDString("结束初始化成功。", "StartStdCostEditPlugin_26", "macc-sca-form"));

            if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                // Under sca, builds calculation results from each passing cost account's start
                // period; under aca, writes period-end info with the flag false.
                ScaInitHelper.initCostToCalcResult(this.getOrgId(), costAccountIdAndStartPeriodMap);
            }
            if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                AcaInitHelper.insertOrUpdateCalcResultPeriodEndInfo(this.getOrgId(), costAccountIdAndStartPeriodMap, false);
            }
        }

        // 未通过的分录行以分录行号（从1开始）提示
        StringBuilder errorMessages = new StringBuilder();
        if (CollectionUtils.isNotEmpty(isUnEnabledRowIndexes)) {
            errorMessages
                .append(String.format(ResManager.loadKDString("不能结束初始化。第%1$s行成本账簿，未启用不需要结束初始化。%2$s", "StartStdCostEditPlugin_11", "macc-sca-form"),
                    StringUtils.join(isUnEnabledRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(alreadyEndInitRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("不能结束初始化。第%1$s行成本账簿，已结束初始化。%2$s", "StartStdCostEditPlugin_12", "macc-sca-form"),
                StringUtils.join(alreadyEndInitRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(currPeriodNotEqualsStartPeriodRowIndexes)) {
            errorMessages.append(
                String.format(ResManager.loadKDString("不能结束初始化。第%1$s行成本账簿，当前期间为启用期间才允许结束初始化。%2$s", "StartStdCostEditPlugin_13", "macc-sca-form"),
                    StringUtils.join(currPeriodNotEqualsStartPeriodRowIndexes, ","), NEW_LINE));
        }
        if (!"".equals(errorMessages.toString())) {
            this.getView().showMessage(errorMessages.toString());
        }
    }

    /**
     * Unenables selected rows that are enabled, not init-closed and still in their start period,
     * so a row with closed initialization must be reopened before it can be unenabled.
     */
    private void antiEnableUse() {
        final EntryGrid entryEntityGrid = (EntryGrid) this.getControl("entryentity");
        final int[] selectRows = entryEntityGrid.getSelectRows();
        final DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        List<Integer> needSaveRowIndexes = new ArrayList<>();
        List<Integer> isNotEnabledRowIndexes = new ArrayList<>();
        List<Integer> alreadyEndInitRowIndexes = new ArrayList<>();
        List<Integer> currPeriodNotEqualsStartPeriodRowIndexes = new ArrayList<>();

        for (int selectRowIndex : selectRows) {
            final DynamicObject row = entryEntity.get(selectRowIndex);
            if (row.getBoolean("isenabled") == false) { // 未启用
                isNotEnabledRowIndexes.add(selectRowIndex + 1);
                continue;
            } else if (row.getBoolean("isinit") == true) {
                alreadyEndInitRowIndexes.add(selectRowIndex + 1);
                continue;
            }
            Object startPeriod = row.getDynamicObject("startperiod").getPkValue();
            Object currentPeriod = null;
            if (row.getDynamicObject("currentperiod") != null) {
                currentPeriod = row.getDynamicObject("currentperiod").getPkValue();
            }
            if (!Objects.equals(startPeriod, currentPeriod)) {
                currPeriodNotEqualsStartPeriodRowIndexes.add(selectRowIndex + 1);
                continue;
            }

            // 取消已启用
            this.getModel().setValue("isenabled", Boolean.FALSE, selectRowIndex);
            needSaveRowIndexes.add(selectRowIndex);
        }
        if (CollectionUtils.isNotEmpty(needSaveRowIndexes)) {
            // 取消达到启用条件的成本账簿的已启用状态保存并显示的提示信息
            showNotificationAfterSave(ResManager.loadKDString("反启用成功。", "StartStdCostEditPlugin_27", "macc-sca-form"));
        }

        // 未通过的分录行以分录行号（从1开始）提示
        StringBuilder errorMessages = new StringBuilder();
        if (CollectionUtils.isNotEmpty(isNotEnabledRowIndexes)) {
            // The message template depends on the current app; see getNotEnabledErrorMsgByApp.
            errorMessages.append(String.format(getNotEnabledErrorMsgByApp(), StringUtils.join(isNotEnabledRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(alreadyEndInitRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("反启用失败。第%1$s行成本账簿已结束初始化。%2$s", "StartStdCostEditPlugin_15", "macc-sca-form"),
                StringUtils.join(alreadyEndInitRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(currPeriodNotEqualsStartPeriodRowIndexes)) {
            errorMessages.append(
                String.format(ResManager.loadKDString("反启用失败。第%s行成本账簿当前期间≠启用期间。", "StartStdCostEditPlugin_16", "macc-sca-form"),
                    StringUtils.join(currPeriodNotEqualsStartPeriodRowIndexes, ",")));
        }
        if (!"".equals(errorMessages.toString())) {
            this.getView().showMessage(errorMessages.toString());
        }
    }

    /**
     * 开始启用
     */
    private void enableUse() {
        final EntryGrid entryEntityGrid = (EntryGrid) this.getControl("entryentity");
        final int[] selectRows = entryEntityGrid.getSelectRows();
        List<Integer> noStartPeriodRowIndexes = new ArrayList<>();
        List<Integer> alreadyEnableUseRowIndexes = new ArrayList<>();
        List<Integer> needSaveRowIndexes = new ArrayList<>();

        final DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Maps each cost account id to its current period in the scope, or to its start period
        // when none is set; one query serves all selected rows.
        Map<Long, Long> costAccountIdAndCurrentPeriodIdMap = getCostAccountIdAndCurrentPeriodIdMap();
        for (int selectRowIndex : selectRows) {
            final DynamicObject row = entryEntity.get(selectRowIndex);
            Long currentPeriod = costAccountIdAndCurrentPeriodIdMap.get(row.getLong("costaccount.id"));
            // A cost account missing from the scope, or without a usable period, fails as having
            // no start period.
            if (currentPeriod == null) {
                noStartPeriodRowIndexes.add(selectRowIndex + 1);
                continue;
            }
            // Both periods are written before the already-enabled check, so an enabled row also
            // gets its periods refreshed. Example: if row 1 passes and row 2 was already enabled,
            // the save stores row 2's refreshed periods too.
            this.getModel().setValue("startperiod", currentPeriod, selectRowIndex);
            this.getModel().setValue("currentperiod", currentPeriod, selectRowIndex);
            if (row.getBoolean("isenabled")) {
                alreadyEnableUseRowIndexes.add(selectRowIndex + 1);
                continue;
            }
            // 已启用
            this.getModel().setValue("isenabled", Boolean.TRUE, selectRowIndex);
            // 实际成本核算应用下设置成本类型
            if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
                // Under aca the cost type is also set on the newly enabled row.
                this.getModel().setValue("costtype", ACA_COST_TYPE_ID, selectRowIndex);
            }
            needSaveRowIndexes.add(selectRowIndex);
        }
        // With no passing row, nothing is saved, including period writes made to already-enabled
        // rows.
        if (CollectionUtils.isNotEmpty(needSaveRowIndexes)) {
            // 达到启用条件的成本账簿保存并显示的提示信息
            showNotificationAfterSave(ResManager.loadKDString("启用成功。", "StartStdCostEditPlugin_28", "macc-sca-form"));
        }
        StringBuilder errorMessages = new StringBuilder();
        if (CollectionUtils.isNotEmpty(noStartPeriodRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("启用失败。第%1$s行成本账簿未填充启用期间。%2$s", "StartStdCostEditPlugin_18", "macc-sca-form"),
                StringUtils.join(noStartPeriodRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(alreadyEnableUseRowIndexes)) {
            errorMessages.append(String.format(getEnabledErrorMsgByApp(), StringUtils.join(alreadyEnableUseRowIndexes, ","), NEW_LINE));
        }
        if (!"".equals(errorMessages.toString())) {
            this.getView().showMessage(errorMessages.toString());
        }
    }

    /**
     * Picks the message by current app; any app other than aca or eca gets the sca wording.
     */
    private String getNotEnabledErrorMsgByApp() {
        String errorMsg = ResManager.loadKDString("反启用失败。第%1$s行成本账簿未启用标准成本核算。%2$s", "StartStdCostEditPlugin_19", "macc-sca-form");
        if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            errorMsg = ResManager.loadKDString("反启用失败。第%1$s行成本账簿未启用实际成本核算。%2$s", "StartStdCostEditPlugin_20", "macc-sca-form");
        } else if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            errorMsg = ResManager.loadKDString("反启用失败。第%1$s行成本账簿未启用服务成本核算。%2$s", "StartStdCostEditPlugin_34", "macc-sca-form");
        }
        return errorMsg;
    }

    /**
     * Same app switch as getNotEnabledErrorMsgByApp, for rows that are already enabled.
     */
    private String getEnabledErrorMsgByApp() {
        String errorMsg = ResManager.loadKDString("启用失败。第%1$s行成本账簿已启用标准成本核算。%2$s", "StartStdCostEditPlugin_21", "macc-sca-form");
        if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            errorMsg = ResManager.loadKDString("启用失败。第%1$s行成本账簿已启用实际成本核算。%2$s", "StartStdCostEditPlugin_22", "macc-sca-form");
        } else if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            errorMsg = ResManager.loadKDString("启用失败。第%1$s行成本账簿已启用服务成本核算。%2$s", "StartStdCostEditPlugin_35", "macc-sca-form");
        }
        return errorMsg;
    }

    /**
     * 操作分录，如点击“启用”、“反启用”前需要检查分录中是否选中行
     */
    private void checkEntryEntity() {
        final EntryGrid entryEntityGrid = (EntryGrid) this.getControl("entryentity");
        final int[] selectRows = entryEntityGrid.getSelectRows();
        // A null or zero-length selection throws, which stops the operation before checkData runs.
        if ((selectRows == null) || (selectRows.length == 0)) {
            throw new KDBizException(ResManager.loadKDString("请选择分录行", "StartStdCostEditPlugin_23", "macc-sca-form"));
        }
    }

    // 首次打开时按启用范围预置成本账簿分录，有单据编号时保存
    private void createStdCostForNewOp() {
        DynamicObjectCollection costAccountList = getCostAccountList();
        // A null list (no org) or an empty scope leaves the new bill without rows.
        if (costAccountList == null || costAccountList.isEmpty()) {
            return;
        }
        // Map<成本账簿id,List<成本算法id,当前期间>>
        final Map<Object, Object> costAccountMap = costAccountList.stream().collect(
            Collectors.toMap(item -> item.get("cost_account_id"), item -> Arrays.asList(item.get("calpolicy_id"), item.get("currentperiod")), (v1, v2) -> v1));

        // toMap builds a HashMap, so row order follows hashing rather than query order.
        costAccountMap.forEach((costAccountId, calPolicyIdAndCurrentPeriod) -> {
            final int rowIndex = this.getModel().createNewEntryRow("entryentity");
            // set cost account & cost policy
            this.getModel().setValue("costaccount", costAccountId, rowIndex);
            this.getModel().setValue("calpolicy", ((List<?>) calPolicyIdAndCurrentPeriod).get(0), rowIndex);
        });
        final String billNo = (String) this.getModel().getValue("billno");
        // Without a bill number the seeded rows stay in the model and are not saved.
        if (CadEmptyUtils.isEmpty(billNo)) {
            return;
        }
        // Saves through the view so the bill exists in the database; on success the view's action
        // result is cleared.
        OperationResult operationResult = this.getView().invokeOperation("save");// save data
        if (operationResult.isSuccess()) {
            this.getView().getActionResult().clear();
        }
    }

    /**
     * 获取核算组织在启用范围中已设置启用期间的成本账簿，不含其他应用已使用的成本账簿。
     */
    private DynamicObjectCollection getCostAccountList() {
        Long orgId = getOrgId();
        // Callers treat the null return as no cost accounts.
        if (orgId == null) {
            return null;
        }
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter costAccountEnableFilter = new QFilter("entry.costaccount.enable", "=", Boolean.TRUE);
        // A start period must be neither 0 nor null, so cost accounts without a start period are
        // left out.
        QFilter enableFilter = new QFilter("entry.startperiod", "!=", 0L);
        enableFilter.and("entry.startperiod", "is not null", null);

        List<Long> costAccountNotCurrentAppId = getCostAccountNotCurrentAppId(orgId);
        QFilter notCurrentAppIdCostAccountFilter = null;
        // An empty other-app list adds no not-in filter, leaving the org filter unchanged.
        if (!CadEmptyUtils.isEmpty(costAccountNotCurrentAppId)) {
            notCurrentAppIdCostAccountFilter = new QFilter("entry.costaccount", "not in", costAccountNotCurrentAppId);
        }
        if (notCurrentAppIdCostAccountFilter != null) {
            orgFilter = orgFilter.and(notCurrentAppIdCostAccountFilter);
        }

        QFilter[] filters = new QFilter[] {orgFilter, costAccountEnableFilter, enableFilter};
        // The aliases cost_account_id, calpolicy_id, startperiod and currentperiod are the keys
        // callers read from each result row.
        String selectedFields = "id,entry.costaccount.id as cost_account_id, entry.costaccount.calpolicy.id as calpolicy_id,"
            + "entry.startperiod as startperiod, entry.currentperiod as currentperiod";
        return QueryServiceHelper.query(CAL_SYSCTRLENTITY, selectedFields, filters);
    }

    /**
     * 获取核算组织在启用范围中已设置启用期间的所有成本账簿
     */
    private DynamicObjectCollection getAllCostAccountFromCalSysByOrgId() {
        Long orgId = getOrgId();
        if (orgId == null) {
            return null;
        }
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter costAccountEnableFilter = new QFilter("entry.costaccount.enable", "=", Boolean.TRUE);
        QFilter startPeriodFilter = new QFilter("entry.startperiod", "!=", 0L);
        startPeriodFilter.and("entry.startperiod", "is not null", "null");

        QFilter[] filters = new QFilter[] {orgFilter, costAccountEnableFilter, startPeriodFilter};
        String selectedFields = "id,entry.costaccount.id as cost_account_id, entry.costaccount.calpolicy.id as calpolicy_id,"
            + "entry.startperiod as startperiod, entry.currentperiod as currentperiod";
        return QueryServiceHelper.query(CAL_SYSCTRLENTITY, selectedFields, filters);
    }

    /**
     * 获取不属于当前应用的组织启用或者初始化的成本账簿
     *
     * @param orgId 核算组织id
     * @return 成本账簿id列表
     */
    private List<Long> getCostAccountNotCurrentAppId(Long orgId) {
        List<Long> costAccountId = new ArrayList<>(10);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // A bill row that is enabled or init-closed counts as in use.
        QFilter useFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        useFilter.or(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        DynamicObjectCollection startStdCosts =
            QueryServiceHelper.query("sca_startstdcost", "appnum,entryentity.costaccount costaccount", new QFilter[] {orgFilter, useFilter});
        String appId = this.getView().getFormShowParameter().getAppId();
        for (DynamicObject startStdCost : startStdCosts) {
            // A null app id on the view adds nothing, leaving the list empty. Example: under sca,
            // a result with appnum aca and cost account 7 adds 7.
            if (appId != null && !appId.equals(startStdCost.getString("appnum"))) {
                costAccountId.add(startStdCost.getLong("costaccount"));
            }
        }
        return costAccountId;
    }

    /**
     * Returns null when no org is chosen; getCostAccountList and
     * getAllCostAccountFromCalSysByOrgId return null early on it.
     */
    private Long getOrgId() {
        final DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null) {
            return (Long) org.getPkValue();
        }
        return null;
    }

    /**
     * Returns the id row of a bill matching this org and app, or null, which makes
     * afterCreateNewData seed a new bill.
     */
    private DynamicObject loadDbInfo() {
        Long orgId = getOrgId();
        QFilter[] filters = getFiltersByOrgAndApplication(orgId, "org.id");
        return QueryServiceHelper.queryOne("sca_startstdcost", "id", filters);
    }

    /**
     * 同时取启用或当前期间，最后设为当前期间字段。
     */
    private void setCurrentPeriod() {
        DynamicObjectCollection entryEntityList = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntityList)) {
            return;
        }
        Map<Long, Long> costAccountIdAndCurrentPeriodIdMap = getCostAccountIdAndCurrentPeriodIdMap();
        // getCostAccountIdAndCurrentPeriodIdMap returns an empty map rather than null.
        if (costAccountIdAndCurrentPeriodIdMap == null) {
            return;
        }
        for (int i = 0; i < entryEntityList.size(); i++) {
            // Only rows with a start period get a current period; a cost account no longer in the
            // scope gets null from the map.
            if (this.getModel().getValue("startperiod", i) != null) {
                this.getModel().setValue("currentperiod",
                    costAccountIdAndCurrentPeriodIdMap.get(entryEntityList.get(i).getDynamicObject("costaccount").getPkValue()), i);
            }
        }
        // Resets the changed flag so this recompute alone does not count as an edit, for example
        // in itemClick's getDataChanged check.
        this.getModel().setDataChanged(false);
    }

    private Map<Long, Long> getCostAccountIdAndCurrentPeriodIdMap() {
        DynamicObjectCollection costAccountList = getAllCostAccountFromCalSysByOrgId();
        if (costAccountList == null || costAccountList.isEmpty()) {
            // Returns an empty map, so callers can look up ids without a null check.
            return new HashMap<>();
        }
        Map<Long, Long> costAccountIdAndCurrentPeriodIdMap = costAccountList.stream().collect(Collectors.toMap(item -> item.getLong("cost_account_id"), item -> {
            Long currentPeriod = item.getLong("currentperiod");
            // When the current period is empty by CadEmptyUtils, the start period is used instead;
            // for example, no current period with start period 101 maps to 101.
            if (CadEmptyUtils.isEmpty(currentPeriod)) {
                return item.getLong("startperiod");
            } else {
                return currentPeriod;
            }
        }, (v1, v2) -> v1));
        return costAccountIdAndCurrentPeriodIdMap;
    }

    /**
     * Saves the whole bill, not only the changed rows, through the sca_startstdcost save
     * operation. On success it shows the given text; on failure it shows the operation result
     * instead.
     */
    private void showNotificationAfterSave(final String successNotification) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sca_startstdcost",
            new DynamicObject[] {this.getModel().getDataEntity()}, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(successNotification);
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * 判断成本账簿是否存在成本计算单
     */
    private boolean existProductCalculateResult(DynamicObject costAccount) {
        // Reads the cost account and start period ids from the given entry row and checks for a
        // calculation result of this org in that period.
        QFilter orgFilter = new QFilter("org", "=", getOrgId());
        QFilter costAccountFilter = new QFilter("costaccount", "=", costAccount.getLong("costaccount.id"));
        // Only results of the start period count: closeInit writes the opening results into the
        // period before it, and antiCloseInit deletes those.
        QFilter periodFilter = new QFilter("period", "=", costAccount.getLong("startperiod.id"));
        QFilter[] filters = new QFilter[] {orgFilter, costAccountFilter, periodFilter};
        return QueryServiceHelper.exists("sca_calcresult", filters);
    }

    private boolean isFilterByNoSpecificOrgAndPageFirstInit() {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // customParams中,没有指定核算组织,给默认的是[""]
        if (customParams != null && "[\"\"]".equals(customParams.get("org")) && getPageCache().get("init") == null) {
            return true;
        }
        return false;
    }
}
