/*
 * Abstract list plugin base that supplies filter drop-down items for cost centers, cost accounts
 * and accounting periods. Each helper queries base data and maps each row's id and name into a
 * ComboItem. The org-dependent helpers fall back to a permission-based or default org filter when
 * no org is given. The cost center helpers change their org duty filter according to the list's
 * entity id from getBillEntityId. Most helpers return null when the query finds nothing, while
 * getPeriodComboItemsByLast returns an empty list and uses addCombItem to list the current period
 * and up to two earlier ones.
 */
package kd.macc.sca.formplugin.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class BaseListPlugin extends BaseManuorgListPlugin {
    protected FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * The field is protected and not final, so subclasses can set a different org field name; the
     * default is org.
     */
    protected String ORG_FIELD = "org";//组织字段，默认就用'org'了

    protected List<ComboItem> getORGComboItemList() {
        // Passes this list's entity name and the app id from the show parameters to OrgHelper.
        return OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());

    }
    protected String getBillEntityId()
    {
        // The list model's entity type name serves as the entity id, and the cost center helpers
        // compare it against two entity names to decide whether to apply the org duty filter.
        return ((IListView) getView()).getListModel().getDataEntityType().getName();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
      
    }


    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {



        QFilter filter = null;

        // A blank or "0" org means no org was chosen. In that case the filter covers the user's
        // permitted orgs, narrowed by filterOrgDuty with duty "10". Otherwise it matches the
        // single org, and Long.valueOf throws on a non-numeric id.
        if(StringUtils.isEmpty(orgId) || "0".equals(orgId)){ //若组织为空，走权限过滤
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds,"10");
            filter = new QFilter("accountorg", QCP.in, orgIds);
        }else{
            filter = new QFilter("accountorg", QCP.equals, Long.valueOf(orgId));
        }

        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

        // 除sca_mfgfeeallocstdnew、sca_diycostdriver外，只取组织职能为4的成本中心
        String entityId = this.getBillEntityId();
        if (!"sca_mfgfeeallocstdnew".equals(entityId) && !"sca_diycostdriver".equals(entityId)) {
            // The duty 4 condition is ANDed onto the org filter itself, so it applies in both
            // branches above.
            filter.and("orgduty",QCP.equals,4L);
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
                "id,name",
                new QFilter[]{filter, enableFilter},
                "number asc");
        // An empty result returns null rather than an empty list, so callers must check for null.
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();

        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // The contains check skips any item equal to one already in the list.
            if (!acctItems.contains(item))
                acctItems.add(item);
        });

        return acctItems;
    }


    protected List<ComboItem> getCostCenterComboItemListByManuOrg(String orgId, String manuOrgId){
        QFilter filter;
        // Without an org, the filter takes the current accounting orgs from OrgHelper. With an
        // org, CostCenterHelper builds the filter from the org, an optional single manufacturing
        // org (an empty manuOrgId gives an empty list), the app id and the entity id.
        if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            filter = new QFilter("accountorg", QCP.in, orgIds);
        } else {

            List<Long> manuOrgList = new ArrayList<>();
            if(!CadEmptyUtils.isEmpty(manuOrgId)){
                manuOrgList.add(Long.parseLong(manuOrgId));
            }

            filter =  CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId),manuOrgList,this.getView().getFormShowParameter().getAppId(),this.getBillEntityId());
        }
        // 除sca_mfgfeeallocstdnew、sca_diycostdriver外，只取组织职能为4的成本中心
        String entityId = this.getBillEntityId();
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        if (!"sca_mfgfeeallocstdnew".equals(entityId) && !"sca_diycostdriver".equals(entityId)) {
            filter.and("orgduty", QCP.equals, 4L);
        }
        // Unlike the org-only variant, this query passes no sort order.
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
                "id,name",
                new QFilter[]{filter, enableFilter});
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();

        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item))
                acctItems.add(item);
        });

        return acctItems;
    }

    protected List<ComboItem> getCostCenterComboItemListBy(String orgId, List<Long> orgdutys) {

        QFilter filter = null;
        if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", QCP.in, orgIds);
        } else {
            filter = new QFilter("accountorg", QCP.equals, Long.valueOf(orgId));
        }

        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

        // The caller chooses the duties here instead of the fixed 4 used above; an empty orgdutys
        // list leaves a null slot in the filter array instead of a duty filter.
        QFilter orgdutyFilter = CadEmptyUtils.isEmpty(orgdutys) ? null : new QFilter("orgduty", QCP.in, orgdutys);

        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
                "id,name",
                new QFilter[]{filter, enableFilter, orgdutyFilter});
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item))
                acctItems.add(item);
        });

        return acctItems;
    }

    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {

        QFilter filter = null;
        if (!CadEmptyUtils.isEmpty(orgId)) {
            List<Long> lOrgIds = new ArrayList<>();
            // Each org id is converted through toString to Long, so both Long and String ids work;
            // with no ids the filter falls back to calorg greater than 0.
            orgId.forEach(id -> lOrgIds.add(Long.valueOf(id.toString())));
            filter = new QFilter("calorg", QCP.in, lOrgIds);
        } else {
            filter = new QFilter("calorg", QCP.large_than, 0L);
        }
        QFilter enableFilter = new QFilter("enable", QCP.equals, true);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        //如有查询条件，取查询条件对应组织的已开始成本核算成本账簿
        if (!CadEmptyUtils.isEmpty(orgId)) {
            // Only the first org id goes to StartCostHelper, and its filter is ANDed with the
            // calorg IN list, so every returned account must also pass the first org's filter.
            filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(Long.parseLong(orgId.get(0).toString()),this.getView().getFormShowParameter().getAppId()));
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount",
                "id,name",
                new QFilter[]{filter, statusFilter, enableFilter},
                "ismainaccount desc,number asc");
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();

        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item))
                acctItems.add(item);
        });

        return acctItems;
    }

    protected Long getPeriodBy(String costAccountId) {
        QFilter filter = null;
        // A blank id falls back to -1 rather than dropping the filter, so the query stays bound to
        // one account id.
        if (!StringUtils.isEmpty(costAccountId))
            filter = new QFilter("entry.costaccount", QCP.equals, Long.valueOf(costAccountId));
        else
            filter = new QFilter("entry.costaccount", QCP.equals, Long.valueOf(-1));
        QFilter enableFilter = new QFilter("entry.isenabled", QCP.equals, true);
        DynamicObject period = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod.id pid",
                new QFilter[]{filter, enableFilter});

        // queryOne yields one row or null, and null maps to a null period id.
        return (period == null) ? null : period.getLong("pid");
    }

    protected List<ComboItem> getPeriodComboItemListBy(String costAccountId) {
        QFilter filter = null;
        if (!StringUtils.isEmpty(costAccountId))
            filter = new QFilter("entry.costaccount", QCP.equals, Long.valueOf(costAccountId));
        else
            filter = new QFilter("entry.costaccount", QCP.equals, Long.valueOf(-1));
        QFilter enableFilter = new QFilter("entry.isenabled", QCP.equals, true);
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.currentperiod.id pid,entry.currentperiod.name pname",
                new QFilter[]{filter, enableFilter});
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();

        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            String name = cc.getString("pname");
            // Rows whose current period has no name are skipped, so such a period never appears in
            // the list.
            if (StringUtils.isNotEmpty(name)) {
                item.setCaption(new LocaleString(name));
                item.setValue(cc.getString("pid"));
                if (!acctItems.contains(item))
                    acctItems.add(item);
            }
        });

        return acctItems;
    }

    /**
     * 获取当前期间及之前最多2个期间(不早于启用期间)
     */
    protected List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        // Returns an empty list, not null, when nothing is found. For example, start period P1
        // with current period P3 gives P3, P2, P1. When the current period is P1, only P1 is
        // added. With no start period (id 0), up to three periods are added.
        List<ComboItem> periodComboItems = new ArrayList<>();
        DynamicObject curPeriodAndEnAblePeriod = PeriodHelper.getCurrentPeriodAndEnAblePeriod(costAccountId);
        if(curPeriodAndEnAblePeriod == null) {
            return periodComboItems;
        }
        DynamicObject currentperiod = curPeriodAndEnAblePeriod.getDynamicObject("currentperiod");
        if (currentperiod == null) {
            return periodComboItems;
        }
        Long startperiodId = 0L;
        DynamicObject startperiod = curPeriodAndEnAblePeriod.getDynamicObject("startperiod");
        if (startperiod != null) {
            startperiodId = startperiod.getLong("id");
        }
        addCombItem(periodComboItems, null, currentperiod);
        // Stops once the start period is reached, so no period earlier than it is listed.
        if (Long.compare(startperiodId, currentperiod.getLong("id")) == 0) {
            return periodComboItems;
        }

        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(currentperiod.getPkValue());
        if (prePeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems, null, prePeriod);
        if (Long.compare(startperiodId, prePeriod.getLong("id")) == 0) {
            return periodComboItems;
        }

        // No start-period check follows the third period, because the list is capped at three
        // items.
        DynamicObject prePrePeriod = PeriodHelper.getPreviousPeriod(prePeriod.getPkValue());
        if (prePrePeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems, null, prePrePeriod);
        return periodComboItems;

    }
    private void addCombItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
        if (null == period) {
            return;
        }
        ComboItem item = new ComboItem();
        String periodId = period.getString("id");
        // A blank caption falls back to the period name; callers in this class always pass null.
        if(StringUtils.isEmpty(caption)) {
            item.setCaption(new LocaleString(period.getString("name")));
        }else{
            item.setCaption(new LocaleString(caption));
        }
        item.setValue(periodId);
        periodComboItems.add(item);
    }

}
