// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.AppIdHelper (app number a form was opened under).
package kd.macc.cad.common.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class AppIdHelper {

    /** App number ("sca", "aca", "eca", ...) of the current form; null when unknown. */
    public static String getCurAppNum(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        return parameter == null ? null : parameter.getAppId();
    }

    /** App number of the current form, "sca" when unknown. */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appNum = getCurAppNum(view);
        return appNum == null || appNum.trim().isEmpty() ? "sca" : appNum;
    }

    /** List filter: records of the current app only. */
    public static QFilter getAppIdFilter(IFormView view) {
        return new QFilter("appnum", "=", getCurAppNum(view));
    }

    /** Writes the current app number into appnum when the bill is being created. */
    public static void setAppIdWhenAddNew(IFormView view, IDataModel model) {
        FormShowParameter parameter = view.getFormShowParameter();
        if (parameter != null && OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            model.setValue("appnum", getCurAppNum(view));
        }
    }

    /** Writes the current app number into appnum. */
    public static void setAppId(IFormView view, IDataModel model) {
        model.setValue("appnum", getCurAppNum(view));
    }
}
