// Stand-in for the platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: org views and their codes as stored in bos_org_structure.view (administrative "01", org units "00").
package kd.bos.servicehelper.org.model;

public class OrgViewTypeEnum {
    public static final kd.bos.servicehelper.org.model.OrgViewTypeEnum IS_ADMINISTRATIVE = new kd.bos.servicehelper.org.model.OrgViewTypeEnum("IS_ADMINISTRATIVE", "01");
    public static final kd.bos.servicehelper.org.model.OrgViewTypeEnum IS_ORGUNIT = new kd.bos.servicehelper.org.model.OrgViewTypeEnum("IS_ORGUNIT", "00");
    private final String name;
    private final String viewType;
    protected OrgViewTypeEnum(String name) { this(name, null); }
    protected OrgViewTypeEnum(String name, String viewType) { this.name = name; this.viewType = viewType; }
    public String name() { return name; }
    @Override public String toString() { return name; }
    public String getViewType() {
        return viewType;
    }
}
