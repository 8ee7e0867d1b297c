// Stand-in for the platform class kd.bos.dataentity.OperateOption: the variables an operation is run with (key → text).
package kd.bos.dataentity;

public class OperateOption {
    private final java.util.Map<String, String> variables = new java.util.LinkedHashMap<>();
    public OperateOption() { }
    public static kd.bos.dataentity.OperateOption create() {
        return new OperateOption();
    }
    public void setVariableValue(String p0, String p1) {
        variables.put(p0, p1);
    }
}
