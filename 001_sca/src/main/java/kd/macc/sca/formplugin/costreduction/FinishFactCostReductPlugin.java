/*
 * Fills the result page shown after an actual cost restoration run from a JSON custom parameter,
 * then lets the user open the check and calculation reports or the level and item share reports.
 * beforeBindData parses the parameter, writes durations, counts and header fields, hides panels by
 * outcome, and caches the two report ids that openReportResult reads later. When the run succeeded
 * and other manufacturing orgs remain, it starts a follow-on run through calcReduct. That run
 * builds its task JSON with getCostRecoveryParam and getCostParam, checks permission, then takes
 * an account mutex and a form mutex in that order before starting the task.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.sca.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;
import kd.macc.sca.algox.utils.TaskHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * @Description: 实际成本还原计算设置结果页面
 */
public class FinishFactCostReductPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(FinishFactCostReductPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases in click; a control not registered here never reaches
        // it.
        this.addClickListeners("checkresult", "btncalcrpt", "btnreductlevel", "btnreductitem");
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The whole page is driven by this JSON string; when it is empty nothing is filled and
        // every panel keeps its designed visibility.
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("custparam");
        if (CadEmptyUtils.isEmpty(customParam)) {
            return;
        }

        JSONObject json = JSONObject.fromObject(customParam);
        Label labtime = this.getControl("labtime");
        Label labTimeText = this.getControl("labtimetext");
        long spendTimeOnSeconds = json.getLong("time");
        // Durations below a minute show in seconds, others in whole minutes by integer division:
        // 45 shows "45 秒", 150 shows "2 分钟"; a negative value also falls to the minutes branch.
        if (spendTimeOnSeconds >= 0 && spendTimeOnSeconds < 60) {
            labtime.setText(String.valueOf(spendTimeOnSeconds));
            labTimeText.setText(ResManager.loadKDString("秒", "FinishFactCostReductPlugin_0", "macc-sca-form"));
        } else {
            labtime.setText(String.valueOf(spendTimeOnSeconds / 60));
            labTimeText.setText(ResManager.loadKDString("分钟", "FinishFactCostReductPlugin_1", "macc-sca-form"));
        }

        Label labfailcount = this.getControl("labfailcount");
        labfailcount.setText(json.getString("failOrgCnt"));
        Label labcheckfail = this.getControl("labcheckfail");
        labcheckfail.setText(json.getString("checkFailCount"));
        Label labchecktip = this.getControl("labchecktip");
        labchecktip.setText(json.getString("checkTipCount"));
        Label labsuccesscount = this.getControl("labsuccesscount");
        labsuccesscount.setText(json.getString("sucOrgCnt"));
        Label labsuccesscocount = this.getControl("labsuccesscocount");
        labsuccesscocount.setText(json.getString("sucPrdCnt"));

        // The counts are compared as text, so the check panel is hidden only when all three read
        // exactly "0".
        if ("0".equals(json.getString("checkFailCount")) && "0".equals(json.getString("checkTipCount"))
                && "0".equals(json.getString("failOrgCnt"))) {
            //如果错误提示和不合法为0那么合法性检查这里就不显示
            this.getView().setVisible(false, "flexpanelap3");
        }

        if (!"0".equals(json.getString("failOrgCnt"))) {
            //存在失败的组织时隐藏结果面板
            this.getView().setVisible(false, "flexpanelap1");
            this.getView().setVisible(false, "flexpanelap7");
        }

        // This can hide flexpanelap7 a second time after the failed-org branch; hiding twice has
        // no further effect.
        if (CadEmptyUtils.isEmpty(json.getString("sucPrdCnt"))) {
            //没有成功产品数时隐藏
            this.getView().setVisible(false, "flexpanelap7");
        }

        this.getModel().setValue("org",json.getLong("orgId"));
        JSONArray array = json.getJSONArray("relaCostAccountIds");
        if (array != null && array.size() > 0){
            Object[] vals = new Object[array.size()];
            for (int i=0;i<array.size();i++){
                vals[i] = array.getLong(i);
            }
            // Names are joined in the map's iteration order, each followed by ";", so two accounts
            // A and B give "A;B;" with a trailing separator.
            Map<Object, DynamicObject> costaccountMaps = BusinessDataServiceHelper.loadFromCache(vals, "cal_bd_costaccount");
            StringBuilder sb = new StringBuilder();
            for (DynamicObject obj : costaccountMaps.values()){
                sb.append(obj.getString("name")).append(";");
            }
            this.getModel().setValue("relacostaccount",sb.toString());
        }else {
            this.getView().setVisible(false,"relacostflexpanelap");
        }
        this.getModel().setValue("costaccount",json.getLong("costAccountId"));
        this.getModel().setValue("period",json.getLong("periodId"));
        // openReportResult reads these cached ids instead of parsing the parameter again.
        this.getPageCache().put("checkResultId", json.getString("checkResultId"));
        this.getPageCache().put("calcReportId", json.getString("calcReportId"));

        // 实际成本核算生产组织为空的 隐藏 生产组织
        Long prdOrg =json.getLong("prdOrg");
        if (!CadEmptyUtils.isEmpty(prdOrg)) {
            this.getView().setVisible(true, "flexpanelap141");
            this.getModel().setValue("manuorg", prdOrg);
        } else {
            this.getView().setVisible(false, "flexpanelap141");
        }

        // 生产组织 + 成本维度 根据实际成本核算 生产组织为维度自动一键计算
        if (json.getInt("failOrgCnt") == 0
                && !CadEmptyUtils.isEmpty(prdOrg)
                && json.containsKey("calcManuOrgIds")
                && json.get("calcManuOrgIds") != JSONNull.getInstance()) {
            // Reached only when no org failed, a production org is set, and calcManuOrgIds is
            // present and not JSON null.
            JSONArray calcManuOrgIds = json.getJSONArray("calcManuOrgIds");
            // A single entry is skipped because it can only be the org just calculated; with ids
            // [101, 102, 103] and prdOrg 101 the list becomes [102, 103].
            if (calcManuOrgIds.size() > 1) {
                List<Long> calcManuOrgIdList = new ArrayList<>(10);
                for (int i = 0; i < calcManuOrgIds.size(); i++) {
                    if (calcManuOrgIds.getLong(i) != prdOrg) {
                        calcManuOrgIdList.add(calcManuOrgIds.getLong(i));
                    }
                }
                if (!calcManuOrgIdList.isEmpty()) {
                    // The remaining orgs go to calcReduct, which uses the first one as the next
                    // manufacturing org when the dimension is org plus manufacturing org.
                    calcReduct(json.getLong("orgId"),
                            json.getLong("costAccountId"), json.getLong("prdOrg"), json.getLong("periodId"),
                            json.getLong("currencyId"), calcManuOrgIdList);
                }
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String btnKey = source.getKey();
        switch (btnKey) {
            // Both report buttons share openReportResult and differ only in which cached id is
            // read; the two analysis buttons share showRptForm and differ only in the report form
            // id.
            case "checkresult": openReportResult("checkResultId"); break;
            case "btncalcrpt": openReportResult("calcReportId"); break;
            //打开层级占比分析表
            case "btnreductlevel": showRptForm("sca_costredlevelrpt"); break;
            //打开项目占比分析表
            case "btnreductitem": showRptForm("sca_costreditemrpt"); break;
            default:
                break;
        }
    }


    /**
     * Opens sca_reductreport on the record whose id was cached under key, in a new main tab, with
     * a caption chosen by key.
     */
    private void openReportResult(String key) {
        BillShowParameter lsp = new BillShowParameter();
        lsp.setFormId("sca_reductreport");
        JSONObject custparamJs = new JSONObject();
        String resultType = (String) this.getPageCache().get(key);
        // An empty value and the literal text "null" both count as no report, so the user gets a
        // tip instead of an empty form.
        if (StringUtils.isEmpty(resultType) || "null".equals(resultType)) {
            this.getView().showTipNotification(ResManager.loadKDString("未生成检查报告", "FinishFactCostReductPlugin_2", "macc-sca-form"));
            return;
        }
        // Both report types pass the id under checkResultId in the custom parameter as well as
        // setting it as the primary key.
        custparamJs.accumulate("checkResultId", resultType);
        lsp.setPkId(resultType);
        lsp.setCustomParam("custparam", custparamJs.toString());
        switch (key) {
            case "checkResultId":
                lsp.setCaption(ResManager.loadKDString("实际成本还原计算合法性检查报告", "FinishFactCostReductPlugin_3", "macc-sca-form"));
                break;
            case "calcReportId":
                lsp.setCaption(ResManager.loadKDString("实际成本还原计算报告", "FinishFactCostReductPlugin_4", "macc-sca-form"));
                break;
            default:
                break;
        }
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    // 显示结果
    private void showRptForm(String rprEntityName) {
        // Opens a report preset with filters taken from the page's own custom parameter, parsed
        // again here rather than read from the page cache.
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId(rprEntityName);
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = queryParam.getFilter();
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("custparam");
        JSONObject json = JSONObject.fromObject(customParam);
        filter.addFilterItem("org", json.getLong("orgId"));
        long costAccountId = json.getLong("costAccountId");
        filter.addFilterItem("costaccount", costAccountId);

        DynamicObjectCollection periodCol = new DynamicObjectCollection();
        // The period filter expects a collection, so the single period of this run is wrapped in
        // one.
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(json.getLong("periodId"), "bd_period");
        periodCol.add(periodDyn);
        filter.addFilterItem("mulperiod", periodCol);

        // The currency filter is added only when the cost account yields a currency record;
        // otherwise the report falls back to its own default.
        DynamicObject currency = FactCostReductTaskHelper.getCurrency(costAccountId);
        if(currency!=null){
            filter.addFilterItem("currency", currency.getLong("currency"));
        }

        Long prdOrg = json.getLong("prdOrg");
        // The production org filter is set only when the org is present and actually loads.
        if (!CadEmptyUtils.isEmpty(prdOrg)) {
            DynamicObjectCollection prdOrgCol = new DynamicObjectCollection();
            DynamicObject prdOrgDyn = BusinessDataServiceHelper.loadSingleFromCache(prdOrg, "bos_org");
            if (prdOrgDyn != null) {
                prdOrgCol.add(prdOrgDyn);
                filter.addFilterItem("prdorg", prdOrgCol);
            }
        }
        // 成本还原报表必须有一个存货分类标准
        filter.addFilterItem("materialgrpstd", 730148448254487552L);

        // Products come from the calculation report; when none are found the user is told to query
        // in the report, and nothing opens.
        long calcReportId = json.getLong("calcReportId");
        // 根据成本计算报告获取还原成功的产品
        Set<Long> prdSet = FactCostReductTaskHelper.getPrdSetByCalcReportId(calcReportId);
        // 如果产品数组为空 提示信息并return
        if (prdSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到此次成本还原成功的产品数据，请在报表中查询。", "FinishFactCostReductPlugin_5", "macc-sca-form"));
            return;
        }
        DynamicObjectCollection prdCol = new DynamicObjectCollection();
        Map<Object, DynamicObject> prdArr = BusinessDataServiceHelper.loadFromCache(prdSet.toArray(), MetadataServiceHelper.getDataEntityType("bd_material"));
        for (DynamicObject material : prdArr.values()) {
            prdCol.add(material);
        }
        filter.addFilterItem("mulproduct", prdCol);
        // Only the level report gets the display level filter; the item report is opened without
        // it.
        if("sca_costredlevelrpt".equals(rprEntityName)){
            //加一个显示层级为100的过滤
            filter.addFilterItem("displaylevel", "100");
        }
        rsp.setQueryParam(queryParam);
        this.getView().showForm(rsp);
    }

    /**
     * 生产组织维度级联计算
     */
    private void calcReduct(Long orgId, Long costAccountId, Long manuorgId, Long periodId, Long currencyId,
                            List<Long> calcManuOrgIdList) {
        // Steps run in this order: build the parameter, read the dimension settings, check
        // permission, then lock and start, so any early return leaves no lock held.
        JSONObject recoveryParam = getCostRecoveryParam(orgId, costAccountId, manuorgId, periodId, currencyId);
        if (recoveryParam == null) {
            return;
        }
        // "aca" limits the lookup to the actual costing parameters; without a row the dimension
        // settings are unknown and the run stops with a tip.
        DynamicObject costParam = getCostParam(orgId, costAccountId, "aca");
        if (costParam == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前成本账簿没有维护实际成本还原计算维度，请先在成本参数-成本核算参数进行维护", "FinishFactCostReductPlugin_6", "macc-sca-form"));
            return;
        }
        String calRange = costParam.getString("restorecalcrange");
        // 获取成本维度参数
        String calDimenSion = costParam.getString("restoredimension");
        recoveryParam.accumulate("calRange", calRange);
        recoveryParam.accumulate("calDimension", calDimenSion);

        // Permission is checked against the org of this run; a user lacking it gets a tip and no
        // lock is taken.
        List<Long> permOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem("sca_factcostreduction",
                getView().getFormShowParameter().getAppId(), "4730fc9f000025ae");
        if (!permOrgIds.contains(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("很抱歉！您没有实际成本还原计算操作的功能权限，请联系管理员。", "FinishFactCostReductPlugin_7", "macc-sca-form"));
            return;
        }
        // 加互斥锁
        String costAccStr = String.valueOf(costAccountId);
        try {
            // A non-empty return is the error text from a failed lock, shown as is.
            String lockErrAcct = AcaMutexHelper.requireMutex(
                    AcaMutexEnum.CALC_COSTREDC, costAccountId
            );
            if (StringUtils.isNotEmpty(lockErrAcct)) {
                this.getView().showErrorNotification(lockErrAcct);
                return;
            }

            // For the org plus manufacturing org dimension the first listed org becomes the run's
            // manufacturing org, and its id is appended to the lock key; account 12345 with org
            // 678 gives "12345678", so different manufacturing orgs lock apart.
            if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(calDimenSion)) {
                recoveryParam.accumulate("manuOrgId", calcManuOrgIdList.get(0));
                recoveryParam.accumulate("calcManuOrgIds", calcManuOrgIdList);
                costAccStr += calcManuOrgIdList.get(0);
            }

            // When the form mutex is already held, the account mutex taken above is released so
            // the account is not left locked by a run that never starts.
            if (!MutexHelper.require("sca_factcostreduction", costAccStr.hashCode(), "reductcalc", true, new StringBuilder())) {
                String accountName = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "name",
                        new QFilter[]{new QFilter("id", "=", costAccountId)}).getString("name");
                // 释放互斥锁
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("成本账簿【%s】正在进行实际成本还原计算，请稍后执行",
                                "FinishFactCostReductPlugin_8", "macc-sca-form"), accountName));
                AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
                return;
            }

            // The task receives the parameter as a JSON string; the locks are still held when this
            // call returns.
            TaskHelper.startTaskForCostReduct(this.getView(), FactCostReductCalcCheck.CALCTASKID, recoveryParam.toString());
        } catch (Exception ex){
            // Any failure after locking releases both locks, using the same key text built above.
            LOG.error(ResManager.loadKDString("计算完成执行成本还原报错：",
                    "FinishFactCostReductPlugin_9", "macc-sca-form"), ex);
            // 释放互斥锁
            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
            MutexHelper.release("sca_factcostreduction", "reductcalc", String.valueOf(
                    costAccStr.hashCode()));
        }
    }

    /**
     * Returns null when org, account or period is null, which makes calcReduct stop without a
     * message. The rest fixes the run to this one org and account, skips preset flows and the
     * material check, and marks the period as current.
     */
    private JSONObject getCostRecoveryParam(Long orgId, Long costAccountId, Long manuorgId, Long periodId, Long currencyId) {
        if (orgId == null || costAccountId == null || periodId == null) {
            return null;
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.accumulate("calOrgId", orgId);
        jsonObj.accumulate("costAccountId", costAccountId);
        jsonObj.accumulate("periodId", periodId);
        jsonObj.accumulate("currency", currencyId);
        jsonObj.accumulate("taskId", 0);
        //不使用系统预置好的流程配置
        jsonObj.accumulate("usePreConstr", false);
        //不要再执行物料检查
        jsonObj.accumulate("checkMaterial", false);
        //计算前的合法性检查方案
        jsonObj.accumulate("checkConfigId", 1386108939132735488L);
        //计算期间是不是当前时间下的期间
        jsonObj.accumulate("periodIsCurrent", true);
        // Relations hold a single entry each, and the org-to-account map pairs the org id as text
        // with its account id.
        Set<Long> allOrgIds = new HashSet<>(16), allCostAccounts = new HashSet<>(16);
        allOrgIds.add(orgId);
        allCostAccounts.add(costAccountId);
        jsonObj.accumulate("relationCalOrgIds", allOrgIds);//参与计算的核算组织的id
        jsonObj.accumulate("relationCostAccountIds", allCostAccounts);//参与计算的成本账簿的id
        JSONObject relaOrgCostAccountMap = new JSONObject();
        relaOrgCostAccountMap.accumulate(String.valueOf(orgId), costAccountId);
        jsonObj.accumulate("relaOrgCostAccountMap", relaOrgCostAccountMap);//参与计算的账簿-核算组织

        //aca表示实际核算模块
        jsonObj.accumulate("appnum", "aca");
        return jsonObj;
    }

    /**
     * Looks up cad_sysparam rows on the cost account tab for the org and account, narrowed by app
     * number only when one is given.
     */
    public static DynamicObject getCostParam(Long orgId, Long costaccountId, String appNum) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("costaccount", "=", costaccountId));
        qFilter.and(new QFilter("tab", "=", "costaccounttabpage"));
        if (!StringUtils.isEmpty(appNum)) {
            qFilter.and(new QFilter("appnum", "=", appNum));
        }
        Map<Object, DynamicObject> params = BusinessDataServiceHelper.loadFromCache("cad_sysparam", qFilter.toArray());
        if (params.size() > 0) {
            // Several matches yield whichever the map iterates first; no match yields null.
            return params.values().iterator().next();
        }
        return null;
    }

}
