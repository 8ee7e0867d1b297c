/*
 * Drives a wizard form for settling finished-product costs. The user picks an accounting org, a
 * cost account, a period, and optionally manufacturing orgs and cost centers, and the form fills
 * the entry grid with the in-scope cost objects and their summed planned and received quantities.
 * Before-F7 listeners filter each picker against the current header values, and property changes
 * cascade into new defaults and a rebuilt grid. After a successful "calc" or "check" operation the
 * header and grid are validated and packed into a JSON parameter; calc hands it to a background
 * task under a mutex lock, and check opens a check-task form. The rate range and the last org,
 * cost center and manufacturing org choices are stored per user and restored when the form binds.
 */
package kd.macc.sca.formplugin.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CadUserDataRecordHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.enums.ScaCheckerWayEnum;

import net.sf.json.JSONObject;

/**
 * 
 * @description 完工结算向导
 * 
 */
public class FinishCalWizardsEditPlugin extends AbstractBillPlugIn {

    protected static final Log logger = LogFactory.getLog(FinishCalWizardsEditPlugin.class);
    /**
     * Re-entry guard for initCalcScope: while it is true, nested calls return at once, and a
     * finally block always resets it.
     */
    private boolean calcScopeiniting = false;
    /**
     * Permission item id used in the permission lookups for the org and manufacturing org pickers
     * and when building the calc parameter.
     */
    private final static String CALC_PERM = "4730fc9f000025ae";

    /**
     * Returns the entity name of the form's data model, which is the entity key passed to the
     * permission helpers.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Attaches before-F7 listeners to five basedata fields, so each selection list is filtered
     * when it opens, using the form values at that moment.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        BasedataEdit orgControl = (BasedataEdit) this.getControl("org");
        orgControl.addBeforeF7SelectListener(f7Event -> {
            ListShowParameter formShowParameter = (ListShowParameter) f7Event.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Limits the org list to accounting orgs on which the user holds CALC_PERM in the app
            // that opened this form.
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId(), CALC_PERM);
            QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
            listFilterParameter.setFilter(orgIdsFilter);
        });
        BasedataEdit mat = (BasedataEdit) this.getControl("costobject");
        mat.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            // 过滤已经选的成本对象
            List<Long> selectedCostObjectIds = new ArrayList<>();
            // Collects the ids of cost objects already on the grid, so the picker cannot offer the
            // same cost object twice.
            DynamicObjectCollection costObjectinfos = this.getModel().getEntryEntity("entryentity");
            for (int index = 0; index < costObjectinfos.size(); index++) {
                // The size check is made for every row: once the grid has 1000 or more rows, no
                // ids are collected and the "not in" filter excludes nothing.
                if (costObjectinfos.size() < 1000) {
                    DynamicObject rowobject = (DynamicObject) costObjectinfos.get(index);
                    DynamicObject costObjectInfo = (DynamicObject) rowobject.get("costobject");
                    if (!CadEmptyUtils.isEmpty(costObjectInfo)) {
                        selectedCostObjectIds.add(costObjectInfo.getLong("id"));
                    }
                }
            }
            QFilter selectedCostObjectFilter = new QFilter("id", "not in", selectedCostObjectIds.toArray());
            filters.add(selectedCostObjectFilter);
            // Also restricts the picker to the finished cost object range of the current header.
            // getCostObjectRange returns null when org, cost account or period is empty, or when a
            // multi-factory org has no manufacturing org chosen.
            Set<Long> costObjectSet = getCostObjectRange();
            QFilter matFilter = new QFilter("id", "in", costObjectSet);
            filters.add(matFilter);
            filterParameter.setQFilters(filters);
        });

        BasedataEdit center = (BasedataEdit) this.getControl("costcenter");
        center.addBeforeF7SelectListener(f7Event -> {
            ListShowParameter formShowParameter = (ListShowParameter) f7Event.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            // Filters are appended to the list the parameter already holds, so filters set
            // elsewhere stay in force.
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("accountorg", "!=", 0L)); // 成本中心的核算组织不能为空
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                // The helper builds the cost center filter from the org id, the master ids of the
                // chosen manufacturing orgs and the app id. Without an org, only the accountorg
                // and orgduty conditions apply.
                List<Long> manuOrgList = new ArrayList<>(getManuorgSet());
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(org.getLong("id"), manuOrgList,
                        this.getView().getFormShowParameter().getAppId());
                qList.add(costCenterIdFilter);
            }
            qList.add(new QFilter("orgduty", "=", 4L));// 成本中心职能为生产车间
        });
        BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(f7Event -> {
            ListShowParameter formShowParameter = (ListShowParameter) f7Event.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // With no org there is nothing to filter accounts by, so the picker is cancelled and a
            // tip is shown instead.
            if (org == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FinishCalWizardsEditPlugin_0",
                                "macc-sca-form", new Object[0]));
                f7Event.setCancel(true);
                return;
            }
            // Offers only the cost accounts that StartCostHelper returns for this org under "sca".
            filters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "sca"));

        });
        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(f07Event -> {
            ListShowParameter formShowParameter = (ListShowParameter) f07Event.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            List<Long> manuIdList = Lists.newArrayList();
            if (org != null) {
                // Offers only the production orgs the user may use under the chosen accounting
                // org. The app number here falls back to sca; buildCalcParam instead passes the
                // raw app id of the form.
                manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(org.getLong("id")),
                        getBillEntityId(), CALC_PERM, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                qList.add(new QFilter("id", "in", manuIdList));
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FinishCalWizardsEditPlugin_0",
                                "macc-sca-form", new Object[0]));
                f07Event.setCancel(true);
            }
        });

    }

    /**
     * For a multi-factory org, manuorg becomes required and visible. Otherwise it becomes
     * optional, is cleared and is hidden. Does nothing while org is empty.
     */
    private void initCalpolicy() {

        DynamicObject dyo = (DynamicObject) this.getModel().getValue("org");
        if (dyo != null) {
            BasedataEdit manuorgEdit = (BasedataEdit) this.getControl("manuorg");
            if (OrgHelper.isOrgEnableMultiFactory(dyo.getLong("id"))) {
                manuorgEdit.setMustInput(true);
                this.getView().setVisible(true, new String[] {"manuorg"});
            } else {
                manuorgEdit.setMustInput(false);
                this.getModel().setValue("manuorg", null);
                this.getView().setVisible(false, new String[] {"manuorg"});
            }
        }
    }

