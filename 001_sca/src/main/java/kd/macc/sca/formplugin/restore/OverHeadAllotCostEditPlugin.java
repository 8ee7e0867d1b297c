/*
 * Drives the edit form of an overhead allot cost bill, where the user picks an accounting org, an
 * optional manufacturing org and either a cost center or a cost center group, then fills entry
 * rows of expense items or sub-elements. initialize registers F7 listeners that build each
 * lookup's filter from the bill's current values at the moment the picker opens, so they see the
 * latest org, manuorg and rows. On a new bill, beforeBindData first applies the custom show
 * params. afterBindData then sets visibility, required flags and defaults. propertyChanged reruns
 * the same helpers when org, manuorg, issender or isexpense change.
 */
package kd.macc.sca.formplugin.restore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.FillBatchHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.enums.AllocMoldEnum;
import kd.macc.sca.common.enums.ScaAllocEnum;

public class OverHeadAllotCostEditPlugin extends AbstractBillPlugIn {

    /**
     * Page cache key marking that the custom show params have already been copied onto a new bill,
     * so beforeBindData does this once per page.
     */
    protected static final String ISINITED = "isInited";

    /**
     * Entity name of the bound model, passed to the permission helpers as the business object key.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // New bills start in the basic production allocation mode, which hideFields and
        // setCostCenterFilter later read.
        getModel().setValue("allocmold", AllocMoldEnum.BASIC_PRODUCT_ALLOC.getValue());
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Without an app id the imported row cannot be stamped with appnum, so the whole import is
        // cancelled with a message; otherwise the app id is written into the source row as appnum.
        String appid = getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appid)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("未获取到应用标识，请重新引入！",
                    "OverHeadAllotCostEditPlugin_0", "macc-sca-form", new Object[0]));
            return;
        }
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("appnum", appid);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the advanced entry toolbar reach itemClick only once this listener is added.
        this.addItemClickListeners("advcontoolbarap");
        // 设置成本中心过滤条件
        setCostCenterFilter();
    }

    @Override
    public void initialize() {
        super.initialize();
        addListener();
    }

    protected void addListener() {

        // 获取用户有核算成本权限的组织出来
        List<Long> permCalOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
                getView().getFormShowParameter().getAppId());
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", permCalOrgIds));
            filterParameter.setQFilters(filters);
        });

        // 控制生产组织的数据权限
        BasedataEdit manuorg = this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
            // Reads the chosen org's id directly, so this lookup expects an accounting org to be
            // set; the manufacturing orgs offered are those the user may access under it.
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg.getLong("id")),
                    getBillEntityId());
            QFilter orgfilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
        });

        // 控制成本中心（受益方、成本动因）的数据权限，只显示基本生产类型的
        BasedataEdit costCenterEdit = this.getControl("costcenter");
        costCenterEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject acctOrg = getModel().getDataEntity().getDynamicObject("org");
            DynamicObject manuOrg = getModel().getDataEntity().getDynamicObject("manuorg");
            // Every offered cost center must have the basic production duty; the rest of the
            // filter depends on whether an accounting org is set.
            filters.add(new QFilter("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID));
            if (acctOrg != null) {
                QFilter orgFilter = new QFilter("org", "=", acctOrg.getPkValue());
                QFilter manuorgFilter = new QFilter("manuorg", "=", manuOrg == null ? Long.valueOf(0L) : manuOrg.getPkValue());
                QFilter appnumFilter = new QFilter("appnum", "=", getView().getFormShowParameter().getAppId());
                QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");
                // Cost centers already used by overhead allot bills of the same org, manuorg and
                // app whose status is not A are excluded; with no manuorg the query matches
                // manuorg = 0. E.g. if such bills use centers 11 and 12, the picker gets id not in
                // {11, 12}.
                DynamicObjectCollection costCenters = QueryServiceHelper.query("sca_overheadallotcost", "costcenter",
                        new QFilter[] { orgFilter, manuorgFilter, appnumFilter, billStatusFilter });
                if (!CadEmptyUtils.isEmpty(costCenters)) {
                    Set<Long> costCenterIds = costCenters.stream().map(item -> item.getLong("costcenter"))
                            .collect(Collectors.toSet());
                    filters.add(new QFilter("id", "not in", costCenterIds));
                }

                //成本中心的生产组织过滤
                Long manuorgId = (Long)this.getModel().getDataEntity().getLong("manuorg.id");
                List<Long> manuOrgList = new ArrayList<>();
                manuOrgList.add(manuorgId);
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(acctOrg.getLong("id"), manuOrgList,getView().getFormShowParameter().getAppId());
                filters.add(costCenterIdFilter);
            } else {
                // With no accounting org chosen, only cost centers that have some accounting org
                // are listed.
                filters.add(new QFilter("accountorg", ">", 0L));
            }
            // setQFilters replaces whatever filters the picker already carried with this list.
            filterParameter.setQFilters(filters);
        });

        // 成本中心组，值获取当前时点有效的
        BasedataEdit centerGroupEdit = this.getControl("costcentergroup");
        centerGroupEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject acctOrg = getModel().getDataEntity().getDynamicObject("org");
            DynamicObject manuOrg = getModel().getDataEntity().getDynamicObject("manuorg");
            // 按核算组织过滤，启用多工厂时再按生产组织过滤
            if (acctOrg != null) {
                // Groups are matched on the accounting org, and on manuorg only when that org runs
                // multi-factory; a missing manuorg matches 0.
                boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg.getLong("id"));
                QFilter qFilter = new QFilter("org", "=", acctOrg.getPkValue());
                if (isEnableMultiFactory) {
                    qFilter.and(new QFilter("manuorg", "=", manuOrg == null ? Long.valueOf(0L) : manuOrg.getPkValue()));
                }
                filters.add(qFilter);
            }
            // 只显示当前时点有效
            Date date = new Date();
            // A group is offered only while effectdate <= now < expdate, so its expiry instant
            // itself already excludes it.
            QFilter dateFilter = new QFilter("effectdate", "<=", date);
            dateFilter.and("expdate", ">", date);
            filters.add(dateFilter);
            filterParameter.setQFilters(filters);
        });

        // 费用项目、费用子项过滤掉分录中已选的项
        f7FilterSelectedItems("expenseitem");
        f7FilterSelectedItems("subelement");

        //成本动因
        BasedataEdit costDriver = (BasedataEdit) this.getControl("costdriver");
        // Unlike most lookups here, this one appends to the picker's existing filter list instead
        // of replacing it; only enabled, status C drivers of this app allocated to cost objects
        // are offered.
        costDriver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("enable", "=", "1"));
            qList.add(new QFilter("status","=","C"));
            qList.add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));
            qList.add(new QFilter("allocclass","=","COSTOBJECT"));
            // Complex drivers whose formula refers to a material-group driver are looked up afresh
            // on every open and excluded.
            List<Long> materialGroupCostDriverIds = getMaterialGroupCostDriverId();
            if (!CadEmptyUtils.isEmpty(materialGroupCostDriverIds)){//材料分组使用的成本动因不能再被使用
                qList.add(new QFilter("id", "not in", materialGroupCostDriverIds));
            }
        });

        BasedataEdit subProductEdit = this.getControl("product");
        // Products already in subentryentity1 are excluded by master id, so the same material
        // cannot be picked there twice.
        subProductEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            List<Long> exsitProductId = new ArrayList<>(10);
            DynamicObjectCollection subentryentity1 = this.getModel().getEntryEntity("subentryentity1");
            for (DynamicObject subentry : subentryentity1) {
                exsitProductId.add(subentry.getLong("product.masterid"));
            }
            qFilters.add(new QFilter("masterid", "not in", exsitProductId));

        });
    }

    /**
     * 获取材料分组的成本动因ID
     */
    private List<Long> getMaterialGroupCostDriverId() {
        // Finds enabled, status C complex drivers of the current app; for each, parses the ids in
        // its formula and runs one exists query for any enabled, status C, same-app driver among
        // them with class MATERIALGROUP. E.g. a formula naming drivers 101 and 102, where 102 is
        // MATERIALGROUP, puts the complex driver's own id into the result. This costs one query
        // per complex driver.
        List<Long> materialGroupCostDriverIds = new ArrayList<>();
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        qFilter.and("appnum", "=", getView().getFormShowParameter().getAppId());
        QFilter complexFilter = new QFilter("iscomplexcd", "=", true);//复合动因
        DynamicObjectCollection complexCostDrivers = QueryServiceHelper.query("cad_costdriver", "id,formula",
                new QFilter[] { qFilter,complexFilter});

        for (DynamicObject costDriver : complexCostDrivers) {
            String formula = costDriver.getString("formula");
            List<Long> costDriverIds = getCostDriverIds(formula);
            if (!CadEmptyUtils.isEmpty(costDriverIds)){
                QFilter costDriverFilter = new QFilter("id", "in", costDriverIds);
                costDriverFilter.and("allocclass", "=", "MATERIALGROUP");
                boolean isExistsMaterialGroup = QueryServiceHelper.exists("cad_costdriver", new QFilter[]{qFilter, costDriverFilter});
                if (isExistsMaterialGroup){//当前复合动因的公式中为材料类别
                    materialGroupCostDriverIds.add(costDriver.getLong("id"));//记录当前复合动因
                }
            }
        }
        return materialGroupCostDriverIds;
    }

