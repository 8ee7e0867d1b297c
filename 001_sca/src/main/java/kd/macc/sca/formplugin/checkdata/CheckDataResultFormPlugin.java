/*
 * Marks the result form unchanged just before it closes, so closing never asks the user to save
 * edits.
 */
package kd.macc.sca.formplugin.checkdata;

import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 检查结果表单
 * 
 *
 */
public class CheckDataResultFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getModel().setDataChanged(Boolean.FALSE);
    }

}
