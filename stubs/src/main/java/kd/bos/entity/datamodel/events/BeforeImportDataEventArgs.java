// Stand-in for the platform class kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: one source row about to be imported into a bill (the bill plug-ins may change or refuse it).
package kd.bos.entity.datamodel.events;

public class BeforeImportDataEventArgs extends java.util.EventObject {
    private final java.util.Map<String, Object> sourceData;
    private boolean cancel;
    private String cancelMessage;
    public BeforeImportDataEventArgs(Object source) { this(source, new java.util.HashMap<>()); }

    // Stand-in internal: built by the import host for one row.
    public BeforeImportDataEventArgs(Object source, java.util.Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }
    public java.util.Map<String, Object> getSourceData() {
        return sourceData;
    }
    public void setCancel(boolean p0) {
        this.cancel = p0;
    }
    public void setCancelMessage(String p0) {
        this.cancelMessage = p0;
    }
}
