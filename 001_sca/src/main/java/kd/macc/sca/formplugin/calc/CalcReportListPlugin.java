/*
 * Narrows the calculation-report list to one accounting organisation and the manufacturing
 * organisations loaded for it, and widens the full-text search so that cost-center names also find
 * reports that use those centers. On first show, filterContainerInit fills the accountorg.id and
 * manuorg.name filter drop-downs and caches the chosen org in the page cache under "orgId".
 * filterContainerSearchClick writes the selected org back to that cache and reruns the init, so
 * the manufacturing-org list follows the accounting org. setFilter rewrites the ftlike keyword
 * condition and ORs in matching report ids. beforeShowBill sets the caption of the opened report
 * from its task name.
 */
package kd.macc.sca.formplugin.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseManuorgListPlugin;

/**
 * @Description 计算过程列表插件
 */
public class CalcReportListPlugin extends BaseManuorgListPlugin {

    /**
     * Saved by filterContainerInit so that filterContainerSearchClick can rebuild the filter lists
     * after the accounting org changes; it stays null when the list is opened as a lookup, because
     * init returns before assigning it.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * Entity name of the list's data type, passed with the app id when loading accounting and
     * manufacturing organisations.
     */
    protected String getBillEntityId() {

        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Lookup (pick-from) lists keep their default filter columns, so nothing below runs for
        // them.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 弹出，不过滤
        if (listShowParameter.isLookUp()) {
            return;
        }

        this.filterContainerInitArgs = args;

        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        // With no accounting org returned, the columns keep their default items and getCurrOrgId
        // is not called, so no orgId is cached.
        if (acctOrgs.size() == 0) {
            return;
        }

        // Takes the cached org if there is one, otherwise picks one and caches it, so the default
        // stays the same across repeated init calls.
        String orgId = this.getCurrOrgId(acctOrgs);
        // Manufacturing orgs are loaded only for the chosen accounting org, so the manuorg
        // drop-down changes whenever the cached orgId changes.
        List<ComboItem> manuorgs = this.getManuOrgComboItemsList(Long.valueOf(orgId));

        //初始化过滤器里的维度
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            if (CadEmptyUtils.isEmpty(acctOrgs))
                break;
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // Only these two org columns are replaced; every other common filter column keeps the
            // items the platform gave it.
            switch (fieldName) {
                case "accountorg.id": {
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(acctOrgs);
                    commonFilterColumn.setDefaultValue(orgId);
                    break;
                }

                case "manuorg.name": {
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(manuorgs);
                    break;
                }
            }
        }
    }

    /**
     * 过滤框
     *
     * @param args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // customfilter holds one map per filter row; each map carries parallel lists keyed
        // FieldName and Value, and both are read here by the same index j.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }

        String accountorgId = "";
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> filter = customfilter.get(i);
            List<Object> listFieldName = filter.get("FieldName");
            List<Object> listValue = filter.get("Value");

            for (int j = 0; j < listFieldName.size(); j++) {
                String fieldName = (String) listFieldName.get(j);
                switch (fieldName) {
                    case "accountorg.id": {
                        // An accounting-org row with no value ends the whole handler, so any
                        // manufacturing-org row after it is not checked.
                        if (listValue == null || listValue.isEmpty()) {
                            return;
                        }

                        // The value is cached before the re-init so that getCurrOrgId returns this
                        // org instead of picking a default; the re-init then reloads the manuorg
                        // items for it.
                        accountorgId = (String) listValue.get(j);
                        // 记入到缓存中
                        this.getPageCache().put("orgId", accountorgId);
                        // 过滤框容器初始化
                        this.filterContainerInit(this.filterContainerInitArgs);

                        break;
                    }

                    case "manuorg.id": {
                        // 制造组织
                        if (listValue == null || listValue.isEmpty()) {
                            this.getPageCache().put("manuorgId", "");
                        } else {
                            // Checked against the orgId cached when the accountorg row was
                            // handled. If the manufacturing org is not in that org's list, for
                            // example after the user switched accounting org while an old manuorg
                            // was still selected, the value is blanked both in the cache and in
                            // the search arguments.
                            if (this.isInOrgManuOrg(this.getPageCache().get("orgId"), String.valueOf(listValue.get(j)))) {
                                this.getPageCache().put("manuorgId", (String) listValue.get(j));
                            } else {
                                this.getPageCache().put("manuorgId", "");
                                listValue.set(j, "");
                            }
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * 是否属于核算组织下的制造组织
     *
     * @param orgId
     * @param manuorgId
     * @return
     */
    private boolean isInOrgManuOrg(String orgId, String manuorgId) {
        // Returns false when either id is empty; otherwise compares manuorgId by string equality
        // with each combo item value of the reloaded list.
        if (StringUtils.isNotEmpty(orgId) && StringUtils.isNotEmpty(manuorgId)) {
            List<ComboItem> manuorgs = this.getManuOrgComboItemsList(Long.valueOf(orgId));
            for (ComboItem item : manuorgs) {
                if (item.getValue().equals(manuorgId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 根据核算组织获取相应的制造组织
     *
     * @param orgId
     * @return
     */
    protected List<ComboItem> getManuOrgComboItemsList(Long orgId) {

        // Delegates to the import helper, scoped by this list's entity name and app id.
        return ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
    }

    /**
     * Resolution order is the cached orgId (an empty string counts as unset), then the user's
     * current org if checkOrgFunction passes with code "10", else the first entry of acctOrgs. The
     * fallback needs a non-empty list, which filterContainerInit ensures before calling.
     */
    private String getCurrOrgId(List<ComboItem> acctOrgs) {
        String orgId = this.getPageCache().get("orgId");
        if (orgId == null || "".equals(orgId)) {
            Long currAcctOrg = RequestContext.get().getOrgId();

            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");

            if (isAccounting) {
                orgId = currAcctOrg + "";
            } else {
                ComboItem comboItem = acctOrgs.get(0);
                orgId = comboItem.getValue();
            }

            this.getPageCache().put("orgId", orgId);
        }

        return orgId;
    }

    /**
     * 负责生成最终的单据过滤条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // Only the full-text condition (property "1", operator ftlike) is rewritten. Its value is
        // split on '#' into fields and keyword, and anything after a second '#' is dropped.
        List<QFilter> qFilters = e.getQFilters();
        if (qFilters != null && qFilters.size() > 0) {
            for (QFilter qFilter : qFilters) {
                //只解析全文模糊查询条件，追加按成本中心名称的匹配
                if ("1".equals(qFilter.getProperty()) &&
                        "ftlike".equals(qFilter.getCP())) {
                    String value = String.valueOf(qFilter.getValue());
                    if (value != null && value.contains("#")) {
                        String[] split = value.split("#");
                        if (split.length > 1) {
                            //去掉单据编号字段
                            String oldCondotion = split[0].contains("billno") ? split[0].replace("billno", "") : split[0];
                            String condition = split[1];
                            qFilter.__setValue(oldCondotion + "#" + condition);
                            // The name filter matches the whole keyword and, when it contains ';',
                            // also each part: for "A;B" it is name ftlike "A;B" OR "A" OR "B".
                            QFilter nameQf = new QFilter("name", "ftlike", condition);
                            if (condition != null && condition.contains(";")) {
                                String[] split1 = condition.split(";");
                                for (String name : split1) {
                                    nameQf.or(new QFilter("name", "ftlike", name));
                                }
                            }
                            //查询成本中心
                            DynamicObject[] costcenters = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
                                    new QFilter[]{nameQf});
                            // When no cost center is found, the filter keeps only the rewritten
                            // keyword and no report ids are added.
                            if (costcenters.length > 0) {
                                HashMap<String, List<Object>> mapNameToId = new HashMap<>();
                                // In multi-part mode, mapNameToId maps each ';'-separated part to
                                // the ids of centers whose name contains it. For example, "A" maps
                                // to centers named "A1" and "A2", and one center may appear under
                                // several parts.
                                Boolean muchSearch = false;
                                //说明可以搜索多条成本中心
                                if (condition != null && condition.contains(";")) {
                                    String[] split1 = condition.split(";");
                                    muchSearch = true;
                                    for (String name : split1) {
                                        for (DynamicObject costcenter : costcenters) {
                                            String name1 = costcenter.getString("name");
                                            if (name1.contains(name)) {
                                                List<Object> idList = mapNameToId.get(name);
                                                if (idList == null) {
                                                    idList = new ArrayList<>();
                                                    mapNameToId.put(name, idList);
                                                }
                                                idList.add(costcenter.getPkValue());
                                            }
                                        }
                                    }
                                }
                                //批量查询
                                Set<Object> collect = Arrays.stream(costcenters).map(o -> o.getPkValue()).collect(Collectors.toSet());
                                QFilter costcenterQf = new QFilter("costcenter.fbasedataid", "in", collect);
                                DynamicObject[] addData = BusinessDataServiceHelper.load("sca_calcreport", "id,costcenter",
                                        new QFilter[]{costcenterQf});
                                //增加过滤
                                List addId = new ArrayList();
                                // For a multi-part keyword, a report is added only when its
                                // costcenter collection has more than one row and every row's
                                // center (property index 1) is in some part's id list, so a report
                                // with a single center is not added. For a single keyword, every
                                // loaded report is added.
                                if (addData.length > 0 && muchSearch) {
                                    for (DynamicObject addDatum : addData) {
                                        DynamicObjectCollection costcenter = addDatum.getDynamicObjectCollection("costcenter");

                                        Boolean ismatch = false;
                                        if (costcenter.size() > 1) {
                                            for (DynamicObject center : costcenter) {
                                                for (Map.Entry<String, List<Object>> stringListEntry : mapNameToId.entrySet()) {
                                                    ismatch = stringListEntry.getValue().contains(((DynamicObject) center.get(1)).getPkValue());
                                                    if (ismatch) {
                                                        break;
                                                    }
                                                }
                                                if (!ismatch) {
                                                    break;
                                                }
                                            }
                                            if (ismatch) {
                                                addId.add(addDatum.getPkValue());
                                            }
                                        }

                                    }
                                } else {
                                    addId = Arrays.stream(addData).map(o -> o.getPkValue()).collect(Collectors.toList());
                                }
                                // ORed onto the full-text condition, so a row passes either by
                                // keyword text or by being one of these report ids.
                                qFilter.or(new QFilter("id", "in", addId));

                            }


                        }

                    }
                }
            }

        }
    }

    @Override
    protected String getOrgFileName() {

        // Organisation field name supplied to the base list plugin.
        return "accountorg";
    }

    /**
     * Chooses the caption of the opened report from its taskname. An exact match on either
     * check-wizard name, or on the finish-settlement name, gives "<name>报告". Otherwise a name that
     * starts with the localized "完工" or "期末" prefix and does not end in the check suffix gets the
     * finish-settlement or period-end report caption, and everything else gets the generic
     * calculation-report caption.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        //完工产品结算合法性检查向导
        final String finishCalWizardsCheck = ResManager.loadKDString("完工产品结算合法性检查","CalcReportListPlugin_5","macc-sca-form",new Object[0]);
        //期末成本计算合法性检查向导
        final String wipCalWizardsCheck = ResManager.loadKDString("期末成本计算合法性检查","CalcReportListPlugin_6","macc-sca-form",new Object[0]);
        //完工产品结算
        final String finishCalWizards = ResManager.loadKDString("完工产品结算","CalcReportListPlugin_7","macc-sca-form",new Object[0]);
        //期末成本计算
        final String wipCalWizards = ResManager.loadKDString("期末成本计算","CalcReportListPlugin_8","macc-sca-form",new Object[0]);
        BillShowParameter parameter = e.getParameter();
        Object pkId = parameter.getPkId();
        // Reads only taskname; if no report is found, the caption set by the platform is left
        // unchanged.
        DynamicObject report = QueryServiceHelper.queryOne("sca_calcreport", "taskname",new QFilter[]{new QFilter("id","=",pkId)});
        if (report == null) {
            return;
        }
        //检查向导展示名称
        if (finishCalWizardsCheck.equals(report.getString("taskname"))) {
            parameter.setCaption(String.format(ResManager.loadKDString("%s报告","CalcReportListPlugin_9","macc-sca-form",new Object[0]),finishCalWizardsCheck));
        } else if (wipCalWizardsCheck.equals(report.getString("taskname"))) {
            parameter.setCaption(String.format(ResManager.loadKDString("%s报告","CalcReportListPlugin_9","macc-sca-form",new Object[0]),wipCalWizardsCheck));
        }
        //结算，成本计算向导展示名称
        else if (finishCalWizards.equals(report.getString("taskname"))) {
            parameter.setCaption(String.format(ResManager.loadKDString("%s报告","CalcReportListPlugin_9","macc-sca-form",new Object[0]),finishCalWizards));
        } else if (report.getString("taskname").startsWith(ResManager.loadKDString("完工","CalcReportListPlugin_1","macc-sca-form",new Object[0])) && !report.getString("taskname").endsWith(ResManager.loadKDString("合法性检查","CalcReportListPlugin_2","macc-sca-form",new Object[0]))) {
            parameter.setCaption(String.format(ResManager.loadKDString("%s报告","CalcReportListPlugin_9","macc-sca-form",new Object[0]),finishCalWizards));
        } else if (report.getString("taskname").startsWith(ResManager.loadKDString("期末","CalcReportListPlugin_3","macc-sca-form",new Object[0])) && !report.getString("taskname").endsWith(ResManager.loadKDString("合法性检查","CalcReportListPlugin_2","macc-sca-form",new Object[0]))) {
            parameter.setCaption(String.format(ResManager.loadKDString("%s报告","CalcReportListPlugin_9","macc-sca-form",new Object[0]),wipCalWizards));
        }
        //其他任务使用默认名称
        else {
            parameter.setCaption(ResManager.loadKDString("计算报告","CalcReportListPlugin_4","macc-sca-form",new Object[0]));
        }
    }

}
