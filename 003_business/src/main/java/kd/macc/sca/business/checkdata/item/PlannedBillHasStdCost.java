/*
 * Reports planned-output bills whose cost-object material has no material cost record. It reads
 * planned-output bills with billstatus C, a bizdate on or after the date getFirstDayDateOfMonth
 * gives for the execute date, and the caller's app number. It then collects their material master
 * ids and looks them up in cad_matcostinfo in a single query. Each bill row whose id is absent
 * from that result gives one ExceptionObj.
 */
package kd.macc.sca.business.checkdata.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 *
 * 计划产量对应的物料无物料成本信息。
 *
 */
public class PlannedBillHasStdCost extends DataEntityDataCheck implements IDataCheck {
    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList<>(16);
        Date date = getFirstDayDateOfMonth(param.getExecuteDate());
        QFilter qfBizDate = new QFilter("bizdate", ">=", date);
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        QFilter qfAppNum = new QFilter("appnum", "=", param.getAppNum());

        String selectFields = "billno,costobject.name AS costobjectname,costobject.material.name AS materialname,costobject.material.masterid AS material";
        DynamicObjectCollection planned = QueryServiceHelper.query("cad_plannedoutputbill",
                selectFields, new QFilter[] { qfBizDate, qfBillStatus, qfAppNum });
        // With no bills there is nothing to look up, so the second query is skipped and an empty
        // list is returned.
        if (planned.size() == 0) {
            return list;
        }

        Set<Long> materialIds = new HashSet<>(16);
        // The set removes repeated materials so each id is sent once in the in-filter; bills that
        // share a material are still each checked below.
        planned.forEach(p -> materialIds.add(p.getLong("material")));
        QFilter qfMaterial = new QFilter("material", "in", materialIds);
        selectFields = "material.masterid AS material";
        DynamicObjectCollection matCostInfo = QueryServiceHelper.query("cad_matcostinfo",
                selectFields, new QFilter[] { qfMaterial });
        Set<Long> matIds = new HashSet<>(16);
        matCostInfo.forEach(p -> matIds.add(p.getLong("material")));

        String tip = 
                ResManager.loadKDString("计划生产数量单据编号：%1$s 成本核算对象：%2$s 物料：%3$s 无物料成本信息。",
                        "PlannedBillHasStdCost_0", "macc-sca-business", new Object[0]);
        ExceptionObj exceObj = null;
        for (DynamicObject plan : planned) {
            // Both sides hold master ids, so a cost record matches any planned bill whose cost
            // object's material has the same master id. Each missing bill row gives its own
            // exception, even when several rows share one material.
            if (!matIds.contains(plan.getLong("material"))) {
                exceObj = new ExceptionObj(0L, "cad_plannedoutputbill");
                exceObj.setDescription(String.format(tip, plan.getString("billno"),
                        plan.getString("costobjectname"), plan.getString("materialname")));
                // The description fills the three placeholders in order: bill number, cost object
                // name, material name. The extra info holds the material master id as text.
                exceObj.setExtralInfo(plan.getString("material"));
                list.add(exceObj);
            }
        }
        return list;
    }
}
