/*
 * Drives the edit form of a manufacturing fee allocation bill. When it registers, it limits the
 * benefiting cost center lookup to the bill's org and limits the cost driver lookup to enabled,
 * status "C" records of the current app. Editing of the entries, the cost driver and the advanced
 * toolbar follows the allocstatus and usetype values, and it changes again after a successful
 * confirm or unconfirm. Any field change sets alloctype to "2". Changing the cost driver runs a
 * "donothing" operation, and a successful run then refreshes the view. Changing an allocvalue
 * spreads the bill amount over the entries in proportion.
 */
package kd.macc.sca.formplugin.feealloc;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 制造费用分配单editPlugin
 */
public class MfgFeeAllocEditPlugin extends AbstractBillPlugIn {
    
    /**
     * The org used by the cost-center F7 filter below is read on each selection, so it follows
     * the bill's current org.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addItemClickListeners("tbmain");
        BasedataEdit benefcostcenter = this.getControl("benefcostcenter");
        benefcostcenter.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The org is read when the lookup opens, not when the listener is registered. The
                // filter compares accountorg with the org's masterid rather than with its id.
                DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter orgfilter = CadEmptyUtils.isEmpty(org) ? null : new QFilter("accountorg", "=", org.getLong("masterid"));
                listShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
            }
        });
        
        BasedataEdit costdriver = (BasedataEdit) this.getControl("costdriver");
        costdriver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // The three conditions are appended to whatever filters the lookup already carries, so
            // they narrow the list further.
            qList.add(new QFilter("enable", "=", 1));
            qList.add(new QFilter("status", "=", "C"));
            qList.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        });
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The fields stay editable only when neither allocstatus nor usetype is "2". If either one
        // is "2", the entries and the cost driver are locked and the toolbar is hidden.
        if (!"2".equals(this.getModel().getValue("allocstatus")) && !"2".equals(this.getModel().getValue("usetype"))) {
            setEditfieldsEnable(true);
        } else {
            setEditfieldsEnable(false);
        }
        
    }
    
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        // Clearing the changed flag after the app id is set means that values written while
        // binding are not counted as user edits.
        this.getModel().setDataChanged(false);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // This runs for every property, including allocvalue and costdriver, before the switch
        // below picks an action.
        this.getModel().setValue("alloctype", "2");
        
        switch (name) {
            case "costdriver":
                // This operation does nothing by itself. Its successful completion in
                // afterDoOperation triggers the refresh that reloads the bill after the cost
                // driver changes.
                this.getView().invokeOperation("donothing");
                break;
            case "allocvalue":
                updateAlloc();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A failed or missing result leaves the field state as it is.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            switch (e.getOperateKey()) {
                case "confirm":
                    setEditfieldsEnable(false);
                    break;
                case "unconfirm":
                    setEditfieldsEnable(true);
                    break;
                case "donothing":
                    this.getView().invokeOperation("refresh");
                    break;
               
            }
            
        }
    }
    
    /**
     * 设置分录和成本动因的可编辑状态，以及高级工具栏的可见性。
     */
    private void setEditfieldsEnable(boolean isEnable) {
        // The same flag drives editing and toolbar visibility, so the two always change together.
        this.getView().setEnable(isEnable, "entryentity", "costdriver");
        this.getView().setVisible(isEnable, "advcontoolbarap");
    }
    
    /**
     * 按分配值比例分摊金额，尾差计入金额最大的分录。
     */
    private void updateAlloc() {
        // Allocated amounts are rounded to two decimal places.
        int AmtPrecision = 2;
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        BigDecimal sumAmt = (BigDecimal) this.getModel().getValue("amount");
        BigDecimal sumVal = BigDecimal.ZERO;
        for (DynamicObject en : entry) {
            sumVal = sumVal.add(en.getBigDecimal("allocvalue"));
        }
        // When all allocvalues add up to zero, the method returns before dividing, so existing
        // allocamt values are left unchanged.
        if (sumVal.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        
        // This stays at -1 if no row gets a positive amount, for example when the bill amount is
        // 0. In that case the rounding difference is not applied.
        int maxIndex = -1;
        BigDecimal maxAmt = BigDecimal.ZERO;
        int i = 0;
        BigDecimal realSumAmt = BigDecimal.ZERO;
        for (DynamicObject en : entry) {
            BigDecimal curVal = en.getBigDecimal("allocvalue");
            // The amount is multiplied before dividing and rounded once. Example: amount 100 and
            // values 1, 1, 1 give 100 / 3 = 33.33 per row, 99.99 in total.
            BigDecimal curAmt = curVal.multiply(sumAmt).divide(sumVal, AmtPrecision, BigDecimal.ROUND_HALF_UP);
            realSumAmt = realSumAmt.add(curAmt);
            en.set("allocamt", curAmt);
            // The comparison is strict, so when several rows tie for the largest amount, the first
            // of them takes the difference.
            if (curAmt.compareTo(maxAmt) > 0) {
                maxAmt = curAmt;
                maxIndex = i;
            }
            i++;
        }
        if (maxIndex == -1) {
            return;
        }
        // The rounding difference goes to the largest row. In the example, the first row gets
        // 33.33 + (100 − 99.99) = 33.34, so the rows add up to amount.
        entry.get(maxIndex).set("allocamt", maxAmt.add(sumAmt.subtract(realSumAmt)));
        this.getView().updateView("entryentity");
    }
}
