// Stand-in for the platform class kd.bos.entity.qing.QingFieldType (skeleton; members as the code uses them).
package kd.bos.entity.qing;

public class QingFieldType {
    public static final kd.bos.entity.qing.QingFieldType Number = new kd.bos.entity.qing.QingFieldType("Number");
    public static final kd.bos.entity.qing.QingFieldType String = new kd.bos.entity.qing.QingFieldType("String");
    private final String name;
    protected QingFieldType(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
    public int toNumber() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
