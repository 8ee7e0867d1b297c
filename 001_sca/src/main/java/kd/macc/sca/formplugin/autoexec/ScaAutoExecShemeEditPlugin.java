/*
 * Drives the edit form of an automatic execution scheme. It fills the business-type combo
 * according to the app the form was opened under, narrows the org, cost account and operation
 * pickers, and checks the org rows before saving. A scheme is tied to a schedule plan through the
 * sheduleplanid field. Clicking scheduleplan opens the scheduler form modally, and its close
 * callback writes back the plan id and description. Each save pushes the scheme's executor onto
 * the scheduled job, and closing the form when no scheme row with this id exists deletes the
 * linked schedule and its job.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * The same instance is registered as the F7 listener for the org, autoexecoper and costaccount
 * pickers, and beforeF7Select tells them apart by property name.
 */
public class ScaAutoExecShemeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only to record exceptions raised while syncing the job executor.
     */
    private static final Log logger = LogFactory.getLog(ScaAutoExecShemeEditPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        // The combo items are rebuilt on every bind, because they depend on the app id of the show
        // parameter rather than on the bill's data.
        initBusinessTypeItems();
        initSysDataEnable();
        // Resetting the dirty flag after the setup steps keeps values written during binding from
        // marking the bill as modified.
        getModel().setDataChanged(false);
    }

    private void initSysDataEnable() {
        // Preset schemes get advconap1, number, name, remark and appnum locked, while other
        // schemes keep them editable.
        Boolean ispreset = (Boolean) this.getModel().getValue("ispreset");
        this.getView().setEnable(!ispreset, "advconap1", "number", "name", "remark", "appnum");

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("scheduleplan");
        this.addClickListeners("addcard", "addimg", "addlabel", "modifycard");
        this.addClickListeners("deleteoper");

        // The three pickers share this plugin as listener, so every filter they get is built in
        // beforeF7Select.
        BasedataEdit orgF7 = this.getControl("org");
        orgF7.addBeforeF7SelectListener(this);
        final BasedataEdit autoexecoper = this.getControl("autoexecoper");
        autoexecoper.addBeforeF7SelectListener(this);
        final BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object rtn = closedCallBackEvent.getReturnData();
        // Null return data means the scheduler form was closed without returning a plan, so the
        // bill is left unchanged.
        if (rtn == null) {
            return;
        }
        if ("newshedule".equals(actionId) && rtn != null) {
            DynamicObject scheduleInfo = (DynamicObject) rtn;

            if (scheduleInfo != null) {
                // The plan id is cast to String and stored in sheduleplanid, which
                // skiptoSchedulePlan later reads to open this same plan for editing.
                String planid = (String) scheduleInfo.get("id");
                getModel().setValue("sheduleplanid", planid);
                String txtdesc = (String) scheduleInfo.get("txtdesc");
                // 去掉换行符
                txtdesc = txtdesc.replaceAll("[\r\n]", "");
                getModel().setValue("scheduleplan", txtdesc);
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only the scheduleplan control leads to an action here.
        if ("scheduleplan".equals(key)) {
            skiptoSchedulePlan();
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Cancelling the event stops the save before it runs, so the tip is the only feedback the
        // user gets.
        if ("bar_save".equals(itemKey)) {
            String message = checkAutoFinish();
            if (StringUtils.isNotBlank(message)) {
                getView().showTipNotification(message);
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns null when saving may go on, or else the first localized message found. The org rows
     * are only required when some execution row has business type sca_finishcalwizards. For
     * example, with one such row and an org row whose cost account is empty, the loop returns the
     * cost-account message for that row. A reference counts as missing when it is null or when its
     * masterid is 0.
     */
    private String checkAutoFinish() {
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        if (entryentity == null || entryentity.isEmpty()) {
            return null;
        }
        boolean flag = false;
        for (DynamicObject temp : entryentity) {
            if ("sca_finishcalwizards".equals(temp.getString("businesstype"))) {
                flag = true;
                break;
            }
        }

        if (!flag) {
            return null;
        }
        DynamicObjectCollection orgentry = getModel().getEntryEntity("orgentry");
        if (orgentry == null || orgentry.isEmpty()) {
            return ResManager.loadKDString("执行信息的业务类型包含有“完工产品结算”,适用组织与成本账簿不能为空", "ScaAutoExecShemeEditPlugin_2", "macc-sca-form",
                new Object[0]);
        }
        // Rows are checked in order, and within each row the org is checked before the cost
        // account, so only the first gap found is reported.
        for (DynamicObject temp : orgentry) {
            DynamicObject org = temp.getDynamicObject("org");
            DynamicObject costaccount = temp.getDynamicObject("costaccount");
            if (org == null || org.getLong("masterid") == 0) {
                return ResManager.loadKDString("执行信息的业务类型包含有“完工产品结算”,适用组织不能为空", "ScaAutoExecShemeEditPlugin_0", "macc-sca-form", new Object[0]);
            }
            if (costaccount == null || costaccount.getLong("masterid") == 0) {
                return ResManager.loadKDString("执行信息的业务类型包含有“完工产品结算”,适用组织的成本账簿不能为空", "ScaAutoExecShemeEditPlugin_1", "macc-sca-form",
                    new Object[0]);
            }
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        // This step is keyed only on the operate key and does not read the operation result,
        // unlike the refresh below.
        if ("save".equals(operate.getOperateKey())) {

            Long executor = this.getModel().getDataEntity().getLong("executor.id");
            String shedulePlanId = this.getModel().getDataEntity().getString("sheduleplanid");
            /**
             * 关联更新排程计划的作业执行人
             */
            updateSchemePlannExtor(shedulePlanId, executor);
        }
        // Reloads the form after a successful save so it shows the stored state.
        if (args.getSource() instanceof Save) {
            if (args.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("autoexecoper".equals(name)) {
            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            // The business type is read from the current row of entryentity, which is the row
            // whose operation is being picked.
            String businesstype = (String) getModel().getValue("businesstype", getModel().getEntryCurrentRowIndex("entryentity"));
            if (CadEmptyUtils.isEmpty(businesstype)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务类型。", "ScaAutoExecShemeEditPlugin_3", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Restricts the operation list to the numbers that getFiltersByType maps to this type.
            qFilters.add(getFiltersByType(businesstype));
        } else if ("org".equals(name)) {
            DynamicObject exector = getModel().getDataEntity().getDynamicObject("executor");
            if (exector == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“执行人”", "ScaAutoExecShemeEditPlugin_4", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Org permissions come from the chosen executor, not the logged-in user, and
            // filterOrgDuty then narrows them using the duty code "10".
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(exector.getLong("id")).getHasPermOrgs();
            List<Long> hasPermAccountOrgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            // The list falls back to every org with duty code "10" only when both the permitted
            // list and the filtered list are empty. A non-empty permitted list that filters down
            // to nothing gets no fallback.
            if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(hasPermAccountOrgIds)) {
                hasPermAccountOrgIds = OrgUnitServiceHelper.getAllOrg("10");
            }
            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            // When the list is empty, an id = -1 filter is added, so no org is shown.
            if (hasPermAccountOrgIds.isEmpty()) {
                qFilters.add(new QFilter("id", "=", -1L));
            } else {
                qFilters.add(new QFilter("id", "in", hasPermAccountOrgIds));
            }
        } else if ("costaccount".equals(name)) {
            // The org comes from the same orgentry row as the cost account being picked, found
            // through the event's row index.
            Object org = getModel().getValue("org", beforeF7SelectEvent.getRow());
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "ScaAutoExecShemeEditPlugin_5", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            // The org id and the current app number from AppIdHelper are passed to
            // StartCostHelper, which builds the account filter.
            QFilter filter = StartCostHelper.getEndInitCostAccountIdsFilter(((DynamicObject) org).getLong("id"), AppIdHelper.getCurAppNum(getView()));
            // Excludes the accounts already set on orgentry rows, including the current row's own
            // value, so the same account cannot be picked for two rows.
            QFilter selectedFilter = getSelectedCountsFilter();
            qFilters.add(filter);
            if (selectedFilter != null) {
                qFilters.add(selectedFilter);
            }
        }
    }

    /**
     * 同步更新自动执行方案作业的执行人
     * 
     * @param shedulePlanId 调度计划Id
     * @param executor 执行人
     */
    private void updateSchemePlannExtor(String shedulePlanId, Long executor) {
        // Follows the schedule to its job. It loads sch_schedule by plan id to read job.id, loads
        // that sch_job, sets runbyuser to the executor and saves it. It then calls
        // ScheduleManager.afterUpdateJob with the job id. Any exception in this chain is caught
        // and logged, so it never reaches the user, and the save that came before it is not
        // undone.
        try {
            DynamicObject schSchedule =
                BusinessDataServiceHelper.loadSingle("sch_schedule", "job", new QFilter[] {new QFilter("id", "=", shedulePlanId)});
            String jobId = schSchedule.getString("job.id");
            DynamicObject schJob =
                BusinessDataServiceHelper.loadSingle("sch_job", "id,runbyuser", new QFilter[] {new QFilter("id", "=", jobId)});
            schJob.set("runbyuser", executor);
            SaveServiceHelper.update(schJob);
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.afterUpdateJob(schJob.getString("id"));
        } catch (Exception e) {
            logger.error("更新调度作业执行人失败：", e);
        }

    }

    // 根据不同的appid,设置不同的业务类型

    private void initBusinessTypeItems() {
        // With no app id the method returns early, so the combo keeps the items it was designed
        // with. An app id other than sca, aca or eca leaves the list empty, and the combo is then
        // set to that empty list.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (CadEmptyUtils.isEmpty(appId)) {
            return;
        }
        ComboEdit businesstype = this.getControl("businesstype");
        List<ComboItem> items = new ArrayList(10);
        switch (appId) {
            // Only sca offers the BOM and routing types and sca_finishcalwizards, which is the
            // type that turns on the org checks in checkAutoFinish.
            case "sca":
                items.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("成本BOM", "ScaAutoExecShemeEditPlugin_10", "macc-sca-form", new Object[0])), "cad_costbom"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本BOM设置", "ScaAutoExecShemeEditPlugin_10", "macc-sca-form", new Object[0])),
                    "cad_bomsetting"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本工艺路线", "ScaAutoExecShemeEditPlugin_11", "macc-sca-form", new Object[0])),
                    "cad_router"));
                items.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("成本工艺路线设置", "ScaAutoExecShemeEditPlugin_10", "macc-sca-form", new Object[0])),
                    "cad_routersetting"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本核算对象", "ScaAutoExecShemeEditPlugin_6", "macc-sca-form", new Object[0])),
                    "cad_costobject"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计划产量归集", "ScaAutoExecShemeEditPlugin_7", "macc-sca-form", new Object[0])),
                    "cad_plannedoutputbill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("完工产量归集", "ScaAutoExecShemeEditPlugin_8", "macc-sca-form", new Object[0])),
                    "cad_factnedoutputbill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("资源耗用量归集", "ScaAutoExecShemeEditPlugin_9", "macc-sca-form", new Object[0])),
                    "sca_resourceuse"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeEditPlugin_12", "macc-sca-form", new Object[0])),
                    "sca_matusecollect"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeEditPlugin_13", "macc-sca-form", new Object[0])),
                    "sca_mfgfeebill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeEditPlugin_14", "macc-sca-form", new Object[0])),
                    "sca_matalloc"));
                items.add(
                    new ComboItem(new LocaleString(ResManager.loadKDString("完工产品结算", "ScaAutoExecShemeEditPlugin_15", "macc-sca-form", new Object[0])),
                        "sca_finishcalwizards"));

                break;

            // aca uses its own aca_ values for material collection, manufacturing fee and material
            // allocation, while sharing the cad_ and sca_resourceuse values with sca.
            case "aca":
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本核算对象", "ScaAutoExecShemeEditPlugin_6", "macc-sca-form", new Object[0])),
                    "cad_costobject"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计划产量归集", "ScaAutoExecShemeEditPlugin_7", "macc-sca-form", new Object[0])),
                    "cad_plannedoutputbill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("完工产量归集", "ScaAutoExecShemeEditPlugin_8", "macc-sca-form", new Object[0])),
                    "cad_factnedoutputbill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("资源耗用量归集", "ScaAutoExecShemeEditPlugin_9", "macc-sca-form", new Object[0])),
                    "sca_resourceuse"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeEditPlugin_12", "macc-sca-form", new Object[0])),
                    "aca_matusecollect"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeEditPlugin_13", "macc-sca-form", new Object[0])),
                    "aca_mfgfeebill"));

                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeEditPlugin_14", "macc-sca-form", new Object[0])),
                    "aca_matalloc"));

                break;

            // eca lists five values, two of which, eca_workhoursfee and cad_mfgfeeallocco, appear
            // in no other app's list.
            case "eca":
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本核算对象", "ScaAutoExecShemeEditPlugin_6", "macc-sca-form", new Object[0])),
                    "cad_costobject"));

                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeEditPlugin_12", "macc-sca-form", new Object[0])),
                    "aca_matalloc"));

                items.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeEditPlugin_13", "macc-sca-form", new Object[0])), "cad_mfgfeebill"));

                items.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("工时费用归集", "ScaAutoExecShemeEditPlugin_18", "macc-sca-form", new Object[0])),
                    "eca_workhoursfee"));

                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本中心内分配", "ScaAutoExecShemeEditPlugin_19", "macc-sca-form", new Object[0])),
                    "cad_mfgfeeallocco"));

                break;

        }

        businesstype.setComboItems(items);
    }

    /**
     * Maps a business type to the operation numbers allowed for it and returns a number-in filter.
     * Both the autoexecoper picker and the auto-fill query in propertyChanged use this filter.
     * Several types share one number: for example, cad_costobject and sca_resourceuse both map to
     * SYSIMPORT, while sca_finishcalwizards allows three numbers. A type with no matching case
     * gives an in-filter over an empty list.
     */
    private QFilter getFiltersByType(String businesstype) {
        List<String> numberList = new ArrayList(10);
        switch (businesstype) {
            case "cad_costbom":
                numberList.add("COSTBOM");
                break;
            case "cad_bomsetting":
                numberList.add("REFRESHBOM");
                break;
            case "cad_router":
                numberList.add("ROUTER");
                break;
            case "cad_routersetting":
                numberList.add("REFRESHROUTE");
                break;
            case "cad_costobject":
            case "aca_matusecollect":
            case "sca_matusecollect":
            case "sca_resourceuse":
            case "cad_plannedoutputbill":
            case "cad_factnedoutputbill":
            case "sca_mfgfeebill":
            case "aca_mfgfeebill":
            case "cad_mfgfeebill":
                numberList.add("SYSIMPORT");
                break;
            case "sca_matalloc":
            case "aca_matalloc":
            case "eca_workhoursfee":
            case "cad_mfgfeeallocco":
                numberList.add("IMPORT");
                break;
            // None of these three types, nor sca_purchpricediff below, is offered by
            // initBusinessTypeItems, yet they still map to numbers here.
            case "aca_mfgfeealloccc":
            case "sca_mfgfeealloc":
            case "aca_mfgfeeallocco":
                numberList.add("ALLOC");
                break;

            case "sca_purchpricediff":

                numberList.add("IMPORT");

                break;

            case "sca_finishcalwizards": // 完工产品结算
                numberList.add("AUTOCALC");
                numberList.add("AUTOCALC_PB");
                numberList.add("FINISH_CALC");
                break;

        }
        return new QFilter("number", "in", numberList);

    }

    /**
     * 关闭前为了去除排程计划有了属性，没有了单据的问题
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Runs only when a plan id is linked. If no sca_autoexecsheme row has this bill's id, the
        // linked sch_schedule and the sch_job it points at are both deleted.
        Object id = this.getModel().getValue("id");
        String shedulePlanId = this.getModel().getDataEntity().getString("sheduleplanid");
        if (StringUtils.isNotBlank(shedulePlanId)) {
            boolean exists = QueryServiceHelper.exists("sca_autoexecsheme", new QFilter[] { new QFilter("id", "=", id) });
            if (!exists) {
                DynamicObject scheme = QueryServiceHelper.queryOne("sch_schedule", "job", new QFilter[] { new QFilter("id", "=", shedulePlanId) });
                if (scheme != null) {
                    // The job id must be read before the schedule row is deleted, because it is
                    // only reachable through that row.
                    String jobId = scheme.getString("job");
                    DeleteServiceHelper.delete("sch_schedule", new QFilter[] {new QFilter("id", "=", shedulePlanId)});
                    DeleteServiceHelper.delete("sch_job", new QFilter[] {new QFilter("id", "=", jobId)});
                }
            }
        }
    }

    private void skiptoSchedulePlan() {

        IBillModel billmodel = (IBillModel) getModel();
        // A new bill has no id yet, but the task parameter needs a scheme id. So one is generated
        // from the entity's table alias and set on the data entity, and the exists check in
        // beforeClosed then looks up that same id.
        long id = (long) billmodel.getValue("id");
        if (StringUtils.isBlank(id) || id == 0) {
            String tableName = billmodel.getDataEntityType().getAlias();
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            id = ids[0];
            billmodel.getDataEntity().set("id", id);
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sch_schedule");
        String scheduleId = (String) this.getView().getModel().getValue("sheduleplanid");
        // With no linked plan, sch_schedule opens in add-new mode with the parameters needed to
        // create its task. Otherwise the linked plan opens for editing.
        if (scheduleId == null || scheduleId.trim().length() == 0) {
            parameter.setStatus(OperationStatus.ADDNEW);
            String appId = this.getView().getFormShowParameter().getAppId();
            // Example: scheme id 123 under app sca gives {"schemeId":123, "appId":"sca"}.
            String idJson = "{\"schemeId\":" + id + ", \"appId\":\"" + appId + "\"}";
            parameter.setCustomParam("paramjsonstr", idJson);
            parameter.setCustomParam("taskclassname", "kd.macc.sca.business.task.ScaAutoExecSchemeTask");
            // Each of the three apps sets its own task definition id and task name. Any other app
            // id sets neither.
            switch (appId) {
                case "sca":
                    parameter.setCustomParam("taskdefineid", "0X5HC+L4=/63");
                    parameter.setCustomParam("taskname",
                        ResManager.loadKDString("标准成本核算后台自动创建计划", "ScaAutoExecShemeEditPlugin_17", "macc-sca-form", new Object[0]));
                    break;
                case "aca":
                    parameter.setCustomParam("taskname",
                        ResManager.loadKDString("实际成本核算后台自动创建计划", "ScaAutoExecShemeEditPlugin_16", "macc-sca-form", new Object[0]));
                    parameter.setCustomParam("taskdefineid", "14IEF8L39FK=");
                    break;
                case "eca":
                    parameter.setCustomParam("taskdefineid", "2MNPRD=O/27R");
                    parameter.setCustomParam("taskname",
                        ResManager.loadKDString("服务成本核算后台自动创建计划", "ScaAutoExecShemeEditPlugin_20", "macc-sca-form", new Object[0]));
                    break;
            }
            // 调度方案的编码
            parameter.setCustomParam("tasknumber", appId + "_autocreate" + System.currentTimeMillis());
            // The task number is built from the app id, the fixed text _autocreate and the current
            // time in milliseconds.
            parameter.setCustomParam("taskappnumber", appId);
            DynamicObject executor = (DynamicObject) billmodel.getValue("executor");
            // The executor is passed on only when one is already set on the bill.
            if (executor != null) {
                parameter.setCustomParam("executor", executor.get("id"));
            }
        } else {
            parameter.setPkId(scheduleId);
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setHasRight(true);
        parameter.setCustomParam("frombiz", "true");
        // The newshedule action id sends the returned plan to closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));
        getView().showForm(parameter);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        // Only the first change in the set is read, and its row index is used for the org case.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            case "businesstype":
                String type = (String) getModel().getValue("businesstype", index);
                if (CadEmptyUtils.isEmpty(type)) {
                    getModel().setValue("autoexecoper", null, index);
                    break;
                }
                DynamicObject queryOne = QueryServiceHelper.queryOne("sca_autoexecoper", "id", new QFilter[] { getFiltersByType(type) });
                getModel().setValue("autoexecoper", queryOne == null ? null : queryOne.getLong("id"), index);
                // The operation cell is refreshed explicitly so the auto-filled value shows on the
                // current row.
                getView().updateView("entryentity.autoexecoper", index);
                break;
            case "org":
                updateCostAccount(rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the account forces it to be picked again under the new org's filter.
     */
    private void updateCostAccount(int rowIndex) {
        getModel().setValue("costaccount", null, rowIndex);

    }

    /**
     * Collects the pk values of cost accounts set on orgentry rows into a set, so duplicates
     * collapse. It returns null when no row has an account, and the caller then adds no exclusion
     * filter.
     */
    private QFilter getSelectedCountsFilter() {
        DynamicObjectCollection entry = (DynamicObjectCollection) getModel().getEntryEntity("orgentry");
        Set<Object> costAccounts = entry.stream().filter(e -> (e.getDynamicObject("costaccount") != null))
            .map(e -> e.getDynamicObject("costaccount").getPkValue()).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(costAccounts)) {
            return new QFilter("id", "not in", costAccounts);
        }
        return null;
    }
}
