// Stand-in for the platform class kd.bos.form.control.events.TabSelectEvent: the user selected a tab page of a tab container.
package kd.bos.form.control.events;

public class TabSelectEvent extends java.util.EventObject {
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
