/*
 * Drives the list of standard-cost start records. setFilter restricts rows to the current app and
 * hides any cost account that another app has already enabled or initialized. beforeBindData shows
 * the "tblnew" control only when the first cached org has no record in the current app. For the
 * current-period column, the replaced data provider rebuilds a shared org → cost account → current
 * period name map on every page load. packageData then reads that map for the same page's rows, so
 * getData must run before the column is formatted.
 */
package kd.macc.sca.formplugin.init;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

import org.apache.commons.collections.CollectionUtils;

public class StartStdCostListPlugin extends BaseOrgAndCostAccountListPlugin{
    /**
     * Key is org, and the Map in value corresponds to Key is costAccountId,Value is currentPeriod
     */
    private Map<Long, Map<Long,String>> orgCostAccountIdAndCurrentPeriodMap = new HashMap<>(16);

    protected static final Log logger = LogFactory.getLog(StartStdCostListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //app过滤不显示已经存在于其他app下的成本账户的数据
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
        // Each list collects the cost accounts that one app has enabled or initialized, filled by
        // getCostAccountByAppId.
        List<Long> scaCostAccountId = new ArrayList<>(10);
        List<Long> acaCostAccountId = new ArrayList<>(10);
        List<Long> ecaCostAccountId = new ArrayList<>(10);
        getCostAccountByAppId(scaCostAccountId, acaCostAccountId, ecaCostAccountId);
        String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        List<Long> notInApp = new ArrayList<>(16);
        // Keeps the other apps' accounts. For example, in "aca" the accounts used by sca and eca
        // go into notInApp. An unknown app number adds nothing, so no extra filter is applied.
        switch (appId){
            case "sca":
                notInApp.addAll(acaCostAccountId);
                notInApp.addAll(ecaCostAccountId);
                break;
            case "aca":
                notInApp.addAll(scaCostAccountId);
                notInApp.addAll(ecaCostAccountId);
                break;
            case "eca":
                notInApp.addAll(acaCostAccountId);
                notInApp.addAll(scaCostAccountId);
                break;
            default:
                break;
        }
        // When no other app uses any cost account, the "not in" filter is left out entirely.
        if(!notInApp.isEmpty()){
            e.getQFilters().add(new QFilter("entryentity.costaccount.id","not in", notInApp));
        }
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // The page cache holds the selected orgs as a JSON list of id strings.
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        if(!CadEmptyUtils.isEmpty(acctOrg)){
            List<String> orgList = SerializationUtils.fromJsonString(acctOrg, List.class);
            // With no org, or with one blank entry, the new button is shown without querying.
            if (CadEmptyUtils.isEmpty(orgList)
                    || orgList.size() == 0
                    || (orgList.size() == 1 && CadEmptyUtils.isEmpty(orgList.get(0)))){
                this.getView().setVisible(true, "tblnew");
                return;
            }
            // Only the first org is checked. With ["100","200"], only org 100 decides visibility.
            QFilter orgFilter = new QFilter("org","=",Long.valueOf(orgList.get(0)));
            orgFilter.and(AppIdHelper.getAppIdFilter(this.getView()));
            //有对应组织，暂时无需判断组织先后顺序
            boolean exists = QueryServiceHelper.exists("sca_startstdcost", new QFilter[]{orgFilter});
            // The new button stays visible only while the org has no start record in this app.
            this.getView().setVisible(!exists,"tblnew");
        }
    }

