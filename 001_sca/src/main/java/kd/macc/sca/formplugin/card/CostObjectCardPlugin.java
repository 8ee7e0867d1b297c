/*
 * Sets start values for unaccountnum and accountnum through the inherited setValue when data is
 * created, and registers click listeners on both fields.
 */
package kd.macc.sca.formplugin.card;

import java.util.EventObject;

public class CostObjectCardPlugin extends GardHomePlugin
{
    /**
     * @description 初始化时各查询设置默认数
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        //未结账期间
        setValue("unaccountnum");
        //已结账期间
        setValue("accountnum");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //未结账期间
        addClickListeners("unaccountnum");
        //已结账期间
        addClickListeners("accountnum");
    }

}
