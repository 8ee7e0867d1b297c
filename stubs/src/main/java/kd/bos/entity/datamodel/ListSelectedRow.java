// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRow: one row of a list (primary key, entry key, bill number, status).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String billNo;
    private String billStatus;
    public ListSelectedRow() { }

    // Stand-in internal: built by the list page.
    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String billNo, String billStatus) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.billNo = billNo;
        this.billStatus = billStatus;
    }
    public String getBillNo() {
        return billNo;
    }
    public String getBillStatus() {
        return billStatus;
    }
    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }
    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
