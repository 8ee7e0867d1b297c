/*
 * Builds a CheckDataTask from a sca_datachecktask record read through the cache. Enabled entries
 * give each check item's alarm level. The items' plugin and tips are then loaded in one cached
 * query, and an entry is created for every item returned.
 */
package kd.macc.sca.business.checkdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CheckDataTaskFactory {

    public static CheckDataTask createDataCheckTask(Long taskId) {
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingleFromCache(taskId, "sca_datachecktask");
        CheckDataTask task = new CheckDataTask();
        task.setTaskId(taskObj.getLong("id"));
        task.setAppNum(taskObj.getString("appnum"));

        Map<Object, OperateLevel> levelMap = new HashMap<>();
        for (DynamicObject taskEntryObj : taskObj.getDynamicObjectCollection("entryentity")) {
            // Disabled entries are skipped. Levels are keyed by item id, so if the same check item
            // appears twice the later entry's level wins.
            if(!taskEntryObj.getBoolean("entryenable")){
                continue;
            }
            levelMap.put(taskEntryObj.getDynamicObject("checkitem").getPkValue(), OperateLevel
                .getByValue(taskEntryObj.getString("level")));
        }

        Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper
            .loadFromCache("sca_datacheckitem", "plugin,tips",
                new QFilter("id", "in", levelMap.keySet()).toArray());

        for (Map.Entry<Object, DynamicObject> checkItemEntry : checkItemMap.entrySet()) {
            DynamicObject checkItem = checkItemEntry.getValue();
            // Keys are cast to Long, so the item primary keys must be Long values. An id with no
            // loaded item gets no entry.
            Long checkItemId = (Long)checkItemEntry.getKey();
            task.addDataCheckTaskEntry(new CheckDataTaskEntry(checkItemId, checkItem.getString("plugin"),
                    checkItem.getString("tips"), levelMap.get(checkItemId)));
        }

        return task;
    }

}
