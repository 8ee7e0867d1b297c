/*
 * Scheduled entry point that starts a data-check run. It reads the plan number and optional
 * check-item ids from the job arguments, loads the matching sca_datachecktask plan, and builds the
 * task and its parameters. It then hands them to CheckDataTaskExecutor and notifies the plan's
 * receiver. Because commit only queues the work, the notice goes out while the checks are still
 * pending.
 */
package kd.macc.sca.business.checkdata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

public class CheckDataDispatchTask extends AbstractTask {

    private Log LOG = LogFactory.getLog(CheckDataDispatchTask.class);

    /**
     * 执行方法
     *
     * @param requestContext 上下文
     * @param arg 任务参数：方案编码(number)与检查项(checkitem，以@分隔)
     * @throws KDException 异常
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> arg)
        throws KDException {
        List<QFilter> filters = new ArrayList<>();
        String planNo = (String)arg.get("number");
        filters.add(new QFilter("number", "=", planNo));

        String checkItems = (String)arg.get("checkitem");
        LOG.info(String
            .format(ResManager.loadKDString("数据巡检任务number=%s，checkitem=%s",
                "CheckDataDispatchTask_0", "macc-sca-business", new Object[0]), planNo,
                checkItems));
        // checkitem holds ids joined by @, and empty pieces are skipped, so 101@@102 yields 101
        // and 102. A non-numeric piece makes Long.valueOf throw before any plan is loaded. An
        // in-filter on entryentity.checkitem is added for each non-empty piece.
        if (!StringUtils.isEmpty(checkItems)) {
            String[] items = checkItems.split("@");
            Set<Long> itemIds = new HashSet<>();
            for (String item : items) {
                if (!StringUtils.isEmpty(item)) {
                    itemIds.add(Long.valueOf(item));
                    filters.add(new QFilter("entryentity.checkitem", "in", itemIds));
                }

            }
        }

        DynamicObject plan = BusinessDataServiceHelper.loadSingle("sca_datachecktask",
            "id,appnum,receiver", filters.toArray(new QFilter[0]));
        // The parameter carries only appnum and the current time. The task itself is rebuilt from
        // the plan id by the factory from the plan's enabled entries.
        CheckDataParam param = CheckDataParamParser.parse(plan);
        Long id = plan.getLong("id");
        CheckDataTask task = CheckDataTaskFactory.createDataCheckTask(id);
        task.setPlanId(id);
        CheckDataTaskExecutor executor = new CheckDataTaskExecutor();
        executor.commit(task, param);

        SendMessageHelper.sendYzjMessage(plan.getLong("receiver.masterid"),
            ResManager.loadKDString("数据检查任务已经启动。", "CheckDataDispatchTask_1",
                "macc-sca-business", new Object[0]));
    }
}
