/*
 * Drives the edit form of a manufacturing fee allocation standard bill. It controls field
 * visibility, required flags, default values and F7 lookup filters. These depend on the allocation
 * mold (allocmold), the issender/isexpense/isbeneficiary flags, and whether the accounting org has
 * multi-factory enabled. The F7 filters are registered in initialize and registerListener. On a
 * new bill, afterCreateNewData and beforeBindData seed values from the "costcenter" and "manuorg"
 * custom params, and afterBindData then applies all visibility rules in a fixed order.
 * propertyChanged clears dependent fields and entry rows, then re-applies the matching rules.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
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

/**
 * 制造费用分配标准_基本编辑
 */
public class MfgFeeAllocStdEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * Page cache key that makes beforeBindData seed the custom params only once per page, even
     * when binding runs again.
     */
    protected static final String ISINITED = "isInited";

    /**
     * Runs on new data only, so the mold is derived from a cost center passed in by the caller
     * before any field binding happens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setAllocMold();
    }

    /**
     * Entity name of the bill, passed to the org permission helpers so their permission checks are
     * scoped to this form.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 新增时，如果有成本中心带参数，则分配纬度是根据成本中心带出的
     */
    private void setAllocMold() {
        // The cost center id arrives as a String custom param and is converted with Long.valueOf,
        // so it must be numeric.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String costCenterId = (String) fsp.getCustomParam("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            // Only the cost center's org duty id is read; it alone picks the mold.
            DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "orgduty.id orgduty", new QFilter[]{new QFilter("id", "=", Long.valueOf(costCenterId))});
            long orgDutyId = costCenter.getLong("orgduty");
            // Assist-production duty gives the assist mold and basic-production duty gives the
            // basic mold. Any other duty falls through to the non-production mold.
            if (DutyIdConstants.ASSIST_PRODUCT_ID.equals(orgDutyId)) {
                this.getModel().setValue("allocmold", AllocMoldEnum.ASSIST_PRODUCT_ALLOC.getValue());
            } else if (DutyIdConstants.BASIC_PRODUCT_ID.equals(orgDutyId)) {
                this.getModel().setValue("allocmold", AllocMoldEnum.BASIC_PRODUCT_ALLOC.getValue());
            } else {
                this.getModel().setValue("allocmold", AllocMoldEnum.NON_PRODUCT_ALLOC.getValue());
            }
        }
    }

    /**
     * Rejects the import outright when the form carries no app id; otherwise the import would
     * proceed with no app number.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        String appid = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appid)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("未获取到应用标识，请重新引入！", "MfgFeeAllocStdEditPlugin_0", "macc-sca-form", new Object[0]));
            return;
        }
        // Stamps the app id into each imported row as appnum, so imported standards belong to the
        // calling app like those entered by hand.
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("appnum", appid);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars route their clicks to itemClick below.
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1");/*添加工具栏监听*/
        //制造费用分配标准分录列表添加分录点击事件
        EntryGrid entryList = this.getView().getControl("entryentity");
        // Clicking a main entry row calls entryRowClick, which refreshes the sub-entry buttons and
        // may clear the sub-entry.
        entryList.addRowClickListener(this);
        //主表成本中心字段过滤设定
        setCostCenterFilter();
    }

    /**
     * 分录行点击事件:
     * 非受益方时，子分录行数大于1则清空子分录
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        //隐藏单据体新增删除按钮
        hideSubEntryEdit();
        // A non-beneficiary standard may hold at most one sub-entry row. If more than one is
        // present, all of them are deleted rather than trimmed to one.
        boolean isBeneficiary = (boolean) this.getModel().getValue("isbeneficiary");
        if (!isBeneficiary) {
            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity("subentryentity");
            if (subEntryEntity != null && subEntryEntity.size() > 1)
                this.getModel().deleteEntryData("subentryentity");
        }
    }

    /**
     * Pass-through override with no added behaviour.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
    }

    /**
     * Pass-through override with no added behaviour.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
    }

    /**
     * 插件初始化，添加监听
     */
    @Override
    public void initialize() {
        super.initialize();
        // F7 listeners are attached here once per plugin instance, so each lambda reads current
        // model values whenever its lookup opens.
        addListener();

    }

    /**
     * 添加监听
     */
    protected void addListener() {
        // 获取当前主组织有权限的核算组织
        final List<Long> permCalOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
        // The permitted accounting org ids were computed once, when the listener was attached.
        // setQFilters replaces any list filters already on the lookup.
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("org");
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", permCalOrgIds));
            filterParameter.setQFilters(filters);
        });
        // Offers only production orgs the user may use under the chosen accounting org. With no
        // org, 0 is passed as the org id. This filter is appended to the existing list filters
        // instead of replacing them.
        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg == null ? 0L : accountorg.getLong("id"),
                    this.getBillEntityId());
            QFilter orgfilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
        });
        // Cost center lookup, limited by the accounting org and production org.
        // setCostCenterFilter attaches a second before-F7 listener to this field, which appends
        // org-duty filters by mold.
        BasedataEdit costCenterEdit = (BasedataEdit) this.getControl("costcenter");
        costCenterEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();

            // With an org, the lookup excludes cost centers already used by other non-draft
            // standards (billstatus not "A"). Only standards with the same org, production org and
            // app count. The query does not exclude this bill itself, so a saved non-draft bill
            // also hides its own cost center.
            DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
            DynamicObject manuOrg = this.getModel().getDataEntity().getDynamicObject("manuorg");
            if (acctOrg != null) {
                QFilter orgFilter = new QFilter("org", "=", acctOrg.getPkValue());
                QFilter manuorgFilter = new QFilter("manuorg", "=", manuOrg == null ? Long.valueOf(0L) : manuOrg.getPkValue());
                QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");
                QFilter appnumFilter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
                DynamicObjectCollection costCenters = QueryServiceHelper.query("sca_mfgfeeallocstdnew", "costcenter", new QFilter[]{orgFilter, manuorgFilter, billStatusFilter, appnumFilter});
                if (!CadEmptyUtils.isEmpty(costCenters)) {
                    Set<Long> costCenterIds = (Set<Long>) costCenters.stream().map(item -> item.getLong("costcenter")).collect(Collectors.toSet());
                    filters.add(new QFilter("id", "not in", costCenterIds));
                }

                // Wraps the single production org id in a list because the helper accepts several
                // factories.
                Long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
                List<Long> manuOrgList = new ArrayList<>();
                manuOrgList.add(manuorgId);
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(acctOrg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId());
                filters.add(costCenterIdFilter);
            } else {//核算组织为空时，按核算组织大于0过滤
                filters.add(new QFilter("accountorg", ">", 0L));
            }
            filterParameter.setQFilters(filters);
        });

        //接收方成本中心组过滤
        this.f7FilterCostCenterGroup("costcentergroup");
        // Expense items and sub-elements already picked in other main entry rows are excluded from
        // their lookups.
        this.f7FilterSelectedItems("expenseitem");
        this.f7FilterSelectedItems("subelement");

        // Sub-entry cost center group lookup: same org when one is set, and only groups effective
        // now, meaning effectdate <= now < expdate.
        BasedataEdit centerGroupEdit = (BasedataEdit) this.getControl("centergroup");
        centerGroupEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (acctOrg != null) {
                QFilter qFilter = new QFilter("org", "=", acctOrg.getPkValue());
                filters.add(qFilter);
            }
            Date date = new Date();
            QFilter dateFilter = new QFilter("effectdate", "<=", date);
            dateFilter.and("expdate", ">", date);
            filters.add(dateFilter);
            filterParameter.setQFilters(filters);
        });

        //成本动因只能选择启用的
        BasedataEdit costDriver = (BasedataEdit) this.getControl("costdriver");
        // After a cost driver is picked, deleteEntryrow trims the main entry back to one row when
        // the mold is assist production.
        costDriver.addAfterF7SelectListener(afterF7SelectEvent -> {
            deleteEntryrow();
        });
        // Offers only enabled, audited (status C) drivers of the current app whose class is
        // neither MATERIAL nor MATERIALGROUP. These filters are appended to the existing list
        // filters.
        costDriver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("enable", "=", "1"));
            qList.add(new QFilter("status", "=", "C"));
            qList.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));

            //过滤掉动因类型是物料、物料组的
            qList.add(new QFilter("allocclass", "!=", "MATERIAL"));
            qList.add(new QFilter("allocclass", "!=", "MATERIALGROUP"));
            // Also excludes complex drivers whose formula references a material-group driver. This
            // runs extra queries every time the lookup opens.
            List<Long> materialGroupCostDriverIds = getMaterialGroupCostDriverId();
            if (!CadEmptyUtils.isEmpty(materialGroupCostDriverIds)) {
                qList.add(new QFilter("id", "not in", materialGroupCostDriverIds));
            }

            //辅助生产的成本动因范围=成本中心，基本生产排除工作相关动因
            String allocMold = this.getModel().getDataEntity().getString("allocmold");
            // With no mold chosen, no mold-specific filter is added. Basic production drops
            // work-related drivers, and assist production allows only drivers of class COSTCENTER.
            if (allocMold != null) {
                if (AllocMoldEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold))//基本生产
                {
                    qList.add(new QFilter("isrelatedwork", "=", false));
                }
                if (AllocMoldEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold))//辅助生产
                {
                    qList.add(new QFilter("allocclass", "=", "COSTCENTER"));
                }
            }
        });

        // Beneficiary cost center lookup: same accounting org when one is set, minus cost centers
        // already chosen in the sub-entry, compared by masterid.
        BasedataEdit benfCostCenterEdit = (BasedataEdit) this.getControl("benefcostcenter");
        benfCostCenterEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (acctOrg != null) {
                filters.add(new QFilter("accountorg", "=", acctOrg.getPkValue()));
            }
            List<Long> selectedItemIds = new ArrayList<>();
            DynamicObjectCollection subEntryInfos = this.getModel().getEntryEntity("subentryentity");
            for (int index = 0; index < subEntryInfos.size(); index++) {
                DynamicObject rowObject = (DynamicObject) subEntryInfos.get(index);
                DynamicObject benfCostCenter = (DynamicObject) rowObject.get("benefcostcenter");
                if (benfCostCenter != null) {
                    selectedItemIds.add(benfCostCenter.getLong("masterid"));
                }
            }
            // When no row has a cost center yet, the not-in filter is given an empty array.
            filters.add(new QFilter("masterid", "not in", selectedItemIds.toArray()));
            filterParameter.setQFilters(filters);
        });
    }

    /**
     * 获取公式中引用了物料组动因的复合成本动因，这些动因不可选择
     */
    private List<Long> getMaterialGroupCostDriverId() {
        // Loops over the enabled, audited complex drivers of the current app and issues one exists
        // query per driver. The query asks whether any referenced driver, under the same
        // enabled/audited/app filter, is of class MATERIALGROUP. If so, the complex driver's id is
        // collected.
        List<Long> materialGroupCostDriverIds = new ArrayList<>();
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        qFilter.and("appnum", "=", this.getView().getFormShowParameter().getAppId());
        QFilter complexFilter = new QFilter("iscomplexcd", "=", true);
        DynamicObjectCollection complexCostDrivers = QueryServiceHelper.query("cad_costdriver", "id,formula", new QFilter[]{qFilter, complexFilter});
        for (DynamicObject costDriver : complexCostDrivers) {
            String formula = costDriver.getString("formula");
            List<Long> costDriverIds = getCostDriverIds(formula);
            if (!CadEmptyUtils.isEmpty(costDriverIds)) {
                QFilter costDriverFilter = new QFilter("id", "in", costDriverIds);
                costDriverFilter.and("allocclass", "=", "MATERIALGROUP");
                boolean isExistsMaterialGroup = QueryServiceHelper.exists("cad_costdriver", new QFilter[]{qFilter, costDriverFilter});
                if (isExistsMaterialGroup) {
                    materialGroupCostDriverIds.add(costDriver.getLong("id"));
                }
            }
        }
        return materialGroupCostDriverIds;
    }

    /**
     * Reads a formula as a list of driver ids. Whitespace is removed and the text is split on
     * every non-digit, and each non-blank digit run becomes an id. Example: "{1001}+{1002}" splits
     * into "", "1001", "", "", "1002", which yields [1001, 1002]. Any digit run in the formula is
     * taken as an id.
     */
    private static List<Long> getCostDriverIds(String formula) {
        if (StringUtils.isEmpty(formula)) {
            // Returns null for an empty formula; the caller handles this through its emptiness
            // check.
            return null;
        }
        String formulaString = formula.replaceAll("\\s*", "");
        List<Long> costDriverIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(formulaString)) {
            String[] formulaArr = formulaString.split("\\D");
            if (formulaArr != null) {
                for (String id : formulaArr) {
                    if (StringUtils.isNotBlank(id)) {
                        // Long.valueOf throws NumberFormatException for a digit run too large for
                        // a long.
                        costDriverIds.add(Long.valueOf(id));
                    }
                }
            }
        }
        return costDriverIds;
    }

    /**
     * 根据标识过滤对应控件的f7字段
     */
    private void f7FilterCostCenterGroup(String costCenterGroup) {
        // Registers a lookup on the given control that limits groups to the chosen org and to
        // those effective now.
        BasedataEdit centerGroupEdit = (BasedataEdit) this.getControl(costCenterGroup);

        centerGroupEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
            DynamicObject manuOrg = this.getModel().getDataEntity().getDynamicObject("manuorg");
            if (acctOrg != null) {
                // The production org is added to the org filter only when the org has
                // multi-factory enabled. A missing production org then matches 0.
                boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg.getLong("id"));

                QFilter qFilter = new QFilter("org", "=", acctOrg.getPkValue());
                if (isEnableMultiFactory) {
                    qFilter.and(new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue()));
                }
                filters.add(qFilter);
            }
            Date date = new Date();
            QFilter dateFilter = new QFilter("effectdate", "<=", date);
            dateFilter.and("expdate", ">", date);
            filters.add(dateFilter);
            filterParameter.setQFilters(filters);
        });
    }

    /**
     * 工具栏按钮事件监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar dispatch by item key; unlisted keys do nothing here.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "batchfillentry":
                // Copies the costdriver value down the main entry rows using the shared batch-fill
                // helper.
                FillBatchHelper.batchFill(this.getView(), "entryentity", new String[]{"costdriver"});
                break;
            // These buttons change row counts, so the enabled state of the sub-entry buttons is
            // recomputed.
            case "addentryrow":
            case "delentryrow":
            case "addsubentry":
                //隐藏单据体新增删除按钮
                hideSubEntryEdit();
                break;
            default:
        }
    }

    /**
     * 打开单据时对页面控件进行赋值
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Seeds values only for an unsaved bill (empty id) and only on the first bind of the page,
        // guarded by ISINITED.
        super.beforeBindData(e);
        Long id = (Long) this.getModel().getDataEntity().getLong("id");
        if (CadEmptyUtils.isEmpty(id) && CadEmptyUtils.isEmpty(this.getPageCache().get(ISINITED))) { //新增单据时特殊化处理,只初始执行一次插件
            FormShowParameter fsp = this.getView().getFormShowParameter();
            String manuorgId = (String) fsp.getCustomParam("manuorg");
            if (StringUtils.isNotEmpty(manuorgId)) {
                // The manuorg param must be a numeric string for Long.valueOf.
                this.getModel().setValue("manuorg", Long.valueOf(manuorgId));
            }
            String costCenterId = (String) fsp.getCustomParam("costcenter");
            // The costcenter param is written even when absent, so a missing param leaves the
            // field set to null.
            this.getModel().setValue("costcenter", costCenterId);
            this.getPageCache().put(ISINITED, "true");
        }
    }

    /**
     * 打开单据时对页面控件进行赋值
     */
    @Override
    public void afterBindData(EventObject e) {
        // Order matters. hideFields may set issender, isexpense and isbeneficiary, and the hide
        // methods after it read those values. setDefaultValueOnAdd runs last, so its defaults win
        // on a new bill.
        super.afterBindData(e);
        //显示隐藏单据头字段
        hideFields();
        //显示隐藏表头成本中心/成本中心组字段
        hideCenterGroupFields();
        //显示隐藏分录费用项目/子要素字段
        hideEntryFields();
        //显示隐藏单据体受益成本中心/成本中心组字段
        hideSubEntryFields();
        //隐藏单据体新增删除按钮
        hideSubEntryEdit();
        //设置生产组织的启用
        enableManuOrg();
        //生产组织设置状态
        changManuorgStatus();
        //根据应用新增时设置应用标识
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        //设置默认值
        setDefaultValueOnAdd();
    }

    /**
     * 新增时设置默认值：
     * 委托方、费用方默认为"是"；
     * 辅助生产时受益方默认为"否"，其余默认为"是"
     */
    private void setDefaultValueOnAdd() {
        // Defaults apply only when the form is opened with ADDNEW status; opening a saved bill
        // keeps its stored flags.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            this.getModel().setValue("issender", true);
            this.getModel().setValue("isexpense", true);
            String allocMold = this.getModel().getDataEntity().getString("allocmold");
            // "B" is the code shown as assist production in hideFields. Any other value, including
            // null, sets isbeneficiary to true.
            if ("B".equals(allocMold)) {//B. 辅助生产
                this.getModel().setValue("isbeneficiary", false);
            } else {//A.非生产/C. 基本生产
                this.getModel().setValue("isbeneficiary", true);
            }
        }
    }

    /**
     * 修改字段值的时候进行的操作
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each case resets whatever depends on the changed field, so stale values cannot survive a
        // switch.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // Changing the mold invalidates the cost center and every entry row, because the cost
            // center and driver filters depend on the mold. The entries are rebuilt with one blank
            // row and the visibility rules re-applied.
            case "allocmold":
                this.getModel().setValue("costcenter", "");
                deleteEntryEntityAndAddNewRow();
                hideFields();
                break;
            // Toggles the production org's enabled and required state; enableManuOrg also clears
            // it when the new org has no multi-factory.
            case "org":
                enableManuOrg();
                break;
            // The cost center and cost center group lookups are filtered by production org, so
            // both are cleared when it changes.
            case "manuorg":
                this.getModel().setValue("costcenter", null);
                this.getModel().setValue("costcentergroup", null);
                break;
            case "issender":
                hideCenterGroupFields();
                break;
            // Switching between expense items and sub-elements changes the entry columns, so
            // existing rows are discarded.
            case "isexpense":
                //清空分录列表
                deleteEntryEntityAndAddNewRow();
                //显示隐藏分录列表字段
                hideEntryFields();
                break;
            // The sub-entry switches between beneficiary cost centers and cost center groups, so
            // its rows are deleted before buttons are refreshed.
            case "isbeneficiary":
                //显示隐藏单据体受益成本中心/成本中心组字段
                hideSubEntryFields();
                //清理数据
                this.getModel().deleteEntryData("subentryentity");
                //隐藏单据体新增删除按钮
                hideSubEntryEdit();
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏或者显示单据体受益成本中心新增删除行操作按钮
     */
    private void hideSubEntryEdit() {
        //非受益方且已有子分录时，禁用新增删除按钮
        boolean isBeneficiary = (boolean) this.getModel().getValue("isbeneficiary");
        // Add/delete stay enabled except for a non-beneficiary standard that already has a
        // sub-entry row, which limits it to one row. Example: not beneficiary with 1 row gives
        // disabled; beneficiary with 3 rows gives enabled.
        boolean isEnable = true;
        if (!isBeneficiary) {
            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity("subentryentity");
            if (subEntryEntity.size() > 0) {
                isEnable = false;
            }
        }
        this.getView().setEnable(isEnable, new String[]{"addsubentry", "deletesubentry"});
    }

    /**
     * 显示隐藏单据体受益成本中心/成本中心组字段
     */
    private void hideSubEntryFields() {
        // Beneficiary shows the cost center columns; otherwise the cost center group columns are
        // shown instead.
        boolean isBeneficiary = (boolean) this.getModel().getValue("isbeneficiary");
        this.getView().setVisible(isBeneficiary, new String[]{"benefcostcenter", "benfcostcentername"});
        this.getView().setVisible(!isBeneficiary, new String[]{"centergroup", "centergroupname"});
    }

    /**
     * 显示隐藏分录费用项目/子要素字段
     * 注意必录处理
     */
    private void hideEntryFields() {
        // Required flags follow visibility, so the hidden column is never mandatory.
        boolean isExpense = (boolean) this.getModel().getValue("isexpense");
        this.getView().setVisible(isExpense, new String[]{"expenseitem"});
        this.getView().setVisible(!isExpense, new String[]{"subelement"});

        BasedataEdit expenseItem = (BasedataEdit) this.getControl("expenseitem");
        BasedataEdit subElement = (BasedataEdit) this.getControl("subelement");
        expenseItem.setMustInput(isExpense);
        subElement.setMustInput(!isExpense);
    }

    /**
     * 显示隐藏表头成本中心/成本中心组字段
     */
    private void hideCenterGroupFields() {
        // When issender is true, the header shows a cost center and clears the group; otherwise it
        // shows the group and clears the cost center. The hidden field is cleared on every call,
        // including each bind.
        boolean isBeneFiciary = (boolean) this.getModel().getValue("issender");

        if (isBeneFiciary) {
            this.getModel().setValue("costcentergroup", null);
        } else {
            this.getModel().setValue("costcenter", null);
        }

        this.getView().setVisible(isBeneFiciary, new String[]{"costcenter"});
        this.getView().setVisible(!isBeneFiciary, new String[]{"costcentergroup"});
    }

    /**
     * Pass-through override with no added behaviour.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 获取启用多工厂的成本账户数
     *
     * @param orgId 组织id
     * @return 0-没有启用多工厂的成本账户，大于0-对应启用多工厂的成本账户数，Integer.MAX_VALUE -- 全部启用多工厂
     */
    private int getEnableMulFactory(Long orgId) {
        // 获取当前核算组织下启用的成本账户
        DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, true, this.getView().getFormShowParameter().getAppId());
        // Counts the enabled cost accounts of the org that use multi-factory. Example: 3 accounts
        // with 2 enabled returns 2, and 3 of 3 returns Integer.MAX_VALUE. With no accounts, 0
        // equals the size 0, so Integer.MAX_VALUE is returned.
        int i = 0;
        for (DynamicObject obj : costAccounts) {
            if (CostAccountHelper.isEnableMulFactory(obj.getLong("id"))) {
                i++;
            }
        }

        // 如果全部启用多工厂，返回最大值
        if (i == costAccounts.size()) {
            i = Integer.MAX_VALUE;
        }
        return i;
    }

    /**
     * 清空两个分录行，并且新增一行
     */
    private void deleteEntryEntityAndAddNewRow() {
        // Clears the main entry and, when present, the sub-entry.
        this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity("subentryentity");
        if (subEntryEntity != null) {
            this.getModel().deleteEntryData("subentryentity");
        }

        // The blank row is added directly on the data entity's collection, so the grid is
        // refreshed explicitly with updateView.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entryEntity.addNew();
        this.getView().updateView("entryentity");
    }

    /**
     * controlName is used both as the control key and as the entry field to scan.
     */
    private void f7FilterSelectedItems(String controlName) {
        //接收方产品组过滤,费用项目过滤
        BasedataEdit productGroupEdit = (BasedataEdit) this.getControl(controlName);
        // Excludes values already picked in any main entry row, compared by masterid. Expense
        // items are limited to leaf nodes and product groups to grouptype "3". The filter list
        // replaces the lookup's existing filters.
        productGroupEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> productGroupFilters = new ArrayList<>();
            List<Long> selectedExpenseItemIds = new ArrayList<>();
            DynamicObjectCollection entryInfos = this.getModel().getEntryEntity("entryentity");
            for (int index = 0; index < entryInfos.size(); index++) {
                DynamicObject rowObject = (DynamicObject) entryInfos.get(index);
                DynamicObject productGroup = (DynamicObject) rowObject.get(controlName);
                if (productGroup != null) {
                    selectedExpenseItemIds.add(productGroup.getLong("masterid"));
                }
            }
            QFilter selectedExpenseItemFilter = new QFilter("masterid", "not in", selectedExpenseItemIds.toArray());

            if ("productgroup".equals(controlName)) {
                QFilter otherFilter = new QFilter("grouptype", "=", "3");
                productGroupFilters.add(otherFilter);
            }

            if ("expenseitem".equals(controlName)) {
                QFilter isleafFilter = new QFilter("isleaf", "=", Boolean.TRUE);
                productGroupFilters.add(isleafFilter);
            }

            productGroupFilters.add(selectedExpenseItemFilter);
            filterParameter.setQFilters(productGroupFilters);
        });
        // After a pick, an assist-production standard is trimmed back to one entry row.
        productGroupEdit.addAfterF7SelectListener(evt -> deleteEntryrow());

    }

    /**
     * 根据分配维度显示隐藏相关字段
     */
    private void hideFields() {
        //核算组织分配维度
        Map<String, LocaleString> itemMap = new HashMap<>(3);
        // Rebuilds the mold combo with items A, B and C; in the "eca" app item B is hidden.
        itemMap.put("A", new LocaleString(ResManager.loadKDString("非生产分配", "MfgFeeAllocStdEditPlugin_1", "macc-sca-form", new Object[0])));
        itemMap.put("B", new LocaleString(ResManager.loadKDString("辅助生产分配", "MfgFeeAllocStdEditPlugin_2", "macc-sca-form", new Object[0])));
        itemMap.put("C", new LocaleString(ResManager.loadKDString("基本生产分配", "MfgFeeAllocStdEditPlugin_3", "macc-sca-form", new Object[0])));
        this.ecaHideItem(itemMap, "B", "allocmold");
        //工序执行条件
        itemMap.clear();
        // Rebuilds the execution-condition combo; in the "eca" app NO_COM is hidden.
        itemMap.put("NO_WORK", new LocaleString(ResManager.loadKDString("当期无工时投入执行", "MfgFeeAllocStdEditPlugin_4", "macc-sca-form", new Object[0])));
        itemMap.put("NO_COM", new LocaleString(ResManager.loadKDString("当期无完工执行", "MfgFeeAllocStdEditPlugin_5", "macc-sca-form", new Object[0])));
        this.ecaHideItem(itemMap, "NO_COM", "execondition");
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        // With no mold chosen, only these two fields are hidden and no other rule is applied.
        if (allocMold == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"noproduction"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"execondition"});
            return;
        }
        // 基本生产才能 支持选择工序执行条件
        Boolean isBasicProduct = ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold);
        // 如果不是基本生产，将 委托方 改为 是 ，工序执行条件 清空
        if (!isBasicProduct) {
            // Only basic production may change issender or use an execution condition. Other molds
            // force issender true and clear the condition.
            this.getModel().setValue("issender", Boolean.TRUE);
            this.getModel().setValue("execondition", null);
        }

        // 辅助生产
        Boolean isAssistProduct = ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold);
        this.getView().setVisible(!isAssistProduct, new String[]{"isbeneficiary"});
        // 辅助生产：费用方默认为是，受益方清空
        if (isAssistProduct) {
            this.getModel().setValue("isexpense", Boolean.TRUE);
            this.getModel().setValue("isbeneficiary", null);
        }
        this.getView().setVisible(!isAssistProduct, new String[]{"issender", "isexpense"});
        //是否委托方控件可用性
        this.getView().setEnable(isBasicProduct, new String[]{"issender"});

        //是否有非本期生产产品
        this.getView().setVisible(isBasicProduct, new String[]{"noproduction"});
        // 工序执行条件
        this.getView().setVisible(isBasicProduct, new String[]{"execondition"});
        // 受益成本中心面板
        Boolean isAuxProduct = ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold);
        this.getView().setVisible(!isAuxProduct, new String[]{"benifitcostcenterplane"});
        //辅助生产费用分配标准，分录不允许自由增删行
        this.getView().setEnable(Boolean.valueOf(!isAuxProduct), new String[]{"addentryrow"});
        this.getView().setEnable(Boolean.valueOf(!isAuxProduct), new String[]{"delentryrow"});
        this.getView().setEnable(Boolean.valueOf(!isAuxProduct), new String[]{"batchfillentry"});
    }

    /**
     * eca隐藏相关下拉项目
     */
    private void ecaHideItem(Map<String, LocaleString> itemMap, String field, String key) {
        // field is the item value to hide and key is the combo control. An item is hidden only
        // when its value equals field and the current app number is "eca". Example: field "B" in
        // app "eca" hides B and keeps A and C; in any other app all items stay visible.
        List<ComboItem> comboItems = new ArrayList<>(itemMap.size());
        for (Map.Entry<String, LocaleString> entry : itemMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(entry.getValue());
            item.setItemVisible(!field.equals(entry.getKey()) || !"eca".equals(AppIdHelper.getCurAppNum(this.getView())));
            comboItems.add(item);
        }
        ComboEdit allocMoldCom = (ComboEdit) this.getControl(key);
        allocMoldCom.setComboItems(comboItems);
    }

    /**
     * 辅助生产分配标准_分录只允许保留一行
     */
    private void deleteEntryrow() {
        // Applies to assist production only; other molds keep every row.
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        Boolean isAuxProduct = ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold);
        if (isAuxProduct) {
            DynamicObjectCollection entityCols = this.getModel().getEntryEntity("entryentity");
            if (entityCols.size() > 1) {
                // Removes rows from the last index down to 1, keeping row 0. Going backwards keeps
                // the remaining indices valid during removal.
                for (int i = entityCols.size() - 1; i > 0; i--) {
                    entityCols.remove(i);
                }
                // Rows were removed from the collection directly, so the grid must be refreshed.
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * 生产组织的启用
     */
    private void enableManuOrg() {
        // With no accounting org, the production org state is left unchanged.
        DynamicObject obj = this.getModel().getDataEntity().getDynamicObject("org");
        if (obj == null) {
            return;
        }

        Long orgId = (Long) obj.getLong("id");
        boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);

        // Without multi-factory the production org is disabled, cleared and optional. With
        // multi-factory it is enabled and required.
        if (!enableMultiFactory) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"manuorg"});
            this.getModel().setValue("manuorg", (Object) null);
            BasedataEdit manuorgEdit = (BasedataEdit) this.getControl("manuorg");
            manuorgEdit.setMustInput(false);
        } else {
            BasedataEdit manuorgEdit = (BasedataEdit) this.getControl("manuorg");
            manuorgEdit.setMustInput(true);
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"manuorg"});
        }
    }

    /**
     * 成本中心字段设定根据分配纬度过滤数据
     */
    private void setCostCenterFilter() {

        // Appends org-duty filters to the cost center lookup according to the mold. Non-production
        // excludes both production duties, assist and basic each allow only their own duty, and a
        // null mold adds nothing.
        BasedataEdit costCenter = (BasedataEdit) this.getControl("costcenter");
        costCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object allocMold = this.getModel().getDataEntity().get("allocmold");
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();

            if (ScaAllocEnum.NON_PRODUCT_ALLOC.getValue().equals(allocMold)) {
                qFilters.add(new QFilter("orgduty", "not in", Arrays.asList(DutyIdConstants.BASIC_PRODUCT_ID, DutyIdConstants.ASSIST_PRODUCT_ID)));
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
     * 只有开启多工厂的才显示生产组织字段
     */
    private void changManuorgStatus() {
        // The production org is visible only when an accounting org is set and has multi-factory
        // enabled, matching the rule enableManuOrg uses for enabling it.
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }

}
