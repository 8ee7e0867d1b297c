/*
 * Before the bill binds, hides one of two field groups depending on whether the record's
 * sourcetype is "F".
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 调整数据编辑界面
 */
public class AbsorbCostEditPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String sourcetype = (String) this.getModel().getValue("sourcetype");
        // Only the exact value "F" counts as a fact bill; any other value, including null, takes
        // the else branch and hides the output bill fields instead.
        boolean isfactbill = "F".equals(sourcetype);
        // 按来源类型隐藏字段
        if (isfactbill) {
            this.getView().setVisible(false,
                    "bizdate",
                    "resource",
                    "resuorcename",
                    "resourceusebillno",
                    "resourceuserow",
                    "opra",
                    "basedatapropfield5");
        } else {
            this.getView().setVisible(false,
                    "outputbillno",
                    "businessdate");
        }
    }
}
