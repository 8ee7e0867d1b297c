/*
 * Checks each bill in an operation's batch against a chain of rules and attaches error messages to
 * the bills that break them. It then runs one batch-wide check on
 * centre-to-production-organization mappings and finally blanks unused fields on every bill.
 * validate fixes the order: for each bill, the checks run one after another and stop at the first
 * failure. A map of per-organization multi-factory flags and a set of
 * centre/organization/production-organization keys are shared across the whole batch, so lookups
 * are reused and duplicates are found between bills. Existence checks query sca_mfgfeeallocstdnew
 * and cad_costcentergroup through QueryServiceHelper, and message texts depend on the operation
 * key.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaAllocEnum;

/**
 * Has no fields; all shared state lives in locals of validate, so each run starts fresh.
 */
public class MfgFeeAllocStdSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        String operateKey = getOperateKey();

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Holds keys of the form costCenterId@orgId@manuorgId that earlier bills in this batch
        // have already claimed. verifyMfgFeeAllocStd uses it so two bills in one batch with the
        // same combination conflict with each other even though neither is stored yet.
        Set<String> excludeKeys = new HashSet<>(dataEntities.length);

        // Caches, per accounting organization id, whether any of its cost accounts enables
        // multiple factories, so bills that share an organization reuse one lookup.
        Map<Long, Boolean> enableManorgMap = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // A failed check skips only the remaining checks of that bill, so the other bills,
            // checkCenter and realData still run for the whole batch.
            if (verifyManuorg(extendedDataEntity, dataEntity, enableManorgMap)) {
                continue;
            }

            // Runs only after verifyManuorg passes, so a bill whose organization has no usable
            // cost account never reaches the duplicate-number query.
            if (verifyBillNumber(extendedDataEntity, dataEntity)) {
                continue;
            }

            if (verifyAllocMethod(extendedDataEntity, dataEntity)) {
                continue;
            }

            // 验证成本中心
            if (this.verifyCostCenter(extendedDataEntity, dataEntity)) {
                continue;
            }

            // 验证分配标准
            if (verifyMfgFeeAllocStd(extendedDataEntity, dataEntity, excludeKeys)) {
                continue;
            }

            // 验证分录
            if (this.verifyAuxEntry(extendedDataEntity, dataEntity)) {
                continue;
            }

            if(this.verifyMustInputEntry(extendedDataEntity,dataEntity)) {
                continue;
            }
            if(this.verifySubElementEntry(extendedDataEntity,dataEntity)){
                continue;
            }
        }
        //验证受益成本中心是否维护了成本中心与生产组织对应关系
        checkCenter(dataEntities,operateKey);
            // Runs over every bill, including those that received errors above, and changes the
            // data entities by nulling whichever field of each pair the bill's switches do not
            // use.
            realData(dataEntities);
    }

    /**
     * 验证分配类型与成本中心的职能类型是否匹配
     * @param extendedDataEntity 数据实体
     * @param dataEntity 数据
     * @return false-没错误
     *         true-有错误
     */
    private boolean verifyAllocMethod(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // When no cost centre is set, no match check is made and the method returns false.
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
        String allocMold = dataEntity.getString("allocmold");
        if (costCenter != null) {
            // The duty id read from the centre's orgduty reference; the rules below compare it
            // with the fixed ids 4 and 5.
            Long orgduty = costCenter.getLong("orgduty.id");
            boolean isNotMatch = false;
            // Example: BASIC_PRODUCT_ALLOC with duty id 5 fails here. NON_PRODUCT_ALLOC fails for
            // duty 4 or 5 and passes for any other id. An allocmold that matches none of the three
            // enum values always passes.
            if (ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold) && orgduty.longValue() != 4) {
                isNotMatch = true;
            } else if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold) && orgduty.longValue() != 5) {
                isNotMatch = true;
            } else if (ScaAllocEnum.NON_PRODUCT_ALLOC.getValue().equals(allocMold)
                    && (orgduty.longValue() == 4 || orgduty.longValue() == 5)) {
                isNotMatch = true;
            }
            if (isNotMatch) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("分配类型与成本中心不匹配，请确认",
                        "MfgFeeAllocStdSaveValidator_0", "macc-sca-form"));
                return true;
            }
        }
        return false;
    }

    /**
     * 验证核算组织+成本账簿下, 是否有权限录入生产组织
     * @param extendedDataEntity 数据实体
     * @param dataEntity 数据
     * @param enableManorgMap key:核算组织id, val:当前核算组织+成本账簿是否启用多工厂
     * @return false-没错误
     *         true-有错误
     */
    private boolean verifyManuorg(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, Map<Long, Boolean> enableManorgMap) {
        // orgId is the cache key, and the cost accounts are fetched with the appnum of the first
        // bill seen for that organization. Later bills of the same organization reuse that result
        // even if their appnum differs.
        Long orgId = dataEntity.getLong("org.id");
        if (!enableManorgMap.containsKey(orgId)) {
            String appNum = dataEntity.getString("appnum");
            DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, Boolean.TRUE, appNum);
            // When no cost account comes back, the message depends on appnum: "aca" gets the
            // actual-cost text and any other value gets the standard-cost text. Nothing is cached
            // on this path, so the next bill with this organization repeats the query and reports
            // again.
            if (costAccounts.isEmpty()) {
                if ("aca".equals(appNum)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前核算组织未启用实际成本核算或成本账薄未结束初始化","MfgFeeAllocStdSaveValidator_26",
                            "macc-sca-form"));
                } else {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前核算组织未启用标准成本核算或成本账薄未结束初始化","MfgFeeAllocStdSaveValidator_27",
                            "macc-sca-form"));
                }
                return true;
            }
            // One account with multiple factories enabled is enough to mark the organization TRUE,
            // and the loop stops at the first hit.
            for (DynamicObject obj : costAccounts) {
                if (CostAccountHelper.isEnableMulFactory(obj.getLong("id"))) {
                    enableManorgMap.put(orgId, Boolean.TRUE);
                    break;
                }
            }
            // Reached with no entry only when no account enabled multiple factories, so FALSE
            // never overwrites TRUE. After this block the map always holds orgId, which keeps the
            // unboxing get below from meeting null.
            if (!enableManorgMap.containsKey(orgId)) {
                enableManorgMap.put(orgId, Boolean.FALSE);
            }
        }

        Long manuorgId = dataEntity.getLong("manuorg.id");
        if (enableManorgMap.get(orgId)) {
            // When multiple factories are enabled, a missing reference and id 0 both count as an
            // empty production organization. When they are disabled, only a positive id counts as
            // filled.
            if (manuorgId == null || manuorgId == 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("核算组织+成本账簿下启用多工厂，生产组织必录",
                        "MfgFeeAllocStdSaveValidator_1", "macc-sca-form"));
                return true;
            }
        } else {
            if (manuorgId != null && manuorgId > 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("核算组织+成本账簿下未启用多工厂，生产组织必须为空",
                        "MfgFeeAllocStdSaveValidator_2", "macc-sca-form"));
                return true;
            }
        }
        return false;
    }

    /**
     * 检查新单据的编码是否已存在
     */
    private boolean verifyBillNumber(ExtendedDataEntity extendedDataEntity, DynamicObject diyBill) {

        // Looks for any stored bill with the same billno and appnum. The error applies only when
        // the current bill's id reads "0", so a bill with any other id is never blocked here, even
        // when the match is the bill itself.
        String billno = diyBill.getString("billno");

        QFilter billnoFilter = new QFilter("billno", "=", billno);
        billnoFilter.and("appnum", "=", diyBill.getString("appnum"));
        Boolean isExist = QueryServiceHelper.exists("sca_mfgfeeallocstdnew", new QFilter[]{billnoFilter});
        if (isExist && "0".equals(diyBill.getString("id"))) {
            // For operation keys other than submit and save, such as audit, a match is ignored and
            // the method returns false.
            if ("submit".equals(getOperateKey())) {
                this.addErrorMessage(extendedDataEntity,String.format(String.format(ResManager.loadKDString("编码【%s】分配标准已存在，不允许提交。", "MfgFeeAllocStdSaveValidator_3",
                        "macc-sca-form"), billno)));
                return true;
            }else if("save".equals(getOperateKey())) {
                this.addErrorMessage(extendedDataEntity,String.format(String.format(ResManager.loadKDString("编码【%s】分配标准已存在，不允许保存。", "MfgFeeAllocStdSaveValidator_4",
                        "macc-sca-form"), billno)));
                return true;
            }

        }
        return false;
    }

    /**
     * 验证 "费用分配标准单据"
     * 的提交、审核、保存操作中, 添加业务校验(核算组织+生产组织+成本中心)不能存在于另一张单据
     * 以阻止生成重复的分配标准单据
     * @param extendedDataEntity 数据实体
     * @param dataEntity 数据
     * @param excludeKeys 本批次已校验过的 成本中心@核算组织@生产组织 组合
     * @return false-没错误
     *         true-有错误
     */
    private boolean verifyMfgFeeAllocStd(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
        Set<String> excludeKeys) {

        // The set of centres to check depends on issender. True uses the single header costcenter;
        // false expands costcentergroup into its member centres by querying the group's entries.
        long orgId = dataEntity.getLong("org.id");
        QFilter orgFilter = new QFilter("org", "=", orgId);

        Set<Long> costCenterIds = new HashSet<>(10);
        if (dataEntity.getBoolean("issender")){
            //成本中心
            costCenterIds.add(dataEntity.getLong("costcenter.id"));
        }else {
            //成本中心组
            long centerGroupId = dataEntity.getLong("costcentergroup.id");
            QFilter qFilter = new QFilter("id","=",centerGroupId);
            DynamicObjectCollection costCenters = QueryServiceHelper.query("cad_costcentergroup",
                    "id, entryentity.costcenter as costcenter",qFilter.toArray());
            // The query returns one row per group entry, so a group with three member centres adds
            // three ids, and repeats collapse in the set.
            costCenters.forEach(s -> costCenterIds.add((s.getLong("costcenter"))));
        }

        Long manuorgId = dataEntity.getLong("manuorg.id");
        Long id = dataEntity.getLong("id");

        // These filters find enabled groups with status "C" in the same organization and
        // production organization that contain any of these centres and whose effective dates
        // cover the current time.
        QFilter manuorgFilter = new QFilter("manuorg", "=", manuorgId);
        QFilter qFilter = new QFilter("entryentity.costcenter","in",costCenterIds);
        qFilter.and(getEffectDateFilter());
        QFilter statusFilter = new QFilter("status", "=", "C");
        statusFilter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection costCenterGroups = QueryServiceHelper.query("cad_costcentergroup","id",new QFilter[]{
            orgFilter,manuorgFilter,qFilter,statusFilter
        });
        Set<Long> centerGroups = new HashSet<>(16);
        costCenterGroups.forEach(s -> centerGroups.add(s.getLong("id")));
        String appNum = dataEntity.getString("appnum");
        // One boolean covers the whole bill. If any such group already has a bill, every centre in
        // the loop below reports an error.
        boolean isExistBillByGroup = isExistBillByGroup(centerGroups,orgId,manuorgId,id,appNum);
        boolean isExit = false;
        for (Long costcenterId : costCenterIds){
            // Example: centre 101, organization 1 and production organization 7 give "101@1@7". A
            // later bill in the batch with the same triple then matches excludeKeys.
            String key = String.format("%s@%s@%s", costcenterId, orgId, manuorgId);
            // Each centre costs one existence query, and each failing centre costs one more lookup
            // for its number and name, so the work grows with the size of the group.
            boolean isExistBill = isExistBill(costcenterId, orgId, manuorgId, id, appNum);
            if (isExistBill || excludeKeys.contains(key) || isExistBillByGroup) {
                isExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("当前核算组织","MfgFeeAllocStdSaveValidator_5",
                        "macc-sca-form"));
                if(manuorgId != null && manuorgId > 0) {
                    sb.append(ResManager.loadKDString("+生产组织","MfgFeeAllocStdSaveValidator_6",
                            "macc-sca-form"));
                }
                if(costcenterId != null && costcenterId > 0) {
                    QFilter costCenterFilter = new QFilter("id", "=", costcenterId);
                    DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter","id, number, name",costCenterFilter.toArray());
                    sb.append(String.format(ResManager.loadKDString("+成本中心【%1$s/%2$s】","MfgFeeAllocStdSaveValidator_26",
                            "macc-sca-form"),costCenter.getString("number"),costCenter.getString("name")));
                }
                if(sb.length()>6) {
                    sb.append(ResManager.loadKDString("组合下","MfgFeeAllocStdSaveValidator_8",
                            "macc-sca-form"));
                }
                sb.append(ResManager.loadKDString("已经维护了制造费用分配标准。",
                        "MfgFeeAllocStdSaveValidator_9", "macc-sca-form"));

                String operate = "";
                // The operation key picks the message prefix. Any key other than save, submit or
                // audit leaves the prefix empty, and the message starts with the combination text.
                switch (getOperateKey()) {
                    case "save":
                        operate = ResManager.loadKDString("保存失败，","MfgFeeAllocStdSaveValidator_10",
                                "macc-sca-form");
                        break;
                    case "submit":
                        operate = ResManager.loadKDString("提交失败，","MfgFeeAllocStdSaveValidator_11",
                                "macc-sca-form");
                        break;
                    case "audit":
                        operate = ResManager.loadKDString("审核失败，","MfgFeeAllocStdSaveValidator_12",
                                "macc-sca-form");
                        break;
                    default:
                        break;
                }
                String errorTips = ResManager.loadKDString(operate + sb, "MatAllocStdSaveOp_2",
                        "MfgFeeAllocStdSaveValidator_13");
                this.addErrorMessage(extendedDataEntity, errorTips);
            }
            // The key is recorded even when an error was raised, so later bills in the batch still
            // conflict with this combination.
            excludeKeys.add(key);
        }
        // isExit becomes true at the first failing centre, but the loop keeps going, which gives
        // one message per conflicting centre.
        return isExit;
    }

    /**
     * 判断同核算组织+生产组织+成本中心下, 是否已存在其他分配标准单据
     * @param costCenterId 成本中心id
     * @param orgId 核算组织id
     * @param manuorgId 生产组织id
     * @param id 当前单据实体id
     * @param appNum 应用编码(appnum)
     * @return false-没重复
     *         true-有重复
     */
    private boolean isExistBill(Long costCenterId, long orgId, Long manuorgId, Long id, String appNum) {

        //排除状态为A的单据和当前单据

        QFilter orgFilter = new QFilter("org", "=", orgId);

        // The header costcenter field is the one compared. manuorg and appnum must also match
        // exactly, so bills of another production organization or application do not conflict.
        QFilter billNoFilter = new QFilter("costcenter.id", "=", costCenterId);
        QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");

        QFilter manuorgFilter = new QFilter("manuorg", "=", manuorgId);

        QFilter idfilter = new QFilter("id", "not in", id);
        QFilter appNumFilter = new QFilter("appnum", "=", appNum);
        return QueryServiceHelper.exists("sca_mfgfeeallocstdnew",
                new QFilter[] {billNoFilter, billStatusFilter, orgFilter, manuorgFilter,idfilter,appNumFilter});
    }

    /**
     * 获得一个(当前日期的)时间过滤器
     * effectDate <= 当前时间 < expDate
     */
    private QFilter getEffectDateFilter() {
        // Read once so both bounds use the same instant. A group whose expdate equals now is
        // already excluded, while one whose effectdate equals now is included.
        Date date = new Date();
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    /**
     * Same test as isExistBill, but it matches the header costcentergroup against any of the given
     * group ids and drops the current bill with != instead of not in.
     */
    private boolean isExistBillByGroup(Set<Long> centerGroupId,long orgid,Long manuOrg,Long id,String appNum) {
        QFilter billNoFilter = new QFilter("costcentergroup.id", "in", centerGroupId);
        QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");
        QFilter orgFilter = new QFilter("org.id","=",orgid);
        QFilter manuOrgFilter = new QFilter("manuorg.id","=",manuOrg);
        QFilter idFilter = new QFilter("id","!=",id);
        QFilter appNumFilter = new QFilter("appnum", "=", appNum);
        return QueryServiceHelper.exists("sca_mfgfeeallocstdnew", new QFilter[] {
                billNoFilter,billStatusFilter,orgFilter,manuOrgFilter,idFilter,appNumFilter });
    }

    /**
     * 验证 "成本中心/成本中心组"
     * @param extendedDataEntity 数据实体
     * @param dataEntity 数据
     * @return false-没错误
     *         true-有错误
     */
    private boolean verifyCostCenter(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String allocMold = dataEntity.getString("allocmold");
        // 分配类型为"辅助生产分配"或"基本生产分配"时, 成本中心/成本中心组必录
        if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold)
            || ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold)) {
            boolean isSender = dataEntity.getBoolean("issender");
            DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
            DynamicObject costCenterGroup = dataEntity.getDynamicObject("costcentergroup");
            // issender decides which of the two references must be filled. The other one is not
            // checked here because realData nulls it later.
            if ((isSender && costCenter == null) || (!isSender && costCenterGroup == null)) {
                String tip;
                if (isSender) {
                    tip =  ResManager.loadKDString("成本中心","MfgFeeAllocStdSaveValidator_14",
                            "macc-sca-form");
                } else {
                    tip = ResManager.loadKDString("成本中心组","MfgFeeAllocStdSaveValidator_15",
                            "macc-sca-form");
                }
                // The message is filled with the allocation type's display name and whichever
                // field label was chosen above.
                this.addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("保存失败。当前分配类型为%1$s，%2$s必录。",
                            "MfgFeeAllocStdSaveValidator_16", "macc-sca-form"),
                        ScaAllocEnum.getName(allocMold), tip));
                return true;
            }
        }

        return false;
    }

    /**
     * 验证辅助生产分录：
     *  1. 保存时判断若“分配类型”为辅助生产分配时，分录必须维护1条，否则保存报错。
     * @param extendedDataEntity 信息
     */
    private boolean verifyAuxEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String allocMold = dataEntity.getString("allocmold");

        // Example: an assist-production bill with zero rows or two rows fails. Other allocation
        // types accept any number of rows at this step.
        if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold) &&
            dataEntity.getDynamicObjectCollection("entryentity").size() != 1) {
            this.addErrorMessage(extendedDataEntity, String
                .format(ResManager.loadKDString("保存失败。分配类型为辅助生产分配时，分配标准锁定为一行。",
                        "MfgFeeAllocStdSaveValidator_17", "macc-sca-form"),
                    ScaAllocEnum.getName(allocMold)));
            return true;
        }
        return false;
    }

    /**
     * Applies only to bills not in expense mode. It walks the entries in order and fails on the
     * first subelement id seen twice; for example, ids 10, 20, 10 fail at the third row, and the
     * bill gets a single message.
     */
    private boolean verifySubElementEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        boolean isExpense = dataEntity.getBoolean("isexpense");
        if (!isExpense) {
            Set<Long> subElementIds = new HashSet<>(16);
            DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCollect) {
                long subelementId = entry.getLong("subelement.id");
                if (subElementIds.contains(subelementId)){
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("引入失败。成本子要素维护重复。","MfgFeeAllocStdSaveValidator_18",
                                    "macc-sca-form"));
                    return true;
                }
                subElementIds.add(subelementId);
            }

        }
        return false;
    }

    /**
     *  2. 保存时判断，必录的字段是否填写：
     * 		（1）成本动因  必录
     * 		（2）费用项目/成本子要素  必录
     * @param extendedDataEntity 数据实体
     * @return false-没错误
     *         true-有错误
     */
    private boolean verifyMustInputEntry(ExtendedDataEntity extendedDataEntity,DynamicObject dataEntity) {
        // isexpense picks which field each row must carry beside the cost driver: expenseitem when
        // true, subelement when false.
        boolean isExpense = dataEntity.getBoolean("isexpense");
        int index = 1;
        String errorTipPattern;
        if (isExpense){
            errorTipPattern = ResManager.loadKDString("保存失败。请维护第%s行费用项目/分配标准。",
                            "MfgFeeAllocStdSaveValidator_19", "macc-sca-form");
        }else {
            errorTipPattern = ResManager.loadKDString("保存失败。请维护第%s行成本子要素/分配标准。",
                            "MfgFeeAllocStdSaveValidator_20", "macc-sca-form");
        }
        // Prepared for row 1 so that an empty entry list still names a row; with no rows, the
        // message refers to row 1.
        String errorTip = String.format(errorTipPattern, index);
        DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
        if (CadEmptyUtils.isEmpty(entryCollect)){
            this.addErrorMessage(extendedDataEntity,errorTip);
            return true;
        }
        // index counts rows from 1 and grows only after a row passes. If the second row lacks its
        // cost driver, the message names row 2 and later rows are not checked.
        for (DynamicObject entry : entryCollect) {
            long costDriverId = entry.getLong("costdriver.id");
            if (isExpense){
                long expenseitemId = entry.getLong("expenseitem.id");
                if (CadEmptyUtils.isEmpty(expenseitemId)
                        || CadEmptyUtils.isEmpty(costDriverId)){
                    this.addErrorMessage(extendedDataEntity,String.format(errorTipPattern, index));
                    return true;
                }
            }else {
                long subelementId = entry.getLong("subelement.id");
                if (CadEmptyUtils.isEmpty(subelementId)
                        || CadEmptyUtils.isEmpty(costDriverId)){
                    this.addErrorMessage(extendedDataEntity,String.format(errorTipPattern, index));
                    return true;
                }
            }
            index++;
        }
        return false;
    }

    /**
     * 将不需要的字段置空
     * @param dataEntity 数据实体
     */
    private void realData(ExtendedDataEntity[] dataEntity) {
        for (ExtendedDataEntity entity :dataEntity){
            DynamicObject diyBill = entity.getDataEntity();
            // Each bill keeps only the fields its switches select. issender keeps costcenter and
            // drops costcentergroup, otherwise the reverse. isexpense keeps expenseitem and drops
            // subelement, otherwise the reverse.
            boolean issender = diyBill.getBoolean("issender");
            boolean isexpense = diyBill.getBoolean("isexpense");
            boolean isbeneficiary = diyBill.getBoolean("isbeneficiary");
            if (issender){
                diyBill.set("costcentergroup",null);
            }else {
                diyBill.set("costcenter",null);
            }
            DynamicObjectCollection entrys = diyBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys){
                if (isexpense){
                    entry.set("subelement",null);
                }else {
                    entry.set("expenseitem",null);
                }
                // Sub-entries follow the same pattern per row: isbeneficiary keeps benefcostcenter
                // and drops centergroup, otherwise the reverse.
                DynamicObjectCollection dynamicObjectCollection = entry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection){
                    if (isbeneficiary){
                        dynamicObject.set("centergroup",null);
                    }else {
                        dynamicObject.set("benefcostcenter",null);
                    }
                }
            }
        }
    }

    /**
     * Acts only for submit and audit, and only on bills whose organization OrgHelper reports as
     * multi-factory. A save operation skips it entirely.
     */
    private void checkCenter(ExtendedDataEntity[] dataEntity,String operateKey) {
        if ("submit".equals(operateKey)
        || "audit".equals(operateKey)) {
            for (ExtendedDataEntity entity : dataEntity) {
                DynamicObject diyBill = entity.getDataEntity();
                long orgId = diyBill.getLong("org.id");
                String appNum = diyBill.getString("appnum");
                boolean isbeneficiary = diyBill.getBoolean("isbeneficiary");
                if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    // Flattens the sub-entries of all rows into one list so the centres can be
                    // collected in a single pass.
                    List<DynamicObject> entryEntity = new ArrayList<>(10);
                    DynamicObjectCollection entrys = diyBill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        DynamicObjectCollection dynamicObjectCollection = entry.getDynamicObjectCollection("subentryentity");
                        for (DynamicObject dynamicObject : dynamicObjectCollection) {
                            entryEntity.add(dynamicObject);
                        }
                    }
                    if (entryEntity.size() != 0) {
                        // Keyed by cost centre id, so a centre named in several rows or groups is
                        // checked and listed only once.
                        Map<Long, DynamicObject> centerMap = new HashMap<>(16);
                        for (DynamicObject entry : entryEntity) {
                            if (isbeneficiary){
                                DynamicObject benefCostcenter = entry.getDynamicObject("benefcostcenter");
                                if(!CadEmptyUtils.isEmpty(benefCostcenter)){
                                    // Only centres whose duty number is the string "4" or "5" are
                                    // collected; other centres and empty references are ignored.
                                    if ("4".equals(benefCostcenter.getString("orgduty.number"))
                                    || "5".equals(benefCostcenter.getString("orgduty.number"))){
                                        centerMap.put(benefCostcenter.getLong("id"),benefCostcenter);
                                    }
                                }
                            }else {
                                long centerGroup = entry.getLong("centergroup.id");
                                // In group mode, each sub-entry's group is expanded into its
                                // member centres, filtered by the same duty numbers.
                                centerGroupConvert(centerGroup,centerMap,orgId);
                            }
                        }
                        Set<Long> centerIds = centerMap.keySet();
                        if (!centerIds.isEmpty()) {
                            // Any centre id missing from the set this call returns for the
                            // organization and appnum is listed. Example: centres 11 and 12, with
                            // only 11 returned, give a message that names centre 12 alone.
                            Set<Long> centerManuOrgByIds = OrgHelper.getCenterManuOrgByIds(orgId, centerIds, appNum);
                            StringJoiner joiner = new StringJoiner("；");
                            for (Map.Entry<Long,DynamicObject> entry : centerMap.entrySet()){
                                Long key = entry.getKey();
                                if (!centerManuOrgByIds.contains(key)){
                                    DynamicObject value = entry.getValue();
                                    joiner
                                            .add("【" + value.getString("number")
                                                    +"/" +value.getString("name") + "】");
                                }
                            }
                            String message = joiner.toString();
                            if (StringUtils.isNotBlank(message)) {
                                String tips;
                                // The message text varies by operation, submit versus audit, and
                                // by mode: beneficiary centres versus centres inside a beneficiary
                                // group.
                                if ("submit".equals(operateKey)) {
                                    if(isbeneficiary){
                                        tips = ResManager.loadKDString("提交失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。","MfgFeeAllocStdSaveValidator_21",
                                                "macc-sca-form");
                                    }else{
                                        tips = ResManager.loadKDString("提交失败。受益成本中心组下成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。","MfgFeeAllocStdSaveValidator_22",
                                                "macc-sca-form");
                                    }
                                } else {
                                    if(isbeneficiary){
                                        tips = ResManager.loadKDString("审核失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。","MfgFeeAllocStdSaveValidator_23",
                                                "macc-sca-form");
                                    }else{
                                        tips = ResManager.loadKDString("审核失败。受益成本中心组下成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。","MfgFeeAllocStdSaveValidator_24",
                                                "macc-sca-form");
                                    }
                                }
                                // Each bill with unmapped centers gets its own message, and the
                                // check goes on with the next bill in the batch.
                                this.addErrorMessage(entity, String.format(tips, message));
                                continue;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The query is limited to orgId, so a group that belongs to another organization yields no
     * rows. Each row is one member centre, aliased to costcenterid, number, name and orgduty.
     */
    private void centerGroupConvert(long centerGroup,Map<Long, DynamicObject> centerMap,long orgId) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and("id", "=", centerGroup);
        DynamicObjectCollection query = QueryServiceHelper.query("cad_costcentergroup",
                "entryentity.costcenter as costcenterid,entryentity.costcenter.number as number," +
                        "entryentity.costcenter.name as name," +
                        "entryentity.costcenter.orgduty.number as orgduty", qFilter.toArray());
        for (DynamicObject dynamicObject : query) {
            if ("4".equals(dynamicObject.getString("orgduty"))
            || "5".equals(dynamicObject.getString("orgduty"))){
                // The stored value is the query row rather than the centre object, and checkCenter
                // later reads number and name from it.
                centerMap.put(dynamicObject.getLong("costcenterid"),dynamicObject);
            }
        }
    }
}
