/*
 * Shows a confirm or unconfirm tip chosen by the opener's tipType custom param. When the user
 * confirms, it hands the do-not-show-again choice back to the parent form and closes.
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 成本确认/反确认提示插件
 */
public class CostConfirmTipPlugin extends AbstractFormPlugin {

    private static final String OP_KEY_CONFIRM = "op_confirm";

    private static final String OP_KEY_UNCONFIRM = "op_unconfirm";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String tipType = (String) fsp.getCustomParam("tipType");

        // A tipType other than these two keys leaves the tip field empty.
        if (OP_KEY_CONFIRM.equals(tipType)) {
            this.getModel().setValue("tip", ResManager.loadKDString("         成本确认后，系统将设置成本核算对象为已结算状态，"
                            + "并生成完工结算差异单。",this.getClass().getSimpleName()+"CostConfirmTipPlugin_0","macc-sca-form",new Object[0]));
        } else if (OP_KEY_UNCONFIRM.equals(tipType)) {
            this.getModel().setValue("tip", ResManager.loadKDString("         成本反确认后，系统将设置成本核算对象为未结算状态，"
                            + "并删除关联的完工结算差异单。",this.getClass().getSimpleName()+"CostConfirmTipPlugin_1","macc-sca-form",new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OP_KEY_CONFIRM:
                // The checkbox value is cast to a primitive boolean, so the field must hold a
                // non-null value. The parent receives confirm set to that checkbox value, together
                // with the original tipType.
                boolean notshowagain = (boolean) this.getModel().getValue("notshowagain");
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("confirm", notshowagain);
                FormShowParameter fsp = this.getView().getFormShowParameter();
                dataMap.put("tipType", fsp.getCustomParam("tipType"));
                this.getView().returnDataToParent(dataMap);
                this.getView().close();
                break;
            // Any other operation, including op_unconfirm, passes through without returning data
            // or closing the form.
            default:
                break;
        }

    }

}
