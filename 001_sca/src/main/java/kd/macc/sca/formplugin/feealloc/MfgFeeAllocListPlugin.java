/*
 * Backs the list of manufacturing fee allocation bills. Clicking a bill's hyperlink runs the
 * "donothing" operation, but only when the bill is not confirmed, not of direct use type and not
 * manually allocated. A "pass" marker in the page cache tells afterDoOperation to keep the list
 * selection. Clicking "alloc" with nothing selected selects every row, runs "donothing" and
 * cancels the click, and afterDoOperation clears that selection afterwards. The list filter adds
 * the period of the chosen cost account and the app. After binding, the allocvalue column is
 * rewritten using each bill's unit precision. Helper methods read the accounting vouchers made
 * from the selected bills and write or clear their voucher numbers.
 */
package kd.macc.sca.formplugin.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaAllocEnum;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 制造费用分配单listPlugin
 */
public class MfgFeeAllocListPlugin extends BaseOrgAndCostAccountListPlugin {
    
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        this.linkStartAlloc(e);
    }
    
    private void linkStartAlloc(HyperLinkClickArgs e) {
        BillList billList = (BillList) e.getHyperLinkClickEvent().getSource();
        Object pkVal = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        if (pkVal == null) {
            return;
        }
        QFilter filter = new QFilter("id", "=", pkVal);
        // The bill is skipped if any one of the three conditions holds: confirmed, direct use type
        // or manual allocation type.
        filter.and(QFilter.of("allocstatus = ? or usetype = ? or alloctype = ?", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue(), ScaAllocEnum.USETYPE_DRIECT.getValue(),
                ScaAllocEnum.ALLOCTYPE_MANUAL.getValue()));
        if (QueryServiceHelper.exists("sca_mfgfeealloc", new QFilter[]{filter})) {
            return;
        }
        // The marker is read in afterDoOperation, which then leaves the row the user clicked
        // selected instead of clearing it.
        this.getPageCache().put("donothing", "pass");
        this.getView().invokeOperation("donothing");
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        Long periodId = 0L;
        // Only the first costaccount.id condition is used to find the period.
        for(QFilter filter : filters) {
            if("costaccount.id".equals(filter.getProperty())) {
                periodId = getPeriodBy(filter.getValue().toString());
                break;
            }
        }
        // A period condition is always added. When no period was found, it compares with 0.
        e.getQFilters().add(QFilter.of("period = ?", CadEmptyUtils.isEmpty(periodId) ? Long.valueOf(0L) : periodId));
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "alloc":
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // A null collection skips this branch, and the click then goes ahead as normal.
                if (selectedRows != null && selectedRows.size() <= 0) {
                    // All rows are selected so that "donothing" works on the whole list. The
                    // original alloc click is then cancelled.
                    billList.selectAllRows();
                    
                    this.getView().invokeOperation("donothing");
                    e.setCancel(true);
                }
                break;
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        BillList billList = this.getControl("billlistap");
        String allocTag = this.getPageCache().get("donothing");
        if ("donothing".equals(e.getOperateKey())) {
            // Without the "pass" marker, the run came from the alloc button, so the select-all it
            // made is undone here.
            if (!"pass".equalsIgnoreCase(allocTag)) {
                billList.clearSelection();
                this.getView().updateView("billlistap");
            }
            // The marker is removed after every "donothing" run so it cannot carry over to the
            // next one.
            this.getPageCache().remove("donothing");
        }
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            return;
        }
    }
    
    private DynamicObjectCollection getVouchers(ListSelectedRowCollection rows) {
        List<Object> pks = Arrays.asList(rows.getPrimaryKeyValues());
        QFilter filter = new QFilter("sourcebillid", "in", pks);
        filter.and(QFilter.of("sourcebill =?","sca_mfgfeealloc"));
        // This finds the business voucher links whose source is one of the selected fee allocation
        // bills, then reads the matching general ledger vouchers. It returns null when no link
        // exists.
        DynamicObjectCollection aiBizVouchers = QueryServiceHelper.query("ai_bizvoucher","glvoucherid", new QFilter[]{filter});
        if(CadEmptyUtils.isEmpty(aiBizVouchers)) {
            return null;
        }
        List<Object> vouIds = new ArrayList<>();
        aiBizVouchers.forEach(s -> vouIds.add(s.get("glvoucherid")));
        QFilter voucherFilter = new QFilter("id","in",vouIds);
        return QueryServiceHelper.query("gl_voucher","id,sourcebill,billno",new QFilter[]{voucherFilter});
    }
    
    /**
     * 给未删除凭证的单据新增统计凭证号
     */
    private void addVoucherNum(DynamicObjectCollection vouchers) {
        if(CadEmptyUtils.isEmpty(vouchers)) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_mfgfeealloc");
        Map<Long, String> map = new HashMap<>();
        vouchers.forEach(s-> {
            // computeIfAbsent keeps the first voucher number seen for each source bill. Later
            // vouchers of the same bill are ignored.
            String s1 = map.computeIfAbsent(s.getLong("sourcebill"), ss -> s.getString("billno"));
        });
        // Only bills that have a voucher are loaded and saved, with vouchernum set to that
        // voucher's billno.
        DynamicObject[] saveItems = BusinessDataServiceHelper.load(map.keySet().toArray(new Object[0]), type);
        for(DynamicObject saveItem : saveItems) {
            saveItem.set("vouchernum", map.get(saveItem.getLong("id")));
        }
        SaveServiceHelper.save(saveItems);
    }
    
    /**
     * 去除删除的单据的凭证号
     */
    private void removeVoucherNum(ListSelectedRowCollection rows, DynamicObjectCollection vouchers) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_mfgfeealloc");
        Map<Long, String> notDelMap = new HashMap<>();
        if(!CadEmptyUtils.isEmpty(vouchers)) {
            vouchers.forEach(s-> {
                String s1 = notDelMap.computeIfAbsent(s.getLong("sourcebill"), ss -> s.getString("billno"));
            });
        }
        DynamicObject[] delItems = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), type);
        for(DynamicObject item : delItems) {
            // A selected bill keeps its number if one of its vouchers is still present, or if it
            // has no number to clear.
            if(notDelMap.containsKey(item.getPkValue()) || StringUtils.isEmpty(item.getString("vouchernum"))) {
                continue;
            }
            item.set("vouchernum", null);
        }
        // Every loaded bill is saved, including those left unchanged.
        SaveServiceHelper.save(delItems);
    }
    
    @Override
    public void afterBindData(EventObject args) {
        super.afterBindData(args);
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if(rows.size() < 1) {
            return;
        }
        Set<Object> ids = new HashSet<>();
        rows.forEach(s-> ids.add(s.getPrimaryKeyValue()));
        QFilter filter = new QFilter("id","in", ids);
        // Each result row is one entry of a bill, together with the precision of that bill's base
        // unit.
        DynamicObjectCollection entrys = QueryServiceHelper.query("sca_mfgfeealloc","id,baseunit.precision precision,entryentity.id entryid,entryentity.allocvalue allocvalue",new QFilter[]{filter});
        Map<Object, String> map = new HashMap<>();
        for(DynamicObject entry : entrys) {
            int precision = entry.getInt("precision");
            // A precision of 0 is treated as 4. For example, 1.234567 is shown as 1.2346.
            precision = precision == 0 ? 4: precision;
            BigDecimal val = entry.getBigDecimal("allocvalue").setScale(precision, BigDecimal.ROUND_HALF_UP);
            // A zero value, after rounding, is shown as a blank cell instead of 0.0000.
            if(val.compareTo(BigDecimal.ZERO) == 0) {
                map.put(entry.getLong("entryid"), "");
            } else {
                map.put(entry.getLong("entryid"), val.toString());
            }
        }
        int i= 0;
        for(ListSelectedRow row :rows) {
            // The list index i goes up in step with the list's current rows, while the value is
            // looked up by the row's entry id.
            billList.setCellFieldValue("allocvalue",i,map.get(row.getEntryPrimaryKeyValue()));
            i++;
        }
    }
    
}
