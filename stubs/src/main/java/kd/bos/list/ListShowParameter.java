// Stand-in for the platform class kd.bos.list.ListShowParameter: opening parameters of a list page or an F7 lookup (bill form id, filters, linked ids).
package kd.bos.list;

public class ListShowParameter extends kd.bos.base.BaseShowParameter {
    /**
     * billFormId, f7ClickByFilter, showFilter and showQuickFilter are stored but never read in
     * this stub, unlike the platform, whose list page acts on them.
     */
    private String billFormId;
    private boolean lookUp;
    private boolean f7ClickByFilter;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private kd.bos.list.ListFilterParameter listFilterParameter = new kd.bos.list.ListFilterParameter();
    private kd.bos.list.LinkQueryPkIdCollection linkQueryPkIdCollection;
    public ListShowParameter() { }
    public void addLinkQueryPkId(Object p0) {
        if (linkQueryPkIdCollection == null) {
            linkQueryPkIdCollection = new kd.bos.list.LinkQueryPkIdCollection();
        }
        linkQueryPkIdCollection.addLinkQueryPkId(p0);
    }
    public java.util.Map<String, Object> getCustomParams() {
        return super.getCustomParams();
    }
    public kd.bos.list.ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
    public kd.bos.form.OpenStyle getOpenStyle() {
        return super.getOpenStyle();
    }
    /**
     * Always false here, as nothing sets lookUp; the platform gives true for a list opened as an
     * F7 lookup.
     */
    public boolean isLookUp() {
        return lookUp;
    }
    public void setBillFormId(String p0) {
        this.billFormId = p0;
    }
    public void setCaption(String p0) {
        super.setCaption(p0);
    }
    public void setCustomParam(String p0, Object p1) {
        super.setCustomParam(p0, p1);
    }
    public void setCustomParams(java.util.Map<String, Object> p0) {
        super.setCustomParams(p0);
    }
    public void setF7ClickByFilter(boolean p0) {
        this.f7ClickByFilter = p0;
    }
    public void setFormId(String p0) {
        super.setFormId(p0);
    }
    public void setLinkQueryPkIdCollection(kd.bos.list.LinkQueryPkIdCollection p0) {
        this.linkQueryPkIdCollection = p0;
    }
    public void setListFilterParameter(kd.bos.list.ListFilterParameter p0) {
        this.listFilterParameter = p0;
    }
    public void setShowFilter(boolean p0) {
        this.showFilter = p0;
    }
    public void setShowQuickFilter(boolean p0) {
        this.showQuickFilter = p0;
    }
}
