/*
 * Runs a saved auto-execution scheme and records how it went, and supplies the lookups that the
 * scheme's steps share. executeSchemeById loads the sca_autoexecsheme record and turns it into an
 * AutoExecSchemeDTO holding entity/operation pairs and org, cost account and user triples. It
 * hands that DTO to AutoExecInvocationChain and then saves the DTO's SchemeLog through
 * writeSchemeLog. buildSchemeLogDetail appends labelled rows to that same SchemeLog, so rows added
 * before writeSchemeLog become entries of the saved log. The other public methods read the triple
 * lists by position, or query cost centers, cost accounts and system parameters per org.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLog;
import kd.macc.cad.common.dto.SchemeLogDetail;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.business.invocation.AutoExecInvocationChain;
import kd.macc.sca.common.enums.ExecuteTypeEnum;

public class ScaAutoExecShemeHelper {

    /**
     * Shared by executeSchemeById, for skipped runs, and by getEexcuteTime, for a failed duration
     * calculation.
     */
    private static final Log logger = LogFactory.getLog(ScaAutoExecShemeHelper.class);

    /**
     * 获取entity和operKey对应的名称
     *
     * @return key是实体或者操作标识，value是对应实体或着操作的名称
     */
    public static Map<String, LocaleString> getBussinessAndOperKeyNameMap() {
        // A new map is built on each call, and lowercase entity numbers share it with uppercase
        // operation keys, so buildSchemeLogDetail resolves both its entityName and operKey
        // arguments in this one map.
        Map<String, LocaleString> businessAndOperKeyNameMap = new HashMap<>(32, 0.75f);
        businessAndOperKeyNameMap.put("cad_costobject", new LocaleString(ResManager.loadKDString("成本核算对象", "ScaAutoExecShemeHelper_0", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_resourceuse", new LocaleString(ResManager.loadKDString("资源耗用量归集", "ScaAutoExecShemeHelper_1", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_plannedoutputbill", new LocaleString(ResManager.loadKDString("计划产量归集", "ScaAutoExecShemeHelper_2", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_factnedoutputbill", new LocaleString(ResManager.loadKDString("完工产量归集", "ScaAutoExecShemeHelper_3", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_matusecollect", new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeHelper_4", "macc-sca-form")));
        // The aca_ entries reuse the resource keys and labels of their sca_ counterparts, so both
        // apps show the same business name in the log.
        businessAndOperKeyNameMap.put("aca_matusecollect", new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeHelper_4", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_matalloc", new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeHelper_6", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_matalloc", new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeHelper_6", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_mfgfeealloc", new LocaleString(ResManager.loadKDString("制造费用分配", "ScaAutoExecShemeHelper_7", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_mfgfeealloccc", new LocaleString(ResManager.loadKDString("制造费用分配（成本中心间）", "ScaAutoExecShemeHelper_8", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_mfgfeeallocco",new LocaleString(ResManager.loadKDString("制造费用分配（成本中心）", "ScaAutoExecShemeHelper_9", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_costbom", new LocaleString(ResManager.loadKDString("同步制造BOM", "ScaAutoExecShemeHelper_10", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_router", new LocaleString(ResManager.loadKDString("同步制造工艺路线", "ScaAutoExecShemeHelper_11", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_bomsetting", new LocaleString(ResManager.loadKDString("成本BOM设置", "ScaAutoExecShemeHelper_10", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_routersetting", new LocaleString(ResManager.loadKDString("成本工艺路线设置", "ScaAutoExecShemeHelper_11", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_purchpricediff", new LocaleString(ResManager.loadKDString("差异归集单", "ScaAutoExecShemeHelper_12", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_autofinish_calclog", new LocaleString(ResManager.loadKDString("完工产品结算", "ScaAutoExecShemeHelper_13", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form")));
        businessAndOperKeyNameMap.put("eca_workhoursfee", new LocaleString(ResManager.loadKDString("工时费用归集", "ScaAutoExecShemeHelper_19", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_mfgfeeallocco",new LocaleString(ResManager.loadKDString("成本中心内分配", "ScaAutoExecShemeHelper_20", "macc-sca-form")));
        // From here on the keys are operation numbers rather than entity numbers; they match the
        // autoexecoper.number values that buildAutoExecSchemeDTO puts second in each
        // entity/operation pair.
        businessAndOperKeyNameMap.put("COSTBOM", new LocaleString(ResManager.loadKDString("同步制造BOM", "ScaAutoExecShemeHelper_10", "macc-sca-form")));
        businessAndOperKeyNameMap.put("ROUTER", new LocaleString(ResManager.loadKDString("同步制造工艺路线", "ScaAutoExecShemeHelper_11", "macc-sca-form")));
        businessAndOperKeyNameMap.put("REFRESHBOM", new LocaleString(ResManager.loadKDString("刷新BOM", "ScaAutoExecShemeHelper_10", "macc-sca-form")));
        businessAndOperKeyNameMap.put("REFRESHROUTE", new LocaleString(ResManager.loadKDString("刷新工艺路线", "ScaAutoExecShemeHelper_11", "macc-sca-form")));
        businessAndOperKeyNameMap.put("SYSIMPORT", new LocaleString(ResManager.loadKDString("从内部系统引入", "ScaAutoExecShemeHelper_14", "macc-sca-form")));
        businessAndOperKeyNameMap.put("ALLOC", new LocaleString(ResManager.loadKDString("分配", "ScaAutoExecShemeHelper_15", "macc-sca-form")));
        businessAndOperKeyNameMap.put("ODERIMPORT", new LocaleString(ResManager.loadKDString("从生产工单引入", "ScaAutoExecShemeHelper_16", "macc-sca-form")));
        businessAndOperKeyNameMap.put("PROREPORT", new LocaleString(ResManager.loadKDString("从工序汇报引入", "ScaAutoExecShemeHelper_17", "macc-sca-form")));
        businessAndOperKeyNameMap.put("IMPORT", new LocaleString(ResManager.loadKDString("引入数据", "ScaAutoExecShemeHelper_18", "macc-sca-form")));
        return businessAndOperKeyNameMap;
    }


    /**
     * Order matters: the start time is stamped before the chain runs and the end time after it, so
     * the logged duration covers the whole chain. The scheme id is set on the log only after the
     * chain has returned. A non-null userId marks a manual run, and that user overrides the
     * scheme's own executor.
     */
    public static void executeSchemeById(ExecuteTypeEnum executeType, Object schemeId, Object userId, Object appId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "sca_autoexecsheme");
        // The enable field is read as a string, and "0" means disabled; the method returns before
        // any DTO or log is created, so a disabled scheme leaves no sca_schemelog record.
        if("0".equals(scheme.getString("enable"))){
            logger.error(ResManager.loadKDString("禁用的自动执行方案，不执行。", "ScaAutoExecShemeHelper_0", "macc-sca-form"));
            return;
        }
        // A run needs someone to execute as: either the caller passes userId or the scheme has an
        // executor, whose id reads 0 when it is not set.
        if (userId == null && scheme.getLong("executor.id") == 0) {
            logger.error(ResManager.loadKDString("没有设置执行人，不执行。", "ScaAutoExecShemeHelper_1", "macc-sca-form"));
            return;
        }
        AutoExecSchemeDTO autoExecSchemeDTO = new AutoExecSchemeDTO();
        buildAutoExecSchemeDTO(scheme, autoExecSchemeDTO, userId, appId);
        autoExecSchemeDTO.getSchemeLog().setStarttime(TimeServiceHelper.now());
        autoExecSchemeDTO.getSchemeLog().setExecuteType(executeType.getValue());
        // The chain receives the DTO that was just filled and works on that same instance, so the
        // scheme log read below is the one the chain ran against.
        AutoExecInvocationChain invocationChain = new AutoExecInvocationChain(autoExecSchemeDTO);
        invocationChain.exec();
        autoExecSchemeDTO.getSchemeLog().setEndtime(TimeServiceHelper.now());
        autoExecSchemeDTO.getSchemeLog().setSchemeId(scheme.getLong("id"));
        writeSchemeLog(autoExecSchemeDTO);
    }


    /**
     * 获取指定下标的目标id
     *
     * @param orgCostAccountUserList 数据
     * @param index                  下标
     * @return 目标id集合
     */
    public static List<Long> getTargetList(List<Long[]> orgCostAccountUserList, int index) {
        // Picks one column from each org/cost-account/user triple built in buildAutoExecSchemeDTO
        // (0 org, 1 cost account, 2 user). Input order, duplicates and zero ids are kept; for
        // example, index 0 over [[10,20,5],[10,21,0]] gives [10,10].
        List<Long> targetList = new ArrayList<>(orgCostAccountUserList.size());
        for (Long[] orgCostAccountUser : orgCostAccountUserList) {
            targetList.add(orgCostAccountUser[index]);
        }
        return targetList;
    }


    /**
     * 根据组织id获取成本中心
     */
    public static Map<Long, List<Object>> getOrgCostCenterMap(List<Long> orgList) {
        // Runs one cost-center query per org; a repeated org id queries again and stores the same
        // key a second time, so each org ends up with one entry.
        Map<Long, List<Object>> resultMap = new HashMap<>(16);
        for (Long org : orgList) {
            List<Object> costCenters = getCostCenterByOrg(org);
            resultMap.put(org, costCenters);
        }
        return resultMap;
    }

    /**
     * 获取成本核算组织对应的执行人列表
     *
     * @param orgId                  成本核算组织范围
     * @param orgCostAccountUserList 数据
     * @return 执行人id列表
     */
    public static List<Long> getUserIdsByOrg(Long orgId, List<Long[]> orgCostAccountUserList) {
        // Matches on column 0 of each triple and collects column 2. Triples whose user is null or
        // 0 are skipped, and orgId must not be null. Example: org 10 over
        // [[10,20,5],[10,21,0],[11,20,6]] gives [5].
        List<Long> result = new ArrayList<>(16);
        for (Long[] info : orgCostAccountUserList) {
            if (orgId.longValue() == info[0].longValue() && info[2] != null && info[2] != 0L) {
                result.add(info[2]);
            }
        }
        return result;
    }


    /**
     * 获取成本核算组织、会计账簿对应的执行人列表
     *
     * @param orgId                  成本核算组织范围
     * @param costAccountId          会计账簿
     * @param orgCostAccountUserList 数据
     * @return 执行人id列表
     */
    public static List<Long> getUserIdsByOrgCostAccount(Long orgId, Long costAccountId, List<Long[]> orgCostAccountUserList) {
        // The same as getUserIdsByOrg, except that column 1 must also equal costAccountId.
        // Example: org 10 with account 21 over [[10,20,5],[10,21,0]] gives [], because that
        // triple's user is 0.
        List<Long> result = new ArrayList<>(16);
        for (Long[] info : orgCostAccountUserList) {
            if (orgId.longValue() == info[0].longValue() && costAccountId.longValue() == info[1].longValue() && info[2] != null && info[2] != 0L) {
                result.add(info[2]);
            }
        }
        return result;
    }

    /**
     * 获取组织对应的有引入标志的成本中心
     *
     * @param acctOrgIds 核算组织
     * @param appNum     应用编码
     * @return key:orgId  value:需要执行的成本中心列表
     */
    public static Map<Long, List<Object>> getOrgAndSysImportCostCostCenterMap(List<Long> acctOrgIds, String appNum, String filterStr, String importType) {
        // Builds, per accounting org, the cost centers whose parameter field filterStr equals
        // importType. A row with an empty cost center and a matching type stands for every duty-4
        // cost center of that org. Any cost center that has its own row with a different type is
        // then removed from that org's list. Orgs with no matching row get no key. importType must
        // be non-null.
        Map<Long, List<Object>> resultMap = new HashMap<>(16);
        QFilter orgFilter = new QFilter("accountorg", "in", acctOrgIds);
        QFilter appFilter = new QFilter("appnum", "=", appNum);
        QFilter tabFilter = new QFilter("tab", "=", "costaccumultabpage");
        // filterStr is both added to the selected fields and read back below as a string, so it
        // must be a field name of cad_sysparam.
        DynamicObjectCollection params = QueryServiceHelper.query("cad_sysparam", "accountorg,costcenter," + filterStr, new QFilter[]{orgFilter, appFilter, tabFilter});
        //把不需要执行的数据忽略
        Map<Long, List<Object>> resultByNotCover = new HashMap<>(16);
        for (DynamicObject param : params) {
            Long accountorg = param.getLong("accountorg");
            Long costcenter = param.getLong("costcenter");
            String type = param.getString(filterStr);
            // A specific cost center whose type differs is recorded as an exclusion, and the
            // exclusion applies even if an org-wide row includes it.
            if (!importType.equals(type) && !CadEmptyUtils.isEmpty(costcenter)) {
                resultByNotCover.computeIfAbsent(accountorg, k -> new ArrayList<>()).add(costcenter);
            }
            // Example: org 1 has an org-wide row with importType plus a row for cost center 100
            // with another type, and its duty-4 cost centers are {100, 101}. The org-wide row adds
            // 100 and 101, cost center 100 is recorded as excluded, and the result is {1: [101]}.
            if (importType.equals(type) && !CadEmptyUtils.isEmpty(costcenter)) {
                resultMap.computeIfAbsent(accountorg, k -> new ArrayList<>()).add(costcenter);
            } else if (importType.equals(type) && CadEmptyUtils.isEmpty(costcenter)) {
                //成本中心为空则为所有成本中心
                resultMap.computeIfAbsent(accountorg, k -> new ArrayList<>()).addAll(getCostCenterByOrg(accountorg));
            }
        }
        //过滤不需要执行的数据
        for (Map.Entry<Long, List<Object>> res : resultMap.entrySet()) {
            // Exclusions are removed in place from the same list object that resultMap holds, so
            // putting it back under the same key does not change the map's structure during this
            // iteration.
            List<Object> notCovers = resultByNotCover.get(res.getKey());
            List<Object> values = res.getValue();
            if (notCovers != null && !CadEmptyUtils.isEmpty(notCovers)) {
                Iterator<Object> it = values.iterator();
                while (it.hasNext()) {
                    Object aValue = it.next();
                    if (notCovers.contains(aValue)) {
                        it.remove();
                    }
                }
                resultMap.put(res.getKey(), values);
            }
        }
        return resultMap;
    }

    /**
     * 获取组织下职能类型为4的成本中心
     *
     * @param orgId 核算组织
     * @return 成本中心列表
     */
    private static List<Object> getCostCenterByOrg(Long orgId) {
        // Only cost centers of this accounting org whose orgduty is 4 are returned, as primary
        // keys.
        QFilter orgFilter = new QFilter("accountorg", "=", orgId);
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        return QueryServiceHelper.queryPrimaryKeys("bos_costcenter", new QFilter[]{orgFilter, orgdutyFilter}, null, -1);
    }


    /**
     * 获取依据成本核算组织、会计账簿分组的map，
     * 如果会计账簿为空，则依据成本核算组织获取当前组织下的会计账簿，添加到对应的map中
     *
     * @param orgList         成本核算组织列表
     * @param costAccountList 会计账簿列表
     * @return map，key:orgId，value：该成本核算组织对应的会计账簿列表
     */
    public static Map<Long, List<Long>> getOrgCostAccountMap(List<Long> orgList, List<Long> costAccountList, String appNum) {
        // orgList and costAccountList are read in parallel by index, so costAccountList must be at
        // least as long as orgList.
        Map<Long, List<Long>> orgCostAccountMap = new HashMap<>(16);
        for (int i = 0; i < orgList.size(); i++) {
            Long orgId = orgList.get(i);
            Long costAccount = costAccountList.get(i);
            // A set cost account is appended to that org's list. A null or 0 account instead
            // replaces the org's list with every account the lookup returns. Order therefore
            // matters for repeated orgs: with org 1 given accounts [5, 0], the later 0 discards
            // the 5; with [0, 5], the 5 is appended after the looked-up accounts.
            if (costAccount != null && costAccount != 0L) {
                List<Long> costAccountIds = orgCostAccountMap.get(orgId);
                if (costAccountIds == null) {
                    costAccountIds = new ArrayList<>(1);
                }
                costAccountIds.add(costAccount);
                orgCostAccountMap.put(orgId, costAccountIds);
            } else {
                // Boolean.TRUE and appNum are passed straight through to StartCostHelper; only the
                // ids of the returned rows are kept.
                DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, Boolean.TRUE, appNum);
                List<Long> ids = costAccounts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                orgCostAccountMap.put(orgId, ids);
            }
        }
        return orgCostAccountMap;
    }


    /**
     * 插入调度日志，到调度方案日志表sca_schemelog中
     *
     * @param autoExecSchemeDTO 自动调取方案模型
     */
    private static void writeSchemeLog(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Copies the DTO's SchemeLog into a new sca_schemelog record. Each SchemeLogDetail becomes
        // an entryentity row, and each of its sub-details becomes a subentryentity row under it.
        SchemeLog schemeLog = autoExecSchemeDTO.getSchemeLog();
        DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("sca_schemelog");
        dObj.set("scheme", schemeLog.getSchemeId());
        dObj.set("starttime", schemeLog.getStarttime());
        dObj.set("endtime", schemeLog.getEndtime());
        dObj.set("executeresult", schemeLog.getExecuteResult());
        dObj.set("appnum", autoExecSchemeDTO.getAppnum());
        dObj.set("executor", autoExecSchemeDTO.getExecutor());//执行人
        dObj.set("executetype", schemeLog.getExecuteType());//执行类型
        // The duration text is computed from the two stamps that executeSchemeById set around the
        // chain run.
        dObj.set("executetime", getEexcuteTime(schemeLog.getStarttime(), schemeLog.getEndtime()));
        DynamicObjectCollection entryentity = dObj.getDynamicObjectCollection("entryentity");
        List<SchemeLogDetail> schemeLogDetail = schemeLog.getSchemeLogDetail();
        for (SchemeLogDetail logDetail : schemeLogDetail) {
            DynamicObject entry = entryentity.addNew();
            entry.set("businessname", logDetail.getBusinessname());
            entry.set("opername", logDetail.getOpername());
            entry.set("detail", logDetail.getDetail());
            List<SchemeLogSubDetail> schemeLogSubDetail = logDetail.getSchemeLogSubDetail();
            // Details built with the five-argument buildSchemeLogDetail carry no sub-details and
            // get no sub-entry rows.
            if (!CadEmptyUtils.isEmpty(schemeLogSubDetail)) {
                DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
                for (SchemeLogSubDetail subDetail : schemeLogSubDetail) {
                    DynamicObject subEntry = subEntryEntity.addNew();
                    subEntry.set("org", subDetail.getOrgId());
                    subEntry.set("costcenter", subDetail.getCostCenterId());
                    subEntry.set("costaccount", subDetail.getCostAccountId());
                    subEntry.set("successqty", subDetail.getSuccessqty());
                }
            }
        }
        //删除7天前的执行日志
        Date delDate = DateUtils.getLastSeveralDay(schemeLog.getStarttime(), -7);
        // The purge filters only on starttime, so old logs of every scheme are removed, not only
        // this scheme's. The cutoff is measured from this run's start time, not from the current
        // clock.
        QFilter delDateQF = new QFilter("starttime", "<", delDate);
        DeleteServiceHelper.delete("sca_schemelog", new QFilter[]{delDateQF});
        // The save comes after the purge; the new record's own start time is later than the
        // cutoff, so the purge would not match it either way.
        SaveServiceHelper.save(new DynamicObject[]{dObj});
    }

    /**
     * 设置调度方案日志，包含提示和下钻到具体单据的链接
     *
     * @param autoExecSchemeDTO   自动调取方案模型
     * @param executeResult       执行结果，成功还是失败
     * @param entityName          实体
     * @param operKey             操作key
     * @param detail              操作详情
     * @param schemeLogSubDetails 详情链接
     */
    public static void buildSchemeLogDetail(AutoExecSchemeDTO autoExecSchemeDTO, String executeResult, String entityName, String operKey, String detail, List<SchemeLogSubDetail> schemeLogSubDetails) {
        // A null executeResult leaves the earlier result in place, so across several calls the
        // last non-null result is the one that gets logged.
        if (executeResult != null) {
            autoExecSchemeDTO.getSchemeLog().setExecuteResult(executeResult);
        }
        List<SchemeLogDetail> schemeLogDetailList = autoExecSchemeDTO.getSchemeLog().getSchemeLogDetail();
        Map<String, LocaleString> bussinessAndOperKeyNameMap = getBussinessAndOperKeyNameMap();
        SchemeLogDetail schemeLogDetail = new SchemeLogDetail();
        // entityName and operKey must both be keys of getBussinessAndOperKeyNameMap, because the
        // label is taken by calling toString on the lookup result.
        schemeLogDetail.setBusinessname(bussinessAndOperKeyNameMap.get(entityName).toString());
        schemeLogDetail.setOpername(bussinessAndOperKeyNameMap.get(operKey).toString());
        schemeLogDetail.setDetail(detail);
        schemeLogDetail.setSchemeLogSubDetail(schemeLogSubDetails);
        schemeLogDetailList.add(schemeLogDetail);
    }

    /**
     * 设置调度方案日志
     *
     * @param autoExecSchemeDTO 自动调取方案模型
     * @param executeResult     执行结果，成功还是失败
     * @param entityName        实体
     * @param operKey           操作key
     * @param detail            操作详情
     */
    public static void buildSchemeLogDetail(AutoExecSchemeDTO autoExecSchemeDTO, String executeResult, String entityName, String operKey, String detail) {
        // Same steps as the overload above, but without attaching sub-details.
        if (executeResult != null) {
            autoExecSchemeDTO.getSchemeLog().setExecuteResult(executeResult);
        }
        List<SchemeLogDetail> schemeLogDetailList = autoExecSchemeDTO.getSchemeLog().getSchemeLogDetail();
        Map<String, LocaleString> bussinessAndOperKeyNameMap = getBussinessAndOperKeyNameMap();
        SchemeLogDetail schemeLogDetail = new SchemeLogDetail();
        schemeLogDetail.setBusinessname(bussinessAndOperKeyNameMap.get(entityName).toString());
        schemeLogDetail.setOpername(bussinessAndOperKeyNameMap.get(operKey).toString());
        schemeLogDetail.setDetail(detail);
        schemeLogDetailList.add(schemeLogDetail);
    }


    /**
     * 返回成功失败信息
     *
     * @param executeResult 导入结果对象
     * @return 第一条成功或失败信息
     */
    public static String getMsgFromExecuteResult(ExecuteResult executeResult) {
        // Only the map that matches isSuccess is read; the other is ignored.
        Map<String, String> info;
        if (executeResult.isSuccess()) {
            info = executeResult.getSuccessInfo();
        } else {
            info = executeResult.getFalseInfo();
        }
        // The map must hold at least one entry, or next() throws NoSuchElementException; with
        // several entries, which one counts as first depends on the map's iteration order.
        Map.Entry<String, String> msgMap = info.entrySet().iterator().next();
        return msgMap.getValue();

    }

    public static String getNameById(String entityName, Long id) {
        // Returns "" rather than null when no row has this id.
        DynamicObject query = QueryServiceHelper.queryOne(entityName, "name", new QFilter[]{new QFilter("id", "=", id)});
        return query == null ? "" : query.getString("name");
    }

    private static void buildAutoExecSchemeDTO(DynamicObject scheme, AutoExecSchemeDTO autoExecSchemeDTO, Object userId, Object appId) {
        // A null appId becomes "", and that value is later written to the log's appnum field.
        autoExecSchemeDTO.setAppnum(appId == null ? "" : appId.toString());
        // userId goes through its string form, so an Integer 42 or a String "42" both become 42L,
        // and a non-numeric value throws NumberFormatException.
        autoExecSchemeDTO.setExecutor(userId == null ? scheme.getLong("executor.id") : Long.parseLong(String.valueOf(userId)));//判断是否为手动触发
        DynamicObjectCollection operationentry = scheme.getDynamicObjectCollection("entryentity");
        // Each scheme operation row becomes a pair of [businesstype, autoexecoper.number], which
        // are the entity and operation keys in the order the rows were stored.
        List<String[]> entityAndOperKeyList = new ArrayList<>(operationentry.size());

        for (DynamicObject operInfo : operationentry) {
            String[] entityAndOperKeyArr = new String[2];
            entityAndOperKeyArr[0] = operInfo.getString("businesstype");
            entityAndOperKeyArr[1] = operInfo.getString("autoexecoper.number");
            entityAndOperKeyList.add(entityAndOperKeyArr);
        }
        autoExecSchemeDTO.setEntityAndOperKeyList(entityAndOperKeyList);
        DynamicObjectCollection orgentry = scheme.getDynamicObjectCollection("orgentry");
        // Each org row becomes a triple of [org id, cost account id, user id], the positions that
        // getTargetList, getUserIdsByOrg and getUserIdsByOrgCostAccount index into.
        List<Long[]> orgCostAccountUserList = new ArrayList<>(orgentry.size());
        for (DynamicObject orgentryInfo : orgentry) {
            Long[] orgCostAccountUserArr = new Long[3];
            orgCostAccountUserArr[0] = orgentryInfo.getLong("org.id");
            orgCostAccountUserArr[1] = orgentryInfo.getLong("costaccount.id");
            orgCostAccountUserArr[2] = orgentryInfo.getLong("user.id");
            orgCostAccountUserList.add(orgCostAccountUserArr);
        }
        autoExecSchemeDTO.setOrgCostAccountUserList(orgCostAccountUserList);
    }

    /**
     * 获取执行时长
     *
     * @param startTime 开始执行时间
     * @param endTime   结束时间
     * @return hh:mm:ss
     */
    private static String getEexcuteTime(Date startTime, Date endTime) {
        try {
            // Example: a diff of 3,723,000 ms gives 1 hour, (3,723,000 − 3,600,000) / 60,000 = 2
            // minutes and (123,000 − 120,000) / 1,000 = 3 seconds, so the result is "01:02:03".
            // Leftover milliseconds are dropped by integer division.
            long diff = endTime.getTime() - startTime.getTime();
            long hours = diff / (60 * 60 * 1000);
            long minutes = (diff - hours * (60 * 60 * 1000)) / (60 * 1000);
            long seconds = (diff - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
            // %02d sets only a minimum width, so a run of 100 hours or more prints three hour
            // digits.
            return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        } catch (Exception e) {
            // A null start or end time lands here and is reported as "00:00:00" instead of failing
            // the log write.
            logger.error(e);
            return "00:00:00";
        }
    }

}
