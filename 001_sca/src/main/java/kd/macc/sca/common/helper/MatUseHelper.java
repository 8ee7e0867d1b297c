/*
 * Helpers for the material-use collection and allocation screens. Two methods check the allocation
 * bills (sca_matalloc) linked to collection entries and list their bill numbers. Others build
 * cost-center filters from the user's permitted accounting orgs and the cad_sysparam settings,
 * look up a material's lot setting, and open source bills or a source-bill list in new tabs. The
 * entity for those source bills is chosen from the source-type code. A single static page cache is
 * held for any caller that sets it.
 */
package kd.macc.sca.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 费用分摊领用统计共用方法
 */
public class MatUseHelper {
    /**
     * Static, so one value is shared by every caller in the JVM until setPageCache replaces it.
     */
    private static IPageCache pageCache = null;

    /**
     * 校验关联的分配单是否存在且均未确认
     */
    public static boolean isAllNotAllocConfirm(Object[] entryIds){
        //校验条件是否存在
        QFilter sourceFilter = new QFilter("matcollect","in", entryIds);
        // Status "2" is the value the comment below treats as confirmed.
        QFilter statusFilter = new QFilter("allocstatus", QCP.equals, "2");
        // First check: with no linked allocation bill at all, the method answers false rather than
        // true.
        boolean isexists = QueryServiceHelper.exists("sca_matalloc",new QFilter[]{sourceFilter});
        if(!isexists){
            return false;
        }else{
            //加上已确认的条件判断是否存在
            boolean exists = QueryServiceHelper.exists("sca_matalloc",new QFilter[]{sourceFilter,statusFilter});
            if(!exists){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Returns the numbers of confirmed allocation bills linked to the given entries, capped for
     * display; empty when none match.
     */
    public static Set<String> getAllocConfirmedBill(Set<Object> entryIds){
        QFilter sourceFilter = new QFilter("matcollect","in", entryIds);
        QFilter statusFilter = new QFilter("allocstatus", QCP.equals, "2");
        // At most 10000 rows are read.
        DynamicObjectCollection bills = QueryServiceHelper.query("sca_matalloc", "billno", new QFilter[]{sourceFilter,statusFilter}, null, 10000);
        Set<String> billnos = new HashSet<>(16);
        if (bills.isEmpty()) {
            return billnos;
        }
        // Counts rows, not distinct numbers, so repeated bill numbers still use up the cap.
        int index = 0 ;
        for(DynamicObject bill : bills){
            index ++;
            billnos.add(bill.getString("billno"));
            // The check runs after the add, so 101 numbers go in before the marker. With 150 rows
            // the set returns 101 numbers plus the loaded "……" text, which tells the caller the
            // list was cut short.
            if (index >100){
                billnos.add(ResManager.loadKDString("……", "MatUseHelper_0", "macc-sca-form", new Object[0]));
                return billnos;
            }
        }
        return billnos;
    }

    /**
     * Builds the cost-center list filter for the current user. It always starts from orgduty = 4
     * and then picks one of three paths: the given accounting org, every org when the user has
     * full org permission, or the user's permitted orgs kept by filterOrgDuty with "10". An id
     * exclusion from getNotManualEnterCostCenterFilter is added on each path except the no-org
     * case.
     */
    public static QFilter getCostCenterQFilter(String acctOrgId, String addWayKey, String appnum) {
        // The user id from the request context must parse as a long, or Long.parseLong throws.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.getOrCreate().getUserId()));
        List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        List<Long> orgs = OrgUnitServiceHelper.filterOrgDuty(hasPermOrgs, "10");
        QFilter orgFilter = new QFilter("orgduty", QCP.equals, 4L);
        //传入核算组织时按该核算组织处理
        if (!StringUtils.isEmpty(acctOrgId)) {
            // acctOrgId must be a numeric string. Long.valueOf throws NumberFormatException
            // otherwise.
            orgFilter = orgFilter.and(new QFilter("accountorg", QCP.equals, Long.valueOf(acctOrgId)));
            QFilter idFilter = getNotManualEnterCostCenterFilter(Lists.newArrayList(Long.valueOf(acctOrgId)),addWayKey, appnum);
            return orgFilter.and(idFilter);

        } else {
            if (userHasPermOrgs.hasAllOrgPerm()) {
                orgFilter = orgFilter.and(new QFilter("accountorg", QCP.large_than, 0L));
                // A null org list makes the helper read the parameters of all orgs with accountorg
                // > 0.
                QFilter idFilter = getNotManualEnterCostCenterFilter(null,addWayKey, appnum);
                return orgFilter.and(idFilter);

            }
            if (CollectionUtils.isEmpty(orgs)) {
                // With no permitted orgs this replaces the whole filter with a lone accountorg < 0
                // condition, dropping both the orgduty and the id parts.
                orgFilter = new QFilter("accountorg", QCP.less_than, 0L);
                return orgFilter;
            }
            orgFilter = orgFilter.and(new QFilter("accountorg", QCP.in, orgs));
            QFilter idFilter = getNotManualEnterCostCenterFilter(orgs,addWayKey, appnum);
            return orgFilter.and(idFilter);
        }
    }

    /**
     * Reads cad_sysparam rows for the orgs, or for all orgs when the list is null or empty. Each
     * row's addWayKey field decides how its cost center is treated. Centers from non-MANUALENTER
     * rows are collected, with a row whose cost center is 0 or null expanding to every cost center
     * of its org. Centers named by MANUALENTER rows are then removed, and the result is an "id not
     * in" filter over what is left.
     */
    private static QFilter getNotManualEnterCostCenterFilter(List<Long> acctOrgIds, String addWayKey, String appnum) {
        List<Object> ids = new ArrayList<>(16);
        List<Object> manualCostCenters = new ArrayList<>(16);
        QFilter orgFilter = null;
        if (CollectionUtils.isEmpty(acctOrgIds)) {
            orgFilter = new QFilter("accountorg", QCP.large_than,0);
        } else {
            orgFilter = new QFilter("accountorg", QCP.in,acctOrgIds);
        }
        orgFilter.and(new QFilter("appnum", QCP.equals, appnum));
        // addWayKey is a field name supplied by the caller and is put straight into the selected
        // field list.
        DynamicObjectCollection params = QueryServiceHelper.query("cad_sysparam", "accountorg,costcenter,"+addWayKey, new QFilter[]{orgFilter});
        for (DynamicObject param : params) {
            String addWay = param.getString(addWayKey);
            Long costcenter = param.getLong("costcenter");
            Long accountorg = param.getLong("accountorg");
            if ("MANUALENTER".equals(addWay)) {
                if (!CadEmptyUtils.isEmpty(costcenter)) {
                    manualCostCenters.add(costcenter);
                }
            } else {
                if (costcenter == null||costcenter==0) {
                    List<Object> costcenters = getAllCostCenterByAcctOrg(accountorg);
                    ids.addAll(costcenters);
                } else {
                    ids.add(costcenter);
                }
            }
        }
        if (!CollectionUtils.isEmpty(manualCostCenters)) {
            // Removal happens after the loop, so a MANUALENTER row takes effect whatever its
            // position among the rows. Example: non-manual rows give {11, 12} and a manual row
            // names 12, so the filter becomes id not in [11].
            ids.removeAll(manualCostCenters);
        }
        return new QFilter("id", QCP.not_in,ids);
    }

    private static List<Object> getAllCostCenterByAcctOrg(Object acctOrgId) {
        // Returns every bos_costcenter primary key whose accountorg matches, with the row limit
        // set at 9999999.
        return QueryServiceHelper.queryPrimaryKeys("bos_costcenter", new QFilter[]{new QFilter("accountorg", QCP.equals, acctOrgId)}, null, 9999999);
    }

    /**
     * Returns the cost center's accountorg value, or 0L when no cost center has that id.
     */
    public static Object getAcctOrgIdByCostCenter(Object costcenterid) {
        DynamicObject costcenter = QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter[]{new QFilter("id", QCP.equals, costcenterid)});
        if (costcenter != null) {
            return costcenter.get("accountorg");
        }
        return 0L;
    }


    /**
     * Lists the cost centers whose cad_sysparam collect-way field (collectWayKey) equals
     * collectWay for the given app and orgs, or for all orgs when the list is empty. The result is
     * a list, so a center reached both directly and through an org-wide row can appear twice.
     */
    public static List<Object> getCostCenterByCollectWay(List<Long> acctOrgIds,String collectWayKey,String collectWay,String appId) {
        List<Object> ids = new ArrayList<>();
        QFilter orgFilter = null;
        if (CollectionUtils.isEmpty(acctOrgIds)) {
            orgFilter = new QFilter("accountorg", QCP.large_than, 0);
        } else {
            orgFilter = new QFilter("accountorg", QCP.in,acctOrgIds);
        }
        QFilter wayFitler = new QFilter(collectWayKey, QCP.equals, collectWay);
        QFilter appFilter = new QFilter("appnum", QCP.equals, appId);
        DynamicObjectCollection params = QueryServiceHelper.query("cad_sysparam", "accountorg,costcenter",
                new QFilter[]{orgFilter,wayFitler,appFilter});
        for (DynamicObject param : params) {
            Object costcenter = param.get("costcenter");
            Object accountorg = param.get("accountorg");
            // A null or 0 cost center marks an org-wide setting and is replaced by all cost
            // centers of that row's org. The cast assumes a non-null value is a Long.
            if (costcenter == null||(Long) costcenter==0) {
                List<Object> costcenters = getAllCostCenterByAcctOrg(accountorg);
                ids.addAll(costcenters);
            } else {
                ids.add(costcenter);
            }
        }
        return ids;
    }

    /**
     * 判断物料是否启用批号管理
     */
    public static boolean isEnablelot(DynamicObject material) {
        // A null material, or no matching inventory record, gives false.
        if(material!=null){
            QFilter statusFilter = new QFilter("status",QCP.equals,"C");
            QFilter enableFilter = new QFilter("enable",QCP.equals,true);
            QFilter materialFilter = new QFilter("masterid",QCP.equals,material.getLong("masterid"));
            // Only records with status "C" and enable = true for the material's masterid are read.
            // queryOne takes one row if several match.
            DynamicObject inventoryStrgy=QueryServiceHelper.queryOne("bd_materialinventoryinfo","enablelot",new QFilter[]{statusFilter,enableFilter,materialFilter});
            if(inventoryStrgy!=null){
                return inventoryStrgy.getBoolean("enablelot");
            }
        }
        return false;
    }

    /**
     * 以查看状态逐个打开来源单据
     */
    public static void showSourceBill(IFormView view, String sourceType, List<String> billnos) {

        // Unrecognised source types give an empty entity name (see
        // getEntityNameOfMatUseCollection).
        String entityName = getEntityNameOfMatUseCollection(sourceType);
        // The row limit is the number of bill numbers passed in, one id per bill number.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName,
                new QFilter[]{new QFilter("billno",QCP.in,billnos)},"",billnos.size());
        // Each matching bill opens in its own main-area tab in view mode. Ten bill numbers can
        // open up to ten tabs.
        for (Object id : ids) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(entityName);
            //设置单据的主键
            billShowParameter.setPkId(id);
            billShowParameter.setBillStatus(BillOperationStatus.VIEW);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //标记已有权限
            billShowParameter.setHasRight(true);
            //打开单据
            view.showForm(billShowParameter);
        }
    }
    /**
     * 显示来源单据列表
     */
    public static void showSourceBillList(IFormView view, String sourceType, List<String> billnos) {

        String entityName = getEntityNameOfMatUseCollection(sourceType);
        // Same lookup as showSourceBill, but every id goes into one link-query collection so a
        // single list page shows them all.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName,new QFilter[]{new QFilter("billno",QCP.in,billnos)},"",billnos.size());
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        Iterator<Object> iterator = ids.iterator();
        while (iterator.hasNext()) {
            linkQueryPkIdCollection.addLinkQueryPkId(iterator.next());
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityName);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Both filter panels are hidden, so the list stays limited to the linked ids.
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        view.showForm(showParameter);
    }

