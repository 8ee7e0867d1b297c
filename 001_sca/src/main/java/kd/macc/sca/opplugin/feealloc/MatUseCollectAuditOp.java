/*
 * After the audit transaction ends, copies each bill's audit date into srcauditdate, but only for
 * bills that have no source bill. onPreparePropertys adds sourcebillid to the loaded fields so
 * that endOperationTransaction can read it. The bills it finds are reloaded as "sca_matusecollect"
 * entities, updated and written back in a single update call.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 领料归集单--作业事务结束后事件
 */
public class MatUseCollectAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("sourcebillid");
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        // 无源单的单据，将srcauditdate回填为auditdate
        Set<Long> matUseIds = new HashSet<>(16);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            long srcBillId = dataEntity.getLong("sourcebillid");
            // A zero source bill id is treated as empty by CadEmptyUtils, marking the bill as
            // having no source.
            if (CadEmptyUtils.isEmpty(Long.valueOf(srcBillId))) {
                matUseIds.add(dataEntity.getLong("id"));
            }
        }
        if (matUseIds.isEmpty()) {
            return;
        }
        // Reloading from the database picks up the audit date stored by the audit that just
        // finished.
        DynamicObject[] matUseBills = BusinessDataServiceHelper.load(matUseIds.toArray(), MetadataServiceHelper.getDataEntityType("sca_matusecollect"));
        for (DynamicObject matUseBill : matUseBills) {
            matUseBill.set("srcauditdate", matUseBill.getDate("auditdate"));
        }
        SaveServiceHelper.update(matUseBills);
    }
}