    /**
     * Order matters. initCondition sets org, cost account, period and currency. initCalpolicy then
     * decides whether manuorg is required. loadUserSetting restores cost centers and manuorgs only
     * when the saved org equals the org just set. initCalcScope needs org, cost account and period
     * before it fills the grid. changManuorgStatus runs last to settle visibility.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        initCondition();
        initCalpolicy();
        loadUserSetting();
        initCalcScope();
        changManuorgStatus();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Each field triggers only the steps that depend on it; fields not listed cause no change.
        switch (proName) {
            case "manuorg":
                initCalcScope();
                break;
            // A new org re-runs the whole defaulting chain: initCondition picks the cost account
            // of the org, or clears cost account, period, currency and manuorg when none is found.
            case "org":
                initCondition();
                initCalpolicy();
                initCalcScope();
                changManuorgStatus();
                break;
            // When more than 30 cost centers are chosen, isOverMaxNum has already put back the old
            // value, so the scope is not rebuilt for the rejected choice.
            case "costcenter":
                if (isOverMaxNum(e)) {
                    this.getView().showMessage(ResManager.loadKDString("多选框不能选择超过30个。", "FinishCalWizardsEditPlugin_1",
                            "macc-sca-form", new Object[0]));
                } else {
                    initCalcScope();
                }
                break;
            // The org is filled from the account when empty, then currency and period come from
            // the account. Period must be set before initCalcScope, which stops while the period
            // is empty.
            case "costaccount":
                setOrgByCostAccount();
                setCurrency();
                setPeriod();
                initCalcScope();
                break;
            case "costobject":
                // Only a non-null new value fills the row details; clearing a row's cost object
                // leaves its other columns as they were.
                if (e.getChangeSet()[0].getNewValue() != null) {
                    setRelatedInfo(e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the first change-set entry is checked. Example: 31 centers selected gives size 31 > 30,
     * so the field is reset to its old value and true is returned; exactly 30 passes.
     */
    private boolean isOverMaxNum(PropertyChangedArgs e) {

        if (e.getChangeSet() != null && e.getChangeSet()[0] != null) {
            DynamicObjectCollection dyColl = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            if (dyColl != null && dyColl.size() > 30) {
                this.getView().getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The follow-up runs only after the form operation itself succeeded; other operation keys
        // are ignored.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            switch (e.getOperateKey()) {
                case "calc":
                    doCalc();
                    break;
                case "check":
                    doCheck();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each row of the multi-select holds the org under "fbasedataid"; its master id is collected,
     * and the set drops duplicates. A null collection yields an empty set.
     */
    private Set<Long> getManuorgSet() {

        Set<Long> manuorgSet = new HashSet<>(16);
        DynamicObjectCollection manuorgs = this.getModel().getDataEntity()
                .getDynamicObjectCollection("manuorg");
        if (manuorgs == null) {
            return manuorgSet;
        }
        for (DynamicObject row : manuorgs) {
            DynamicObject manuOrgDyn = row.getDynamicObject("fbasedataid");
            manuorgSet.add(manuOrgDyn.getLong("masterid"));
        }
        return manuorgSet;
    }

    /**
     * Rebuilds the grid from scratch: it clears all rows, takes the finished cost objects in
     * range, sums their planned output per group, and writes one row per group.
     */
    private void initCalcScope() {
        logger.info("initCalcScope 0");
        if (calcScopeiniting) {
            return;
        }
        try {
            calcScopeiniting = true;
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Early returns leave the existing grid untouched while the header is incomplete; the
            // finally block still resets the guard.
            if (CadEmptyUtils.isEmpty(org)) {
                return;
            }
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                return;
            }
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            if (period == null) {
                return;
            }
            // Rows are written between beginInit and endInit, and the view is refreshed explicitly
            // afterwards.
            this.getModel().beginInit();
            logger.info("initCalcScope entryentity");
            this.getModel().deleteEntryData("entryentity");
            logger.info("initCalcScope getCostObjectRange");
            Set<Long> noCalCcSet = getCostObjectRange();
            logger.info("initCalcScope getCostObjectRelateInfo");
            DataSet calcDataSet = getCostObjectRelateInfo(noCalCcSet);

            // With no data, one blank row is left so the user can still add a cost object by hand
            // through the picker.
            if (calcDataSet == null || calcDataSet.isEmpty()) {
                this.getModel().batchCreateNewEntryRow("entryentity", 1);
            } else {

                // One grid row per group: planyqyt receives the summed qty, and factnedqty the
                // summed totalinqty.
                for (Row row : calcDataSet) {
                    int curIndex = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("subcostcenter", row.getLong("costcenterid"), curIndex);
                    this.getModel().setValue("costobject", row.getLong("costobjectid"), curIndex);
                    this.getModel().setValue("matnumber", row.getLong("matmasterid"), curIndex);
                    this.getModel().setValue("baseunit", row.getLong("baseunit"), curIndex);
                    this.getModel().setValue("auxpty", row.getLong("auxpty"), curIndex);
                    this.getModel().setValue("planyqyt", row.getBigDecimal("qty"), curIndex);
                    this.getModel().setValue("factnedqty", row.getBigDecimal("totalinqty"), curIndex);
                }

            }
            // The DataSet must be closed by the caller; getCostObjectRelateInfo hands it over
            // open.
            if (calcDataSet != null) {
                calcDataSet.close();
            }
            logger.info("initCalcScope createNewEntryRow");
            this.getModel().endInit();
            // Values set during init are only shown after the entry grid is refreshed.
            this.getView().updateView("entryentity");
        } finally {
            calcScopeiniting = false;
        }
        logger.info("initCalcScope end");
    }

    private void initCondition() {
        logger.info("initCondition");
        // The current org is kept if present; otherwise the request org is used, or 0L when that
        // org lacks the checked function.
        Long accountOrgId = this.getDefaultOrg();
        this.getModel().setValue("org", accountOrgId);
        boolean flag = false;
        Long costAccountId = this.getCostAccountByAccoutOrg(accountOrgId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            flag = true;
            this.getModel().setValue("costaccount", costAccountId);
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("manuorg", null);
        }
        if (flag) {
            // The period becomes the current period of the chosen account, and the currency then
            // comes from the account's calculation policy.
            DynamicObject periodId = PeriodHelper.getCurrentPeriod(costAccountId);
            this.getModel().setValue("period", periodId.getLong("id"));
            setCurrency();
        }
    }

    /**
     * Queries enabled and initialised cost accounts of the org for the current app. Exactly one
     * row gives that account. Several rows give the first one flagged as main, so if the second of
     * two rows is main, the second is returned. No rows, or several with none main, give null.
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        QFilter calorg = new QFilter("org", "=", accountOrgId);
        QFilter appnum = new QFilter("appnum", "=", AppIdHelper.getCurAppNum(this.getView()));
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);// 已启用 true

        isStartStdCostFilter.and("entryentity.isinit", "=", Boolean.TRUE);// 已初始化 true
        DynamicObjectCollection cal_bd_costaccounts = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
                new QFilter[] {calorg, isStartStdCostFilter, appnum});
        Long costaccountId = null;
        if (cal_bd_costaccounts.size() == 1) {
            costaccountId = ((DynamicObject) cal_bd_costaccounts.get(0)).getLong("costaccount");
        } else if (cal_bd_costaccounts.size() > 1) {
            // 主账簿
            for (DynamicObject cal_bd_costaccount : cal_bd_costaccounts) {
                if (cal_bd_costaccount.getBoolean("ismainaccount")) {
                    costaccountId = cal_bd_costaccount.getLong("costaccount");
                    break;
                }
            }
        }
        return costaccountId;
    }

    /**
     * Returns the master id of the org already on the form. Failing that, it returns the request
     * org id when that org passes the function check for "10", and otherwise 0L.
     */
    private Long getDefaultOrg() {

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return org.getLong("masterid");
        }

        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            return currentOrgId;
        }
        return 0L;
    }