    /**
     * Maps the seven SYSIMPORT_* source types to their bill entities; any other value returns the
     * empty string it starts with.
     */
    private static String getEntityNameOfMatUseCollection(String sourceType) {
        String entityName = "";
        switch (sourceType) {
            case "SYSIMPORT_PROGET":
                entityName = "im_mdc_mftproorder";
                break;
            case "SYSIMPORT_PROBACK":
                entityName = "im_mdc_mftreturnorder";
                break;
            case "SYSIMPORT_PROADD":
                entityName = "im_mdc_mftfeedorder";
                break;
            case "SYSIMPORT_OUT":
                entityName = "im_materialreqoutbill";
                break;
            case "SYSIMPORT_IMMDCOMOUT":
                entityName = "im_mdc_omoutbill";
                break;
            case "SYSIMPORT_IMMDCOMRETURN":
                entityName = "im_mdc_omreturnbill";
                break;
            case "SYSIMPORT_IMMDCOMFEED":
                entityName = "im_mdc_omfeedbill";
                break;
            default:
                break;
        }
        return entityName;
    }

    /**
     * "aca" selects aca_matusecollect; "sca", null or any other value gives sca_matusecollect.
     */
    public static String getEntity(String appNum){
        if ("sca".equals(appNum)) {
            return "sca_matusecollect";
        } else if ("aca".equals(appNum)) {
            return "aca_matusecollect";
        }
        return  "sca_matusecollect";
    }

    public static IPageCache getPageCache() {
        return pageCache;
    }

    public static void setPageCache(IPageCache pageCache) {
        MatUseHelper.pageCache = pageCache;
    }
}
