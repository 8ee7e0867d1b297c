/*
 * Narrows the scheme log list by appending, after the default filters, the filter
 * AppIdHelper.getAppIdFilter builds from the current view.
 */
package kd.macc.sca.formplugin.autoexec;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;

public class SchemeLogListPlugin
        extends AbstractListPlugin
{
    @Override
    public void setFilter(SetFilterEvent e)
    {
        super.setFilter(e);
        e.getQFilters().add(AppIdHelper.getAppIdFilter(getView()));
    }
}
