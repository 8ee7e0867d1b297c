// Stand-in for the platform class kd.bos.form.events.ClosedCallBackEvent: a child form closed, with its action id and returned data.
package kd.bos.form.events;

public class ClosedCallBackEvent extends java.util.EventObject {
    private String actionId;
    private Object returnData;
    public ClosedCallBackEvent(Object source) { super(source); }
    public String getActionId() {
        return actionId;
    }
    public Object getReturnData() {
        return returnData;
    }
}
