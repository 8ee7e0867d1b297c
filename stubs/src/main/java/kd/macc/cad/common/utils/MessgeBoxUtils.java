// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.MessgeBoxUtils (message box with details).
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.form.IFormView;

public class MessgeBoxUtils {

    /** Shows the title and message followed by one line per detail row (cells separated by tabs). */
    public static void showDetailsMessageBox(IFormView view, String title, String message, List<String[]> details) {
        StringBuilder text = new StringBuilder();
        if (title != null) {
            text.append(title).append("\r\n");
        }
        if (message != null) {
            text.append(message);
        }
        if (details != null) {
            for (String[] row : details) {
                text.append("\r\n").append(String.join("\t", row));
            }
        }
        view.showMessage(text.toString());
    }
}