    /**
     * 按应用获取已启用或已初始化的成本账户
     * @param scaCostAccountId
     * @param acaCostAccountId
     * @param ecaCostAccountId
     */
    private void getCostAccountByAppId(List<Long> scaCostAccountId, List<Long> acaCostAccountId, List<Long> ecaCostAccountId) {
        // An entry counts as used if it is either enabled or initialized.
        QFilter useFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        useFilter.or("entryentity.isinit", "=", Boolean.TRUE);
        // One row is returned per entry, so a cost account can be added more than once. Duplicates
        // do not change the "not in" result.
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", "appnum,entryentity.costaccount costaccount",
                new QFilter[]{useFilter});
        for(DynamicObject startStdCost : startStdCosts){
            // Rows whose appnum is not sca, aca or eca are ignored.
            switch (startStdCost.getString("appnum")){
                case "sca":
                    scaCostAccountId.add(startStdCost.getLong("costaccount"));
                    break;
                case "aca":
                    acaCostAccountId.add(startStdCost.getLong("costaccount"));
                    break;
                case "eca":
                    ecaCostAccountId.add(startStdCost.getLong("costaccount"));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        this.setCurrentPeriod(e);
    }

    private void setCurrentPeriod(PackageDataEvent e) {
        // Only column-formatting events are handled; others pass through unchanged.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc)e.getSource();
            String key = columnDesc.getKey();
            // Only the current-period column is formatted, and only for rows whose entry has a
            // start period.
            if ("currentperiod.name".equals(key) && e.getRowData().get("entryentity.startperiod") != null) {
                Long orgId = (Long) e.getRowData().getDynamicObject("org").getPkValue();
                Long costAccountId = (Long) e.getRowData().getDynamicObject("entryentity.costaccount").getPkValue();
                // An org with no system-control rows has no key, so the cell keeps its default
                // value.
                if (orgCostAccountIdAndCurrentPeriodMap.get(orgId) == null) {
                    return;
                }
                // A cost account missing from the org's inner map yields a null format value.
                String currentPeriodName = orgCostAccountIdAndCurrentPeriodMap.get(orgId).get(costAccountId);
                e.setFormatValue(currentPeriodName);
            }
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Installs the provider so the period map is refreshed each time a page of rows is
        // fetched.
        args.setListDataProvider(new CurrentPeriodDataProvider());
    }

    private class CurrentPeriodDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Gathers the distinct org ids of this page only. The map is then built for exactly
            // those orgs.
            DynamicObjectCollection rows = super.getData(start, limit);
            Set<Long> orgIds = new HashSet<>();
            for (DynamicObject row : rows) {
                Long orgId = row.getLong("org.id");
                orgIds.add(orgId);
            }
            // Any failure is logged and the map becomes empty, so the rows are still returned
            // without period names.
            try {
                orgCostAccountIdAndCurrentPeriodMap = getOrgCostAccountIdAndCurrentPeriod(orgIds);
            } catch (Exception e) {
                orgCostAccountIdAndCurrentPeriodMap = new HashMap<>(16);
                logger.error("启用标准成本核算列表获取当前期间失败", e);
            }
            return rows;
        }
    }

    /**
     * 获取组织对应的 成本账户Id + 成本账户的当前期间 map
     * @param orgIds 组织id
     * @return key为组织id ，value为 成本账户的当前期间 map  成本账户的当前期间 map 的key为成本账户Id,value为当前期间name
     * return 组织id1 ->  map<成本账户id, 当前期间名称>
     *        组织id2 ->  map<成本账户id, 当前期间名称>
     */
    private Map<Long,Map<Long,String>> getOrgCostAccountIdAndCurrentPeriod(Set<Long> orgIds) {
        // An empty set gives null, not an empty map.
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        Map<Long,Map<Long, String>> resultMap = new HashMap<>(16 );
        for (Long orgId : orgIds) {
            // A single null org id abandons the whole lookup and returns null.
            if (orgId == null) {
                return null;
            }
            QFilter orgFilter = new QFilter("org.id","=",orgId);
            QFilter[] filters = new QFilter[]{orgFilter};
            String selectedFields = "id,entry.costaccount.id as cost_account_id, entry.currentperiod.name as currentperiod_name";
            // One query runs per org. Each result row pairs a cost account of that org's
            // system-control entries with its current period name.
            DynamicObjectCollection costAccountList = QueryServiceHelper.query("cal_sysctrlentity", selectedFields, filters);
            if (CollectionUtils.isEmpty(costAccountList)) {
                continue;
            }
            // Orgs with no rows get no key, which setCurrentPeriod treats as "leave the cell
            // alone".
            resultMap.put(orgId, Maps.newHashMapWithExpectedSize(16));
            for (DynamicObject costAccount : costAccountList) {
                // If a cost account appears twice for an org, the later row's period name wins.
                resultMap.get(orgId).put(costAccount.getLong("cost_account_id"), costAccount.getString("currentperiod_name"));
            }
        }
        return resultMap;
    }
}
