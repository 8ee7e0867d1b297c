// Stand-in for the platform class kd.bos.entity.datamodel.events.ImportDataEventArgs: an imported bill about to be saved (the bill plug-ins may refuse it with messages).
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs extends java.util.EventObject {
    private boolean cancel;
    private final java.util.List<String> cancelMessages = new java.util.ArrayList<>();
    public ImportDataEventArgs(Object source) { super(source); }
    public void addCancelMessage(int p0, int p1, String p2) {
        cancelMessages.add(p2);
    }
    public void setCancel(boolean p0) {
        this.cancel = p0;
    }
}
