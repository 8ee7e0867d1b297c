// Stand-in for the platform class kd.bos.form.events.BeforeDoOperationEventArgs: a form operation about to run; plug-ins may cancel it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends java.util.EventObject {
    private boolean cancel;
    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData = new kd.bos.entity.datamodel.ListSelectedRowCollection();
    public BeforeDoOperationEventArgs(Object source) { super(source); }
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
    public Object getSource() {
        return source;
    }
    public void setCancel(boolean p0) {
        this.cancel = p0;
    }
}
