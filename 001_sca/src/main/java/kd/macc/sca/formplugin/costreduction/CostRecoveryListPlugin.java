/*
 * Lets a list button rewrite tree paths in cost recovery results. It first collects the ids of
 * sub-elements whose type is not "001". It then scans the entries of sca_costrecovry, and after
 * that sca_halfprdhide, that use those sub-elements. Each path's last "@" segment is replaced with
 * "@0" through batched SQL on the "cal" route. The number of changed rows across both tables is
 * shown in a success notification.
 */
package kd.macc.sca.formplugin.costreduction;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本还原汇算结果列表，将sca_costrecovryentry.ftreepath、sca_halfprdhideentry.ftreepath字段的末级路径更新为@0
 */
public class CostRecoveryListPlugin extends AbstractListPlugin {

    /**
     * 更新成本还原明细sql
     */
    private static final String UPD_COSTREC_ENTRY_SQL = "update t_sca_costrecovryentry set ftreepath=? where fentryid=?";
    /**
     * 更新半成品隐藏明细sql
     */
    private static final String UPD_HALFHIDE_ENTRY_SQL = "update t_sca_halfprdhideentry set ftreepath=? where fentryid=?";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            case "btn_updtreepath":
                // Holds the total count of rewritten entries across both tables.
                Long count = updateTreepath();
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功，成功更新%s条记录。",
                        "CostRecoveryListPlugin_0", "macc-sca-form", new Object[0]), count));
                break;
            default:
                break;
        }
    }

    /**
     * 更新成本还原汇算结果、半成品成本最终率还原汇算结果树形路径
     */
    private long updateTreepath() {
        // 获取类型不为001的核算要素
        QFilter eleFilter = new QFilter("type", "!=", "001");
        // Only the ids are needed, so the dataset is read fully and closed right away.
        DataSet sugElementDs = QueryServiceHelper.queryDataSet("costrec_subelement", "cad_subelement", "id",
                eleFilter.toArray(), null);
        Set<Long> subElementIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : sugElementDs) {
            subElementIds.add(row.getLong("id"));
        }
        sugElementDs.close();
        QFilter costRecFilter = new QFilter("entryentity.subelement", "in", subElementIds);
        // 成本还原汇算结果
        DataSet costRecoveryDs = QueryServiceHelper.queryDataSet("costrec_result", "sca_costrecovry",
        		"id,entryentity.id entryId,entryentity.treepath treepath", costRecFilter.toArray(), null);
        List<Object[]> entrys = new ArrayList<>();
        // A single counter spans both tables, so the notification shows their combined total.
        long count = 0;
        try {
        for (Row row : costRecoveryDs) {
            Long id = row.getLong("entryId");
            String treepath = row.getString("treepath");
            // Entries with no id or no path cannot be updated and are skipped.
            if (CadEmptyUtils.isEmpty(id) || CadEmptyUtils.isEmpty(treepath)) {
                continue;
            }
            // For example, "1@4@12" has its last "@" at index 3, and its suffix "@12" becomes
            // "1@4@0". A path already ending in "@0" is neither queued nor counted, and a path
            // with no "@" is skipped.
            int lastIndex = treepath.lastIndexOf("@");
            if (lastIndex < 0) {
                continue;
            }
            if (!"@0".equals(treepath.substring(lastIndex, treepath.length()))) {
                treepath = treepath.substring(0, lastIndex) + "@0";
                Object[] entry = new Object[]{treepath, id};
                entrys.add(entry);
                count++;
            }

            // Pending updates are flushed once more than 5000 are queued, and the list is cleared
            // so it can be reused.
            if (entrys.size() > 5000) {
                this.executeBatch(UPD_COSTREC_ENTRY_SQL, entrys);
                entrys.clear();
            }
        }
        } finally {
            // Closes the dataset even if a batch update throws.
            costRecoveryDs.close();
        }
        // The remainder must be flushed here, because the same list is reused for the second table
        // with different SQL; anything left in it would be written to the wrong table.
        if (!entrys.isEmpty()) {
            this.executeBatch(UPD_COSTREC_ENTRY_SQL, entrys);
            entrys.clear();
        }
        QFilter halfHideFilter = new QFilter("entryentity.subelement", "in", subElementIds);
        // 半成品成本最终率还原汇算结果
        DataSet halfHideDs = QueryServiceHelper.queryDataSet("costrec_result", "sca_halfprdhide",
                "id,entryentity.id entryId,entryentity.treepath treepath", halfHideFilter.toArray(), null);
        try {
        for (Row row : halfHideDs) {
            Long id = row.getLong("entryId");
            String treepath = row.getString("treepath");
            if (CadEmptyUtils.isEmpty(id) || CadEmptyUtils.isEmpty(treepath)) {
                continue;
            }
            int lastIndex = treepath.lastIndexOf("@");
            if (lastIndex < 0) {
                continue;
            }
            if (!"@0".equals(treepath.substring(lastIndex, treepath.length()))) {
                treepath = treepath.substring(0, lastIndex) + "@0";
                Object[] entry = new Object[]{treepath, id};
                entrys.add(entry);
                count++;
            }

            // Same batching limit, now applied to the half-finished product table.
            if (entrys.size() > 5000) {
                this.executeBatch(UPD_HALFHIDE_ENTRY_SQL, entrys);
                entrys.clear();
            }
        }
        } finally {
            halfHideDs.close();
        }
        if (!entrys.isEmpty()) {
            this.executeBatch(UPD_HALFHIDE_ENTRY_SQL, entrys);
            entrys.clear();
        }
        return count;
    }

    /**
     * 批量保存更新
     */
    private void executeBatch(String sql, List<Object[]> entrys) {
        // Each Object[] binds the tree path and then the entry id, matching the parameter order of
        // both update statements.
        DB.executeBatch(DBRoute.of("cal"), sql, entrys);
    }
}
