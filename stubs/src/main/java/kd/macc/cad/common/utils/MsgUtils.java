// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.MsgUtils (showing a service response).
package kd.macc.cad.common.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

public class MsgUtils {

    /** Shows responseInfo "msg" as a success, error or tip notification by its "type" and refreshes the list. */
    public static void showMsgAndRefresh(Map<String, String> responseInfo, IFormView view, BillList billList) {
        String type = responseInfo.get("type");
        String msg = responseInfo.get("msg");
        if (msg != null && !msg.isEmpty()) {
            if ("success".equals(type)) {
                view.showSuccessNotification(msg);
            } else if ("error".equals(type) || "fail".equals(type) || "false".equals(type)) {
                view.showErrorNotification(msg);
            } else {
                view.showTipNotification(msg);
            }
        }
        if (billList != null) {
            billList.refresh();
        }
    }
}
