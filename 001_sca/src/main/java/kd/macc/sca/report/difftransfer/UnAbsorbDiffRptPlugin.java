/*
 * Drives the filter form of an unabsorbed-cost report. It seeds the accounting-org field from the
 * request context, then chains defaults: chosen orgs fill the cost accounts, the cost accounts
 * fill the currency and period bounds, and period edits keep the begin period from passing the end
 * period. Before-F7 listeners on each lookup narrow the selectable rows using the org,
 * manufacturing org, cost account and cost center already on the form, so those fields are meant
 * to be filled in that order. verifyQuery blocks a query until org, cost account, currency and
 * both periods are set. Column hiding, row clearing and an operation log then shape the result.
 */
package kd.macc.sca.report.difftransfer;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 未吸收费用报表插件
 */
public class UnAbsorbDiffRptPlugin extends AbstractReportFormPlugin {
    /**
     * Log service looked up once per plugin instance; only afterQuery uses it, to record the
     * query.
     */
    private  ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
    //合并相同值时需要清空的字段
    private static final String[] clearFileName = new String[]{"periodnum","manuorgname","costcenternum","costcentername","entrycostobject","entrymaterialnum","entrymaterial"};
    // 成本核算体系实体
    private static final String CAL_SYSCTRLENTITY = "cal_sysctrlentity";

    /**
     * Runs after the model is bound to the view, so initOrg can read and write field values.
     */
    @Override
    public void afterBindData(EventObject e) {
        initOrg();
    }

    /**
     * 初始化核算组织
     */
    private void initOrg() {
        //获取组织
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        //已有组织则不再初始化
        if (!CollectionUtils.isEmpty(org)) {
            // Returning here also skips configManuOrg and setCostAccount, so a form that already
            // has orgs keeps its manufacturing org, cost account and periods.
            return;
        }
        //获取当前组织
        long currentOrgId = RequestContext.getOrCreate().getOrgId();

        //获取组织对应的组织职能
        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");

        //如果是核算组织，默认带入查询表单上
        if (isAccount) {
            // The org field is multi-select, so the current org is stored as a one-element array;
            // updateView refreshes the control so the new value is shown.
            this.getModel().setValue("org", new Object[]{currentOrgId});
            this.getView().updateView("org");
        } else {
            // When the current org fails the function check, the field stays empty, but the two
            // calls below still run, hiding manuorg and clearing the cost account.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnAbsorbDiffRptPlugin_0", "macc-sca-form", new Object[0]));
        }
        // Both calls read the org value, so they must come after it has been settled above.
        this.configManuOrg();
        this.setCostAccount();

    }


    /**
     * Shows the manufacturing-org field only when OrgHelper reports multiple factories for at
     * least one selected accounting org. Showing it also resets it to null, so picks made under
     * earlier orgs do not carry over; with no orgs it is simply hidden.
     */
    private void configManuOrg() {
        DynamicObjectCollection orgList = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        if (orgList == null || orgList.size() == 0)
            this.getView().setVisible(false, new String[]{"manuorg"});
        else {
            // Each row of a multi-select base-data field holds the referenced object under
            // "fbasedataid", whose id is the org id; the listeners below repeat this extraction.
            List<Long> orgIds = orgList.stream().map(orgMul ->
                    orgMul.getDynamicObject("fbasedataid").getLong("id")
            ).collect(Collectors.toList());
            List<Long> enableMulOrgIds = OrgHelper.getOrgEnableMultiFactory(orgIds);
            if (enableMulOrgIds == null || enableMulOrgIds.isEmpty()) {
                this.getView().setVisible(false, new String[]{"manuorg"});
            } else {
                this.getView().setVisible(true, new String[]{"manuorg"});
                this.getModel().setValue("manuorg", null);
            }
        }
    }