    /**
     * 获取公式中的全部动因ID
     */
    private static List<Long> getCostDriverIds(String formula){
        // An empty formula yields null, not an empty list; the caller checks the result with
        // CadEmptyUtils.isEmpty before use.
        if (StringUtils.isEmpty(formula)){
            return null;
        }
        String formulaString = formula.replaceAll("\\s*","");
        List<Long> costDriverIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(formulaString)){
            // Whitespace is dropped first, then the string is cut at every non-digit, so each
            // digit run becomes one id. E.g. "{101} + {102}" becomes "{101}+{102}", splits into
            // "", "101", "", "", "102", and gives [101, 102]. A digit run too long for a long
            // makes Long.valueOf throw NumberFormatException.
            String[] formulaArr = formulaString.split("\\D");
            if(formulaArr != null){
                for(String id : formulaArr){
                    if(StringUtils.isNotBlank(id)){
                        costDriverIds.add(Long.valueOf(id));
                    }
                }
            }
        }
        return costDriverIds;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "batchfillentry":// 填单表体
                // The batch-fill button runs the shared helper on entryentity, with costdriver as
                // the field passed to it.
                FillBatchHelper.batchFill(getView(), "entryentity", new String[] { "costdriver" });
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only a bill with no id yet, on the first bind of this page, takes the values passed in
        // the show params; later binds must not overwrite what the user has changed.
        Long id = (Long) this.getModel().getDataEntity().getLong("id");
        if (CadEmptyUtils.isEmpty(id) && CadEmptyUtils.isEmpty(this.getPageCache().get(ISINITED))) {
            FormShowParameter fsp = getView().getFormShowParameter();
            // The costcenter param is set as the raw string id; manuorg is only set when present,
            // and it is converted to a long. manuorg goes first, as its change clears costcenter.
            String manuorgId = (String) fsp.getCustomParam("manuorg");
            if(StringUtils.isNotEmpty(manuorgId)){
                this.getModel().setValue("manuorg",Long.valueOf(manuorgId));
            }
            String costCenterId = (String)fsp.getCustomParam("costcenter");
            this.getModel().setValue("costcenter", costCenterId);
            // Set after the values, so a rebind of the same page skips this block.
            this.getPageCache().put(ISINITED, "true");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // hideFields runs first because it may force issender to true, and hideCenterGroupFields
        // reads issender to decide which of costcenter and costcentergroup to show.
        hideFields();
        hideCenterGroupFields();
        hideEntryFields();
        enableManuOrg();
        changManuorgStatus();
        AppIdHelper.setAppIdWhenAddNew(getView(), getModel());
        //设置新增默认值
        setDefaultValueOnAdd();
    }

