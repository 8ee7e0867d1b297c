// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.ProgressHelper (a task run under a progress dialog).
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ProgressHelper {
    /** Progress id -> last state text ("success: ..." / "error: ..."). */
    private static final Map<String, String> STATES = new ConcurrentHashMap<>();

    /**
     * Runs the task in process, then opens the progress dialog (cad_progress) identified by progressId; closing
     * the dialog reaches closeCallBack.
     */
    public static void excute(IFormView view, String progressId, String title, Runnable task, CloseCallBack closeCallBack) {
        STATES.remove(progressId);
        task.run();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_progress");
        parameter.setCaption(title);
        parameter.setCustomParam("progressId", progressId);
        parameter.setCustomParam("state", STATES.get(progressId));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    public static void showSuccess(String progressId, String message, int ignored) {
        STATES.put(progressId, "success: " + message);
    }

    public static void showError(String progressId, String message) {
        STATES.put(progressId, "error: " + message);
    }
}
