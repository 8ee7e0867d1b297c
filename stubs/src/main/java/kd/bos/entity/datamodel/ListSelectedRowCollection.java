// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRowCollection: the picked rows of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection extends java.util.ArrayList<kd.bos.entity.datamodel.ListSelectedRow> {
    public ListSelectedRowCollection() { }
    public kd.bos.entity.datamodel.ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (ListSelectedRow r : this) {
            if (seen.add(r.getPrimaryKeyValue())) {
                bills.add(r);
            }
        }
        return bills;
    }
    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }
}
