// Stand-in for the platform class kd.bos.report.ReportList: the grid of a report page; it holds the rows of the last query, the selected rows and the hyperlink listeners.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;

public class ReportList extends kd.bos.form.control.Control {
    private DynamicObjectCollection rows;
    private ReportQueryParam queryParam;
    private int[] selectedRows = new int[0];

    public ReportList() { }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener p0) {
        listen("hyperLinkClick", p0);
    }

    /** The rows the user selected in the grid. */
    public kd.bos.form.control.EntryState getEntryState() {
        kd.bos.form.control.EntryState state = new kd.bos.form.control.EntryState();
        try {
            java.lang.reflect.Field f = kd.bos.form.control.EntryState.class.getDeclaredField("selectedRows");
            f.setAccessible(true);
            f.set(state, selectedRows.clone());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return state;
    }

    public kd.bos.entity.report.IReportListModel getReportModel() {
        if (rows == null) {
            throw new IllegalStateException("The report " + getKey() + " has not been queried");
        }
        return new IReportListModel() {
            @Override
            public ReportQueryParam getReportQueryParam() {
                return queryParam;
            }

            @Override
            public DynamicObject getRowData(int p0) {
                return rows.get(p0);
            }
        };
    }

    public kd.bos.form.IFormView getView() {
        return view();
    }

    /** Sends rows from..from+count to the client; the runner prints every row after a query, so only the request is recorded. */
    public void getVirtualData(int p0, int p1) {
        record("virtualData", p0 + "+" + p1);
    }

    /** The host puts a query's result into the grid. */
    public void bind(DynamicObjectCollection rows, ReportQueryParam queryParam) {
        this.rows = rows;
        this.queryParam = queryParam;
        this.selectedRows = new int[0];
    }

    public DynamicObjectCollection rows() {
        return rows;
    }

    /** The host selects grid rows as the user does. */
    public void select(int[] rows) {
        this.selectedRows = rows.clone();
    }
}
