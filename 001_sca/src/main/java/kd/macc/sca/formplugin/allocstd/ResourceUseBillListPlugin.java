/*
 * Drives the resource-use bill list: it narrows the list and its filter pickers to the accounting
 * org, manufacturing org and cost centers held in the page cache, and passes those cached values
 * to any bill opened from the list. filterContainerInit caches the enabled cost-center ids in
 * scope, and importSysDataToBill reads that set back when no single cost center is cached, so init
 * must run before an import. Toolbar clicks lead to system import, search-up to source bills, the
 * collection report and config lookup. An import whose response type is "confirm" caches that
 * response so confirmCallBack can later open the report it names.
 */
package kd.macc.sca.formplugin.allocstd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.SysImpEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.sca.common.helper.DynamicObjectHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.servicehelper.ResourceUseServiceHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostCenterFilterList;

/**
 * <p>资源耗用量单据列表插件</p>
 */
public class ResourceUseBillListPlugin extends BaseOrgAndCostCenterFilterList {
    /**
     * Page-cache key for the JSON set of cost-center ids written by filterContainerInit and read
     * back by importSysDataToBill when no single cost center is cached.
     */
    private static final String PAGECACHE_COSTCENTERSET = "costcenterset";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Copies the cached org, manufacturing org, cost center and period onto the opened bill's
        // parameters as raw cached strings, so the bill starts from the list's current filter
        // context; an uncached key passes whatever the cache returns for it.
        e.getParameter().setCustomParam("accountorg", this.getPageCache().get("org"));//核算组织
        e.getParameter().setCustomParam("manuorg", this.getPageCache().get("manuorg"));//生产组织
        e.getParameter().setCustomParam("costcenter", this.getPageCache().get("costcenter"));//成本中心
        e.getParameter().setCustomParam("bookdate", this.getPageCache().get("bookdate"));//归集期间
    }

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The cost-center and manufacturing-org filters come from the base class and are added
        // only when non-null; the app-id filter is always added, so only this app's bills are
        // listed, newest period first and then bill number descending.
        QFilter costCenterFilter = getCostCenterFilter();//设置成本中心过滤
        if(costCenterFilter != null){
            e.getQFilters().add(costCenterFilter);
        }
        QFilter manuOrgFilter = getManuOrgQFilter();//生产组织过滤设置
        if(manuOrgFilter != null){
            e.getQFilters().add(manuOrgFilter);
        }
        e.setOrderBy("bookdate desc,billno desc");
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // One cached accounting org serves both branches below; when it is absent, no org
        // restriction is added to either picker.
        String accountOrgId = this.getPageCache().get("org");
        // Cost center choices are limited to org duty 4 and enabled entries, and to the cached
        // accounting org when one is cached.
        if (fieldName.startsWith("costcenter")) {
            if (!CadEmptyUtils.isEmpty(accountOrgId)) {
                args.getQfilters().add(new QFilter("accountorg", "=", Long.valueOf(accountOrgId)));
            }
            args.getQfilters().add(new QFilter("orgduty", "=", 4L).and(new QFilter("enable", "=", "1")));
        }
        if (fieldName.startsWith("manuorg") && !CadEmptyUtils.isEmpty(accountOrgId) ) {
            // Manufacturing-org choices are cut to the production orgs the user has permission for
            // under the cached accounting org, for this bill entity and the current app
            // (defaulting to sca).
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(Long.parseLong(accountOrgId)),
                    this.getBillEntityId(),
                    AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        List<ComboItem> orgComboItemList = new ArrayList<>(16);
        String newtype = "";
        //判断是否有核算组织
        if (!"tblnew".equals(key) && !"importdata".equals(key) && !"sysimport".equals(key) && !"sysimportcover".equals(key)) {
            return;
        } else {
            orgComboItemList = this.getORGComboItemList();
            if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("不能新增。核算组织为空", "ResourceUseBillListPlugin_0", "macc-sca-form")));
                evt.setCancel(true);
                return;
            }
        }
        // Every key reaches the same return, so a click that passes the org check is left
        // uncancelled here.
        switch (key) {
            case "tblnew":
            case "importdata":
            case "sysimport":
            case "sysimportcover":
            default:
                return;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e){
        super.filterContainerSearchClick(e);
        //增加多成本中心选择，关联缓存
        String orgId = getPageCache().get("org");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            // Turns the cost-center filter values into ids under the cached org and stores them as
            // JSON; without a cached org the "multiselectcostcenters" entry keeps its earlier
            // value.
            List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(e,
                    "costcenter.id",
                    Long.parseLong(orgId));
            this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);

        //初始化成本中心过滤范围
        String orgId = this.getPageCache().get(ORG_FIELD);
        QFilter filter;

        // With a cached org, the scope comes from CostCenterHelper for that org and the cached
        // manufacturing org (an empty list when none is cached). Otherwise it covers every org the
        // user has permission for, narrowed by filterOrgDuty with "10".
        if (!StringUtils.isEmpty(orgId)) {
            String manuOrgId = getPageCache().get("manuorg");
            List<Long> manuOrgList = new ArrayList<>();
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                manuOrgList.add(Long.parseLong(manuOrgId));
            }

            filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList,
                    this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
        } else {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        }

        // Cost centers must also be enabled and have orgduty 4, the same limits the F7 picker
        // applies in filterContainerBeforeF7Select.
        QFilter enableFilter = new QFilter("enable", "=", "1");//可用
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
                "id,name", new QFilter[]{filter, enableFilter, orgdutyFilter});
        Set<Long> costCenterSet = new HashSet<>(10);
        if(!CollectionUtils.isEmpty(ccs)){
            ccs.forEach(cc-> costCenterSet.add(cc.getLong("id")));
        }
        // WriteClassName keeps type information in the JSON so importSysDataToBill can parse it
        // back into a HashSet<Long>; an empty query result is stored as an empty set.
        this.getPageCache().put(PAGECACHE_COSTCENTERSET, JSON.toJSONString(costCenterSet,
                SerializerFeature.WriteClassName));
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        // In the aca app the factuse and factbatch controls are hidden once the filter is set up.
        if("aca".equals(appNum)){
            getView().setVisible(false,"factuse","factbatch");
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        // Both import buttons go through importSysDataToBill, each passing its own SysImpEnum
        // value; other buttons map to search-up, the report list or config lookup, and unknown
        // keys are ignored.
        switch (key) {
            case "sysimport":
                this.importSysDataToBill(SysImpEnum.SYSIMPORT.getValue());
                break;
            case "sysimportcover":
                this.importSysDataToBill(SysImpEnum.SYSIMPORTCOVER.getValue());
                break;
            case "searchup":
                this.searchUpBill();
                break;
            case "colreport":
                this.viewColReport();
                break;
            case "searchconfig":
                this.searchConfig();
                break;
            default:
                break;
        }

    }

    private void searchConfig() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Nothing happens without a selected row; otherwise the selected primary keys are passed
        // with entity sca_resourceuse to ImportServiceHelper.seachConfig, which acts on the view.
        if (rows.size() == 0) {
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "sca_resourceuse", getView());
    }

    /**
     * 查看归集报告
     */
    private void viewColReport() {
        // Opens the cad_colreport list with custom parameters for the current app id, the cached
        // accounting org and the resource-use collect object, so the list can narrow itself to
        // this bill type.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
        String acctOrgId = this.getPageCache().get("org");
        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());//应用编码
        listShowParameter.setCustomParam("org", acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.RESOURCE_USE.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("资源耗用量归集报告", "ResourceUseBillListPlugin_11", "macc-sca-form"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 上查相关单据。
     */
    private void searchUpBill(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Source ids of the selected bills are grouped by source bill type. Type "0" stands for
        // bills with no recorded type: their ids are checked against four candidate entities, and
        // each entity that holds any of them is shown. Any other type is handed straight to
        // SrcBillShowerUtils as the entity to show. Example: two selected bills with an empty type
        // and srcbillid 101 and 102 give {"0": [101, 102]}, and each of the four entities is
        // queried for id in (101, 102).
        if(rows.size() > 0){
            Object[] primaryKeys = rows.getPrimaryKeyValues();
            Map<String,List<Object>> probillEntryIdMap = getProbillEntryIds(primaryKeys);
            // An empty map means no selected bill has a srcbillid above 0, so search-up is refused
            // with a tip.
            if(CadEmptyUtils.isEmpty(probillEntryIdMap)){
                this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统引入，不能上查。",
                        "ResourceUseBillListPlugin_13", "macc-sca-form"));
                return;
            }
            for(Map.Entry<String,List<Object>> probill : probillEntryIdMap.entrySet()){
                String source = probill.getKey();
                switch (source){
                    case "0":
                        QFilter[] srcBillIdQf = { new QFilter("id", "in", probill.getValue()) };
                        this.showSearchBill("sfc_processreportbill", srcBillIdQf);
                        this.showSearchBill("sfc_reportresource_adjust", srcBillIdQf);
                        this.showSearchBill("pom_mftorderreport", srcBillIdQf);
                        this.showSearchBill("om_processreport", srcBillIdQf);
                        break;
                    default:
                        SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source,
                                probill.getValue(), null);
                        break;
                }
            }
        }
    }

    private static Map<String,List<Object>> getProbillEntryIds(Object[] objIds){
        Map<String,List<Object>> probillEntryIdMap = new HashMap<>(10);
        QFilter filter = new QFilter("id", "in", objIds);
        // Only bills with a srcbillid above 0 are read, so bills created by hand never appear in
        // the map.
        filter.and(new QFilter("srcbillid", ">", 0L));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_resourceuse",
                "id,srcbillid,srcbilltype", new QFilter[] { filter });
        if(CadEmptyUtils.isEmpty(rows)){
            return probillEntryIdMap;
        }
        for(DynamicObject row : rows){
            // A null or empty srcbilltype is filed under "0", which searchUpBill treats as a
            // process-report style source; ids are kept in lists, so duplicates are not removed.
            String srcbilltype = "0";
            if(row.get("srcbilltype") != null
                    && !CadEmptyUtils.isEmpty(row.getString("srcbilltype"))){
                srcbilltype = row.getString("srcbilltype");
            }
            probillEntryIdMap.computeIfAbsent(srcbilltype,p -> new ArrayList<>(10)).add(row.getLong("srcbillid"));
        }
        return probillEntryIdMap;
    }

    private void showSearchBill(String entity, QFilter[] srcBillIdQf) {
        // The query keeps only ids that exist in this entity, so an entity with no match opens
        // nothing and the caller can try several entities with the same ids.
        DynamicObjectCollection srcBillIds = QueryServiceHelper.query(entity, "id", srcBillIdQf);
        if (!srcBillIds.isEmpty()) {
            SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), entity,
                    DynamicObjectHelper.getFieldList(srcBillIds, "id"), null);
        }
    }

    /**
     * 导入系统数据
     * @param impType 导入类型（导入，追加导入)
     */
    @SuppressWarnings("deprecation")
    private void importSysDataToBill(String impType) {
        String orgId = this.getPageCache().get("org");
        // An import needs a cached accounting org; without one a tip is shown and neither
        // refreshData nor the import runs.
        if(CadEmptyUtils.isEmpty(orgId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                    "ResourceUseBillListPlugin_15", "macc-sca-form"));
            return;
        }
        // refreshData saves its changes before any of the checks below, so those writes persist
        // even if a later check stops the import.
        this.refreshData();
        //获取成本中心
        Set<Long> costCenterIds = new HashSet<>(200);
        // A single cached cost center takes precedence. Otherwise the whole set cached by
        // filterContainerInit is used, so that set must already be in the page cache.
        String costCenterId = this.getPageCache().get("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            costCenterIds.add(Long.parseLong(costCenterId));
        } else {
            Set<Long> costCenterSet = JSON.parseObject(this.getPageCache().get(PAGECACHE_COSTCENTERSET),
                    new TypeReference<HashSet<Long>>() {});
            costCenterIds.addAll(costCenterSet);
        }
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
        // An empty cost-center set is an error only for multi-factory orgs; other orgs go on with
        // an empty set.
        if (isEnableMultiFactory){
            //若是多工厂则要求在维护组织时该组织需要在维护组织中维护了多工厂对应关系，没有则提示不能导入。
            if (CadEmptyUtils.isEmpty(costCenterIds)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系!", "ResourceUseBillListPlugin_16", "macc-sca-form"));
                return;
            }
        }
        // Cost centers are narrowed to those the current user's data rules allow for
        // sca_resourceuse in this app; this narrowed list, not the raw set, drives the rule lookup
        // and the import.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(),
                Collections.singletonList(Long.parseLong(orgId)), Sets.newHashSet(costCenterIds),
                "sca_resourceuse", this.getView().getFormShowParameter().getAppId());
        //获取成本对象规则
        Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.parseLong(orgId), enableCostCenters);
        // With no cost-object rules for this org and these cost centers, the import stops with a
        // tip.
        if (CadEmptyUtils.isEmpty(objRules)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可用的成本核算对象规则。", "ResourceUseBillListPlugin_17", "macc-sca-form"));
            return;
        }
        //判断资源耗用量方案配置
        if(ImportServiceHelper.isStartCollConfigScheme()) {
            //根据成本核算对象规则获取核算维度
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.parseLong(orgId), enableCostCenters, objRules);
            // 获取归集配置方案
            List<DynamicObject> collConfigs = ImportServiceHelper.getCollConfigs(Long.parseLong(orgId),
                    calDimensionIds,
                    "sca_resourceuse",
                    this.getView().getFormShowParameter().getAppId());
            // This check runs only when the collection-config scheme is switched on: the
            // calculation dimensions taken from the rules must match at least one collection
            // config, or the import stops.
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的资源耗用量归集方案。", "ResourceUseBillListPlugin_18", "macc-sca-form"));
                return;
            }
        }


        Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
        List<Long> manuOrgs = new ArrayList<>(10);
        // Manufacturing orgs are passed only for multi-factory orgs: all permitted production orgs
        // under the accounting org when none is cached, or just the cached one; for other orgs the
        // list stays empty.
        if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg"))) {
            List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(Long.parseLong(orgId)),
                    this.getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            manuOrgs.addAll(userHasPermManuOrgs);
        } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg"))) {
            manuOrgs.add(Long.parseLong(this.getPageCache().get("manuorg")));
        }

        // The returned string map supplies "type" and "msg" here and "colReportId" in
        // confirmCallBack; it is cached as JSON under "responseInfo" before the view reacts, so
        // the callback can read it later.
        Map<String, String> responseInfo = ResourceUseServiceHelper.importResourceUse(null, Long.parseLong(orgId),
                enableCostCenters, manuOrgs, this.getView().getFormShowParameter().getAppId());
        String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
        this.getPageCache().put("responseInfo", responseInfoStr);
        BillList billList = this.getControl("billlistap");
        // A "confirm" response refreshes the list and asks with OK/Cancel, using callback id
        // "showReport" to route the answer to confirmCallBack; any other response is shown by
        // MsgUtils, which also refreshes the list.
        if ("confirm".equals(responseInfo.get("type"))) {
            billList.refresh();
            this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("showReport", this));
        } else {
            MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes result with callback id "showReport" is handled; every other result or id
        // leaves the view unchanged.
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "showReport":
                    // Re-reads the response cached by importSysDataToBill; if nothing is cached,
                    // no report is opened.
                    String responseInfoStr = this.getPageCache().get("responseInfo");
                    if(CadEmptyUtils.isEmpty(responseInfoStr)){
                        return;
                    }
                    Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    this.showColReport(responseInfo.get("colReportId"));
                    break;
            }
        }

    }

    /**
     * 显示归集报告
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        // The report id goes in as the custom parameter "id" on a cad_colreport bill shown in a
        // new main tab, so that form has to read it from its custom parameters.
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("资源耗用量归集报告", "ResourceUseBillListPlugin_11", "macc-sca-form"));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    /**
     * Before an import, resource-use bills whose entry operation is 0 take the operation from
     * their source process report bill. Only the first sumentry row of each source bill is read,
     * so every loaded source bill must have at least one row; each entry row without an operation
     * is written.
     */
    private void refreshData() {
        QFilter opraFilter = new QFilter("entryentity.opra", "=", 0L);
        // One row is returned per entry whose opra is 0, so a bill with several such entries shows
        // up more than once; the sets remove those duplicates.
        DynamicObjectCollection resourcUses = QueryServiceHelper.query("sca_resourceuse", "id,srcbillid,entryentity.opra opra", new QFilter[]{opraFilter});
        Set<Long> ids = new HashSet<>(10);
        Set<Long> srcIds = new HashSet<>(10);
        for(DynamicObject resourcUse : resourcUses){
            ids.add(resourcUse.getLong("id"));
            srcIds.add(resourcUse.getLong("srcbillid"));
        }

        QFilter idFilter = new QFilter("id", "in", srcIds);
        // Only sfc_processreportbill is searched, so a source id from any other entity gets no map
        // entry, and opraMap.get returns null for it.
        DynamicObject[] processerProBills = BusinessDataServiceHelper.load("sfc_processreportbill", "id,sumentry.opra", new QFilter[]{idFilter});
        Map<Long, Long> opraMap = new HashMap<>(16);
        for(DynamicObject processerProBill : processerProBills){
            opraMap.put(processerProBill.getLong("id"), ((DynamicObject)processerProBill.getDynamicObjectCollection("sumentry").get(0)).getLong("opra.id"));
        }

        QFilter filter = new QFilter("id", "in", ids);
        // The bills are loaded again as full entities, which lets their entries be changed in
        // place and saved; only entries whose opra reference is null are set.
        DynamicObject[] resourcUseOpras = BusinessDataServiceHelper.load("sca_resourceuse", "srcbillid,entryentity.opra", new QFilter[]{filter});
        for(DynamicObject resourcUseOpra : resourcUseOpras){
            for (DynamicObject entry : resourcUseOpra.getDynamicObjectCollection("entryentity")) {
                if (entry.getDynamicObject("opra") == null) {
                    entry.set("opra", opraMap.get(resourcUseOpra.getLong("srcbillid")));
                }
            }
            resourcUseOpra.getDynamicObjectCollection("entryentity");
        }

        // Every loaded bill is passed to one update call, including bills in which no entry
        // changed.
        SaveServiceHelper.update(resourcUseOpras);
    }

    /**
     * 获取资源耗用量单据类型
     * @return 系统参数中的资源耗用量类型，未找到时为空串
     */
    private String getInnerType(String key) {
        // Reads resourceusetype from cad_sysparam, adding an app filter when the view has an app
        // id. With both org and cost center cached, it tries the exact pair and then the org-level
        // row with costcenter 0. With only one of them cached, it scans the matching rows: key
        // tblnew returns MANUAL if any row has it, sysimportcover returns OBJECTRULE likewise, and
        // otherwise the first row's value is used. Example: only the org is cached, rows are
        // [MANUAL, OBJECTRULE] and the key is sysimportcover, which gives OBJECTRULE. With neither
        // cached the result is "".
        String result = "";
        List<QFilter> filters = new ArrayList<>();
        String accountOrg = this.getPageCache().get("org");//核算组织
        if(!CadEmptyUtils.isEmpty(accountOrg)){
            filters.add(new QFilter("accountorg", "=", Long.valueOf(accountOrg)));
        }
        String costCenter = this.getPageCache().get("costcenter");
        if(!CadEmptyUtils.isEmpty(costCenter)){
            filters.add(new QFilter("costcenter", "=", Long.valueOf(costCenter)));
        }

        //按应用过滤
        QFilter appnumFilter = null;
        if(this.getView().getFormShowParameter().getAppId() != null){
            appnumFilter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
        }

        DynamicObject queryOne = null;
        // The size is tested before the app filter is added, so this branch needs both the org and
        // the cost center.
        if(!CadEmptyUtils.isEmpty(filters) && filters.size() == 2) {
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }
            queryOne = QueryServiceHelper.queryOne("cad_sysparam",
                    "resourceusetype", filters.toArray(new QFilter[0]));
            if (queryOne == null) {
                List<QFilter> filters2 = new ArrayList<>();
                filters2.add(new QFilter("accountorg", "=", Long.valueOf(accountOrg)));//核算组织
                filters2.add(new QFilter("costcenter", "=", 0));//成本中心
                if(appnumFilter != null){
                    filters2.add(appnumFilter);
                }
                queryOne = QueryServiceHelper.queryOne("cad_sysparam",
                        "resourceusetype", filters2.toArray(new QFilter[0]));
            }
        }

        // After the first branch, filters holds at least two entries, so the two branches never
        // both run.
        if(!CadEmptyUtils.isEmpty(filters) && filters.size() == 1){
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("cad_sysparam",
                    "resourceusetype", filters.toArray(new QFilter[0]));
            if(!CadEmptyUtils.isEmpty(query)){
                for (DynamicObject dynamicObject : query) {
                    if ("tblnew".equals(key) && "MANUAL".equals(dynamicObject.getString("resourceusetype"))) {
                        return "MANUAL";
                    } else if ("sysimportcover".equals(key) && "OBJECTRULE".equals(dynamicObject.getString("resourceusetype"))) {
                        return "OBJECTRULE";
                    }
                }
                queryOne = query.get(0);
            }
        }

        if(queryOne != null){
            result = queryOne.getString("resourceusetype");
        }
        return result;
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Set<String> hiddenKeys = new HashSet<>(3 );
        List<IListColumn> listColumns = args.getListColumns();
        // Columns are matched by their toString value; cost center and manufacturing org number
        // and name, bill number and resource name are fixed in place.
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "costcenter.number":
                case "costcenter.name":
                case "manuorg.number":
                case "manuorg.name":
                case "billno":
                case "resource.name":
                    column.setFixed(true);
                    break;
            }
        }
        //aca 应用下隐藏列
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            hiddenKeys.add("pricedate");
        }
        if (!CadEmptyUtils.isEmpty(hiddenKeys)) {
            ListViewUtils.hiddenListColumn(args, hiddenKeys);
        }
    }

}
