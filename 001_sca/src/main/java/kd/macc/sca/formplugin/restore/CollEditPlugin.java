/*
 * Fills in and keeps consistent a cost-adjustment bill form. A new bill gets its business date,
 * owner, biztype, billtype and cstype from organization-level app parameters, then its cost
 * account, currency and department from the calculation organization. Imported rows get fixed
 * status values, and their cstype is derived from biztype. After data is bound, setRowEnable works
 * out in batch which rows can take a lot, assist and location, and propertyChanged does the same
 * for a single row when its material or warehouse changes. beforeF7Select narrows each lookup by
 * values already on the form, so calorg, storageorgunit and costaccount must be set before their
 * dependent lookups open.
 */
package kd.macc.sca.formplugin.restore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.common.helper.AccountingSysHelper;
import kd.macc.sca.common.helper.CommonSettingHelper;
import kd.macc.sca.common.helper.OrgHelper;
import kd.macc.sca.common.helper.SCMHelper;

/**
 * Acts as the F7 listener for eight basedata controls. Biztype "A" maps cstype to suppliers here
 * and in every other place it is set; any other value maps to customers.
 */
public class CollEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Property keys used with the model and the view; the entry-level keys (warehouse, location,
     * material, lot, baseunit, storageorgunit) are always read or written with a row index.
     */
    private String COSTACCOUNT = "costaccount";
    private String BILLTYPE = "billtype";
    private String WAREHOUSE = "warehouse";
    private String LOCATION = "location";
    private String MATERIAL = "material";
    private String BIZTYPE = "biztype";
    private String BIZDATE = "bizdate";

    private String LOT = "lot";
    private String ENTRY = "entryentity";
    private String BASEUNIT = "baseunit";
    private String STORAGEORGUNIT = "storageorgunit";
    private String PURCHASE_SPREAD_PAGETYPE = "purchasespread";

    /**
     * Runs only when a bill is created. If calorg is empty, nothing but the business date is
     * defaulted.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //设置业务日期
        this.getModel().setValue(BIZDATE, new Date());
        //默认核算组织
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        if (null != calOrg) {
            long orgId = calOrg.getLong("id");
            // Writes owner onto entry row 0, so the first row carries the calculation org id as
            // its owner.
            this.getModel().setValue("owner",  orgId, 0);
            String biztype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "handcostadjustbiztype");
            DynamicObject billtype = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "handcostadjustbilltype");
            // Both parameters must be configured. If either is missing, only a message is shown,
            // and biztype, billtype, cost account and department stay empty.
            if (biztype == null || billtype == null) {
                this.getView().showMessage(ResManager.loadKDString("当前用户所属组织未维护成本调整单参数，请进入系统云--配置工具--系统参数--存货核算下,选择当前用户组织后,对手工新增成本调整单进行相应配置",
                         "CollEditPlugin_0", "macc-sca-form"));
            } else {
                this.getModel().setValue("biztype", biztype);
                this.getModel().setValue("billtype", billtype.get("id"));
                if ("A".equals(biztype)) {
                    this.getModel().setValue("cstype", "bd_supplier");
                } else {
                    this.getModel().setValue("cstype", "bd_customer");
                }
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                // The org resolved here for the user and entity cal_costadjustbill can differ from
                // calorg. It is this id, not orgId, that drives the cost account and department
                // defaults below.
                Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, orgId, "cal_costadjustbill");
                setCostAccountByCalOrg(calOrgId);
                //为部门默认赋值
                initDept(calOrgId);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    /**
     * 初始化部门信息
     */
    private void initDept(Long calOrgId){
        long userId = UserServiceHelper.getCurrentUserId();
        List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), calOrgId, true);
        if (null != deptids && deptids.size() > 0) {
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId, false);
            if (null != userdeptIds && userdeptIds.size() > 0) {
                for (Long deptId : userdeptIds) {
                    if (deptids.contains(deptId)) {
                        this.getModel().setValue("adminorg", deptId);
                        break;
                    }
                }
            }
        } else {
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId, false);
            if (null != userdeptIds && userdeptIds.size() > 0) {
                this.getModel().setValue("adminorg", userdeptIds.get(0));
            }
        }
    }

    /**
     * Every imported row has billstatus, createtype, difftype and billcretype overwritten,
     * whatever the file contained. createtype "O" matches no letter in the propertyChanged list,
     * so difftype "B" set here agrees with what that handler would derive.
     */
    public void initImportData(InitImportDataEventArgs e){
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for(Map<String, Object> sourceData : sourceDataList){
            sourceData.put("billstatus", "A");
            sourceData.put("createtype", "O");
            sourceData.put("difftype", "B");
            sourceData.put("billcretype", "import");

            String biztype = (String) sourceData.get("biztype");
            // A missing biztype is treated like any non-"A" value; for example, null or "B" both
            // give bd_customer.
            if ("A".equals(biztype)) {
                sourceData.put("cstype", "bd_supplier");
            } else {
                sourceData.put("cstype", "bd_customer");
            }
        }
    }

    /**
     * 设置核算组织相关的核算账簿。
     */
    private void setCostAccountByCalOrg(Long calOrg) {
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if (costAccount != null) {
            // Queries the calc policy by the id stored on the account, and the first returned row
            // supplies the currency.
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter("id", "=", costAccount.getLong("calpolicy")).toArray());
            this.getModel().setValue("costaccount", costAccount.getLong("id"));
            this.getModel().setValue("currency", ((DynamicObject)coll.get(0)).get("currency"));
        } else {
            this.getModel().setValue("costaccount", (Object)null);
        }

    }

    /**
     * The storage org is read from the entry's current row when the event fires and copied into
     * each added row, so new rows inherit it. If that value is null, the new rows' storage org is
     * not touched.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject storageOrg = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, rowIndex);
        RowDataEntity[] entity = e.getRowDataEntities();
        int i = 0;
        for (int length = entity.length; i < length; i++) {
            RowDataEntity obj = entity[i];
            int currentRowIndex = obj.getRowIndex();
            // Owner on every added row is set to the calculation org id, the same value
            // afterCreateNewData puts on row 0.
            getModel().setValue("owner", ((DynamicObject) getModel().getValue("calorg")).get("id"), currentRowIndex);

            if (null != storageOrg){
                getModel().setValue(STORAGEORGUNIT, storageOrg.getPkValue(), currentRowIndex);
            }
        }
    }

    /**
     * Steps run in this order: row enablement, toolbar hiding when opened from a parent page whose
     * pageType is purchasespread, sub-entry visibility from the account's policy, then pruning for
     * status "C" bills before the final refresh.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.setRowEnable();
        String parentPageId = ((BillView)e.getSource()).getFormShowParameter().getParentPageId();
        if (!StringUtils.isEmpty(parentPageId)) {
            String pageType = (String)this.getView().getViewNoPlugin(parentPageId).getFormShowParameter().getCustomParams().get("pageType");
            // 采购价格均摊才隐藏
            if (PURCHASE_SPREAD_PAGETYPE.equals(pageType)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_submit", "bar_audit"});
            }
        }

        // 核算策略中若是勾选按费用项目，则显示费用分录，其他情况不显示
        boolean calByCostelement = false;
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        if (costAccount != null) {
            // The flag comes from the calc policy linked to the selected cost account; with no
            // account selected the sub-entry grid stays hidden.
            DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement", new QFilter("id", "=", costAccount.getPkValue()).toArray());
            calByCostelement = costAccountDy.getBoolean("calpolicy.calbycostelement");
        }
        this.getView().setVisible(calByCostelement, new String[]{"subentryentity"});

        // 已审核单据移除调整金额为0的费用分录
        String billStatus = (String)this.getModel().getValue("billstatus");
        // Pruning applies only when cost-element sub-entries are shown and the bill status is "C".
        // Rows are removed from the in-memory collection only.
        if (calByCostelement && "C".equals(billStatus)) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRY);
            Iterator entryIter = coll.iterator();

            while(entryIter.hasNext()) {
                DynamicObject entry = (DynamicObject)entryIter.next();
                DynamicObjectCollection subColl = entry.getDynamicObjectCollection("subentryentity");
                Iterator it = subColl.iterator();

                while(it.hasNext()) {
                    DynamicObject subEntry = (DynamicObject)it.next();
                    BigDecimal sub_adjustamt = subEntry.getBigDecimal("sub_adjustamt");
                    // compareTo ignores scale, so 0.00 and 0 both count as zero and are removed;
                    // equals would treat 0.00 as different from BigDecimal.ZERO.
                    if (sub_adjustamt.compareTo(BigDecimal.ZERO) == 0) {
                        // Removing through the iterator lets the loop keep going over the same
                        // collection without a concurrent-modification error.
                        it.remove();
                    }
                }
            }
        }

        this.getView().updateView("subentryentity");


    }

    /**
     * Works in three passes: gather material ids per storage org plus all warehouse ids from the
     * rows, run one query per storage org and one for warehouses, then set lot, assist and
     * location enablement on each row. Grouping by storage org keeps the number of queries at one
     * per distinct org rather than one per row.
     */
    private void setRowEnable() {
        DynamicObject costAdjustBill = this.getModel().getDataEntity();
        DynamicObjectCollection entryColl = costAdjustBill.getDynamicObjectCollection(ENTRY);
        //库存组织物料id集合
        Map<Long, Set<Long>> storMaterialsMap = new HashMap(16);
        //仓库id集合
        Set<Long> warehouseIdSet = new HashSet(16);

        Iterator entryIter = entryColl.iterator();
        while (entryIter.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) entryIter.next();
            Long storageOrgId = dynamicObject.getLong("storageorgunit.id");
            Long materialId = dynamicObject.getLong("material.id");
            Long warehouseId = dynamicObject.getLong("warehouse.id");
            //物料id集合
            Set<Long> materialIds = (Set) storMaterialsMap.get(storageOrgId);
            if (materialIds == null) {
                materialIds = new HashSet(16);
                storMaterialsMap.put(storageOrgId, materialIds);
            }
            materialIds.add(materialId);
            warehouseIdSet.add(warehouseId);
        }

        // Only warehouses with enable "1" and status "C" come back. A row whose warehouse is
        // filtered out gets no map entry, so its location enablement is left unchanged.
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIdSet);
        warehouseFilter.and("enable", "=", "1");
        warehouseFilter.and("status", "=", "C");

        Map<Long, Boolean> warehouseEnableLocationMap = new HashMap(16);
        //查询仓库是否启用货位
        try (DataSet warehouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-warehous", "bd_warehouse", "id,isopenlocation", warehouseFilter.toArray(), (String) null)) {
            Iterator rowIter = warehouseDataSet.iterator();
            while(rowIter.hasNext()) {
                Row row = (Row) rowIter.next();
                Long warehouseId = row.getLong("id");
                Boolean isopenlocation = row.getBoolean("isopenlocation");
                warehouseEnableLocationMap.put(warehouseId, isopenlocation);
            }
        }


        // Lot flags are split by where the inventory record was created. Records created by the
        // storage org itself go to the private map, and records from another org go to the public
        // map. Lookups prefer the private one.
        Map<String, Boolean> privateEnableLotMap = new HashMap(16);
        Map<String, Boolean> publiceEnableLotMap = new HashMap(16);
        Map<Long, Boolean> enableAssistMap = new HashMap(16);

        Iterator storIter = storMaterialsMap.entrySet().iterator();
        while(storIter.hasNext()) {
            Map.Entry<Long, Set<Long>> entry = (Map.Entry)storIter.next();
            Long stoId = (Long)entry.getKey();
            Set<Long> matIds = (Set)entry.getValue();
            QFilter qFilter = new QFilter("masterid", "in", matIds);
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", stoId, qFilter, "id,masterid,createorg,enablelot,masterid.isuseauxpty");
            Iterator infoIter = stockMaterialInfos.iterator();
            while(infoIter.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)infoIter.next();
                Object material = dynamicObject.get("masterid");
                // masterid and createorg may come back as a loaded object or a bare id; both are
                // reduced to the id so keys and comparisons use plain values.
                if (material instanceof DynamicObject) {
                    material = ((DynamicObject) material).get("id");
                }

                boolean enableAssist = dynamicObject.getBoolean("masterid.isuseauxpty");
                Object createOrg = dynamicObject.get("createorg");
                if (createOrg instanceof DynamicObject) {
                    createOrg = ((DynamicObject) createOrg).get("id");
                }

                // Key format is storageOrgId_materialId; for example, storage org 100 and material
                // 5 give "100_5". With createorg 100 the flag goes to the private map, and with
                // createorg 1 to the public map.
                String key = stoId + "_" + material;
                boolean enableLot = dynamicObject.getBoolean("enablelot");
                if (stoId.equals(createOrg)) {
                    privateEnableLotMap.put(key, enableLot);
                } else {
                    publiceEnableLotMap.put(key, enableLot);
                }

                // The assist flag comes from the material master, so it is keyed by material
                // alone; if several records share a material, the last one read wins.
                enableAssistMap.put((Long)material, enableAssist);
            }
        }


        int i = 0;
        for(int size = entryColl.size(); i < size; ++i) {
            DynamicObject entryRow = (DynamicObject)entryColl.get(i);
            Long storageOrgId = entryRow.getLong("storageorgunit.id");
            Long materialId = entryRow.getLong("material.id");
            Long warehouseId = entryRow.getLong("warehouse.id");
            Boolean enablelot;
            Boolean isuseauxpty;
            // Rows lacking a storage org or material skip lot and assist. A flag is applied only
            // when a value was found, so rows without inventory info keep their current
            // enablement.
            if (storageOrgId != null && materialId != null) {
                String key = storageOrgId + "_" + materialId;
                enablelot = (Boolean)privateEnableLotMap.get(key);
                if (enablelot == null) {
                    enablelot = (Boolean)publiceEnableLotMap.get(key);
                }

                isuseauxpty = (Boolean)enableAssistMap.get(materialId);
                if (enablelot != null) {
                    this.getView().setEnable(enablelot, i, new String[]{LOT});
                }

                if (isuseauxpty != null) {
                    this.getView().setEnable(isuseauxpty, i, new String[]{"assist"});
                }
            }

            // Location enablement is checked for every row, independent of the storage org and
            // material check above.
            Boolean isopenlocation = (Boolean)warehouseEnableLocationMap.get(warehouseId);
            if (isopenlocation != null) {
                this.getView().setEnable(isopenlocation, i, new String[]{LOCATION});
            }
        }

    }

    /**
     * 如果业务类型是入库，则上层单据类型默认字段值为“入库核算单”，反之为“出库核算单”。
     */
    private void setBillType(boolean isChange) {
        Object biztype = this.getModel().getValue(BIZTYPE);
        this.getModel().beginInit();
        if ("A".equals(biztype)) {
            this.getModel().setValue(BILLTYPE, "366348248593474560");
            // custsupplier is cleared whenever biztype is changed by the user, in either branch.
            if (isChange) {
                this.getModel().setValue("custsupplier", null);
            }

            this.getModel().setValue("cstype", "bd_supplier");
        } else {
            this.getModel().setValue(BILLTYPE, "452682831861140480");
            if (isChange) {
                this.getModel().setValue("custsupplier", null);
            }
            this.getModel().setValue("cstype", "bd_customer");
        }

        this.getModel().endInit();
        this.getView().updateView(BILLTYPE);
        this.getView().updateView("cstype");
        this.getView().updateView("custsupplier");
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit costaccount = (BasedataEdit) this.getControl(COSTACCOUNT);
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit billtype = (BasedataEdit) this.getControl(BILLTYPE);
        billtype.addBeforeF7SelectListener(this);

        BasedataEdit material = (BasedataEdit) this.getControl(MATERIAL);
        material.addBeforeF7SelectListener(this);
        BasedataEdit warehouseEdit = (BasedataEdit) this.getControl(WAREHOUSE);
        warehouseEdit.addBeforeF7SelectListener(this);
        BasedataEdit locationEdit = (BasedataEdit) this.getControl(LOCATION);
        locationEdit.addBeforeF7SelectListener(this);

        //库存组织
        BasedataEdit storageorgUnit = (BasedataEdit) this.getControl(STORAGEORGUNIT);
        storageorgUnit.addBeforeF7SelectListener(this);
        BasedataEdit invType = (BasedataEdit) this.getControl("invtype");
        invType.addBeforeF7SelectListener(this);
        BasedataEdit ownerEdit = (BasedataEdit) this.getControl("owner");
        ownerEdit.addBeforeF7SelectListener(this);

        addItemClickListeners("tbmain");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        DynamicObject calOrg;
        DynamicObject costAccount;
        if (COSTACCOUNT.equals(sourceID)) {
            calOrg = (DynamicObject)this.getModel().getValue("calorg");
            // Without a calorg, no filter is set and the cost-account list opens unfiltered.
            if (calOrg != null) {
                QFilter qf = new QFilter("calorg.id", "=", calOrg.getPkValue());
                showParameter.getListFilterParameter().setFilter(qf);
            }
        } else if (BILLTYPE.equals(sourceID)) {
            Object biztype = this.getModel().getValue(BIZTYPE);
            // The local named warehouse actually holds the common setting object; its in and out
            // bill type collections supply the allowed bill type numbers.
            DynamicObject warehouse = CommonSettingHelper.getSettingObj();
            Set<String> calBillTypeIds = new HashSet();
            DynamicObjectCollection locationCol;
            Iterator billTypeIter;
            DynamicObject calInBillType;
            if ("A".equals(biztype)) {
                locationCol = warehouse.getDynamicObjectCollection("calinbilltypes");
                // An empty configured collection throws, so a bill type cannot be picked until the
                // in or out types are set up.
                if (locationCol.size() < 1) {
                    throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据",
                            "CollEditPlugin_1", "macc-sca-form"));
                }

                billTypeIter = locationCol.iterator();
                while(billTypeIter.hasNext()) {
                    calInBillType = (DynamicObject)billTypeIter.next();
                    // Entries with a null fbasedataid are skipped. If every entry is null, the
                    // filter becomes number in an empty set.
                    if (calInBillType.getDynamicObject("fbasedataid") != null) {
                        calBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
            } else {
                locationCol = warehouse.getDynamicObjectCollection("caloutbilltypes");
                if (locationCol.size() < 1) {
                    throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据",
                            "CollEditPlugin_2", "macc-sca-form"));
                }

                billTypeIter = locationCol.iterator();
                while(billTypeIter.hasNext()) {
                    calInBillType = (DynamicObject)billTypeIter.next();
                    if (calInBillType.getDynamicObject("fbasedataid") != null) {
                        calBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
            }

            QFilter qf = new QFilter("number", "in", calBillTypeIds);
            showParameter.getListFilterParameter().setFilter(qf);
        } else {
            int rowIndex;
            DynamicObject warehouse;
            if (WAREHOUSE.equals(sourceID)) {
                rowIndex = event.getRow();
                warehouse = (DynamicObject)this.getModel().getValue(STORAGEORGUNIT, rowIndex);
                // With no storage org on the row, the filter keeps the single fixed id in this
                // array. Otherwise it uses every warehouse id that SCMHelper returns for the org's
                // number.
                Long[] ownerIds = new Long[]{688888L};
                if (null != warehouse){
                    ownerIds = SCMHelper.getAllWarehouseIDs(warehouse.getString("number"));
                }

                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ownerIds));
            } else if (LOCATION.equals(sourceID)) {
                rowIndex = event.getRow();
                warehouse = (DynamicObject)this.getModel().getValue(WAREHOUSE, rowIndex);
                List<Long> ids = new ArrayList();
                ids.add(688888L);
                if (warehouse != null) {
                    // Location ids come from the location.id of each row in the warehouse's
                    // entryentity collection. An empty collection yields an empty list, which
                    // replaces the fixed single id.
                    DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection(ENTRY);
                    ids = getLoactionIds(locationCol);
                }

                QFilter qf = new QFilter("id", "in", ids);
                showParameter.getListFilterParameter().setFilter(qf);
            } else if (STORAGEORGUNIT.equals(sourceID)) {
                // The local named costAccount holds calorg here. With no calorg, the list stays
                // empty and the filter becomes id in an empty list.
                costAccount = (DynamicObject)this.getModel().getValue("calorg");
                List<Long> storageOrgIdList = new ArrayList();
                if (null != costAccount) {
                    storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(costAccount.getLong("id"));
                }

                QFilter qf1 = new QFilter("id", "in", storageOrgIdList);
                showParameter.getListFilterParameter().setFilter(qf1);
            } else if (MATERIAL.equals(sourceID)) {
                // The material lookup gets no filter and only requires a storage org. Unlike the
                // warehouse branch, it reads the value without a row index.
                costAccount = (DynamicObject)this.getModel().getValue(STORAGEORGUNIT);
                if (costAccount == null) {
                    throw new KDBizException(ResManager.loadKDString("请录入库存组织。", "CollEditPlugin_3", "fi-cal-formplugin"));
                }
            } else if ("owner".equals(sourceID)) {
                // The owner lookup needs a cost account first and is restricted to the owners
                // AccountingSysHelper returns for that account.
                costAccount = (DynamicObject)this.getModel().getValue("costaccount");
                if (costAccount == null) {
                    throw new KDBizException(ResManager.loadKDString("请录入成本账簿。", "CollEditPlugin_4", "fi-cal-formplugin"));
                }

                Long costAccountId = costAccount.getLong("id");
                Long[] ownerIds = AccountingSysHelper.getOwners(costAccountId);
                QFilter qf = new QFilter("id", "in", ownerIds);
                showParameter.getListFilterParameter().setFilter(qf);
            } else if ("invtype".equals(sourceID)) {
                // Only inventory types with isforwardamount true and enable "1" are listed.
                QFilter qFilter = new QFilter("isforwardamount", "=", true);
                qFilter.and("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }

    }

    /**
     * 获取货位集合
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List<Long> ids = new ArrayList();
        if (locationCol != null && locationCol.size() != 0) {
            Iterator locIter = locationCol.iterator();
            while (locIter.hasNext()) {
                DynamicObject locDym = (DynamicObject)locIter.next();
                ids.add(locDym.getLong("location.id"));
            }
            return ids;
        } else {
            return ids;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if (COSTACCOUNT.equals(propertyName)) {
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
            Object currecy = null;
            boolean isopenlocation = false;
            if (costaccount != null) {
                Object accountID = costaccount.getPkValue();
                // Currency and the cost-element flag both come from the account's calc policy.
                // Clearing the account clears currency and hides the sub-entry grid.
                DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.id,calpolicy.calbycostelement", new QFilter[]{new QFilter("id", "=", accountID)});
                currecy = rs.get("calpolicy.currency.id");
                // The local isopenlocation actually holds calpolicy.calbycostelement and drives
                // sub-entry visibility.
                isopenlocation = rs.getBoolean("calpolicy.calbycostelement");
            }

            // Setting currency inside beginInit and endInit keeps it from firing another
            // propertyChanged.
            this.getModel().beginInit();
            this.getModel().setValue("currency", currecy);
            this.getModel().endInit();
            this.getView().updateView(ENTRY);
            this.getView().updateView("currency");
            this.getView().setVisible(isopenlocation, new String[]{"subentryentity"});
            this.getView().updateView("subentryentity");
        } else {
            int rowIndex;
            DynamicObject materialInfo;
            if (BIZTYPE.equals(propertyName)) {
                this.setBillType(true);
            } else if (MATERIAL.equals(propertyName)) {
                // Uses the row of the first item in the change set.
                rowIndex = e.getChangeSet()[0].getRowIndex();
                materialInfo = (DynamicObject)this.getModel().getValue(MATERIAL, rowIndex);
                if (materialInfo != null) {
                    DynamicObject storageorgunit = (DynamicObject)this.getModel().getValue(STORAGEORGUNIT, rowIndex);
                    if (storageorgunit == null) {
                        throw new KDBizException(ResManager.loadKDString("请录入库存组织。", "CollEditPlugin_3", "fi-cal-formplugin"));
                    }

                    //物料与库存组织下的库存信息关联
                    QFilter qFilter = new QFilter("masterid", "=", materialInfo.getPkValue());
                    // The material must have inventory info in the row's storage org. Only the
                    // first record's enablelot is used, with no private-over-public preference as
                    // in setRowEnable.
                    DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", storageorgunit.getLong("id"), qFilter, "id,enablelot");
                    boolean isuseauxpty = materialInfo.getBoolean("isuseauxpty");
                    boolean enablelot = false;
                    if (stockMaterialInfos != null && stockMaterialInfos.size() > 0) {
                        enablelot = ((DynamicObject)stockMaterialInfos.get(0)).getBoolean("enablelot");
                    } else {
                        // The material is cleared and the row refreshed before throwing, so the
                        // grid shows the field empty rather than the rejected value.
                        this.getModel().setValue(MATERIAL, (Object)null, rowIndex);
                        this.getView().updateView(MATERIAL, rowIndex);
                        throw new KDBizException(ResManager.loadKDString("请先维护该物料在相应库存组织下的物料库存策略。",
                                "CollEditPlugin_5", "macc-sca-form"));
                    }

                    // Copies the material's base unit, then enables assist and lot to match the
                    // material. A value in a field that becomes disabled is cleared so no stale
                    // assist or lot stays on the row.
                    DynamicObject baseunit = materialInfo.getDynamicObject(BASEUNIT);
                    this.getModel().beginInit();
                    this.getModel().setValue(BASEUNIT, baseunit.get("id"), rowIndex);
                    this.getView().setEnable(isuseauxpty, rowIndex, new String[]{"assist"});
                    this.getView().setEnable(enablelot, rowIndex, new String[]{LOT});
                    if (!isuseauxpty) {
                        this.getModel().setValue("assist", (Object)null, rowIndex);
                    }

                    if (!enablelot) {
                        this.getModel().setValue(LOT, (Object)null, rowIndex);
                    }

                    this.getView().updateView(LOT, rowIndex);
                    this.getView().updateView("assist", rowIndex);
                    this.getView().updateView(BASEUNIT, rowIndex);
                    this.getModel().endInit();
                }

            } else if (WAREHOUSE.equals(propertyName)) {
                rowIndex = e.getChangeSet()[0].getRowIndex();
                materialInfo = (DynamicObject)this.getModel().getValue(WAREHOUSE, rowIndex);
                if (materialInfo != null) {
                    // The location flag is read straight from the selected warehouse object, with
                    // no query; clearing the warehouse leaves the location as it is.
                    boolean isopenlocation = materialInfo.getBoolean("isopenlocation");
                    this.getModel().beginInit();
                    this.getView().setEnable(isopenlocation, rowIndex, new String[]{LOCATION});
                    if (!isopenlocation) {
                        this.getModel().setValue(LOCATION, (Object)null, rowIndex);
                    }

                    this.getView().updateView(LOCATION, rowIndex);
                    this.getModel().endInit();
                }

            } else if ("createtype".equals(propertyName)) {
                String createType = (String)this.getModel().getValue("createtype");
                // Any of the letters M, G, H, K, P, Q, R, S or T gives difftype "A", and anything
                // else, including empty, gives "B"; for example, "G" gives "A" and "O" gives "B".
                if (StringUtils.isNotEmpty(createType) && (createType.equals("M") || createType.equals("G") || createType.equals("H") || createType.equals("K") || createType.equals("P") || createType.equals("Q") || createType.equals("R") || createType.equals("S") || createType.equals("T"))) {
                    this.getModel().setValue("difftype", "A");
                } else {
                    this.getModel().setValue("difftype", "B");
                }

            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        Iterator entryIter = this.getModel().getEntryEntity(ENTRY).iterator();

        while(entryIter.hasNext()) {
            DynamicObject entry = (DynamicObject)entryIter.next();
            entry.getDynamicObjectCollection("subentryentity").clear();
        }

    }
}
