/*
 * Checks each imported absorption adjustment row before it is stored, and after import pushes the
 * stored bills through submit and then audit. beforeImportData parses the row's cost object
 * reference. When that reference names a billno, it compares it with the cost object that
 * getCostObjectValue finds from the row's accounting org, production org and cost center numbers,
 * and a mismatch or no match rejects the row with a log entry. afterImportData reads the bill
 * numbers of the imported ids, runs submit, and runs audit only when submit succeeded. A failure
 * in either step leaves the data imported and logs the bill numbers.
 */
package kd.macc.sca.opplugin.calc;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.JSONUtils;

/**
 * 成本吸收调整单引入插件
 *
 */
public class AbsorbCostImportOp implements IImportPlugin {

    private Log logger = LogFactory.getLog(AbsorbCostImportOp.class);

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String msg = "";
        HashMap<String, Object> costObjectMap = null;
        try {
            // The cost object cell is parsed as JSON text. A parse failure is only logged and
            // leaves the map null, which lets the row pass without the cross-check.
            costObjectMap = (HashMap<String, Object>) JSONUtils.cast(data.get("costobject").toString(), HashMap.class);
        } catch (Exception e) {
            logger.error(e);
        }
        // Rows whose cost object carries no billno skip the check and are accepted.
        if (costObjectMap != null && costObjectMap.get("billno") != null) {
            String costObjectNumber = (String) costObjectMap.get("billno");
            DynamicObject costObject = getCostObjectValue(data);
            // Example: the template row names cost object X, but its org, production org and cost
            // center numbers resolve to cost object Y or to nothing. The row is rejected, and the
            // message shows X's name from the template.
            if (costObject == null || !costObjectNumber.equals(costObject.getString("billno"))) {
                String costObjectName = (String) costObjectMap.get("name");
                msg = String.format(ResManager.loadKDString("模板中成本核算对象(%s)的生产组织与成本中心与模板维护的生产组织与成本中心不一致","AbsorbCostImportOp_2",
                        "macc-sca-form"), costObjectName);
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            }
        }
        return true;
    }

    /**
     * 根据核算组织+生产组织+成本中心 获取成本核算对象
     */
    private DynamicObject getCostObjectValue(Map<String, Object> data) {
        HashMap<String, Object> acctorgMap = null;
        try {
            acctorgMap = (HashMap<String, Object>) JSONUtils.cast(data.get("org").toString(), HashMap.class);
        } catch (Exception e) {
            logger.error(e);
        }
        // If any of the three references fails to parse, the method returns null, which the caller
        // treats as a mismatch.
        if (acctorgMap == null) {
            return null;
        }
        HashMap<String, Object> manuorgMap = null;
        try {
            manuorgMap = (HashMap<String, Object>) JSONUtils.cast(data.get("manuorg").toString(), HashMap.class);
        } catch (Exception e) {
            logger.error(e);
        }
        if (manuorgMap == null) {
            return null;
        }
        HashMap<String, Object> costcenterMap = null;
        try {
            costcenterMap = (HashMap<String, Object>) JSONUtils.cast(data.get("costcenter").toString(), HashMap.class);
        } catch (Exception e) {
            logger.error(e);
        }
        if (costcenterMap == null) {
            return null;
        }
        String acctorgNumber = (String) acctorgMap.get("number");
        String manuorgNumber = (String) manuorgMap.get("number");
        String costcenterNumber = (String) costcenterMap.get("number");
        QFilter acctFilter = new QFilter("org.number", "=", acctorgNumber);
        QFilter manuorgFilter = new QFilter("manuorg.number", "=", manuorgNumber);
        QFilter centerFilter = new QFilter("costcenter.number", "=", costcenterNumber);
        // Only one row is read for the three numbers, and the caller uses only its billno.
        DynamicObject costObjct = QueryServiceHelper.queryOne("cad_costobject", "id, billno, name",
                new QFilter[]{acctFilter, manuorgFilter, centerFilter});
        return costObjct;
    }
    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        //获取所有单据id对应的编号
        DynamicObjectCollection billCol =
                QueryServiceHelper.query("sca_absorbadjust", "billno", new QFilter[] { new QFilter("id", "in", pkIds) });
        // Nothing is submitted when none of the imported ids resolve to a stored bill.
        if (CollectionUtils.isEmpty(billCol)) {
            return;
        }
        List<String> billNos = new ArrayList<>(pkIds.size());
        billCol.forEach(dyo -> billNos.add(dyo.getString("billno")));
        if (!CollectionUtils.isEmpty(pkIds)) {
            // Audit is attempted only after submit reports success. A null result counts as a
            // failure, the same as an unsuccessful one.
            OperationResult submitOpResult = OperationServiceHelper.executeOperate("submit",
                    "sca_absorbadjust", pkIds.toArray(), OperateOption.create());
            if (null == submitOpResult || (!submitOpResult.isSuccess())) {
                // The whole bill number list is formatted into the {0} placeholder, so one log
                // line names every bill of the batch.
                importlogs.add(new ImportLogger.ImportLog(
                        MessageFormat.format(ResManager.loadKDString("数据引入成功，自动提交失败，请手工提交，审核单据，单据编号：{0}","AbsorbCostImportOp_1",
                                "macc-sca-form"), billNos)));
            } else {
                OperationResult auditOpResult = OperationServiceHelper.executeOperate("audit",
                        "sca_absorbadjust", pkIds.toArray(), OperateOption.create());
                if (null == auditOpResult || (!auditOpResult.isSuccess())) {
                    importlogs.add(new ImportLogger.ImportLog(
                            MessageFormat.format(ResManager.loadKDString("数据引入成功，自动审核失败，请手工审核单据，单据编号：{0}","AbsorbCostImportOp_0",
                                    "macc-sca-form"), billNos)));
                }
            }
        }
    }

}
