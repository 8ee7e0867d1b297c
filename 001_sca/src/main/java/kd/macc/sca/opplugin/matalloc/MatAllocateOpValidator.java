/*
 * Checks and carries out confirm, unconfirm and allocate operations on material allocation bills.
 * For confirm, each bill must first have entry quantities and amounts that sum to its header
 * totals. Confirm and unconfirm then move the bill's allocation status, and the changed bills are
 * saved together. Allocate runs once over the whole batch through MatAllocHelper. It then reports
 * a failure on each bill whose id appears in the result's reason map with a non-empty reason.
 */
package kd.macc.sca.opplugin.matalloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.common.enums.ScaAllocEnum;

/**
 * 物料分配单校验器
 */
public class MatAllocateOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        List<DynamicObject> list = new ArrayList<>();

        // Errors are attached per bill here. Only bills that pass their checks return a changed
        // object for the batch save below.
        for (int i = 0; i < datas.length; ++i) {
            ExtendedDataEntity dataEntity = datas[i];
            DynamicObject saveItem = null;
            String operateKey = getOperateKey();
            switch (operateKey) {
                case "op_confirm":
                    // Unconfirm has no sum check; only confirm requires entry quantities and
                    // amounts to match the header.
                    if (this.validateAll(dataEntity)) {
                        saveItem = this.confirm(dataEntity);
                    }
                    break;
                case "op_unconfirm":
                    saveItem = this.unconfirm(dataEntity);
                    break;
                default:
                    break;
            }

            if (saveItem != null) {
                list.add(saveItem);
            }
        }

        // Allocation is handled after the loop because MatAllocHelper takes the ids of all
        // eligible bills in one call.
        String operateKey = getOperateKey();
        switch (operateKey) {
            case "op_allocate":
                this.allocate(datas);
                break;
            case "op_confirm":
            case "op_unconfirm":
                this.save(list);
                break;
            default:
        }

    }

    /**
     * Runs both checks, but at most one message is added. When both quantity and amount fail, the
     * amount message replaces the quantity one.
     */
    private boolean validateAll(ExtendedDataEntity dataEntity) {
        DynamicObject mainData = dataEntity.getDataEntity();
        String tips = null;
        if (!(this.validateQty(mainData))) {
            tips = ResManager.loadKDString("不能确认。数量合计≠领用数量。" , "MatAllocateOpValidator_0", "macc-sca-form" );
        }
        if (!(this.validateAmount(mainData))) {
            tips = ResManager.loadKDString("不能确认。成本金额合计≠领料成本。" , "MatAllocateOpValidator_1", "macc-sca-form" );
        }

        if (StringUtils.isNotEmpty(tips)) {
            this.addErrorMessage(dataEntity, String.format(tips, new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sums entry qty values and compares them with the header useqty using compareTo, so scale is
     * ignored: 5.0 equals 5.00. With no entries, useqty must be zero.
     */
    private boolean validateQty(DynamicObject mainData) {
        DynamicObjectCollection rows = mainData.getDynamicObjectCollection("entryentity");
        BigDecimal useQty = mainData.getBigDecimal("useqty");
        BigDecimal entryQty = BigDecimal.ZERO;
        if (CadEmptyUtils.isEmpty(rows)) {
            return useQty.compareTo(entryQty) == 0;
        } else {
            for (DynamicObject row : rows) {
                entryQty = entryQty.add(row.getBigDecimal("qty"));
            }

            return useQty.compareTo(entryQty) == 0;
        }
    }

    /**
     * Works the same way as validateQty, using amount values against useamount. For example,
     * entries 30 and 70 pass only when useamount is 100.
     */
    private boolean validateAmount(DynamicObject mainData) {
        DynamicObjectCollection rows = mainData.getDynamicObjectCollection("entryentity");
        BigDecimal useAmount = mainData.getBigDecimal("useamount");
        BigDecimal entryAmount = BigDecimal.ZERO;
        if (CadEmptyUtils.isEmpty(rows)) {
            return useAmount.compareTo(entryAmount) == 0;
        } else {
            for (DynamicObject row : rows) {
                entryAmount = entryAmount.add(row.getBigDecimal("amount"));
            }

            return useAmount.compareTo(entryAmount) == 0;
        }
    }

    /**
     * Only the first item's id decides which save overload is used for the whole list. When that
     * id is empty, the sca_matalloc type is loaded and passed explicitly.
     */
    private void save(List<DynamicObject> list) {
        if (!(CadEmptyUtils.isEmpty(list))) {
            DynamicObject item = list.get(0);
            Long id = item.getLong("id");
            if (!(CadEmptyUtils.isEmpty(id))) {
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            } else {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_matalloc");
                SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
            }

        }
    }

    /**
     * Keys eligible bills by id, with billno as the value. Only the key set reaches doAlloc.
     */
    protected void allocate(ExtendedDataEntity[] datas) {
        Map<Long, String> commonMap = new HashMap<>();

        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject item = dataEntity.getDataEntity();
            // checkAlloc adds its own error messages. A bill that fails here is left out of
            // allocation, but the loop still continues to the rest.
            if (this.checkAlloc(dataEntity)) {
                if (item.get("costobject") != null) {
                    continue;
                }

                if (!(ScaAllocEnum.USETYPE_DRIECT.getValue().equals(item.getString("usetype")))) {
                    commonMap.put(item.getLong("id"), item.getString("billno"));
                }
            }
        }

        // doAlloc is called even when no bill qualified, in which case it receives an empty id
        // set.
        AllocResult result = MatAllocHelper.doAlloc(commonMap.keySet());
        this.showAfterAlgoxTips4Alloc(datas, result);
    }

    /**
     * Confirm is allowed only from the allocated status; the status check ignores case. The status
     * change is made on the loaded object and persisted later by save.
     */
    private DynamicObject confirm(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        if (!ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equalsIgnoreCase(item.getString("allocstatus"))) {
            String aTips = ResManager.loadKDString("不能确认。非分配状态。" , "MatAllocateOpValidator_4", "macc-sca-form" );
            this.addErrorMessage(dataEntity, String.format(aTips));
            return null;
        } else {
            item.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            return item;
        }
    }

    /**
     * Reverses confirm: only a confirmed bill returns to the allocated status.
     */
    private DynamicObject unconfirm(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equalsIgnoreCase(item.getString("allocstatus"))) {
            String aTips = ResManager.loadKDString("不能反确认。非已确认状态。" , "MatAllocateOpValidator_5", "macc-sca-form" );
            this.addErrorMessage(dataEntity, String.format(aTips));
            return null;
        } else {
            item.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            return item;
        }
    }

    /**
     * Runs every check rather than stopping at the first one, so a bill can collect two messages.
     * One is for having a cost object or a direct use type, and the other is for already being
     * confirmed.
     */
    private boolean checkAlloc(ExtendedDataEntity dataEntity) {
        boolean isOK = true;
        DynamicObject item = dataEntity.getDataEntity();
        if (item.getDynamicObject("costobject") != null || ScaAllocEnum.USETYPE_DRIECT.getValue().equals(item.getString("usetype"))) {
            String aTips = ResManager.loadKDString("不能分配。“物料信息.成本核算对象”已经确认。" , "MatAllocateOpValidator_19", "macc-sca-form" );
            this.addErrorMessage(dataEntity, String.format(aTips));
            isOK = false;
        }
        if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equalsIgnoreCase(item.getString("allocstatus"))) {
            String aTips = ResManager.loadKDString("不能分配。当前记录已经确认分配结果。" , "MatAllocateOpValidator_15", "macc-sca-form" );
            this.addErrorMessage(dataEntity, String.format(aTips));
            isOK = false;
        }
        return isOK;
    }

    /**
     * A bill is marked failed when a reason-map key equals its id, as the allocation records the
     * reasons by bill id, and the reason text is not empty.
     */
    private void showAfterAlgoxTips4Alloc(ExtendedDataEntity[] datas, AllocResult result) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject item = dataEntity.getDataEntity();
            // Compares every reason key against this bill's id as a string, so a bill with id 1001
            // matches the key "1001". The work grows as bills times reasons.
            for (String number : result.getReasonMap().keySet()) {
                if (!(StringUtils.equals(number, item.getString("id")))) {
                    continue;
                }

                if (StringUtils.isNotEmpty((CharSequence) result.getReasonMap().get(number))) {
                    String aTips = ResManager.loadKDString("分配失败。" , "MatAllocateOpValidator_18", "macc-sca-form" );
                    this.addErrorMessage(dataEntity, String.format(aTips));
                }
            }
        }
    }

}
