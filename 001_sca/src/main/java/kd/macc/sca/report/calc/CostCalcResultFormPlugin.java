/*
 * A report form plugin for a cost calculation result report that keeps its filter fields
 * consistent, drills into three detail reports, and adjusts difference and actual-cost columns
 * before rows are shown. Field pickers are narrowed by the organization, cost account and other
 * values already chosen. Changing the organization or cost account cascades defaults through the
 * model. On open, afterBindData either replays filters passed by a hyperlink and searches, or
 * fills defaults from the user's current organization. For form "sca_calcresultrpt_fact",
 * processRowData first prorates and totals each detail row, then writes those totals into the
 * subtotal rows.
 */
package kd.macc.sca.report.calc;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.MathContext;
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
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 成本计算单成本结果
 */
public class CostCalcResultFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by afterQuery to write the operation log for a successful query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * This plugin is the F7 listener for org, manuorg, costaccount, fcostcenter and fcostobject,
     * and for fmaterial only when that control exists on the form. The period picker gets its own
     * lambda because its rule depends on both org and cost account.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit manuorg = getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = getControl("fcostcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit costobject = getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);
        BasedataEdit material = getControl("fmaterial");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        // Needed so toolbar clicks reach itemClick, which handles the three drill-through buttons.
        addItemClickListeners("toolbarap");
        BasedataEdit period = getControl("fperiod");
        // The period list opens only after org and cost account are both set; otherwise a tip is
        // shown and the picker is cancelled. Primary keys are turned into Long through String, so
        // numeric key types other than Long are also accepted.
        period.addBeforeF7SelectListener(evt -> {
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalcResultFormPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            } else {
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostCalcResultFormPlugin_1", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                } else {
                    ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    // Restricts the periods to the period type that StartCostHelper derives from
                    // this app, org id and cost account id.
                    qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                }
            }
        });
    }

    /**
     * Three mutually exclusive start-ups are checked in order. A hyperlink launch fills the
     * filters and queries. A restored query leaves the view as it is. An already set org keeps its
     * values. Only a blank form gets defaults.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        // 标识，是从其他报表超链接过来，会自动查询。
        Map<String, Object> customParams = reportShowParameter.getCustomParams();
        // This key is what skipToReportPage puts into the custom params, so a drill-through from
        // this or a sibling report runs its search at once.
        if (customParams != null && customParams.get("fromCalcResultRpt") != null) {
            assignQueryValAndSearch(customParams);
            return;
        }
        // 查询参数，界面还原。
        ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
        // A ReportQueryParam present means the filter panel is being restored, so defaults must
        // not overwrite it.
        if (reportQueryParam != null) {
            return;
        }
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // 首次查询，需要带出默认值
        if (org != null) {
            return;
        }
        this.initQueryInfo();
    }


    /**
     * Logging runs after the query, and any exception from it is swallowed, so a logging failure
     * never changes the query outcome.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        try{
            String opName = ResManager.loadResFormat(ResManager.loadKDString("查询","CostCalcResultFormPlugin_2", "macc-sca-form", new Object[0]), "CostCalcResultFormPlugin_10", "macc-sca-form", new Object[0]);
            String opDescription = ResManager.loadResFormat(ResManager.loadKDString("成本计算单查询成功!","CostCalcResultFormPlugin_3", "macc-sca-form", new Object[0]), "CostCalcResultFormPlugin_11", "macc-sca-form", new Object[0]);
            WriteLogUtils.writeLog(logService,RequestContext.get(), opName, opDescription, "sca_calcresultrpt", this.getModel());
        }catch(Exception ex){
            //异常忽略
        }
    }

    /**
     * The model's entity name serves as the entity key for the permission lookups on the org,
     * manuorg and cost center pickers.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Only the three skip buttons are handled: permission check, selected rows, filter merge, then
     * open the target report in a new tab.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("skiptopart".equals(itemKey) || "skiptoall".equals(itemKey) || "skiptoitem".equals(itemKey)) {
            boolean hasPerm = checkPermission(itemKey);
            if (!hasPerm) {
                this.getView().showTipNotification(ResManager.loadKDString("没有权限。", "CostCalcResultFormPlugin_4", "macc-sca-form", new Object[0]));
                return;
            }
            // Two empty cases are caught separately. No row is selected, or every selected row has
            // no cost object (for example subtotal rows), in which case getDataFilterMap returns
            // an empty map.
            ReportList reportList = getControl("reportlistap");
            int[] selectedRows = reportList.getEntryState().getSelectedRows();
            if (CadEmptyUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择明细成本核算对象。", "CostCalcResultFormPlugin_5", "macc-sca-form", new Object[0]));
                return;
            }
            IReportListModel reportListModel = reportList.getReportModel();
            ReportQueryParam reportQueryParam = reportListModel.getReportQueryParam();
            Map<String, Object> commonFilterMap = getCommonFilterMap(reportQueryParam);
            Map<String, Set<Object>> dataFilterMap = getDataFilterMap(reportList, selectedRows);
            if (dataFilterMap.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择明细成本核算对象。", "CostCalcResultFormPlugin_5", "macc-sca-form", new Object[0]));
                return;
            }
            // The current report filter supplies the shared values, and the selected rows override
            // period, cost object and possibly business status.
            Map<String, Object> filterMap = getMinFilterMap(commonFilterMap, dataFilterMap);
            filterMap = dealValueType(filterMap);
            skipToReportPage(filterMap, itemKey);
        }
    }

    /**
     * The query is refused before the base check unless org, cost account, currency and period all
     * have values.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<String> props = Lists.newArrayList("org", "costaccount", "currency", "fperiod");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CostCalcResultFormPlugin_6", "macc-sca-form", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * Each picker is narrowed by what is already chosen. Pickers that depend on the organization
     * cancel with a tip when org is empty.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        switch (name) {
            case "org":
                // The organization list is limited to accounting orgs the user has permission on
                // for this entity and app.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", hasPermAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "manuorg":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalcResultFormPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // Only production orgs the user may use under the chosen accounting org are
                    // offered.
                    List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long)org.getPkValue(), this.getBillEntityId());
                    QFilter filter = new QFilter("id", "in", manuOrg);
                    listShowParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            case "costaccount":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalcResultFormPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // The StartCostHelper filter for this org and app key "sca" decides which cost
                    // accounts are listed.
                    QFilter costAccountFilter = StartCostHelper.getEndInitCostAccountIdsFilter((Long)org.getPkValue(), "sca");
                    listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
                }
                break;
            case "fcostcenter":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "CostCalcResultFormPlugin_7", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // The multi-factory check decides the cost center source. Chosen manufacturing
                // orgs are used first, otherwise the permitted production orgs, otherwise
                // accountorg = -1.
                long orgId = org.getLong("id");
                List<Long> permProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, this.getBillEntityId());
                if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    DynamicObjectCollection manuDyCol= getModel().getDataEntity().getDynamicObjectCollection("manuorg");
                    if (manuDyCol != null && manuDyCol.size() != 0) {
                        // Each manuorg entry holds its org under "fbasedataid", so the ids are
                        // read from there.
                        List<Long> manuOrgIds = (List)manuDyCol.stream().map(dynamicObject -> {
                            return dynamicObject.getDynamicObject("fbasedataid").getLong("id");
                        }).collect(Collectors.toList());
                        QFilter costCenterQf = CostCenterHelper.getCostCenterByMultFactory(orgId, manuOrgIds, this.getView().getFormShowParameter().getAppId());
                        listShowParameter.getListFilterParameter().getQFilters().add(costCenterQf);
                    } else if (permProOrgsByAccOrg != null && permProOrgsByAccOrg.size() != 0) {
                        QFilter costCenterQf = CostCenterHelper.getCostCenterByMultFactory(orgId, permProOrgsByAccOrg, this.getView().getFormShowParameter().getAppId());
                        listShowParameter.getListFilterParameter().getQFilters().add(costCenterQf);
                    } else {
                        QFilter qf = new QFilter("accountorg", "=", -1L);
                        listShowParameter.getListFilterParameter().getQFilters().add(qf);
                    }
                } else {
                    // Without multiple factories, the list shows this org's cost centers whose
                    // orgduty is 4.
                    QFilter orgQf = new QFilter("accountorg", "=", org.getLong("id"));
                    orgQf.and(new QFilter("orgduty", "=", 4L));
                    listShowParameter.getListFilterParameter().getQFilters().add(orgQf);
                }
                break;
            case "fcostobject":
                this.setCostObjectBeforeF7Select(beforeF7SelectEvent);
                break;
            case "fmaterial":
                this.setMaterialBeforeF7Select(beforeF7SelectEvent);
        }

    }

    /**
     * Only the first change set entry is read. Because a changed org invalidates the dependent
     * fields, manuorg visibility is reset, a cost account is defaulted, and the manufacturing org
     * is cleared. A new cost account brings its currency and period, and a new manufacturing org
     * clears cost centers, whose picker depends on it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                // configManuOrg reads org from the model, which already holds the new value here.
                this.configManuOrg();
                this.setCostAccount(newValue);
                this.getModel().setValue("manuorg", null);
                break;
            case "costaccount":
                this.setCurrencyAndPeriod(newValue);
                break;
            case "manuorg":
                this.getModel().setValue("fcostcenter", null);
                break;
        }

    }

    /**
     * Applies only to form "sca_calcresultrpt_fact". The first pass adjusts every row that has a
     * cost object and totals it. The second pass copies those totals into rows without a cost
     * object, so detail rows must come before their totals are read.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        String formId = this.getView().getFormShowParameter().getFormId();
        if (formId.equals("sca_calcresultrpt_fact")) {
            Map<Long, BigDecimal[]> diffSumMap = new HashMap();
            Iterator rowIterator = rowData.iterator();
            BigDecimal cursum;
            BigDecimal totalsum;
            while(rowIterator.hasNext()) {
                DynamicObject dObj = (DynamicObject)rowIterator.next();
                DynamicObject costobject = dObj.getDynamicObject("costobject");
                if (costobject == null) {
                    continue;
                }
                //计算当期和累计成本差异分摊、累计完工成本差异分摊与界面隐藏字段中的值。
                if ("A".equals(costobject.getString("bizstatus"))) {
                    // For cost objects whose bizstatus is "A", both cost update differences are
                    // zeroed before actual cost and totals use them.
                    dObj.set("currper_costupdatediff", BigDecimal.ZERO);
                    dObj.set("totalfinish_costupdatedif", BigDecimal.ZERO);
                }

                BigDecimal pdcompqty = dObj.getBigDecimal("pdcompqty");
                BigDecimal pdendqty = dObj.getBigDecimal("pdendqty");
                // A negative ending quantity is treated as zero so it cannot shrink the
                // denominator. With pdcompqty 30 and pdendqty -10 the rate would be 1.5; after
                // clamping it is 1.
                if (pdendqty.compareTo(BigDecimal.ZERO) < 0) {
                    pdendqty = BigDecimal.ZERO;
                }

                BigDecimal totalqty = dObj.getBigDecimal("totalqty");
                cursum = pdcompqty.add(pdendqty);
                totalsum = totalqty.add(pdendqty);
                BigDecimal curr_rate;
                // Current-period share = completed / (completed + ending), computed with
                // DECIMAL128 precision. For example, pdcompqty 30 and pdendqty 10 give
                // 0.75, so an order difference of 200 becomes 150.00. When the sum is not
                // positive, the three differences stay as loaded and no division happens.
                if (cursum.compareTo(BigDecimal.ZERO) > 0) {
                    curr_rate = pdcompqty.divide(cursum, MathContext.DECIMAL128);
                    dObj.set("currper_orderdiff", dObj.getBigDecimal("currper_orderdiff").multiply(curr_rate));
                    dObj.set("currper_invoicediff", dObj.getBigDecimal("currper_invoicediff").multiply(curr_rate));
                    dObj.set("currper_feediff", dObj.getBigDecimal("currper_feediff").multiply(curr_rate));
                }

                // Same proration over the cumulative quantity: totalqty / (totalqty + ending). For
                // example, 90 and 10 give 0.9.
                if (totalsum.compareTo(BigDecimal.ZERO) > 0) {
                    curr_rate = totalqty.divide(totalsum, MathContext.DECIMAL128);
                    dObj.set("totalfinish_orderdiff", dObj.getBigDecimal("totalfinish_orderdiff").multiply(curr_rate));
                    dObj.set("totalfinish_invoicediff", dObj.getBigDecimal("totalfinish_invoicediff").multiply(curr_rate));
                    dObj.set("totalfinish_feediff", dObj.getBigDecimal("totalfinish_feediff").multiply(curr_rate));
                }

                // Actual cost is computed after proration, so it includes the prorated order,
                // invoice and fee differences.
                dObj.set("currper_factcost", this.getFactCost(dObj, true));
                dObj.set("totalfinish_factcost", this.getFactCost(dObj, false));
                // Each detail row is added into two buckets of the same map, one keyed by its cost
                // center id and one by its period id.
                this.sumDiff2Map(dObj, diffSumMap);
            }

            // A second pass is needed because a subtotal row may come before some of the detail
            // rows it sums.
            rowIterator = rowData.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject dObj = (DynamicObject)rowIterator.next();
                DynamicObject costobject = dObj.getDynamicObject("costobject");
                if (costobject == null) {
                    // A row without a cost object takes its cost center's totals. If it has no
                    // cost center either, it is treated as a period total and takes the totals for
                    // its period.
                    DynamicObject costcenter = dObj.getDynamicObject("costcenter");
                    DynamicObject period = dObj.getDynamicObject("period");
                    if (costcenter == null) {
                        BigDecimal[] differs = (BigDecimal[])diffSumMap.get(period.getLong("id"));
                        this.setSumRowDiffData(dObj, differs);
                    } else {
                        BigDecimal[] differs = (BigDecimal[])diffSumMap.get(costcenter.getLong("id"));
                        this.setSumRowDiffData(dObj, differs);
                    }
                }
            }
        }

    }

    /**
     * Maps the clicked button to its target report entity and asks PermissionServiceHelper whether
     * the current user holds the fixed permission item on that entity in this app.
     */
    private boolean checkPermission(String itemKey) {
        String userId = RequestContext.get().getUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityNum = "";
        if ("skiptopart".equals(itemKey)) {
            entityNum = "sca_calcdetailitemprt";
        } else if ("skiptoall".equals(itemKey)) {
            entityNum = "sca_calcallitemrpt";
        } else if ("skiptoitem".equals(itemKey)) {
            entityNum = "sca_calcresultrpt_detail";
        }
        return PermissionServiceHelper.hasSpecificPerm(Long.parseLong(userId), appId, entityNum, "47150e89000000ac");
    }

    /**
     * Replaces every Set value with an Object[] of the same elements before the map is sent as
     * custom params. Replacing the value of an existing key is not a structural change, so the
     * iteration stays valid.
     */
    private Map<String, Object> dealValueType(Map<String, Object> filterMap) {
        Iterator entryIterator = filterMap.entrySet().iterator();
        while(entryIterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)entryIterator.next();
            Object value = entry.getValue();
            if (value instanceof Set) {
                value = ((Set)value).toArray(new Object[0]);
                filterMap.put(entry.getKey(), value);
            }
        }
        return filterMap;
    }

    /**
     * Works in place on the common map and relies on it containing all nine keys. Period and cost
     * object become exactly the sets from the selected rows. Business status is filled only when
     * the report filter left it empty and all selected rows share one status. For example,
     * statuses {A} give "A", while {A, B} keep it empty.
     */
    private Map<String, Object> getMinFilterMap(Map<String, Object> commonFilterMap, Map<String, Set<Object>> dataFilterMap) {
        Iterator entryIterator = commonFilterMap.entrySet().iterator();
        while(entryIterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) entryIterator.next();
            if ("fperiod".equals(entry.getKey())) {
                commonFilterMap.put(entry.getKey(), dataFilterMap.get(entry.getKey()));
            }
            if ("fcostobject".equals(entry.getKey())) {
                commonFilterMap.put(entry.getKey(), dataFilterMap.get(entry.getKey()));
            }
            if ("fbizstatus".equals(entry.getKey())) {
                Set<Object> value = (Set)dataFilterMap.get(entry.getKey());
                if (StringUtils.isEmpty(entry.getValue()) && value.size() == 1) {
                    commonFilterMap.put(entry.getKey(), value.iterator().next());
                }
            }
        }
        return commonFilterMap;
    }

    /**
     * The target form and caption follow the button. The fromCalcResultRpt flag added here is what
     * the target's afterBindData checks to fill its filter and search, and "source" marks the
     * launch as a hyperlink.
     */
    private void skipToReportPage(Map<String, Object> filterMap, String itemKey) {
        String formId = "";
        String caption = "";
        if ("skiptopart".equals(itemKey)) {
            formId = "sca_calcdetailitemprt";
            caption = ResManager.loadKDString("成本计算单明细分项查询", "CostCalcResultFormPlugin_8", "macc-sca-form", new Object[0]);
        } else if ("skiptoall".equals(itemKey)) {
            formId = "sca_calcallitemrpt";
            caption = ResManager.loadKDString("成本计算单明细综合查询", "CostCalcResultFormPlugin_9", "macc-sca-form", new Object[0]);
        } else if ("skiptoitem".equals(itemKey)) {
            formId = "sca_calcresultrpt_detail";
            caption = ResManager.loadKDString("成本分项查询（成本还原）", "CostCalcResultFormPlugin_10", "macc-sca-form", new Object[0]);
        }

        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.setFormId(formId);
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        filterMap.put("fromCalcResultRpt", Boolean.TRUE);
        reportShowParameter.setCustomParams(filterMap);
        reportShowParameter.setCaption(caption);
        reportShowParameter.setCustomParam("source", "HyperLink");
        this.getView().showForm(reportShowParameter);
    }

    /**
     * Builds sets of distinct period ids, cost object ids and business statuses over the selected
     * rows, skipping rows without a cost object. Three rows in one period with two cost objects
     * give fperiod {p1} and fcostobject {c1, c2}. All three keys are always added together, so
     * either all exist or the map is empty.
     */
    private Map<String, Set<Object>> getDataFilterMap(ReportList reportList, int[] selectedRows) {
        IReportListModel reportListModel = reportList.getReportModel();
        Map<String, Set<Object>> resultMap = new HashMap();
        for(int i = 0; i < selectedRows.length; ++i) {
            DynamicObject rowData = reportListModel.getRowData(selectedRows[i]);
            DynamicObject period = rowData.getDynamicObject("period");
            DynamicObject costobject = rowData.getDynamicObject("costobject");
            if (costobject == null) {
                continue;
            }
            String bizstatus = costobject.getString("bizstatus");
            putIntoMap(resultMap, "fperiod", period);
            putIntoMap(resultMap, "fcostobject", costobject);
            putIntoMap(resultMap, "fbizstatus", bizstatus);
        }
        return resultMap;
    }

    /**
     * Base data objects are stored by primary key. Sets remove repeats, so several rows for one
     * period add one id.
     */
    private void putIntoMap(Map<String, Set<Object>> resultMap, String key, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        if (resultMap.get(key) != null) {
            ((Set)resultMap.get(key)).add(value);
        } else {
            Set<Object> valueSet = new HashSet();
            valueSet.add(value);
            resultMap.put(key, valueSet);
        }
    }

    /**
     * Every key is put even when its filter value is null, because getMinFilterMap walks this
     * map's keys to find fperiod, fcostobject and fbizstatus.
     */
    private Map<String, Object> getCommonFilterMap(ReportQueryParam reportQueryParam) {
        Map<String, Object> keyValMap = new HashMap();
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Object orgVal = CalcRptHelper.getFilterItemValue(filterInfo, "org");
        Object manuOrgVal = CalcRptHelper.getFilterItemValue(filterInfo, "manuorg");
        Object costAccountVal = CalcRptHelper.getFilterItemValue(filterInfo, "costaccount");
        Object currencyVal = CalcRptHelper.getFilterItemValue(filterInfo, "currency");
        Object periodVal = CalcRptHelper.getFilterItemValue(filterInfo, "fperiod");
        Object costCenterVal = CalcRptHelper.getFilterItemValue(filterInfo, "fcostcenter");
        Object costObjectVal = CalcRptHelper.getFilterItemValue(filterInfo, "fcostobject");
        Object materialVal = CalcRptHelper.getFilterItemValue(filterInfo, "fmaterial");
        Object bizStatusVal = CalcRptHelper.getFilterItemValue(filterInfo, "fbizstatus");
        keyValMap.put("org", orgVal);
        keyValMap.put("manuorg", manuOrgVal);
        keyValMap.put("costaccount", costAccountVal);
        keyValMap.put("currency", currencyVal);
        keyValMap.put("fperiod", periodVal);
        keyValMap.put("fcostcenter", costCenterVal);
        keyValMap.put("fcostobject", costObjectVal);
        keyValMap.put("fmaterial", materialVal);
        keyValMap.put("fbizstatus", bizStatusVal);
        return keyValMap;
    }

    /**
     * Cost objects are limited to the chosen org and, when chosen, to the selected cost centers
     * and materials. The value at index 2 of each selected entry supplies the ids. Without an org
     * the picker is cancelled.
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject datamodel = this.getModel().getDataEntity();
        DynamicObject org = datamodel.getDynamicObject("org");
        DynamicObjectCollection costcenters = datamodel.getDynamicObjectCollection("fcostcenter");
        DynamicObjectCollection materials = datamodel.getDynamicObjectCollection("fmaterial");
        QFilter orgFilter;
        if (org != null) {
            orgFilter = new QFilter("org", "=", org.getPkValue());
            listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
            QFilter costcenterFilter;
            List ids;
            if (!CollectionUtils.isEmpty(costcenters)) {
                ids = (List)costcenters.stream().map((e) -> {
                    return e.get(2);
                }).collect(Collectors.toList());
                costcenterFilter = new QFilter("costcenter", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(costcenterFilter);
            }
            if (!CollectionUtils.isEmpty(materials)) {
                ids = (List)materials.stream().map((e) -> {
                    return e.get(2);
                }).collect(Collectors.toList());
                costcenterFilter = new QFilter("material", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(costcenterFilter);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "CostCalcResultFormPlugin_7", "macc-sca-form", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
        }
    }

    /**
     * isShowAllNoOrg is always set. When cost objects are chosen, their materials are read from
     * cad_costobject and the list is limited to those ids. With none chosen, materials are not
     * narrowed.
     */
    private void setMaterialBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        listShowParameter.setCustomParam("isShowAllNoOrg", "true");
        DynamicObject datamodel = this.getModel().getDataEntity();
        DynamicObjectCollection costObjects = datamodel.getDynamicObjectCollection("fcostobject");
        if (!CollectionUtils.isEmpty(costObjects)) {
            List<Object> ids = (List)costObjects.stream().map((e) -> {
                return e.get(2);
            }).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "in", ids);
            DynamicObjectCollection objects = QueryServiceHelper.query("cad_costobject", "material", new QFilter[]{idFilter});
            List<Object> materials = (List)objects.stream().map((e) -> {
                return e.get("material");
            }).collect(Collectors.toList());
            QFilter materialFitler = new QFilter("id", "in", materials);
            listShowParameter.getListFilterParameter().getQFilters().add(materialFitler);
        }
    }

    /**
     * The org's cost account from OrgHelper is set only when StartCostHelper reports it as
     * initialized. If the account exists but is not initialized, the current value stays. A
     * missing or zero account clears both cost account and period.
     */
    private void setCostAccount(Object org) {
        if (org == null) {
            return;
        }
        DynamicObject orgDO = (DynamicObject)org;
        Long mainBookId = OrgHelper.getCostAccountByOrg(orgDO.getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (mainBookId != null && mainBookId != 0L) {
            boolean isnit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
            if (isnit) {
                this.getModel().setValue("costaccount", mainBookId);
            }
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("fperiod", null);
        }

    }

    /**
     * The currency comes from the chosen cost account, and the current period is then set from the
     * org and account.
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount == null) {
            return;
        }
        DynamicObject costAccountDO = (DynamicObject)costAccount;
        Long currency = CalcRptHelper.getCurrency(costAccountDO);
        this.getModel().setValue("currency", currency);
        this.setPeriod();
    }

    /**
     * Both org and cost account must be set. fperiod is multi-valued, so the current period goes
     * in as a one-element array, and a null or zero result leaves the field unchanged.
     */
    private void setPeriod() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (org != null && costaccount != null) {
            Long orgId = org.getLong("id");
            Long costaccountId = costaccount.getLong("id");
            Long currperiod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
            if (currperiod != null && currperiod != 0L) {
                model.setValue("fperiod", new Object[]{currperiod});
            }

        }
    }

    /**
     * Defaults are filled only when the user's current org passes the function check with code
     * "10". The order matters: org first, then manuorg visibility, then the cost account, whose
     * result setCurrencyAndPeriod reads. The view is refreshed once at the end.
     */
    private void initQueryInfo() {
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            this.getModel().setValue("org", currentOrgId);
            this.configManuOrg();
            this.setCostAccount(this.getModel().getDataEntity().getDynamicObject("org"));
            this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
            this.getView().updateView();
        }
    }

    /**
     * The manuorg field is visible only when an org is chosen and that org has multiple factories
     * enabled.
     */
    private void configManuOrg() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().setVisible(false, new String[]{"manuorg"});
        } else {
            boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            if (!enableMul) {
                this.getView().setVisible(false, new String[]{"manuorg"});
            } else {
                this.getView().setVisible(true, new String[]{"manuorg"});
            }
        }
    }

    /*
     * 明细综合、明细分项、成本分项查询点击查询，仅获取共用参数
     */
    private void assignQueryValAndSearch(Map<String, Object> customParams) {
        // Values are applied only for keys present and non-null, between the model's beginInit and
        // endInit. Period, cost center and cost object arrive as JSONArray and are turned into
        // arrays for multi-value fields. manuorg and fmaterial are not applied even though the
        // sender includes them. The search is triggered through the filter control after endInit.
        this.getModel().beginInit();
        Object org = customParams.get("org");
        if (org != null) {
            this.getModel().setValue("org", org);
            this.getView().updateView("org");
        }
        Object costAccount = customParams.get("costaccount");
        if (costAccount != null) {
            this.getModel().setValue("costaccount", costAccount);
            this.getView().updateView("costaccount");
        }
        Object currency = customParams.get("currency");
        if (currency != null) {
            this.getModel().setValue("currency", currency);
            this.getView().updateView("currency");
        }
        Object fperiod = customParams.get("fperiod");
        if (fperiod != null) {
            JSONArray period = (JSONArray)fperiod;
            this.getModel().setValue("fperiod", period.toArray());
            this.getView().updateView("fperiod");
        }
        Object fcostcenter = customParams.get("fcostcenter");
        if (fcostcenter != null) {
            JSONArray costcenter = (JSONArray)fcostcenter;
            this.getModel().setValue("fcostcenter", costcenter.toArray());
            this.getView().updateView("fcostcenter");
        }
        Object fcostObject = customParams.get("fcostobject");
        if (fcostObject != null) {
            JSONArray costobject = (JSONArray)fcostObject;
            this.getModel().setValue("fcostobject", costobject.toArray());
            this.getView().updateView("fcostobject");
        }
        Object fbizstatus = customParams.get("fbizstatus");
        if (fbizstatus != null) {
            this.getModel().setValue("fbizstatus", fbizstatus);
            this.getView().updateView("fbizstatus");
        }
        this.getModel().endInit();
        ReportFilter reportFilter = getControl("reportfilterap");
        reportFilter.search();
    }

    /**
     * The first row seen for a key copies its ten values into a new array; later rows add to it.
     * For example, two rows of one cost center with currper_orderdiff 150 and 50 leave index 0 at
     * 200. Each row must have both cost center and period.
     */
    private void sumDiff2Map(DynamicObject rowData, Map<Long, BigDecimal[]> sumMap) {
        Long costcenterId = rowData.getDynamicObject("costcenter").getLong("id");
        long periodId = rowData.getDynamicObject("period").getLong("id");
        BigDecimal[] differs;
        if (sumMap.containsKey(costcenterId)) {
            differs = (BigDecimal[])sumMap.get(costcenterId);
            this.setDifferVal(differs, rowData, 1);
        } else {
            differs = new BigDecimal[10];
            this.setDifferVal(differs, rowData, 2);
            sumMap.put(costcenterId, differs);
        }

        if (sumMap.containsKey(periodId)) {
            differs = (BigDecimal[])sumMap.get(periodId);
            this.setDifferVal(differs, rowData, 1);
        } else {
            differs = new BigDecimal[10];
            this.setDifferVal(differs, rowData, 2);
            sumMap.put(periodId, differs);
        }

    }

    /**
     * Index layout: 0–3 are current-period order, invoice, fee and cost update differences; 4–7
     * are the same for cumulative finish; 8 and 9 are the two actual costs. Flag 1 adds and flag 2
     * copies; any other flag does nothing. Because BigDecimal is immutable, add never changes the
     * row's own values.
     */
    private void setDifferVal(BigDecimal[] differs, DynamicObject rowData, int flag) {
        if (flag == 1) {
            differs[0] = differs[0].add(rowData.getBigDecimal("currper_orderdiff"));
            differs[1] = differs[1].add(rowData.getBigDecimal("currper_invoicediff"));
            differs[2] = differs[2].add(rowData.getBigDecimal("currper_feediff"));
            differs[3] = differs[3].add(rowData.getBigDecimal("currper_costupdatediff"));
            differs[4] = differs[4].add(rowData.getBigDecimal("totalfinish_orderdiff"));
            differs[5] = differs[5].add(rowData.getBigDecimal("totalfinish_invoicediff"));
            differs[6] = differs[6].add(rowData.getBigDecimal("totalfinish_feediff"));
            differs[7] = differs[7].add(rowData.getBigDecimal("totalfinish_costupdatedif"));
            differs[8] = differs[8].add(rowData.getBigDecimal("currper_factcost"));
            differs[9] = differs[9].add(rowData.getBigDecimal("totalfinish_factcost"));
        } else if (flag == 2) {
            differs[0] = rowData.getBigDecimal("currper_orderdiff");
            differs[1] = rowData.getBigDecimal("currper_invoicediff");
            differs[2] = rowData.getBigDecimal("currper_feediff");
            differs[3] = rowData.getBigDecimal("currper_costupdatediff");
            differs[4] = rowData.getBigDecimal("totalfinish_orderdiff");
            differs[5] = rowData.getBigDecimal("totalfinish_invoicediff");
            differs[6] = rowData.getBigDecimal("totalfinish_feediff");
            differs[7] = rowData.getBigDecimal("totalfinish_costupdatedif");
            differs[8] = rowData.getBigDecimal("currper_factcost");
            differs[9] = rowData.getBigDecimal("totalfinish_factcost");
        }

    }

    /**
     * Writes the ten totals back in the same index order that setDifferVal fills.
     */
    private void setSumRowDiffData(DynamicObject dObj, BigDecimal[] differs) {
        dObj.set("currper_orderdiff", differs[0]);
        dObj.set("currper_invoicediff", differs[1]);
        dObj.set("currper_feediff", differs[2]);
        dObj.set("currper_costupdatediff", differs[3]);
        dObj.set("totalfinish_orderdiff", differs[4]);
        dObj.set("totalfinish_invoicediff", differs[5]);
        dObj.set("totalfinish_feediff", differs[6]);
        dObj.set("totalfinish_costupdatedif", differs[7]);
        dObj.set("currper_factcost", differs[8]);
        dObj.set("totalfinish_factcost", differs[9]);
    }

    /**
     * Current actual cost is pdcompanount plus the seven current-period differences, and
     * cumulative actual cost is stdamount plus the seven cumulative differences. For example, 1000
     * with a prorated order difference of 150 and the others zero gives 1150.
     */
    private BigDecimal getFactCost(DynamicObject rowData, boolean isCurr) {
        if (isCurr) {
            return rowData.getBigDecimal("pdcompanount").add(rowData.getBigDecimal("currper_matdiff")).add(rowData.getBigDecimal("currper_mancdiff")).add(rowData.getBigDecimal("currper_orderdiff")).add(rowData.getBigDecimal("currper_invoicediff")).add(rowData.getBigDecimal("currper_feediff")).add(rowData.getBigDecimal("currper_unabsorbdiff")).add(rowData.getBigDecimal("currper_costupdatediff"));
        } else {
            return rowData.getBigDecimal("stdamount").add(rowData.getBigDecimal("totalfinish_matdiff")).add(rowData.getBigDecimal("totalfinish_mancdiff")).add(rowData.getBigDecimal("totalfinish_orderdiff")).add(rowData.getBigDecimal("totalfinish_invoicediff")).add(rowData.getBigDecimal("totalfinish_feediff")).add(rowData.getBigDecimal("totalfinish_unabsorbdiff")).add(rowData.getBigDecimal("totalfinish_costupdatedif"));
        }
    }

}
