/*
 * Checks and carries out the allocate, confirm and unconfirm operations on material consumption
 * allocation bills. validate() first rejects any bill whose period is not the cost account's
 * current period and records it in notCurPeriodSet. For confirm it then requires the entry
 * quantity and amount totals to match the header before changing status. For unconfirm it checks
 * status, period closing and settled cost objects. Bills that pass confirm or unconfirm are saved
 * together in one batch, while allocate sends eligible bills to the allocation algorithm, turns
 * its failure reasons into messages and releases the "matdist" calculation mutex afterwards.
 */
package kd.macc.sca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.common.enums.BillBaseEnum;
import kd.macc.sca.common.enums.ScaAllocEnum;

/**
 * 材料耗用分配单--操作校验类
 */
public class MatAllocateOpValidator extends AbstractValidator {

    // 非当前期间的单据，不参与分配
    private final Set<ExtendedDataEntity> notCurPeriodSet = new HashSet<>();

    /**
     * The entry of validator.
     */
    @Override
    public void validate() {

        // 校验当前选中记录
        ExtendedDataEntity[] datas = this.dataEntities;
        // The set is instance state read later by allocate, so it is cleared here and refilled by
        // the loop before allocate runs, leaving only this call's bills in it.
        notCurPeriodSet.clear();
        Set<String> costObjCcSet = Sets.newHashSetWithExpectedSize(16);//有维度时，存储多部门成本中心成本对象的集合，格式:成本对象id@成本中心id

        //这里不一定每条都保存，所以要用到一个临时的list去存储要保存的分配单
        List<DynamicObject> list = new ArrayList<>();
        for (int i = 0; i < datas.length; i++) {
            ExtendedDataEntity dataEntity = datas[i];
            DynamicObject saveItem = null; // 确认和反确认保存结果
            // isCurPeriod adds its own error message. For any operation key other than the three
            // handled ones it returns false, so every bill is put in notCurPeriodSet and skipped.
            if (!isCurPeriod(dataEntity, getOperateKey())) {
                notCurPeriodSet.add(dataEntity);
                continue;
            }

            // 根据操作处理
            switch (this.getOperateKey()) {
            case "op_confirm":// 确认
                // 校验数量和金额
                if (this.validateAll(dataEntity)) {
                    // The multi-department check runs whenever both totals match, whatever confirm
                    // returns.
                    saveItem = this.confirm(dataEntity);// 确认
                    checkIfMultiPartCc(dataEntity, costObjCcSet);//检查是否多部门成本核算
                }
                break;
            case "op_unconfirm":// 反确认
                saveItem = this.unconfirm(dataEntity);
                break;
            // op_allocate reaches this branch inside the loop; its work is done after the loop,
            // over the whole array.
            default:
                break;
            }

            if (saveItem != null) {// 该单据校验通过才会有结果，保存时忽略有校验错误的单据
                list.add(saveItem);
            }
        }
        // Called once for the whole batch; for operations other than confirm the set is empty.
        MultiPartCcHelper.resolveMultipartCc(costObjCcSet);
        switch (this.getOperateKey()) {
        case "op_allocate":// 分配
            // The full array is passed; allocate skips members of notCurPeriodSet itself.
            this.allocate(datas);
            break;
        case "op_confirm":// 确认
        case "op_unconfirm":// 反确认
            this.save(list);
            break;
        default:
            break;
        }

    }

