// Stand-in for the cost-accounting-base application's services macc/cad/matUseService and macc/cad/mfgFeeService: the collection imports of kd.macc.cad, called across applications.
package kd.bos.stub.apps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.servicehelper.MatUseServiceHelper;

public class CadImportServices {

    /** matUseService: material-use collection of the org's cost centers that import from inner systems; the reply of MatUseServiceHelper. */
    public Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> costAccountList, String progressId, String appNum, String entityId) {
        List<Long> costCenterIds = new ArrayList<>();
        for (Object id : SysParamHelper.getSysParamCostCenter(String.valueOf(orgId), "matcollectway", "INNERSYSIMPORT", appNum)) {
            costCenterIds.add(Long.valueOf(String.valueOf(id)));
        }
        String target = "aca".equals(appNum) || "eca".equals(appNum) ? "aca_matusecollect" : "sca_matusecollect";
        return MatUseServiceHelper.importMatUse(null, orgId, costCenterIds, null, appNum, target);
    }

    /**
     * mfgFeeService: manufacturing-fee bills of the cost account imported by MfgfeeBillHelper; "successQty" is the count.
     * No cost centers given (no data-rule restriction): every cost center of the org.
     */
    public Map<String, String> importMfgBills(Long orgId, Long costAccountId, List<Long> costCenterIds, Map<String, Object> params) {
        List<Object> centers = new ArrayList<Object>(costCenterIds == null ? new ArrayList<Long>() : costCenterIds);
        if (centers.isEmpty()) {
            for (DynamicObject cc : QueryServiceHelper.query("bos_costcenter", "id", new QFilter[] { new QFilter("accountorg", "=", orgId) })) {
                centers.add(cc.getLong("id"));
            }
        }
        ExecuteResult result = MfgfeeBillHelper.importMfgFeeBillBySys(orgId, Collections.singleton(costAccountId), centers, params);
        Map<String, String> reply = new HashMap<>();
        reply.put("successQty", String.valueOf(result.getSuccessQty()));
        reply.put("type", result.isSuccess() ? "success" : "error");
        reply.put("msg", result.isSuccess() ? result.getSuccessInfo().get("Success") : String.join("\n", result.getFalseInfo().values()));
        return reply;
    }
}
