/*
 * Drives an allocation-standard bill form: it takes the accounting organization from the caller,
 * narrows each lookup (F7) list by the chosen organization, cost center, material or app number,
 * and keeps each allocentry row's editable fields consistent with its material and material group.
 * Row rules are applied by changeFileEnableStatus after binding, after a new entry and after a
 * material group change; a material change applies similar rules inline and also clears the values
 * that depend on the material. The page cache carries the bill number from binding to save, and
 * the current cost center id from isMaterialSelect to getMaterialFilter, so that filter depends on
 * isMaterialSelect having run first. Import cancels a row that names a production organization
 * when its accounting organization does not enable multi-factory.
 */
package kd.macc.sca.formplugin.feealloc;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.FillBatchHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @描述 制造费用-手动分摊-分配标准插件
 */

public class MatAllocStdEditPlugin extends AbstractBillPlugIn {
    /**
     * Key used both for the custom show parameter passed by the caller and for the header field
     * that holds the accounting organization.
     */
    private static final String ACCTORG = "org";//核算组织
    /**
     * Toolbar item key handled in itemClick.
     */
    public static final String BATCHFILL = "batchfillentry";// 明细分录批量填充

    /**
     * Runs before data is bound, so the organization passed by the caller is in the model before
     * the view shows it; the effective and expiry dates are disabled whatever the data holds.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter is cast to String, so the caller must pass the organization as a string
        // value.
        String acctOrg = (String) formShowParameter.getCustomParam(ACCTORG);
        if (acctOrg != null) {
            getModel().setValue(ACCTORG, acctOrg);
        }
        //锁定生效日期和失效日期
        this.getView().setEnable(false, "effectdate");
        this.getView().setEnable(false, "expdate");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String billno = this.getModel().getDataEntity().getString("billno");
        this.getPageCache().put("billno", billno);
        // The organization id is read as a long and passed back through String into Long.parseLong
        // for the multi-factory check.
        Object org = this.getModel().getDataEntity().getLong("org.id");
        if (org != null && OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(org)))) {
            getView().setEnable(Boolean.valueOf(true), new String[]{"manuorg"});
            getView().setVisible(Boolean.valueOf(true), new String[]{"manuorg"});
        } else {
            getView().setEnable(Boolean.valueOf(false), new String[]{"manuorg"});
            getView().setVisible(Boolean.valueOf(false), new String[]{"manuorg"});
        }

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("allocentry");
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return;
        }
        // Each row's enable and must-input state is derived from that row's own material and
        // material group.
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject row = (DynamicObject) entryentity.get(i);
            DynamicObject material = row.getDynamicObject("bmaterial");
            DynamicObject materialgroup = row.getDynamicObject("materialgroup");
            changeFileEnableStatus(i, material, materialgroup);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The app id of the show parameter is stored in appnum, which the cost driver lookup
        // filters on and which import overwrites.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String appId = fsp.getAppId();
        this.getModel().setValue("appnum", appId);
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires the toolbar click listener and the lookup filters; most lookups need the
        // accounting organization and are cancelled with a tip when it is empty.
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        BasedataEdit costcenter = this.getControl("costcenter");
        BasedataEdit material = this.getControl("material");
        BasedataEdit costdriver = this.getControl("costdriver");

        BasedataEdit manuorg = this.getControl("manuorg");
        // Production organization lookup: only organizations the user has permission for under the
        // accounting organization, minus the one already selected. Example: permitted ids [10, 20,
        // 30] with 20 selected gives the filter id in [10, 30].
        manuorg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                // 获取当前核算组织下用户有权限的生产组织
                List<Long> manuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) createorg.getPkValue(), this.getBillEntityId());
                DynamicObject nowOrg = (DynamicObject) this.getModel().getValue("manuorg");

                if (!ObjectUtils.isEmpty(nowOrg) && !CollectionUtils.isEmpty(manuOrgs)) {
                    // The cast to Long makes this call List.remove(Object), removing the id value
                    // instead of treating it as an index.
                    manuOrgs.remove((Long) nowOrg.getPkValue());
                }
                qFilters.add(new QFilter("id", "in", manuOrgs));
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MatAllocStdEditPlugin_0", "macc-sca-form"));
            evt.setCancel(true);
        });

        //        会计主体过滤下属为成本中心的成本中心
        costcenter.addBeforeF7SelectListener((evt) -> {
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            if (createorg != null) {
                qFilters.add(new QFilter("accountorg", "=", createorg.getPkValue()));
                qFilters.add(new QFilter("orgduty", "=", 4L));
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MatAllocStdEditPlugin_0", "macc-sca-form"));
            evt.setCancel(true);
        });

        // The material control is checked for null before a listener is attached to it.
        if (material != null) {
            material.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                    // isMaterialSelect also stores the current row's cost center id in the page
                    // cache, which getMaterialFilter reads next.
                    boolean canSelect = MatAllocStdEditPlugin.this.isMaterialSelect();
                    if (!canSelect) {
                        MatAllocStdEditPlugin.this.getView().showErrorNotification(ResManager.loadKDString("请选择分配标准分录中成本中心不为空的一条分录。", "MatAllocStdEditPlugin_1", "macc-sca-form"));
                        // Cancelling does not return, so the filter setup below still runs on the
                        // event.
                        beforeF7SelectEvent.setCancel(true);
                    }
                    // Limits the list to materials of cost objects under the cached cost center,
                    // excluding materials already on productsubentry.
                    QFilter[] filters = MatAllocStdEditPlugin.this.getMaterialFilter();
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    formShowParameter.setCustomParam("isShowAllNoOrg", "true");
                    ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    qFilters.addAll(Arrays.asList(filters));
                }
            });
        }

        costdriver.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Cost driver lookup: only drivers whose appnum equals the appnum stored on this
                // bill.
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // 过滤应用
                QFilter appnumFilter = new QFilter("appnum", "=", MatAllocStdEditPlugin.this.getAppnum());
                listShowParameter.getListFilterParameter().getQFilters().add(appnumFilter);
            }

        });
        //物料按核算组织过滤
        BasedataEdit bmaterial = this.getControl("bmaterial");
        // Material lookup uses the platform's base data filter for bd_material under the
        // accounting organization id.
        bmaterial.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();

            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", createorg.getLong("id"));
                qFilters.add(qfMat);
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MatAllocStdEditPlugin_0", "macc-sca-form"));
            evt.setCancel(true);
        });
        BasedataEdit matversion = this.getControl("matversion");
        // Material version lookup works per row: it uses the event's row index to read that row's
        // material and lists only versions of it.
        matversion.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            int row = evt.getRow();
            DynamicObject materialDy = (DynamicObject) this.getModel().getValue("bmaterial", row);
            if (materialDy != null) {
                //物料版本的过滤
                qFilters.add(new QFilter("material", "=", materialDy.getPkValue()));
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("请选择填写物料编码。", "MatAllocStdEditPlugin_2", "macc-sca-form"));
            evt.setCancel(true);

        });
        //         基础资料--物料分组
        BasedataEdit materialgroup = this.getControl("materialgroup");
        // Material group lookup asks the bd service getGroupByOrgs for the groups of bd_material
        // visible to the accounting organization and adds the returned QFilter unchanged.
        materialgroup.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if(createorg!=null){
                List<Long> orgList=new ArrayList<>();
                orgList.add(createorg.getLong("id"));
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                        "IMasterDataStandardService", "getGroupByOrgs",
                        new Object[]{"bd_material", orgList, null, true});
                qFilters.add(serviceResponse);
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MatAllocStdEditPlugin_0", "macc-sca-form"));
            evt.setCancel(true);

        });
    }


    /**
     * Returns the bill's entity name, passed as the permission scope when production organizations
     * are looked up; it is protected so a subclass can override it.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }


    /**
     * Collects the ids already chosen in column f7Key across allocentry rows and excludes them
     * from a lookup. Example: rows holding ids 5, 5 and 7 give the filter id not in {5, 7};
     * nothing is added when there are no rows or no filled values.
     */
    private void setF7QFilter(List<QFilter> qFilters, String f7Key) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("allocentry");
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return;
        }
        Set<Long> existsSet = new HashSet<>(8);
        entryentity.forEach((r) -> {
            DynamicObject matDyn = r.getDynamicObject(f7Key);
            if (matDyn != null) {
                existsSet.add(matDyn.getLong("id"));
            }
        });
        //物料不能重复，产品不能重复   分别过滤
        if (existsSet.size() >= 1) {
            qFilters.add(new QFilter("id", "not in", existsSet));
        }
    }

    /**
     * The batch-fill item hands allocentry and its costdriver column to FillBatchHelper.batchFill;
     * other item keys fall through without action.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            //明细分录批量填充
            case BATCHFILL:
                FillBatchHelper.batchFill(this.getView(), "allocentry", new String[]{"costdriver"});
                break;
        }
    }


    /**
     * import
     *
     * @param e
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Every imported row gets the current app number, and the organization and production
        // organization numbers are read from the JSON objects in the source row when present.
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));

        String orgNumber = sourceData.get("org") == null ? null : ((JSONObject) sourceData.get("org")).getString("number");
        String manuOrgNumber = sourceData.get("manuorg") == null ? null : ((JSONObject) sourceData.get("manuorg")).getString("number");

        // The organization is looked up by number; when none is found, the multi-factory check
        // below is skipped and the row is not cancelled here.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{new QFilter("number", "=", orgNumber)});

        String msg = null;
        // Example: an organization without multi-factory and a production organization number
        // given cancels the row with the message; the same organization with an empty production
        // organization number imports normally.
        if (org != null && !OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
            if (!CadEmptyUtils.isEmpty(manuOrgNumber)) {
                msg = ResManager.loadKDString("当前核算组织未启用多工厂，生产组织不可录。", "MatAllocStdEditPlugin_3", "macc-sca-form");
                e.setCancel(true);
                e.setCancelMessage(msg);
            }
        }
    }

    /**
     * On save, an empty bill number is replaced with the number cached in afterBindData, so a
     * number cleared in the form is restored before saving.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_save":
                Object billno = this.getModel().getValue("billno");
                if (billno == null || CadEmptyUtils.isEmpty(billno.toString())) {
                    this.getModel().setValue("billno", this.getPageCache().get("billno"));
                    return;
                }
        }
    }

    /**
     * Builds two filters for the material lookup. The cost center id comes from the page cache,
     * and 0 is used when none is cached; ids holds the material of each cost object under it, and
     * existIds holds the materials already on productsubentry rows. Example: cost objects with
     * materials [1, 2, 3] and productsubentry holding 2 give id in [1, 2, 3] and id not in [2].
     */
    private QFilter[] getMaterialFilter() {
        String costcentid = (String) this.getPageCache().get("currentcostcentid");
        DynamicObjectCollection products = QueryServiceHelper.query("cad_costobject", "material", new QFilter[]{new QFilter("costcenter", "=", CadEmptyUtils.isEmpty(costcentid) ? 0L : Long.parseLong(costcentid))});
        List<Object> ids = new ArrayList<>();
        List<Object> existIds = new ArrayList<>();
        products.forEach((e) -> ids.add(e.get("material")));

        int entryRowCount = this.getModel().getEntryRowCount("productsubentry");
        for (int row = 0; row < entryRowCount; row++) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", row);
            if (material != null) {
                existIds.add(material.getPkValue());
            }
        }
        QFilter idFilter = new QFilter("id", "in", ids);

        QFilter existFilter = new QFilter("id", "not in", existIds);
        return new QFilter[]{idFilter, existFilter};
    }

    /**
     * Reads the cost center on the current allocentry row; returns false when it is empty,
     * otherwise caches its id as a side effect for getMaterialFilter.
     */
    private boolean isMaterialSelect() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("allocentry");
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", currentRowIndex);
        if (costcenter == null) {
            return false;
        } else {
            this.getPageCache().put("currentcostcentid", costcenter.getString("id"));
            return true;
        }
    }

    /**
     * Reads the app number stored on the bill by afterCreateNewData.
     */
    private String getAppnum() {
        return (String) this.getModel().getValue("appnum");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Audit and unaudit refresh the view; a new entry gets the row rules applied to the
        // current allocentry row, and a negative index means no current row, so nothing is done.
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "audit":
            case "unaudit":
                this.getView().invokeOperation("refresh");
                break;
            case "newentry":
                int i = getModel().getEntryCurrentRowIndex("allocentry");
                if (i < 0) {
                    return;
                }
                DynamicObject material = (DynamicObject) getModel().getValue("bmaterial", i);
                DynamicObject materialgroup = (DynamicObject) getModel().getValue("materialgroup", i);
                changeFileEnableStatus(i, material, materialgroup);
                break;

            default:
                break;
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the new value and row index come from
        // that single change.
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            // Changing the cost center deletes all productsubentry rows, since their materials
            // were chosen from the previous cost center's cost objects.
            case "costcenter":
                DynamicObjectCollection productsubentry = getModel().getEntryEntity("productsubentry");
                if (productsubentry.size() > 0) {
                    getModel().deleteEntryData("productsubentry");
                }
                break;
            // For a new material the group is locked, material version becomes editable and
            // required only when the material enables versions, and the auxiliary property only
            // when the material uses auxiliary properties and has at least one price-affecting
            // entry; clearing the material reverses this.
            case "bmaterial":
//            物料值改变时,动态设置相应字段
                FlexEdit auxpty = (FlexEdit) this.getControl("auxpty");
                BasedataEdit matversion = (BasedataEdit) this.getControl("matversion");
                Boolean flag = false;
                Boolean isenablematerialversion = false;
                if (newValue != null) {
//            影响价格的辅助属性  getBoolean("isuseauxpty")判断是否启用辅助属性   getBoolean("isaffectprice")是否影响价格
                    DynamicObject materialData = (DynamicObject) newValue;
//                    判断是否启用物料版本
                    getView().setEnable(Boolean.FALSE,rowIndex,new String[]{"materialgroup"});
                    isenablematerialversion = materialData.getBoolean("isenablematerialversion");
//                    isuseauxpty  启用辅助属性
//                    isaffectprice  影响价格
                    Boolean isuseauxpty = materialData.getBoolean("isuseauxpty");
                    List<DynamicObject> collect = materialData.getDynamicObjectCollection("auxptyentry")
                            .stream().filter(o -> o.getBoolean("isaffectprice")).collect(Collectors.toList());
                    flag = !CollectionUtils.isEmpty(collect) && isuseauxpty;
                }else{
                    getView().setEnable(Boolean.TRUE,rowIndex,new String[]{"materialgroup"});
                }
//              清空物料版本

                getModel().setValue("matversion", null, rowIndex);
//              设置auxpty值为null
                getModel().setValue("auxpty", null, rowIndex);
//              设置是否可以编辑
                getView().setEnable(flag, rowIndex, new String[]{"auxpty"});
//              设置是否为必填
                auxpty.setMustInput(flag);
                // setMustInput takes no row index, so it sets the required flag on the field
                // control itself, while setEnable acts on this row only.
                matversion.setMustInput(isenablematerialversion);
                getView().setEnable(isenablematerialversion, rowIndex, new String[]{"matversion"});
                break;
            // A material group locks the material on this row, and clearing it unlocks it; the
            // loop then reapplies the row rules to every row, so the control-level required flags
            // end up matching the last row's material.
            case "materialgroup":
                if(newValue!=null){
                    getView().setEnable(Boolean.FALSE,rowIndex,new String[]{"bmaterial"});
                }else{
                    getView().setEnable(Boolean.TRUE,rowIndex,new String[]{"bmaterial"});
                }
                int count = getModel().getEntryRowCount("allocentry");
                for(int i=0;i<count;i++){
                    DynamicObject material = (DynamicObject) getModel().getValue("bmaterial", i);
                    DynamicObject materialgroup = (DynamicObject) getModel().getValue("materialgroup", i);
                    changeFileEnableStatus(i, material, materialgroup);
                }

                break;
        }
    }
    /*
       修改字段的是否enable （list）
     */
    private void changeFileEnableStatus(int i, DynamicObject material, DynamicObject materialgroup) {
        //        设置物料版本字段锁定
//        设置auxpty的mustInput
        Boolean isenablematerialversion = false;
        Boolean isuseauxptyFlag = false;
        if (material != null) {
            getView().setEnable(Boolean.FALSE,i,new String[]{"materialgroup"});
//            判断是否启用物料版本
            isenablematerialversion = material.getBoolean("isenablematerialversion");
//            获取物料上存在的影响价格的辅助属性的集合
            List collect = material.getDynamicObjectCollection("auxptyentry").stream().filter(o -> o.getBoolean("isaffectprice")).collect(Collectors.toList());
            Boolean isuseauxpty = material.getBoolean("isuseauxpty");
            // Both conditions must hold: auxiliary properties in use and at least one entry that
            // affects price.
            isuseauxptyFlag = isuseauxpty && !CollectionUtils.isEmpty(collect);

        }else{
            getView().setEnable(Boolean.TRUE,i,new String[]{"materialgroup"});
        }
//       设置物料版本是否可编辑及必录
        getView().setEnable(isenablematerialversion, i, new String[]{"matversion"});
        BasedataEdit matversion = (BasedataEdit) this.getControl("matversion");
        // The required flag is set on the control, not on row i, so it follows the row handled
        // last.
        matversion.setMustInput(isenablematerialversion);
//        如果物料存在影响价格的辅助属性且启用了辅助属性,则设置辅助属性可编辑且必录
        getView().setEnable(isuseauxptyFlag, i, new String[]{"auxpty"});
        FlexEdit auxpty = (FlexEdit) this.getControl("auxpty");
        auxpty.setMustInput(isuseauxptyFlag);
//        选了物料分组时锁定物料
        if(materialgroup!=null){
            getView().setEnable(Boolean.FALSE,i,new String[]{"bmaterial"});
        }else {
            getView().setEnable(Boolean.TRUE,i,new String[]{"bmaterial"});
        }
    }


}