    /**
     * Both checks always run. If both fail, the amount message overwrites the quantity one, so
     * only one error is added per bill.
     */
    private boolean validateAll(ExtendedDataEntity dataEntity) {
        DynamicObject mainData = dataEntity.getDataEntity();
        String tips = null;
        if (!validateQty(mainData)) {
            tips = ResManager.loadKDString("不能确认。数量合计≠领用数量。", "MatAllocateOpValidator_0", "macc-sca-form");
        }

        if (!validateAmount(mainData)) {
            tips = ResManager.loadKDString("不能确认。成本金额合计≠领料成本。", "MatAllocateOpValidator_1", "macc-sca-form");
        }

        if (StringUtils.isNotEmpty(tips)) {
            this.addErrorMessage(dataEntity, String.format(tips));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Entry qty values are summed and compared with compareTo, so a scale difference such as 5.0
     * against 5.00 still counts as equal. With no entries, the header useqty must be exactly zero.
     */
    private boolean validateQty(DynamicObject mainData) {
        DynamicObjectCollection rows = mainData.getDynamicObjectCollection("entryentity");
        BigDecimal useQty = mainData.getBigDecimal("useqty");
        BigDecimal entryQty = BigDecimal.ZERO;

        if (CadEmptyUtils.isEmpty(rows)) {
            return useQty.compareTo(entryQty) == 0;
        }

        for (DynamicObject row : rows) {
            entryQty = entryQty.add(row.getBigDecimal("qty"));
        }

        return useQty.compareTo(entryQty) == 0;
    }

    private boolean validateAmount(DynamicObject mainData) {
        DynamicObjectCollection rows = mainData.getDynamicObjectCollection("entryentity");
        BigDecimal useAmount = mainData.getBigDecimal("useamount");
        BigDecimal entryAmount = BigDecimal.ZERO;

        if (CadEmptyUtils.isEmpty(rows)) {
            return useAmount.compareTo(entryAmount) == 0;
        }

        for (DynamicObject row : rows) {
            entryAmount = entryAmount.add(row.getBigDecimal("amount"));
        }

        // The amounts are compared as doubles with a tolerance of 1E-5. For example, useamount
        // 100.00 against entries 40.00 and 59.99 gives a difference of 0.01, which fails, while an
        // exact total passes.
        double diff = useAmount.doubleValue() - entryAmount.doubleValue();

        // 允许浮点误差
        return Math.abs(diff) < 1E-5;
    }

    // 保存确认和反确认的结果
    private void save(List<DynamicObject> list) {
        if (CadEmptyUtils.isEmpty(list)) {
            return;
        }

        // Only the first bill's id picks the save path. Without an id, the batch is saved with the
        // explicit "sca_matalloc" entity type; otherwise the overload without a type is used for
        // every bill.
        DynamicObject item = list.get(0);
        Long id = item.getLong("id");
        if (CadEmptyUtils.isEmpty(id)) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_matalloc");
            SaveServiceHelper.save((IDataEntityType) type, list.toArray(new DynamicObject[0]));
        } else {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    protected void allocate(final ExtendedDataEntity[] datas) {
        // 耗用单的id，用于算法调用
        Map<Long, String> commonMap = new HashMap<>();
        Set<Long> prdOrgSet = new HashSet<>(8);//生产组织，仅多工厂环境用到，用于计算互斥
        // The first bill's cost account decides the multi-factory setting and the mutex key for
        // the whole batch, so the array must not be empty.
        DynamicObject costaccount = datas[0].getDataEntity().getDynamicObject("costaccount");
        Long costAcctId = costaccount.getLong("id");
        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costAcctId);
        boolean returnFlag = false;
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject item = dataEntity.getDataEntity();
            // The conditions short-circuit, so checkAlloc, which adds its own error messages, only
            // runs for bills in the current period. It already rejects bills that have a cost
            // object or direct use type.
            if (!notCurPeriodSet.contains(dataEntity)
                    && (checkAlloc(dataEntity))
                    && (item.get("costobject") == null)
                    && (!ScaAllocEnum.USETYPE_DRIECT.getValue().equals(item.getString("usetype")))) {
                commonMap.put(item.getLong("id"), item.getString("billno"));
                DynamicObject manuorg = item.getDynamicObject("manuorg");
                // In multi-factory mode every selected bill needs a manufacturing organization.
                // The first one missing it stops the whole batch, and the method returns before
                // the algorithm is called.
                if (enableMulFactory) {
                    if (manuorg == null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("生产组织为空", "MatAllocateOpValidator_2", "macc-sca-form"));
                        returnFlag = true;
                        break;
                    }
                    prdOrgSet.add(manuorg.getLong("id"));
                }
            }
        }
        if (returnFlag) {
            return;
        }
        // Only the bill ids in commonMap's keys reach the algorithm. The finally block releases
        // the mutex for this account and the collected organizations even when doAlloc throws.
        try {
            // 调用算法
            AllocResult result = MatAllocHelper.doAlloc(commonMap.keySet());
            // 算法调用后拼装提示信息
            showAfterAlgoxTips4Alloc(datas, result);
        } finally {
            CalcMutexHelper.releaseMuteFromSet("matdist", enableMulFactory, costAcctId, prdOrgSet);
        }
    }

