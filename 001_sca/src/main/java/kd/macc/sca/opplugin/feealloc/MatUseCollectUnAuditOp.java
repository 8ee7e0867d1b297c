/*
 * Blocks un-audit of material-use collection records whose entries feed a confirmed sca_matalloc
 * allocation. On success, it removes the allocations derived from those entries. The validator
 * gathers entry ids across the whole batch and maps each id back to its owning record. It then
 * queries allocations with allocstatus '2', so each hit raises an error on the right record. After
 * the transaction, the allocations that reference the entries are looked up, a change record is
 * written for their ids, and they are deleted.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.sca.common.helper.DynamicObjectHelper;

/**
 * 材料耗用分录  反审核操作插件
 */
public class MatUseCollectUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("appnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(
                new AbstractValidator(){
                    @Override
                    public void validate() {
                        // A single query covers the whole batch instead of one query per record.
                        ExtendedDataEntity [] dataEntities=this.dataEntities;
                        List<Object> entryIds = new ArrayList(16);
                        // appNum is overwritten on each pass, so the filter uses the last record's
                        // appnum for the whole batch.
                        String appNum="";
                        // Maps each entry pk to its record, so an allocation's matcollect value
                        // leads back to the record that should receive the error.
                        Map<Object, ExtendedDataEntity> dataEntitys=new HashMap();
                        for(ExtendedDataEntity extendedDataEntity:dataEntities){
                            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                            appNum = dataEntity.getString("appnum");
                            List<Object> currentEntryIds = dataEntity.getDynamicObjectCollection("entryentity")
                                    .stream().map(DataEntityBase::getPkValue)
                                    .collect(Collectors.toList());
                            entryIds.addAll(currentEntryIds);
                            if (!currentEntryIds.isEmpty()) {
                                for(Object entryid:currentEntryIds){
                                    dataEntitys.put(entryid,extendedDataEntity);
                                }
                            }

                        }
                        // When the batch holds no entries, no query runs and nothing is rejected.
                        if (!entryIds.isEmpty()) {
                            QFilter appNumFilter = null;
                            // The appnum condition is built only when the value is non-blank.
                            if (StringUtils.isNotBlank(appNum)) {
                                appNumFilter = new QFilter("appnum", "=", appNum);
                            }
                            QFilter souceFilter = new QFilter("matcollect", "in", entryIds);//来源是材料耗用(来源可能有多个来源)
                            QFilter statusFilter = new QFilter("allocstatus", "=", '2');//分配状态是已确认
                            DynamicObjectCollection bills = QueryServiceHelper.query(
                                    "sca_matalloc",
                                    "matcollect, material.number AS matNum, costaccount.name AS costAccountName",
                                    new QFilter[]{souceFilter, statusFilter, appNumFilter});
                            // Each confirmed allocation row adds one message, so an entry with
                            // several confirmed allocations yields several messages.
                            if (!bills.isEmpty()) {
                                for(DynamicObject bill:bills){
                                    addErrorMessage(dataEntitys.get(bill.get("matcollect")),String.format(
                                            ResManager.loadKDString(
                                                    "不能反审核。成本账簿【%1$s】下，物料【%2$s】对应材料耗用分配单已确认。",
                                                    "MatUseCollectUnAuditOp_0","macc-sca-form"),
                                            bill.getString("costAccountName"), bill.getString("matNum")));
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Collects the entry ids of every record in the operation. It reads the ids of the
     * sca_matalloc rows that reference them and writes the deletion change record. Only then does
     * it delete with the same filter, because the ids could not be read once the rows are gone.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> matUseEntryIds = new ArrayList();
        for (DynamicObject dataEntity : dataEntities) {
            List<Object> entryIds = dataEntity.getDynamicObjectCollection("entryentity")
                    .stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            matUseEntryIds.addAll(entryIds);
        }

        // 1. 删除材料耗用分配单中的记录
        QFilter filter = new QFilter("matcollect", "in", matUseEntryIds);
        DynamicObjectCollection allocBills = QueryServiceHelper.query("sca_matalloc", "id", new QFilter[]{filter});
        // 2. 记录变更日志
        Set<Long> allocBillIds = DynamicObjectHelper.getIdSet(allocBills, "id");
        CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBillIds);
        DeleteServiceHelper.delete("sca_matalloc", new QFilter[]{filter});
    }
}
