/*
 * Form plugin for the custom cost driver bill. It narrows every lookup list from the header
 * choices, and shows, requires or locks fields according to the chosen cost driver's allocclass.
 * It also guards the entry rows when key header fields change. registerListener attaches the list
 * filters, and afterBindData sets the first layout; propertyChanged then sends each edit to a
 * handler. The change handlers show a Yes/No box carrying the old id, and confirmCallBack passes
 * it to confirmOrNot, which clears the rows or puts the old value back. The page cache links
 * paired events: beforeItemClick stores "sourceId" for itemClick, and beforeDoOperation stores
 * "dataChanged" for afterDoOperation.
 */
package kd.macc.sca.formplugin.allocstd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 自定义成本动因 编辑插件
 */

public class DiyCostDriverEditPlugin extends AbstractBillPlugIn {


    /**
     * Entity name that getCostCenterByUser loads cost centers from.
     */
    private static final String BOS_COSTCENTER = "bos_costcenter";             // 成本中心
    /**
     * Values of the cost driver's allocclass field. setVisibleByAllocClass switches on them, and
     * any value other than COSTCENTER, MATERIAL or MATERIALGROUP keeps the cost-object layout.
     */
    private static final String COSTCENTER = "COSTCENTER";                     // 按成本中心分摊 值：COSTCENTER
    private static final String COSTOBJECT = "COSTOBJECT";                     // 按成本核算对象分摊 值：COSTOBJECT
    private static final String MATERIALGROUP = "MATERIALGROUP";               // 按物料分组分摊 值：MATERIALGROUP
    private static final String MATERIAL = "MATERIAL";                         // 按物料分摊 值：MATERIAL
    // 确认框回调标识
    private static final String MANU_ORG_CONFIRM = "manuOrgConfirm";           // 切换生产组织时的回调标识
    /**
     * Callback ids given to showConfirm by the change handlers; confirmCallBack matches them to
     * choose which header field confirmOrNot restores.
     */
    private static final String COST_CENTER_CONFIRM = "costcenterconfirm";     // 修改成本中心时的回调标识
    private static final String COST_DRIVER_CONFIRM = "costdriverconfirm";     // 修改成本动因时的回调标识
    private static final String MATERIAL_GROUP_STD_CONFIRM = "materialGroupStdConfirm"; // 切换物料分类标准时的回调标识
    // 自定义成本动因 单据页面常量
    private static final String KEY_BARITEM_NEW = "bar_new";                   //新增
    private static final String KEY_BARITEM_SAVE = "bar_save";                 //保存
    private static final String KEY_BARITEM_COPY = "bar_copy";                 //复制
    /**
     * Also used as the callback id of the effect confirmation, so confirmCallBack matches the
     * toolbar key directly.
     */
    private static final String KEY_BARITEM_EFFECT = "bar_effect";             //生效
    private static final String KEY_BARITEM_DELETE = "bar_delete";             //删除