    /**
     * Rejects a bill in a closed period first. Otherwise the bill needs at least one entry and an
     * allocated status (compared ignoring case). The new status values and audit date only change
     * the in-memory object until save runs.
     */
    private DynamicObject confirm(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = item.getDynamicObjectCollection("entryentity");

        if (CostCloseAccountHelper.checkIsCloseAccount(item)) {
            String aTips = ResManager.loadKDString("当前期间已关账，不允许进行确认。", "MatAllocateOpValidator_3", "macc-sca-form");
            addErrorMessage(dataEntity, String.format(aTips));
            return null;
        }

        if ((!CadEmptyUtils.isEmpty(entrys))
                && (ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equalsIgnoreCase(item.getString("allocstatus")))) {
            item.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());// 设置分配状态为已确认
            item.set("billstatus", BillBaseEnum.BILL_STATUS_STAGED.getValue()); // 设置单据为暂存状态
            item.set("auditdate", TimeServiceHelper.now());
            return item;
        }

        String aTips = ResManager.loadKDString("不能确认。非分配状态。", "MatAllocateOpValidator_4", "macc-sca-form");
        addErrorMessage(dataEntity, String.format(aTips));
        return null;
    }

    /**
     * The checks run in order: the bill must be in confirmed status, its period must not be
     * closed, and, for appnum "sca" only, none of its cost objects may be settled. The first
     * failure adds a message and returns null.
     */
    private DynamicObject unconfirm(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        // 非已确认状态，不能反确认
        if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equalsIgnoreCase(item.getString("allocstatus"))) {
            String aTips = ResManager.loadKDString("不能反确认。非已确认状态。", "MatAllocateOpValidator_5", "macc-sca-form");
            addErrorMessage(dataEntity, String.format(aTips));
            return null;
        }
        // 当前期间已关账，不允许进行反确认
        if (CostCloseAccountHelper.checkIsCloseAccount(item)) {
            String aTips = ResManager.loadKDString("当前期间已关账，不允许进行反确认。", "MatAllocateOpValidator_6", "macc-sca-form");
            addErrorMessage(dataEntity, String.format(aTips));
            return null;
        }
        if ("sca".equals(item.getString("appnum"))) {
            DynamicObjectCollection entrys = item.getDynamicObjectCollection("entryentity");
            // 若存在已经结算的成本核算对象，则不允许反确认
            Set<Long> costObjectSet = entrys.stream()
                    .map(entry -> entry.getLong("costobejctentry.id"))
                    .collect(Collectors.toSet());

            List<QFilter> qfList = new ArrayList<>(10);
            qfList.add(new QFilter("costobject", "in", costObjectSet));
            qfList.add(new QFilter("costaccount", "=", item.getLong("costaccount.id")));
            qfList.add(new QFilter("bizstatus", "=", "B"));
            if (QueryServiceHelper.exists("cad_costobjectaccount", qfList.toArray(new QFilter[0]))) {
                String aTips = ResManager.loadKDString("存在已经结算的成本核算对象，不允许进行反确认。", "MatAllocateOpValidator_7", "macc-sca-form");
                addErrorMessage(dataEntity, String.format(aTips));
                return null;
            }
        }

        // 反确认时恢复分配状态为已分配
        item.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        item.set("billstatus", BillBaseEnum.BILL_STATUS_STAGED.getValue()); // 设置单据为暂存状态
        return item;
    }

    /**
     * Builds the localized operation name used in the error message. For unknown keys it returns
     * false without adding any message.
     */
    private boolean isCurPeriod(ExtendedDataEntity dataEntity, String opreateKey) {
        String opreateKeyStr = "";
        boolean flag = true;
        switch (opreateKey) {
            case "op_allocate":// 分配
                opreateKeyStr = ResManager.loadKDString("分配", "MatAllocateOpValidator_8", "macc-sca-form");
                break;
            case "op_confirm":// 确认
                opreateKeyStr = ResManager.loadKDString("确认", "MatAllocateOpValidator_9", "macc-sca-form");
                break;
            case "op_unconfirm":// 反确认
                opreateKeyStr = ResManager.loadKDString("反确认", "MatAllocateOpValidator_10", "macc-sca-form");
                break;
            default:
            	//其它操作，不用校验当前期间，直接返回
                return false;
        }

        DynamicObject item = dataEntity.getDataEntity();
        DynamicObject costaccount = item.getDynamicObject("costaccount");
        DynamicObject period = item.getDynamicObject("period");
        Long curPeriodId =0L;
        // If the account has no current period, curPeriodId stays 0, so the bill's period id can
        // never match.
        DynamicObject dyn =PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));

        if (dyn != null) {
        	curPeriodId = dyn.getLong("id");
        }
        if (period.getLong("id") != curPeriodId) {
            flag = false;
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("%s失败。不允许对以前期间的数据进行操作", "MatAllocateOpValidator_20", "macc-sca-form"),
                    opreateKeyStr));
        }
        return flag;
    }

    /**
     * The checks run in order, and the first one that fails adds its message and returns false.
     * The checks are: closed period, already allocated (cost object set or direct use), already
     * confirmed, missing cost driver, and manual allocation type.
     */
    private boolean checkAlloc(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();// 获取数据

        // 当前期间已关账，不允许进行分配
        if (CostCloseAccountHelper.checkIsCloseAccount(item)) {
            String aTips = ResManager.loadKDString("当前期间已关账，不允许进行材料耗用分配。", "MatAllocateOpValidator_13", "macc-sca-form");
            addErrorMessage(dataEntity, String.format(aTips));
            return false;
        }

        // 成本核算对象不为空或直接耗用，视为已完成分配
        if ((item.getDynamicObject("costobject") != null)
                || ((ScaAllocEnum.USETYPE_DRIECT.getValue()).equals(item.getString("usetype")))) {
            String aTips = String.format(
                    ResManager.loadKDString("不能分配。%s单据已完成分配。", "MatAllocateOpValidator_14", "macc-sca-form"),
                    item.getString("billno"));
            addErrorMessage(dataEntity, String.format(aTips));
            return false;
        }

        if ((ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()).equalsIgnoreCase(item.getString("allocstatus"))) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("不能分配。当前记录已经确认分配结果。", "MatAllocateOpValidator_15", "macc-sca-form"));
            return false;
        }
        if (item.getString("costdriver") == null) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("不能分配。“分配标准”为空。", "MatAllocateOpValidator_16", "macc-sca-form"));
            return false;
        }

        // 手工分配的单据，不需要再分配
        if (ScaAllocEnum.ALLOCTYPE_MANUAL.getValue().equalsIgnoreCase(item.getString("alloctype"))) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("不能分配。当前记录已经进行过手动分配。", "MatAllocateOpValidator_17", "macc-sca-form"));
            return false;
        }

        return true;
    }

    /**
     * The reason map is keyed by bill id as a string. A non-empty reason for a bill adds only the
     * generic failure message, not the reason text.
     */
    private void showAfterAlgoxTips4Alloc(ExtendedDataEntity[] datas, AllocResult result) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject item = dataEntity.getDataEntity();
            for (String number : result.getReasonMap().keySet()) {
                if (StringUtils.equals(number, item.getString("id"))
                        && StringUtils.isNotEmpty((CharSequence) result.getReasonMap().get(number))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("分配失败。", "MatAllocateOpValidator_18", "macc-sca-form"));
                }
            }
        }
    }

    /**
     * 检查是否有多部门成本归集
     */
    private void checkIfMultiPartCc(ExtendedDataEntity dataEntity, Set<String> costObjCcSet) {
        // For each entry cost object whose own cost center differs from the bill's, adds
        // "objectId@billCostCenterId". For example, object 101 in center 7 on a bill with center 9
        // adds "101@9". Repeated pairs collapse in the set.
        DynamicObject item = dataEntity.getDataEntity();
        long costCenterId = item.getLong("costcenter.id");
        DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
        if (entryentity != null) {
            for (DynamicObject dynamicObject : entryentity) {
                DynamicObject costObject = dynamicObject.getDynamicObject("costobejctentry");
                if (!CadEmptyUtils.isEmpty(costObject)) {
                    long ccId = costObject.getLong("costcenter.id");
                    if (costCenterId != ccId) {
                        costObjCcSet.add(String.valueOf(costObject.getLong("id")).concat("@").concat(String.valueOf(costCenterId)));
                    }
                }
            }
        }
    }

}
