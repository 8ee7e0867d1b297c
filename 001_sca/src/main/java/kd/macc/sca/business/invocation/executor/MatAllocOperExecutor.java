/*
 * Runs the material consumption allocation step of an automatic execution scheme for each
 * organization and cost account pair the scheme targets. execute checks that targets exist and
 * that the executor holds a specific permission. For sca or eca it then builds one parameter data
 * set that joins cost account data with the current period (getParamData, fed by getOriginalData
 * and getRowMeta). Each pair runs under its own distributed lock. getCurParamRow picks that pair's
 * row, which becomes a one-entry map for the sca allocator or the eca import service, while aca is
 * reached by reflection. Counts feed the scheme log and per-pair messages.
 */
package kd.macc.sca.business.invocation.executor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.sca.algox.alloc.ScaMatAllocHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 自动执行方案：材料耗用分配
 */
public class MatAllocOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(MatAllocOperExecutor.class);

    private String entityName;

    private String operKey;

    /**
     * The aca branch loads this class by name and calls this one-argument method through
     * reflection.
     */
    private String classPath = "kd.macc.aca.algox.alloc.AcaMatAllocHelper";

    private String methodName = "importAllocData";

    /**
     * entityName selects the branch (sca_matalloc or aca_matalloc), and operKey decides whether
     * any import runs at all; other operation keys still lock and message each pair with a count
     * of 0, then write a plain success log.
     */
    public MatAllocOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // A null or empty target list fails the step at once with the FAIL text; nothing is locked
        // or queried.
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, FAIL);
            return false;
        }
        // Permission is checked for the scheme's executor on this entity within the scheme's app,
        // using a fixed permission item id.
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), entityName, "80513208000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, NO_PERM);
            return false;
        }
        // sum totals success counts over all pairs for the final log; schemeLogSubDetail gets one
        // entry per pair whose sca or eca import returned.
        int sum = 0;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        // 组织
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // 成本账户
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        DataSet paramDataSet = null;
        // Only sca and eca need the joined parameter data; for aca it stays null, so
        // getCurParamRow returns null for every pair.
        if ("sca".equals(autoExecSchemeDTO.getAppnum()) || "eca".equals(autoExecSchemeDTO.getAppnum())) {
            paramDataSet = getParamData(orgCostAccountUserList);
        }
        // 按组织汇总成本账户
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
        // The outer loop is per organization and the inner loop per cost account; organizations
        // with an empty account list are skipped.
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }
            for (Long costAccount : costAccounts) {
                // 接收消息人
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
                Integer sucQty = 0;
                // 单据锁
                String lockId = "MatAllocOperExecutor" + orgCostAccount.getKey() + costAccount;
                // The lock key joins the class name, org id and cost account id, so runs on the
                // same pair exclude each other while different pairs proceed independently; for
                // example, org 100 and account 7 give MatAllocOperExecutor1007.
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-材料耗用自动分配锁", "MatAllocOperExecutor_0", "macc-sca-form"));
                try {
                    // If another run holds the lock, the pair is skipped silently, with no log
                    // entry and no message, and the finally block still closes the lock.
                    boolean isLocked = lock.tryLock();
                    if (!isLocked) {
                        continue;
                    }
                    if (EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
                        try {
                            if ("sca_matalloc".equals(entityName)) {
                                // A null row means the parameter set is null or empty or has no
                                // row for this pair; continue then skips both the allocation and
                                // the message, and finally releases the lock.
                                Row row = getCurParamRow(paramDataSet, orgCostAccount.getKey(), costAccount);
                                if (row == null) {
                                    continue;
                                }
                                List<Map<String, Object>> costAccountList = new ArrayList<>(10);
                                Map<String, Object> costaccountMap = new HashMap<>();
                                costaccountMap.put("org", row.getLong("org"));
                                costaccountMap.put("manuorg", 0L);
                                costaccountMap.put("costaccountnum", row.getString("number"));
                                costaccountMap.put("costaccountId", row.getLong("costaccount"));
                                // A missing currency becomes 0 and a missing amount precision
                                // falls back to 10.
                                costaccountMap.put("currencyId", row.getLong("currency") == null ? 0L : row.getLong("currency"));
                                costaccountMap.put("amtprecision", row.getInteger("amtprecision") == null ? 10 : row.getInteger("amtprecision"));
                                costaccountMap.put("currentperiodId", row.getLong("currentperiod"));
                                costaccountMap.put("appnum", "sca");
                                costAccountList.add(costaccountMap);
                                // The allocator gets a one-element list, so each call covers
                                // exactly one org and cost account; the second argument is passed
                                // as null.
                                AllocResult result = ScaMatAllocHelper.toAlloc(costAccountList, null);
                                // successQty arrives in the reason map as a string and is parsed,
                                // and an absent value counts as 0; for example, "12" adds 12 to
                                // sum and sets this pair's message count to 12.
                                Integer successQty = result.getReasonMap().get("successQty") != null ? Integer.valueOf((String) result.getReasonMap().get("successQty")) : 0;
                                sum += successQty;
                                sucQty = successQty;
                                schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
                            } else if ("aca".equals(autoExecSchemeDTO.getAppnum()) && "aca_matalloc".equals(entityName)) {
                                // 通过反射调用作业成本的引入分配数据
                                Class<?> doClass = Class.forName(classPath);
                                // newInstance needs a public no-argument constructor on the loaded
                                // class; any reflection failure lands in the catch below and ends
                                // the whole run.
                                Object obj = doClass.newInstance();
                                Method method = doClass.getMethod(methodName, List.class);
                                // The reflective call receives only the current cost account,
                                // and it reports no count.
                                method.invoke(obj, Collections.singletonList(costAccount));
                                // Logs a per-organization success line with no result status, and
                                // adds nothing to sum or the sub-details.
                                String detail = String.format(ResManager.loadKDString("核算组织【%s】引入数据成功。", "MatAllocOperExecutor_1", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
                                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
                            } else if ("eca".equals(autoExecSchemeDTO.getAppnum()) && "aca_matalloc".equals(entityName)) {
                                Row row = getCurParamRow(paramDataSet, orgCostAccount.getKey(), costAccount);
                                if (row == null) {
                                    continue;
                                }
                                List<Map<String, Object>> costAccountList = new ArrayList<>(10);
                                Map<String, Object> costaccountMap = new HashMap<>();
                                costaccountMap.put("org", row.getLong("org"));
                                costaccountMap.put("manuorg", 0L);
                                costaccountMap.put("costaccountnum", row.getString("number"));
                                costaccountMap.put("costaccountId", row.getLong("costaccount"));
                                costaccountMap.put("currencyId", row.getLong("currency") == null ? 0L : row.getLong("currency"));
                                costaccountMap.put("amtprecision", row.getInteger("amtprecision") == null ? 10 : row.getInteger("amtprecision"));
                                costaccountMap.put("currentperiodId", row.getLong("currentperiod"));
                                costaccountMap.put("appnum", "eca");
                                costAccountList.add(costaccountMap);
                                // The eca path sends the same one-entry map shape, marked eca, to
                                // the cad matUseService through importMatUse, with entity
                                // aca_matalloc and no progress id.
                                Map<String, String> responseInfo = importMatUse(orgCostAccount.getKey(), costAccountList, null, autoExecSchemeDTO.getAppnum(), "aca_matalloc");
                                Integer successQty = responseInfo.get("successQty") != null ? Integer.valueOf(responseInfo.get("successQty")) : 0;
                                sum += successQty;
                                sucQty = successQty;
                                schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
                            }
                        } catch (Exception e) {
                            // A failure in any pair aborts the whole execute. It logs a failure
                            // line naming the org, closes the shared parameter set and returns
                            // false, so later pairs are never processed and no final success log
                            // is written; the finally block still releases this pair's lock.
                            String detail = String.format(ResManager.loadKDString("核算组织【%s】引入数据失败。", "MatAllocOperExecutor_2", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
                            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
                            logger.error(e);
                            if (paramDataSet != null) {
                                paramDataSet.close();
                            }
                            return false;
                        }
                    }
                } catch (Exception e) {
                    // Errors outside the import block, such as from lock acquisition, are only
                    // logged, and control moves on to the message and the next pair.
                    logger.error(e);
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                // Recipients get this pair's count, which stays 0 on the aca path and for
                // non-import operations.
                if (!userIds.isEmpty()) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("材料耗用分配执行成功，数据%s条。", "MatAllocOperExecutor_3", "macc-sca-form"), sucQty));
                }
            }
        }
        // Import runs report the summed count together with the collected sub-details; other
        // operation keys log plain success.
        if (EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
                String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        } else {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey, SUCCESS);
        }
        // The parameter set is closed only after all pairs, because getCurParamRow reads a copy of
        // it for each pair.
        if (paramDataSet != null) {
            paramDataSet.close();
        }
        return true;
    }

    /**
     * Scans linearly for the first row whose org and costaccount both match. It iterates a copy,
     * so the shared set stays usable for later pairs, and closes the copy in finally even when a
     * row is returned.
     */
    private Row getCurParamRow(DataSet paramDataSet, Long orgId, Long costAccountId) {
        if (paramDataSet == null || paramDataSet.isEmpty()) {
            return null;
        }
        DataSet newDataSet = paramDataSet.copy();
        try {
            Iterator iterator = newDataSet.iterator();
            Row row;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                row = (Row)iterator.next();
            } while (!orgId.equals(row.getLong("org")) || !costAccountId.equals(row.getLong("costaccount")));
            return row;
        } finally {
            newDataSet.close();
        }
    }

    /**
     * Builds two OR-combined filters with one clause per target pair: cost accounts by calorg and
     * id, and system control entries by org and entry cost account. For example, pairs (1,10) and
     * (2,20) give (calorg=1 and id=10) or (calorg=2 and id=20). The account query is then
     * left-joined to the control query on org and cost account, keeping every account column plus
     * currentperiod, which is null when no control entry matches.
     */
    private DataSet getParamData(List<Long[]> orgCostAccountUserList) {
        DataSet originalDataSet = getOriginalData(orgCostAccountUserList);
        QFilter accountFilter = null;
        QFilter sysCtrlFilter = null;
        for (Row row : originalDataSet) {
            QFilter tempFilter1 = new QFilter("calorg", "=", row.getLong("orgid"));
            tempFilter1.and("id", "=", row.getLong("costaccountid"));
            if (accountFilter == null) {
                accountFilter = tempFilter1;
            } else {
                accountFilter.or(tempFilter1);
            }
            QFilter tempFilter2 = new QFilter("org", "=", row.getLong("orgid"));
            tempFilter2.and("entry.costaccount", "=", row.getLong("costaccountid"));
            if (sysCtrlFilter == null) {
                sysCtrlFilter = tempFilter2;
            } else {
                sysCtrlFilter.or(tempFilter2);
            }
        }
        // The input set is consumed by the loop above and closed before the two queries run.
        originalDataSet.close();
        // The aliases rename id to costaccount and calorg to org, so the join keys line up with
        // the control query and with getCurParamRow's lookups.
        String selectFields = "id costaccount,number,calorg org,calpolicy.currency currency,calpolicy.currency.amtprecision amtprecision";
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".accountDataSet", "cal_bd_costaccount", selectFields, new QFilter[] {accountFilter}, null);
        selectFields = "org,entry.costaccount costaccount,entry.currentperiod currentperiod";
        DataSet sysCtrlDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".sysCtrlDataSet", "cal_sysctrlentity", selectFields, new QFilter[] {sysCtrlFilter}, null);
        return accountDataSet.leftJoin(sysCtrlDataSet).on("org", "org").on("costaccount", "costaccount").select(accountDataSet.getRowMeta().getFieldNames(), new String[] {"currentperiod"}).finish();
    }

    /**
     * Turns each Long[] into a row of org id and cost account id by copying only its first two
     * elements, so each array needs at least two and any further elements are ignored. With no
     * input it returns null rather than an empty set.
     */
    private DataSet getOriginalData(List<Long[]> orgCostAccountUserList) {
        RowMeta rowMeta = getRowMeta();
        List<Object[]> dataList = new ArrayList<>(10);
        Field[] fields = rowMeta.getFields();
        for (Long[] orgCostAccountUser : orgCostAccountUserList) {
            Object[] rowData = new Object[fields.length];
            System.arraycopy(orgCostAccountUser, 0, rowData, 0, fields.length);
            dataList.add(rowData);
        }
        if (dataList.isEmpty()) {
            return null;
        }
        return Algo.create("macc.sca.business.MatAllocOperExecutor").createDataSet(dataList.iterator(), rowMeta);
    }

    private RowMeta getRowMeta() {
        Field[] fields = new Field[] {new Field("orgid", DataType.LongType), new Field("costaccountid", DataType.LongType)};
        return new RowMeta(fields);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> costAccountList, String progressId, String appNum, String entityId) {
        // Calls the cad app's matUseService importMatUse remotely with the arguments in this
        // order; the result is cast unchecked to a string map, from which execute reads
        // successQty.
        Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "matUseService", "importMatUse",
            new Object[] {orgId, costAccountList, progressId, appNum, entityId});
        return resultInfo;
    }
}