    /**
     * The form's data entity type name serves as the entity key for permission lookups and is
     * passed to the report query in verifyQuery.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Registers a before-F7 listener on each lookup field. Every listener appends QFilters to the
     * picker's list filter, so the picker lists only rows consistent with values already on the
     * form.
     */
    @Override
    public void initialize() {
        super.initialize();
        //设置核算组织过滤
        BasedataEdit orgInput = this.getControl("org");
        orgInput.addBeforeF7SelectListener((evt) -> {
            // Accounting orgs the user has permission for under this entity and app id; the picker
            // is limited to these ids.
            List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            QFilter qfId = new QFilter("id", "in", orgIds);
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(qfId);
        });
        //设置生产组织过滤
        BasedataEdit manuOrgInput = this.getControl("manuorg");
        // Candidates are production orgs linked to the selected multi-factory accounting orgs,
        // narrowed by getUserHasPermOrgs to those where the user holds a permission.
        manuOrgInput.addBeforeF7SelectListener((evt) -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnAbsorbDiffRptPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            }
            //根据核算组织关联的工厂获取生产组织
            List<Long> orgIdSet = new ArrayList<>();
            org.forEach((o) -> {
                orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            // Only accounting orgs with multiple factories enabled feed the permission lookup; if
            // none qualify, the IN filter gets an empty set.
            List<Long> orgEnableMultiFactory = OrgHelper.getOrgEnableMultiFactory(orgIdSet);
            //根据用户获取至少有单据新增型权限组织
            Set<Long> userHasPermOrgs = this.getUserHasPermOrgs(orgEnableMultiFactory);
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(new QFilter("id", "in", userHasPermOrgs));
        });
        //设置成本账簿过滤
        BasedataEdit costAccountInput = this.getControl("costaccount");
        // Lists only cost accounts whose standard-cost start entries in this app are marked
        // initialized for one of the selected orgs.
        costAccountInput.addBeforeF7SelectListener((evt) -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");

            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnAbsorbDiffRptPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            }
            Set<Long> orgIdSet = new HashSet<>();
            org.forEach((o) -> {
                orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // The app id ties the lookup to this application's start records, so accounts set up
            // under another app are not offered.
            qFilters.add(getEndInitCostAccountIdsFilter(orgIdSet, this.getView().getFormShowParameter().getAppId()));

        });

        BasedataEdit beginPeriod = this.getControl("beginperiod");
        // Requires org and cost account first, then limits periods to the one period type shared
        // by the chosen accounts and to the span between their earliest start period and latest
        // current period.
        beginPeriod.addBeforeF7SelectListener((evt) -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnAbsorbDiffRptPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "UnAbsorbDiffRptPlugin_1", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Set<Long> orgIdSet = new HashSet<>();
            org.forEach((o) -> {
                orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            Set<Long> accountIdSet = new HashSet<>();
            costAccount.forEach((c) -> {
                accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id"));
            });
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // A null filter means the chosen accounts span more than one period type, so no single
            // period list fits them and the picker is cancelled.
            QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
            if (filter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "UnAbsorbDiffRptPlugin_2", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            qFilters.add(filter);
            // false keeps the upper bound, so a begin period cannot be later than the latest
            // current period of the chosen accounts.
            this.getStartPeriodFilter(qFilters, accountIdSet, false);
        });

        BasedataEdit endPeriod = this.getControl("endperiod");
        // Same checks as the begin-period picker; the only difference is the flag passed to
        // getStartPeriodFilter below.
        endPeriod.addBeforeF7SelectListener((evt) -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnAbsorbDiffRptPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "UnAbsorbDiffRptPlugin_1", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Set<Long> orgIdSet = new HashSet<>();
            org.forEach((o) -> {
                orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            Set<Long> accountIdSet = new HashSet<>();
            costAccount.forEach((c) -> {
                accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id"));
            });
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
            if (filter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "UnAbsorbDiffRptPlugin_2", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            qFilters.add(filter);
            // true drops the "<= current period" bound, so an end period may lie beyond the
            // accounts' current period.
            this.getStartPeriodFilter(qFilters, accountIdSet, true);
        });

        BasedataEdit costCenterInput = this.getControl("costcenter");
        // For each accounting org, CostCenterHelper builds a filter of cost centers under the
        // chosen manufacturing orgs. These filters are OR-ed together, and the picker additionally
        // requires a duty number condition.
        costCenterInput.addBeforeF7SelectListener((evt) -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "UnAbsorbDiffRptPlugin_3", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            } else {
                Set<Long> orgIdSet = new HashSet<>();
                org.forEach((o) -> {
                    orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
                });
                QFilter qfId = null;
                for (Long orgId : orgIdSet) {
                    // The manufacturing-org selection does not depend on orgId; an empty selection
                    // passes an empty list to the helper.
                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorg");
                    List<Long> manuOrgList = dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(orgId, manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    // OR-ing lets a cost center qualify through any one selected org: for orgs A
                    // and B the result is filterA or filterB.
                    if (qfId != null)
                        qfId = qfId.or(costCenterIdFilter);
                    else
                        qfId = costCenterIdFilter;
                }
                ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                QFilter qfNumber = new QFilter("orgduty.number", "=", "4");
                List<QFilter> qFilters = filterParameter.getQFilters();
                // When no org produced a filter, only the duty-number condition is applied;
                // otherwise both conditions must hold.
                if (qfId != null)
                    qFilters.add(qfId);
                qFilters.add(qfNumber);

            }

        });
        BasedataEdit costObject = this.getControl("costobject");
        // Narrows cost objects by the chosen cost centers, material, accounting orgs and, when
        // chosen, manufacturing orgs. Orgs are required; without them the picker is cancelled.
        costObject.addBeforeF7SelectListener((evt) -> {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObjectCollection costCenter = getModel().getDataEntity().getDynamicObjectCollection("costcenter");
            if (costCenter.size() > 0) {
                Set<Long> costCenterIds = new HashSet<>(16);
                costCenter.forEach((p) -> {
                    // Cost centers are matched through their masterid rather than the row id.
                    costCenterIds.add(p.getDynamicObject("fbasedataid").getLong("masterid"));
                });
                qFilters.add(new QFilter("costcenter", "in", costCenterIds));
            }
            DynamicObject material1 = this.getModel().getDataEntity().getDynamicObject("material");
            if (material1 != null) {
                qFilters.add(new QFilter("material", "=", material1.getPkValue()));
            }
            //核算组织
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            List<Long> orgIdSet = new ArrayList<>();
            org.forEach((o) -> {
                orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            // The cost-center and material conditions were already added before this check, but
            // the cancel stops the picker from opening.
            if (!orgIdSet.isEmpty()) {
                qFilters.add(new QFilter("org", "in", orgIdSet));
                DynamicObjectCollection manuorg = (DynamicObjectCollection) this.getModel().getValue("manuorg");
                List<Long> manuorgSet = new ArrayList<>();
                manuorg.forEach((o) -> {
                    manuorgSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
                });
                if (!manuorgSet.isEmpty()) {
                    qFilters.add(new QFilter("manuorg", "in", manuorgSet));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织", "UnAbsorbDiffRptPlugin_4", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            }
        });

        BasedataEdit material = this.getControl("material");
        // When a cost object is chosen, only the master record of that cost object's material is
        // listed.
        material.addBeforeF7SelectListener((evt) -> {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject costObj = getModel().getDataEntity().getDynamicObject("costobject");
            if (costObj != null) {
                // The material picker is keyed by master id, so the cost object's
                // material.masterid is compared to id.
                qFilters.add(new QFilter("id", "=", costObj.getLong("material.masterid")));
            }
        });

    }

    /**
     * 报表查询之后执行
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Any exception while building the messages or writing the log is swallowed, so a logging
        // failure never affects the displayed report.
        super.afterQuery(queryParam);
        try {
            String opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "UnAbsorbDiffRptPlugin_5", "macc-sca-form", new Object[0]), "UnAbsorbDiffRptPlugin_10", "macc-sca-form", new Object[0]);
            String opDescription = ResManager.loadResFormat(ResManager.loadKDString("未吸收费用查询成功!", "UnAbsorbDiffRptPlugin_6", "macc-sca-form", new Object[0]), "UnAbsorbDiffRptPlugin_11", "macc-sca-form", new Object[0]);
            // Recorded against the "sca_calcresultrpt" entity, with the current model passed to
            // the log helper.
            WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, "sca_calcresultrpt", this.getModel());
        }catch (Exception e){
            //异常不处理
        }
    }
    /**
     * Dispatches each changed field to the cascade step that depends on it; fields not listed need
     * no follow-up.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        switch (e.getProperty().getName()) {
            case "org":
                // setCostAccount clears the cost center and, when accounts are found, also runs
                // setCurrency and setPeriod; configManuOrg then resets the manufacturing org.
                setCostAccount();
                configManuOrg();
                break;
            case "costaccount":
                // setCurrency may clear costaccount when currencies differ, and setPeriod then
                // reads whatever value setCurrency left.
                setCurrency();
                setPeriod();
                break;
            case "beginperiod":
                // The flag names the field the user just edited, so setPeriodRange adjusts the
                // other one.
                setPeriodRange("begin");
                break;
            case "endperiod":
                setPeriodRange("end");
                break;
            case "showtype":
                setFieldVisible();
                break;
            default:
                break;
        }
    }

    /**
     * Show type "A" shows the cost object and business status fields; any other value, including
     * null, hides them.
     */
    private void setFieldVisible() {
        String showType = this.getModel().getDataEntity().getString("showtype");
        if ("A".equals(showType)) {
            this.setVisible(true);
        } else {
            this.setVisible(false);
        }
    }

    /**
     * Toggles both fields together, so they are always shown or hidden as a pair.
     */
    public void setVisible(boolean flag) {
        this.getView().setVisible(flag, new String[]{"costobject"});
        this.getView().setVisible(flag, new String[]{"bizstatus"});
    }


    /**
     * 归集期间,出现多个值会报错，所以限制一个
     */

    public void setCostAccount() {
        // Picks default cost accounts. Each org contributes its one enabled standard-cost account,
        // or its main account when it has several. Accounts are filled in only when all of them
        // share a single current period.
        IDataModel model = this.getModel();
        DynamicObjectCollection org = (DynamicObjectCollection) model.getValue("org");
        // The cost center depends on the org, so it is cleared even when the org is empty.
        model.setValue("costcenter", null);

        if (CollectionUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
            return;
        }

        Set<Long> orgIds = new HashSet<>();
        org.forEach((o) -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });
        //根据标准成本启用表，按组织获取成本账簿

        DynamicObjectCollection costAccounts = getCostAccount(orgIds);

        //判断同一组织下，只取一个成本账簿或者主账簿
        Map<Long, DynamicObjectCollection> orgAndCostMap = new HashMap<>();
        //key：组织，value：成本账簿集合
        for (DynamicObject costAccount : costAccounts) {
            // Groups rows by org. Example: org 1 with accounts 11 and 12 (12 flagged main) and org
            // 2 with only account 21 yields 12 and 21.
            orgAndCostMap.computeIfAbsent(costAccount.getLong("orgid"), r -> new DynamicObjectCollection()).add(costAccount);
        }
        List<Long> accountIds = new ArrayList<>();// 只判断组织维度，如果只有一个，就添加，有多个,取其主账簿
        for (Map.Entry<Long, DynamicObjectCollection> entry : orgAndCostMap.entrySet()) {
            DynamicObjectCollection values = entry.getValue();
            if (values.size() == 1) {
                accountIds.add(values.get(0).getLong("accountid"));
            } else {
                // An org with several accounts and none flagged main contributes no account.
                for (DynamicObject value : values) {
                    if (value.getBoolean("ismainaccount")) {
                        accountIds.add(value.getLong("accountid"));
                        break;
                    }
                }
            }
        }

        QFilter orgQF = new QFilter("org", QCP.in, orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", QCP.in, accountIds);
        // Reads each matching org/account's current period from the cost accounting system control
        // entity.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(CAL_SYSCTRLENTITY, "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF});

        Set<Long> periods = new HashSet<>();
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dynamicObject -> {
                periods.add(dynamicObject.getLong("currentperiod"));
            });
        }
        // Example: accounts whose current periods are 5 and 6 give a set of size 2, so the
        // accounts are cleared, because one begin/end default cannot serve both. No control rows
        // leaves the set empty, and the accounts are still set.
        if (accountIds.isEmpty() || periods.size() > 1) {
            this.getModel().setValue("costaccount", null);
        } else {
            // Stored as an array for the multi-select field; currency and periods are then derived
            // from it.
            model.setValue("costaccount", accountIds.toArray());
            this.getView().updateView("costaccount");
            this.setCurrency();
            this.setPeriod();
        }

    }

    /**
     * 成本账簿带出币别
     */
    public void setCurrency() {

        // Collects the calculation policies of the chosen accounts and reads their currencies.
        // Exactly one currency fills the field. More than one clears the cost account with a
        // notice, and none clears the currency.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> calpolicys = new HashSet<>();
        for (DynamicObject row : dynamicObjects) {
            // Accounts without a calculation policy are skipped; if none has one, the currency is
            // cleared.
            DynamicObject dynamicObject = row.getDynamicObject("fbasedataid").getDynamicObject("calpolicy");
            if (dynamicObject != null) {
                calpolicys.add(dynamicObject.getLong("id"));
            }
        }
        if (calpolicys.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> currencyIds = new HashSet<>();
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "in", calpolicys)});
        for (DynamicObject dynamicObject : objectCollection) {
            currencyIds.add(dynamicObject.getLong("currency"));
        }
        if (currencyIds.size() == 0) {
            this.getModel().setValue("currency", null);
            return;
        }
        // Example: two accounts whose policies carry different currencies give a set of size 2, so
        // the account selection is dropped instead of picking one currency.
        if (currencyIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。", "UnAbsorbDiffRptPlugin_7", "macc-sca-form", new Object[0]));
            this.getModel().setValue("costaccount", null);
            this.getView().updateView("costaccount");
        } else {
            this.getModel().setValue("currency", currencyIds.toArray()[0]);
            this.getView().updateView("currency");
        }
    }

    /**
     * 根据组织获取成本账簿
     */

    public DynamicObjectCollection getCostAccount(Set<Long> orgIds) {
        // Returns one row per enabled start entry for the given orgs, with orgid, accountid and
        // ismainaccount aliases that setCostAccount reads by name.
        QFilter accountorgQF = new QFilter("org", QCP.in, orgIds);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", QCP.equals, true);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "org.id as orgid,entryentity.costaccount.id as accountid," +
                "entryentity.costaccount.ismainaccount as ismainaccount", new QFilter[]{accountorgQF, enablestdtQF});
        return result;
    }

    /**
     * Derives default begin and end periods from the current period of the chosen org/account
     * pairs in the system control entity.
     */
    public void setPeriod() {
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        DynamicObjectCollection account = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();
        org.forEach((o) -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });
        account.forEach((c) -> {
            costAccountIds.add(c.getDynamicObject("fbasedataid").getLong("id"));
        });
        // Either side empty clears both periods without a view refresh; the refresh below runs
        // only in the query branch.
        if (orgIds.isEmpty() || costAccountIds.isEmpty()) {
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
        } else {
            //过滤组织、成本账簿获取当前期间
            QFilter orgQF = new QFilter("org", QCP.in, orgIds);
            QFilter costAccountQF = new QFilter("entry.costaccount", QCP.in, costAccountIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(CAL_SYSCTRLENTITY, "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod",
                    new QFilter[]{orgQF, costAccountQF});



            if (dynamicObjects.isEmpty()) {
                this.getModel().setValue("beginperiod", null);
                this.getModel().setValue("endperiod", null);
            } else {
                Set<Long> periods = new HashSet<>();
                Set<Long> periodTypes = Sets.newHashSetWithExpectedSize(4);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    periods.add(dynamicObject.getLong("currentperiod"));
                    periodTypes.add(dynamicObject.getLong("periodtype"));
                }
                // A period-type mismatch wins over the period count. With one type and one current
                // period, both bounds become that period. With several current periods, both are
                // left empty.
                if (periodTypes.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "UnAbsorbDiffRptPlugin_2", "macc-sca-form", new Object[0]));
                    this.getModel().setValue("beginperiod", null);
                    this.getModel().setValue("endperiod", null);
                } else if (periods.size() == 1) {
                    this.getModel().setValue("beginperiod", periods.toArray()[0]);
                    this.getModel().setValue("endperiod", periods.toArray()[0]);
                } else {
                    this.getModel().setValue("beginperiod", null);
                    this.getModel().setValue("endperiod", null);
                }
            }
            // Refreshes both controls after every outcome of the query branch, including the
            // cleared ones.
            this.getView().updateView("beginperiod");
            this.getView().updateView("endperiod");
        }
    }

    /**
     * Keeps begin not after end by comparing begin dates. When an edit puts them out of order, the
     * other field is overwritten with the edited period. Example: end is February and begin is
     * changed to March, so end becomes March too.
     */
    public void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("beginperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        if (beginperiod != null && endperiod != null) {
            // Equal begin dates count as in order; if either period is empty, nothing is compared.
            if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
                return;
            }

            if ("begin".equals(flag)) {
                this.getModel().setValue("endperiod", beginperiod);
            } else if ("end".equals(flag)) {
                this.getModel().setValue("beginperiod", endperiod);
            }
        }
    }

    /**
     * Queries standard-cost start entries of the given orgs and app that are flagged initialized,
     * and returns an IN filter on their cost account ids.
     */
    public static QFilter getEndInitCostAccountIdsFilter(Set<Long> orgIds, String appNum) {
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter[] filters = new QFilter[]{orgFilter, qfAppNum, isInitFilter};
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount as costaccountid", filters);
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(costAccountIds)) {
            Set<Long> costAccountIdList = costAccountIds.stream().map(costAccount -> {
                return costAccount.getLong("costaccountid");
            }).collect(Collectors.toSet());
            return new QFilter("id", "in", costAccountIdList);
        } else {
            // With no initialized entries, a condition on id equal to zero is returned instead of
            // an IN filter over an empty set.
            return new QFilter("id", QCP.equals, 0L);
        }
    }

    /**
     * Returns a filter limiting periods to the single period type found on start entries for the
     * given app, orgs and accounts. It returns null when more than one type appears. With no rows
     * it falls back to periodtype > 0, so the type does not narrow the list.
     */
    public static QFilter getPeriodTypeFilter(String appNum, Set<Long> orgId, Set<Long> costAccountId) {
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", "in", orgId);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "in", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype", new QFilter[]{qfAppNum, qfOrg, qfCostAccount});
        if (result.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        }
        Set<Long> periodTypeIds = new HashSet<>();
        for (DynamicObject row : result) {
            periodTypeIds.add(row.getLong("periodtype"));
        }
        if (periodTypeIds.size() > 1) {
            return null;
        } else {
            return new QFilter("periodtype", "in", periodTypeIds);
        }
    }

    /**
     *  获取至少有一个单据新增型功能权限的组织
     * @param accOrg 所有账簿组织
     */
    public Set<Long> getUserHasPermOrgs(List<Long> accOrg){
        // Unions, per accounting org, the production orgs ImportServiceHelper reports for this
        // user and entity; duplicates across orgs collapse in the set, and empty input gives an
        // empty set.
        Set<Long> productOrgs = Sets.newHashSetWithExpectedSize(16);
        for (Long org : accOrg) {
            productOrgs.addAll(ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org,this.getBillEntityId()));
        }
        return productOrgs;
    }

    /**
     * 查询参数校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // All five checks run before the notice, so one message covers every missing field instead
        // of stopping at the first.
        boolean isPass = true;
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection org = filter.getDynamicObjectCollection("org");
        if (CadEmptyUtils.isEmpty(org)) {
            isPass = false;
        }
        DynamicObjectCollection costAccount = filter.getDynamicObjectCollection("costaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            isPass = false;
        }
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            isPass = false;
        }
        DynamicObject beginPeriod = filter.getDynamicObject("beginperiod");
        if (beginPeriod == null) {
            isPass = false;
        }
        DynamicObject endPeriod = filter.getDynamicObject("endperiod");
        if (endPeriod == null) {
            isPass = false;
        }
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有内容未按要求填写。", "UnAbsorbDiffRptPlugin_8", "macc-sca-form", new Object[0]));
            return false;
        }
        // The entity name is added to the filter only after validation passes, so the report query
        // can read it under "entityId".
        FilterInfo filterInfo = queryParam.getFilter();
        filterInfo.addFilterItem("entityId", this.getBillEntityId());
        return super.verifyQuery(queryParam);
    }

    /**
     * 根据显示模式隐藏列
     * 1、成本中心、生产组织、成本对象
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        // Hides periodnum when period merging is on. Show type "B" hides the cost object,
        // manufacturing org, business status and source columns, and "C" also hides both cost
        // center columns. Any other type keeps them all.
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        //模式
        String showType = this.getModel().getDataEntity().getString("showtype");
        //同期间合并
        boolean periodMerge = this.getModel().getDataEntity().getBoolean("periodmerge");
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                // The period-merge rule is independent of the show type, so both can hide columns
                // in the same pass.
                if(periodMerge && "periodnum".equals(key)){
                    reportColumn.setHide(true);
                }
                if ("B".equals(showType)) {
                    if ("entrycostobject".equals(key) || "entrycostobjectname".equals(key) || "manuorgname".equals(key) || "entrybizstatus".equals(key) || "sourcenumber".equals(key) || "sourcerow".equals(key)) {
                        reportColumn.setHide(true);
                    }
                } else if ("C".equals(showType)) {
                    if ("costcenternum".equals(key) || "costcentername".equals(key) || "entrycostobject".equals(key) || "entrycostobjectname".equals(key) || "manuorgname".equals(key)
                        || "entrybizstatus".equals(key) || "sourcenumber".equals(key) || "sourcerow".equals(key)) {
                        reportColumn.setHide(true);
                    }
                }
            }
        }
        // Refreshes the report list control so the hidden flags take effect.
        this.getView().updateView("reportlistap");
    }

    /**
     * When "mergesame" is set, repeated values in the fields named by clearFileName are blanked
     * through ReportUtils. Every row with a cost object then gets that object's auxpty copied onto
     * the row.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Boolean mergesame = (Boolean) getModel().getValue("mergesame");
        if (mergesame) {
            // clearFileName lists period, manufacturing org, cost center, cost object and material
            // columns; other columns keep their values.
            ReportUtils.clearFileNameValue(clearFileName,rowData, clearFileName);

        }
        for (DynamicObject rowDatum : rowData) {
            DynamicObject entrycostobject = rowDatum.getDynamicObject("entrycostobject");
            if (entrycostobject == null) {
                continue;
            }
            // Rows without a cost object are skipped above, so their auxpty is left unchanged.
            rowDatum.set("auxpty", entrycostobject.get("auxpty"));
        }
    }

    /**
     * Builds a period range from the system control entries of the given accounts: ids from the
     * smallest start period up to, unless isEndPeriod, the largest current period. Example: rows
     * (start 3, current 7) and (start 5, current 9) give id >= 3 and id <= 9.
     */
    private void getStartPeriodFilter(List<QFilter> qFilters, Set<Long> costAccountId, boolean isEndPeriod) {
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query(CAL_SYSCTRLENTITY, "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", filter.toArray());
        if (result.isEmpty()) {
            // With no control rows, a condition on id equal to -1 is added in place of a range.
            qFilters.add(new QFilter("id", QCP.equals, -1L));
            return;
        }
        long startPeriod = result.get(0).getLong("startperiod");
        for (DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("startperiod");
            if (period < startPeriod) {
                startPeriod = period;
            }
        }
        long lastPeriod = result.get(0).getLong("currentperiod");
        for (DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("currentperiod");
            if (period > lastPeriod) {
                lastPeriod = period;
            }
        }
        // The lower bound applies to both pickers; only the begin picker also gets the upper
        // bound.
        qFilters.add(new QFilter("id", ">=", startPeriod));
        if (!isEndPeriod) {
            qFilters.add(new QFilter("id", "<=", lastPeriod));
        }
    }
}
