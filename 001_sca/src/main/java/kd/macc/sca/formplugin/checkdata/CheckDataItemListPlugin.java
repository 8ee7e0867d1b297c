/*
 * Limits the check item list to records matching the current view's app id by adding that filter
 * to every list query.
 */
package kd.macc.sca.formplugin.checkdata;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;

/**
 * 数据检查定义
 * 
 *
 */
public class CheckDataItemListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }

}
