// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.FillBatchHelper (batch fill of entry rows).
package kd.macc.cad.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class FillBatchHelper {

    /** Copies the values of the fields from the focused row (the first when none) to the other rows of the entry. */
    public static void batchFill(IFormView view, String entryKey, String[] fieldKeys) {
        IDataModel model = view.getModel();
        int rowCount = model.getEntryRowCount(entryKey);
        int source = model.getEntryCurrentRowIndex(entryKey);
        if (source < 0 || source >= rowCount) {
            source = 0;
        }
        if (rowCount <= 1) {
            return;
        }
        for (String fieldKey : fieldKeys) {
            Object value = model.getValue(fieldKey, source);
            for (int row = 0; row < rowCount; row++) {
                if (row != source) {
                    model.setValue(fieldKey, value, row);
                }
            }
        }
        view.updateView(entryKey);
    }
}
