/*
 * Edit-form logic for the resource consumption bill. Lookup hooks on cost center, production org
 * and cost object narrow the lists they show. Each hook reads the header org, cost center and
 * existing entry rows at the moment the lookup opens. When the bill loads, caller-supplied custom
 * parameters (accountorg, costcenter, manuorg) preset and lock header fields, and cost object
 * attributes are copied into the entry rows. Later field changes cascade into those same fields.
 * Checks before "new" and before import stop actions that lack an accounting org or app id, and
 * the "searchup" operation opens the upstream source bill.
 */
package kd.macc.sca.formplugin.allocstd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.DynamicObjectHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.sca.common.enums.SysParamEnum;

/**
 * 资源消耗单
 */
public class ResourceUseBillEditPlugin extends AbstractBillPlugIn {


    /**
     * Each listener reads model values when its lookup opens, not when it is registered, so the
     * filters follow later header edits. Every filter is appended to the list's existing QFilters,
     * so the hooks only narrow the list and never widen it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //成本中心
        BasedataEdit costcent = (BasedataEdit) this.getControl("costcenter");
        // Cost center lookup: orgduty 4 is always required. With no accounting org, only cost
        // centers under the accounting orgs the user may use are allowed. With an org, the
        // multi-factory helper builds the filter from the org, the production org and the app id.
        costcent.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");  //核算组织
            List<Long> ids = new ArrayList<>();
            String newType = "resourceusetype";
            qList.add(new QFilter("orgduty", "=", 4));
            //如果核算组织为空，成本中心只过滤登录人有权限的核算组织
            if (accountorg == null) {
                // Candidates are the audited, enabled cost centers of the user's permitted
                // accounting orgs for this bill and app, as built by getCostCenterByUser.
                ids = this.getCostCenterByUser();
                QFilter costcenterFilter = new QFilter("id", "in", ids);
                qList.add(costcenterFilter);
            } else {
                //增加多工厂逻辑
                Long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
                List<Long> manuOrgList = new ArrayList<>();
                manuOrgList.add(manuorgId);
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(accountorg.getLong("id"),manuOrgList,this.getView().getFormShowParameter().getAppId());
                qList.add(costCenterIdFilter);
            }
        });
        //生产组织
        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        // Production org lookup: without an accounting org, the filter id = 0 is added and the
        // lookup still opens under that restriction. With an org, the list is limited to
        // production orgs the user has permission for under that accounting org and this bill
        // entity.
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");  //核算组织
            QFilter orgfilter = new QFilter("id", "=", 0L);
            if(accountorg == null){
                formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
                return ;
            }
            // The bill entity id from getBillEntityId is passed so the permission check applies to
            // this bill type.
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), this.getBillEntityId());
            orgfilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
        });
        //成本核算对象
        /*
        根据“成本中心”的值过滤，只能选择成本中心等于此“成本中心”值的数据，
        如果“成本中心”的值未指定，则提示“先确认成本中心后再选择成本核算对象。”；
        成本单据状态=审核；
         */
        BasedataEdit costobject = (BasedataEdit) this.getControl("costobject");
        // Cost object lookup is only allowed after a cost center is chosen. Without one, a tip is
        // shown and the event is cancelled, so the list never opens.
        costobject.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();

            DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            if (CadEmptyUtils.isEmpty(costcenter)) {
                this.getView().showTipNotification(ResManager.loadKDString("先确认成本中心后再选择成本核算对象。", "ResourceUseBillEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                //先过滤分录中已选择过的成本核算对象
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Set<Object> costObjectId = new HashSet<>();
                if (!CadEmptyUtils.isEmpty(entryEntity)) {
                    for (DynamicObject dynamicObject : entryEntity) {
                        DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                        if (!CadEmptyUtils.isEmpty(costObject)) {
                            costObjectId.add(costObject.getLong("id"));
                        }
                    }
                }
                qList.add(new QFilter("id","not in", costObjectId));
                // When an accounting org is set, the object's cost center must also belong to that
                // org. This filter, the user-permission filter and the equality on the header cost
                // center all narrow the same list, so an object shows only if its cost center
                // passes every one of them.
                if (!CadEmptyUtils.isEmpty(accountorg)) {
                    qList.add(new QFilter("costcenter.id", "in", this.getCostCenterByOrg(accountorg.getLong("id"))));
                }
                // Only objects of product type C, audited (billstatus C) and in bizstatus A are
                // offered.
                qList.add(new QFilter("producttype","=","C"));//类型
                qList.add(new QFilter("costcenter.id", "in", this.getCostCenterByUser()));
                qList.add(new QFilter("costcenter.id", "=", costcenter.getLong("id")));
                qList.add(new QFilter("billstatus","=","C"));//状态已审核
                qList.add(new QFilter("bizstatus","=",'A'));
            }

        });

    }

    /*
    页面加载，在设置单据数据之前调用
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Custom params arrive as strings from the opener. A non-empty manuorg other than "0" is
        // set and locked, "0" clears the production org but leaves it editable, and a non-empty
        // costcenter is set and locked. Example: manuorg "0" with costcenter "5" gives an empty
        // editable production org and a locked cost center.
        super.beforeBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String costCenter = (String) formShowParameter.getCustomParam("costcenter");
        String manuOrg = (String) formShowParameter.getCustomParam("manuorg");
        if(!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)){
            getView().setEnable(Boolean.FALSE, new String[]{"manuorg"});
            getModel().setValue("manuorg", manuOrg);
        }
        if("0".equals(manuOrg)){
            getModel().setValue("manuorg", null);
        }
        if(!StringUtils.isEmpty(costCenter)){
            getView().setEnable(Boolean.FALSE, new String[]{"costcenter"});
            getModel().setValue("costcenter", costCenter);
        }
        // 这里不需要修改数据
        getModel().setDataChanged(false);
    }



    /*
    开始加载数据模型，在数据绑定完成后调用
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs after the data is bound. It refreshes entry-row source fields, presets org and cost
        // center on new bills, applies read-only and app-specific visibility, and sets production
        // org visibility, in that order.
        super.afterBindData(e);

        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();

        // For each row with a cost object, the full record is reloaded from cad_costobject, and
        // its sotype, srcbillnumber and srcbillrow are written into that same row. Rows without an
        // object are left untouched.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            int i = 0;
            List<Long> listId = new ArrayList<>();
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject costobject = dynamicObject.getDynamicObject("costobject");
                if (!CadEmptyUtils.isEmpty(costobject)){
                    listId.add(costobject.getLong("id"));
                    DynamicObject[] loadedCostObjects = BusinessDataServiceHelper.load(listId.toArray(),
                            EntityMetadataCache.getDataEntityType("cad_costobject"));
                    // The id list is emptied after each load, so every load fetches only the
                    // current row's object and loadedCostObjects[0] belongs to this row.
                    listId.clear();
                    if(!CadEmptyUtils.isEmpty(loadedCostObjects)) {
                        costobject = loadedCostObjects[0];
                        getModel().setValue("sotype", costobject.getString("sotype"), i);
                        getModel().setValue("srcbillnumber", costobject.getString("srcbillnumber"), i);
                        getModel().setValue("srcbillrow", costobject.getBigDecimal("srcbillrow"), i);
                    }
                }
                // The counter advances for every row, including rows without a cost object, so i
                // stays equal to the row being iterated and values land on the correct row.
                i++;
            }
        }
        // 新增时，带出组织/成本中心
        initOrgAndCostcenter(operationStatus);

        // A source equal to the object-rule value from SysParamEnum makes the basic info and field
        // set panels read-only.
        String source = getModel().getDataEntity().getString("source");
        if(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(source)){
            // 成本核算对象规则生成的单据，设置为只读
            this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo", "fieldsetpanelap", "advconap"});
        }
        // The app id is stamped onto new bills first, so the current app number read next reflects
        // it. Under app "aca", the factuse, factbatch and pricedate fields are hidden.
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        if("aca".equals(appNum)) {
            this.getView().setVisible(false, "factuse", "factbatch");
            this.getView().setVisible(false, "pricedate");
        }
        // Visibility is evaluated only now, because initOrgAndCostcenter may just have set or
        // cleared org.
        this.changManuorgStatus();
        // 这里不需要修改数据
        getModel().setDataChanged(false);
    }

    /**
     * 值改变的监听
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. Its row index is handed to the row
        // helpers, which resolve a negative index to the focused row.
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        switch (name) {
            // A new cost center may imply a different accounting org, so org is derived first.
            // Then the entry rows are cleared, because their cost objects were filtered by the old
            // cost center.
            case "costcenter":
                updateAccountorg();
                clearEntity();
                break;
            case "costobject":
                upMaterial(rowIndex);
                // The default work hour is applied only when the row had no cost object before, so
                // swapping one object for another keeps the row's current workhour.
                if (changeData.getOldValue() == null) {
                    setResourceUnitValue(rowIndex);
                }
                break;
            case "facthour":
                // The changed row is used; a negative index falls back to the focused row.
                setResourceUnitValue(rowIndex);
                break;
            // Production org visibility depends on whether the new org has multi-factory enabled.
            case "org":
                this.changManuorgStatus();
                break;
            default:
                break;
        }
    }

    /**
     * The name of the model's entity type serves as the bill entity id in the org and permission
     * helper calls.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * 查询cad_sysparam中的类型
     *
     * @param newTypeKey
     * @return
     */
    private String getInnerType(String newTypeKey) {
        String result = "";
        List<QFilter> filters = new ArrayList<>();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object accountorg = fsp.getCustomParam("accountorg");
        Object costcenter = fsp.getCustomParam("costcenter");

        if (accountorg != null && !"".equals(accountorg.toString())) {
            filters.add(new QFilter("accountorg", "=", Long.valueOf(String.valueOf(accountorg))));
        }
        if (costcenter != null && !"".equals(costcenter.toString())) {
            filters.add(new QFilter("costcenter", "=", Long.valueOf(String.valueOf(costcenter))));
        }

        QFilter appnumFilter = null;
        if (this.getView().getFormShowParameter().getAppId() != null) {
            appnumFilter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
        }

        DynamicObject queryOne = null;
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 2) {
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }
            queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, filters.toArray(new QFilter[0]));
            if (queryOne == null) {
                List<QFilter> filters2 = new ArrayList<>();
                filters2.add(new QFilter("accountorg", "=", Long.valueOf(String.valueOf(accountorg))));
                filters2.add(new QFilter("costcenter", "=", 0));
                if (appnumFilter != null) {
                    filters2.add(appnumFilter);
                }
                queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, filters2.toArray(new QFilter[0]));
            }
        }
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 1) {
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("cad_sysparam", newTypeKey, filters.toArray(new QFilter[0]));
            if (!CadEmptyUtils.isEmpty(query)) {
                for (DynamicObject dynamicObject : query) {
                    if ("MANUAL".equals(dynamicObject.getString(newTypeKey))) {
                        return "MANUAL";
                    }
                }
                queryOne = (DynamicObject) query.get(0);
            }
        }
        if (queryOne != null) {
            result = queryOne.getString(newTypeKey);
        }
        return result;
    }

    //工具栏操作：新增前校验是否有可用的核算组织
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey(); // 操作编码
        switch (key) {
            case "bar_new":
                List<ComboItem> orgComboItemList = OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("不能新增。核算组织为空", "ResourceUseBillEditPlugin_1", "macc-sca-form", new Object[0])));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "searchup":
                this.searchUpBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e){
        super.beforeImportData(e);
        String appId = getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString(
                    "未获取到应用标识，请重新引入", "ResourceUseBillEditPlugin_6", "macc-sca-form", new Object[0]));
            return;
        }
        Map<String, Object> importData = e.getSourceData();
        Object bizdate = importData.get("bizdate");
        Object bookdate = importData.get("bookdate");
        if (bizdate != null && bookdate == null) {
            importData.put("bookdate", bizdate);
        }
        importData.put("appnum", appId);
    }

    /**
     * A bill without srcbillid cannot be traced, so the user gets a tip and nothing opens. With a
     * source bill type, that type's bill is opened directly. Without one, the same id is looked up
     * in four candidate entities, and each entity that has a matching row is opened, so more than
     * one view can appear.
     */
    private void searchUpBill() {
        Long srcBillId = (Long) this.getModel().getValue("srcbillid");
        if (CadEmptyUtils.isEmpty(srcBillId)) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统引入，不能上查。", "ResourceUseBillEditPlugin_7", "macc-sca-form", new Object[0]));
            return;
        }
        DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
        // The id of the srcbilltype object is used as the entity key for SrcBillShowerUtils. A
        // null type yields null here and falls into the four-entity search.
        String source = srcBillType == null ? null : srcBillType.getString("id");
        if (CadEmptyUtils.isEmpty(source)) {
            QFilter[] srcBillIdQf = {new QFilter("id", "=", srcBillId)};
            showSearchBill("sfc_processreportbill", srcBillIdQf);
            showSearchBill("sfc_reportresource_adjust", srcBillIdQf);
            showSearchBill("pom_mftorderreport", srcBillIdQf);
            showSearchBill("om_processreport", srcBillIdQf);
        } else {
            SrcBillShowerUtils.showSearchUpBill(this.getView(), source, Collections.singletonList(srcBillId));
        }
    }

    private void showSearchBill(String entity, QFilter[] srcBillIdQf) {
        // Only the id field is queried. The view is opened only when at least one row matches, so
        // entities without the id open nothing.
        DynamicObjectCollection srcBillIds = QueryServiceHelper.query(entity, "id", srcBillIdQf);
        if (!srcBillIds.isEmpty()) {
            SrcBillShowerUtils.showSearchUpBill(this.getView(), entity, DynamicObjectHelper.getFieldList(srcBillIds, "id"));
        }
    }

    /**
     * 从成本核算对象中带出物料等信息
     *
     * @param changeRowIndex
     */
    private void upMaterial(int changeRowIndex) {
        // The target row is the changed row when its index is zero or more; otherwise it is the
        // focused row. Example: change at row 3 while focus is on row 1 targets row 3, and change
        // index -1 targets row 1.
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        if (changeRowIndex >= 0 && index != changeRowIndex) {
            index = changeRowIndex;
        }
        // With a cost object, material, sotype, source bill number and row, auxpty and version
        // (from bomversion) are copied from it. When it is cleared, all six are set to null, so a
        // row never keeps values from an earlier object.
        DynamicObject costObject = (DynamicObject) getModel().getValue("costobject", index);
        if (!CadEmptyUtils.isEmpty(costObject)) {
            getModel().setValue("material", costObject.getLong("material.id"), index);
            getModel().setValue("sotype", costObject.getString("sotype"), index);
            getModel().setValue("srcbillnumber", costObject.getString("srcbillnumber"), index);
            getModel().setValue("srcbillrow", costObject.getBigDecimal("srcbillrow"), index);
            getModel().setValue("auxpty", costObject.getLong("auxpty.id"), index);
            getModel().setValue("version", costObject.getLong("bomversion.id"), index);
        } else {
            getModel().setValue("material", null, index);
            getModel().setValue("sotype", null, index);
            getModel().setValue("srcbillnumber", null, index);
            getModel().setValue("srcbillrow", null, index);
            getModel().setValue("auxpty", null, index);
            getModel().setValue("version", null, index);
        }
    }


    /**
     * 工时为空时设置默认工时
     *
     * @param changeRowIndex
     */
    private void setResourceUnitValue(int changeRowIndex) {
        // Row resolution matches upMaterial: a changed index of zero or more wins, otherwise the
        // focused row is used.
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        if (changeRowIndex >= 0 && index != changeRowIndex) {
            index = changeRowIndex;
        }
        IDataModel model = getModel();
        // The default of 10 is written only when workhour is null, so an entered value such as 4
        // is never overwritten.
        if (getModel().getValue("workhour", index) == null) {
            model.setValue("workhour", Long.valueOf(10L), index);
        }

    }


    /**
     * 新增时，带出组织/成本中心
     *
     * @param operationStatus
     */
    private void initOrgAndCostcenter(OperationStatus operationStatus) {
        // Only acts on new bills. Org is taken from the accountorg custom param, or set to null
        // when that param is absent or blank. In both branches the accountorg control is disabled.
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("accountorg");
            Object costcenter = fsp.getCustomParam("costcenter");

            if (accountorg != null && !"".equals(accountorg.toString())) {
                getModel().setValue("org", accountorg);
                this.getView().setEnable(Boolean.FALSE, new String[]{"accountorg"});
            } else {
                getModel().setValue("org", null);
                this.getView().setEnable(Boolean.FALSE, new String[]{"accountorg"});
            }
            // A preset cost center is set first, because updateAccountorg reads it from the model
            // to derive the org.
            if (costcenter != null && !"".equals(costcenter.toString())) {
                // 设置了成本中心的话，默认带出成本中心以及所属核算组织
                getModel().setValue("costcenter", costcenter);
                updateAccountorg();
            }
        }
    }

    /**
     * 设置核算组织
     */
    private void updateAccountorg() {
        // Only acts when a cost center is set and the opener passed no accountorg. The accountorg
        // of that cost center is read from bos_costcenter and written to org. The control is
        // briefly enabled around the write, then disabled again.
        DynamicObject costcenter = (DynamicObject) getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("accountorg");
            if (accountorg == null || "".equals(accountorg.toString())) {
                // accountorgid holds the cost center's own id and is used as the lookup key into
                // bos_costcenter.
                long accountorgid = costcenter.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
                DynamicObject query = QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter[]{costcenterFilter});
                this.getView().setEnable(Boolean.TRUE, new String[]{"accountorg"});
                // The first field of the queried row is the selected accountorg, which becomes the
                // header org.
                getModel().setValue("org", query.get(0));
                this.getView().setEnable(Boolean.FALSE, new String[]{"accountorg"});
            }
        }
    }

    /**
     * Skipped when the opener fixed the cost center. Otherwise all rows are deleted by index, and
     * one blank row is added so the grid is never left empty. Example: 3 rows give indices {0, 1,
     * 2}, and after the call one empty row remains.
     */
    private void clearEntity() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object costcenter = fsp.getCustomParam("costcenter");
        if (costcenter == null || "".equals(costcenter.toString())) {
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            int[] entryRows = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
                entryRows[i] = i;
            }
            getModel().deleteEntryRows("entryentity", entryRows);
            getModel().createNewEntryRow("entryentity");
        }
    }

    /**
     * 登陆用户获取创建成本中心列表
     *
     * @return List -> 成本中心ID
     */
    private List<Long> getCostCenterByUser() {
        // Accounting-org combo values are parsed to Long ids. If the user has none, the accountorg
        // filter is left out, and only the audited (status C) and enabled filters apply.
        List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        List<Long> ids = new ArrayList<>(accountOrgs.size());
        for (ComboItem orgItem : accountOrgs) {
            ids.add(Long.valueOf(orgItem.getValue()));
        }
        List<QFilter> filters = new ArrayList<>();
        if (!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
        // When no cost center matches, the method returns null, not an empty list.
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<Long> centerIds = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            Long id = center.getLong("id");
            // The contains check keeps each id once while preserving load order.
            if (!centerIds.contains(id)) {
                centerIds.add(id);
            }
        }
        return centerIds;
    }


    /**
     * 根据sysparam表数据设置是否根据条件进行过滤
     *
     * @param qList
     */
    private void setCostcenterBySysprop(List<QFilter> qList, DynamicObject accountorg, String newType) {
        List<QFilter> filters = new ArrayList<>();
        Set<Long> costcentIds = new HashSet<>();
        if (accountorg != null) {
            filters.add(new QFilter("accountorg", "=", accountorg.getPkValue()));
        }
        List<DynamicObject> costquery = QueryServiceHelper.query("cad_sysparam", "accountorg,costcenter,"+newType, filters.toArray(new QFilter[0]));

        //常规处理逻辑：默认sysparam需要排除的成本中心数据，以sysparam表为准
        if (!CadEmptyUtils.isEmpty(costquery)) {
            Boolean hasNullCostcenter = Boolean.FALSE;  //sysparam表存在成本中心为0的数据
            int isManual = 0; //成本中心为0的数据：1为人工设置或为空，2为其他取值
            long sysOrgId = 0L;
            List<String> manualList = new ArrayList<>();
            manualList.add("");
            manualList.add("MANUAL");
            for (DynamicObject dynamicObject : costquery) {
                long costcenterId = dynamicObject.getLong("costcenter");

                if (costcenterId == 0) {
                    //成本中心为0的数据，记录其核算组织及取值是否为人工设置或为空
                    sysOrgId = dynamicObject.getLong("accountorg");
                    hasNullCostcenter = Boolean.TRUE;
                    String stNewType = dynamicObject.getString(newType);
                    if (manualList.contains(stNewType)) {
                        isManual = 1;
                        continue;
                    }else{
                        isManual = 2;
                    }
                }

            }

            if (hasNullCostcenter && isManual == 2) {
                filters.add(new QFilter("costcenter", "!=", 0));
                filters.add(new QFilter(newType, "in", manualList));
                costquery = QueryServiceHelper.query("cad_sysparam", "costcenter", filters.toArray(new QFilter[0]));
                costcentIds.clear();
                List<Long> costCenterByOrg = getCostCenterByOrg(sysOrgId);
                if (!CadEmptyUtils.isEmpty(costquery)) {
                    for (DynamicObject dynamicObject : costquery) {
                        long costcenterId = dynamicObject.getLong("costcenter");
                        if (costCenterByOrg != null) {
                            costCenterByOrg.remove(Long.valueOf(costcenterId));
                        }
                    }
                    QFilter costcenterIdFilter = new QFilter("id", "not in", costCenterByOrg);
                    qList.add(costcenterIdFilter);
                } else {
                    List<Long> costCenterByOrg1 = getCostCenterByOrg(sysOrgId);
                    QFilter costcenterIdFilter = new QFilter("id", "not in", costCenterByOrg1);
                    qList.add(costcenterIdFilter);
                }
            } else if (hasNullCostcenter.equals(Boolean.FALSE) || (hasNullCostcenter.equals(Boolean.TRUE) && isManual == 1)) {
                filters.add(new QFilter("costcenter", "!=", 0));
                filters.add(new QFilter(newType, "not in", manualList));
                costquery = QueryServiceHelper.query("cad_sysparam", "costcenter", filters.toArray(new QFilter[0]));
                costcentIds.clear();
                if (!CadEmptyUtils.isEmpty(costquery)) {
                    for (DynamicObject dynamicObject : costquery) {
                        long costcenterId = dynamicObject.getLong("costcenter");
                        costcentIds.add(costcenterId);
                    }
                    QFilter costcenterIdFilter = new QFilter("id", "not in", costcentIds);
                    qList.add(costcenterIdFilter);
                }
            }

        }
    }


    /**
     * 根据核算组织ID获取成本中心
     *
     * @param org
     * @return
     */
    private List<Long> getCostCenterByOrg(long org) {
        // Loads every cost center of the given accounting org with no status or enable filter,
        // returning distinct ids in load order, or null when there are none.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg", "=", org));
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<Long> centerIds = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            Long id = center.getLong("id");
            if (!centerIds.contains(id)) {
                centerIds.add(id);
            }
        }
        return centerIds;
    }
    /**
     * 生产组织是否显示
     *
     **/
    private void changManuorgStatus() {
        // The production org is shown only when an org is set and OrgHelper reports multi-factory
        // enabled for its primary key. Otherwise it is hidden, including when org is empty.
        DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
        if(accountorg!=null && OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue())) {
            this.getView().setVisible(true, "manuorg");
        } else {
            this.getView().setVisible(false, "manuorg");
        }
    }
}
