/*
 * Backs a form that lists, for the user's permitted accounting organizations that have
 * multi-factory accounting enabled, each cost accounting system and production organization with
 * its current and last closed period, and lets the user close or reopen selected rows. Before
 * binding, the form closes itself if there is nothing to process; otherwise initData runs four
 * queries, joins them into one sorted row set and bulk-loads the entry grid. A toolbar click
 * passes first through beforeItemClick, which can cancel it for an empty selection or missing
 * function permission. Only then does itemClick call the close-account facade with one parameter
 * per selected row and write each row's outcome back into the grid.
 */
package kd.macc.sca.formplugin.closeaccount;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.account.CostCloseAccountFacade;
import kd.macc.sca.common.closeaccount.CostCloseAccountParam;

public class CostCloseAccountPlugin extends AbstractFormPlugin {

    /**
     * Used only to log how long each step of initData takes.
     */
    private static final Log LOG = LogFactory.getLog(CostCloseAccountPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes toolbar clicks to both beforeItemClick and itemClick; without it
        // neither handler runs.
        Toolbar toolbarap = this.getControl("toolbarap");
        toolbarap.addItemClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        EntryGrid entryGrid = this.getControl("entryentity");
        // An empty array here means no row is selected; refresh ignores the selection entirely.
        int[] selectedRowIndexs = entryGrid.getSelectRows();

        switch (itemKey) {
            case "btn_closeaccount":
                // The selection check runs before the permission check, so a user who selected
                // nothing gets only the tip and no permission lookup is made.
                if (selectedRowIndexs.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("没有选中行", "CostCloseAccountPlugin_0", "macc-sca-form"));
                    evt.setCancel(true);
                    return;
                }
                // isHasPermission may cancel evt itself, so the break simply ends processing
                // whatever the outcome.
                isHasPermission(evt, "/O6GR+6VXPQ2");
                break;
            case "btn_uncloseaccount":
                if (selectedRowIndexs.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("没有选中行", "CostCloseAccountPlugin_0", "macc-sca-form"));
                    evt.setCancel(true);
                    return;
                }
                isHasPermission(evt, "/O6GVID5/Q7Z");
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Reached only when beforeItemClick did not cancel the click, so both close actions can
        // rely on a non-empty selection.
        switch (itemKey) {
            case "btn_closeaccount":
                closeAccount();
                break;
            case "btn_uncloseaccount":
                undoCloseAccount();
                break;
            case "btn_refresh":
                initData();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the organizations where the user holds permItem on sca_closeaccount and cancels the
     * click unless the current request organization is among them.
     */
    private void isHasPermission(BeforeItemClickEvent evt, String permItem) {
        List<Long> orgPermission = PermissionHelper.getUserPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
                "sca_closeaccount", permItem);
        // A null list leaves the click allowed, while an empty list falls through and cancels it.
        if (orgPermission == null) {
            return;
        }
        if (orgPermission.size() == 0 || (!orgPermission.contains(RequestContext.get().getOrgId()))) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有此操作的功能权限，请联系管理员。",
                    "CostCloseAccountPlugin_1", "macc-sca-form"));
        }
    }

    /**
     * The facade returns only failures, keyed by organization and system ids, so the same
     * selection array must be passed to both the parameter builder and updateEntryResult to keep
     * rows aligned.
     */
    private void closeAccount() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        CostCloseAccountParam[] params = buildCloseAccountParams(selectedRowIndexs);
        CostCloseAccountFacade costCloseAccountFacade = new CostCloseAccountFacade();
        Map<String, String> resultMap = costCloseAccountFacade.doCloseAccount(params);
        updateEntryResult(selectedRowIndexs, resultMap, true);
    }

    /**
     * Mirrors closeAccount but calls the facade's undo path and passes false so rows get the
     * reopen result codes.
     */
    private void undoCloseAccount() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        CostCloseAccountParam[] params = buildCloseAccountParams(selectedRowIndexs);
        CostCloseAccountFacade costCloseAccountFacade = new CostCloseAccountFacade();
        Map<String, String> resultMap = costCloseAccountFacade.undoCloseAccount(params);
        updateEntryResult(selectedRowIndexs, resultMap, false);
    }

    /**
     * Marks each selected row with "A" or "B" after a close and "C" or "D" after a reopen. A row
     * counts as failed only when its key appears in resultMap, whose value becomes the row's log.
     */
    private void updateEntryResult(int[] selectedRowIndexs, Map<String, String> resultMap, boolean isClose) {
        String successResult = "A";
        String failResult = "B";
        if (!isClose) {
            successResult = "C";
            failResult = "D";
        }
        DynamicObject calorg, manuorg, costaccount;
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
            manuorg = (DynamicObject) this.getModel().getValue("manuorg", selectedRowIndexs[i]);
            costaccount = (DynamicObject) this.getModel().getValue("costaccount", selectedRowIndexs[i]);

            // The key joins the three reference ids with "&"; for calorg 100, manuorg 200 and
            // costaccount 300 it is "100&200&300", which must match the keys the facade puts in
            // resultMap.
            String key = calorg.getString("id") + "&" + manuorg.getString("id")
                    + "&" + costaccount.getString("id");
            if (resultMap.containsKey(key)) {
                this.getModel().setValue("result", failResult, selectedRowIndexs[i]);
                this.getModel().setValue("log", resultMap.get(key), selectedRowIndexs[i]);
            } else {
                // A successful close copies the row's current period into closeperiod, while a
                // successful reopen clears it; either way the old log text is cleared.
                if (isClose) {
                    this.getModel().setValue("closeperiod",
                            this.getModel().getValue("currentperiod", selectedRowIndexs[i]), selectedRowIndexs[i]);
                } else {
                    this.getModel().setValue("closeperiod", null, selectedRowIndexs[i]);
                }
                this.getModel().setValue("result", successResult, selectedRowIndexs[i]);
                this.getModel().setValue("log", null, selectedRowIndexs[i]);
            }
        }
    }

    /**
     * params[i] is built from row selectedRowIndexs[i], so the array keeps the selection's order
     * and length.
     */
    private CostCloseAccountParam[] buildCloseAccountParams(int[] selectedRowIndexs) {
        CostCloseAccountParam[] params = new CostCloseAccountParam[selectedRowIndexs.length];
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            CostCloseAccountParam ccp = new CostCloseAccountParam();
            // 核算组织
            DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
            // Any empty reference on a row yields null id and name fields rather than an exception
            // here.
            ccp.setCalorg(calorg != null ? Long.valueOf(calorg.getLong("id")) : null);
            ccp.setCalorgName(calorg != null ? calorg.getString("name") : null);
            // 生产组织
            DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg", selectedRowIndexs[i]);
            ccp.setManuorg(manuorg != null ? Long.valueOf(manuorg.getLong("id")) : null);
            ccp.setManuorgName(manuorg != null ? manuorg.getString("name") : null);
            // 成本核算体系
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount",
                    selectedRowIndexs[i]);
            ccp.setCostaccount(costaccount != null ? Long.valueOf(costaccount.getLong("id")) : null);
            ccp.setCostaccountName(costaccount != null ? costaccount.getString("name") : null);
            // 当前期间
            DynamicObject currentperiod = (DynamicObject) this.getModel().getValue("currentperiod",
                    selectedRowIndexs[i]);
            // The row's current period is sent as the period to close or reopen.
            ccp.setCloseperiod(currentperiod != null ? Long.valueOf(currentperiod.getLong("id")) : null);

            params[i] = ccp;
        }
        return params;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A true result means there is nothing to close, so the form shows a message and closes
        // without loading data.
        if (this.validateBeforeOpenForm()) {
            this.getView().showMessage(ResManager.loadKDString("核算组织未启用多工厂核算，不需要处理成本关账",
                    "CostCloseAccountPlugin_2", "macc-sca-form"));
            this.getView().close();
            return;
        }
        initData();
    }

    /**
     * Returns false, letting the form open, when the user has permission on all organizations or
     * when at least one cost accounting system of the permitted organizations has multi-factory
     * enabled. It returns true when no permitted organization is left after filtering.
     */
    private boolean validateBeforeOpenForm() {
        boolean flag = true;
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getAppId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, "sca_closeaccount",
                "47150e89000000ac");
        // All-organization permission skips the multi-factory check entirely.
        if (rs.hasAllOrgPerm()) {
            return false;
        }

        List<Long> hasPermOrgs = rs.getHasPermOrgs();
        if (CadEmptyUtils.isEmpty(hasPermOrgs)) {
            return true;
        }

        // Keeps only permitted organizations with the duty "10", the same filter initData applies.
        List<Long> orgList = OrgUnitServiceHelper.filterOrgDuty(hasPermOrgs, "10");
        if (CadEmptyUtils.isEmpty(orgList)) {
            return true;
        }

        // For example, with systems 10 and 11 where only 11 enables multi-factory, the loop stops
        // at 11 and returns false; an empty set leaves flag true.
        Set<Long> acctIdSet = this.getCostAcctIdSet(orgList, this.getView().getFormShowParameter().getAppId());
        Iterator<Long> ite = acctIdSet.iterator();
        while (ite.hasNext()) {
            Long costAcctId = ite.next();
            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costAcctId);
            if (enableMulFactory) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    private Set<Long> getCostAcctIdSet(List<Long> orgList, String appNum) {
        // The query filters below match getStartCostAccountDs, but this one filters by the form's
        // app id rather than a fixed "sca".
        String fields = "entryentity.costaccount.id id," + "entryentity.costaccount.name name";
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum", "=", appNum);

        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        DynamicObjectCollection col = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        // Collecting to a set drops duplicate system ids that appear under several organizations.
        return col.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    private void initData() {
        // The org field is set before any early return, so it is filled even when the grid stays
        // unchanged.
        Long currAcctOrg = RequestContext.get().getOrgId();
        this.getModel().setValue("org", currAcctOrg);

        List<Long> permOrgIds = getAllPermOrgs();// 获取所有有权限的组织
        if (CadEmptyUtils.isEmpty(permOrgIds)) {
            return;
        }

        List<Long> orgList = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");// 按核算职能筛选组织
        if (CadEmptyUtils.isEmpty(orgList)) {
            return;
        }

        // 只取启用多工厂核算的组织
        Iterator<Long> orgListIterator = orgList.iterator();
        // Removing through the iterator avoids a ConcurrentModificationException; null ids are
        // skipped and left in the list.
        while (orgListIterator.hasNext()) {
            Long orgId = orgListIterator.next();
            if (orgId == null) {
                continue;
            }

            boolean flag = OrgHelper.isOrgEnableMultiFactory(orgId);
            if (!flag) {
                orgListIterator.remove();
            }
        }
        if (CadEmptyUtils.isEmpty(orgList)) {
            return;
        }

        // Each dataset query is timed separately and logged against the previous step's end time.
        long startTime = System.currentTimeMillis();

        DataSet costAccountDs = getStartCostAccountDs(orgList, "sca");
        long ds1EndTime = System.currentTimeMillis();
        LOG.info(String.format(
                ResManager.loadKDString("获取第一个DataSet耗时(毫秒)：%d", "CostCloseAccountPlugin_3", "macc-sca-form"),
                (ds1EndTime - startTime)));
        DataSet curPeriodDs = getCostAccountCurPeriod(orgList);
        long ds2EndTime = System.currentTimeMillis();
        LOG.info(String.format(
                ResManager.loadKDString("获取第二个DataSet耗时(毫秒)：%d", "CostCloseAccountPlugin_4", "macc-sca-form"),
                (ds2EndTime - ds1EndTime)));
        DataSet produceOrgDs = getProduceOrgDs(orgList);
        long ds3EndTime = System.currentTimeMillis();
        LOG.info(String.format(
                ResManager.loadKDString("获取第三个DataSet耗时(毫秒)：%d", "CostCloseAccountPlugin_5", "macc-sca-form"),
                (ds3EndTime - ds2EndTime)));
        DataSet closeAccountTabDs = getCloseAccountTabDs(orgList);
        long ds4EndTime = System.currentTimeMillis();
        LOG.info(String.format(
                ResManager.loadKDString("获取第四个DataSet耗时(毫秒)：%d", "CostCloseAccountPlugin_6", "macc-sca-form"),
                (ds4EndTime - ds3EndTime)));

        // produceOrgDs is null when no organization has production organizations, so the other
        // three datasets are closed here because they will never be joined.
        if (produceOrgDs == null) {
            costAccountDs.close();
            curPeriodDs.close();
            closeAccountTabDs.close();
            return;
        }
        // 获取行的核算组织、成本核算体系、当前期间
        DataSet orgCostAccCurPeriodDs = costAccountDs.join(curPeriodDs)
                .on("calorg", "calorg")
                .on("costaccount", "costaccount")
                .select(costAccountDs.getRowMeta().getFieldNames(), new String[]{"currentperiod"})
                .finish();
        // The preceding inner join added the current period by calorg and costaccount, dropping
        // any started system with no matching period row. This inner join on calorg alone pairs
        // each organization-system row with every production organization of that organization; an
        // organization with 2 systems and 3 production organizations yields 6 rows.
        DataSet tempDs = orgCostAccCurPeriodDs.join(produceOrgDs)
                .on("calorg", "calorg")
                .select(orgCostAccCurPeriodDs.getRowMeta().getFieldNames(), new String[]{"manuorg", "manuorgnum"})
                .finish();
        // The left join keeps rows with no close-table match, leaving closeperiod null, then sorts
        // by organization number, system number and production organization number.
        DataSet resultDs = tempDs.leftJoin(closeAccountTabDs)
                .on("calorg", "calorg")
                .on("manuorg", "manuorg")
                .on("costaccount", "costaccount")
                .select(tempDs.getRowMeta().getFieldNames(), new String[]{"closeperiod"})
                .finish().orderBy(new String[]{"org.number asc", "entryentity.costaccount.number asc", "manuorgnum asc"});

        long dsJoinEndTime = System.currentTimeMillis();
        LOG.info(String.format(
                ResManager.loadKDString("DataSet关联耗时(毫秒)：%d", "CostCloseAccountPlugin_7", "macc-sca-form"),
                (dsJoinEndTime - ds4EndTime)));
        // The finally block closes every dataset, derived ones first, even when loading the grid
        // throws.
        try {
            initListData(resultDs);
        } finally {
            resultDs.close();
            tempDs.close();
            orgCostAccCurPeriodDs.close();
            closeAccountTabDs.close();
            produceOrgDs.close();
            curPeriodDs.close();
            costAccountDs.close();
        }
        long endTime = System.currentTimeMillis();
        LOG.info(String.format(
                ResManager.loadKDString("列表数据初始化耗时(毫秒)：%d", "CostCloseAccountPlugin_8", "macc-sca-form"),
                (endTime - dsJoinEndTime)));
    }

    /**
     * Copies each row into a TableValueSetter at consecutive indexes and replaces the grid's rows
     * in one batch.
     */
    private void initListData(DataSet dataSet) {
        TableValueSetter vs = new TableValueSetter();
        Iterator<Row> ite = dataSet.iterator();
        int i = 0;
        while (ite.hasNext()) {
            Row row = ite.next();
            vs.set("calorg", row.getLong("calorg"), i);
            vs.set("manuorg", row.getLong("manuorg"), i);
            vs.set("costaccount", row.getLong("costaccount"), i);
            vs.set("currentperiod", row.getLong("currentperiod"), i);
            vs.set("closeperiod", row.getLong("closeperiod"), i);
            i++;
        }
        // The existing grid rows are deleted only when the result has at least one row, so an
        // empty result leaves the old rows in place.
        if (vs.getCount() > 0) {
            this.getModel().deleteEntryData("entryentity");
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        }
    }

    /**
     * 获取所有有权限的组织
     */
    private List<Long> getAllPermOrgs() {
        // With all-organization permission this returns every organization with duty "10";
        // otherwise it returns just the explicitly permitted ones.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getAppId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, "sca_closeaccount",
                "47150e89000000ac");
        if (rs.hasAllOrgPerm()) {
            return OrgUnitServiceHelper.getAllOrg("10");
        } else {
            return rs.getHasPermOrgs();
        }
    }

    /**
     * The organization and system numbers are selected alongside the aliased ids so the final
     * orderBy in initData can sort by them.
     */
    public DataSet getStartCostAccountDs(List<Long> orgList, String appNum) {
        QFilter appNumQF = new QFilter("appnum", "=", appNum);
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{appNumQF, orgFilter, isEnabledFilter, isInitFilter, enable};
        return QueryServiceHelper.queryDataSet("CostCloseAccountPlugin.getStartCostAccountDs",
                "sca_startstdcost", "org as calorg,org.number," +
                        "entryentity.costaccount as costaccount,entryentity.costaccount.number",
                filters, "org.number asc,entryentity.costaccount.number asc");
    }

    /**
     * 查询核算组织、成本核算体系、当前期间
     */
    private DataSet getCostAccountCurPeriod(List<Long> orgList) {
        // Returns one row per system entry of each organization in cal_sysctrlentity, with no
        // filter beyond the organization list.
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter[] filters = {orgFilter};
        String selectedFields = "org as calorg,entry.costaccount as costaccount," +
                "entry.currentperiod as currentperiod";
        return QueryServiceHelper.queryDataSet(
                "CostCloseAccountPlugin.getCostAccountCurPeriod",
                "cal_sysctrlentity", selectedFields, filters, null);
    }

    /**
     * 查询生产组织DataSet
     */
    private DataSet getProduceOrgDs(List<Long> orgList) {
        // Builds one dataset per organization that has production organizations and unions them;
        // it returns null when no organization has any.
        DataSet produceOrgDs = null;
        for (int i = 0; i < orgList.size(); i++) {
            Long orgId = orgList.get(i);
            // Whether the organization itself has function "04" is passed on to getAllToOrg along
            // with the organization id.
            boolean isProduce = OrgUnitServiceHelper.checkOrgFunction(orgId, "04");
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, isProduce);
            if (CadEmptyUtils.isEmpty(productOrgs)) {
                continue;
            }
            // The organization id is embedded as a constant column, so for orgId 100 each returned
            // bos_org row carries calorg 100 next to its own id and number.
            DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "CostCloseAccountPlugin.getProduceOrgDs",
                    "bos_org",
                    orgId + " as calorg,"
                            + "id as manuorg,"
                            + "number as manuorgnum",
                    new QFilter[]{new QFilter("id", "in", productOrgs)},
                    null);
            // The first dataset starts the chain; each later one is unioned onto it, so all parts
            // share the same three columns.
            if (produceOrgDs == null) {
                produceOrgDs = dataSet;
            } else {
                produceOrgDs = produceOrgDs.union(dataSet);
            }
        }
        return produceOrgDs;
    }

    /**
     * 查询关账表
     */
    private DataSet getCloseAccountTabDs(List<Long> orgList) {
        // Close records are filtered by accounting organization only; the left join in initData
        // matches them to rows by production organization and system.
        QFilter orgFilter = new QFilter("calorg", "in", orgList);
        return QueryServiceHelper.queryDataSet("CostCloseAccountPlugin.getCloseAccountTabDs",
                "sca_closeaccounttable", "calorg,manuorg,costaccount,closeperiod",
                orgFilter.toArray(), null);
    }
}
