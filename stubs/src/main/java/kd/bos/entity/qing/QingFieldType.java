// Stand-in for the platform class kd.bos.entity.qing.QingFieldType: the data types of analytics columns with their numeric codes.
package kd.bos.entity.qing;

public class QingFieldType {
    public static final kd.bos.entity.qing.QingFieldType Number = new kd.bos.entity.qing.QingFieldType("Number", 1);
    public static final kd.bos.entity.qing.QingFieldType String = new kd.bos.entity.qing.QingFieldType("String", 2);
    private final java.lang.String name;
    private final int number;
    protected QingFieldType(java.lang.String name, int number) { this.name = name; this.number = number; }
    public java.lang.String name() { return name; }
    @Override public java.lang.String toString() { return name; }
    public int toNumber() {
        return number;
    }
}
