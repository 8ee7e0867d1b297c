/*
 * Limits the check task list to the current view's app id, added after the base filters have been
 * set.
 */
package kd.macc.sca.formplugin.checkdata;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;

/**
 * 
 * 数据检查任务
 */
public class CheckDataTaskListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);   
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }

}
