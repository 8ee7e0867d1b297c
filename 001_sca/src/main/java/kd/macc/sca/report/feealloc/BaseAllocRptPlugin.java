/*
 * Base report form plugin for the manufacturing fee allocation report: it narrows the
 * organisation, cost account and period pickers, fills defaults after binding and checks the query
 * before it runs. Defaults chain in a fixed order: organisation, then cost account, then currency
 * and periods, because each step reads the field set by the step before. Changing a field in
 * propertyChanged re-runs only the steps that depend on it, so stale cost accounts, currencies and
 * periods are replaced or cleared. A query passes only when organisation, cost account, currency
 * and both periods are all filled.
 */
package kd.macc.sca.report.feealloc;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.constants.MfgFeeAllocRptParam;
import kd.macc.sca.common.helper.MfgFeeAllocRptHelp;

/**
 * 制造费用分配报表插件-基类
 *
 */
public class BaseAllocRptPlugin extends AbstractReportFormPlugin {

    /**
     * Entity queried in setPeriod for the current period of an organisation and cost account pair.
     */
    private static final String CAL_SYSCTRLENTITY = "cal_sysctrlentity";

    /**
     * The model's entity type name, passed to the permission lookup so the organisation picker
     * lists only organisations the user may use for this report.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void initialize() {
        super.initialize();
        //添加核算组织控制
        BasedataEdit orgInput = this.getControl("org");
        // Adds an id-in filter so the organisation list holds only the permitted organisation ids
        // for this report and the form's app.
        orgInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),this.getView().getFormShowParameter().getAppId());
            QFilter qfId = new QFilter("id","in",orgIds);
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(qfId);
        });

        //添加成本账簿控制
        BasedataEdit costaccountInput = this.getControl("costaccount");
        // The cost account list depends on the selected organisation, so the picker is cancelled
        // with a tip when none is set.
        costaccountInput.addBeforeF7SelectListener(evt -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if(org == null){
                //请先选择核算组织
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "BaseAllocRptPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            }else{
                ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
                ListFilterParameter filterParameter = showParameter.getListFilterParameter();
                // Filter built from the organisation id and app id that restricts the list to cost
                // accounts enabled for that organisation.
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(org.getLong("id"), null,this.getView().getFormShowParameter().getAppId());
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(enabledCostAccountIdsFilter);
            }
        });

        //控制期间视图
        BasedataEdit beginPeriodInput = this.getControl("beginperiod");
        BasedataEdit endPeriodInput = this.getControl("endperiod");
        // Both period pickers share filterPeriod, so begin and end periods are always limited by
        // the same organisation and cost account.
        beginPeriodInput.addBeforeF7SelectListener(evt -> {
            filterPeriod(evt);
        });

        endPeriodInput.addBeforeF7SelectListener(evt -> {
            filterPeriod(evt);
        });

    }

    /**
     * Cancels the picker unless both organisation and cost account are set; the organisation is
     * checked first, so with both empty the user sees only the organisation tip.
     */
    private void filterPeriod(BeforeF7SelectEvent evt){
        DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
        if(CadEmptyUtils.isEmpty(accountOrg)){
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "BaseAllocRptPlugin_0", "macc-sca-form", new Object[0]));
            return;
        }
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if(CadEmptyUtils.isEmpty(costAccount)){
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "BaseAllocRptPlugin_1", "macc-sca-form", new Object[0]));
            return;
        }
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // Restricts periods to the period type that belongs to the chosen organisation and cost
        // account in this app.
        qFilters.add( StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),accountOrg.getLong("id"), costAccount.getLong("id")));
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks every required field before returning, so one tip covers all missing values
        // instead of one tip per field.
        MfgFeeAllocRptParam rptParam = MfgFeeAllocRptHelp.getRptParam(queryParam);
        boolean ispass = true;
        DynamicObject org = rptParam.getOrg();
        if (org == null){
            ispass = false;
        }
        DynamicObject costaccount = rptParam.getCostaccount();
        if (costaccount == null){
            ispass = false;
        }
        DynamicObject currency = rptParam.getCurrency();
        if (currency == null){
            ispass = false;
        }
        DynamicObject beginperiod = rptParam.getBeginperiod();
        if (beginperiod == null) {
            ispass = false;
        }
        DynamicObject endperiod = rptParam.getEndperiod();
        if (endperiod == null) {
            ispass = false;
        }
        if (!ispass) {
            getView().showTipNotification(ResManager.loadKDString("有内容未按要求填写。", "BaseAllocRptPlugin_2", "macc-sca-form",
                    new Object[0]));
            return false;
        }
        // Only a fully filled query reaches the base class check.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The organisation must be set before configManuOrg and the cost account defaults, since
        // both read it.
        setOrg();
        //配置制造组织控制
        configManuOrg();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // Defaults are filled only when no cost account is bound yet, so a cost account already on
        // the form and the currency and periods that go with it are kept.
        if(costAccount == null){
            setCostaccount();
            setCurrency();
            setPeriod();
        }
    }

    /**
     * Shows the manufacturing organisation field only for an organisation with multi-factory
     * enabled; on show the field is cleared so a value chosen under another organisation is not
     * kept.
     */
    private void configManuOrg(){
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if(org == null) {
            getView().setVisible(false, "manuorg");//隐藏制造组织
        }else {
            boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            if (!enableMul) {
                getView().setVisible(false, "manuorg");//隐藏制造组织
            } else {
                getView().setVisible(true, "manuorg");//显示制造组织
                getModel().setValue("manuorg", null);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            // A new organisation can change both the manufacturing organisation visibility and the
            // default cost account.
            case "org":
                configManuOrg();
                setCostaccount();
                break;
            // Currency and periods come from the cost account, so both are refreshed when it
            // changes.
            case "costaccount":
                setCurrency();
                setPeriod();
                break;
            // The flag tells setPeriodRange which side the user edited, so that side is kept and
            // the other side is adjusted.
            case "beginperiod":
                setPeriodRange("begin");
                break;
            case "endperiod":
                setPeriodRange("end");
                break;
            default:
                break;
        }

    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        ReportList reportlistap = this.getControl("reportlistap");
        reportlistap.getVirtualData(0, 2);
        List<AbstractReportColumn> cols = e.getColumns();
        List<String> hideDetailFields = Collections.singletonList("");// 汇总时不显示链接的字段列表
        List<String> hyperlinkFields = Collections.singletonList("");// 显示链接的字段列表
        for (AbstractReportColumn col : cols) {
            ReportColumn reportColumn = (ReportColumn) col;
            String key = reportColumn.getFieldKey();
            if (hyperlinkFields.contains(key)) {
            }
            if (hideDetailFields.contains(key)) {
            }
        }
        super.afterCreateColumn(e);
    }

    /**
     * Keeps begin no later than end by comparing the two periods' begin dates; equal or ordered
     * periods are left alone. For example, picking a begin period later than the current end
     * period sets the end period to that same period, and picking an end period earlier than the
     * begin period sets the begin period to it.
     */
    private void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("beginperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        // Nothing to compare until both periods are set.
        if (beginperiod == null || endperiod == null) {
            return;
        }
        if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
            return;
        }
        if ("begin".equals(flag)) {
            this.getModel().setValue("endperiod", beginperiod);
        } else if ("end".equals(flag)) {
            this.getModel().setValue("beginperiod", endperiod);
        }
    }

    /**
     * 设置成本账簿
     */
    protected void setCostaccount() {
        IDataModel model = this.getModel();
        DynamicObject org = model.getDataEntity().getDynamicObject("org");
        if(org == null){
            this.getModel().setValue("costaccount",null);
            return;
        }
        // Default cost account for the organisation in this app; an empty result clears the field
        // instead of leaving the old account.
        Long costAccountId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"),this.getView().getFormShowParameter().getAppId());
        model.setValue("costaccount", CadEmptyUtils.isEmpty(costAccountId) ? null : costAccountId);
        getView().updateView("costaccount");
    }

    /**
     * 设置财务组织的默认值
     */
    private void setOrg() {
        IDataModel model = this.getModel();
        IReportView view = this.getView();
        Long orgId = RequestContext.get().getOrgId();
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
        if (!isAccounting) {
            return;
        }
        model.setValue("org", orgId);
        view.updateView("org");
    }

    /**
     * 设置本位币
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if(costaccount == null){
            this.getModel().setValue("currency",null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if(calpolicy == null){
            this.getModel().setValue("currency",null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });
        if(result == null){
            this.getModel().setValue("currency",null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency",currency);
        this.getView().updateView("currency");
    }

    /**
     * 设置开始结束会计期间
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if(org == null || costaccount == null){
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
            // This early return skips the view refresh below, so the cleared periods rely on the
            // model update alone.
            return;
        }
        Long orgId = org.getLong("id");
        Long costaccountId = costaccount.getLong("id");
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query(CAL_SYSCTRLENTITY, "id, entry.currentperiod AS currentperiod", new QFilter[] { orgQF, costaccountQF });
        if (res != null && res.size() > 0) {
            // Only the first row is used if the query returns more than one.
            Long currentperiod = ((DynamicObject)res.get(0)).getLong("currentperiod");
            this.getModel().setValue("beginperiod", currentperiod);
            this.getModel().setValue("endperiod", currentperiod);
        } else {
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
        }

        this.getView().updateView("beginperiod");
        this.getView().updateView("endperiod");
    }
}
