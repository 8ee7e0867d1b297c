/*
 * Edit form plugin that only passes beforeBindData to its base class.
 */
package kd.macc.sca.formplugin.restore;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class DiffAllocEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }


}
