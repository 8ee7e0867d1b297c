// Stand-in for the platform class kd.bos.entity.report.ReportColumn: a report grid column (key, caption, hidden, frozen, referenced entity of a base-data column).
package kd.bos.entity.report;

public class ReportColumn extends kd.bos.entity.report.AbstractReportColumn {
    private kd.bos.dataentity.entity.LocaleString caption;
    private boolean hide;
    private boolean freeze;
    private String refEntity;

    public ReportColumn() { }

    public String getFieldKey() {
        return super.getFieldKey();
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString p0) {
        this.caption = p0;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean p0) {
        this.freeze = p0;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean p0) {
        this.hide = p0;
    }

    /** The entity a base-data column refers to (its cells hold ids that read as records), or null. */
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }
}
