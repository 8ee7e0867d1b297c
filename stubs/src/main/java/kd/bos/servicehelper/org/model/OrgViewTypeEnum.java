// Stand-in for the platform class kd.bos.servicehelper.org.model.OrgViewTypeEnum (skeleton; members as the code uses them).
package kd.bos.servicehelper.org.model;

public class OrgViewTypeEnum {
    public static final kd.bos.servicehelper.org.model.OrgViewTypeEnum IS_ADMINISTRATIVE = new kd.bos.servicehelper.org.model.OrgViewTypeEnum("IS_ADMINISTRATIVE");
    public static final kd.bos.servicehelper.org.model.OrgViewTypeEnum IS_ORGUNIT = new kd.bos.servicehelper.org.model.OrgViewTypeEnum("IS_ORGUNIT");
    private final String name;
    protected OrgViewTypeEnum(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
    public String getViewType() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
