/*
 * Drives the query form of an outlay cost report. It limits each F7 lookup on the filter panel to
 * records that fit the values already chosen, and it refills dependent fields when one changes. It
 * also checks required filters before a query runs, hides result columns and merges repeated
 * cells. Choosing orgs fills cost accounts through setCostAccount, which fills currency and
 * periods through setCurrencyAndPeriod. Most lookups need org chosen first, and the period lookups
 * also need cost accounts, or they cancel with a tip. afterCreateColumn and processRowData read
 * the same flag fields and key lists, so hidden columns and merged cells stay in step.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;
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
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;

/**
 * Implements BeforeF7SelectListener so this instance can be registered on the org, costaccount,
 * fcostcenter and fcostobject controls, all routed through the name switch in beforeF7Select.
 */
public class OutlayCostsFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Column keys whose repeated values may be merged in processRowData when mergesame is ticked,
     * before the keys hidden by the current flags are removed.
     */
    private static final String[] CLEAR_STR_FIELD = new String[]{"period", "costcenter", "costobject", "bizstatus", "entryproduct"};
    /**
     * Hidden when issubelement is off; processRowData also removes these keys from its merge list
     * in that case.
     */
    private static final List<String> hdieAttrFields = new ArrayList<String>() {
        {
            add("elementname");
            add("subelement");
        }
    };
    /**
     * Hidden only when both ismaterialgroup and isdetail are off, so either flag keeps the group
     * columns visible.
     */
    private static final List<String> matGroupAttrFields = new ArrayList<String>() {
        {
            add("materialgroup");
            add("materialgroupname");
        }
    };
    /**
     * Per-material columns hidden whenever ismaterialgroup is on, since rows are then summed by
     * group rather than by material.
     */
    private static final List<String> matGroupHideAttrFields = new ArrayList<String>() {
        {
            add("materialnumber");
            add("materialname");
            add("matversion");
            add("auxpty");
            add("baseunit");
            add("bookcurrency");
        }
    };
    /**
     * Columns hidden for displaymodel 1; the lists for models 2 and 3 below are applied the same
     * way, and only one model list applies per query.
     */
    private static final List<String> modeloneHideFields = new ArrayList<String>() {
        {
            add("entryproduct");
            add("entryproductname");
        }
    };

    /**
     * Hidden for displaymodel 2, and removed from the merge list in processRowData for that model.
     */
    private List<String> modeltwoHideFields = new ArrayList<String>() {
        {
            add("costobject");
            add("costobjectnumber");
            add("bizstatus");
        }
    };
    /**
     * Hidden for displaymodel 3; it also hides the cost center columns, which model 2 keeps.
     */
    private List<String> modelthreeHideFields = new ArrayList<String>() {
        {
            add("costcenter");
            add("centernumber");
            add("costobject");
            add("costobjectnumber");
            add("bizstatus");
        }
    };
    /**
     * Hidden when issumbyperiod is on, because rows are then summed across periods.
     */
    private List<String> sumByPeriodHideFields = new ArrayList<String>() {

        {
            add("period");
        }
    };

    /**
     * Each diffTypes_X_Hide list holds the current and cumulative column pair for one difference
     * type code X. afterCreateColumn hides a pair when its code is missing from the
     * comma-separated difftypes value.
     */
    private List<String> diffTypes_P_Hide = new ArrayList<String>() {

        {
            add("currdiffqty");
            add("compdiffqty");
        }
    };
    private List<String> diffTypes_Q_Hide = new ArrayList<String>() {

        {
            add("currmadediff");
            add("compmadediff");
        }
    };
    private List<String> diffTypes_S_Hide = new ArrayList<String>() {

        {
            add("currmadeupamt");
            add("compmadeupamt");
        }
    };
    private List<String> diffTypes_R_Hide = new ArrayList<String>() {

        {
            add("currunjoindiffamt");
            add("compunjoindiffamt");
        }
    };
    private List<String> diffTypes_M_Hide = new ArrayList<String>() {

        {
            add("currstdcostupamt");
            add("compstdcostupamt");
        }
    };
    private List<String> diffTypes_G_Hide = new ArrayList<String>() {

        {
            add("currorddiff");
            add("comporddiff");
        }
    };
    private List<String> diffTypes_H_Hide = new ArrayList<String>() {

        {
            add("currinvoicediff");
            add("compinvoicediff");
        }
    };
    private List<String> diffTypes_K_Hide = new ArrayList<String>() {

        {
            add("currfeediff");
            add("compfeediff");
        }
    };
    private List<String> diffTypes_C_Hide = new ArrayList<String>() {

        {
            add("currfalldiff");
            add("compfalldiff");
        }
    };
    private List<String> diffTypes_T_Hide = new ArrayList<String>() {

        {
            add("currotherdiff");
            add("compotherdiff");
        }
    };

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Hiding only ever sets hide to true, so a column hidden by one rule stays hidden even if
        // another rule would keep it. Several flag checks can hit the same key.
        List<AbstractReportColumn> cols = event.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();

        boolean issubelement = (boolean) this.getModel().getDataEntity().getBoolean("issubelement");

        int displaymodel = (int) this.getModel().getDataEntity().getInt("displaymodel");

        boolean isSumByPeriod = (boolean) this.getModel().getDataEntity().getBoolean("issumbyperiod");

        boolean isMaterialGroup = (boolean) this.getModel().getDataEntity().getBoolean("ismaterialgroup");
        boolean isDetail = (boolean) this.getModel().getDataEntity().getBoolean("isdetail");
        // Difference type codes are matched exactly after a plain comma split, with no trimming.
        // For example "P,Q" keeps the quantity and made-difference pairs and hides the other eight
        // pairs. An empty or null value hides all ten pairs.
        String difftypes = this.getModel().getDataEntity().getString("difftypes");
        List<String> diffTypeList = null;
        if (StringUtils.isNotEmpty(difftypes)) diffTypeList = Lists.newArrayList(difftypes.split(","));
        else diffTypeList = Lists.newArrayList();
        AbstractReportColumn next;
        ReportColumn reportColumn;
        String key;
        while (it.hasNext()) {
            next = it.next();
            // Top-level columns are checked only against the flag-driven lists; difference type
            // columns are looked for only inside column groups.
            if (next instanceof ReportColumn) {
                reportColumn = (ReportColumn) next;
                key = reportColumn.getFieldKey();
                if (!issubelement) {
                    if (hdieAttrFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }
                if (!isMaterialGroup && !isDetail) {
                    if (matGroupAttrFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }
                if (isMaterialGroup) {
                    if (matGroupHideAttrFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }
                if (isSumByPeriod) {
                    if (sumByPeriodHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }
                if (displaymodel == 1) {
                    if (modeloneHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                } else if (displaymodel == 2) {
                    if (modeltwoHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                } else if (displaymodel == 3) {
                    if (modelthreeHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }
            }

            // Only the direct children of a group are inspected, so a group nested inside another
            // group is not reached by the difference type checks.
            if (next instanceof ReportColumnGroup) {
                ReportColumnGroup rcg = (ReportColumnGroup) next;
                List<AbstractReportColumn> list = rcg.getChildren();
                for (AbstractReportColumn abstractReportColumn : list) {
                    if (abstractReportColumn instanceof ReportColumn) {
                        reportColumn = (ReportColumn) abstractReportColumn;
                        key = reportColumn.getFieldKey();
                        if (!diffTypeList.contains("P")) {
                            if (diffTypes_P_Hide.contains(key)) {
                                reportColumn.setHide(true);
                            }
                        }
                        if (!diffTypeList.contains("Q")) {
                            if (diffTypes_Q_Hide.contains(key)) {
                                reportColumn.setHide(true);
                            }
                        }
                        if (!diffTypeList.contains("S")) {
                            if (diffTypes_S_Hide.contains(key)) {
                                reportColumn.setHide(true);
                            }
                        }
                        if (!diffTypeList.contains("R")) {
                            if (diffTypes_R_Hide.contains(key)) {
                                reportColumn.setHide(true);
                            }
                        }
                        if (!diffTypeList.contains("M")) {
                            if (diffTypes_M_Hide.contains(key)) {
                                reportColumn.setHide(true);
                            }
                        }
                        if (!diffTypeList.contains("G")) {
                            if (diffTypes_G_Hide.contains(key)) {
                                reportColumn.setHide(true);
                            }
                        }
                        if (!diffTypeList.contains("H")) {
                            if (diffTypes_H_Hide.contains(key)) {
                                reportColumn.setHide(true);
                            }
                        }
                        if (!diffTypeList.contains("K")) {
                            if (diffTypes_K_Hide.contains(key)) {
                                reportColumn.setHide(true);
                            }
                        }
                        if (!diffTypeList.contains("C")) {
                            if (diffTypes_C_Hide.contains(key)) {
                                reportColumn.setHide(true);
                            }
                        }
                        if (!diffTypeList.contains("T")) {
                            if (diffTypes_T_Hide.contains(key)) {
                                reportColumn.setHide(true);
                            }
                        }
                    }
                }
            }
        }
        // The base handler runs after the hide flags are set, so it sees the final column state.
        super.afterCreateColumn(event);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four controls share beforeF7Select; the period, material and cost center controls
        // below get their own lambdas.
        BasedataEdit orgs = this.getControl("org");
        orgs.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        // fcostcenter is registered twice, here with beforeF7Select and again with the lambda
        // further down, so both run for that lookup.
        BasedataEdit costcenter = this.getControl("fcostcenter");
        costcenter.addBeforeF7SelectListener(this);

        BasedataEdit costobject = this.getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);

        BasedataEdit beginPeriod = this.getControl("startperiod");
        // The start period list needs both org and cost accounts. It is limited to one period type
        // and to periods at or after the earliest start period of the chosen cost accounts.
        beginPeriod.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "OutlayCostsFormPlugin_0", "macc-sca-form"));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "OutlayCostsFormPlugin_1", "macc-sca-form"));
                evt.setCancel(true);
                return;
            }
            Set<Long> orgIdSet = new HashSet<>();
            // Row ids are read from the fbasedataid of each multi-select row, the pattern used for
            // every multi-basedata field in this form.
            org.forEach(o -> orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
            Set<Long> accountIdSet = new HashSet<>();
            costAccount.forEach(c -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
            // A null filter means the chosen orgs and accounts span more than one period type, so
            // no single period list can fit them and the lookup is cancelled.
            if (filter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                        "OutlayCostsFormPlugin_2", "macc-sca-form"));
                evt.setCancel(true);
                return;
            }
            qFilters.add(filter);
            getStartPeriodFilter(qFilters, accountIdSet);
        });

        BasedataEdit endPeriod = this.getControl("endperiod");
        // Same checks and filters as the start period lookup, so both ends of the range come from
        // the same period type and lower bound.
        endPeriod.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "OutlayCostsFormPlugin_0", "macc-sca-form"));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "OutlayCostsFormPlugin_1", "macc-sca-form"));
                evt.setCancel(true);
                return;
            }
            Set<Long> orgIdSet = new HashSet<>();
            org.forEach(o -> orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
            Set<Long> accountIdSet = new HashSet<>();
            costAccount.forEach(c -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
            if (filter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                        "OutlayCostsFormPlugin_2", "macc-sca-form"));
                evt.setCancel(true);
                return;
            }
            qFilters.add(filter);
            getStartPeriodFilter(qFilters, accountIdSet);
        });

        BasedataEdit products = this.getControl("materials");
        // Materials are limited to those belonging to the chosen orgs and classified under the
        // selected groups of the chosen group standard; both filters are added, so a material must
        // pass both.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            // orgIds is filled before the emptiness check; with no orgs the set stays empty and
            // the lookup is cancelled below anyway.
            Set<Long> orgIds = new HashSet<>();
            org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "OutlayCostsFormPlugin_0", "macc-sca-form"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            DynamicObject materialGrpStdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            if (materialGrpStdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                        "OutlayCostsFormPlugin_3", "macc-sca-form"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            QFilter idFilter = new QFilter("id", "in", OrgHelper.getMaterialByCalOrgId(orgIds));
            DynamicObjectCollection mulmaterialgroup1 = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
            DynamicObject materialgroupstandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
            // The chosen group standard and the selected groups (possibly empty) are passed on to
            // MaterialGroupHelper, which returns the ids allowed under them.
            QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialgroup1, false, materialgroupstandard));
            ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
            qFilters.add(classifiedMaterialIdFilter);
        });
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        // Group standards are limited to those the remote master data service returns for the
        // bd_material entity and the chosen orgs.
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "OutlayCostsFormPlugin_0", "macc-sca-form"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", orgIds, Boolean.TRUE});
            QFilter idFilter = new QFilter("id", "in", ids);
            ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });

        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        // The group standard is checked before org here, the reverse of the materials lookup, so
        // with both missing the user sees the standard tip.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                        "OutlayCostsFormPlugin_3", "macc-sca-form"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                        "OutlayCostsFormPlugin_4", "macc-sca-form"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The remote service returns a ready-made QFilter for groups of the chosen standard
            // visible to the orgs, which is added as-is.
            QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds,
                            materialgrpstdObj.getPkValue(), true});
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            // The orgs and the standard are also passed as custom params, so the opened list form
            // can read them beyond the QFilter.
            Map<String, Object> params = new HashMap<>(2);
            params.put("useOrgs", orgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
            listShowParameter.setF7ClickByFilter(false);
        });
        BasedataEdit costCenterInput = this.getControl("fcostcenter");
        // Builds one filter per chosen org and ORs them together, so a cost center qualifies if
        // any org's filter accepts it. With orgs 1 and 2 the result is filter(1) or filter(2).
        costCenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。",
                        "OutlayCostsFormPlugin_5", "macc-sca-form"));
                evt.setCancel(true);
                return;
            }
            Set<Long> orgIdSet = new HashSet<>();
            org.forEach(o -> orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
            QFilter qfId = null;
            for (Long orgId : orgIdSet) {
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(orgId, null,
                        this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                if (qfId != null) {
                    qfId = qfId.or(costCenterIdFilter);
                    continue;
                }
                qfId = costCenterIdFilter;
            }
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            // Cost centers are further limited to those whose orgduty number is "4"; this
            // condition is added even when no org filter was built.
            QFilter qfNumber = new QFilter("orgduty.number", "=", "4");
            List<QFilter> qFilters = filterParameter.getQFilters();
            if (qfId != null) {
                qFilters.add(qfId);
            }
            qFilters.add(qfNumber);
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
        // A non-null query param means the form already carries a query. The material group
        // standard is then reset to a fixed id and the detail-only fields are enabled to match
        // isdetail, without touching org.
        if (reportQueryParam != null) {
            this.getModel().setValue("materialgrpstd", Long.valueOf("730148448254487552"));
            boolean isDetail = (boolean) this.getModel().getDataEntity().getBoolean("isdetail");
            this.getView().setEnable(isDetail, new String[]{"materialgrpstd"});
            this.getView().setEnable(isDetail, new String[]{"mulmaterialgroup"});
            this.getView().setEnable(isDetail, new String[]{"materials"});
            return;
        }
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        // A form that already has orgs keeps them, and the field enabling below is skipped.
        if (!org.isEmpty()) {
            return;
        }
        // Defaults the org to the current one when possible, then enables the three material
        // filters only when isdetail is ticked.
        initQueryInfo();
        boolean isDetail = (boolean) this.getModel().getDataEntity().getBoolean("isdetail");
        this.getView().setEnable(isDetail, new String[]{"materialgrpstd"});
        this.getView().setEnable(isDetail, new String[]{"mulmaterialgroup"});
        this.getView().setEnable(isDetail, new String[]{"materials"});
    }


    public boolean verifyQuery(ReportQueryParam queryParam) {

        // Org, cost account, currency and both periods are always required; the group standard is
        // required only in detail mode, where its field is enabled.
        List<String> props = Lists.newArrayList("org", "costaccount", "currency", "startperiod", "endperiod");
        boolean isDetail = (boolean) this.getModel().getDataEntity().getBoolean("isdetail");
        if (isDetail) props.add("materialgrpstd");

        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "OutlayCostsFormPlugin_6", "macc-sca-form"));
            return false;
        }

        return super.verifyQuery(queryParam);
    }

    /**
     * Uses the form's data entity name as the bill entity id for permission and cost center
     * lookups.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }


    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Computes orgIds from the org field once, before dispatching on the lookup name.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        switch (name) {
            case "org":
                // Org choices are the orgs the user may access for this entity and app, narrowed
                // to those with a standard cost startup record.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                Set<Long> orgs = getStandCostOrgs(hasPermAccountOrgIds);
                QFilter idFilter = new QFilter("id", "in", orgs);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                // The isIncludeAllSub param is set only when at most 50 orgs qualify; with 51 or
                // more the list opens without it.
                if (orgs.size() <= 50) {
                    listShowParameter.setCustomParam("isIncludeAllSub", true);
                }
                break;
            case "costaccount":
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                            "OutlayCostsFormPlugin_0", "macc-sca-form"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Cost accounts are limited to those the chosen orgs have set to itemized
                // reduction.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",  getCostAccountIds(orgIds)));
                break;
            case "fcostobject":
                setCostObjectBeforeF7Select(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    private Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds) {
        // Keeps only orgs that have an sca_startstdcost record for app sca. With no such record
        // the set holds just -1, so the "in" filter still has a value and offers only an id of -1.
        QFilter filter = new QFilter("org", "in", hasPermAccountOrgIds);
        filter.and("appnum", "=", "sca");
        Set<Long> orgSet = new HashSet<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[]{filter});
        if (dynamicObjects.isEmpty()) {
            orgSet.add(-1L);
            return orgSet;
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            orgSet.add(dynamicObject.getLong("org"));
        }
        return orgSet;
    }

    private Set<Long> getCostAccountIds(Set<Long> orgIds) {
        Set<Long> costIds = new HashSet<>();
        QFilter filter = new QFilter("org", "in", orgIds);
        // Reads cost account ids from cad_sysparam rows of the chosen orgs on the cost account tab
        // whose reduction strategy is ITEMIZED_REDUCT. When none match, the set holds only -1.
        filter.and("reductstrategy", "=", "ITEMIZED_REDUCT");
        filter.and("tab", "=", "costaccounttabpage");
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costaccount.id as costAccountId", new QFilter[]{filter});
        if (sysParams.isEmpty()) {
            costIds.add(-1L);
        }
        sysParams.forEach(s -> costIds.add(s.getLong("costAccountId")));
        return costIds;
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first entry of the change set is read, so the value logic assumes a
        // single-field, single-row change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                // A new org makes every org-bound filter stale: cost account, currency, periods,
                // cost center and cost object are cleared, then setCostAccount refills the
                // accounts.
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                setCostAccount();
                break;
            case "costaccount":
                setCurrencyAndPeriod();
                break;
            // The three flags keep the rule that ismaterialgroup needs isdetail and isdetail needs
            // issubelement. Turning isdetail on sets issubelement; turning it off clears
            // ismaterialgroup, resets the standard to the fixed id and empties groups and
            // materials.
            case "isdetail":
                if ((boolean) newValue) {
                    this.getModel().setValue("issubelement", newValue);
                }
                if (!(boolean) newValue) {
                    this.getModel().setValue("ismaterialgroup", newValue);
                    this.getModel().setValue("materialgrpstd", Long.valueOf("730148448254487552"));
                    this.getModel().setValue("mulmaterialgroup", null);
                    this.getModel().setValue("materials", null);
                }
                this.getView().setEnable((boolean) newValue, new String[]{"materialgrpstd"});
                this.getView().setEnable((boolean) newValue, new String[]{"mulmaterialgroup"});
                this.getView().setEnable((boolean) newValue, new String[]{"materials"});
                break;
            case "issubelement":
                // Clearing issubelement also clears the flags that depend on it, keeping the chain
                // above intact.
                if (!(boolean) newValue) {
                    this.getModel().setValue("isdetail", newValue);
                    this.getModel().setValue("ismaterialgroup", newValue);
                }
                break;
            case "ismaterialgroup":
                // Ticking ismaterialgroup also ticks both flags it depends on.
                if ((boolean) newValue) {
                    this.getModel().setValue("issubelement", newValue);
                    this.getModel().setValue("isdetail", newValue);
                }
                break;
            case "startperiod":
                setPeriodRange("begin");
                break;
            case "endperiod":
                setPeriodRange("end");
                break;
            // Groups belong to a standard and materials are filtered by groups, so each change
            // clears the fields further down the chain.
            case "materialgrpstd":
                this.getModel().setValue("mulmaterialgroup", null);
                this.getModel().setValue("materials", null);
                break;
            case "mulmaterialgroup":
                this.getModel().setValue("materials", null);
                break;
            default:
                break;
        }
    }

    public void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        if (beginperiod == null || endperiod == null) {
            return;
        } else {
            // Compares the periods by begin date. If the start period now begins after the end
            // period, the field that just changed is copied onto the other one. For example,
            // picking March as start with January as end sets end to March. Picking January as end
            // with March as start sets start to January.
            if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
                return;
            } else if ("begin".equals(flag)) {
                this.getModel().setValue("endperiod", beginperiod);
            } else if ("end".equals(flag)) {
                this.getModel().setValue("startperiod", endperiod);
            }
        }
    }

    /**
     * Cost objects are limited to those with rows in sca_diffcalcresult for the chosen orgs, and
     * also the chosen cost centers and period bounds when these are set.
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataModel = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataModel.getDynamicObjectCollection("org");
        DynamicObjectCollection costCenter = dataModel.getDynamicObjectCollection("fcostcenter");
        if (org.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。",
                    "OutlayCostsFormPlugin_5", "macc-sca-form"));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        QFilter filter = new QFilter("org", "in", orgIds);
        if (!CollectionUtils.isEmpty(costCenter)) {
            Set<Long> centerId = new HashSet<>();
            costCenter.forEach(o -> centerId.add(o.getDynamicObject("fbasedataid").getLong("id")));
            filter.and(new QFilter("costcenter", "in", centerId));
        }
        // A period id of 0 means that end of the range is unset and adds no bound. Bounds compare
        // period ids numerically.
        long periodStartId = this.getModel().getDataEntity().getLong("startperiod.id");
        long periodEndId = this.getModel().getDataEntity().getLong("endperiod.id");
        if (periodStartId != 0L) {
            filter.and(new QFilter("period", ">=", periodStartId));
        }
        if (periodEndId != 0L) {
            filter.and(new QFilter("period", "<=", periodEndId));
        }
        DynamicObjectCollection costObjects = QueryServiceHelper.query("sca_diffcalcresult", "costobject", new QFilter[]{filter});
        Set<Long> objectIds = new HashSet<>(16);
        // -1 is added before the query results, so the "in" list is never empty even when no
        // result rows match.
        objectIds.add(-1L);
        for (DynamicObject object : costObjects) {
            objectIds.add(object.getLong("costobject"));
        }
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", objectIds));
    }

    /**
     * Currency is set before periods. setCurrency may clear costaccount, and setPeriod then reads
     * the cleared value.
     */
    private void setCurrencyAndPeriod() {
        this.setCurrency();
        this.setPeriod();
    }

    public void setCurrency() {
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> calpolicys = new HashSet<>();

        // Cost accounts without a calculation policy add nothing; if none has one, currency is
        // cleared.
        for (DynamicObject row : dynamicObjects) {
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
        // Cost accounts with different currencies cannot share one currency field, so the
        // selection is undone instead of picking one.
        if (currencyIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。",
                    "OutlayCostsFormPlugin_7", "macc-sca-form"));
            this.getModel().setValue("costaccount", null);
            this.getView().updateView("costaccount");
            return;
        }
        this.getModel().setValue("currency", currencyIds.toArray()[0]);
        this.getView().updateView("currency");
    }

    public void setPeriod() {
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        DynamicObjectCollection account = (DynamicObjectCollection) this.getModel().getValue("costaccount");

        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        account.forEach(c -> costAccountIds.add(c.getDynamicObject("fbasedataid").getLong("id")));
        // Both orgs and cost accounts are needed to look up current periods; with either missing,
        // both period fields are cleared.
        if (orgIds.isEmpty() || costAccountIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        QFilter orgQF = new QFilter("org", "in", orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod",
                new QFilter[]{orgQF, costAccountQF});
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        } else {
            Set<Long> periods = new HashSet<>();
            Set<Long> periodTypes = Sets.newHashSetWithExpectedSize(4);
            for (DynamicObject dynamicObject : dynamicObjects) {
                periods.add((Long) dynamicObject.getLong("currentperiod"));
                periodTypes.add((Long) dynamicObject.getLong("periodtype"));
            }
            // Several period types clear both fields with a tip. Exactly one current period fills
            // both start and end with it. Several current periods of one type leave both fields
            // empty.
            if (periodTypes.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                        "OutlayCostsFormPlugin_2", "macc-sca-form"));
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            } else if (periods.size() == 1) {
                this.getModel().setValue("startperiod", periods.toArray()[0]);
                this.getModel().setValue("endperiod", periods.toArray()[0]);
            } else {
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            }
        }

        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }

    private void initQueryInfo() {
        // The current org is applied only if it passes the OrgUnitServiceHelper check for function
        // "10"; otherwise org stays empty.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isAccount) {
            this.getModel().setValue("org", new Object[]{Long.valueOf(currentOrgId)});
            this.setCostAccount();
            this.getView().updateView();
        }
    }

    public void setCostAccount() {
        IDataModel model = this.getModel();
        DynamicObjectCollection org = (DynamicObjectCollection) model.getValue("org");
        if (CollectionUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
            return;
        }

        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        DynamicObjectCollection costAccounts = this.getCostAccount(orgIds);
        Map<Long, DynamicObjectCollection> orgAndCostMap = new HashMap<>();
        // Groups the enabled standard cost accounts by org. An org with one account uses it; an
        // org with several uses the first one flagged ismainaccount, and none if no account is
        // flagged.
        for (DynamicObject costAccount : costAccounts) {
            orgAndCostMap.computeIfAbsent(costAccount.getLong("orgid"), r -> new DynamicObjectCollection()).add(costAccount);
        }
        List<Long> accountIds = new ArrayList<>();
        for (Map.Entry<Long, DynamicObjectCollection> entry : orgAndCostMap.entrySet()) {
            DynamicObjectCollection values = entry.getValue();
            if (values.size() == 1) {
                accountIds.add(values.get(0).getLong("accountid"));
                continue;
            }
            for (DynamicObject value : values) {
                if (value.getBoolean("ismainaccount")) {
                    accountIds.add(value.getLong("accountid"));
                    break;
                }
            }
        }
        QFilter orgQF = new QFilter("org", "in", orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", accountIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod",
                new QFilter[]{orgQF, costAccountQF});
        Set<Long> periods = new HashSet<>();
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dynamicObject -> periods.add(dynamicObject.getLong("currentperiod")));
        }
        // Accounts are filled only when the picked accounts share at most one current period, and
        // then only those that are also itemized-reduction accounts. Example: org A has accounts
        // 11 (main) and 12, org B has 21, giving [11, 21]. If both share period 5 and the itemized
        // ids are {11, 30}, only 11 is set.
        if (!accountIds.isEmpty() && periods.size() <= 1) {
            Set<Long> costAccountIds = getCostAccountIds(orgIds);
            Set<Long> collectIds = accountIds.stream().filter(costAccountIds::contains).collect(Collectors.toSet());
            if (collectIds.isEmpty()) {
                this.getModel().setValue("costaccount", null);
                return;
            }
            model.setValue("costaccount", collectIds.toArray());
            this.getView().updateView("costaccount");
            // Currency and periods are refilled from the accounts just set, so an org change ends
            // with a consistent set of dependent fields.
            this.setCurrencyAndPeriod();
        } else {
            this.getModel().setValue("costaccount", null);
        }
    }

    public DynamicObjectCollection getCostAccount(Set<Long> orgIds) {
        // Returns one row per enabled cost account entry of the standard cost startup records for
        // the given orgs, with the org id, account id and main-account flag used by
        // setCostAccount.
        QFilter accountorgQF = new QFilter("org", "in", orgIds);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "org.id as orgid,entryentity.costaccount.id as accountid,entryentity.costaccount.ismainaccount as ismainaccount",
                new QFilter[]{accountorgQF, enablestdtQF});
        return result;
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Boolean mergesame = (Boolean) this.getModel().getValue("mergesame");
        // Merging of repeated cells is skipped unless mergesame is ticked.
        if (mergesame) {
            String[] clearStrArr = CLEAR_STR_FIELD;
            List<String> clearList = Lists.newArrayList(clearStrArr);
            boolean issubelement = (boolean) this.getModel().getDataEntity().getBoolean("issubelement");
            int displaymodel = (int) this.getModel().getDataEntity().getInt("displaymodel");
            boolean isSumByPeriod = (boolean) this.getModel().getDataEntity().getBoolean("issumbyperiod");
            // Keys hidden by the current flags are dropped from the merge list, using the same
            // lists and conditions as afterCreateColumn. For example, displaymodel 2 leaves
            // period, costcenter and entryproduct to merge.
            if (!issubelement) {
                clearList.removeAll(hdieAttrFields);
            }
            if (isSumByPeriod) {
                clearList.removeAll(sumByPeriodHideFields);
            }
            if (displaymodel == 1) {
                clearList.removeAll(modeloneHideFields);
            } else if (displaymodel == 2) {
                clearList.removeAll(modeltwoHideFields);
            } else if (displaymodel == 3) {
                clearList.removeAll(modelthreeHideFields);
            }
            ReportUtils.clearFileNameValue(clearList.toArray(new String[0]), rowData, clearList.toArray(new String[0]));
        }
    }

    /**
     * This and the overrides below only delegate to the base report plugin.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
    }

    @Override
    protected ReportQueryParam getQueryParam() {
        return super.getQueryParam();
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
    }

    /**
     * 查询期间类型过滤条件
     *
     * @param appNum        应用编号
     * @param orgId         核算组织
     * @param costAccountId 成本账簿
     * @return 过滤条件
     */
    public static QFilter getPeriodTypeFilter(String appNum, Set<Long> orgId, Set<Long> costAccountId) {
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", "in", orgId);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "in", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype",
                new QFilter[]{qfAppNum, qfOrg, qfCostAccount});
        // Reads the period types of the calculation policies behind the chosen accounts' startup
        // records for this app. No rows gives a filter for any positive period type; one type
        // filters to it; more than one returns null, which the period lookups treat as a reason to
        // cancel.
        if (result.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        }
        Set<Long> periodTypeIds = new HashSet<>();
        for (DynamicObject row : result) {
            periodTypeIds.add(row.getLong("periodtype"));
        }
        if (periodTypeIds.size() > 1) {
            return null;
        }
        return new QFilter("periodtype", "in", periodTypeIds);
    }

    /**
     * 按成本账簿中最早的起始期间限制可选期间
     */
    private void getStartPeriodFilter(List<QFilter> qFilters, Set<Long> costAccountId) {
        // Reads startup and current periods from cal_sysctrlentity for the chosen accounts only,
        // without an org condition. No rows adds an id = -1 condition, which leaves only a period
        // with id -1.
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity", "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod",
                filter.toArray());
        if (result.isEmpty()) {
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        // Takes the smallest start period id across all rows. For example, rows with start periods
        // 100 and 90 give 90.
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
        // Only the lower bound is added, so the lookup lists every period from the earliest start
        // period onward.
        qFilters.add(new QFilter("id", ">=", startPeriod));
    }
}
