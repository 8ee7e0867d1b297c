/*
 * Keeps the stored sca_datacheckresult report for one check run and updates it as the executor
 * moves through the items. The constructor creates the header and one waiting line per task entry,
 * and beginRun marks a line running. afterRun and dealRuntimeException record the outcome and, on
 * the last item, mark the report completed. Each change is saved at once in its own transaction,
 * so progress is stored while later items still run.
 */
package kd.macc.sca.business.checkdata;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CheckDataResult {

    protected static final Log logger = LogFactory.getLog(CheckDataResult.class);

    /**
     * Report status while items are still being checked; the constructor writes the same value as
     * a literal.
     */
    private static final String RUNNING_STATUS = "A";

    // 报告状态：已完成
    private static final String COMPLETED_STATUS = "B";

    private DynamicObject result;

    /**
     * Lines follow the order of task.getCheckTaskEntry(). The report is saved before any item
     * runs, so it exists even if the first check fails.
     */
    public CheckDataResult(CheckDataTask task) {
        this.result = BusinessDataServiceHelper.newDynamicObject("sca_datacheckresult");

        this.result.set("checktask", task.getTaskId());
        this.result.set("user", RequestContext.get().getUserId());
        this.result.set("checktime", new Date());
        this.result.set("status", "A");
        this.result.set("appnum", task.getAppNum());
        DynamicObjectCollection col = this.result.getDynamicObjectCollection("entryentity");

        for (CheckDataTaskEntry entry : task.getCheckTaskEntry()) {
            DynamicObject resultEntry = col.addNew();
            resultEntry.set("checkitem", entry.getCheckItemId());
            resultEntry.set("runingstatus", RunningStatus.WAITING.getValue());
        }

        this.updateDB();
    }

    public void beginRun(Long checkItemId) {
        for (DynamicObject resultEntry : result.getDynamicObjectCollection("entryentity")) {
            if (checkItemId.equals(resultEntry.getLong("checkitem_id"))) {
                resultEntry.set("runingstatus", RunningStatus.RUNNING.getValue());
            }
        }
        this.updateDB();
    }

    /**
     * Records the item as an exception with the given text. No exception list is passed, so no
     * detail rows are added.
     */
    public void dealRuntimeException(Long checkItemId, String description, boolean isLastItem) {
        this.updateCheckResult(checkItemId, ResultStatus.EXCEPTION, RunningStatus.COMPLETED,
            description, null, isLastItem);
    }

    public void afterRun(Long checkItemId, ResultStatus status, String description,
        List<ExceptionObj> exceptionList, boolean isLastItem) {
        this.updateCheckResult(checkItemId, status, RunningStatus.COMPLETED, description,
            exceptionList, isLastItem);
    }

    /**
     * Each path through the loop ends in break, so only the first line whose check item matches is
     * updated. A null status or runStatus leaves that field unchanged.
     */
    private void updateCheckResult(Long checkItemId, ResultStatus status, RunningStatus runStatus,
        String description, List<ExceptionObj> exceptionList, boolean isLastItem) {
        for (DynamicObject resultEntry : result.getDynamicObjectCollection("entryentity")) {
            if (!checkItemId.equals(resultEntry.getLong("checkitem_id"))) {
                continue;
            }
            if (status != null) {
                resultEntry.set("entrystatus", status.getValue());
            }
            if (runStatus != null) {
                resultEntry.set("runingstatus", runStatus.getValue());
            }

            // On success, the caller's description is replaced by the fixed no-illegal-data text.
            if (ResultStatus.SUCCESS == status) {
                description = ResManager.loadKDString("数据校验成功，无非法数据",
                    "CheckDataResult_0", "macc-sca-business", new Object[0]);
            }
            resultEntry.set("description", description);

            if (exceptionList == null || exceptionList.isEmpty()) {
                break;
            }
            // Each exception object becomes one detail row marked not repaired. Rows are appended,
            // so a second call for the same item adds more.
            DynamicObjectCollection resultDetail = resultEntry.getDynamicObjectCollection("subentryentity");
            for (ExceptionObj obj : exceptionList) {
                DynamicObject detail = resultDetail.addNew();
                detail.set("objid", obj.getId());
                detail.set("objtype", obj.getEntityType());
                detail.set("objdes", obj.getDescription());
                detail.set("extralinfo", obj.getExtralInfo());
                detail.set("isrepaired", Boolean.FALSE);
            }
            break;
        }

        // The header becomes completed on the last item, whatever that item's outcome.
        if (isLastItem) {
            this.result.set("status", "B");
        }
        this.updateDB();
    }

    // 在独立事务中保存检查结果
    private void updateDB() {
        // requiresNew keeps these saves apart from any outer transaction. A failed save is logged
        // and swallowed. result is replaced by the saved object, so later saves work on it.
        try (TXHandle handle = TX.requiresNew()) {
            result =
                (DynamicObject)SaveServiceHelper.save(new DynamicObject[] {result})[0];
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

}
