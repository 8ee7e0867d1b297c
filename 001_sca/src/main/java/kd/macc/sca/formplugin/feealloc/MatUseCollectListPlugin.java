/*
 * Drives the material-use collection bill list: it filters, sorts and pins columns by accounting
 * org, cost centre, manufacturing org and application, and runs the toolbar actions. Filter-panel
 * events store the org, cost centre, manufacturing org, the offered cost-centre set and the cost
 * centres picked in a search in the page cache. setFilter, the F7 pickers and fromInnerSysImport
 * read those values later. An internal-system import is first checked for permission in
 * beforeItemClick; itemClick then resolves cost centres, cost-object rules and collection schemes
 * and calls the import service, whose JSON reply is cached for the report confirm. Unaudit is
 * intercepted when allocation results exist, and confirmCallBack reruns it after the user agrees.
 */
package kd.macc.sca.formplugin.feealloc;

import com.google.common.collect.Lists;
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.SysImpEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.servicehelper.MatUseServiceHelper;
import kd.macc.sca.common.helper.MatUseHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostCenterFilterList;

/**
 * Builds on a base list that supplies getCostCenterFilter, getManuOrgQFilter and ORG_FIELD; every
 * override here calls its super method first, so the base behaviour stays in place and this class
 * only adds to it.
 */
public class MatUseCollectListPlugin extends BaseOrgAndCostCenterFilterList {

    /**
     * Page-cache key for the JSON set of cost-centre ids offered in the filter's cost-centre
     * combo. filterContainerInit writes it, and fromInnerSysImport falls back to it when no cost
     * centre is picked.
     */
    private static final String PAGECACHE_COSTCENTERSET = "costcenterset";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these four toolbar items get click listeners here; "sysimport_aca" shares the
        // import path with "sysimport".
        addItemClickListeners(new String[]{"tblnew", "sysimport", "tbl_traceup", "sysimport_aca"});
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The page cache holds the accounting org id as a string; an empty value means no org is
        // chosen, and then only the enable filter narrows the cost-centre picker.
        String accountorgId = (String) this.getPageCache().get("org");
        // Cost-centre choices are limited to the enabled cost centres, and to the accounting org
        // cached under "org" when one is cached.
        if (fieldName.startsWith("costcenter")) {
            if (!CadEmptyUtils.isEmpty(accountorgId)) {
                args.getQfilters().add(new QFilter("accountorg", "=", Long.valueOf(accountorgId)));
            }
            args.getQfilters().add(new QFilter("enable", "=", "1"));
        }
        if (fieldName.startsWith("manuorg")) {// 核算组织有值才设置生产组织过滤值
            if (!CadEmptyUtils.isEmpty(accountorgId)) {
                // The permitted manufacturing orgs depend on the accounting org, the bill entity
                // and the current app number (sca is the fallback), so the picker lists only those
                // ids.
                List<Long> hasPermOrgIdsByOrgViewType =
                        ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(accountorgId), this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();

        // These five keys are marked fixed; all other columns keep their default setting.
        List<String> toFixedColList = Lists.newArrayList("org.number", "org.name", "costcenter.number", "costcenter.name", "billno");
        listColumns.forEach(e -> {
            String fieldKey = e.getListFieldKey();
            if (toFixedColList.contains(fieldKey)) {
                e.setFixed(true);
            }
        });

        // sca 隐藏产品分组列，其他应用隐藏来源审核日期列
        if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            ListViewUtils.hiddenListColumn(args, Sets.newHashSet("productgroup.name", "productgroup.number"));
        } else {
            ListViewUtils.hiddenListColumn(args, Sets.newHashSet("srcauditdate"));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filters are kept, and the cost-centre, manufacturing-org and app filters are
        // appended after them.
        super.setFilter(e);

        QFilter costCenterFilter = this.getCostCenterFilter();
        if (costCenterFilter != null) {
            e.getQFilters().add(costCenterFilter);
        }

        // The manufacturing-org filter is added only when the cached org has multi-factory
        // accounting enabled; for other orgs any cached manufacturing org has no effect on the
        // list.
        String orgId = (String) this.getPageCache().get(ORG_FIELD);

        if (!CadEmptyUtils.isEmpty(orgId)) {
            if (OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId))) {
                QFilter manuOrgQFilter = this.getManuOrgQFilter();
                if (manuOrgQFilter != null) {
                    e.getQFilters().add(manuOrgQFilter);
                }
            }
        }