    /**
     * 设置新增默认值
     */
    private void setDefaultValueOnAdd() {
        // Only in ADDNEW status are issender and isexpense set true, marking the bill as the
        // sending side with expense-type rows.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)){
            //发出方
			getModel().setValue("issender",true);
            //费用类型
            getModel().setValue("isexpense",true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "org":
                // A new accounting org may switch multi-factory on or off, so manuorg's enabled,
                // required and visible state is recomputed.
                enableManuOrg();
                changManuorgStatus();
                break;
            case "manuorg":
                // The cost center and group lookups filter on manuorg, so values chosen under the
                // old manuorg are cleared.
                getModel().setValue("costcenter", null);
                getModel().setValue("costcentergroup", null);
                break;
            case "issender":
                hideCenterGroupFields();
                break;
            case "isexpense":
                // Switching isexpense changes which entry column holds each row's value, so all
                // rows are discarded and one blank row is added before the columns are swapped.
                deleteEntryEntityAndAddNewRow();
                hideEntryFields();
            default:
                break;
        }

    }

    /**
     * 字段隐藏显示
     */
    private void hideCenterGroupFields(){
        // true shows a required costcenter and clears costcentergroup; false does the reverse, so
        // only one of the two keeps a value after this runs.
        boolean isBeneFiciary = (boolean) getModel().getValue("issender");
        if (isBeneFiciary) {
            // 成本中心组清空
            getModel().setValue("costcentergroup", null);
        } else {
            // 成本中心清空
            getModel().setValue("costcenter", null);
        }

        getView().setVisible(isBeneFiciary, new String[]{"costcenter"});
        getView().setVisible(!isBeneFiciary, new String[]{"costcentergroup"});
        // 设置字段必填
        BasedataEdit costCenter = (BasedataEdit) this.getControl("costcenter");
        BasedataEdit costCenterGroup = (BasedataEdit) this.getControl("costcentergroup");
        costCenter.setMustInput(isBeneFiciary);
        costCenterGroup.setMustInput(!isBeneFiciary);
    }

