/*
 * Drives an edit form for a bill whose header holds accounting org, production org, cost account
 * and period, with an entry grid of cost centers, cost objects and totals and a detail grid of
 * sub-element values under each entry. Lookup lists are narrowed by the fields already filled in.
 * On opening, beforeBindData seeds defaults, checks the period against the current one and flags
 * rows whose difference values were edited separately; afterBindData then shows production org,
 * required, only for multi-factory orgs. Edits run through propertyChanged, which shares
 * page-cache keys with the other handlers: "diffCalcIsMannual"+row and "costdriverMannual" sync
 * difference values, "fileName" and "oldFileValue" back the confirmation answered in
 * confirmCallBack, and "copy", set in beforeDoOperation, is read when a copied bill binds. Saving
 * is gated by a production-org check and a per-row cost-center check.
 */
package kd.macc.sca.formplugin.equivalent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class EquivalentEditPlugin extends AbstractBillPlugIn {

    /**
     * Holds the callback id. showConfirm and confirmCallBack spell the same literal
     * "changeConfirmCallBacks", so all three must stay equal if one is renamed.
     */
    private static final String confirmCallBacks = "changeConfirmCallBacks";

    /**
     * Toolbar keys that beforeBindData hides when the bill's period differs from the current
     * period, so a past-period bill cannot be saved, have rows added or deleted, or be
     * batch-filled from these items.
     */
    private static final String[] visFileName = {"bar_save", "advconbaritemap", "advconbaritemap1",
            "batchfillentry", "addrow", "deleterow","batchfill"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks from both advanced-toolbar containers to itemClick, where the batchfill
        // and batchfillentry keys are handled.
        this.addItemClickListeners(new String[]{"advcontoolbarap", "advcontoolbarap1"});

        //对生产组织控制
        BasedataEdit costType = this.getControl("manuorg");
        // Offers only production orgs the current user may use under the chosen accounting org,
        // scoped by this bill's entity name and app id. Without an accounting org the lookup is
        // cancelled with a tip.
        costType.addBeforeF7SelectListener((evt) -> { // beforeF7Select给控件绑定过滤事件
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) createorg.getPkValue(), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg");
                if (!ObjectUtils.isEmpty(manuorg) && !CollectionUtils.isEmpty(manuOrg)) {
                    // The cast makes this call List.remove(Object), so it drops the already
                    // selected org rather than an element by index; e.g. permitted [11, 12, 13]
                    // with 12 selected leaves the filter id in [11, 13].
                    manuOrg.remove((Long) manuorg.getPkValue());
                }
                qFilters.add(new QFilter("id", "in", manuOrg));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","EquivalentEditPlugin_0","macc-sca-form",new Object[0]));
                evt.setCancel(true);
            }
        });
        //对成本账簿控制
        BasedataEdit costaccount = this.getControl("costaccount");
        // Limits cost accounts to those enabled for standard costing under the chosen accounting
        // org, see getCostAccountFilter.
        costaccount.addBeforeF7SelectListener((evt) -> { // beforeF7Select给控件绑定过滤事件
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                QFilter costAccountFilter = this.getCostAccountFilter(createorg);
                qFilters.add(costAccountFilter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","EquivalentEditPlugin_0","macc-sca-form",new Object[0]));
                evt.setCancel(true);
            }
        });
        //过滤成本中心
        BasedataEdit costcenter = this.getControl("costcenter");
        // Cost centers must belong to the accounting org. When that org runs multi-factory mode
        // they must also belong to the selected production org, which is then required before the
        // list opens.
        costcenter.addBeforeF7SelectListener((evt) -> { // beforeF7Select给控件绑定过滤事件
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                Long orgId = createorg.getLong("id");
                boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                if (enableMultiFactory) {
                    DynamicObject manuOrg = (DynamicObject) this.getModel().getValue("manuorg");
                    if (manuOrg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择生产组织。","EquivalentEditPlugin_1","macc-sca-form",new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    List<Long> manuList = new ArrayList<>(1);
                    manuList.add(manuOrg.getLong("id"));
                    Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuList, this.getView().getFormShowParameter().getAppId());
                    // This filter is added before the cost account check below, but a missing cost
                    // account still cancels the whole lookup.
                    qFilters.add(new QFilter("id","in",centerIds));
                }

                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。","EquivalentEditPlugin_2","macc-sca-form",new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Besides the accounting org match, only rows with org duty 4 are listed.
                QFilter showorgduty = new QFilter("orgduty", "=", 4l);
                QFilter calorg = new QFilter("accountorg", "=", createorg.getPkValue());
                qFilters.add(showorgduty);
                qFilters.add(calorg);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","EquivalentEditPlugin_0","macc-sca-form",new Object[0]));
                evt.setCancel(true);
            }
        });
        //过滤期间
        BasedataEdit beginperiod = this.getControl("period");
        // Both accounting org and cost account are required because the usable period range comes
        // from the enablement record for that pair.
        beginperiod.addBeforeF7SelectListener((evt) -> { // beforeF7Select给控件绑定过滤事件
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","EquivalentEditPlugin_0","macc-sca-form",new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。","EquivalentEditPlugin_2","macc-sca-form",new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            QFilter usePeriodFilter = this.getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
            // Null means no enablement record exists for the org and cost account, so no range can
            // be built and the lookup is cancelled instead of listing every period.
            if (usePeriodFilter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("在“启用标准核算”中未找到可用期间,请维护启用标准核算数据。","EquivalentEditPlugin_3","macc-sca-form",new Object[0]));
                evt.setCancel(true);
                return;
            }
            filterParameter.getQFilters().add(usePeriodFilter);
        });

        //过滤成本对象
        BasedataEdit costobject = this.getControl("costobject");
        // Builds the cost object lookup for the entry row being edited; a period and that row's
        // cost center must be set first.
        costobject.addBeforeF7SelectListener((evt) -> { // beforeF7Select给控件绑定过滤事件
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            if (period == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算期间。","EquivalentEditPlugin_4","macc-sca-form",new Object[0]));
                evt.setCancel(true);
                return;
            }

            int entryentity = this.getModel().getEntryCurrentRowIndex("entryentity");
            // The cost center is read from the focused entry row, so the list depends on which row
            // the user is editing.
            DynamicObject costcenterData = this.getModel().getEntryRowEntity("entryentity", entryentity).getDynamicObject("costcenter");
            if (costcenterData == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本中心。","EquivalentEditPlugin_5","macc-sca-form",new Object[0]));
                evt.setCancel(true);
                return;
            }

            // Collects the cost object ids of every entry row, the current one included, so each
            // cost object can appear on at most one row of the bill.
            DynamicObjectCollection entryentityData = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<Long> collect = entryentityData.stream().map(o -> {
                return o.getLong("costobject.id");
            }).filter(o -> o != null)
                    .collect(Collectors.toList());

            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            //不能选择已使用成本对象
            if(!CollectionUtils.isEmpty(collect)) {
                QFilter idQf = new QFilter("id", "not in", collect);
                qFilters.add(idQf);
            }
            //排除已结算的成本对象
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            // Cost objects already settled under the bill's cost account are excluded; the cost
            // account is read here without its own null check.
            Set<Long> costObjectIds = CostObjectHelper.getSettlCostObject(costAccount.getLong("id"));
            qFilters.add(new QFilter("id", "not in", costObjectIds));
            //根据成本中心过滤,增加产品类型过滤
            QFilter costcenterQf = new QFilter("costcenter", "=", costcenterData.getPkValue());
            // Of what remains, only product type "C" rows under the row's cost center are offered.
            qFilters.add(new QFilter("producttype", "=", "C"));
            qFilters.add(costcenterQf);
        });
    }

    // 返回的是FormView中的ModelEntityType的name，也就是数据实体编码
    protected String getBillEntityId() {
        // The returned name is passed as the permission scope when the production-org lookup asks
        // which orgs the user may use.
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 获得启用标准核算表中的实际可用期间
     */
    public QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
        // Returns null when no enablement row matches; callers must treat that as "no usable
        // period".
        QFilter result = null;
        QFilter periodfilter = new QFilter("org", "=", orgId);
        periodfilter.and(new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity", "org.id orgid,entry.costaccount.id acctid,"
                + "entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", periodfilter.toArray());
        // Only the first matching row is used. Example: period type 7, start period id 100,
        // current period id 105 gives periodtype = 7 and id >= 100 and id <= 105; a missing start
        // or current period leaves that side of the range open.
        if (cal_sysctrlentity.size() > 0) {
            DynamicObject periodDO = cal_sysctrlentity.get(0);
            result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
            if (periodDO.get("startperiod") != null) {
                result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));
            }
            if (periodDO.get("currentperiod") != null) {
                result.and(new QFilter("id", "<=", periodDO.getLong("currentperiod")));
            }
        }
        return result;
    }

    //核算组织和成本账簿取与启用标准成本启用中共用的成本账簿
    private QFilter getCostAccountFilter(DynamicObject org) {
        // Queries the standard-cost enablement bill for app "sca" rows of this org whose detail is
        // both enabled and initialised, and returns an id-in filter over their cost accounts. The
        // list may be empty, and it holds duplicates when several rows name the same account.
        List<Long> costaccountIds = new ArrayList<>();
        //当前组织
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        //启用明细启用
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        //启用标准成本--应用账套sca
        QFilter qfAppNum = new QFilter("appnum", "=", "sca");
        QFilter isinitFilter = new QFilter("entryentity.isinit", "=", true);
        //查询已经启用成本标准的启用标准成本数据
        DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id",
                new QFilter[]{orgFilter, isStartStdCostFilter, qfAppNum, isinitFilter});
        for (DynamicObject costaccount : costaccounts) {
            costaccountIds.add(costaccount.getLong("id"));
        }
        return new QFilter("id", "in", costaccountIds);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Seeds header defaults between beginInit and endInit, the same bracket the class puts
        // around its other programmatic writes. The parent view, when present, supplies a
        // remembered production org and cost account through its page cache.
        IFormView parentView = this.getView().getParentView();
        this.getModel().beginInit();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String acctOrg = (String)formShowParameter.getCustomParam("orgId");
        // The org id custom param is applied only to an empty org, so an existing bill keeps its
        // own org.
        if (acctOrg != null && this.getModel().getValue("org") == null) {
            getModel().setValue("org", acctOrg);
        }
        if (parentView != null) {
            // 设置生产组织
            String manuorg = (String)parentView.getPageCache().get("manuorgMine");
            // Cached values are applied only when the field is empty and they check out against
            // the accounting org from the custom param. With no such param both checks return
            // false and nothing is applied.
            if (manuorg != null && this.getModel().getValue("manuorg") == null && this.checkManuOrg(acctOrg, manuorg)) {
                getModel().setValue("manuorg", manuorg);
            }

            String costaccount = (String)parentView.getPageCache().get("costaccountMine");
            if (costaccount != null && this.getModel().getValue("costaccount") == null && this.checkCostAccount(acctOrg, costaccount)) {
                getModel().setValue("costaccount", costaccount);
            }

            // The copy flag may sit in either the parent's or this view's page cache; a copied
            // bill gets the current period instead of the source bill's.
            if ("copy".equals(parentView.getPageCache().get("copy")) || "copy".equals(this.getView().getPageCache().get("copy"))) {
                this.setPeriod();
            }
        }

        this.getModel().endInit();
        // After init ends, an empty period is filled with the current one and a set period is
        // compared with it. Example: bill period 101 against current 105 puts the form in view
        // status and hides visFileName. If org or cost account is empty, getCurrPeriod returns 0,
        // which also differs from any set period.
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        Boolean flag = true;
        if (period == null) {
            this.setPeriod();
        } else {
            // 当期间不为当前期间时，单据设置为查看态
            Long periodId = period.getLong("id");
            Long currPeriodId = this.getCurrPeriod();
            if (currPeriodId.compareTo(periodId) != 0) {
                this.getView().setStatus(OperationStatus.VIEW);
                flag = false;
            }
        }

        // 不为当前期间时，隐藏按钮
        this.getView().setVisible(flag, visFileName);


        // Marks the freshly seeded model as unchanged, so the defaults alone do not count as user
        // changes.
        this.getModel().setDataChanged(false);
        // A row whose totalvalen differs from diffcalctotalvalen is flagged
        // "diffCalcIsMannual"+rowIndex, meaning its difference value was set separately and must
        // not be overwritten when totalvalen changes. A row with null totalvalen is never flagged.
        int i = 0;
        DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        Iterator entryIterator = entryentity.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject obj = (DynamicObject)entryIterator.next();
            if (obj.getString("totalvalen") != null && !obj.getString("totalvalen").equals(obj.getString("diffcalctotalvalen"))) {
                this.getPageCache().put("diffCalcIsMannual" + i, "1");
            }

            ++i;
        }
    }

    /**
     * True only when a cost account with the given id exists and its accounting org id equals
     * acctOrg. A null or empty id returns false, and a non-numeric string makes Long.parseLong
     * throw NumberFormatException.
     */
    private boolean checkCostAccount(String acctOrg, String costaccount) {
        if (acctOrg != null && costaccount != null && !"".equals(costaccount)) {
            DynamicObject costAccountData = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg.id as calorgid", new QFilter[]{new QFilter("id", "=", Long.parseLong(costaccount))});
            if (costAccountData != null) {
                Long calorgid = costAccountData.getLong("calorgid");
                if (calorgid != null && calorgid == Long.parseLong(acctOrg)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * True when the production org id is among the orgs that OrgUnitServiceHelper.getAllToOrg
     * returns for the accounting org with these fixed arguments; null or empty input returns
     * false.
     */
    private boolean checkManuOrg(String acctOrg, String manuorg) {
        if (acctOrg != null && manuorg != null && !"".equals(manuorg)) {
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", Long.parseLong(acctOrg), true);
            return productOrgs.contains(Long.parseLong(manuorg)) ? true : false;
        } else {
            return false;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applies production-org visibility after binding, inside beginInit/endInit because the
        // call may clear manuorg.
        this.getModel().beginInit();      
        this.changeManuorgStatus();
        this.getModel().endInit();
    }

    /**
     * 获取当前期间
     */
    private Long getCurrPeriod() {
        // Reads the current period id from the enabled enablement record for the bill's org and
        // cost account. It returns 0 when either field is empty or no record matches, and callers
        // treat 0 as "no current period".
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            return 0L;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return 0L;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount,isInitFilter });

        if (res != null) {
            return res.getLong("currentperiod");
        }

        return 0L;
    }

    /**
     * 生产组织根据核算组织是否启用多工厂模式控制
     */
    private void changeManuorgStatus() {
        // The variable holds the accounting org, not a cost account. A multi-factory org gets a
        // visible, required production org; any other org, or an empty one, hides the field, makes
        // it optional and clears its value.
        Object costaccount = this.getModel().getValue("org");
        BasedataEdit manuorg = (BasedataEdit)this.getView().getControl("manuorg");
        if (!ObjectUtils.isEmpty(costaccount)) {
            DynamicObject costaccountData = (DynamicObject)costaccount;
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory((Long)costaccountData.getPkValue());
            if (enableMulFactory) {
                manuorg.setMustInput(true);
            } else {
                manuorg.setMustInput(false);
                this.getModel().setValue("manuorg", null);
            }

            this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
            manuorg.setMustInput(false);
            this.getModel().setValue("manuorg", null);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the two batch-fill keys are handled; any other key does nothing beyond the base
        // call above.
        String itemKey = evt.getItemKey();
        switch(itemKey) {
            case "batchfill":
                this.batchFill(this.getView(), "entryentitydetail", new String[]{"detailvalen"});
                break;
            case "batchfillentry":
                // After entry totals are filled, detail rows whose value is empty or zero inherit
                // their entry's total, see setBatchCostDriverDetail.
                this.batchFill(this.getView(), "entryentity", new String[]{"totalvalen"});
                this.setBatchCostDriverDetail();
                break;
        }

    }

    /**
     * 根据所传字段执行对应菜单的批量填充 按钮
     *
     * @param entryName 分录字段标识
     * @param needFillFields 执行批量填充的字段集合
     */
    private void batchFill(IFormView view, String entryName, String[] needFillFields) {
        // Copies the focused cell's value into the same column of every row below it, leaving rows
        // above untouched. Example: 5 rows with focus on row 1 holding 0.6 sets rows 2, 3 and 4 to
        // 0.6.
        IDataModel model = view.getModel();

        int currentRow = model.getEntryCurrentRowIndex(entryName);
        EntryGrid entryGrid = view.getControl(entryName);
        String selKey = entryGrid.getEntryState().getFocusField();

        List<String> needFillFieldList = Arrays.asList(needFillFields);
        // The column check runs first, so a focus key outside the allowed list gets the column
        // message rather than the select-a-cell one.
        if (!needFillFieldList.contains(selKey)) {
            view.showTipNotification(ResManager.loadKDString("该列不支持批量填充。","EquivalentEditPlugin_6","macc-sca-form",new Object[0]));
            return;
        } else if (currentRow == -1 || CadEmptyUtils.isEmpty(selKey) || "0".equals(selKey)) {
            view.showTipNotification(ResManager.loadKDString("请选择单元格。","EquivalentEditPlugin_7","macc-sca-form",new Object[0]));
            return;
        } else {
            Object selValue = model.getValue(selKey, currentRow);
            // A null value is refused instead of clearing the rows below.
            if (selValue == null) {
                view.showTipNotification(ResManager.loadKDString("请正确选择值填充。","EquivalentEditPlugin_8","macc-sca-form",new Object[0]));
                return;
            } else {
                int rowCount = model.getEntryRowCount(entryName);
                for(int i = currentRow + 1; i < rowCount; ++i) {
                    model.setValue(selKey, selValue, i);
                }
            }
        }

    }


    private void setBatchCostDriverDetail() {
        // For each entry row, every detail row whose detailvalen is null or zero takes the entry's
        // totalvalen, and non-zero values are kept. Example: total 0.8 with details [null, 0, 0.5]
        // becomes [0.8, 0.8, 0.5]. Values are written to the data entity directly, not through
        // model.setValue.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection allocEntrys = billObj.getDynamicObjectCollection("entryentity");
        Iterator allocEntryIterator = allocEntrys.iterator();

        while(allocEntryIterator.hasNext()) {
            DynamicObject allocEntry = (DynamicObject)allocEntryIterator.next();
            Object totalvalen = allocEntry.get("totalvalen");
            DynamicObjectCollection productSubEntrys = allocEntry.getDynamicObjectCollection("entryentitydetail");
            Iterator productSubEntryIterator = productSubEntrys.iterator();

            while(productSubEntryIterator.hasNext()) {
                DynamicObject productSubEntry = (DynamicObject)productSubEntryIterator.next();
                BigDecimal detailvalen = (BigDecimal)productSubEntry.get("detailvalen");
                if (!ObjectUtils.isEmpty(detailvalen) && BigDecimal.ZERO.compareTo(detailvalen) != 0) {
                    continue;
                }

                productSubEntry.set("detailvalen", totalvalen);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        // Only the first change in the set is examined. Its row index refers to the entry row or
        // the detail row, depending on which grid the changed field sits in.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        Object oldValue = propertyChangedArgs.getChangeSet()[0].getOldValue();
        int index = propertyChangedArgs.getChangeSet()[0].getRowIndex();
        String fileName = propertyChangedArgs.getProperty().getName();
        DynamicObject equivalentObj;
        QFilter subElementIdFilter;
        DynamicObject elementAndSubelement;
        String subElementDetail;
        String type;
        switch (fileName) {
            case "org":
                this.changeManuorgStatus();
                break;
            // For a detail row whose sub-element has type "001", a new detailvalen is mirrored
            // into diffcalcdetailvalen, unless the page cache marks that row index as manual.
            case "detailvalen":
                if (newValue == null) {
                    break;
                }
                DynamicObject subElementDy = (DynamicObject) this.getModel().getValue("subelement", index);
                if (subElementDy != null) {
                    subElementDetail = subElementDy.getString("type");
                    if ("001".equals(subElementDetail)) {
                        String diffSubCalcIsMannual = (String) this.getPageCache().get("diffCalcIsMannual" + index);
                        if (!"1".equals(diffSubCalcIsMannual)) {
                            this.getModel().setValue("diffcalcdetailvalen", newValue, index);
                            this.getView().updateView("diffcalcdetailvalen", index);
                        }
                    }
                }
                break;
            // A difference value is accepted only on a detail row whose sub-element has type
            // "001". Otherwise an error naming the 1-based row is shown and the value is reset to
            // 0 inside init.
            case "diffcalcdetailvalen":
                if (newValue == null) {
                    break;
                }
                DynamicObject diffSubElementDy = (DynamicObject) this.getModel().getValue("subelement", index);
                if (diffSubElementDy == null) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第【%s】行成本子要素", "ProAllocStdEdit_5","macc-sca-form",new Object[0]), String.valueOf(index + 1)));
                    this.getModel().beginInit();
                    this.getModel().setValue("diffcalcdetailvalen", 0, index);
                    this.getModel().endInit();
                } else {
                    type = diffSubElementDy.getString("type");
                    if (!"001".equals(type)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("成本子要素明细第【%s】行成本子要素，属性不为物料，差异分摊明细分配标准只支持物料类型的子要素。", "ProAllocStdEdit_6","macc-sca-form",new Object[0]), String.valueOf(index + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("diffcalcdetailvalen", 0, index);
                        this.getModel().endInit();
                    }
                }
                break;
            // Looks up the cost element paired with the new sub-element and sets it on the row.
            // Then a type "001" sub-element copies the row's detailvalen into diffcalcdetailvalen,
            // while any other type or a cleared sub-element resets it to 0.
            case "subelement":
                if (newValue != null) {
                    subElementIdFilter = new QFilter("subelement", "=", ((DynamicObject) newValue).getPkValue());
                    elementAndSubelement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{subElementIdFilter});
                    if (elementAndSubelement != null) {
                        this.getModel().setValue("element", elementAndSubelement.getLong("element"), index);
                        this.getView().updateView("element", index);
                    }
                }

                if (newValue != null && "001".equals(((DynamicObject) newValue).getString("type"))) {
                    if ("001".equals(((DynamicObject) newValue).getString("type"))) {
                        this.getModel().setValue("diffcalcdetailvalen", this.getModel().getValue("detailvalen", index), index);
                    }
                } else {
                    this.getModel().setValue("diffcalcdetailvalen", 0, index);
                }
                break;
            // A new cost account first resets the period to the current one. With no break it then
            // runs the manuorg branch, so both fields share the same clear-entries confirmation.
            case "costaccount":
                this.setPeriod();
            case "manuorg":
                // The confirmation is skipped when the field was previously empty or the value did
                // not change. The field name is cached so confirmCallBack knows which field to
                // restore.
                if (!ObjectUtils.isEmpty(oldValue) && !oldValue.equals(newValue)) {
                    this.getView().getPageCache().put("fileName", fileName);
                    // Keeps the previous value's key as a string so a No answer can restore it.
                    // The key is stored even when the field was cleared to empty.
                    this.getView().getPageCache().put("oldFileValue", String.valueOf(((DynamicObject) oldValue).getPkValue()));
                    this.getView().showConfirm(ResManager.loadKDString("切换生产组织\\成本账簿，将清除单据信息，是否确认切换？","EquivalentEditPlugin_9","macc-sca-form",new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("changeConfirmCallBacks"));
                }
                break;
            // A total needs a cost center on its row. Without one, the total is cleared inside
            // init and the entry grid is redrawn.
            case "totalvalen":
                Object costcenterValue = this.getModel().getValue("costcenter", index);
                if (ObjectUtils.isEmpty(costcenterValue)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本中心。","EquivalentEditPlugin_5","macc-sca-form",new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue("totalvalen", null, index);
                    this.getModel().endInit();
                    this.getView().updateView("entryentity");
                } else {
                    subElementDetail = (String) this.getPageCache().get("diffCalcIsMannual" + index);
                    // On rows not flagged manual, setting costdriverMannual tells the
                    // diffcalctotalvalen branch that the difference write which follows comes from
                    // here, not from the user.
                    if (!"1".equals(subElementDetail)) {
                        this.getPageCache().put("costdriverMannual", "1");
                        this.getModel().setValue("diffcalctotalvalen", newValue, index);
                    }
                }
                break;
            case "diffcalctotalvalen":
                // With no costdriverMannual flag pending, the user changed the difference value
                // directly, so the focused entry row is flagged manual. Otherwise the pending flag
                // is removed, so it covers exactly one write.
                if (!"1".equals(this.getPageCache().get("costdriverMannual"))) {
                    int allocentryRowIndex1 = this.getModel().getEntryCurrentRowIndex("entryentity");
                    this.getPageCache().put("diffCalcIsMannual" + allocentryRowIndex1, "1");
                } else {
                    this.getPageCache().remove("costdriverMannual");
                }
                break;
            // Selecting a cost object fills an empty cost center from the previous row when one
            // exists. It also sets material and auxiliary property from the cost object (both null
            // when cleared), clears the total, and empties the changed entity's detail rows.
            case "costobject":
                //自动编写当前的核算对象,物料等信息
                Object costcenter1 = this.getModel().getValue("costcenter", index);
                if (costcenter1 == null && index > 0) {
                    Object costcenter = this.getModel().getValue("costcenter", index - 1);
                    this.getModel().setValue("costcenter", costcenter, index);
                }

                Long materialId = null;
                Long auxptyId = null;
                if (newValue != null) {
                    materialId = ((DynamicObject) newValue).getLong("material.id");
                    auxptyId = ((DynamicObject) newValue).getLong("auxpty.id");//辅助属性
                }
                this.getModel().setValue("costobject", newValue, index);//核算对象
                this.getModel().setValue("material", materialId, index);//物料
                this.getModel().setValue("auxpty", auxptyId, index);//辅助属性
                this.getModel().setValue("totalvalen", null, index);
                equivalentObj = (DynamicObject) changeData.getDataEntity();
                equivalentObj.getDynamicObjectCollection("entryentitydetail").clear();
                this.getView().updateView("entryentitydetail");
                break;
            // A new cost center invalidates the row: its cost object, total and detail rows are
            // cleared.
            case "costcenter":
                this.getModel().setValue("costobject", null, index);//核算对象
                this.getModel().setValue("totalvalen", null, index);
                equivalentObj = (DynamicObject) changeData.getDataEntity();
                equivalentObj.getDynamicObjectCollection("entryentitydetail").clear();
                this.getView().updateView("entryentitydetail");
                break;
            default:
                    break;
        }
    }

    private void setPeriod() {//设置默认期间为当前期间
        // A 0 from getCurrPeriod clears the period; otherwise the current period is set and the
        // field redrawn.
        Long currPeriod = this.getCurrPeriod();
        if (currPeriod == 0) {
            this.getModel().setValue("period", null);
        } else {
            this.getModel().setValue("period", currPeriod);
            this.getView().updateView("period");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        //记录是否为复制操作
        if ("copy".equals(operateKey)) {
            this.getView().getPageCache().put("copy", "copy");
        } else {
            this.getView().getPageCache().put("copy", null);
        }
        DynamicObject costaccount;
        boolean enableMulFactory;
        switch(operateKey) {
            case "new":
                // New requires the user's new permission on sca_equivalent in app sca; otherwise
                // the operation is cancelled.
                boolean flag = PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(), "sca", "sca_equivalent");
                if (!flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有“约当系数处理”的“新增”操作的功能权限。","EquivalentEditPlugin_10","macc-sca-form",new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "save":
                costaccount = (DynamicObject)this.getModel().getValue("costaccount");
                if (costaccount != null) {
                    // Save requires a production org when the cost account is in multi-factory
                    // mode, and then runs the row checks; a cancel here skips those checks.
                    enableMulFactory = CostAccountHelper.isEnableMulFactory((Long)costaccount.getPkValue());
                    if (enableMulFactory) {
                        Object manuorg = this.getModel().getValue("manuorg");
                        if (manuorg == null) {
                            e.setCancel(true);
                            this.getView().showTipNotification(ResManager.loadKDString("请选择生产组织。","EquivalentEditPlugin_1","macc-sca-form",new Object[0]));
                            return;
                        }
                    }
                }

                this.checkSaveValue(e);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch(callBackId) {
            case "changeConfirmCallBacks":
                // Yes deletes all entry and detail rows. No writes the cached old key back into
                // the remembered field inside init and redraws it.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().deleteEntryData("entryentitydetail");
                } else {
                    String fileName = this.getPageCache().get("fileName");
                    this.getModel().beginInit();
                    this.getModel().setValue(fileName, this.getPageCache().get("oldFileValue"));
                    this.getModel().endInit();
                    this.getView().updateView(fileName);
                    if ("org".equals(fileName)) {
                        this.changeManuorgStatus();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存校验
     */
    private void checkSaveValue(BeforeDoOperationEventArgs e) {
        // Cancels the save when there are no entry rows, or when any row lacks a cost center; the
        // first such row is named by its 1-based number.
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(entryentity) && entryentity.size() >= 1) {
            int flag = 0;
            Iterator entryIterator = entryentity.iterator();

            while(entryIterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)entryIterator.next();
                ++flag;
                if (dynamicObject.get("costcenter") == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写第 %s 行综合约当系数-成本中心编码。","EquivalentEditPlugin_12","macc-sca-form",new Object[0]), flag));
                    e.setCancel(true);
                    return;
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未填写综合约当系数和明细约当系数,请填写完整。","EquivalentEditPlugin_11","macc-sca-form",new Object[0]));
            e.setCancel(true);
        }

    }

}
