// Stand-in for the platform class kd.bos.form.field.events.BeforeF7SelectEvent: a base-data lookup about to open (its ListShowParameter, field, row).
package kd.bos.form.field.events;

public class BeforeF7SelectEvent extends java.util.EventObject {
    private Object formShowParameter;
    private kd.bos.dataentity.metadata.IDataEntityProperty property;
    private int row;
    private boolean cancel;
    public BeforeF7SelectEvent(Object source) { super(source); }
    public Object getFormShowParameter() {
        return formShowParameter;
    }
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
    }
    public int getRow() {
        return row;
    }
    public void setCancel(boolean p0) {
        this.cancel = p0;
    }
}
