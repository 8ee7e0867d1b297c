// Stand-in for the platform class kd.bos.dataentity.OperateOption (skeleton; members as the code uses them).
package kd.bos.dataentity;

public class OperateOption {
    public OperateOption() { }
    public static kd.bos.dataentity.OperateOption create() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public void setVariableValue(String p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
