/*
 * Runs the home page header of the application, where the user picks an accounting org, a cost
 * account and a cost center. The F7 lists for those fields are narrowed in this way: orgs to those
 * the user may manage with duty "10", and cost accounts and cost centers to the chosen org. Cost
 * accounts and cost centers cannot be picked before an org is set. A change of org picks a new
 * cost account and clears the cost center. Changes to any of the three fields, and selection of
 * certain tabs, send a "trigger" call to the card container gridcontainerap.
 */
package kd.macc.sca.formplugin.card;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 应用首页
 */
public class AppHomePlugin extends AbstractFormPlugin implements TabSelectListener, TreeMenuClickListener {
    @Override
    public void initialize() {
        super.initialize();
        // Listens to this view's own sub-tab and to the parent view's "tabap". Both controls are
        // null-checked because either may be absent.
        Tab apptabs = getView().getControl("_submaintab_");
        if (apptabs != null) {
            apptabs.addTabSelectListener(this);
        }
        Tab tab = getView().getParentView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听基础资料的过滤条件
        BasedataEdit orgEdit = (BasedataEdit) this.getView().getControl("org");
        // Each time the org F7 opens, it is limited to the ids from getCurrAccountOrg, which are
        // recomputed on every open.
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            List<Long> orgList = getCurrAccountOrg();
            qList.add(new QFilter("id", "in", orgList));
        });
        //监听基础资料的过滤条件
        BasedataEdit costaccount = (BasedataEdit) this.getControl("costaccount");
        // Opening the cost account F7 with no org is cancelled with a tip. With an org set, the
        // list keeps only enabled accounts whose calorg is that org, plus the condition
        // StartCostHelper builds for the org and this app.
        costaccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
            if(CadEmptyUtils.isEmpty(accountorg)){
                getView().showTipNotification(ResManager.loadKDString("先确认核算组织后再选择成本账簿。", "AppHomePlugin_0", "macc-sca-form"));
                beforeF7SelectEvent.setCancel(true);
            }else{
                qList.add(new QFilter("enable","=",true));
                qList.add(new QFilter("calorg","=",accountorg.getLong("id")));
                qList.add(StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(accountorg.getPkValue().toString()),getView().getFormShowParameter().getAppId()));
            }
        });
        //监听基础资料的过滤条件
        BasedataEdit costcent = (BasedataEdit) this.getControl("costcenter");
        // The cost center F7 follows the same org-first rule and keeps only centers whose
        // accountorg is the chosen org.
        costcent.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
            if(CadEmptyUtils.isEmpty(accountorg)){
                getView().showTipNotification(ResManager.loadKDString("先确认核算组织后再选择成本中心。", "AppHomePlugin_1", "macc-sca-form"));
                beforeF7SelectEvent.setCancel(true);
            }else{
                QFilter costcenterFilter = new QFilter("accountorg","=",accountorg.getLong("id"));
                qList.add(costcenterFilter);
            }
        });
        //建立导航树的事件
        TreeMenu tree = this.getView().getControl("navigationbar");
        // The tree click handlers at the end of the class are empty, so this registration has no
        // effect.
        tree.addTreeMenuClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // The login org becomes the default only if it is among the user's permitted orgs for view
        // type "10". Otherwise org stays empty, and setCostaccount then clears the cost account.
        if (CadEmptyUtils.isEmpty(org)) { // 组织为空时创建赋值
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10");
            Long orgId = RequestContext.get().getOrgId(); // 获取当前组织为默认值
            if(!CadEmptyUtils.isEmpty(hasPermOrgIdsByOrgViewType) && hasPermOrgIdsByOrgViewType.contains(orgId)){ // 判断核算组织下是否包含此默认值
                getModel().setValue("org", orgId);
            }
            setCostaccount();
            getModel().setValue("costcenter",null);
        }
    }

    /**
     * 获取系统可管理组织
     */
    private List<Long> getCurrAccountOrg() {
        // Takes the user's permitted orgs and keeps those with duty "10". Only when both lists are
        // empty does it fall back to every "10" org.
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }
        return orgIds;
    }

    /**
     * 这里监听属性值变更
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "org":
                //核算组织变更时成本账簿跟随核算组织带出
                setCostaccount();
                getModel().setValue("costcenter",null);
                refreshView();
                break;
            case "costaccount":
                refreshView();
                break;
            case "costcenter":
                refreshView();
                break;
        }
    }

    /**
     * 带出启用中，并经初始化结束的当前应用的成本账簿
     */
    private void setCostaccount() {
        // Clears the cost center first. With no org it also clears the cost account. Otherwise it
        // sets the cost account that StartCostHelper returns for the org and the current app id.
        IDataModel model = this.getModel();
        DynamicObject org = model.getDataEntity().getDynamicObject("org");
        model.setValue("costcenter",null);
        if (CadEmptyUtils.isEmpty(org)) {
            getModel().setValue("costaccount", null);
            return;
        }
        Long orgId = org.getLong("id");
        model.setValue("costaccount", StartCostHelper.getCostAccountByAccoutOrg(orgId,getView().getFormShowParameter().getAppId()));
        getView().updateView("costaccount");
    }

    public void tabSelected(TabSelectEvent event) {
        // Only these two tab keys lead to a refresh. Other tab selections are ignored.
        if (event.getTabKey().equals("appmiantab") || event.getTabKey().equals("tabpageap")) {
            refreshView();
        }
    }

    /**
     * 通知卡片容器刷新
     */
    private void refreshView() {
        // Calls the client-side method "trigger" on gridcontainerap and passes an empty map as its
        // only argument.
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        Map<String, Object> dataMap = new HashMap<>(16);
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
    }

    @Override
    public void treeMenuClick(TreeNodeEvent event) {

    }

    @Override
    public void treeMenuDoubleClick(TreeNodeEvent event) {

    }
}
