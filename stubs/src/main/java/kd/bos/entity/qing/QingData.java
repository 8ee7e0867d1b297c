// Stand-in for the platform class kd.bos.entity.qing.QingData: a page of analytics rows with the index of each column.
package kd.bos.entity.qing;

public class QingData {
    private java.util.Map<String, Integer> dataindex;
    private java.util.List<Object[]> rows;

    public QingData() { }

    public void setDataindex(java.util.Map<String, Integer> p0) {
        this.dataindex = p0;
    }

    public java.util.Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setRows(java.util.List<Object[]> p0) {
        this.rows = p0;
    }

    public java.util.List<Object[]> getRows() {
        return rows;
    }
}
