// Stand-in for the platform class kd.bos.form.events.BeforeCreateListDataProviderArgs: lets a list plug-in supply the list's data provider.
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs extends java.util.EventObject {
    private kd.bos.mvc.list.ListDataProvider listDataProvider;
    public BeforeCreateListDataProviderArgs(Object source) { super(source); }
    public void setListDataProvider(Object p0) {
        this.listDataProvider = (kd.bos.mvc.list.ListDataProvider) p0;
    }
}
