// Stand-in for the platform class kd.bos.form.ShowFormHelper: builds the parameters of a list page.
package kd.bos.form;

public class ShowFormHelper {
    public static kd.bos.list.ListShowParameter createShowListForm(String p0, boolean p1, int p2, boolean p3) {
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setBillFormId(p0);
        p.setFormId("bos_list");
        kd.bos.stub.runner.Beans.set(p, "lookUp", p1);
        return p;
    }
}