    /**
     * Attaches a before-lookup listener to each base data field; every listener only adds filters
     * to the list about to open or cancels the pick, and never changes model values.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit manuorg = this.getControl("manuorg");
        // With no accounting org the pick is cancelled with a tip. Otherwise the list keeps only
        // production orgs the user is permitted to see under that accounting org, as returned for
        // this bill entity.
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (this.getModel().getValue("org") == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织", "DiyCostDriverEditPlugin_15", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            // 设置生产组织 F7过滤
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");

            // 按核算组织下有权限的生产组织过滤
            QFilter orgfilter = new QFilter("id", "=", 0L);
            // With no accounting org, a filter on id equal to 0 is added and the handler stops
            // before calling the permission lookup.
            if(accountorg == null){
                formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
                return;
            }
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), this.getBillEntityId());
            orgfilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);

        });


        // 成本中心
        BasedataEdit costcent = this.getControl("costcenter");
        // With no accounting org, cost centers are limited to those of the user's accounting orgs
        // (getCostCenterByUser). Otherwise the helper builds a filter from the accounting org, the
        // header production org and the app id. A cost-object driver further requires orgduty
        // equal to 4.
        costcent.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 设置成本中心 F7过滤
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");

            // 成本中心过滤
            List<Long> ids = new ArrayList();
            if (CadEmptyUtils.isEmpty(accountorg)) {
                ids = this.getCostCenterByUser();
                // 成本中心 IN
                QFilter costcenterFilter = new QFilter("id", "in", ids);
                qList.add(costcenterFilter);
            } else {

                // 成本中心,按生产组织过滤
                Long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
                // The helper takes a list of production orgs, so the single header value is
                // wrapped in a one-element list.
                List<Long> manuOrgList = new ArrayList<>();
                manuOrgList.add(manuorgId);
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(accountorg.getLong("id"),
                        manuOrgList, this.getView().getFormShowParameter().getAppId());
                qList.add(costCenterIdFilter);
            }

            // 成本动因分配类型为COSTOBJECT
            DynamicObject costdriverObject = (DynamicObject) this.getModel().getValue("costdriver");

            if (!CadEmptyUtils.isEmpty(costdriverObject)) {
                String allocClass = costdriverObject.getString("allocclass");
                if (COSTOBJECT.equals(allocClass)) {
                    QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
                    qList.add(showOrgDutyFilter);
                }
            }
        });

        // 成本动因
        BasedataEdit costdriver = this.getControl("costdriver");
        // Offers only drivers that are enabled, not system drivers, not related to work, not
        // linked to resources and not complex. It also requires the appnum of the current app.
        costdriver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 设置成本动因 F7过滤
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("enable", "=", Character.valueOf('1')));
            qList.add(new QFilter("issys", "=", Boolean.FALSE));
            qList.add(new QFilter("isrelatedwork", "=", Boolean.FALSE));
            qList.add(new QFilter("islinkresource", "=", Boolean.FALSE));
            qList.add(new QFilter("iscomplexcd", "=", Boolean.FALSE));

            // 增加动因应用分类的过滤
            String appnum = this.getView().getFormShowParameter().getAppId();

            qList.add(new QFilter("appnum", "=", appnum));
            // Outside the "aca" app, material-group drivers are excluded, so allocation by
            // material group can only be picked there.
            if(!"aca".equals(appnum)){
                qList.add(new QFilter("allocclass", "!=", MATERIALGROUP));
            }

        });

        // 受益成本中心
        BasedataEdit benefcostcenter = this.getControl("benefcostcenter");
        // The filter depends on the header driver. COSTCENTER hides centers already on rows;
        // COSTOBJECT allows only the header cost center and cancels if none is set; no driver
        // cancels the pick. An accounting-org filter is appended afterwards in every case.
        benefcostcenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            // 设置受益成本中心 F7过滤
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();

            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            // 按成本动因分配类型过滤
            DynamicObject costdriverObject = (DynamicObject) this.getModel().getValue("costdriver");
            if (!CadEmptyUtils.isEmpty(costdriverObject)) {
                String allocClass = costdriverObject.getString("allocclass");
                if (COSTCENTER.equals(allocClass)) {
                    // 按成本中心分摊, 过滤已选的受益成本中心
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    Set<Object> costcenterId = new HashSet();
                    if (!CadEmptyUtils.isEmpty(entryEntity)) {
                        for (DynamicObject dynamicObject : entryEntity) {
                            DynamicObject benefCostcenter = dynamicObject.getDynamicObject("benefcostcenter");
                            if (!CadEmptyUtils.isEmpty(benefCostcenter)) {
                                costcenterId.add(benefCostcenter.getLong("id"));
                            }
                        }
                    }
                    // Excluding ids already on any row keeps benefiting centers unique in the
                    // entry. For example, with rows holding centers 11 and 12, neither appears in
                    // the list, not even when reselecting on row 11.
                    qList.add(new QFilter("id", "not in", costcenterId));

                } else if (COSTOBJECT.equals(allocClass)) {
                    // 按成本核算对象分摊, 受益成本中心过滤和成本中心一致
                    if (this.getModel().getValue("costcenter") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择成本中心", "DiyCostDriverEditPlugin_1", "macc-sca-form", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                    } else {
                        DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
                        qList.add(new QFilter("id", "=", costCenter.getLong("id")));
                    }

                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本动因", "DiyCostDriverEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }

            // 成本中心过滤
            List<Long> ids = new ArrayList<>();
            // Same org rule as the cost center lookup: centers of the user's accounting orgs when
            // no org is set, else centers whose accountorg is the header org.
            if (CadEmptyUtils.isEmpty(accountorg)) {
                ids = this.getCostCenterByUser();
                // 成本中心 IN
                QFilter costcenterFilter = new QFilter("id", "in", ids);
                qList.add(costcenterFilter);

            } else {
                qList.add(new QFilter("accountorg", "=", accountorg.getLong("id")));

            }

        });
        // 成本核算对象
        BasedataEdit costobject = getControl("costobject");
        costobject.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 设置成本核算对象 F7过滤
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();

            // The current row index is used below to read that row's benefiting cost center.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            boolean isMultiFactory = false;

            //判断是否需要选生产组织   核算组织---》是否多工厂   成本动因---》<>按成本中心分摊;
            if (this.getModel().getValue("org") != null) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if( OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
                    DynamicObject costdriverDy = (DynamicObject) this.getModel().getValue("costdriver");
                    if (!CadEmptyUtils.isEmpty(costdriverDy)) {
                        isMultiFactory = Boolean.TRUE;
                        if(COSTCENTER.equals(costdriverDy.getString("allocclass"))) {
                            isMultiFactory = Boolean.FALSE;
                        }
                    }
                }
            }

            if(isMultiFactory && this.getModel().getValue("manuorg") == null){
                this.getView().showTipNotification(ResManager.loadKDString("先确认生产组织后再选择成本核算对象。", "DiyCostDriverEditPlugin_2", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }


            // A cost object can only be picked once the row has a benefiting cost center; without
            // one the pick is cancelled.
            DynamicObject costcenter = (DynamicObject) this.getModel().getValue("benefcostcenter", index);
            if (CadEmptyUtils.isEmpty(costcenter)) {
                this.getView().showTipNotification(ResManager.loadKDString("先确认受益成本中心后再选择成本核算对象。", "DiyCostDriverEditPlugin_3", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Set<Object> costObjectId = new HashSet();
                if (!CadEmptyUtils.isEmpty(entryEntity)) {
                    for (DynamicObject dynamicObject : entryEntity) {
                        DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                        if (!CadEmptyUtils.isEmpty(costObject)) {
                            costObjectId.add(costObject.getLong("id"));
                        }
                    }
                }
                // Cost objects already used on any row are excluded, so each cost object appears
                // on at most one row.
                qList.add(new QFilter("id", "not in", costObjectId));

                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "DiyCostDriverEditPlugin_14", "macc-sca-form", new Object[0]));
                    return;
                }
                // Limits to the header accounting org and billstatus "C". The "sca" app adds
                // bizstatus 'A', the "aca" app adds producttype "C", and the multi-factory case
                // adds the header production org.
                qList.add(new QFilter("org", "=", org.getLong("id")));
                qList.add(new QFilter("billstatus", "=", "C"));
                if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                    qList.add(new QFilter("bizstatus", "=", 'A'));
                }
                if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                    qList.add(new QFilter("producttype", "=", "C"));
                }
                if(isMultiFactory && this.getModel().getValue("manuorg") != null){
                    qList.add(new QFilter("manuorg", "=", ((DynamicObject) this.getModel().getValue("manuorg")).getLong("id")));
                }
            }
        });
        // 物料分组标准
        BasedataEdit materialGrpStd = this.getControl("materialgroupstd");
        // Without an accounting org the pick is cancelled. Otherwise the bd service
        // getGroupStandardByOrgs returns the bd_material group standard ids for that org, and the
        // list is restricted to them.
        materialGrpStd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> createOrgIds = new ArrayList<>();
            createOrgIds.add(org.getLong("id"));
            Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                    "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
            QFilter idFilter = new QFilter("id", "in", ids);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });
        // 物料分组
        BasedataEdit materialGroup = this.getControl("materialgroup");
        // Needs both an accounting org and a group standard, checked in that order. The bd service
        // getGroupByOrgs returns a ready QFilter for the org and standard, and the same org list
        // and standard id are passed to the list as custom parameters.
        materialGroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialGroupStd = (DynamicObject) this.getModel().getValue("materialgroupstd");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> orgIds = new ArrayList<>();
            orgIds.add(org.getLong("id"));
            if (materialGroupStd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiyCostDriverEditPlugin_5", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                    "getGroupByOrgs", new Object[]{"bd_material", orgIds, materialGroupStd.getPkValue(), true});
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            Map<String, Object> params = new HashMap(2);
            params.put("useOrgs", orgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", materialGroupStd.getPkValue());
            listShowParameter.setF7ClickByFilter(false);
        });

        // 物料
        BasedataEdit material = this.getControl("matnum");
        // Materials already chosen on any row are excluded. When no row has a material, no filter
        // is added.
        material.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject matDynamic = (DynamicObject) dynamicObject.get("matnum");
                if (matDynamic != null) {
                    ids.add(matDynamic.getLong("id"));
                }
            }
            if (!CadEmptyUtils.isEmpty(ids)) {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(new QFilter("id", "not in", ids));
            }
        });

        // 物料版本
        BasedataEdit matVersion = this.getControl("matversion");
        // With a material selected, versions are limited to that material; with none, the list
        // opens unfiltered.
        matVersion.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject mat = (DynamicObject) this.getModel().getValue("matnum");
            if (mat == null) {
                return;
            }
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("material", "=", mat.getPkValue()));
        });

    }

    //  构建界面
    public void afterBindData(EventObject e) {
        // Order matters here. initOrgAndCostcenter may fill costcenter, org and manuorg from page
        // parameters before the visibility and production-org rules read them, and
        // setDataChanged(false) comes last so these filled-in values are not counted as user
        // edits.
        super.afterBindData(e);
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        // 构建数据
        initOrgAndCostcenter(os);
        // 按成本动因分配类型设置字段可见性
        setVisibleByAllocClass();
        setColumn();
        // 设置生产组织是否必录
        this.setManuorgMustInput();
        this.changManuorgStatus();
        // 新增时设置应用标识
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        this.getModel().setDataChanged(false);

    }

    /**
     * Runs before the toolbar click is handled; copy prepares page-cache data for itemClick, and
     * effect may replace the click with a confirmation box.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (KEY_BARITEM_COPY.equals(evt.getItemKey())) {
            long sourceId = (long) this.getModel().getValue("sourceid");
            // A bill that already has a sourceid passes it on, otherwise its own id is used.
            // Because of this, a copy made from a copy still points at the same first record
            // rather than the one in between.
            long recordSourceId = CadEmptyUtils.isEmpty(sourceId) ? (long) this.getModel().getValue("id") : sourceId;
            this.getView().getPageCache().put("sourceId", String.valueOf(recordSourceId));
            this.getView().getPageCache().put("copyFlag", "Y");
        } else if (KEY_BARITEM_EFFECT.equals(evt.getItemKey())) {
            // If org, cost account or current period is missing, or the org does not use the
            // effect mechanism, the method returns without cancelling, and the effect click goes
            // ahead without a prompt.
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
            DynamicObject currentPeriod = costAccount == null ? null : PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if (org == null || costAccount == null || currentPeriod == null) {
                return;
            }
            if(!isEnableEffectByOrg(org.getLong("id"))){
                return;
            }
            // The wording depends on whether another effective record with the same keys already
            // exists in the current period; if one does, the message warns that this bill will
            // overwrite it.
            boolean isInCurrentPeriod = isInCurrentPeriod(org.getLong("id"), costAccount.getLong("id"), currentPeriod.getLong("id"));
            String tipMsg;
            if(isInCurrentPeriod) {
                tipMsg = ResManager.loadKDString("当前生效期间为%s，生效后，当前单据将覆盖原单，请确认是否生效", "DiyCostDriverEditPlugin_6", "macc-sca-form", new Object[0]);
            } else {
                tipMsg = ResManager.loadKDString("当前生效期间为%s，请确认是否生效", "DiyCostDriverEditPlugin_7", "macc-sca-form", new Object[0]);
            }

            this.getView().showConfirm(String.format(tipMsg, currentPeriod.getString("name")), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bar_effect", this));

            // The click is cancelled here. The effect operation runs later from confirmCallBack,
            // and only when the box returns Yes.
            evt.setCancel(true);
        }

    }

    /**
     * Reports whether a different sca_diycostdriver record already matches this bill. A match
     * needs the same org, production org, cost account, cost center, driver and app, an effect
     * period equal to the current period, expperiod 0 and effectstatus "E". Without a driver the
     * answer is false and no query runs.
     */
    private boolean isInCurrentPeriod(Long orgId, Long costAccountId, Long currentPeriodId) {
        DynamicObject costDriver = (DynamicObject) getModel().getValue("costdriver");
        if(costDriver == null) {
            return false;
        }
        Long currentId = (Long) getModel().getValue("id");
        DynamicObject manuOrg = (DynamicObject) getModel().getValue("manuorg");
        DynamicObject costCenter = (DynamicObject) getModel().getValue("costcenter");
        // 0L is used in place of a missing production org or cost center so the filter always
        // compares against a value.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "!=", currentId),
                new QFilter("org", "=", orgId),
                new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue()),
                new QFilter("costaccount", "=", costAccountId),
                new QFilter("costcenter", "=", costCenter == null ? 0L : costCenter.getPkValue()),
                new QFilter("costdriver", "=", costDriver.getPkValue()),
                new QFilter("effectperiod", "=", currentPeriodId),
                new QFilter("expperiod", "=", 0L),
                new QFilter("effectstatus", "=", "E"),
                new QFilter("appnum", "=", AppIdHelper.getCurAppNum(this.getView()))
        };
        return QueryServiceHelper.exists("sca_diycostdriver", filters);
    }

    // 工具栏按钮
    public void itemClick(ItemClickEvent evt) {
        // New unlocks cost center and driver for a fresh bill. Copy locks them so the copy keeps
        // the source's driver and cost center. It also links the copy to its source, clears effect
        // and expiry periods and dates, and resets effectstatus to "A".
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case KEY_BARITEM_NEW:
                getView().setVisible(true, KEY_BARITEM_SAVE);
                getView().setEnable(Boolean.valueOf(true), new String[]{"costcenter", "costdriver"});
                this.setEnable(true);
                break;
            case KEY_BARITEM_COPY:
                getView().setVisible(true, KEY_BARITEM_SAVE);
                getView().setEnable(Boolean.valueOf(false), new String[]{"costdriver", "costcenter"});
                String recordSourceId = (String) getView().getPageCache().get("sourceId");
                // The cached id was stored by beforeItemClick for this same copy click.
                getModel().setValue("sourceid", Long.parseLong(recordSourceId));
                getModel().setValue("effectperiod", null);
                getModel().setValue("expperiod", null);
                getModel().setValue("effectdate", null);
                getModel().setValue("expdate", null);
                getModel().setValue("effectstatus", "A");
                this.setEnable(true);
                break;
            default:
                break;
        }
    }

    // 判断核算组织是否启用生效机制参数
    private boolean isEnableEffectByOrg(Long orgId) {
        // Effect handling is a system parameter read per accounting org, app and bill type
        // sca_diycostdriver.
        String appId = this.getView().getFormShowParameter().getAppId();
        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "sca_diycostdriver");
    }

    /**
     * Before any operation on an existing bill, stores as text whether the model has unsaved
     * edits; afterDoOperation reads it after a successful save.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取单据状态: 新增/编辑
        OperationStatus operationStatus = formShowParameter.getStatus();
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            boolean dataChanged = this.getModel().getDataChanged();
            getPageCache().put("dataChanged", String.valueOf(dataChanged));
        }
    }

    /**
     * Does nothing when the operation failed or returned no result. For save and effect, it
     * refreshes the layout from the saved state.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        if (opResult == null || !opResult.isSuccess()) {
            return;
        }
        OperationStatus os = this.getView().getFormShowParameter().getStatus();

        if ("save".equals(args.getOperateKey())) {
            String dataChanged = getPageCache().get("dataChanged");
            // An edited bill that was saved goes back to status "A" with its effect and expiry
            // dates and periods cleared. The change is written straight to the database with
            // SaveServiceHelper.update.
            if (StringUtils.equals("true", dataChanged)) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                dataEntity.set("effectstatus", "A");
                dataEntity.set("effectdate", null);
                dataEntity.set("expdate", null);
                dataEntity.set("effectperiod", null);
                dataEntity.set("expperiod", null);
                SaveServiceHelper.update(dataEntity);
            }
            initOrgAndCostcenter(os);
            setVisibleByAllocClass();
            // 设置生效按钮
            this.getView().setVisible(Boolean.TRUE, KEY_BARITEM_EFFECT);
            this.getModel().setDataChanged(Boolean.FALSE);
        } else {
            // 构建数据
            if ("effect".equals(args.getOperateKey())) {
                this.initOrgAndCostcenter(os);
                // After a successful effect, the field state is reapplied and the form reloaded so
                // the new status shows.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Freezes the listed entry columns so they stay in place while the grid scrolls sideways.
     */
    private void setColumn(){
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.setColumnProperty("benefcostcenter", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("orgdutyname", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matnum", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matname", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matmodelnum", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matauxpty", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matversion", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("entryqty", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("costobject", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("materialgroup", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("material", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("modelnum", "isFixed", Boolean.TRUE);

    }

    /**
     * Sends each edited field to its handler. The row index is taken from the first change and
     * only means something for entry fields.
     */
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            case "org":
                // A new accounting org drops the old production org, then the production org's
                // required flag and visibility are recomputed for the new org.
                this.getModel().setValue("manuorg", null);
                this.setManuorgMustInput();
                this.changManuorgStatus();
                break;
            case "costcenter":
                // 选择成本中心
                this.updateAccountorg();
                this.changeCostCenter(e);
                break;
            case "benefcostcenter":
                updateCostObject(rowIndex);
                break;
            case "costobject":
                updateMaterial(rowIndex);
                break;
            // Layout, base unit and production-org rules are refreshed first; the clear-rows
            // confirmation comes last, after the new driver is already in the model.
            case "costdriver":
                // 选择成本动因
                this.setVisibleByAllocClass();
                this.setBaseUnit();
                this.setManuorgMustInput();
                this.changManuorgStatus();
                this.changeCostDriver(e);
                break;
            case "entryqty":
                setQty();
                break;
            case "manuorg":
                changeManuOrg(e);

                break;
            case "materialgroupstd":
                //改变物料分组标准
                changeMaterialGroupStd(e);
                break;
            default:
                break;

        }
    }

    /**
     * Cancels the import with a message when no app number can be read; otherwise stamps it into
     * the imported data's appnum.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        String appId = AppIdHelper.getCurAppNum(this.getView());
        if (StringUtils.isEmpty(appId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("未获取到应用标识，请重新引入！", "DiyCostDriverEditPlugin_9", "macc-sca-form", new Object[0]));
        } else {
            Map<String, Object> sourceData = e.getSourceData();
            sourceData.put("appnum", appId);
        }


    }

    /**
     * Asks before clearing rows when the driver changes and the entry has rows. The old driver id
     * is passed as the box's custom value so confirmOrNot can restore it on No; an empty string
     * stands for no previous driver.
     */
    private void changeCostDriver(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();

        Object oldValue = changeData[0].getOldValue();
        String oldId = "";
        if (oldValue != null) {
            oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        if(dynamicObjects.size() > 0){
            this.getView().showConfirm(ResManager.loadKDString("切换成本动因将清空明细信息，是否确认清空", "DiyCostDriverEditPlugin_10", "macc-sca-form", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(COST_DRIVER_CONFIRM), null, oldId);

        }
    }

    /**
     * Same pattern as changeCostDriver for the header cost center.
     */
    private void changeCostCenter(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();

        Object oldValue = changeData[0].getOldValue();
        String oldId = "";
        if (oldValue != null) {
            oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        if(dynamicObjects.size() > 0){
            this.getView().showConfirm(ResManager.loadKDString("切换成本中心将清空明细信息，是否确认清空", "DiyCostDriverEditPlugin_11", "macc-sca-form", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(COST_CENTER_CONFIRM), null, oldId);
        }

    }

    /**
     * Prompts only while the driver allocates by material group and rows exist; with no driver or
     * another allocclass the change is accepted silently.
     */
    private void changeMaterialGroupStd(PropertyChangedArgs e) {
        DynamicObject costDriver = (DynamicObject) this.getModel().getValue("costdriver");
        if(costDriver != null){
            String allocClass = costDriver.getString("allocclass");
            if(!MATERIALGROUP.equals(allocClass)) {
                return;
            }

            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            ChangeData[] changeData = e.getChangeSet();

            Object oldValue = changeData[0].getOldValue();
            String oldId = "";
            if (oldValue != null) {
                oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
            }
            if(dynamicObjects.size() > 0){
                this.getView().showConfirm(ResManager.loadKDString("切换物料分类标准将清空明细信息，是否确认清空", "DiyCostDriverEditPlugin_12", "macc-sca-form", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(MATERIAL_GROUP_STD_CONFIRM), null, oldId);
            }
        }



    }

    /**
     * Prompts only while the driver allocates by cost object, because only then do rows depend on
     * the production org through the cost object filter.
     */
    private void changeManuOrg(PropertyChangedArgs e) {
        DynamicObject costDriver = (DynamicObject) this.getModel().getValue("costdriver");
        if (costDriver != null) {
            String allocClass = costDriver.getString("allocclass");
            if (!COSTOBJECT.equals(allocClass)) {
                return;
            }

            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            ChangeData[] changeData = e.getChangeSet();

            Object oldValue = changeData[0].getOldValue();
            String oldId = "";
            if (oldValue != null) {
                oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
            }
            if (dynamicObjects.size() > 0) {
                this.getView().showConfirm(ResManager.loadKDString("切换生产组织将清空明细信息，是否确认清空", "DiyCostDriverEditPlugin_13", "macc-sca-form", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(MANU_ORG_CONFIRM), null, oldId);
            }
        }
    }

    /**
     * Each callback id is checked in turn. The four field ids go to confirmOrNot, while the effect
     * id starts the effect operation only on a Yes result.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(MANU_ORG_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent,"manuorg");
        }
        if(COST_CENTER_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent,"costcenter");
        }
        if(MATERIAL_GROUP_STD_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent,"materialgroupstd");
        }
        if(COST_DRIVER_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent,"costdriver");
        }
        if (KEY_BARITEM_EFFECT.equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            getView().invokeOperation("effect");
        }
    }

    /**
     * On Yes, all entry rows are removed and the new header value stays. On any other answer, the
     * old id is put back between beginInit and endInit, so it is set as initialization rather than
     * handled as a fresh user change, then the field is redrawn.
     */
    private void confirmOrNot(MessageBoxClosedEvent messageBoxClosedEvent,String field){
        String oldValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            // 先取行数，删除行时集合会变小
            int rowCount = dynamicObjects.size();
            int index = 0;
            for(int i = 0;i < rowCount;i++){
                // i minus index is always 0, so the first row is deleted each time. With 3 rows:
                // i=0 deletes row 0, i=1 deletes row 0, i=2 deletes row 0, leaving none.
                this.getModel().deleteEntryRow("entryentity", i-index );
                index++;
            }
        } else {
            this.getModel().beginInit();
            // An empty custom value means the field was empty before, so null is restored;
            // otherwise the id string is parsed back to a Long.
            this.getModel().setValue(field, StringUtils.isEmpty(oldValue)?null:Long.valueOf(oldValue));
            this.getModel().endInit();
            this.getView().updateView(field);

        }
    }

    /**
     * For a cost-object driver, the new row (taken as the last one, size minus one) gets the
     * header cost center as benefiting cost center, and that cell is locked. Nothing happens when
     * no header cost center is set.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        //需要判断成本动因类型
        DynamicObject costdriverObject = (DynamicObject) this.getModel().getValue("costdriver");
        if (!CadEmptyUtils.isEmpty(costdriverObject)) {
            String allocClass = costdriverObject.getString("allocclass");
            if (COSTOBJECT.equals(allocClass)) {
                //新增行时 受益成本中心固定为成本中心
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
                int index = dynamicObjects.size();
                DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
                if (costCenter != null) {
                    this.getModel().setValue("benefcostcenter", costCenter.getLong("id"), index - 1);
                    this.getView().setEnable(Boolean.valueOf(false), index - 1, new String[]{"benefcostcenter"});
                }
            }
        }

    }

    /**
     * 校验受益成本中心是否与成本核算对象的成本中心一致， 否则清空成本核算对象
     */
    private void updateCostObject(int index) {
        // Keeps a row's cost object consistent with its benefiting cost center. Clearing the
        // center clears the cost object; for example, center 7 with a cost object of center 9 also
        // clears it. When updateMaterial writes the cost object's own center back, the ids match
        // and the cost object is kept.
        DynamicObject benefCostCenter = (DynamicObject) this.getModel().getValue("benefcostcenter", index);
        if(benefCostCenter == null) {
            this.getModel().setValue("costobject", null, index);
            return;
        }
        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject", index);
        if(costObject==null){
            return;
        }
        long costCenterId = costObject.getLong("costcenter.id");
        long benefCostCenterId = benefCostCenter.getLong("id");
        if (costCenterId == benefCostCenterId) {
            return;
        }
        this.getModel().setValue("costobject", null, index);
    }

    /**
     * Copies the driver's unit into costbaseunit, or clears it when no driver is chosen.
     */
    private void setBaseUnit() {
        DynamicObject costdriver = (DynamicObject) this.getModel().getValue("costdriver");
        if (CadEmptyUtils.isEmpty(costdriver)) {
            this.getModel().setValue("costbaseunit", null);
        } else {
            this.getModel().setValue("costbaseunit", costdriver.getLong("unit.id"));
        }
    }

    /**
     * Header qty is the sum of every row's entryqty; for example, rows of 2.5 and 4 give 6.5. With
     * no rows the method returns and qty keeps its previous value.
     */
    private void setQty() {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        BigDecimal sum = new BigDecimal(0);
        for (DynamicObject dynamicObject : entryEntity) {
            BigDecimal entryQty = dynamicObject.getBigDecimal("entryqty");
            sum = sum.add(entryQty);
        }
        this.getModel().setValue("qty", sum);


    }

    /**
     * For a multi-factory accounting org, the production org is enabled while effectstatus is "A".
     * It is required unless the driver allocates by cost center. Without a driver its required
     * flag is left as it was. For any other org, or none, the field is disabled.
     */
    private void setManuorgMustInput() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory(accountorg.getLong("id"))) {
            if ("A".equals(this.getModel().getValue("effectstatus"))) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"manuorg"});
            }
            DynamicObject costdriver = (DynamicObject) this.getModel().getValue("costdriver");
            if (CadEmptyUtils.isEmpty(costdriver)) {
                return;
            }
            Boolean isCostObject = Boolean.TRUE;
            if (COSTCENTER.equals(costdriver.getString("allocclass"))) {
                isCostObject = Boolean.FALSE;
            }
            BasedataEdit manuorgInput = this.getControl("manuorg");
            manuorgInput.setMustInput(isCostObject);
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"manuorg"});
        }

    }

    /**
     * Derives three flags from the driver's allocclass: none, COSTCENTER, MATERIAL and
     * MATERIALGROUP all turn off cost-object mode, and MATERIAL and MATERIALGROUP each set their
     * own flag. Every other value keeps cost-object mode on. The flags then drive visibility,
     * required marks and enablement.
     */
    private void setVisibleByAllocClass() {
        DynamicObject costdriver = (DynamicObject) this.getModel().getValue("costdriver");
        Boolean isCostObject = Boolean.TRUE;
        Boolean isMaterial = Boolean.FALSE;
        Boolean isMaterialGroup = Boolean.FALSE;
        if (CadEmptyUtils.isEmpty(costdriver)) {
            this.setMaterialVisible(false);
            isCostObject = Boolean.FALSE;
        } else {
            // 获取动因分配类型
            String allocClass = costdriver.getString("allocclass");
            switch (allocClass) {
                case COSTCENTER:
                    isCostObject = Boolean.FALSE;
                    break;
                case MATERIAL:
                    isCostObject = Boolean.FALSE;
                    isMaterial = Boolean.TRUE;
                    break;
                case MATERIALGROUP:
                    isCostObject = Boolean.FALSE;
                    isMaterial = Boolean.FALSE;
                    isMaterialGroup = Boolean.TRUE;
                    break;
            }
        }
        // 成本核算对象
        this.getView().setVisible(isCostObject, new String[]{"costobject", "cbmanuorg"});
        // 成本核算对象是否必填
        BasedataEdit costObjectInput = this.getView().getControl("costobject");
        costObjectInput.setMustInput(isCostObject);
        this.getView().setVisible(isCostObject, new String[]{"material"});
        this.getView().setVisible(isCostObject, new String[]{"modelnum"});
        this.getView().setVisible(isCostObject, new String[]{"baseunit"});
        this.getView().setVisible(isCostObject, new String[]{"auxpty"});
        this.getView().setVisible(isCostObject, new String[]{"version"});
        this.getView().setVisible(isCostObject, new String[]{"sotype"});
        this.getView().setVisible(isCostObject, new String[]{"srcbillnumber"});
        this.getView().setVisible(isCostObject, new String[]{"srcbillrow"});
        // 按物料和物料分组分摊时不显示受益成本中心
        this.getView().setVisible(!isMaterial && !isMaterialGroup, new String[]{"benefcostcenter"});
        // 按物料和物料分组分摊时不显示组织职能
        this.getView().setVisible(!isMaterial && !isMaterialGroup, new String[]{"orgdutyname"});

        // 成本中心是否必填
        BasedataEdit costcenter = this.getView().getControl("costcenter");
        // The header cost center is required only in cost-object mode. It is editable only while
        // effectstatus is "A" and the driver is not material or material group based.
        costcenter.setMustInput(isCostObject);
        String effectStatus = (String) getModel().getValue("effectstatus");
        boolean isNotEffect = "A".equals(effectStatus);
        this.getView().setEnable(Boolean.valueOf(isNotEffect && !isMaterial && !isMaterialGroup), new String[]{"costcenter"});
        // 按物料分摊处理
        setMaterialVisible(isMaterial);

        // 按物料分组分摊处理
        this.getView().setVisible(isMaterialGroup, new String[]{"materialgroupstd", "materialgroup"});

        // 物料分组标准是否必填
        BasedataEdit materialGroupStd = this.getView().getControl("materialgroupstd");
        materialGroupStd.setMustInput(isMaterialGroup);

        // 受益成本中心是否必填
        BasedataEdit benefCostCenter = this.getView().getControl("benefcostcenter");
        benefCostCenter.setMustInput(!isMaterial);

        // The effect button is hidden every time the layout is rebuilt; afterDoOperation shows it
        // again after a save.
        this.getView().setVisible(false, KEY_BARITEM_EFFECT);

        //标准费用清单==eca; 按成本核算对象分摊,隐藏部分字段
        if("eca".equals(AppIdHelper.getCurAppNum(this.getView())) && Boolean.TRUE.equals(isCostObject)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"material"});            //物料
            this.getView().setVisible(Boolean.FALSE, new String[]{"modelnum"});           //型号
            this.getView().setVisible(Boolean.FALSE, new String[]{"cbmanuorg"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"auxpty"});          //辅助属性
            this.getView().setVisible(Boolean.FALSE, new String[]{"version"});        //版本
        }

    }

    /**
     * Material number, name and model follow the flag, while the auxiliary property and version
     * columns stay hidden in both cases.
     */
    private void setMaterialVisible(boolean isVisible) {
        this.getView().setVisible(isVisible, new String[]{"matnum"});
        this.getView().setVisible(isVisible, new String[]{"matname"});
        this.getView().setVisible(isVisible, new String[]{"matmodelnum"});
        this.getView().setVisible(Boolean.valueOf(false), new String[]{"matauxpty"});
        this.getView().setVisible(Boolean.valueOf(false), new String[]{"matversion"});

    }

    /**
     * Picking a cost object fills the row's material, auxiliary property and benefiting cost
     * center from it. Clearing it clears material and auxiliary property but leaves the benefiting
     * cost center.
     */
    private void updateMaterial(int changeRowIndex) {
        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject", changeRowIndex);
        if(!CadEmptyUtils.isEmpty(costObject)){
            this.getModel().setValue("material", costObject.getLong("material.id"), changeRowIndex);
            this.getModel().setValue("auxpty", costObject.getLong("auxpty.id"), changeRowIndex);
            this.getModel().setValue("benefcostcenter", costObject.getLong("costcenter.id"), changeRowIndex);
        }else {
            this.getModel().setValue("material", null, changeRowIndex);
            this.getModel().setValue("auxpty", null, changeRowIndex);
        }

    }

    /**
     * Effect and expiry period fields are visible only when the org uses the effect mechanism. A
     * new bill is prefilled from the form's custom parameters; an existing bill gets its
     * enablement and buttons from effectstatus.
     */
    private void initOrgAndCostcenter(OperationStatus os) {
        DynamicObject org1 = (DynamicObject) this.getModel().getValue("org");
        boolean isEnableEffect = org1 == null ? false : isEnableEffectByOrg(org1.getLong("id"));
        this.getView().setVisible(isEnableEffect, new String[]{"effectperiod", "expperiod"});

        // 单据新增时带出页面参数中的值
        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // costaccount and manuorg arrive as id strings and are parsed to Long; blank values
            // leave the fields untouched.
            String costAccountId = (String) fsp.getCustomParam("costaccount");
            if (StringUtils.isNotBlank(costAccountId)) {
                this.getModel().setValue("costaccount", Long.parseLong(costAccountId));
            }
            Object costcenter = fsp.getCustomParam("costcenter");
            String manuorg=(String)fsp.getCustomParam("manuorg");
            if (StringUtils.isNotBlank(manuorg)) {

                this.getModel().setValue("manuorg", Long.parseLong(manuorg));
            }

            if (costcenter != null && !"".equals(costcenter.toString())) {
                this.getModel().setValue("costcenter", costcenter);
                // updateAccountorg skips its lookup when the form was opened with a costcenter
                // parameter, so here the org is not derived from the cost center.
                this.updateAccountorg();
            }

        } else {
            String effectStatus = (String) getModel().getValue("effectstatus");
            // "A" keeps the bill editable with save, effect and delete shown. A copy (sourceid
            // set) under the effect mechanism keeps driver and cost center locked. "E" locks
            // header fields; under the effect mechanism it also locks the rest and offers copy,
            // otherwise rows stay editable and save is shown. "F" locks everything and hides all
            // four buttons.
            switch (effectStatus) {
                case "A":
                    getView().setEnable(true,
                            new String[]{"remark", "costdriver", "costcenter",
                                    "entryentity", "bar_newentry", "bar_deleteentry", "bar_configure"});
                    if (isEnableEffect && !CadEmptyUtils.isEmpty((Long) getModel().getValue("sourceid"))) {
                        getView().setEnable(false, new String[]{"costdriver", "costcenter"});
                    }
                    this.getView().setVisible(true, KEY_BARITEM_SAVE, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE);
                    this.getView().setVisible(false, KEY_BARITEM_COPY);
                    break;
                case "E":
                    if (isEnableEffect) {
                        this.setEnable(false);
                        this.getView().setVisible(true, KEY_BARITEM_COPY);
                    } else {
                        getView().setEnable(true,
                                new String[]{"entryentity", "bar_newentry", "bar_deleteentry", "bar_configure"});
                        this.getView().setVisible(false, KEY_BARITEM_COPY);
                    }
                    getView().setEnable(false, new String[]{"billno", "remark", "costdriver", "costcenter"});
                    this.getView().setVisible(!isEnableEffect, KEY_BARITEM_SAVE);
                    this.getView().setVisible(false, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE);
                    break;
                case "F":
                    this.setEnable(false);
                    getView().setEnable(false, new String[]{"remark", "costdriver", "costcenter"});
                    this.getView().setVisible(false, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE, KEY_BARITEM_SAVE, KEY_BARITEM_COPY);
                    break;
            }
        }
    }
    // 设置单据界面字段可编辑性
    private void setEnable(Boolean enable) {
        // Shared toggle for bill number, production org, remark, the entry and its row buttons;
        // callers enable or lock these together.
        getView().setEnable(enable,
                new String[]{"billno", "manuorg", "remark", "entryentity",
                        // 分录按钮新增,删除,引入
                        "bar_newentry", "bar_deleteentry", "bar_configure"});
    }

    // 根据成本中心更新核算组织
    private void updateAccountorg() {
        // Sets the accounting org from the selected cost center's accountorg field. This happens
        // only when the form was not opened with a costcenter custom parameter.
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("costcenter");
            if (accountorg == null || "".equals(accountorg.toString())) {
                // 自动带出核算主体
                long accountorgid = costcenter.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
                DynamicObject query = QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter[]{costcenterFilter});

                // get(0) reads the first queried field, which is the cost center's accountorg.
                this.getModel().setValue("org", query.get(0));
            }
        }
    }

    /**
     * The bill's data entity type name, passed to helpers that check permissions and accounting
     * orgs for this bill.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Returns ids of cost centers with status "C" and enabled, belonging to the accounting orgs
     * OrgHelper lists for this bill and app. Duplicate ids are dropped. Null is returned when no
     * center is found.
     */
    private List<Long> getCostCenterByUser() {
        List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        List<Long> ids = new ArrayList(accountOrgs.size());
        for (ComboItem accountOrgItem : accountOrgs) {
            ids.add(Long.valueOf(accountOrgItem.getValue()));
        }

        // 成本中心
        List<QFilter> filters = new ArrayList<>();
        // When the user has no accounting orgs, no org filter is added, so centers are matched on
        // status and enable alone.
        if (!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));

        DynamicObject[] costCenter = BusinessDataServiceHelper.load(BOS_COSTCENTER, "id,name", filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<Long> centerIds = new ArrayList();
        for (DynamicObject center : costCenter) {
            Long id = (Long) center.getLong("id");
            if (!centerIds.contains(id)) {
                centerIds.add(id);
            }
        }
        return centerIds;
    }

    /**
     * Shows the production org field only when the accounting org has multiple factories enabled;
     * with no org it is hidden.
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        // 核算组织启用多工厂时显示
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }
}
