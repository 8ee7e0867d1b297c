/*
 * Drives a bill form that collects work quantities per entry row. initialize registers
 * selection-list filters that read the current header and row values each time a list opens.
 * afterBindData then sets which fields are mandatory, enabled or visible, and prefills new bills
 * from the opening parameters. propertyChanged cascades edits through the shared model: work
 * activity to cost driver and base unit, cost object to material, auxpty and benefit cost center,
 * and benefit cost center to whether the row's cost object may be entered. Quantity edits and row
 * deletions recompute the header total, and imported rows are stamped with the current app number.
 */
package kd.macc.sca.formplugin.allocstd;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class WorkQtyCollecEditPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(WorkQtyCollecEditPlugin.class);

    /**
     * Entity queried by setCostDriver to find the cost driver for a chosen work activity.
     */
    private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";

    private static final String baseproduction = "4";

    @Override
    public void initialize() {
        super.initialize();
        // Listeners are attached once here, before any selection list can open, so every later
        // list picks them up.
        initFilter();

    }

    /**
     * Entity name of the bound model, passed as the permission scope when listing production orgs
     * the user may pick.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    private void initFilter() {
        BasedataEdit manuorg = this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
            // Production orgs the user has permission on under the header accounting org, for this
            // bill entity; the list offers only these ids.
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), this.getBillEntityId());
            QFilter orgfilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
        });

        //作业
        BasedataEdit costcenterInput = this.getControl("costcenter");
        costcenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = this.getInputQFilters(evt);
            // Without an accounting org, any filters already on the list are dropped and none are
            // added.
            if (accountorg == null) {
                qFilters.clear();
                return;
            }

            qFilters.add(new QFilter("orgduty", "=", 5));
            Long manuorgId = (Long)this.getModel().getDataEntity().getLong("manuorg.id");
            List<Long> manuOrgList = new ArrayList<>();
            manuOrgList.add(manuorgId);
            // The helper builds the cost center filter from the accounting org, a one-element list
            // holding the header manuorg id, and the form's app id.
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId());
            qFilters.add(costCenterIdFilter);
        });

        BasedataEdit benefcostcenterInput = this.getControl("benefcostcenter");
        benefcostcenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = this.getInputQFilters(evt);
            if (accountorg == null) {
                qFilters.clear();
                return;
            }

            qFilters.add(new QFilter("accountorg", "=", accountorg.getLong("id")));

            //受益作业实体集合
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            Set<Long> costCenterSet = new HashSet<>();
            // The set includes the current row's own value, so its present selection is hidden as
            // well; for example, rows holding 101 and 102 leave neither offered.
            entryEntity.forEach(o -> costCenterSet.add(o.getLong("benefcostcenter.id")));

            if (!CadEmptyUtils.isEmpty(costCenterSet)) {
                qFilters.add(new QFilter("id", "not in", costCenterSet));
            }
        });

        //作业
        BasedataEdit costobjectInput = this.getControl("costobject");
        costobjectInput.addBeforeF7SelectListener(evt -> {
            // Uses the focused row of entryentity, so the filter follows whichever row opened the
            // list.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject benefcostcenter = (DynamicObject)this.getModel().getValue("benefcostcenter", rowIndex);
            List<QFilter> qf = this.getInputQFilters(evt);
            qf.add(new QFilter("billstatus", "=", "C"));
            qf.add(new QFilter("bizstatus", "=", "A"));
            // With no benefit cost center on the row, the list keeps only the status filters and
            // is not limited to one cost center.
            if (benefcostcenter == null) {
                return;
            }

            qf.add(new QFilter("costcenter", "=", benefcostcenter.getLong("id")));
        });
        //工作活动
        BasedataEdit workActivityInput = this.getControl("workactivity");
        workActivityInput.addBeforeF7SelectListener(evt -> {
            List<QFilter> qf = this.getInputQFilters(evt);
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                // Without an org, a createorg filter of -1 is added instead of the cost driver
                // lookup.
                qf.add(new QFilter("createorg", "=", -1L));
                return;
            }
            QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter("cad_costdriver", org.getLong("id"));
            QFilter allocClassQf = new QFilter("allocclass", "=", "COSTCENTER");
            QFilter isrelatedworkQf = new QFilter("isrelatedwork", "=", true);
            QFilter appQf = AppIdHelper.getAppIdFilter(this.getView());
            // Finds cost drivers of allocation class COSTCENTER that are flagged isrelatedwork,
            // visible to the org and in the current app; their work activity ids become the
            // allowed list, and an empty result gives an empty in-set.
            DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver", "id, workactivity", new QFilter[] { allocClassQf, isrelatedworkQf, orgQf, appQf });
            Set<Long> workActivityIdsForCostCenterLv = new HashSet(16);
            costDrivers.forEach(e -> workActivityIdsForCostCenterLv.add(e.getLong("workactivity")));
            qf.add(new QFilter("id", "in", workActivityIdsForCostCenterLv));
        });
    }

    /**
     * Returns the live filter list of the list about to open, so adding to it or clearing it
     * changes what that list shows.
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        return filterParameter.getQFilters();
    }

    /**
     * 单据数据填充完毕后执行
     */
    @Override
    public void afterBindData(EventObject e) {
        logger.info("作业数量归集afterBindData开始");
        // The cost driver is always mandatory, while cost object depends on the driver's
        // allocation class.
        this.setCostDriverMust();//设置手工单维度字段作业动因必录
        this.setCostObjectMust(); //设置作业必录
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // Saved bills get per-row cost object enabling and refilled material; new bills are
        // prefilled from the opening parameters instead.
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            this.intCostObjectEnable();
            this.setEntryMaterial();//设置物料
        } else {
            this.initByListData();
            AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
            // Resets the changed flag after the prefill, so the defaults are not treated as
            // unsaved user edits.
            this.getModel().setDataChanged(false);
        }

        this.setManuorgMustInput();
        changManuorgStatus();
    }

    private void setManuorgMustInput() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg == null) {
            return;
        }

        BasedataEdit manuorgInput = this.getControl("manuorg");
        // Mandatory only when the accounting org enables multiple factories for "sca"; with no org
        // the current setting is left as it is.
        manuorgInput.setMustInput(CostAccountHelper.isOrgEnableMulFactory(accountorg.getLong("id"), "sca"));
    }

    /**
     * 设置手工单维度字段作业动因必录
     */
    private void setCostDriverMust() {
        BasedataEdit costdriverInput = this.getControl("costdriver");
        costdriverInput.setMustInput(true);
    }

    //根据分配类别设置作业是否必录
    private void setCostObjectMust() {
        DynamicObject costdriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
        // With no cost driver, the cost object's mandatory state is left unchanged.
        if (costdriver == null) {
            return;
        }
        String allocclass = costdriver.getString("allocclass");
        BasedataEdit costobjectInput = this.getControl("costobject");
        // Case-insensitive, so "costobject" also counts.
        boolean isCostObject =  "COSTOBJECT".equalsIgnoreCase(allocclass);
        costobjectInput.setMustInput(isCostObject);
    }

    private void intCostObjectEnable() {
        // Only bills whose billstatus is "A" have per-row enabling applied; rows without a benefit
        // cost center keep their default state.
        if ("A".equals(this.getModel().getValue("billstatus"))) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entryentity) {
                DynamicObject benefcostcenter = entry.getDynamicObject("benefcostcenter");
                if(benefcostcenter==null){
                    continue;
                }
                String costcenterType = benefcostcenter.getDynamicObject("orgduty").getString("number");
                boolean isBaseProduction = "4".equals(costcenterType);
                // seq 从 1 开始，行索引从 0 开始
                this.getView().setEnable(Boolean.valueOf(isBaseProduction), entry.getInt("seq") - 1, new String[] { "costobject" });
            }
        }

    }

    //列表选中数据并生成单据方式
    private void initByListData() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        //作业
        String costcenterId = (String)fsp.getCustomParam("costcenterId");
        // Parameters arrive as strings; cost center is set when it is non-null and non-empty,
        // while manuorg below also skips whitespace-only text.
        if (costcenterId != null && !"".equals(costcenterId)) {
            this.getModel().setValue("costcenter", costcenterId);
        }

        //制造工厂
        String manuorgId = (String)fsp.getCustomParam("manuorgId");
        if (!StringUtils.isBlank(manuorgId)) {
            this.getModel().setValue("manuorg", manuorgId);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Deleting rows does not go through an entryqty change, so the header total is recomputed
        // here, once the rows are gone.
        this.countQty();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read, for both its row index and its new value; for header
        // fields the row index plays no part.
        int rowIndex = changeSet[0].getRowIndex();
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                // Permitted factories depend on the accounting org, so the old manuorg is cleared
                // before its mandatory and visible states are recomputed.
                this.getModel().setValue("manuorg", (Object)null);
                this.setManuorgMustInput();
                this.changManuorgStatus();
                break;
            case "workactivity": {
                DynamicObject workactivity = (DynamicObject)changeSet[0].getNewValue();
                this.setCostDriver(workactivity);//初始化作业动因
                // Reads the model rather than the changed value, because setCostDriver may have
                // reset workactivity to null, in which case the base unit is cleared too.
                this.setBaseUnit((DynamicObject)this.getModel().getValue("workactivity"));//初始化基本单位
                break;
            }
            case "costdriver":
                this.setCostObjectMust();//设置作业必录
                break;
            case "entryqty":
                this.countQty();
                break;
            case "benefcostcenter": {
                DynamicObject benefcostcenter = (DynamicObject)changeSet[0].getNewValue();
                this.setCostObjectEnable(benefcostcenter, rowIndex);//设置受益作业列对应的作业是否录入
                break;
            }
            case "costobject":
                // Material is refilled first, then the benefit cost center is aligned; if that
                // update fires the benefcostcenter case, the cost object is kept because its cost
                // center matches.
                this.setMaterial(rowIndex);//设置物料
                this.setCurrRowBenefCostCenter(rowIndex);
                break;
            default:
                break;
        }

    }

    //作业变化后受益作业也要变化
    private void setCurrRowBenefCostCenter(int rowIndex) {
        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject", rowIndex);
        // An empty cost object leaves the row's benefit cost center untouched.
        if (!CadEmptyUtils.isEmpty(costObject)) {
            this.getModel().setValue("benefcostcenter", costObject.get("costcenter.id"), rowIndex);
        }
    }

    //设置物料
    private void setEntryMaterial() {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        // Walks every row by index, so the material and auxpty of saved rows mirror each row's
        // cost object.
        if(entryRowCount <=0) {
            return;
        }

        for (int i = 0; i < entryRowCount; i++) {
            this.setMaterial(i);
        }
    }

    //设置物料和辅助属性
    private void setMaterial(int rowIndex) {
        DynamicObject costobject = (DynamicObject)this.getModel().getValue("costobject", rowIndex);
        // A cleared cost object also clears material and auxpty, so stale values do not remain on
        // the row.
        if (costobject == null) {
            this.getModel().setValue("material", (Object)null, rowIndex);
            this.getModel().setValue("auxpty", (Object)null, rowIndex);
        } else {
            this.getModel().setValue("material", costobject.getLong("material.id"), rowIndex);
            this.getModel().setValue("auxpty", costobject.getLong("auxpty.id"), rowIndex);
        }
    }

    //设置受益作业列对应的作业是否录入
    private void setCostObjectEnable(DynamicObject benefcostcenter, int rowIndex) {
        // A null benefit cost center changes neither the enabled state nor the cost object.
        if (benefcostcenter == null) {
            return;
        }
        String costcenterType = benefcostcenter.getDynamicObject("orgduty").getString("number");
        boolean isBaseProduction = "4".equals(costcenterType);
        this.getView().setEnable(Boolean.valueOf(isBaseProduction), rowIndex, new String[] { "costobject" });
        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject", rowIndex);
        // Keeps the cost object only if it belongs to the new benefit cost center; for example,
        // benefit 200 with a cost object in cost center 200 is kept, one in 300 is cleared.
        if (!CadEmptyUtils.isEmpty(costObject) && benefcostcenter.getLong("id") ==costObject.getLong("costcenter.id")) {
            return;
        }
        //受益作业和作业类型不平
        this.getModel().setValue("costobject", null, rowIndex);
    }

    //计算合计数量
    private void countQty() {
        EntryGrid entrygrid = (EntryGrid)this.getControl("entryentity");
        // Sums the entryqty column over all grid rows; the result becomes the header qty.
        BigDecimal qty = entrygrid.getSum("entryqty");
        this.getModel().setValue("qty", qty);
    }

    //设置基本单位
    private void setBaseUnit(DynamicObject workactivity) {
        // Clearing the work activity clears the base unit as well.
        if (workactivity == null) {
            this.getModel().setValue("baseunit", (Object)null);
            return;
        }
        //计量单位
        Object baseunitId = workactivity.get("unit.id");
        // The base unit is taken from the work activity's unit id.
        this.getModel().setValue("baseunit", baseunitId);
    }

    //设置作业动因
    private void setCostDriver(DynamicObject workactivity) {
        if (workactivity == null) {
            this.getModel().setValue("costdriver", null);
            return;
        }
        QFilter workactivityQF = new QFilter("workactivity", "=", workactivity.getLong("id"));
        QFilter[] qf = new QFilter[] { workactivityQF, AppIdHelper.getAppIdFilter(this.getView()) };
        qf = this.addCommonQF(qf);
        // Also requires status "C" and enabled through addCommonQF; if none matches, a tip is
        // shown and both work activity and cost driver are cleared.
        DynamicObject costdriver = QueryServiceHelper.queryOne(ENTITY_CAD_COSTDRIVER, "id", qf);
        if (costdriver == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护作业活动对应的成本动因。", "WorkQtyCollecEditPlugin_0", "macc-sca-formplugin", new Object[0]));
            this.getModel().setValue("workactivity", (Object)null);
            this.getModel().setValue("costdriver", null);
            return;
        }
        this.getModel().setValue("costdriver", costdriver.getLong("id"));
    }

    //添加公用过滤条件
    private QFilter[] addCommonQF(QFilter[] qf) {
        // Copies the given filters into a new array and appends the status and enable conditions,
        // leaving the input array unchanged.
        List<QFilter> qfList = new ArrayList(10);
        for (QFilter q : qf) {
            qfList.add(q);
        }
        qfList.add(new QFilter("status", "=", "C"));//audit 已审核
        qfList.add(new QFilter("enable", "=", Boolean.TRUE));//使用状态 启用
        return qfList.toArray(new QFilter[0]);
    }

    //引入前加入应用范围
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // Each imported row gets the current app number, matching what new bills receive from
        // setAppIdWhenAddNew.
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
    }

    private void changManuorgStatus() {
        //关联多工厂组织相关
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");

        // Visibility uses OrgHelper's multi-factory check, while the mandatory setting in
        // setManuorgMustInput uses CostAccountHelper with "sca"; with no org the field is hidden.
        if (accountorg == null || !OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue())) {
            this.getView().setVisible(false, new String[] { "manuorg" });
        } else {
            this.getView().setVisible(true, new String[] { "manuorg" });
        }
    }


}
