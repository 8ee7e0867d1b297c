package kd.macc.sca.formplugin.card;

import java.util.EventObject;

/**
 * Material allocation card. It fills the unallocated and unconfirmed counts when the card is
 * created and makes both labels open their lists.
 */
public class MatAllocCardPlugin extends GardHomePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.setValue("unallocnum");
        super.setValue("unconfirmnum");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("unconfirmnum");
        addClickListeners("unallocnum");
    }
}
