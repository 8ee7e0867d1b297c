/*
 * Runs the client-side logic of the bill form for fee collection entries. initialize attaches
 * lookup (F7) filters to header and entry fields, and afterBindData fills defaults for new,
 * quick-added or copied bills. propertyChanged chains field edits: org leads to cost account, then
 * period, then business date, and the allocation mode sets required flags and clears entry rows.
 * beforeDoOperation and afterDoOperation guard save, submit, row deletion and unaudit. The header
 * value allocmold (A, B or C) is the state most handlers read: it decides which cost-center duty
 * numbers can be picked, which fields are required and which entry columns are cleared. Unaudit of
 * a bill that already has allocation records goes through a confirm dialog, and its callback runs
 * the unaudit operation itself.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.sca.common.helper.DynamicObjectHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaAllocEnum;
import kd.macc.sca.common.enums.SysParamEnum;

/**
 * Implements BeforeF7SelectListener so this instance can be registered in registerListener as a
 * listener on benefcostcenter. initFilter adds another listener to the same field, and both append
 * their filters to the same lookup filter list.
 */
public class MfgfeeBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Subelement type code passed to getDefaultSubele; together with the "E" prefix it also forms
     * the page-cache key "E004".
     */
    private static final String E004 = "004";

    /**
     * Filters are registered once per form instance. Each listener reads org, cost center and
     * allocation mode from the model when the lookup opens, not when it is registered.
     */
    @Override
    public void initialize() {
        super.initialize();
        initFilter();
    }

    /**
     * Attaches a before-lookup listener to each filtered base-data field. Each listener appends
     * QFilters to the lookup list's filter list returned by getInputQFilters. When a listener
     * needs the header org and it is empty, it adds an id = -1 filter instead of the org filters.
     */
    private void initFilter() {
        BasedataEdit costcenterInput = (BasedataEdit) this.getControl("costcenter");
        costcenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = getInputQFilters(evt);
            if (CadEmptyUtils.isEmpty(org)) {
                // With no org the filter is id = -1, the same value used below when a product
                // group has no materials.
                qFilters.add(new QFilter("id", "=", Long.valueOf(-1L)));
            } else {
                QFilter orgQf = new QFilter("accountorg", "=", org.getLong("id"));
                qFilters.add(orgQf);
                // The helper can return null for this org, bill type and app; in that case no
                // extra cost-center filter is added.
                QFilter costCenterQF = SysParamHelper.getManualSysParamCostCenterQF(org.getLong("id"),
                        "mfgfeebilltype", AppIdHelper.getCurAppNum(this.getView()));
                if(costCenterQF != null)
                    qFilters.add(costCenterQF);
                // getAllocMoldQF narrows cost centers by org duty number according to the header
                // allocation mode, and shows a tip when the mode is empty.
                qFilters.add(getAllocMoldQF());

            }
        });

        BasedataEdit costaccountInput = (BasedataEdit) this.getControl("costaccount");
        costaccountInput.addBeforeF7SelectListener(evt -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = getInputQFilters(evt);
            if (CadEmptyUtils.isEmpty(org)) {
                qFilters.add(new QFilter("id", "=", Long.valueOf(-1L)));
            } else {
                // Only the cost accounts the helper reports as enabled for this org and the form's
                // app id are offered.
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"), this.getView().getFormShowParameter().getAppId());

                qFilters.add(enabledCostAccountIdsFilter);
            }
        });

        BasedataEdit benefcostcenterInput = (BasedataEdit) this.getControl("benefcostcenter");
        benefcostcenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = getInputQFilters(evt);
            if (CadEmptyUtils.isEmpty(org)) {
                qFilters.add(new QFilter("id", "=", Long.valueOf(-1L)));
            } else {
                QFilter qf = new QFilter("accountorg", "=", org.getLong("id"));
                qFilters.add(qf);

            }
        });

        BasedataEdit subelementInput = (BasedataEdit) this.getControl("subelement");
        subelementInput.addBeforeF7SelectListener(evt -> {
            // Uses the current entry row. With no element on that row the lookup stays unfiltered;
            // otherwise only subelements whose type equals the element's type are offered.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("mfgfeebillentry");
            DynamicObject element = (DynamicObject) this.getModel().getValue("element", rowIndex);
            if(element == null)
                return;
            List<QFilter> qFilters = getInputQFilters(evt);
            qFilters.add(new QFilter("type", "=", element.getString("type")));
        });

        // 产品组过滤
        BasedataEdit productGroupInput = (BasedataEdit) this.getControl("productgroup");
        // The product group control is optional on the form, so the listener is attached only when
        // the control exists.
        if (productGroupInput != null){
            productGroupInput.addBeforeF7SelectListener(evt -> {
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                List<QFilter> qFilters = getInputQFilters(evt);
                if (CadEmptyUtils.isEmpty(org)) {
                    qFilters.add(new QFilter("id", "=", Long.valueOf(-1L)));
                } else {
                    qFilters.add(new QFilter("org", "=", org.get("id")));
                }
            });
        }

        // 成本对象过滤
        BasedataEdit costObjectInput = (BasedataEdit) this.getControl("costobject");
        // The cost object lookup depends on the header cost center. Without one, a tip is shown
        // and the lookup is cancelled instead of opening an unfiltered list.
        if (costObjectInput != null){
            costObjectInput.addBeforeF7SelectListener(evt -> {
                List<QFilter> qFilters = getInputQFilters(evt);
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
                if (!CadEmptyUtils.isEmpty(costCenter)) {
                    // 成本中心过滤
                    qFilters.add(new QFilter("costcenter", "=", costCenter.get("id")));

                    // 产品组物料过滤
                    DynamicObject productGroup = dataEntity.getDynamicObject("productgroup");
                    if (productGroup != null) {
                        // Reads the material column of the chosen product group's entry rows; only
                        // cost objects whose material is in that list remain.
                        DynamicObjectCollection productGroupRes = QueryServiceHelper.query("cad_productintogroup",
                                "entryentity.material AS material",
                                new QFilter[]{new QFilter("id", "=", productGroup.getPkValue())});
                        List<Object> fieldList = DynamicObjectHelper.getFieldList(productGroupRes, "material");
                        // A product group with no materials offers no cost objects.
                        if (CadEmptyUtils.isEmpty(fieldList)) {
                            qFilters.add(new QFilter("id", "=", Long.valueOf(-1L)));
                        } else {
                            qFilters.add(new QFilter("material", "in", fieldList));
                        }
                    }
                    // 排除明细中已录入的成本对象
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("mfgfeebillentry");
                    // Cost objects already entered on any entry row are gathered into a set
                    // (duplicates collapse) and excluded, so one cost object is not picked on two
                    // rows.
                    Set<Long> costObjectSet = new HashSet<>();
                    entryEntity.forEach(o -> costObjectSet.add(o.getLong("costobject.id")));
                    if (!CadEmptyUtils.isEmpty(costObjectSet)) {
                        qFilters.add(new QFilter("id", "not in", costObjectSet));
                    }

                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填充成本中心。",
                            "MfgfeeBillEditPlugin_0", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                }
            });
        }

        // 生产组织过滤：仅可选有权限的生产组织
        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        // The production org lookup first needs the header org, then limits choices to production
        // orgs the user holds permission on.
        manuOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // A missing org becomes 0L, so the emptiness check below gets a Long rather than null.
            Long org = this.getModel().getDataEntity().getDynamicObject("org") == null ? 0L
                    : this.getModel().getDataEntity().getDynamicObject("org").getLong("id");
            if (CadEmptyUtils.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "MfgfeeBillEditPlugin_1", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Permission is resolved from the accounting org and this bill's entity key from
            // getBillEntityId.
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, this.getBillEntityId());
            filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        });
    }

    /**
     * Returns the name of the model's entity type, used here as the permission context. The method
     * is protected, so subclasses may override it.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Callers append their filters to the returned list. The cast requires the lookup's show
     * parameter to be a ListShowParameter.
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        return filterParameter.getQFilters();
    }

    /**
     * 新增时根据期间带出业务日期，并初始化表单数据
     */
    @Override
    public void afterBindData(EventObject e) {
        // The business date is derived from the period only when the form opened in ADDNEW status.
        setBizDateInCopy();
        // 分配方式为B、C时，成本中心字段必填
        setMustInputCostCenter();

        // Sets manuorg visibility from the bound org before any user edit.
        changManuorgStatus();

        Long id = (Long)this.getModel().getValue("id");
        // A non-zero id means a stored bill: entry materials are refreshed from cost objects, and
        // the dirty flag is reset so this refresh alone does not count as an edit.
        if (id != null && id != 0) {
            setEntryMaterial();
            this.getModel().setDataChanged(false);
        } else {
            // 列表上快捷新增，数据填充，单据上填充数据
            if (!"copy".equals(this.getView().getFormShowParameter().getCustomParam("operate")))
                initByListData();

            // 填充数据源，并按业务规则处理成本中心
            initFormValue();
            // Reset after initByListData and initFormValue so the values they filled count as
            // defaults, not unsaved changes; initDefaultSubEle runs after the reset.
            this.getModel().setDataChanged(false);

            // 给首行明细赋默认子要素
            initDefaultSubEle(0);
        }
    }

    /**
     * Fills the row's subelement with the default for type E004 only when the row has none, so a
     * value the user chose is never replaced. getDefaultSubele may return null, which leaves the
     * field empty.
     */
    private void initDefaultSubEle(int rowIndex) {
        DynamicObject subelement = (DynamicObject) this.getModel().getValue("subelement", rowIndex);
        if(subelement == null)
            this.getModel().setValue("subelement", getDefaultSubele(E004), rowIndex);
    }


    /**
     * Despite the name, this checks only for ADDNEW status; in any other status the stored
     * business date is kept.
     */
    private void setBizDateInCopy() {
        FormShowParameter fsp = (FormShowParameter) this.getView().getFormShowParameter();
        int statusValue = fsp.getStatusValue();
        if (statusValue == OperationStatus.ADDNEW.getValue()) {
            setBizDate();
        }
    }


    /**
     * Looks up the business app whose number equals the form's app id. The first non-null id is
     * written to both the multi-select mulsrcsys and srcsys. If no app matches, both fields stay
     * as they are.
     */
    private void initFormValue() {
        String appNum = this.getView().getFormShowParameter().getAppId();

        // 填充数据源
        QFilter numberQF = new QFilter("number", "=", appNum);
        DynamicObjectCollection res = QueryServiceHelper.query("bos_devportal_bizapp", "id,number", new QFilter[]{numberQF});
        for (DynamicObject dy :res){
            Object id = dy.get("id");
            if (id != null)
            {
                this.getModel().setValue("mulsrcsys", new String[] {id.toString()});
                this.getModel().setValue("srcsys", id);
                break;
            }
        }

        // 业务规则不是“人工维护”时，清空成本中心
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // srcsys.number is read after srcsys was set above. For any source system other than aca,
        // the cost center is kept only when the system parameter's add type for this org, cost
        // center and bill type is manual; otherwise it is cleared.
        String srcSysNum = dataEntity.getString("srcsys.number");
        if (!"aca".equalsIgnoreCase(srcSysNum)){
            String orgId = dataEntity.getString("org.id");
            String costCenterId = dataEntity.getString("costcenter.id");
            String addWay = SysParamHelper.getScaSysParamAddType(orgId, costCenterId, "mfgfeebilltype", appNum);
            if (!SysParamEnum.COMPTYPE_MANUAL.getValue().equalsIgnoreCase(addWay)) {
                this.getModel().setValue("costcenter", null);
            }
        }
    }

    /**
     * Copies org, cost center, cost account and production org from the custom params passed by
     * the list's quick-add into the model. Each value is set only when present, except manuorg,
     * which is set to null when no param is given.
     */
    private void initByListData() {
        IDataModel model = this.getModel();
        FormShowParameter fsp = (FormShowParameter) this.getView().getFormShowParameter();
        String orgId = (String)fsp.getCustomParam("accountorgId");
        if (!CadEmptyUtils.isEmpty(orgId))
            model.setValue("org", orgId);

        String costCenterId = (String)fsp.getCustomParam("costCenterId");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            model.setValue("costcenter", costCenterId);
            // Derives allocmold from the chosen cost center's org duty.
            initAllocMold(costCenterId);
        }

        String costAccountId = (String)fsp.getCustomParam("costaccountId");
        if (!CadEmptyUtils.isEmpty(costAccountId))
            model.setValue("costaccount", costAccountId);

        String manuorg =(String) fsp.getCustomParam("manuorg");
        if (!CadEmptyUtils.isEmpty(manuorg)) {
            model.setValue("manuorg", manuorg);
        } else{
            model.setValue("manuorg", null);
        }
    }

    /**
     * 通过成本中心设置分配方式
     */
    private void initAllocMold(String costCenterId) {
        DynamicObject costCenter = getModel().getDataEntity().getDynamicObject("costcenter");
        if (CadEmptyUtils.isEmpty(costCenterId))
            return;
        String orgduty = costCenter.getString("orgduty.number");
        String allocMold = "";
        if ("4".equals(orgduty)) {
            allocMold = "C";
        } else if ("5".equals(orgduty)) {
            allocMold = "B";
        } else{
            allocMold = "A";
        }
        getModel().setValue("allocmold", allocMold);
        // Setting allocmold runs the allocmold branch of propertyChanged, which clears costcenter,
        // so the id is written back here.
        getModel().setValue("costcenter", costCenterId);
    }


    /**
     * Dispatches on the changed property name. rowIndex comes from the first change-set entry and
     * is used only by the entry-level cases.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (proName) {
            case "org":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject org = dataEntity.getDynamicObject("org");
                // setCostAccount fills the account only when exactly one matches. setPeriod then
                // needs both org and cost account, so it does nothing until both are set.
                if(org != null)
                    setCostAccount(org.getLong("id"));
                setPeriod();
                // Production org visibility follows the new org's multi-factory setting.
                changManuorgStatus();
                break;
            case "costaccount":
                // 根据成本账户带出币别
                setCurrency();
                // 期间
                setPeriod();
                break;
            case "period":
                // 业务日期取当前日期与期间结束日期中较早者
                setBizDate();
                break;
            case "costcenter":
                // 选择成本中心后，分配方式为"C"时清空明细行上的成本对象
                cleanInputByCostCenter();
                break;
            case "subelement":
                setElement(e);
                break;
            case "element":
                setSubElement(e);
                break;
            // A new mode clears the header cost center and resets its required flag. It then
            // clears entry values the new mode's lookups may no longer offer, and updates whether
            // range is required.
            case "allocmold"://分配方式
                // 点击分配方式后清除成本中心
                getModel().setValue("costcenter", null);
                // 根据分配方式设置成本中心必填
                setMustInputCostCenter();
                // 筛选字段取值变少，清空原明细行的字段值
                cleanInputByAllocMold();
                // 设置范围必填
                setMustInputRange();
                break;
            case "benefcostcenter":
                // 受益成本中心改变后，给当前行赋默认子要素
                initDefaultSubEle(rowIndex);
                break;
            case "costobject":
                setMaterial(rowIndex);
                // 成本对象改变后，给当前行赋默认子要素
                initDefaultSubEle(rowIndex);
                break;
            case "range":
                // Ranges A and C both make cost object required and beneficiary cost center
                // optional, and range B does the reverse. Any other value, including null, leaves
                // the flags unchanged, but rows are still cleared.
                Object newObj = e.getChangeSet()[0].getNewValue();
                if (null != newObj && "A".equals(newObj.toString())) {
                    setRangeMustInput(null);
                } else if (null != newObj && "B".equals(newObj.toString())) {
                    setRangeMustInput(true);
                } else if (null != newObj && "C".equals(newObj.toString())) {
                    setRangeMustInput(false);
                }
                // 清除当前费用范围下已经录入的数据
                clearInputForRange();
                break;
        }
    }

    /**
     * 分配范围发生改变后，清空录入数据
     */
    private void clearInputForRange() {
        int entryRowCount = getModel().getEntryRowCount("mfgfeebillentry");
        for (int index = 0; index < entryRowCount; index++) {
            getModel().setValue("costobject", null, index);
            getModel().setValue("material", null, index);
            getModel().setValue("auxpty", null, index);
            getModel().setValue("benefcostcenter", null, index);
        }
    }

    /**
     * 根据不同的分配方式设置分配范围必填
     * 1.分配方式为A、B： 范围不必填
     * 2.分配方式为C： 范围必填
     */
    private void setMustInputRange() {
        String allocMold = getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold))
            return;

        ComboEdit costCenterBD = (ComboEdit) this.getControl("range");
        switch (allocMold)
        {
            case "A":
                costCenterBD.setMustInput(false);
                break;
            case "B":
                costCenterBD.setMustInput(false);
                break;
            case "C":
                costCenterBD.setMustInput(true);
                break;
            default:
                break;
        }
    }


    /**
     * 设置明细行受益成本中心、成本对象的必录性
     *  @param isMustInput 为空时仅成本对象必录；否则受益成本中心按此值必录，成本对象相反
     */
    private void setRangeMustInput(Boolean isMustInput) {
        BasedataEdit benfCostCenter = (BasedataEdit) this.getControl("benefcostcenter");
        BasedataEdit costObject = (BasedataEdit) this.getControl("costobject");
        if (null == isMustInput)
        {
            benfCostCenter.setMustInput(false);
            costObject.setMustInput(true);
        } else {
            benfCostCenter.setMustInput(isMustInput);
            costObject.setMustInput(!isMustInput);
        }
    }

    /**
     * 选择子要素后，自动搜索要素并自动填充要素
     */
    private void setElement(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            DynamicObject row = changeData.getDataEntity();
            DynamicObject subelement = row.getDynamicObject("subelement");
            if (subelement == null) {
                return;
            }
            
            QFilter subeleIdFilter = new QFilter("subelement", "=", subelement.getLong("id"));
            DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id", new QFilter[]{subeleIdFilter});
            
            if(elementDetail != null) {
                int seq = row.getInt("seq");
                int rowIndex = seq - 1;
                // Setting the element runs setSubElement. Because this element came from a
                // relation with the subelement, the subelement is kept.
                getModel().setValue("element", elementDetail.getLong("element.id"), rowIndex);
            }
        }
    }
    
    /**
     * 选择要素后，清除与该要素无关联的子要素
     */
    private void setSubElement(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            DynamicObject row = changeData.getDataEntity();
            DynamicObject element = row.getDynamicObject("element");
            DynamicObject subelement = row.getDynamicObject("subelement");
            if (element == null || subelement == null) {
                return;
            }
            QFilter eleQF = new QFilter("element", "=", element.getLong("id"));
            QFilter subeleQF = new QFilter("subelement", "=", subelement.getLong("id"));
            boolean existRelation = QueryServiceHelper.exists("cad_elementdetail", new QFilter[]{eleQF, subeleQF});
            if (existRelation) {
                return;
            }
            int rowIndex = getModel().getEntryCurrentRowIndex("mfgfeebillentry");
            getModel().setValue("subelement", null, rowIndex);
        }
    }

    /**
     * 根据会计期间带出业务日期
     */
    private void setBizDate() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject period = dataEntity.getDynamicObject("period");
        if (period == null) {
            this.getModel().setValue("bizdate", null);
            return;
        }
        Date enddate = period.getDate("enddate");
        Date currDate = new Date();
        Date bizDate = currDate.compareTo(enddate) > 0 ? enddate : currDate;
        this.getModel().setValue("bizdate", bizDate);
    }

    /**
     * 根据核算组织以及成本账户，带出当前期间
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (org == null || costaccount == null) {
            return;
        }
        Long orgId = org.getLong("id");
        Long costaccountId = costaccount.getLong("id");
        
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
        if (res != null && res.size() > 0) {
            Long currentperiod = ((DynamicObject)res.get(0)).getLong("currentperiod");
            this.getModel().setValue("period", currentperiod);
        }
    }

    /**
     * 默认带出唯一成本账户
     */
    private void setCostAccount(long orgId) {
        DynamicObjectCollection costaccounts = getCostaccount(orgId);
        if( costaccounts != null && costaccounts.size() != 0 && costaccounts.size() <= 1) {
            DynamicObject costaccount = (DynamicObject) costaccounts.get(0);
            this.getModel().setValue("costaccount", Long.valueOf(costaccount.getLong("id")));
        }
    }
    
    /**
     * Returns the org's cost accounts that have standard cost enabled, ordered by number.
     */
    private DynamicObjectCollection getCostaccount( Long orgId) {
        QFilter accountorgQF = new QFilter("calorg", "=", orgId);
        QFilter enablestdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
        String orderby = "enablestandardcost DESC, number ASC";
        DynamicObjectCollection result = QueryServiceHelper.query("cal_bd_costaccount",
                "id, name", new QFilter[]{accountorgQF, enablestdtQF}, orderby);
        return result;
    }


    /**
     * Only in mode C are entry cost objects cleared, because in that mode they depend on the
     * header cost center.
     */
    private void cleanInputByCostCenter() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String allocMold = dataEntity.getString("allocmold");
        // 分配方式为"C"时，清空表体成本对象
        if ("C".equals(allocMold)) {
            int entryRowCount = getModel().getEntryRowCount("mfgfeebillentry");
            for (int i = 0; i < entryRowCount; i++) {
                getModel().setValue("costobject",null, i);
            }
        }
    }

    /**
     * 根据成本账户带出币别
     */
    private void setCurrency() {
        // Reads the currency of the cost account's calculation policy. Clearing the cost account
        // leaves the current currency in place.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        // 当字段变为空时，不再清空币别
        if (costAccount == null) {
            return;
        }

        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.currency AS currency", new QFilter[]{new QFilter("id", "=", costAccount.get("id"))});
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }


    /**
     * 保存/提交前至少需要一条明细
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        FormShowParameter fsp = (FormShowParameter) this.getView().getFormShowParameter();
        
        switch (operateKey) {
            case "save":
                if (this.getModel().getEntryRowCount("mfgfeebillentry") == 0) {
                    getView().showTipNotification(ResManager.loadKDString("费用归集中至少需要存在一条费用归集分录数据。",
                            "MfgfeeBillEditPlugin_2", "macc-sca-form", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                if(!checkMustInputRange()) {
                    e.setCancel(true);
                    return;
                }
                break;
                
            case "submit":
                if (this.getModel().getEntryRowCount("mfgfeebillentry") == 0) {
                    getView().showTipNotification(ResManager.loadKDString("费用归集中至少需要存在一条费用归集分录数据。",
                            "MfgfeeBillEditPlugin_2", "macc-sca-form", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                if(!checkMustInputRange()) {
                    e.setCancel(true);
                    return;
                }
                break;
                
            case "submitandnew":
                // 提交并新增，填写要素
                setElementBySubEle();
                // 清除多余的空行
                cleanBlankRow();
                break;
                
            case "deleteentry":
                int entryRowCount = this.getModel().getEntryRowCount("mfgfeebillentry");
                if (entryRowCount == 1) {
                    getView().showTipNotification(ResManager.loadKDString("费用归集中至少需要存在一条数据。",
                            "MfgfeeBillEditPlugin_3", "macc-sca-form", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
                
            case "unaudit":
                // false means a confirm was shown, so the operation stops here; the unaudit itself
                // may run later from confirmCallBack.
                boolean noCancel = checkBillAllocRes();
                if(!noCancel) {
                    e.setCancel(true);
                }
                break;
                
            case "searchup":
                searchUpOriginalBill();
                break;
                
            case "new":
                fsp.setCustomParam("operate", "new");
                break;
                
            case "copy":
                fsp.setCustomParam("operate", "copy");
                break;
        }
    }

    /**
     * 分配方式为C时候，必须输入分配范围
     */
    private boolean checkMustInputRange() {
        Object allocMold = this.getView().getModel().getValue("allocmold");
        if (allocMold != null && allocMold.toString().equals("C")) {
            Object allocRange = this.getView().getModel().getValue("range");
            if (allocRange == null || StringUtils.isEmpty(allocRange.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("分配类型为基本生产时，费用分配范围不能为空。",
                        "MfgfeeBillEditPlugin_4", "macc-sca-form", new Object[0]));
                return false;
            }
        }
        return true;
    }
    /**
     * 当分配方式选择C，且存在空行时，自动删除
     */
    private void cleanBlankRow() {
        String allocMold = (String)getModel().getValue("allocmold");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("mfgfeebillentry");
        if ("C".equalsIgnoreCase(allocMold) && entryEntity.size() > 1) {
            List<Integer> rowIndexs = new ArrayList<>();
            // 选取需要删除的行
            for(DynamicObject row : entryEntity){
                DynamicObject costObject = (DynamicObject)row.get("costobject");
                if (costObject == null) {
                    rowIndexs.add(row.getInt("seq") - 1);
                }
            }

            // 删除空行
            if (!CadEmptyUtils.isEmpty(rowIndexs)) {
                // 如果所有行为空，则留一行
                if (rowIndexs.size() == entryEntity.size()) {
                    rowIndexs.remove(0);
                }

                int[] blankRowIndexs =  new int[rowIndexs.size()];
                for(int i = 0; i < blankRowIndexs.length; i++){
                    blankRowIndexs[i] = rowIndexs.get(i);
                }
                this.getModel().deleteEntryRows("mfgfeebillentry", blankRowIndexs);
            }
        }
    }


    /**
     * 反审核时，已审核单据若已存在分配结果，则提示确认
     * @return  true 不提示； false提示
     */
    private boolean checkBillAllocRes() {
        String billStatus = (String)getModel().getValue("billstatus");
        if (!"C".equals(billStatus)) {
            return true;
        }
        Long billId = (Long)getModel().getValue("id");
        QFilter srcbillidQF = new QFilter("srcbillid", "=", billId);
        QFilter allocstatusQF = new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());


        QFilter[] qf = new QFilter[]{srcbillidQF, allocstatusQF};

        // 判断是否已经被分配
        boolean isAlloc = QueryServiceHelper.exists("sca_mfgfeealloccc", qf)
                || QueryServiceHelper.exists("sca_mfgfeeallocco", qf);

        // 未被分配，不提示
        if (!isAlloc) {
            return true;
        }

        Set<Object> allocBillNos = getAllocBillNo(qf);

        // 进行拼接

        StringBuilder showTip = new StringBuilder();
        // Each bill number gets its own line ahead of the final question; the cast assumes billno
        // values are Strings.
        for(Object allocBillNo : allocBillNos) {
            String billno = (String) allocBillNo;
            String msg = String.format(ResManager.loadKDString("%s: 已经进行了费用分配",
                    "MfgfeeBillEditPlugin_5", "macc-sca-form", new Object[0]), billno);
            showTip.append(msg);
            showTip.append("\r\n");
        }

        showTip.append(ResManager.loadKDString("反审核后会删除分配结果，请确认是否继续进行反审核操作。",
                "MfgfeeBillEditPlugin_6", "macc-sca-form", new Object[0]));
        this.getView().showConfirm(showTip.toString(), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete", this));
        return false;
    }

    // 查询存在分配关系的单据编号（去重后）
    private Set<Object> getAllocBillNo(QFilter[] qf) {
        // 集合1：成本中心分配单
        DynamicObjectCollection ccBills = QueryServiceHelper.query("sca_mfgfeealloccc",
                "billno", qf);
        Set<Object> ccBillNos = DynamicObjectHelper.getFieldSet(ccBills, "billno");
        // 集合2：生产对象费用分配单
        DynamicObjectCollection coBills = QueryServiceHelper.query("sca_mfgfeeallocco",
                "billno", qf);
        Set<Object> coBillNos = DynamicObjectHelper.getFieldSet(coBills, "billno");

        ccBillNos.addAll(coBillNos);

        return ccBillNos;
    }

    /**
     * 解析来源单据id，并新窗口打开列表
     */
    private void searchUpOriginalBill() {
        String srcBillId = this.getModel().getDataEntity().getString("srcbillid");
        if(CadEmptyUtils.isEmpty(srcBillId)) {
            this.getView().showTipNotification(ResManager.loadKDString("该制造费用归集没有来源单据。",
                    "MfgfeeBillEditPlugin_7", "macc-sca-form", new Object[0]));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("gl_voucher");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        // 切割来源单据id
        String[] pkidArr = srcBillId.split("@");
        for(String pkid : pkidArr) {
            showParameter.addLinkQueryPkId(Long.valueOf(pkid));
        }
        showParameter.getCustomParams().put("org", "");
        showParameter.getCustomParams().put("booktype", "");
        this.getView().showForm(showParameter);
    }

    /**
     * 提交并新增时，根据子要素填写要素
     */
    private void setElementBySubEle() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("mfgfeebillentry");
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        for (DynamicObject entry : entryEntity) {
            int rowIndex = entry.getInt("seq") - 1;
            DynamicObject element = entry.getDynamicObject("element");
            DynamicObject subelement = entry.getDynamicObject("subelement");
            if (subelement != null && element == null) {
                QFilter subeleIdQF = new QFilter("subelement", "=", subelement.getLong("id"));
                DynamicObject relation = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[] {subeleIdQF});
                if (relation != null) {
                    this.getModel().setValue("element", Long.valueOf(relation.getLong("element")), rowIndex);
                }
            }
        }
    }
    /**
     * 获取对话框操作结果，确认后执行反审核
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "delete":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    unaudit();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                }
                break;
        }
    }

    /**
     * 执行反审核操作
     */
    private void unaudit() {
        Long billId = (Long)this.getModel().getValue("id");
        OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "sca_mfgfeebill",
                new Object[] { billId }, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getModel().setValue("billstatus", "A");
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。",
                    "MfgfeeBillEditPlugin_8", "macc-sca-form", new Object[0]));
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // After a new entry row is added, its default subelement is filled.
            case "newentry":
                // 新增明细：明细行字段【明细要素】赋默认值
                newRowDefSubEle();
                break;
        }
    }

    /**
     * Writes the default subelement to the last row unconditionally, unlike initDefaultSubEle,
     * which fills only an empty row.
     */
    private void newRowDefSubEle() {
        int entryRowCount = this.getModel().getEntryRowCount("mfgfeebillentry");
        if(entryRowCount <= 0) {
            return;
        }
        this.getModel().setValue("subelement", getDefaultSubele(E004), entryRowCount-1);
    }


    /**
     * Returns the id of the first enabled default subelement of the given type and caches it under
     * "E" + type. A cache hit returns the cached String, while a fresh query returns a Long. When
     * none exists the result is null, nothing is cached, and the next call queries again.
     */
    private Object getDefaultSubele(String type) {
        if (!CadEmptyUtils.isEmpty(this.getPageCache().get("E" + type)))
            return this.getPageCache().get("E" + type);

        QFilter typeQF = new QFilter("type", "=", type);
        QFilter defaultQF = new QFilter("defaultvalue", "=", Boolean.TRUE);
        QFilter enableQF = new QFilter("enable", "=", Boolean.TRUE);

        DynamicObjectCollection defaultSubele =
                QueryServiceHelper.query("cad_subelement", "id", new QFilter[] {typeQF, defaultQF, enableQF});
        if(defaultSubele != null && defaultSubele.size() > 0) {
            Long id = ((DynamicObject)defaultSubele.get(0)).getLong("id");
            this.getPageCache().put("E" + type, id.toString());
            return id;
        }

        return null;
    }


    /**
     * 根据成本对象刷新各明细行的物料与辅助属性
     */
    private void setEntryMaterial() {
        int entryRowCount = this.getModel().getEntryRowCount("mfgfeebillentry");
        if(entryRowCount <= 0) {
            return;
        }
        for(int i = 0 ; i < entryRowCount ; i++) {
            setMaterial(i);
        }
    }

    /**
     * Copies the material and auxiliary property ids from the row's cost object, or clears both
     * when the row has no cost object.
     */
    private void setMaterial(int rowIndex) {
        DynamicObject costobject = (DynamicObject)this.getModel().getValue("costobject", rowIndex);
        if(costobject == null) {
            this.getModel().setValue("material",null, rowIndex);
            this.getModel().setValue("auxpty",null, rowIndex);
        }else{
            this.getModel().setValue("material", costobject.getLong("material.id"), rowIndex);
            this.getModel().setValue("auxpty", costobject.getLong("auxpty.id"), rowIndex);
        }
    }

    /**
     * 分配方式对成本中心的过滤，按成本中心职能编码筛选
     */
    private QFilter getAllocMoldQF() {
        String allocMold = getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择分配类型。",
                    "MfgfeeBillEditPlugin_9", "macc-sca-form", new Object[0]));
            return new QFilter("orgduty.number", "=", "-1");
        }

        switch(allocMold) {
            case "A":
                return new QFilter("orgduty.number", "in", new String[] { "1", "2", "3", "6" });
            case "B":
                return new QFilter("orgduty.number", "=", "5");
            case "C":
                return new QFilter("orgduty.number", "=", "4");
        }
        return new QFilter("orgduty.number", "=", "-1");
    }


    /**
     * 分配方式为B、C时，成本中心必填
     */
    private void setMustInputCostCenter() {
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold))
            return;

        BasedataEdit costCenterBD = (BasedataEdit) this.getControl("costcenter");
        switch (allocMold)
        {
            case "A":
                costCenterBD.setMustInput(false);
                break;
            case "B":
            case "C":
                costCenterBD.setMustInput(true);
                break;
            default:
                break;
        }

    }

    /**
     * 筛选字段取值范围改变，清空原输入值
     */
    private void cleanInputByAllocMold() {
        String allocMold = (String)getModel().getValue("allocmold");

        int entryRowCount = getModel().getEntryRowCount("mfgfeebillentry");
        for (int i = 0 ; i < entryRowCount ; i++) {
            if ("C".equals(allocMold)) {
                getModel().setValue("benefcostcenter",null, i);

            } else {
                getModel().setValue("costobject",null, i);
                getModel().setValue("productgroup", null);
            }
        }
    }

    /**
     * Registers this instance as an extra benefcostcenter lookup listener, next to the accountorg
     * filter attached in initFilter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit benefcostcenter = (BasedataEdit) this.getControl("benefcostcenter");
        benefcostcenter.addBeforeF7SelectListener(this);
    }

    /**
     * Only for benefcostcenter: with mode C and range B, it adds the duty-number-4 filter, the
     * same one getAllocMoldQF applies to the header cost center in mode C.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        String name = evt.getProperty().getName();
        if ("benefcostcenter".equals(name)) {
            Object allocmold = getModel().getValue("allocmold");
            Object range = getModel().getValue("range");
            // 分配方式为C且分配范围为B时，只能选择职能编码为4的成本中心
            if ("C".equals(allocmold) && "B".equals(range)) {
                QFilter qFilter = new QFilter("orgduty.number", "=", "4");
                parameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill with no range gets range C.
        Object range = getModel().getValue("range");
        if(range == null){
            getModel().setValue("range", "C");
        }
    }

    /**
     * manuorg is shown only when an org is set and OrgHelper reports multi-factory enabled for
     * that org's primary key; otherwise it is hidden. Called on bind and on each org change.
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if(accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())){
            this.getView().setVisible(true,new String[]{"manuorg"});
        }
        else{
            this.getView().setVisible(false,new String[]{"manuorg"});
        }

    }
}