    /**
     * 分录字段隐藏显示
     */
    private void hideEntryFields() {
        // isexpense true makes expenseitem visible and required, with subelement hidden and
        // optional; false swaps them.
        boolean isExpense = (boolean) getModel().getValue("isexpense");
        //设置隐藏显示
        getView().setVisible(isExpense, new String[]{"expenseitem"});
        getView().setVisible(!isExpense, new String[]{"subelement"});
        //设置字段必填
        BasedataEdit expenseItem = this.getControl("expenseitem");
        BasedataEdit subElement = this.getControl("subelement");
        expenseItem.setMustInput(isExpense);
        subElement.setMustInput(!isExpense);
    }

    /**
     *  清空分录体并且新增一行
     */
    private void deleteEntryEntityAndAddNewRow() {
        //清空分录体
        getModel().deleteEntryData("entryentity");
        //新增一行
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Adding to the data entity's collection directly does not refresh the grid, so updateView
        // follows.
        entryEntity.addNew();
        getView().updateView("entryentity");
    }

    /**
     *对所选的费用项目、费用子项进行过滤
     */
    private void f7FilterSelectedItems(String controlName) {
        // 过滤分录中已选用的项
        BasedataEdit productGroupEdit = this.getControl(controlName);
        productGroupEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> productGroupFilters = new ArrayList<>();
            List<Long> selectedExpenseItemIds = new ArrayList<>();
            // Values already chosen in this column of entryentity are gathered by masterid and
            // excluded, so each item can sit on one row only; with none chosen, the not-in list is
            // empty.
            DynamicObjectCollection entryInfos = this.getModel().getEntryEntity("entryentity");
            for (int index = 0; index < entryInfos.size(); index++) {
                DynamicObject rowObject = (DynamicObject) entryInfos.get(index);
                DynamicObject productGroup = (DynamicObject) rowObject.get(controlName);
                if (productGroup != null) {
                    selectedExpenseItemIds.add(productGroup.getLong("masterid"));
                }
            }

            QFilter selectedExpenseItemFilter = new QFilter("masterid", "not in", selectedExpenseItemIds.toArray());

            //费用项目分组类型
            if ("productgroup".equals(controlName)) {
                QFilter otherFilter = new QFilter("grouptype", "=", "3");
                productGroupFilters.add(otherFilter);
            }

            //费用项目：末级
            if ("expenseitem".equals(controlName)) {
                // Expense items are further limited to leaf nodes.
                QFilter isleafFilter = new QFilter("isleaf", "=", true);
                productGroupFilters.add(isleafFilter);
            }

            productGroupFilters.add(selectedExpenseItemFilter);
            // Replaces the picker's previous filters with this list.
            filterParameter.setQFilters(productGroupFilters);
        });
    }

    /**
     * 字段隐藏显示
     */
    private void hideFields() {
        // With no allocation mode, the benefit cost center panel shows and productgroup hides.
        // Basic production shows productgroup and lets the user toggle issender. Any other mode
        // hides productgroup, shows the panel, and forces issender to true and locks it.
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        if (allocMold == null) {
            getView().setVisible(Boolean.FALSE, new String[]{"productgroup"});
            getView().setVisible(Boolean.TRUE, new String[]{"benifitcostcenterplane"});
        } else {

            Boolean isBasicProduct = ((String) allocMold).equals(ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue());
            if(!isBasicProduct){
                getModel().setValue("issender", true);
            }
            getView().setEnable(isBasicProduct, new String[] {"issender"});
            getView().setVisible(isBasicProduct, new String[]{"productgroup"});
            getView().setVisible(!isBasicProduct, new String[]{"benifitcostcenterplane"});
        }
    }

    /**
     * Filters costcenter by allocmold: non-production excludes both the basic and assist
     * production duties, while assist and basic production each require their own duty.
     * addListener registers a second costcenter listener, which sets its own list with
     * setQFilters.
     */
    private void setCostCenterFilter() {
        BasedataEdit costCenter = this.getControl("costcenter");
        costCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object allocMold = this.getModel().getDataEntity().get("allocmold");
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            if (ScaAllocEnum.NON_PRODUCT_ALLOC.getValue().equals(allocMold)) {
                qFilters.add(
                        new QFilter("orgduty", "not in", Arrays.asList(DutyIdConstants.BASIC_PRODUCT_ID, DutyIdConstants.ASSIST_PRODUCT_ID)));// 取反，变成非生产
            }
            if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold)) {
                qFilters.add(new QFilter("orgduty", "=", DutyIdConstants.ASSIST_PRODUCT_ID));
            }
            if (ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold)) {
                qFilters.add(new QFilter("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID));
            }
        });

    }

    /**
     * 根据核算组织的成本账户来判断是否有成本账户启用生产组织管理
     *
     * @return 根据核算组织的成本账户来判断是否有成本账户启用生产组织管理
     */
    private int getEnableMulFactory(Long orgId) {
        // Counts this app's cost accounts of the org that enable multi-factory; when all of them
        // do and there is at least one, the count becomes Integer.MAX_VALUE. E.g. 3 of 3 gives
        // MAX_VALUE, 2 of 3 gives 2, no accounts gives 0.
        int ret = 0;
        DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, true, getView().getFormShowParameter().getAppId());
        for (DynamicObject obj : costAccounts) {
            if (CostAccountHelper.isEnableMulFactory(obj.getLong("id"))) {
                ret++;
            }
        }
        if (ret != 0 && ret == costAccounts.size()) {
            ret = Integer.MAX_VALUE;
        }
        return ret;
    }

    private void enableManuOrg() {
        // With no org nothing changes and manuorg keeps its previous state. Without multi-factory,
        // manuorg is disabled, cleared and optional; with it, manuorg is enabled and required.
        DynamicObject obj = getModel().getDataEntity().getDynamicObject("org");
        if (obj == null) {
            return;
        }
        Long orgId = obj.getLong("id");
        boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        if (!enableMultiFactory) {
            getView().setEnable(Boolean.FALSE, new String[]{"manuorg"});
            getModel().setValue("manuorg", null);
            BasedataEdit manuorgEdit = this.getControl("manuorg");
            manuorgEdit.setMustInput(false);
        } else {
            BasedataEdit manuorgEdit = this.getControl("manuorg");
            manuorgEdit.setMustInput(true);
            getView().setEnable(Boolean.TRUE, new String[]{"manuorg"});
        }
    }

    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        // Visibility follows the same multi-factory check as enableManuOrg, and manuorg is hidden
        // when no org is set.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            getView().setVisible(true, new String[]{"manuorg"});
        } else {
            getView().setVisible(false, new String[]{"manuorg"});
        }
    }
}