    /**
     * Steps in order: validate, refuse closed periods, build the parameter, take the mutex lock,
     * start the task, save the user settings.
     */
    private void doCalc() {
        if (!calcParaVilidator()) {
            return;
        }

        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        String orgName = org.getLocaleString("name").getLocaleValue();

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        Long costTypeId = costAccount.getLong("id");

        Set<Long> manuorgSet = getManuorgSet();

        // The closed-period check runs only per chosen manufacturing org. With none chosen, no
        // period check is made here, and the first closed one stops the run.
        if (!CadEmptyUtils.isEmpty(manuorgSet)) {
            for (Long manuOrgId : manuorgSet) {
                boolean isCloseAccount = CostCloseAccountHelper.checkIsCloseAccount(org.getLong("id"), manuOrgId,
                        costTypeId, this.getModel().getDataEntity().getDynamicObject("period").getLong("id"));
                if (isCloseAccount) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("当前期间已关账，不允许进行期末成本计算。",
                                    "FinishCalWizardsEditPlugin_2", "macc-sca-form", new Object[0]));
                    return;
                }
            }
        }

        // The multi-factory flag of the cost account, together with the manufacturing org set,
        // decides what the mutex lock covers.
        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costTypeId);
        boolean locked = false;
        try {
            String calcParam = buildCalcParam(ScaCheckerWayEnum.CHECKERWAY_BEFORECALC);
            // An empty parameter means the grid had no usable cost objects.
            if (CadEmptyUtils.isEmpty(calcParam)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("没有符合条件的成本对象，不能继续完工结算。",
                                "FinishCalWizardsEditPlugin_3", "macc-sca-form", new Object[0]));
                return;
            }
            JSONObject calcParamJs = JSONObject.fromObject(calcParam);
            // The task config id and check config id are fixed constants; the check config id
            // travels inside the JSON parameter.
            Long calcTaskConfigId = FinshCalcCheck.CALCTASKID;
            calcParamJs.accumulate("checkConfigId", FinshCalcCheck.CALCCHECKCONFIGID);
            // A non-empty return means the lock was not taken; the message holds a %s that is
            // filled with the org name.
            String lockErrStr = CalcMutexHelper.checkMutexAndLock("finish", enableMulFactory,
                    costTypeId, manuorgSet);
            if (StringUtils.isNotEmpty(lockErrStr)) {
                this.getView().showErrorNotification(String.format(lockErrStr, orgName));
                return;
            }

            // Set only after the lock is held, so the catch block releases only a lock this call
            // acquired. On success the lock is still held when this method returns.
            locked = true;
            TaskHelper.startTask(this.getView(), this.getModel(), calcTaskConfigId, calcParamJs.toString(),
                    "2");
            // Settings are saved only once the task has started; saveUserSetting logs and swallows
            // its own errors.
            saveUserSetting();
        } catch (Exception e) {
            // Runs for any exception inside the try; the lock is released only when this call
            // took it. The exception is rethrown as a KDBizException that carries only the message.
            if (locked) {
                CalcMutexHelper.releaseMuteFromSet("finish", enableMulFactory, costTypeId,
                        manuorgSet);
            }
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * Validates like calc but takes no lock and starts no task; it opens the check-task settings
     * form in a new tab, passing the check-only parameter.
     */
    private void doCheck() {
        if (!checkParaVilidator()) {
            return;
        }

        String checkParam = buildCalcParam(ScaCheckerWayEnum.CHECKERWAY_ONlY);
        if (CadEmptyUtils.isEmpty(checkParam)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("没有符合条件的成本对象，不能继续合法性检查。",
                            "FinishCalWizardsEditPlugin_4", "macc-sca-form", new Object[0]));
            return;

        }
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("cad_checktasksetting");
        lsp.setCustomParam("checktype", 2);
        lsp.setCustomParam("calcParam", checkParam);
        lsp.setCustomParam("calType", "sca_finishcalwizards");
        lsp.setCaption(
                ResManager.loadKDString("完工产品结算合法性检查", "FinishCalWizardsEditPlugin_5", "macc-sca-form", new Object[0]));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    /**
     * Builds the JSON shared by calc and check. Org, cost account and currency are passed as
     * master ids, but the period as its own id, with dates in "yyyy-MM-dd HH:mm:ss" form.
     */
    private String buildCalcParam(ScaCheckerWayEnum checkWay) {

        JSONObject calcParamJs = new JSONObject();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        calcParamJs.accumulate("org", org.getLong("masterid"));
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        calcParamJs.accumulate("costaccount", costAccount.getLong("masterid"));
        String calcVersion = (String) this.getModel().getValue("calcversion");
        calcParamJs.accumulate("calcVersion", calcVersion);
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // Without a period, the period key and both date keys are left out.
        if (period != null) {
            calcParamJs.accumulate("period", period.getLong("id"));
            calcParamJs.accumulate("startDate",
                    TimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
            calcParamJs.accumulate("endDate", TimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
        }
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        calcParamJs.accumulate("currencyId", currency.getLong("masterid"));
        Set<Long> costCenterSet = getCostCenterSet();
        Set<Long> manuorgSet = this.getManuorgSet();
        // manuOrgIds holds the user's chosen orgs, while manuOrgList below holds every production
        // org the user may use under the accounting org.
        calcParamJs.accumulate("manuOrgIds", manuorgSet);
        List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(org.getLong("id")),
                getBillEntityId(), CALC_PERM, this.getView().getFormShowParameter().getAppId());
        calcParamJs.accumulate("manuOrgList", manuIdList);
        calcParamJs.accumulate("costcenters", costCenterSet);
        // entrycostcenters is always sent as an empty set.
        calcParamJs.accumulate("entrycostcenters", new HashSet<>(1));
        Set<Long> calcCostObjects = getCostObjectIds();
        // Returns null when the grid yields no cost object ids, and both callers treat that as
        // having no cost objects in scope.
        if (CadEmptyUtils.isEmpty(calcCostObjects)) {
            return null;
        }
        calcParamJs.accumulate("costobjects", calcCostObjects);
        // Per cost center master id, the number of grid rows that carry it.
        Map<String, Long> ccAndCoInfos = getCCAndCoInfos();
        calcParamJs.accumulate("ccAndCoInfos", ccAndCoInfos);
        calcParamJs.accumulate("checkway", checkWay.getValue());
        calcParamJs.accumulate("matCalType", "3");  //都是完工结算 
        calcParamJs.accumulate("mfgCalType", "4");  //都是完工结算 
        // 会计记账类型
        calcParamJs.accumulate("costtypeid",
                CalcMutexHelper.getCostTypeIdBy(Long.valueOf(costAccount.getLong("masterid"))));

        // The rates are passed as raw model values; conditionVilidator has already checked that
        // min is not above max.
        calcParamJs.accumulate("maxDiffRate", this.getModel().getValue("maxrate"));
        calcParamJs.accumulate("minDiffRate", this.getModel().getValue("minrate"));
        return calcParamJs.toString();
    }

    /**
     * Master ids of the header cost centers; an empty selection gives an empty set.
     */
    private Set<Long> getCostCenterSet() {
        Set<Long> costCenterSet = Sets.newHashSet();
        DynamicObjectCollection costCenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");

        if (!CadEmptyUtils.isEmpty(costCenters)) {
            for (DynamicObject row : costCenters) {
                DynamicObject costcenter = row.getDynamicObject("fbasedataid");
                costCenterSet.add(costcenter.getLong("masterid"));
            }
        }
        return costCenterSet;
    }

    /**
     * Returns null when the grid collection is empty, and an empty set when every row has no cost
     * object.
     */
    private Set<Long> getCostObjectIds() {

        Set<Long> ids = new HashSet<>();

        DynamicObjectCollection costobjectinfos = this.getModel().getEntryEntity("entryentity");
        if (!CadEmptyUtils.isEmpty(costobjectinfos)) {
            for (int index = 0; index < costobjectinfos.size(); index++) {
                DynamicObject rowobject = (DynamicObject) costobjectinfos.get(index);
                DynamicObject costobjectitem = (DynamicObject) rowobject.get("costobject");
                if (costobjectitem != null) {
                    ids.add(costobjectitem.getLong("id"));
                }
            }
        } else {
            return null;
        }
        return ids;
    }

    /**
     * Counts grid rows per cost center master id, taken as a string. Example: two rows with center
     * A and one with B give {A=2, B=1}. Rows without a center are skipped, and rows without a cost
     * object are still counted.
     */
    private Map<String, Long> getCCAndCoInfos() {

        Map<String, Long> ccAndcoInfos = new HashMap<>();

        DynamicObjectCollection costobjectinfos = this.getModel().getEntryEntity("entryentity");
        if (!CadEmptyUtils.isEmpty(costobjectinfos)) {
            for (int index = 0; index < costobjectinfos.size(); index++) {
                DynamicObject rowobject = (DynamicObject) costobjectinfos.get(index);
                DynamicObject costcenteritem = (DynamicObject) rowobject.get("subcostcenter");
                if (!CadEmptyUtils.isEmpty(costcenteritem)) {
                    if (!ccAndcoInfos.containsKey(costcenteritem.getString("masterid"))) {
                        ccAndcoInfos.put(costcenteritem.getString("masterid"), 1L);
                    } else {
                        Long costObjectCount = ccAndcoInfos.get(costcenteritem.getString("masterid"));
                        costObjectCount = costObjectCount + 1L;
                        ccAndcoInfos.put(costcenteritem.getString("masterid"), costObjectCount);
                    }
                }
            }
        }
        return ccAndcoInfos;
    }

    /**
     * Keeps order and duplicates; the collection must not be null.
     */
    private List<Long> getCostCenterIds(DynamicObjectCollection costcenters) {
        List<Long> costCenterIds = new ArrayList<>();
        for (DynamicObject row : costcenters) {
            DynamicObject costcenter = row.getDynamicObject("fbasedataid");
            costCenterIds.add(costcenter.getLong("masterid"));
        }
        return costCenterIds;
    }

    /**
     * Reads the currency from the account's calculation policy by id. Does nothing when the
     * account or its policy is empty.
     */
    private void setCurrency() {
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costaccount == null) {
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy",
                "currency", new QFilter[] {new QFilter("id", "=", calpolicy.getLong("id"))});
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }

    /**
     * Takes the current period from the system control record for this org and account; the period
     * stays as it was when no record exists.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (org == null || costaccount == null) {
            return;
        }

        QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccount.getLong("id"));
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "id, entry.currentperiod currentperiod", new QFilter[] {orgQF, costaccountQF});

        if (sysCtrlEntity != null) {
            this.getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
        }
    }

    /**
     * Fills one grid row from the chosen cost object: the cost center, the material reloaded from
     * the cache by master id, and that material's base unit.
     */
    private void setRelatedInfo(PropertyChangedArgs e) {
        DynamicObject costObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (CadEmptyUtils.isEmpty(costObject)) {
            return;
        }
        int curIndex = e.getChangeSet()[0].getRowIndex();

        DynamicObject material = costObject.getDynamicObject("material");
        DynamicObject costcenter = costObject.getDynamicObject("costcenter");
        this.getModel().setValue("subcostcenter", costcenter, curIndex);
        material = BusinessDataServiceHelper.loadSingleFromCache(material.getLong("masterid"), "bd_material");
        this.getModel().setValue("matnumber", material, curIndex);
        this.getModel().setValue("baseunit", material.getDynamicObject("baseunit"), curIndex);

        Set<Long> costObjectIds = new HashSet<>();
        costObjectIds.add(costObject.getLong("id"));
        // The planned output query is also filtered by the header cost centers. With no match, the
        // aux, qty and totalinqty columns keep their old values; with several groups, the last
        // group wins because each pass overwrites the same row.
        DataSet costObjectInfos = getCostObjectRelateInfo(costObjectIds);
        for (Row row : costObjectInfos) {
            this.getModel().setValue("auxpty", row.getLong("auxpty"), curIndex);
            this.getModel().setValue("factnedqty", row.getBigDecimal("totalinqty"), curIndex);
            this.getModel().setValue("planyqyt", row.getBigDecimal("qty"), curIndex);
        }
        costObjectInfos.close();
    }

    /**
     * Checks in a fixed order, and the first failure shows its message and returns false. operName
     * is the prefix the caller puts into the %s messages.
     */
    private boolean conditionVilidator(String operName) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请按要求填写“核算组织”。", "FinishCalWizardsEditPlugin_6",
                            "macc-sca-form", new Object[0]));
            return false;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getDataEntity()
                .getDynamicObject("costaccount");
        if (costAccount == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请按要求填写“成本账簿”。", "FinishCalWizardsEditPlugin_7",
                            "macc-sca-form", new Object[0]));
            return false;
        }
        // 判断核算期间是不是成本账簿当前期间
        DynamicObject period = this.getModel().getDataEntity().getDynamicObject("period");
        if (period == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请按要求填写“核算期间”。", "FinishCalWizardsEditPlugin_7",
                            "macc-sca-form", new Object[0]));
            return false;
        }
        QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costAccount.getLong("id"));
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "id, entry.currentperiod currentperiod", new QFilter[] {orgQF, costaccountQF});

        // When the chosen period is not the account's current period, it is switched and the scope
        // rebuilt, so the user sees the refreshed range before retrying. No control record means
        // no period check.
        if (sysCtrlEntity != null && sysCtrlEntity.getLong("currentperiod") != period.getLong("id")) {
            this.getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
            initCalcScope();
            this.getView()
                    .showTipNotification(ResManager.loadKDString("“核算期间”非“成本账薄”的当前期间，刷新成当期期间并确认计算范围后再点击计算。",
                            "FinishCalWizardsEditPlugin_7", "macc-sca-form", new Object[0]));
            return false;
        }

        // The cost account must have finished initialisation for the current app.
        boolean isInit = StartCostHelper.isInit((Long) costAccount.getPkValue(),
                AppIdHelper.getCurAppNum(this.getView()));
        if (!isInit) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("%s，账簿未结束初始化。", "FinishCalWizardsEditPlugin_8", "macc-sca-form", new Object[0]),
                    operName));
            return false;
        }
        if (CadEmptyUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("%s，“核算范围”核算范围无数据。", "FinishCalWizardsEditPlugin_9",
                            "macc-sca-form", new Object[0]), operName));
            return false;
        }
        BigDecimal minRate = this.getModel().getDataEntity().getBigDecimal("minrate");
        BigDecimal maxRate = this.getModel().getDataEntity().getBigDecimal("maxrate");
        // Min above max fails; equal values pass. Example: min 0.10 and max 0.05 is rejected.
        if (minRate.compareTo(maxRate) > 0) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("%s，“差异率范围”设置不正确。", "FinishCalWizardsEditPlugin_10",
                            "macc-sca-form", new Object[0]), operName));
            return false;
        }
        return true;
    }

    /**
     * Supplies the check-failure prefix for the shared validation.
     */
    private boolean checkParaVilidator() {
        String operName = ResManager.loadKDString("合法性检查失败", "FinishCalWizardsEditPlugin_11", "macc-sca-form",
                new Object[0]);
        return conditionVilidator(operName);
    }

    /**
     * When minrate prints exactly as INVALIDRATE, the task record list opens and nothing is
     * calculated. The test compares string forms, so the value must print with the same four
     * decimal places.
     */
    private boolean calcParaVilidator() {
        final String INVALIDRATE = "9999999999.0000";
        if (INVALIDRATE.equals(this.getModel().getValue("minrate").toString())) {
            openTarskRecord();
            return false;
        }
        String operName = ResManager.loadKDString("计算失败", "FinishCalWizardsEditPlugin_12", "macc-sca-form",
                new Object[0]);
        return conditionVilidator(operName);
    }

    /**
     * Asks FinishCalcHelper for the finished cost objects of org, account, period, cost centers
     * and manufacturing orgs. Returns null when the header is incomplete, or when a multi-factory
     * org has no manufacturing org.
     */
    private Set<Long> getCostObjectRange() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return null;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            return null;
        }
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (period == null) {
            return null;
        }
        DynamicObjectCollection costcenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");
        List<Long> costCenters = getCostCenterIds(costcenters);
        CalcDataArgs args = new CalcDataArgs();
        args.setOrgId(org.get("id"));
        args.setCostAcctId(costAccount.getPkValue());
        args.setCostCenterIds(costCenters);
        Set<Long> manuorgSet = getManuorgSet();
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (enableMulFactory && CadEmptyUtils.isEmpty(getManuorgSet())) {
            return null;
        }
        // An empty manufacturing org set is passed as null rather than as an empty set.
        args.setManuOrgIds(manuorgSet.size() > 0 ? manuorgSet : null);
        args.setPeriodId(period.get("id"));
        return FinishCalcHelper.getFinishedCostObject(args);
    }

    /**
     * Reads planned output bills for the given cost objects under the org's master id, and under
     * the header cost centers when any are chosen. It groups by cost center, cost object, unit,
     * material and aux, summing qty and totalinqty. Example: two bills with the same key and qty
     * 10 and 5 give one row with qty 15.
     */
    private DataSet getCostObjectRelateInfo(Set<Long> costObjects) {
        // Label that identifies this query in the DataSet engine.
        String algoKey = "kd.macc.sca.opplugin.calc.FinishCalWizardsEditPlugin.getCostObjectRelateInfo";
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return null;
        }
        DynamicObjectCollection costcenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");

        QFilter noCcFilter = new QFilter("costobject", "in", costObjects);
        noCcFilter.and(new QFilter("accountorg", "=", org.get("masterid")));

        if (!CadEmptyUtils.isEmpty(costcenters)) {
            noCcFilter.and(new QFilter("costcenter", "in", getCostCenterIds(costcenters)));
        }

        DataSet finishPlannedOutData = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
                "costcenter.masterid costcenterid,costobject.id costobjectid,costobject.material.baseunit.id baseunit,material.masterid matmasterid,auxpty,qty,totalinqty",
                new QFilter[] {noCcFilter}, null);
        GroupbyDataSet groupDataSet = finishPlannedOutData.groupBy(
                new String[] {"costcenterid", "costobjectid", "baseunit", "matmasterid", "auxpty"});
        groupDataSet.sum("qty");
        groupDataSet.sum("totalinqty");
        return groupDataSet.finish();
    }

    /**
     * Restores the saved "min,max" rates and, when the saved org id equals the current org id, the
     * saved cost centers and manufacturing orgs. A blank rate string returns at once, so the saved
     * condition is skipped as well.
     */
    private void loadUserSetting() {
        final int length = 2;
        String userId = RequestContext.get().getUserId();
        QFilter[] filters = new QFilter[]{new QFilter("user", "=", Long.valueOf(userId))};
        DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "finishcalwizardsrate,condition", filters);
        if (userDataRecord == null || userDataRecord.getString("finishcalwizardsrate").trim().isEmpty()) {
            return;
        } else {
            String rate = userDataRecord.getString("finishcalwizardsrate");
            String[] rates = rate.split(",");
            // Rates apply only when the string splits into exactly two parts, as in "0.1,0.5".
            if (rates.length == length) {
                this.getModel().setValue("minrate", rates[0]);
                this.getModel().setValue("maxrate", rates[1]);
            }
            String josnStr = userDataRecord.getString("condition");
            if (StringUtils.isNotEmpty(josnStr)) {
                Map<String, Object> map = CadUserDataRecordHelper.fromJSONString(josnStr);
                if (map.get("orgId") != null) {
                    Long orgId = (Long) map.get("orgId");
                    DynamicObject orgDyo = (DynamicObject) this.getModel().getValue("org");
                    if (orgDyo != null && orgDyo.getLong("id") == orgId) {
                        if (map.get("costCenterIds") != null) {
                            List<Long> ids = (List<Long>) map.get("costCenterIds");
                            // Empty saved lists are ignored, so a previous selection on the form
                            // is not cleared.
                            if (ids.size() > 0) {
                                this.getModel().setValue("costcenter", ids.toArray());
                            }
                        }
                        if(map.get("manuOrgId") != null) {
                            List<Long> ids = (List<Long>) map.get("manuOrgId");
                            if (ids.size() > 0) {
                                this.getModel().setValue("manuorg", ids.toArray());
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Saves the rates as "min,max" and a JSON holding the org id, cost center ids and
     * manufacturing org ids. It updates the user's existing record or creates a new one, and logs
     * and swallows any exception so a failed save does not disturb the started task.
     */
    private void saveUserSetting() {
        try {

            BigDecimal minRate = this.getModel().getDataEntity().getBigDecimal("minrate");
            BigDecimal maxRate = this.getModel().getDataEntity().getBigDecimal("maxrate");
            if (minRate == null || maxRate == null) {
                return;
            }
            String finishCalWizardsRate = String.format("%s,%s", minRate.toString(), maxRate.toString());

            QFilter[] filters = new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())};
            DynamicObject idInfo = QueryServiceHelper.queryOne("cad_userdatarecord", "id", filters);

            // The org's own id is stored, which is what loadUserSetting compares against.
            Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            DynamicObjectCollection costcenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");
            List<Long> costCenterIds = getCostCenterIds(costcenters);

            Set<Long> manuorgSet = this.getManuorgSet();

            Map<String, Object> saveMap = CadUserDataRecordHelper.toMap(orgId, costCenterIds,
                    new ArrayList<>(manuorgSet));
            String saveJson = CadUserDataRecordHelper.toJSONString(saveMap);
            if (idInfo != null) {
                DynamicObject userDataRecord = BusinessDataServiceHelper
                        .loadSingle(Long.valueOf(idInfo.getLong("id")), "cad_userdatarecord");
                userDataRecord.set("finishcalwizardsrate", finishCalWizardsRate);
                userDataRecord.set("condition", saveJson);
                SaveServiceHelper.update(userDataRecord);
            } else {
                DynamicObject userDataRecord = BusinessDataServiceHelper
                        .newDynamicObject("cad_userdatarecord");
                userDataRecord.set("modifytime", new Date());
                userDataRecord.set("user", RequestContext.get().getUserId());
                userDataRecord.set("finishcalwizardsrate", finishCalWizardsRate);
                userDataRecord.set("condition", saveJson);
                SaveServiceHelper.save(new DynamicObject[] {userDataRecord});
            }
        } catch (Exception e) {
            logger.error(ResManager.loadKDString("用户数据记录保存失败。", "FinishCalWizardsEditPlugin_13", "macc-sca-form", new Object[0]), e);
            return;
        }
    }

    /**
     * Acts only while org is empty: it loads the full cost account and sets its calculation org.
     */
    private void setOrgByCostAccount() {

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        }

        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if (account == null) {
            return;
        }

        DynamicObject costAccount = (DynamicObject) BusinessDataServiceHelper.loadSingle(account.getPkValue(),
                "cal_bd_costaccount");
        this.getModel().setValue("org",
                costAccount != null ? costAccount.getLong("calorg.id") : null);
    }

    /**
     * Opens the task record list in a new main tab.
     */
    private void openTarskRecord() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("sca_taskrecord");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    /**
     * Sets only visibility from the multi-factory flag of the org; initCalpolicy also sets the
     * required flag and clears the value.
     */
    private void changManuorgStatus() {
        Object accountorg = this.getModel().getValue("org");
        if(accountorg != null &&
        OrgHelper.isOrgEnableMultiFactory((Long)((DynamicObject)accountorg).getPkValue())) {
            this.getView().setVisible(true, new String[] {"manuorg"});
        }else {
            this.getView().setVisible(false, new String[] {"manuorg"});
        }
    }

}
