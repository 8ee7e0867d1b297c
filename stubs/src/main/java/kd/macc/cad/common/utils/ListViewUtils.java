// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.ListViewUtils (list column helpers).
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

public class ListViewUtils {

    /** Removes the columns whose keys are given and returns the column list as it was before. */
    public static List<IListColumn> hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> columnKeys) {
        List<IListColumn> before = new ArrayList<>(args.getListColumns());
        List<IListColumn> kept = new ArrayList<>(before.size());
        for (IListColumn column : before) {
            if (!columnKeys.contains(column.toString())) {
                kept.add(column);
            }
        }
        args.setListColumns(kept);
        return before;
    }
}
