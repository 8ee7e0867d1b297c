/*
 * Fills the app id on newly added check item records once data is bound.
 */
package kd.macc.sca.formplugin.checkdata;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.common.helper.AppIdHelper;

/**
 * 
 * 数据检查定义
 */


public class CheckDataItemFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AppIdHelper.setAppIdWhenAddNew(getView(), getModel());
        // Cleared after the app id fill, so the automatic fill is not counted as a user edit.
        getModel().setDataChanged(false);
    }

}
