package kd.macc.sca.formplugin.card;

import java.util.EventObject;

/**
 * Production input card. It shows this month's new planned output bills and the unaudited count,
 * and makes both labels open the bill list.
 */
public class PutIntoProdCardPlugin extends GardHomePlugin{
    @Override
    public void afterCreateNewData(EventObject e) {
        super.setValue("monthnewnum");
        super.setValue("unauditnum");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("monthnewnum");
        addClickListeners("unauditnum");
    }

}
