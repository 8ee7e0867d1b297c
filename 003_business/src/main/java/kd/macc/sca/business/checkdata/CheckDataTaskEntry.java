/*
 * Describes one check item in a task: its id, the plugin class name, the tips text written to the
 * report, and the level that decides between error and warning.
 */
package kd.macc.sca.business.checkdata;

import kd.macc.sca.business.checkdata.item.IDataCheck;

public class CheckDataTaskEntry {

    private Long checkItemId;
    private String plugin;
    private OperateLevel level;
    private String tips;

    public CheckDataTaskEntry(Long id, String plugin, String tips, OperateLevel level) {
        this.checkItemId = id;
        this.level = level;
        this.plugin = plugin;
        this.tips = tips;
    }

    public Long getCheckItemId() {
        return this.checkItemId;
    }

    public OperateLevel getAlarmLevel() {
        return this.level;
    }

    public String getTips() {
        return this.tips;
    }

    /**
     * Loads the class named by plugin and calls its no-argument constructor on every call, so each
     * run gets a fresh instance. A class that is not an IDataCheck fails with ClassCastException.
     */
    public IDataCheck createDataCheck()
        throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class<?> clazz = Class.forName(this.plugin);
        return (IDataCheck)clazz.newInstance();
    }
}
