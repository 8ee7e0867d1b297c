/*
 * Static helpers used while allocating differences. isCostobjectDebug checks a cost object against
 * the run's debug set. insertCalcErrorInfo turns one cost center's error into a "name:message"
 * line, logs it, and appends it to the detail of the task record's step entry while marking that
 * step "3".
 */
package kd.macc.sca.algox.restore.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DiffCalcHelper {

    private static final Log logger = LogFactory.getLog(DiffCalcHelper.class);

    /** 任务记录分录详情字段的长度 */
    private static final int DETAIL_LENGTH = 255;

    /**
     * 参数中指定了需要调试的成本对象时，对该成本对象输出调试信息
     */
    public static boolean isCostobjectDebug(DiffCalcDataArgs args, Long costObjectId) {
        return args.getDebugCostObjectIds() != null && args.getDebugCostObjectIds().contains(costObjectId);
    }

    /**
     * 把成本中心的错误信息追加到任务记录分录（sca_taskrecord.entryentity）的详情中，并标记该步骤失败
     */
    public static synchronized void insertCalcErrorInfo(Long taskEntryId, Long costCenterId, String message) {
        DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "name",
                new QFilter[] { new QFilter("id", "=", costCenterId) });
        // Falls back to the raw id when no cost center with that id is found.
        String errorInfo = (costCenter == null ? String.valueOf(costCenterId) : costCenter.getString("name")) + ":" + message;
        logger.info("差异分摊计算错误：" + errorInfo);
        // The error is logged even when there is no step entry to write to.
        if (taskEntryId == null) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
                "id,entryentity.detail,entryentity.substatus", new QFilter[] { new QFilter("entryentity.id", "=", taskEntryId) });
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                // The load filter matches the record, but every entry is loaded, so only the entry
                // with the given id is changed.
                if (!taskEntryId.equals(entry.getPkValue())) {
                    continue;
                }
                String detail = entry.getString("detail");
                detail = detail == null || detail.isEmpty() ? errorInfo : detail + "\n" + errorInfo;
                // Keeps only the first 255 characters, so once the field is full later errors are
                // cut off; e.g. a 250-character detail plus a 20-character line becomes 255
                // characters.
                entry.set("detail", detail.length() > DETAIL_LENGTH ? detail.substring(0, DETAIL_LENGTH) : detail);
                entry.set("substatus", "3");
            }
            SaveServiceHelper.update(record);
        }
    }
}
