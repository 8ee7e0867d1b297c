/*
 * Moves cost change records (sca_costchangerecord) to a given business status when cost
 * confirmations are processed. updateStatus collects the orgs and cost objects of the
 * confirmations and widens each cost object to the related objects in the main/side map. It loads
 * all matching change records in one query and groups them by cost object. Each confirmation then
 * picks the records of its own cost object and org whose source business time falls inside its
 * period, sets their status, and saves them in one batch. The filter text built up front is logged
 * both when nothing is found and in the final summary.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

class CostConfirm_ChangeRecord {
    
    private static final Log LOG = LogFactory.getLog(CostConfirm_ChangeRecord.class);

    /**
     * 更新成本变更单状态。
     *
     * @param costConfirms               数据包
     * @param mainSideCostObjectInfo     主副产品关系
     * @param status                     单据状态
     */
    public void updateStatus(DynamicObject[] costConfirms,
                             Map<Long, Map<Long, CalcResultObjectInfo>> mainSideCostObjectInfo,
                             String status) {
        // Null or empty input returns before any query, so no log line is written.
        if (costConfirms == null || costConfirms.length == 0) return;
        // 记录条件
        Set<Long> costObjectIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(10);
        for (DynamicObject costConfirm : costConfirms) {
            orgIds.add(costConfirm.getLong("org.id"));
            long costObjectId = costConfirm.getLong("costobject.id");
            // A cost object that is a key in the main/side map is replaced by all keys of its
            // inner map; the object itself is added only if that inner map also holds it as a key.
            if (mainSideCostObjectInfo.containsKey(costObjectId)) {
                costObjectIds.addAll(mainSideCostObjectInfo.get(costObjectId).keySet());
            } else {
                costObjectIds.add(costObjectId);
            }
        }

        // 获取数据包
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("costobject", "in", costObjectIds));
        // 取数条件字符串
        StringBuilder sbFilters = new StringBuilder();
        // The message prefix and filter text are built before loading so the same text can be
        // logged for an empty result and reused in the closing summary.
        sbFilters.append(ResManager.loadKDString("没有取到符合条件的成本变更单，取数条件：" ,"CostConfirm_ChangeRecord_0","macc-sca-form",new Object[0]));
        for (QFilter filter : filters) {
            sbFilters.append("\r\n ").append(filter.toString());
        }

        // 取数
        String selectedFields = "id, org, costobject, createtime, bizstatus , sourcebiztime";
        DynamicObject[] changeRecords = BusinessDataServiceHelper.load("sca_costchangerecord", selectedFields, filters.toArray(new QFilter[0]));
        if (changeRecords == null || changeRecords.length == 0) {
            LOG.info(sbFilters.toString());
            return;
        }

        // 分组
        Map<Long, List<DynamicObject>> groupByCostObjects = new HashMap<>(changeRecords.length);
        for (DynamicObject changeRecord : changeRecords) {
            Long costObjectId = changeRecord.getLong("costobject.id");
            List<DynamicObject> list = groupByCostObjects.computeIfAbsent(costObjectId, s -> new ArrayList<>(1));
            list.add(changeRecord);
        }

        // 遍历匹配
        List<DynamicObject> saveChangeRecords = new ArrayList<>(changeRecords.length);
        for (DynamicObject costConfirm : costConfirms) {
            Long costObjectId = costConfirm.getLong("costobject.id");
            // Only records whose cost object equals the confirmation's own cost object are
            // examined here; records loaded for other objects of the main/side map are reached
            // only through a confirmation of those objects.
            List<DynamicObject> list = groupByCostObjects.get(costObjectId);
            if (list == null) {
                continue;
            }

            Long orgId = costConfirm.getLong("org.id");
            DynamicObject period = costConfirm.getDynamicObject("period");
            // 期间缺少开始或结束日期字段时重新加载
            if (!period.getDataEntityType().getProperties().containsKey("begindate")
                || !period.getDataEntityType().getProperties().containsKey("enddate")) {
                // A period reference that lacks the begin or end date field is reloaded from cache
                // by its primary key and entity name, so that both dates can be read.
                period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), period.getDynamicObjectType().getName());
            }
            Date periodStartDate = period.getDate("begindate");
            Date periodEndDate = period.getDate("enddate");

            for (DynamicObject changeRecord : list) {
                // The load filter used every org of the batch, so a record may belong to another
                // org than this confirmation and is skipped here.
                if (Long.compare(orgId, changeRecord.getLong("org.id")) != 0) {
                    continue;
                }
                String oldStatus = changeRecord.getString("bizstatus");
                // Records already in the target status are not saved again. This also keeps a
                // record matched by two confirmations with the same cost object, org and period
                // out of the save list the second time, because the first match already set its
                // status.
                if (StringUtils.equals(status, oldStatus)) {
                    continue;
                }
                Date sourceBizTime = changeRecord.getDate("sourcebiztime");
                // Any missing date makes the range test impossible, so the record stays unchanged
                // and only a warning is logged.
                if (periodStartDate == null || periodEndDate == null || sourceBizTime == null) {
                    LOG.warn(String.format(ResManager.loadKDString("期间开始时间、结束时间，或成本变更单源单业务日期为null，无法比较。期间 = %s, 期间开始时间 = %s，期间结束时间 = %s，成本更新单 =%s, 源单业务日期 = %s", "CostConfirm_ChangeRecord_1", "macc-sca-form", new Object[0]),
                            period.getPkValue(), periodStartDate, periodEndDate, changeRecord.getPkValue(), sourceBizTime));
                } else if (sourceBizTime.getTime() >= periodStartDate.getTime() && sourceBizTime.getTime() <= periodEndDate.getTime()) {
                    // Both bounds are inclusive: for a period from 1 March to 31 March, a source
                    // time equal to either stored date value passes the check.
                    changeRecord.set("bizstatus", status);
                    saveChangeRecords.add(changeRecord);
                }
            }
        }

        // Saving is skipped when nothing matched, while the summary below still reports how many
        // records were loaded.
        if (!saveChangeRecords.isEmpty()) {
            SaveServiceHelper.save(saveChangeRecords.toArray(new DynamicObject[0]));
        }
        LOG.info(String.format(ResManager.loadKDString("共取出 %s 张成本变更单，更新了 %s 张变更单的状态，变更单取数条件：%s", "CostConfirm_ChangeRecord_2", "macc-sca-form", new Object[0]),
                changeRecords.length, saveChangeRecords.size(), sbFilters.toString()));
    }

}
