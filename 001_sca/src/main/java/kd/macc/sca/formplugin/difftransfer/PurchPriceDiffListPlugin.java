/*
 * Imports audited cost adjustment bills into purchase price difference bills and lets users look
 * up the adjustment bill behind a selected row. The import runs from the importcostadj toolbar
 * item. It reads the org and cost account from the page cache and drops adjustment bills whose
 * bill number already exists here. It then resolves each bill's cost centers and price-affecting
 * auxiliary properties through setCostcenterAndAuxpty. Last, it copies each bill into a new draft,
 * one entry row per adjustment sub-entry. The searchup item works the other way: it opens the
 * source adjustment bills of selected rows that came from the import.
 */
package kd.macc.sca.formplugin.difftransfer;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class PurchPriceDiffListPlugin extends BaseOrgAndCostAccountListPlugin{

    private static final String BAR_IMPORTCOSTADJ = "importcostadj";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Uses the same key as BAR_IMPORTCOSTADJ, so itemClick can route the click to
        // syncCostAdjust.
        this.addClickListeners("importcostadj");
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // Only the first selected org is used to load cost account options; with no org the combo
        // gets an empty list.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            Long id = Long.valueOf(orgId.get(0).toString());
            return StartCostHelper.getCostAccountItems(id, AppIdHelper.getCurAppNum(this.getView()));
        }
        return new ArrayList<>();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String Key = evt.getItemKey();
        switch (Key) {
            case BAR_IMPORTCOSTADJ:
                // Any failure during import is shown as a notification rather than thrown, and the
                // list is refreshed either way, so bills saved before the failure show up.
                try {
                    syncCostAdjust();
                } catch (Exception ex) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("引入数据报错：%s","PurchPriceDiffListPlugin_0","macc-sca-form", new Object[0]), ex.toString()));
                }
                this.getView().invokeOperation("refresh");
                break;
            case "searchup":
                searchUpManuBill();
                break;
        }
    }


    // 上查
    private void searchUpManuBill() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要上查的采购价差归集单据。", "PurchPriceDiffListPlugin_1", "macc-sca-form", new Object[0]));
            return;
        }
        Object[] primaryKeys = rows.getPrimaryKeyValues();
        // Only rows created by the import (source "1") with a positive source bill id can be
        // traced back; hand-made rows are filtered out here.
        QFilter qfSource = new QFilter("source","=","1");
        QFilter qfId = new QFilter("id","in",primaryKeys);
        QFilter qfSourceBill = new QFilter("sourcebill",">",0L);
        DynamicObjectCollection plannedOutput = QueryServiceHelper.query("sca_purchpricediff", "billno,sourcebill", new QFilter[]{qfId, qfSource,qfSourceBill});
        if (plannedOutput.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("来源为内部系统引入的采购价差归集单据才能上查。", "PurchPriceDiffListPlugin_2", "macc-sca-form", new Object[0]));
            return;
        }
        List<Object> ids = new ArrayList<>(10);
        // sourcebill holds the cost adjustment bill id written by syncCostAdjust, so these ids
        // open the matching cal_costadjust_subentity bills.
        plannedOutput.forEach(p -> ids.add(p.getString("sourcebill")));
        SrcBillShowerUtils.showSearchUpBill(this.getView(), "cal_costadjust_subentity", ids);
    }

    // 引入核算组织范围内的已审核状态的单据，用户重算、手工录入已审核的生成的调整单据
    private void syncCostAdjust() {
        // The page cache must already hold "org" as a JSON array of ids, for example "[100,200]",
        // or the org filter has nothing to match.
        String org = this.getPageCache().get("org");
        String costAccount = this.getPageCache().get("costaccount");
        List<Long> orgArray = JSONObject.parseArray(org, Long.class);
        Set<String> billnoSet=new HashSet<>();
        // Collects every bill number already imported; since imported bills reuse the adjustment
        // bill number, the "not in" filter below stops the same adjustment bill from being
        // imported twice.
        setBillnos(billnoSet);
        //成本调整单已审核
        QFilter qFOrg = new QFilter("calorg", "in", orgArray);
        QFilter qFBillno = new QFilter("billno", "not in", billnoSet);
        // Status "C" limits the import to audited adjustment bills.
        QFilter qFStatus = new QFilter("billstatus", "=", "C");
        // 重算G 手工录入H
        QFilter qFCreateType = new QFilter("createtype", "in", new String[]{"G", "H", "K"});
        //差异分摊调整 A
        QFilter qFdiffType = new QFilter("difftype", "=", "A");
        QFilter qFbizType = new QFilter("biztype", "=", "B");
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            // When a cost account is chosen it narrows the org filter with AND; without one, bills
            // for every cost account of the orgs are taken.
            qFOrg.and(new QFilter("costaccount", "=", Long.valueOf(costAccount)));
        }
        // This first load only fetches ids; the full bills with entries and sub-entries are loaded
        // by id just below.
        DynamicObject[] costAdjustIds = BusinessDataServiceHelper.load("cal_costadjust_subentity", "id,number", new QFilter[]{qFStatus,qFOrg,qFCreateType,qFBillno,qFdiffType,qFbizType});
        if (CadEmptyUtils.isEmpty(costAdjustIds)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已经同步到最新了。", "PurchPriceDiffListPlugin_3", "macc-sca-form", new Object[0]));
            return;
        }
        Set<Long> caIds = new HashSet<>(16);
        for (DynamicObject ca : costAdjustIds) {
            Long caId = (Long) ca.getPkValue();
            caIds.add(caId);
        }
        DynamicObject[] costAdjustBill = BusinessDataServiceHelper.load(caIds.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));

        //成本调整单ID -> 库存组织 -> 成本中心
        Map<Long, Map<Long, Long>> CostCenterMap = new HashMap<>();
        //影响价格的辅助属性
        Map<Long, Long> auxptyMap = new HashMap<>();
        // Fills both maps from the loaded bills: bill id to storage org to cost center, and the
        // set of auxiliary property ids that affect price.
        setCostcenterAndAuxpty(costAdjustBill,CostCenterMap,auxptyMap);

        List<DynamicObject> purchPricBills = new ArrayList<>();
        int count = 0;
        for (DynamicObject costAdjust : costAdjustBill) {
            Long id = (Long) costAdjust.getPkValue();
            String billno = costAdjust.getString("billno");
            // A bill none of whose storage orgs maps to a cost center is skipped, is not saved and
            // is not counted.
            if(!CostCenterMap.containsKey(id)){
                continue;
            }
            DynamicObject purchPric = BusinessDataServiceHelper.newDynamicObject("sca_purchpricediff");
            // The bill number is copied unchanged, which is what lets setBillnos detect bills
            // already imported.
            purchPric.set("billno", billno);
            purchPric.set("org", costAdjust.getDynamicObject("calorg"));
            purchPric.set("costaccount", costAdjust.getDynamicObject("costaccount"));
            purchPric.set("currency", costAdjust.getDynamicObject("currency"));
            purchPric.set("costadjustnum", costAdjust.getString("billno"));
            purchPric.set("createtype", costAdjust.getString("createtype"));
            purchPric.set("billtype", costAdjust.getDynamicObject("billtype"));
            purchPric.set("bizdate", costAdjust.getDate("bizdate"));
            // 来源： 1 内部系统引入
            purchPric.set("source", "1");
            // Storing the source id and source "1" is what lets searchUpManuBill find the
            // adjustment bill again.
            purchPric.set("sourcebill", costAdjust.getLong("id"));
            // New bills are saved in status "A", not audited, whatever the status of the source
            // bill.
            purchPric.set("billstatus", "A");
            purchPric.set("creator",costAdjust.getLong("creator.id"));
            purchPric.set("createtime",costAdjust.getDate("createtime"));

            List<DynamicObject> costAdjustentry = costAdjust.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection purchPricEntrys = purchPric.getDynamicObjectCollection("entryentity");
            if (!CadEmptyUtils.isEmpty(costAdjustentry)) {
                for (DynamicObject entry : costAdjustentry) {
                    List<DynamicObject> subCostAdjustentry = entry.getDynamicObjectCollection("subentryentity");
                    if (!CadEmptyUtils.isEmpty(subCostAdjustentry)) {
                        for (DynamicObject subEntry : subCostAdjustentry) {
                            // Entries are flattened: each sub-entry becomes its own row, so an
                            // adjustment entry with three sub-entries gives three rows that share
                            // storage org, material and version.
                            DynamicObject addNew = purchPricEntrys.addNew();
                            long centerId = entry.getLong("storageorgunit.id");
                            // The cost center is looked up per storage org of this bill; an org
                            // with no cost center mapping leaves the field null.
                            addNew.set("costcenter", CostCenterMap.get(id).get(centerId));
                            addNew.set("storageorgunit",entry.getDynamicObject("storageorgunit"));
                            addNew.set("material",entry.getDynamicObject("material"));
                            addNew.set("version",entry.getDynamicObject("mversion"));
                            //辅助属性，仅取影响价格的
                            long assistId = entry.getLong("assist.id");
                            // auxptyMap only holds ids of price-affecting properties, so any other
                            // auxiliary property is written as null.
                            addNew.set("auxpty",auxptyMap.get(assistId));
                            addNew.set("element",subEntry.getDynamicObject("costelement"));
                            addNew.set("subelement",subEntry.getDynamicObject("costsubelement"));
                            addNew.set("adjustamt",subEntry.getBigDecimal("sub_adjustamt"));
                        }
                    }
                }
            }
            purchPricBills.add(purchPric);
            count++;
        }
        // All new bills are saved in one call; count equals the number of bills added, so the
        // success message appears only when at least one was saved.
        SaveServiceHelper.save(purchPricBills.toArray(new DynamicObject[]{}));
        if (count > 0){
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功引入%s条数据。","PurchPriceDiffListPlugin_4","macc-sca-form", new Object[0])
                    ,count),3000);
        }
    }

    private void setBillnos(Set<String> billnoSet) {
        // The empty filter array reads the bill number of every purchase price difference bill,
        // not just those of the current org.
        QFilter[] qFilters = new QFilter[] {  };
        String selectProperties = "billno";
        DynamicObjectCollection costCenterQuery = QueryServiceHelper.query("sca_purchpricediff", selectProperties, qFilters);
        for(DynamicObject dynamicObject : costCenterQuery){
            String billno = dynamicObject.getString("billno");
            billnoSet.add(billno);
        }
    }

    /**
     * Fills costCenterMap and auxptyMap, both supplied by the caller, from the loaded adjustment
     * bills. It first gathers storage org ids (also remembering which bills use each org) and
     * auxiliary property ids. Then it queries cost centers for those orgs and materials that carry
     * those properties.
     */
    private void setCostcenterAndAuxpty(DynamicObject[] costAdjustBill,Map<Long, Map<Long, Long>> costCenterMap,Map<Long,Long> auxptyMap) {
        Set<Long> orgSet=new HashSet<>();
        Map<Long,Set<Long> > dataMap=new HashMap<>();
        //辅助属性
        Set<Long> auxptySet=new HashSet<>();
        //成本调整单
        for (DynamicObject dynamicObject : costAdjustBill) {
            long id = dynamicObject.getLong("id");
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            if(!CadEmptyUtils.isEmpty(entryEntity)){
                for(DynamicObject entry : entryEntity){
                    Long orgId = entry.getLong("storageorgunit.id");
                    if(!CadEmptyUtils.isEmpty(orgId)){
                        orgSet.add(orgId);
                        // Reverse index from storage org to the bills that use it, so one cost
                        // center row can be spread to every bill sharing that org.
                        dataMap.computeIfAbsent(orgId, k -> new HashSet<>()).add(id);
                    }
                    Long auxptyId = entry.getLong("assist.id");
                    if(!CadEmptyUtils.isEmpty(auxptyId)){
                        auxptySet.add(auxptyId);
                    }
                }
            }
        }
        //成本中心
        QFilter qFOrg = new QFilter("data","in",orgSet);
        DynamicObjectCollection costCenterQuery = QueryServiceHelper.query("bos_costcentersource",
                "costcenter,data", new QFilter[] { qFOrg });
        if(!CadEmptyUtils.isEmpty(costCenterQuery)){
            for(DynamicObject dynamicObject : costCenterQuery){
                long cid = dynamicObject.getLong("costcenter");
                long oid = dynamicObject.getLong("data");
                if(orgSet.contains(oid)){
                    for(Long id : dataMap.get(oid)){
                        // If several cost centers are linked to the same org, the row read last
                        // overwrites the earlier ones for that bill.
                        costCenterMap.computeIfAbsent(id, k -> new HashMap<>()).put(oid,cid);
                    }
                }
            }
        }
        //辅助属性
        QFilter qFAuxpty = new QFilter("auxptyentry.auxpty","in",auxptySet);
        QFilter qFEnable = new QFilter("enable" , "=", "1");
        QFilter qFStatus=new QFilter("status","=","C");
        //辅助属性是否影响价格 为是
        QFilter qFPrice=new QFilter("auxptyentry.isaffectprice","=",true);

        // A property counts as price-affecting only if some audited, enabled material lists it
        // with the affect-price flag set.
        DynamicObjectCollection matQuery = QueryServiceHelper.query("bd_material",
                "id,auxptyentry.auxpty", new QFilter[] { qFAuxpty, qFStatus,qFEnable ,qFPrice});
        if(CadEmptyUtils.isEmpty(matQuery)){
            return;
        }
        for(DynamicObject dynamicObject : matQuery){
            Long pkValue = dynamicObject.getLong("auxptyentry.auxpty");
            // Key and value are the same id, so the map works as a set whose get returns the id
            // itself or null.
            auxptyMap.put(pkValue,pkValue);
        }
    }
}
