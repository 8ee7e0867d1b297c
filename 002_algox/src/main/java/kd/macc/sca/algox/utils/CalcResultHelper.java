/*
 * Loads cost calculation results by id with only the one field to change. It then sets that field
 * on every loaded object and writes them back with SaveServiceHelper.update.
 */
package kd.macc.sca.algox.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本核算单（sca_calcresult）
 */
public class CalcResultHelper {

    /**
     * 成本确认（"1"）、取消确认（"2"）时更新核算单的差异标志
     */
    public static void updateDiff(List<Object> calcResultIds, String flag) {
        // A null or empty id list returns before any query, so nothing is loaded or saved.
        if (CadEmptyUtils.isEmpty(calcResultIds)) {
            return;
        }
        DynamicObject[] calcResults = BusinessDataServiceHelper.load("sca_calcresult", "id,diffflag",
                new QFilter[] { new QFilter("id", "in", calcResultIds) });
        // Ids with no matching record are simply absent from the loaded array, so they are
        // skipped.
        for (DynamicObject calcResult : calcResults) {
            calcResult.set("diffflag", flag);
        }
        SaveServiceHelper.update(calcResults);
    }

    /**
     * 更新核算单业务状态
     */
    public static void updateBizStatus(List<Object> calcResultIds, String bizStatus) {
        if (CadEmptyUtils.isEmpty(calcResultIds)) {
            return;
        }
        DynamicObject[] calcResults = BusinessDataServiceHelper.load("sca_calcresult", "id,bizstatus",
                new QFilter[] { new QFilter("id", "in", calcResultIds) });
        for (DynamicObject calcResult : calcResults) {
            calcResult.set("bizstatus", bizStatus);
        }
        SaveServiceHelper.update(calcResults);
    }
}