        // 按归集日期、单据分录ID倒排
        e.setOrderBy("bookdate desc,entryentity.id desc");

        // 按应用过滤数据
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String acctOrgId = (String) this.getPageCache().get("org");
        // A cached org of "0" counts as no org.
        String orgId = "0".equals(acctOrgId) ? "" : acctOrgId;
        String costCenterId = (String) this.getPageCache().get("costcenter");

        switch (itemKey) {
            // New and data import pass through with no check here.
            case "tblnew":
            case "importdata":
                break;
            case "sysimport":
            case "sysimportcover":
            case "sysimport_aca":
                // The three import-from-system items need the specific permission; without it the
                // event is cancelled, so the import is not started, and an error is shown.
                boolean hasPrem = this.checkPerm();
                if (!hasPrem) {
                    evt.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限！", "MatUseCollectListPlugin_0", "macc-sca-form", new Object[0]));
                }
                break;
        }
    }

    /**
     * The entity number follows the app on the show parameter: "sca" checks sca_matusecollect and
     * any other app checks aca_matusecollect. The current user comes from the request context, and
     * the permission item is a fixed id.
     */
    private boolean checkPerm() {
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityNum = "aca_matusecollect";
        if ("sca".equals(appId)) {
            entityNum = "sca_matusecollect";
        }
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.getOrCreate().getCurrUserId(), appId, entityNum, "47156aff000000ac");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both import items run the normal import type, while "sysimportcover" passes the cover
        // type from SysImpEnum.
        switch (itemKey) {
            case "sysimport":
            case "sysimport_aca":
                this.fromInnerSysImport(SysImpEnum.SYSIMPORT.getValue());
                break;
            case "sysimportcover":
                this.fromInnerSysImport(SysImpEnum.SYSIMPORTCOVER.getValue());
                break;
            case "tbl_traceup":
                this.traceUpSourceBill();
                break;
            case "colreport":
                this.viewColReport();
                break;
            case "searchconfig":
                searchConfig();
                break;
        }
    }

    /**
     * Does nothing when no rows are selected; otherwise it hands the selected primary keys, the
     * bill entity and the view to ImportServiceHelper.seachConfig.
     */
    private void searchConfig() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() == 0) {
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), this.getBillEntityId(), getView());
    }

    private void viewColReport() {
        // Opens the collection-report list filtered for material use. It passes the app id and the
        // cached org, which may be null when no org is chosen.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
        String acctOrgId = (String) this.getPageCache().get("org");
        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.MAT_USE.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("材料耗用归集报告", "MatUseCollectListPlugin_2", "macc-sca-form"));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if ("unaudit".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();// 反审核单据
            StringBuilder sb = new StringBuilder();
            Set<Object> entryids = new HashSet<>(16);

            for (int i = 0; i < listSelectedData.size(); i++) {
                String billStatus = listSelectedData.get(i).getBillStatus();
                if ("C".equals(billStatus)) {
                    entryids.add(listSelectedData.get(i).getEntryPrimaryKeyValue());
                }
            }

            // The returned bill numbers belong to allocation bills whose results are already
            // generated and confirmed; an empty set lets unaudit proceed with no prompt.
            Set<String> billnos = MatUseHelper.getAllocConfirmedBill(entryids);// 已生成分配结果并确认的分配单对应的原始单据
            if (!billnos.isEmpty()) {
                sb.append(ResManager.loadKDString("材料耗用归集单对应的材料分配单，已经进行分配，反审核会删除分配结果。确认反审核 ?，单据号如下：\r\n", "MatUseCollectListPlugin_3", "macc-sca-form"));

                for (String billno : billnos) {
                    sb.append(billno).append("\r\n");
                }
            }
            // The operation is cancelled and replaced by a confirm dialog. The real unaudit
            // happens in confirmCallBack under the "isDelete" id once the user answers Yes.
            if (sb.length() > 0) {
                args.setCancel(true);
                this.getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isDelete", this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        BillList billlist = this.getControl("billlistap");
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "isDelete":// 反审核单据
                    // The selection is read again when the answer arrives, so the rows unaudited
                    // are those selected now, on the entity MatUseHelper picks for the app.
                    ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                    OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", MatUseHelper.getEntity(this.getView().getFormShowParameter().getAppId()), selectedRows.getPrimaryKeyValues(),
                            OperateOption.create());
                    if (operationResult.isSuccess()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "MatUseCollectListPlugin_4", "macc-sca-form", new Object[0]));
                    } else {
                        this.getView().showOperationResult(operationResult);
                    }
                    break;
                case "showReport":
                    // The JSON is written by fromInnerSysImport just before its confirm; if
                    // nothing is cached, no report is opened.
                    String responseInfoStr = this.getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                        return;
                    }
                    Map<String, String> responseInfo = (Map) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    this.showColReport(responseInfo.get("colReportId"));
                    break;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String appNum = getView().getFormShowParameter().getAppId();
        // aca 应用隐藏新增、引入、引出按钮
        if ("aca".equalsIgnoreCase(appNum)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "importdata", "importdetails", "exportdata", "exportdata_expt"});
        }
        if ("sca".equalsIgnoreCase(appNum)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"sysimport_aca"});
        }
    }

    /**
     * 校验是否可以引入
     *
     * @param orgId        核算组织
     * @param costCenterId 成本中心
     * @return true:可以从内部系统引入
     */
    private boolean isSysImport(String orgId, String costCenterId) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            List<Object> costCenterIdList = SysParamHelper.getSysParamCostCenter(orgId, "matcollectway", "INNERSYSIMPORT", appId);
            if (CadEmptyUtils.isEmpty(costCenterIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("“成本参数”该核算组织下，材料耗用归集不存在“从内部系统引入”的新增方式。", "MatUseCollectListPlugin_5", "macc-sca-form", new Object[0]));
                return false;
            }
            return true;
        }
        String addType = SysParamHelper.getScaSysParamAddType(orgId, costCenterId, "matcollectway", appId);
        if (StringUtils.isNotEmpty(addType)) {
            if ("INNERSYSIMPORT".equals(addType)) {
                return true;
            }

            switch (addType) {
                case "TPLIMPORT":
                    this.getView().showErrorNotification(ResManager.loadKDString("不能引入。材料耗用归集新增方式为模板引入。", "MatUseCollectListPlugin_6", "macc-sca-form", new Object[0]));
                    break;
                case "APIINTERFACE":
                    this.getView().showErrorNotification(ResManager.loadKDString("不能引入。材料耗用归集新增方式为API接口。", "MatUseCollectListPlugin_7", "macc-sca-form", new Object[0]));
                    break;
                case "MANUALENTER":
                    this.getView().showErrorNotification(ResManager.loadKDString("不能引入。材料耗用归集新增方式为手工录入。", "MatUseCollectListPlugin_8", "macc-sca-form", new Object[0]));
                    break;
            }

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("不能引入。材料耗用归集新增方式为手工录入。", "MatUseCollectListPlugin_8", "macc-sca-form", new Object[0]));
        }

        return false;
    }

    /**
     * Mirrors isSysImport with TPLIMPORT as the accepted way. With no cost centre it passes when
     * any cost centre of the org uses template import; otherwise the pair's add type must be
     * TPLIMPORT, and anything else returns false.
     */
    private boolean isModelImport(String orgId, String costCenterId) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            List<Object> costCenterIdList = SysParamHelper.getSysParamCostCenter(orgId, "matcollectway", "TPLIMPORT", appId);
            if (CadEmptyUtils.isEmpty(costCenterIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("“成本参数”该核算组织下，材料耗用归集不存在“模板引入”的新增方式。", "MatUseCollectListPlugin_9", "macc-sca-form", new Object[0]));
                return false;
            }
            return true;
        }
        String addType = SysParamHelper.getScaSysParamAddType(orgId, costCenterId, "matcollectway", appId);
        if (StringUtils.isNotEmpty(addType)) {
            if ("TPLIMPORT".equals(addType)) {
                return true;
            }

            switch (addType) {
                case "INNERSYSIMPORT":
                    this.getView().showErrorNotification(ResManager.loadKDString("不能引入。材料耗用归集新增方式为从内部系统引入。", "MatUseCollectListPlugin_10", "macc-sca-form", new Object[0]));
                    break;
                case "APIINTERFACE":
                    this.getView().showErrorNotification(ResManager.loadKDString("不能引入。材料耗用归集新增方式为API接口。", "MatUseCollectListPlugin_7", "macc-sca-form", new Object[0]));
                    break;
                case "MANUALENTER":
                    this.getView().showErrorNotification(ResManager.loadKDString("不能引入。材料耗用归集新增方式为手工录入。", "MatUseCollectListPlugin_8", "macc-sca-form", new Object[0]));
                    break;
            }

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("不能引入。材料耗用归集新增方式为手工录入。", "MatUseCollectListPlugin_8", "macc-sca-form", new Object[0]));
        }

        return false;
    }

    /**
     * 从内部系统引入
     */
    private void fromInnerSysImport(String impType) {
        // Every later lookup parses this id, so an empty org stops here before any service call.
        String orgId = (String) this.getPageCache().get("org");
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不能操作。核算组织为空", "MatUseCollectListPlugin_11", "macc-sca-form", new Object[0]));
            return;
        }

        // 多选成本中心
        List<Long> costCenterIds = new ArrayList<>(10);
        // Cost centres are chosen in priority order: those picked in the last search
        // (filterContainerSearchClick), else the single cached cost centre, else every id offered
        // in the filter combo. For example, with [101,102] picked and "103" cached, the import
        // uses only 101 and 102.
        List<Long> selectedCenterIds = (List<Long>) SerializationUtils.fromJsonString((String) this.getPageCache().get("multiselectcostcenters"), List.class);
        String costCenterId = (String) this.getPageCache().get("costcenter");
        if (!CadEmptyUtils.isEmpty(selectedCenterIds)) {
            costCenterIds.addAll(selectedCenterIds);
        } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
            costCenterIds.add(Long.parseLong(costCenterId));
        } else {
            String costCenterSetStr = (String) this.getPageCache().get(PAGECACHE_COSTCENTERSET);
            Set<String> costCenterSet = (Set<String>) SerializationUtils.fromJsonString(costCenterSetStr, Set.class);
            costCenterSet.forEach(p -> costCenterIds.add(Long.parseLong(p)));
            // An empty combo set stops a multi-factory org with an error; an org without
            // multi-factory goes on with an empty list.
            boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));// 是否启动多工厂核算
            if (isEnableMultiFactory && CadEmptyUtils.isEmpty(costCenterSet)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系!", "MatUseCollectListPlugin_12", "macc-sca-form", new Object[0]));
                return;
            }
        }
        // The data-rule check narrows the cost centres only for finding cost-object rules; the
        // scheme lookup and the import call below still receive costCenterIds.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(Long.parseLong(orgId)),
                Sets.newHashSet(costCenterIds), MatUseHelper.getEntity(
                        this.getView().getFormShowParameter().getAppId()), this.getView().getFormShowParameter().getAppId());
        Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.parseLong(orgId), enableCostCenters);

        // With no cost-object rule for the permitted cost centres, nothing is imported.
        if (CadEmptyUtils.isEmpty(objRules)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可用的成本核算对象规则。", "MatUseCollectListPlugin_12", "macc-sca-form", new Object[0]));
            return;
        }

        // 判断是否启用“归集方案标识”如果未启用，跳过
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            // Calculation dimensions come from the org, the chosen cost centres and the rules
            // found above, and they select which collection schemes apply.
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.parseLong(orgId), costCenterIds, objRules);
            List<DynamicObject> collConfigs = ImportServiceHelper.getCollConfigs(Long.parseLong(orgId), calDimensionIds, MatUseHelper.getEntity(
                    this.getView().getFormShowParameter().getAppId()), this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                // 如果不存在归集方案标识，不进行生成
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的材料耗用归集方案。", "MatUseCollectListPlugin_12", "macc-sca-form", new Object[0]));
                return;
            }
        }

        Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
        List<Long> manuOrgs = new ArrayList<>(10);
        // 启动了多工厂核算，但是没有选择生产组织，则获取当前用户有权限的所有生产组织
        if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg"))) {
            List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(orgId), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            manuOrgs.addAll(userHasPermManuOrgs);
        } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg"))) {
            manuOrgs.add(Long.parseLong(this.getPageCache().get("manuorg")));
        }
        Map<String, String> responseInfo = MatUseServiceHelper.importMatUse(null, Long.parseLong(orgId), costCenterIds
                , manuOrgs, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());

        // The reply is cached as JSON so the "showReport" callback can read colReportId after the
        // user answers.
        String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
        this.getPageCache().put("responseInfo", responseInfoStr);
        BillList billList = this.getControl("billlistap");
        // On a "confirm" reply the list is refreshed before the prompt, and Yes opens the report;
        // any other reply goes to MsgUtils, which shows the message and refreshes the list.
        if ("confirm".equals(responseInfo.get("type"))) {
            billList.refresh();
            this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
        } else {
            MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
        }

    }


    /**
     * Opens one collection report bill by its id in a new main tab, using the same caption as the
     * report list.
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("材料耗用归集报告", "MatUseCollectListPlugin_2", "macc-sca-form"));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // The cost centres picked in the search filter are cached, when an accounting org is
        // cached, for fromInnerSysImport, which prefers them over the single cached cost centre.
        String orgId = (String) this.getPageCache().get("org");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            List<Long> multiCostCenters =
                    CadUtils.getMultiCostCentersByFilterName(args, "costcenter.id", Long.parseLong(orgId));
            // When no org is cached, the previously stored selection is left unchanged.
            this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("costcenter.name");
        List<ComboItem> comboItems = filterColumn.getComboItems();
        Set<String> costCenterSet = new HashSet<>(10);
        for (ComboItem comboItem : comboItems) {
            costCenterSet.add(comboItem.getValue());
        }
        this.getPageCache().put(PAGECACHE_COSTCENTERSET, SerializationUtils.toJsonString(costCenterSet));
        this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList<>()));
    }

    /**
     * 判断手工引入按钮是否应该可新增，原则：
     * 1. 如果按核算组织过滤，如果没有人工录入成本中心，校验失败
     * 2. 成本参数中新增方式不是手工录入，不可新增；不存在成本参数配置，可以新增
     * 3. 如果没有过滤核算组织和成本中心，新增校验通过
     *
     * @param acctOrgId    核算组织
     * @param costCenterId 成本中心
     * @return true:可以新增
     */
    private boolean isManualNewAdd(String acctOrgId, String costCenterId) {
        QFilter orgFilter = null;
        QFilter costCenterFilter = null;
        List<QFilter> filters = new ArrayList<QFilter>();


        if (StringUtils.isEmpty(acctOrgId) && StringUtils.isEmpty(costCenterId)) {
            // 都未过滤，则可以新增
            return true;
        }

        if (!StringUtils.isEmpty(acctOrgId)) {// 如果核算组织不为空，查询当前核算组织下是否存在手工录入成本中心
            QFilter qFilter = MatUseHelper.getCostCenterQFilter(acctOrgId, "matcollectway", this.getView().getFormShowParameter().getAppId());
            boolean exists = QueryServiceHelper.exists("bos_costcenter", new QFilter[]{qFilter});// 如果存在，手工引入按钮可新增
            if (!exists) {// 核算组织下，所有的成本中心都不是手工录入配置，则不可生成
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("所选核算组织下不存在材料耗用归集新增方式为手工录入的成本中心。", "MatUseCollectListPlugin_13", "macc-sca-form", new Object[0]));
                return false;
            }

            orgFilter = new QFilter("accountorg", "=", Long.valueOf(acctOrgId));
            filters.add(orgFilter);
        }
        if (!StringUtils.isEmpty(costCenterId)) {
            costCenterFilter = new QFilter("costcenter", "=", Long.valueOf(costCenterId));
            filters.add(costCenterFilter);
        }
        filters.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));

        // Only one row's matcollectway decides. With an org but no cost centre, that is whichever
        // parameter row of the org the query returns.
        DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "matcollectway",
                filters.toArray(new QFilter[0]));

        if (sysParam == null) {
            // 不存在配置，则可以新增
            return true;
        }
        switch (sysParam.getString("matcollectway")) {
            case "TPLIMPORT":
                this.getView().showErrorNotification(ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为模板引入。", "MatUseCollectListPlugin_14", "macc-sca-form", new Object[0]));
                break;
            case "APIINTERFACE":
                this.getView().showErrorNotification(ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为API接口。", "MatUseCollectListPlugin_15", "macc-sca-form", new Object[0]));
                break;
            case "INNERSYSIMPORT":
                this.getView().showErrorNotification(ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为内部系统引入。", "MatUseCollectListPlugin_16", "macc-sca-form", new Object[0]));
                break;
            case "MANUALENTER":
                return true;
        }
        return false;
    }

    /**
     * 上查来源单据
     */
    private void traceUpSourceBill() {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();

        if (selectedRows.size() > 0) {
            Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
            Map<String, List<Object>> probillEntryIdMap = this.getProbillEntryIds(primaryKeys);
            if (CadEmptyUtils.isEmpty(probillEntryIdMap)) {
                this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统引入，不能上查。", "ResourceUseBillListPlugin_13", "macc-sca-form", new Object[0]));
                return;
            }
            // 按来源单据类型分别上查
            for (Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
                String source = probill.getKey();
                SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source, probill.getValue(), null);
            }
        }
    }

    /**
     * Queries the entity for the current app and keeps only rows whose sourcebillid is above 0. It
     * groups those source bill ids by srcbilltype. For example, rows (1,500,A), (2,501,A) and
     * (3,0,B) give {A:[500,501]}. An empty map tells the caller that none of the bills came from
     * an internal system.
     */
    private Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
        Map<String, List<Object>> probillEntryIdMap = new HashMap(10);
        QFilter filter = new QFilter("id", "in", objIds);
        filter.and(new QFilter("sourcebillid", ">", 0L));
        String appNum = this.getView().getFormShowParameter().getAppId();
        DynamicObjectCollection rows = QueryServiceHelper.query(MatUseHelper.getEntity(appNum), "id,sourcebillid,srcbilltype", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        }

        for (DynamicObject row : rows) {
            String srcbilltype = row.getString("srcbilltype");
            probillEntryIdMap.computeIfAbsent(srcbilltype, p -> new ArrayList<>(10)).add(row.getLong("sourcebillid"));
        }

        return probillEntryIdMap;
    }


}
