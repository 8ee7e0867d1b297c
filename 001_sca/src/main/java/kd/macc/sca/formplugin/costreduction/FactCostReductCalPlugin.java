/*
 * Drives the actual cost reduction calculation page, where the user picks an accounting org, a
 * cost account, a period and, for some settings, a production org. On load, initOrg fills defaults
 * from the login org or from the user's remembered record. Changing the cost account re-derives
 * the org, period, currency, related accounts and production-org visibility from the cost
 * parameter. For the "check" and "startcalc" buttons, beforeItemClick validates the form and
 * caches the parameter's dimension and range in the page cache, which itemClick,
 * conditionVilidator and buildCalParam later read. doCheck opens a check-task form and doCalc
 * takes mutexes and starts a task; both pass the JSON built by buildCalParam.
 */
package kd.macc.sca.formplugin.costreduction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.sca.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.common.helper.CostReductHelper;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;

/**
 * desc: 实际成本还原计算
 */
public class FactCostReductCalPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used to trace the mutex steps in doCalc and to log, rather than rethrow, failures in
     * saveUserSetting.
     */
    private static final Log logger = LogFactory.getLog(FactCostReductCalPlugin.class);

    /**
     * The model's entity type name serves as the entity key for the permission lookups in the F7
     * filters and in getNotHasPermAccountOrg.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Falls back to "sca" when the show parameter carries no app id, so the "sca"/"aca"
     * comparisons elsewhere always see a value. Code that reads getFormShowParameter().getAppId()
     * directly gets no such fallback; this includes the org F7 filter, getNotHasPermAccountOrg and
     * the remembered-setting check in doCheck.
     */
    private String getAppId() {
        return this.getView().getFormShowParameter().getAppId() == null ? "sca" : this.getView().getFormShowParameter().getAppId();
    }

    /**
     * Routes toolbar clicks to beforeItemClick and itemClick, and F7 opens of costaccount, period
     * and prdorg to beforeF7Select. No F7 listener is added for the org field here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbarap = this.getControl("toolbarap");
        toolbarap.addItemClickListener(this);
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit prdorg = this.getControl("prdorg");
        prdorg.addBeforeF7SelectListener(this);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("check".equals(itemKey) || "startcalc".equals(itemKey)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
            if (costaccount == null) {
                getView().showTipNotification(ResManager.loadKDString(
                        "请选择成本账簿。", "FactCostReductCalPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // The cost parameter is looked up by org id, cost account id and app id. It supplies
            // the dimension and range that every later step depends on.
            DynamicObject costParam = CostReductHelper.getCostParam(org.getLong("id"), costaccount.getLong("id"), getAppId());
            if (costParam == null) {
                getView().showTipNotification(ResManager.loadKDString(
                        "当前成本账簿没有维护实际成本还原计算维度，请先在成本参数-成本核算参数进行维护", "FactCostReductCalPlugin_1", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }

            String restoredimension = costParam.getString("restoredimension");//计算维度
            String restoreCalcRange = costParam.getString("restorecalcrange");//范围包含
            // With dimension equal to the org-plus-manufacturing-org value and a range that
            // contains neither the transfer-bill nor the purchase-in value, an empty production
            // org fails validation and the click is cancelled.
            if (!validatePrdOrg(restoredimension, restoreCalcRange)) {
                getView().showTipNotification(ResManager.loadKDString(
                        "还原计算维度包含生产组织，请选择生产组织", "FactCostReductCalPlugin_2", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // 权限校验
            if ("check".equals(itemKey)) {
                // Each button is checked against its own permission item id. isHasPermission
                // cancels the event itself, and the cache writes below still run after a
                // cancellation.
                isHasPermission(evt, "0K6+MBJCKDS2");
            } else if ("startcalc".equals(itemKey)) {
                isHasPermission(evt, "4730fc9f000025ae");
            }

            // 参数放缓存
            getPageCache().put("calcDimension", restoredimension);
            getPageCache().put("calcRange", restoreCalcRange);
        }
    }

    // 当成本核算参数-还原计算维度选择核算组织+生产组织时
    // 如果还原计算范围不包含“采购入库单”或“调拨单”时，组织+生产组织为必录，否则生产组织隐藏
    private boolean validatePrdOrg(String restoredimension, String restorecalcrange) {
        // Returns false only in the case where isShowProdOrg(String, String) would show the field
        // and the field is empty. The range string must be non-null whenever the dimension
        // matches, because contains is called on it.
        if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(restoredimension)) {
            if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())
                    && !restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())) {

                DynamicObject prdorg = (DynamicObject) getModel().getValue("prdorg");
                if (prdorg == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Reads the dimension and range that beforeItemClick cached for this same click, instead
        // of querying the cost parameter a second time.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("check".equals(itemKey) || "startcalc".equals(itemKey)) {
            String restoredimension = getPageCache().get("calcDimension");
            String restoreCalcRange = getPageCache().get("calcRange");

            if (StringUtils.isEmpty(restoredimension)) {
                getView().showTipNotification(ResManager.loadKDString(
                        "操作失败，请刷新后再试", "FactCostReductCalPlugin_3", "macc-sca-form", new Object[0]));
                return;
            }

            // When the current parameters hide the production org, any leftover value is cleared.
            // This keeps buildCalParam from sending a manuOrg id that the calculation should not
            // use.
            if (!isShowProdOrg(restoredimension, restoreCalcRange)) {
                // 不显示生产组织时，如果已有值，则清空
                this.getModel().setValue("prdorg", null);
            }

            // 根据参数判断
            if ("check".equals(itemKey)) {
                // 合法性检查
                doCheck();
            } else if ("startcalc".equals(itemKey)) {
                // 开始计算
                doCalc();
            }
        }
    }

    /**
     * Upserts one cad_userdatarecord row per user, holding the JSON of org, cost account and
     * production org; initOrg reads this row back. Any exception is logged and swallowed, so a
     * failed save never blocks a check or a calculation.
     */
    private void saveUserSetting(Long orgId, Long costaccountId, Long prdorgId) {
        // 将账簿信息记录到个人缓存信息表 实际成本还原参数
        try {
            QFilter[] filters = new QFilter[] {
                    new QFilter("user", "=", RequestContext.get().getUserId())
            };
            // Only the id is fetched here. When a row exists, it is reloaded in full so that the
            // update writes back a complete object.
            DynamicObject idInfo = QueryServiceHelper.queryOne("cad_userdatarecord", "id", filters);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("org", orgId);
            jsonObj.put("costaccount", costaccountId);
            jsonObj.put("prdorg", prdorgId);
            // For example, org 1, account 10 and no production org serialize as
            // {"org":1,"costaccount":10,"prdorg":0}. Callers pass 0 when no production org is
            // chosen, so all three keys are always written.
            String conforcostreductJson = jsonObj.toString();

            // A new row gets the user and a modify time. The update branch below changes only the
            // JSON field.
            if (idInfo == null) {
                DynamicObject userDataRecord = BusinessDataServiceHelper.newDynamicObject("cad_userdatarecord");
                userDataRecord.set("modifytime", new Date());
                userDataRecord.set("user", RequestContext.get().getUserId());
                userDataRecord.set("conforcostreduct", conforcostreductJson);
                SaveServiceHelper.save(new DynamicObject[] {userDataRecord});
            } else {
                DynamicObject userDataRecord = BusinessDataServiceHelper.loadSingle(
                        idInfo.getLong("id"), "cad_userdatarecord");
                userDataRecord.set("conforcostreduct", conforcostreductJson);
                SaveServiceHelper.update(userDataRecord);
            }
        } catch (Exception e) {
            logger.error("用户数据记录保存失败：" + e.getMessage(), e);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setEnable(false, "org");
        this.getView().setEnable(false, "relacostaccount");
        this.getView().setVisible(false, "relacostaccount");
        this.getView().setVisible(false, "prdorg");
        initOrg();
    }

    /**
     * Defaults are resolved in this order: an existing org value wins; then the login org, if it
     * qualifies as an accounting org; then, for "sca" only, the remembered record. After that, the
     * dependent fields are derived from whatever cost account was found.
     */
    private void initOrg() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            return;
        }

        Long costaccountId;

        // 当前登陆用户组织，如果是核算组织，则设置为默认组织
        Long currAcctOrg = RequestContext.get().getOrgId();
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
        if (isAccounting) {
            costaccountId = null;
            // Under "sca", a default is taken only when the login org has exactly one cost
            // account; two or more leave the field empty. Other apps use
            // getCostAccountByAccoutOrg, which returns 0L when nothing qualifies.
            if ("sca".equals(getAppId())) {
                // 如果当前登陆用户组织，拥有无且只有一个有效的成本账簿时，也设置为默认的成本账簿
                DynamicObjectCollection costaccounts = StartCostHelper.getCostAccounts(currAcctOrg, true,
                        "org,entryentity.costaccount.id id,entryentity.costaccount.name name", getAppId());
                if (costaccounts.size() == 1) {
                    costaccountId = costaccounts.get(0).getLong("id");
                }
            } else {
                costaccountId = getCostAccountByAccoutOrg(currAcctOrg);
            }

            if (!CadEmptyUtils.isEmpty(costaccountId)) {
                // 如果核算组织存在有效启用的成本账簿则带出成本账簿
                getModel().setValue("costaccount", costaccountId);
                // 带出默认组织
                getModel().setValue("org", currAcctOrg);
            }
        }

        // 以下情况则不初始化默认值：当前登陆用户组织拥有多个启用的有效成本账簿，并且当前登陆用户没有上次记忆的成本账簿
        if (getModel().getValue("costaccount") == null && "sca".equals(getAppId())) {
            // 查询个人缓存信息表
            String userId = RequestContext.get().getUserId();
            QFilter[] filters = new QFilter[] {new QFilter("user", "=", Long.valueOf(userId))};
            DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "conforcostreduct", filters);
            if (userDataRecord == null) {
                return;
            }
            // A blank stored JSON means nothing was remembered, so the field stays empty.
            if (userDataRecord.getString("conforcostreduct").trim().isEmpty()) {
                return;
            }
            String conforcostreduct = userDataRecord.getString("conforcostreduct");
            JSONObject checkParamJs = JSONObject.fromObject(conforcostreduct);
            // All three keys are parsed together. This relies on saveUserSetting always writing
            // org and prdorg alongside costaccount; if either were missing, getString or parseLong
            // would throw.
            if (checkParamJs.containsKey("costaccount")) {
                costaccountId = Long.parseLong(checkParamJs.getString("costaccount"));
                Long orgId = Long.parseLong(checkParamJs.getString("org"));
                Long prdorgId = Long.parseLong(checkParamJs.getString("prdorg"));
                getModel().setValue("costaccount", costaccountId);
                getModel().setValue("org", orgId);
                getModel().setValue("prdorg", prdorgId);
            }
        }

        // 必须要有成本账簿
        if (getModel().getValue("costaccount") == null) {
            return;
        }

        // 设置成本账簿后，需要根据参数配置，显示关联账簿、生产组织。并且根据上次记忆的成本账簿 带出上次账簿已开启的上次期间，币别
        DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
        org = (DynamicObject) getModel().getValue("org");
        // Org is re-read from the model because either branch above may have set it. The related
        // accounts, period, currency and production-org visibility are then derived in that order.
        setRelaCostAccount(org.getLong("id"), costaccount.getLong("id"));
        setPeriod(org, costaccount);
        setCurrency(costaccount);

        // 成本参数设置了还原计算维度，计算范围不包括采购入库时，显示生产组织
        setPrdOrgVisible(org, costaccount);
    }

    /**
     * Queries enabled, initialized cost account entries of the org for the current app, sorted
     * with the main account first and then by descending id. For example, [main A, B] returns A,
     * and [B] returns B. Two non-main accounts return 0L, as does an empty result.
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        QFilter accountorgQF = new QFilter("org", "=", accountOrgId);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", true);
        enablestdtQF.and("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", true);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "sca_startstdcost",
                "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
                new QFilter[] {accountorgQF, enablestdtQF, isinitaccountQF},
                "entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");

        if (CadEmptyUtils.isEmpty(result)) {
            return 0L;
        }

        // 有且仅有一个符合条件的主账簿或者核算组织上符合条件的账簿来源于期初单一的才带出成本账簿
        if (result.get(0).getBoolean("ismainaccount") || result.size() == 1) {
            return result.get(0).getLong("costaccount");
        }

        return 0L;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newObj = changeSet[0].getNewValue();

        switch (name) {
            //设置成本账簿后，需要根据参数配置，显示关联账簿、生产组织，并带出期间、币别
            case "costaccount":
                //账簿变化 期间 币别 关联账簿 生产组织 根据账簿变化
                DynamicObject newValue = (DynamicObject) newObj;
                if (newValue == null) {
                    this.setValueNull(true, true, true, true, true);
                    break;
                }

                // 设置组织、期间、币别、关联账簿、生产组织
                Long calorg = newValue.getLong("calorg.id");
                getModel().setValue("org", calorg);
                setRelaCostAccount(calorg, newValue.getLong("id"));
                setPeriod((DynamicObject) getModel().getValue("org"), newValue);
                setCurrency(newValue);

                DynamicObject org = (DynamicObject) getModel().getValue("org");
                // The production org is cleared before visibility is recomputed, because the old
                // value may belong to a different accounting org.
                getModel().setValue("prdorg", null);
                setPrdOrgVisible(org, newValue);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the related-account field only when the range contains the purchase-in value and the
     * parameter's restoregetdatarange has entries. In every other case the field is cleared and
     * hidden.
     */
    private void setRelaCostAccount(Long orgId, Long costaccountId) {
        // 查询成本账簿，查询成本参数-成本核算，显示关联账簿
        DynamicObject costParam = CostReductHelper.getCostParam(orgId, costaccountId, getAppId());
        if (costParam != null) {
            // 还原计算范围-包含采购入库单
            String restoreCalcRange = costParam.getString("restorecalcrange");
            // 实际成本还原计算范围
            DynamicObjectCollection restoreGetDataRanges = costParam.getDynamicObjectCollection("restoregetdatarange");
            if (restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue()) && !restoreGetDataRanges.isEmpty()) {
                // Only the first entry is inspected. When its base data id is 0, an error is shown
                // and the method returns early, leaving the field's current value and visibility
                // untouched.
                if (restoreGetDataRanges.get(0).getLong("fbasedataid.id") == 0) {
                    // 未维护关联账簿时给出提示
                    getView().showErrorNotification(ResManager.loadKDString(
                            "实际成本还原计算维度包含采购入库单，需要配置关联账簿", "FactCostReductCalPlugin_4", "macc-sca-form", new Object[0]));
                    return;
                }

                // 有关联账簿数据，则显示
                getModel().setValue("relacostaccount", restoreGetDataRanges);
                getView().setVisible(true, "relacostaccount");
                return;
            }
        }
        getModel().setValue("relacostaccount", null);
        getView().setVisible(false, "relacostaccount");
    }

    // 参数界面控制
    private void setPrdOrgVisible(DynamicObject org, DynamicObject costaccount) {
        if (org == null || costaccount == null) {
            getView().setVisible(Boolean.FALSE, "prdorg");
            return;
        }

        BasedataEdit prdorg = this.getControl("prdorg");
        if (isShowProdOrg(org.getLong("id"), costaccount.getLong("id"))) {
            getView().setVisible(Boolean.TRUE, "prdorg");
            prdorg.setMustInput(true);
        } else {
            getModel().setValue("prdorg", null);
            getView().setVisible(Boolean.FALSE, "prdorg");
            prdorg.setMustInput(false);
        }
    }

    /**
     * A missing cost parameter hides the production org. Otherwise the parameter's dimension and
     * range decide, through the string overload below.
     */
    private boolean isShowProdOrg(Long orgId, Long costaccountId) {
        DynamicObject costParam = CostReductHelper.getCostParam(orgId, costaccountId, getAppId());
        if (costParam == null) {
            return false;
        }
        String restoredimension = costParam.getString("restoredimension");//计算维度
        String restorecalcrange = costParam.getString("restorecalcrange");//范围包含
        return isShowProdOrg(restoredimension, restorecalcrange);
    }

    /**
     * Shows the field only for the org-plus-manufacturing-org dimension when the range excludes
     * both transfer bills and purchase-in bills. validatePrdOrg repeats this exact condition.
     */
    private boolean isShowProdOrg(String restoredimension, String restorecalcrange) {
        if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(restoredimension)) {
            if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())
                    && !restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())) {
                return true;
            }
        }
        return false;
    }

    // 设置指定控件为空
    private void setValueNull(boolean org, boolean costaccount, boolean period, boolean currency, boolean prdorg) {
        IDataModel model = getModel();
        if (org) {
            model.setValue("org", null);
        }
        if (costaccount) {
            model.setValue("costaccount", null);
        }
        if (period) {
            model.setValue("period", null);
        }
        if (currency) {
            model.setValue("currency", null);
        }
        if (prdorg) {
            model.setValue("prdorg", null);
        }
        model.setValue("relacostaccount", null);
    }

    /**
     * A missing org clears everything except org, and a missing account clears the period and
     * currency. Otherwise the period becomes the control entity's current period; when no control
     * row exists, the period is left as it was.
     */
    private void setPeriod(DynamicObject org, DynamicObject costaccount) {
        if (org == null) {
            setValueNull(false, true, true, true, true);
            return;
        }
        // F7用户直接把成本账簿删除了
        if (costaccount == null) {
            setValueNull(false, false, true, true, false);
            return;
        }

        // 成本账簿变化后，为其设置当前期间
        DynamicObject periodDyn = getPeriodSetDynamicObject(org.getLong("id"), costaccount.getLong("id"));
        if (periodDyn == null) {
            return;
        }
        getModel().setValue("period", periodDyn.getLong("currentperiod"));
    }

    // 设置币别
    private void setCurrency(DynamicObject costaccount) {
        if (costaccount == null) {
            setValueNull(false, false, false, true, false);
            return;
        }

        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            setValueNull(false, false, false, true, false);
            return;
        }

        DynamicObject result = QueryServiceHelper.queryOne(
                "cal_bd_calpolicy", "currency",
                new QFilter[] {new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            setValueNull(false, false, false, true, false);
            return;
        }
        getModel().setValue("currency", result.getLong("currency"));
    }

    /**
     * Returns at most one cal_sysctrlentity row for the org and cost account, carrying the start
     * and current period ids. setPeriod, the period F7 filter and the current-period test in
     * doCalc all use it.
     */
    private DynamicObject getPeriodSetDynamicObject(Long orgId, Long costaccountId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
        return QueryServiceHelper.queryOne("cal_sysctrlentity",
                "id,entry.startperiod startperiod,entry.currentperiod currentperiod",
                new QFilter[] {orgFilter, costaccountFilter});
    }

    // 设置期间过滤条件
    private QFilter getPeriodF7Filter(DynamicObject sysCtrlEntity) {
        if (sysCtrlEntity == null) {
            return null;
        }
        // 根据关账期间配置；获取期间 期间 >= (初始期间，上次关账期间) 保证期间连续
        QFilter periodFilter = new QFilter("id", "in", Lists.newArrayList(
                sysCtrlEntity.getLong("startperiod"),
                sysCtrlEntity.getLong("currentperiod")));

        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                "begindate,enddate,periodtype",
                periodFilter.toArray(), "begindate");
        if (dataSet == null) {
            return null;
        }
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] {"periodtype"});
        DataSet finishDs = groupbyDataSet.max("enddate", "enddate").min("begindate", "begindate").finish();
        Iterator<Row> ite = finishDs.iterator();
        // 最小起始日期
        Date minDate = null;
        // 期间类型
        Long periodtype = 0L;
        // The loop keeps the values of the last grouped row. When both periods share one type
        // there is exactly one row.
        while (ite.hasNext()) {
            Row row = ite.next();
            minDate = row.getDate("begindate");
            periodtype = row.getLong("periodtype");
        }
        // Both datasets are closed once the values have been copied out, since the returned filter
        // holds only plain values.
        finishDs.close();
        dataSet.close();

        QFilter qFilter = new QFilter("begindate", ">=", minDate);
        qFilter.and("periodtype", "=", periodtype);
        return qFilter;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
        switch (name) {
            case "org":
                // 组织需要有财务组织功能
                qFilters.add(new QFilter("id", "in", OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId())));
                break;
            case "costaccount":
                // 只显示有权限核算组织下已启用并结束初始化的成本账簿
                List<Long> orgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(getBillEntityId(), getView().getFormShowParameter().getAppId(), "4730fc9f000025ae");
                QFilter orgFilter = new QFilter("org", "in", orgIds);
                QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
                QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
                QFilter appnumFilter = new QFilter("appnum", "=", getAppId());

                QFilter[] filters = {orgFilter, isEnabledFilter, isInitFilter, appnumFilter};

                DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
                        "entryentity.costaccount as costaccountid", filters);

                if (CollectionUtils.isNotEmpty(costAccountIds)) {
                    Set<Long> costAccountIdList = costAccountIds.stream().map(
                            costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());

                    qFilters.add(new QFilter("id", "in", costAccountIdList));
                } else {
                    qFilters.add(new QFilter("id", "=", 0));
                }

                break;

            case "period":
                // The period list needs an org and a cost book.
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "请先选择核算组织", "FactCostReductCalPlugin_19", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 没有成本账簿时，提示先选择成本账簿
                if (costaccount == null) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "请先选择成本账簿", "FactCostReductCalPlugin_5", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // 管控期间过滤
                setPeriodF7Filter(qFilters, org, costaccount);
                break;

            case "prdorg":
                // 没有核算组织时，提示先选择成本账簿
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "请先选择成本账簿", "FactCostReductCalPlugin_5", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // 生产组织只允许核算组织下当前用户有权限的生产组织
                List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), getBillEntityId(),
                        "4730fc9f000025ae", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));

                qFilters.add(new QFilter("id", "in", productOrgs));
                break;
            default:
                break;
        }
    }

    // 设置期间过滤条件
    private void setPeriodF7Filter(List<QFilter> qFilters, DynamicObject org, DynamicObject costaccount) {
        DynamicObject sysCtrlEntity = getPeriodSetDynamicObject(org.getLong("id"), costaccount.getLong("id"));
        QFilter qFilter = getPeriodF7Filter(sysCtrlEntity);
        if (qFilter == null) {
            return;
        }

        DynamicObjectCollection periodCol = QueryServiceHelper.query("bd_period", "id", qFilter.toArray());
        if (CadEmptyUtils.isEmpty(periodCol)) {
            return;
        }
        Set<Long> periodSet = new HashSet<>(8);
        periodCol.forEach(r -> periodSet.add(r.getLong("id")));
        qFilters.add(new QFilter("id", "in", periodSet));
    }

    /**
     * A null permission list means no restriction is applied. An empty list, or a list that lacks
     * the selected org, cancels the click and shows an error.
     */
    private void isHasPermission(BeforeItemClickEvent evt, String permItem) {
        List<Long> orgPermission = PermissionHelper.getUserPermOrgs(Long.valueOf(RequestContext.get().getUserId()), "sca_factcostreduction", permItem, getAppId());
        if (orgPermission == null) {
            return;
        }

        DynamicObject org = ((DynamicObject) getModel().getValue("org"));
        if (orgPermission.size() == 0 || !orgPermission.contains(org.getLong("id"))) {
            evt.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString(
                    "很抱歉！您没有此操作的功能权限，请联系管理员。", "FactCostReductCalPlugin_6", "macc-sca-form", new Object[0]));
        }
    }

    // 校验合法性
    private void doCheck() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (!checkParamVilidator(org, costaccount, period)) {
            return;
        }

        // The remembered production org is its masterid, while buildCalParam sends the production
        // org's id.
        Long prdorgId = 0L;
        DynamicObject prdorg = (DynamicObject) getModel().getValue("prdorg");
        if (prdorg != null) {
            prdorgId = prdorg.getLong("masterid");
        }

        // 将账簿信息记录到个人缓存信息表
        if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
            saveUserSetting(org.getLong("id"), costaccount.getLong("id"), prdorgId);
        }

        String checkParam = buildCalParam(org, costaccount, period);
        if (CadEmptyUtils.isEmpty(checkParam)) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "没有符合条件的核算范围，不能继续合法性检查。", "FactCostReductCalPlugin_7", "macc-sca-form", new Object[0]));
            return;
        }

        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("cad_checktasksetting");
        lsp.setCustomParam("calcParam", checkParam);
        lsp.setCustomParam("checktype", "5");
        lsp.setCustomParam("calType", "sca_factcostreduction");
        lsp.setCaption(ResManager.loadKDString(
                "实际成本还原计算合法性检查", "FactCostReductCalPlugin_18", "macc-sca-form", new Object[0]));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    //点击合法性检查 返回校验校验核算组织 成本账簿 会计期间是否为空
    private boolean checkParamVilidator(DynamicObject org, DynamicObject costaccount, DynamicObject period) {
        String operName = ResManager.loadKDString(
                "合法性检查失败", "FactCostReductCalPlugin_8", "macc-sca-form", new Object[0]);
        return conditionVilidator(operName, org, costaccount, period);
    }

    //点击开始计算 返回校验核算组织 成本账簿 会计期间是否为空
    private boolean calcParamVilidator(DynamicObject org, DynamicObject costaccount, DynamicObject period) {
        String operName = ResManager.loadKDString(
                "计算失败", "FactCostReductCalPlugin_9", "macc-sca-form", new Object[0]);
        return conditionVilidator(operName, org, costaccount, period);
    }

    //返回校验核算组织 成本账簿 会计期间是否为空
    private boolean conditionVilidator(String operName, DynamicObject org, DynamicObject costaccount, DynamicObject period) {
        if (org == null) {
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "%s，核算组织为空。", "FactCostReductCalPlugin_10", "macc-sca-form", new Object[0]), operName));
            return false;
        }

        if (costaccount == null) {
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "%s，成本账簿为空。", "FactCostReductCalPlugin_11", "macc-sca-form", new Object[0]), operName));
            return false;
        }

        // 判断成本账簿是否期初结束初始化
        boolean isInit = StartCostHelper.isInit((Long) costaccount.getPkValue(), getAppId());
        if (!isInit) {
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "%s，账簿未结束初始化。", "FactCostReductCalPlugin_12", "macc-sca-form", new Object[0]), operName));
            return false;
        }

        if (period == null) {
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "%s，核算期间为空。", "FactCostReductCalPlugin_13", "macc-sca-form", new Object[0]), operName));
            return false;
        }

        // 关联账簿
        DynamicObjectCollection relacostaccounts = (DynamicObjectCollection) this.getModel().getValue("relacostaccount");
        // The range comes from the page cache that beforeItemClick filled for this click. A range
        // containing purchase-in with no related accounts fails.
        String restoreCalcRange = getPageCache().get("calcRange");
        if (restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue()) && relacostaccounts.isEmpty()) {
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "%s，实际成本还原计算范围包含采购入库单时，必须在“成本参数”中维护关联账簿。", "FactCostReductCalPlugin_14", "macc-sca-form", new Object[0]), operName));
            return false;
        }

        // 当成本参数维护了关联账簿时，判断是否有关联组织核算的权限
        Map<Long, DynamicObject> orgAndAccountObjMap = new HashMap<>();
        StringBuilder allAccountSb = new StringBuilder();
        allAccountSb.append(costaccount.getString("name")).append(",");
        if (!relacostaccounts.isEmpty()) {
            for (DynamicObject dyn : relacostaccounts) {
                Long calorgId = dyn.getLong("fbasedataid.calorg.id");
                orgAndAccountObjMap.put(calorgId, dyn);
                allAccountSb.append(dyn.getString("fbasedataid.name")).append(",");
            }

            // 获取没有权限的组织ID
            List<Long> noPermitOrgIds = getNotHasPermAccountOrg(orgAndAccountObjMap.keySet());
            if (!noPermitOrgIds.isEmpty()) {
                StringBuilder noPermitAccountSb = new StringBuilder();
                for (Long orgId : noPermitOrgIds) {
                    DynamicObject dyn = orgAndAccountObjMap.get(orgId);
                    noPermitAccountSb.append(dyn.getString("fbasedataid.name")).append(",");
                }
                String tipStr = ResManager.loadKDString(
                        "，【%1$s】需要同时进行实际成本还原计算，当前用户没有【%2$s】的权限，不能进行实际成本还原计算。",
                        "FactCostReductCalPlugin_15", "macc-sca-form", new Object[0]);
                // For main account A and related accounts B and C, with no permission on C's org,
                // the message reads operName followed by 【A,B,C】 and 【C】. substring drops the
                // trailing comma from each list.
                getView().showErrorNotification(operName + String.format(tipStr,
                        allAccountSb.toString().substring(0, allAccountSb.length() - 1),
                        noPermitAccountSb.toString().substring(0, noPermitAccountSb.length() - 1)));
                return false;
            }
        }

        return true;
    }

    // 获取传入的核算组织中当前用户没有计算权限的组织
    private List<Long> getNotHasPermAccountOrg(Collection<Long> orgIds) {
        List<Long> list = new ArrayList<>();

        // 当前基础成本实体id、应用id、权限项
        List<Long> permOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(getBillEntityId(), this.getView().getFormShowParameter().getAppId(),
                "4730fc9f000025ae");
        for (Long orgId : orgIds) {
            if (!permOrgIds.contains(orgId)) {
                list.add(orgId);
            }
        }

        return list;
    }

    // 开始计算
    private void doCalc() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (!calcParamVilidator(org, costaccount, period)) {
            return;
        }

        String costAccName = costaccount.getLocaleString("name").getLocaleValue();
        String costAccStr = costaccount.getString("id");
        // 将生产组织加入互斥
        DynamicObject prdorg = (DynamicObject) getModel().getValue("prdorg");
        String prdOrgStr = "";
        String prdName = "";
        Long prdorgId = 0L;
        if (prdorg != null) {
            prdOrgStr = prdorg.getString("id");
            prdName = prdorg.getLocaleString("name").getLocaleValue();
            // The lock key is the string concatenation of the two ids. For example, account "100"
            // and production org "200" give "100200", whose hashCode becomes the lock id.
            costAccStr = costAccStr + prdOrgStr;
            prdorgId = prdorg.getLong("masterid");
        }

        // 保存记忆功能
        saveUserSetting(org.getLong("id"), costaccount.getLong("id"), prdorgId);

        // 加锁一定要放到最后，做完其他校验
        getPageCache().remove("periodIsCurrent");
        try {
            // 1、添加期间互斥控制--账簿级别
            // 如果录入的期间是当前期间，还需要判断差异分摊/期末结算/期末计算是否在计算中
            logger.info("成本还原计算前，若是当前期间，开始还原计算与其他计算之间互斥性校验");
            DynamicObject periodSetDynamicObject = getPeriodSetDynamicObject(org.getLong("id"), costaccount.getLong("id"));
            if (periodSetDynamicObject != null) {
                long currentperiod = periodSetDynamicObject.getLong("currentperiod");
                long pagePeriod = period.getLong("id");
                // Only the current period needs the period-level mutex against other period-end
                // work. An earlier period skips straight to the reduction lock.
                if (currentperiod == pagePeriod) {
                    //为当前期间 需要添加期间互斥
                    getPageCache().put("periodIsCurrent", "Y");
                    // 根据应用区分互斥方式
                    if ("aca".equals(getAppId())) {
                        String lockErrAcct = AcaMutexHelper.requireMutex(AcaMutexEnum.CALC_COSTREDC, costaccount.getLong("id"));
                        if (StringUtils.isNotEmpty(lockErrAcct)) {
                            getView().showErrorNotification(lockErrAcct);
                            return;
                        }
                    } else {
                        //先校验差异/期末/完工是否在执行 有排斥逻辑
                        String lockErrAcct = CalcMutexHelper.checkAndRequireXMutexNoPrdOrg(
                                "reductcalc", costaccount.getLong("id"));
                        if (StringUtils.isNotEmpty(lockErrAcct)) {
                            String lockErr = ResManager.loadKDString(
                                    "当前期间下在进行差异分摊/完工结算/期末计算，不允许同时进行实际成本还原计算。",
                                    "FactCostReductCalPlugin_16", "macc-sca-form", new Object[0]);
                            getView().showErrorNotification(lockErr);
                            return;
                        }
                    }

                }
            }

            // 2、添加分布式锁，需要根据不同生产组织+成本账簿进行锁住
            logger.info("成本还原计算前，开始多个还原计算之间互斥性校验");
            String lockErr = CalcMutexHelper.checkAndRequireXMutex(
                    "reductcalc", costAccStr.hashCode(), false);
            if (StringUtils.isNotEmpty(lockErr)) {
                // The reduction lock failed, so the period-level lock taken in step 1 is released
                // before returning.
                if ("Y".equals(getPageCache().get("periodIsCurrent"))) {
                    if ("aca".equals(getAppId())) {
                        AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costaccount.getLong("id"));
                    } else {
                        CalcMutexHelper.releaseXMutex("reductcalc", costaccount.getLong("id"));
                    }
                }
                // Without a production org, the framework's message is formatted with the account
                // name alone. Otherwise a message naming both the account and the production org
                // replaces it.
                if (prdorg == null) {
                    getView().showErrorNotification(String.format(lockErr, costAccName));
                    return;
                }

                lockErr = ResManager.loadKDString(
                        "成本账簿【%1$s】下生产组织【%2$s】正在进行实际成本还原计算，请稍后执行",
                        "FactCostReductCalPlugin_17", "macc-sca-form", new Object[0]);
                getView().showErrorNotification(String.format(lockErr, costAccName, prdName));
                return;
            }

            // 两个互斥锁都已校验通过
            logger.info("两个互斥锁都已校验通过");
            // 调用计算结算
            String args = buildCalParam(org, costaccount, period);
            //启动计算任务
            TaskHelper.startTaskForCostReduct(getView(), getModel(),
                    FactCostReductCalcCheck.CALCTASKID, args);
            logger.info("FactCostReductCalPlugin类正常结束");
        } catch (Exception e) {
            // 释放分布式锁
            CalcMutexHelper.releaseXMutex("reductcalc", costAccStr.hashCode());
            // 当前期间时处理期间互斥
            String periodIsCurrent = getPageCache().get("periodIsCurrent");
            if (!CadEmptyUtils.isEmpty(periodIsCurrent) && "Y".equals(periodIsCurrent)) {
                CalcMutexHelper.releaseXMutex("reductcalc", costaccount.getLong("id"));
                AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costaccount.getLong("id"));
            }
            logger.error("FactCostReductCalPlugin类异常：" + e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Serializes the form into CostRecoveryParams JSON for both the check and the calculation.
     * taskId is always 0, and isrecalset maps to usePreConstr. The check configuration id depends
     * on whether the app is "aca".
     */
    private String buildCalParam(DynamicObject org, DynamicObject costaccount, DynamicObject period) {
        CostRecoveryParams crp = new CostRecoveryParams();
        crp.setCalOrgId(org.getLong("id"));
        crp.setCostAccountId(costaccount.getLong("id"));

        DynamicObject prdorg = (DynamicObject) getModel().getValue("prdorg");
        if (prdorg != null) {
            crp.setManuOrgId(prdorg.getLong("id"));
        }

        crp.setPeriodId(period.getLong("id"));
        crp.setStartDate(period.getDate("begindate"));
        crp.setEndDate(period.getDate("enddate"));

        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        if (currency != null) {
            crp.setCurrencyId(currency.getLong("id"));
        }

        Boolean isrecalset = (Boolean) getModel().getValue("isrecalset");
        crp.setTaskId(0L);
        crp.setUsePreConstr(isrecalset);

        Boolean isCheckMaterial = (Boolean) getModel().getValue("checkmaterial");
        crp.setCheckMaterial(isCheckMaterial);

        //应用编码
        if ("aca".equals(getAppId())) {
            //实际成本对应检查方案
            crp.setCheckConfigId(FactCostReductCalcCheck.ACA_CHECKCONFIG_ID);
        } else {
            //标准成本对应检查方案
            crp.setCheckConfigId(FactCostReductCalcCheck.SCA_CHECKCONFIG_ID);
        }

        //期间是否为当前期间
        crp.setPeriodIsCurrent(getPageCache().get("periodIsCurrent"));

        // 组装其他关联账簿
        Map<Long, Long> relaOrgCostAccountMap = new HashMap<>();
        //涉及到的所有核算组织 为拆分工作组做准备
        Set<Long> allOrgIds = new HashSet<Long>(16);
        //涉及到的所有成本账簿
        Set<Long> allCostAccounts = new HashSet<Long>(16);

        // The main org and account are always included. For main (1, 10) with related (2, 20) and
        // (3, 30), orgs become {1, 2, 3}, accounts {10, 20, 30}, and the map becomes 1→10, 2→20,
        // 3→30. A repeated org keeps its last account.
        allOrgIds.add(crp.getCalOrgId());
        allCostAccounts.add(crp.getCostAccountId());
        relaOrgCostAccountMap.put(crp.getCalOrgId(), crp.getCostAccountId());

        // 关联账簿
        DynamicObjectCollection relacostaccounts = (DynamicObjectCollection) this.getModel().getValue("relacostaccount");
        if (relacostaccounts.size() > 0) {
            for (DynamicObject dyn : relacostaccounts) {
                Long orgId = dyn.getLong("fbasedataid.calorg.id");
                Long accountId = dyn.getLong("fbasedataid.id");
                allOrgIds.add(orgId);
                allCostAccounts.add(accountId);
                relaOrgCostAccountMap.put(orgId, accountId);
            }
        }
        // The range and dimension come from the page cache, so they reflect the cost parameter as
        // read at the last accepted button click.
        crp.setCalRange(getPageCache().get("calcRange"));
        crp.setCalDimension(getPageCache().get("calcDimension"));
        crp.setRelationCalOrgIds(allOrgIds);
        crp.setRelationCostAccountIds(allCostAccounts);
        crp.setRelaOrgCostAccountMap(relaOrgCostAccountMap);
        crp.setAppnum(getAppId());

        return SerializationUtils.toJsonString(crp);
    }
}
