/*
 * Lists planned output collection bills of the current app that have zero work-in-process quantity
 * but are still open. The query keeps bills dated from the first day of the execution month whose
 * cost center org duty id is 4, whose wipqty equals zero and whose closestatu is false. Each bill
 * becomes one ExceptionObj whose extra info joins the bill number, cost object name and the
 * condition text.
 */
package kd.macc.sca.business.checkdata.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 *      描述:
 *      　　检查本月在产品数量为0但未关闭的计划生产数量归集单；
 *
 */
public class PlannedBillClose extends DataEntityDataCheck implements IDataCheck {
    @SuppressWarnings("unchecked")
    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList<>(16);
        Date date = this.getFirstDayDateOfMonth(param.getExecuteDate());
        // 查询条件
        QFilter qfCostCenter = new QFilter("costcenter.orgduty.id", "=", 4);
        QFilter qfBizDate = new QFilter("bizdate", ">=", date);
        // The match is against exact zero, so any nonzero remainder leaves the bill out.
        QFilter qfWipQty = new QFilter("wipqty", "=", BigDecimal.ZERO);
        // Bills already closed are excluded, so each result is an open bill with zero WIP.
        QFilter qfCloseStatu = new QFilter("closestatu", "=", false);
        QFilter qfAppNum = new QFilter("appnum", "=", param.getAppNum());
        // 查询计划生产数量归集单
        DynamicObjectCollection plannedBill = QueryServiceHelper.query("cad_plannedoutputbill", "billno,costobject.name costobjectname"
                , new QFilter[]{qfCostCenter, qfBizDate, qfWipQty, qfCloseStatu, qfAppNum});

        // 在产品数量为0但未关闭的单据生成异常
        String tip = ResManager.loadKDString("计划生产数量未关闭。", "PlannedBillClose_0", "macc-sca-business", new Object[0]);
        String tip1 = ResManager.loadKDString("单据编号：", "PlannedBillClose_1", "macc-sca-business", new Object[0]);
        String tip2 = ResManager.loadKDString("，成本核算对象：", "PlannedBillClose_2", "macc-sca-business", new Object[0]);
        String tip3 = ResManager.loadKDString(" “在产品数量”=0且“关闭状态”=未关闭", "PlannedBillClose_3", "macc-sca-business", new Object[0]);
        ExceptionObj exceObj = null;
        for(DynamicObject planned: plannedBill){
            exceObj = new ExceptionObj(0l, "cad_plannedoutputbill");
            exceObj.setDescription(tip);
            // Pieces are concatenated, not formatted. Example: bill "P01" with cost object "A"
            // gives tip1 + "P01" + tip2 + "A" + tip3.
            exceObj.setExtralInfo(tip1 + planned.getString("billno")
                    + tip2 + planned.getString("costobjectname")  + tip3);

            list.add(exceObj);
        }
        return list;
    }
}
