package kd.macc.sca.formplugin.card;

import java.util.EventObject;

/**
 * Manufacturing fee allocation card. It fills the unallocated and unconfirmed fee counts on
 * creation and registers clicks so each label opens its list.
 */
public class MfgFeeAllocCardPlugin extends GardHomePlugin{

    @Override
    public void afterCreateNewData(EventObject e) {
        super.setValue("unfeeallocnum");
        super.setValue("unfeeconfirmnum");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("unfeeallocnum");
        addClickListeners("unfeeconfirmnum");
    }
}
