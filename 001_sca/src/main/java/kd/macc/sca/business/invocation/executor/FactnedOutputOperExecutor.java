/*
 * Imports completed-production quantities from the internal system, one cost center at a time, for
 * each accounting org of a scheduled scheme. Each org's users are then messaged, and one scheme
 * log entry is written. execute needs the system-import key, a non-empty org list and permission
 * on cad_factnedoutputbill. Cost centers come per org from the setting completetype = OBJECTRULE.
 * Each org runs under its own lock, and counts are kept per org for the message and across the run
 * for the log.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.servicehelper.FactnedOutPutServiceHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * @Description sys-完工入库数量引入定时执行器
 */
public class FactnedOutputOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(FactnedOutputOperExecutor.class);

    private String operKey;

    public FactnedOutputOperExecutor(String operKey) {

        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

        // Unlike the route executors, a mismatched key returns false and writes no log entry.
        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
            return false;
        }
        int sum = 0;
        boolean hasFail = false;
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_factnedoutputbill", operKey, FAIL);
            return false;
        }
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), "cad_factnedoutputbill", "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_factnedoutputbill", operKey, NO_PERM);
            return false;
        }
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // completetype:引入内部系统 OBJECTRULE 对象规则
        Map<Long, List<Object>> orgAndSysImportCostCostCenterMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList, autoExecSchemeDTO.getAppnum(), "completetype", "OBJECTRULE");
        for (Map.Entry<Long, List<Object>> entry : orgAndSysImportCostCostCenterMap.entrySet()) {
            // Orgs with no cost centers set up for this import are skipped and get no message.
            if (kd.bos.orm.util.CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // Users tied to this org in the input rows; they receive the success message after the
            // import.
            List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(entry.getKey(),orgCostAccountUserList);
            // Reset for each org; for example, cost centers returning 3 and 0 give sucQty 3 and
            // add 3 to sum.
            Integer sucQty = 0;
            String lockId = "FactnedOutputOperExecutor" +entry.getKey();
            DLock lock = DLock.create(lockId,
                    ResManager.loadKDString("自动执行-完工入库数量自动归集锁", "FactnedOutputOperExecutor_0", "macc-sca-form", new Object[0]));

            try {
                boolean isLocked = lock.tryLock();
                // Another run holding this org's lock makes this run skip the org, with no message
                // and no failure.
                if (!isLocked) {
                    continue;
                }
                for (Object costcenter : entry.getValue()) {
                    // 定时引入，默认传递userid为空，以costcenterid做为过滤条件
                    logger.info("自动执行-完工产量归集覆盖引入-成本中心："+costcenter);
                    // Called with a one-element list, so each cost center's count is read and
                    // logged separately.
                    Map<String, String> resultInfo = FactnedOutPutServiceHelper.importCompletion(null, Long.parseLong(entry.getKey().toString()), Collections.singletonList(Long.parseLong(costcenter.toString())), null, autoExecSchemeDTO.getAppnum(), null);
                    logger.info("完工产量归集返回值："+resultInfo.toString());
                    // A missing successQty counts as 0; a non-numeric value throws and fails the
                    // whole org through the catch below.
                    Integer successQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty"):"0");
                    // sum引入数+ sys-总共引入多少数据
                    if (resultInfo != null && successQty > 0) {
                        sum += successQty;
                        // 成本中心维度累加
                        sucQty+=successQty;
                    }
                    // A sub detail is kept for every cost center, even one that returned 0,
                    // carrying both the org id and the cost center id.
                    schemeLogSubDetail.add(new SchemeLogSubDetail(Long.parseLong(entry.getKey().toString()), Long.parseLong(costcenter.toString()), 0L, successQty));
                }
            } catch (Exception e) {
                // One failing cost center stops the rest of this org: a detail naming the org is
                // logged, its users get no message, the scheme result is marked as failed, and the
                // next org still runs.
                String detail = String.format(ResManager.loadKDString("核算组织【%s】从内部系统引入失败。", "FactnedOutputOperExecutor_1", "macc-sca-form", new Object[0]), ScaAutoExecShemeHelper.getNameById("bos_org", Long.parseLong(entry.getKey().toString())));
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "cad_factnedoutputbill", operKey, detail);
                logger.error(e);
                hasFail = true;
                continue;
            } finally {
                if (lock != null) {
                    lock.close();
                }
            }
            // Not reached after an exception, since continue skips it.
            if (!userIds.isEmpty()) {
                // Sent only when the org has linked users; sucQty can be 0 here when no cost
                // center imported anything.
                SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("完工产量归集执行成功，引入数据%s条。",
                                "FactnedOutputOperExecutor_2", "macc-sca-form", new Object[0]),
                        sucQty));
            }
        }
        // Reported as FAIL when any org failed, and as SUCCESS otherwise, even when orgs were
        // skipped.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFail ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), "cad_factnedoutputbill", operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        // Matches the logged result: true unless some org threw.
        return !hasFail;
    }

}
