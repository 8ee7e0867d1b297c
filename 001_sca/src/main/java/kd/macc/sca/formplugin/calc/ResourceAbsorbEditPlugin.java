/*
 * Fills the manufacturing org from the selected cost object's manuorg when the form's own manuorg
 * is empty, both after data binding and whenever the cost object field changes.
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ResourceAbsorbEditPlugin extends AbstractFormPlugin {
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		switch (name) {
		case "costobject":{
			changeManuorg();
		}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		changeManuorg();
	}
	
	//制造组织为空时，由成本对象带出制造组织
	private void changeManuorg() {
        DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
        if (costObject == null) {
            return;
        }
        Long manuorgId = costObject.getLong("manuorg.id");
        Object manuorg = this.getModel().getValue("manuorg");
        // An existing manufacturing org is never overwritten, so picking another cost object later
        // leaves the earlier value in place.
        if (manuorg == null) {
        	getModel().setValue("manuorg", manuorgId);
        }
	}
}
