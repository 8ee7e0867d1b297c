// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.EffectiveHelper (effective-status filter of lists with effective/expiry dates).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;

public class EffectiveHelper {

    /** Gives the effectstatus common filter column its items: 1 effective, 0 expired. */
    public static void buildEffectStatusFilterColumn(FilterContainerInitArgs args) {
        for (FilterColumn column : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            if (!(column instanceof CommonFilterColumn) || !"effectstatus".equals(column.getFieldName())) {
                continue;
            }
            List<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("生效", "EffectiveHelper_0", "macc-cad-common")), "1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("失效", "EffectiveHelper_1", "macc-cad-common")), "0"));
            ((CommonFilterColumn) column).setComboItems(items);
        }
    }
}
