// Stand-in for the platform class kd.bos.form.control.events.ItemClickEvent: a toolbar item clicked (item key and bound operation key).
package kd.bos.form.control.events;

public class ItemClickEvent extends java.util.EventObject {
    private String itemKey;
    private String operationKey;
    public ItemClickEvent(Object source) { super(source); }
    public String getItemKey() {
        return itemKey;
    }
    public String getOperationKey() {
        return operationKey;
    }
}
