// Stand-in for the platform class kd.bos.form.events.MessageBoxClosedEvent: the user's answer to a message box.
package kd.bos.form.events;

public class MessageBoxClosedEvent extends java.util.EventObject {
    private String callBackId;
    private String customVaule;
    private kd.bos.form.MessageBoxResult result;
    public MessageBoxClosedEvent(Object source) { super(source); }
    public String getCallBackId() {
        return callBackId;
    }
    public String getCustomVaule() {
        return customVaule;
    }
    public kd.bos.form.MessageBoxResult getResult() {
        return result;
    }
    /** The answer as its only caller compares it: the answer's name ("Yes", "No", "OK", "Cancel"). */
    public String getResultValue() {
        return result == null ? null : result.name();
    }
}
