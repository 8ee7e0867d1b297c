/*
 * Form plugin for a single difference collection bill. After data binding, it copies the cost
 * object's material and auxiliary property to the header. It then sorts the entry rows by cost
 * element and sub-element number, and shows the manufacturing org field only for orgs with
 * multiple factories enabled. After the rd_trackdown operation it opens the cost adjustment bills
 * whose entries name this bill as their source.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * 分摊差异归集表单插件
 */
public class UnabsorbdiffBillEditPlugin extends AbstractBillPlugIn {

    private static final String BAR_TRACK = "bar_track";
    private static final String SOURCEBILL = "sourcebill";
    private static final String ENTRYSOURCEBILL = "entryentity.entrysourcebill";
    private static final String RD_TRACKDOWN = "rd_trackdown";

    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BAR_TRACK:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case RD_TRACKDOWN:
                // Tracking runs after the operation, not on the toolbar click, so it follows
                // whatever the rd_trackdown operation does first.
                track();
                break;
            default:
                break;
        }
    }

    private void track(){
        String billno=(String) this.getModel().getValue("billno");
        List<QFilter> qfList = new ArrayList<>();
        // Links by bill number: adjustment bills are found when any of their entries carries this
        // bill's number in srcbillnum.
        qfList.add(new QFilter("entryentity.srcbillnum", "=", billno));

        DynamicObjectCollection costAdjusts = QueryServiceHelper.query(
                "cal_costadjust_subentity" , "id",
                qfList.toArray(new QFilter[0]));
        if(costAdjusts == null || costAdjusts.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("没有下查的单据。",
                    "UnabsorbdiffBillEditPlugin_0", "macc-sca-form", new Object[0]));
            return;
        }
        Set<Long> pkIds = new HashSet<>();
        costAdjusts.forEach(t->{
            pkIds.add(t.getLong("id"));
        });
        // The filter list is passed along with the ids so the opened view can apply the same
        // source bill condition.
        DiffTransferCommon.showBillByPkId(this.getView(),"cal_costadjust_subentity",pkIds,qfList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 显示物料 辅助属性
        fillMaterAuxpty();

        setEntryOrder();
        changManuorgStatus();
    }

    private void fillMaterAuxpty() {
        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject");
        // Both fields are cleared when there is no cost object, and auxpty is also cleared when
        // the cost object has none.
        this.getModel().setValue("material", costObject == null ? null : costObject.getLong("material.id"));
        this.getModel().setValue("auxpty", (costObject == null || costObject.getDynamicObject("auxpty") == null) ? null : costObject.getDynamicObject("auxpty").get("id"));
    }

    private void setEntryOrder() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        //成本要素排序
        Map<String,Object> map = new TreeMap<>(new Comparator<String>(){
            @Override
            public int compare(String obj1,String obj2){
                return obj1.compareTo(obj2);
            }
        });
        for (DynamicObject en : entry) {
            // The key joins element and sub-element numbers, so rows sort by element first and by
            // sub-element within an element.
            map.put(en.getString("element.number")+"_"+en.getString("subelement.number"), en);
        }
        // The old rows are deleted before re-adding; each rebuilt row carries only element,
        // subelement and amount from the row it replaces.
        this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection newEntry = this.getModel().getEntryEntity("entryentity");
        for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
            DynamicObject val = (DynamicObject)mapEntry.getValue();
            if (val==null) {continue;}
            DynamicObject row = newEntry.addNew();
            row.set("element", val.getDynamicObject("element"));
            row.set("subelement", val.getDynamicObject("subelement"));
            row.set("amount", val.getBigDecimal("amount"));
        }
        // The entry grid must be refreshed, or the view keeps showing the old row order.
        this.getView().updateView("entryentity");
    }

    private void changManuorgStatus(){
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        // The manufacturing org field is hidden when no accounting org is set, as well as when
        // multi-factory is off.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            getView().setVisible(true, "manuorg");
        }else {
            getView().setVisible(false, "manuorg");
        }
    }

}
