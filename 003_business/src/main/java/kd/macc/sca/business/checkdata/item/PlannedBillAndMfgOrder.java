/*
 * Compares planned output collection bills with production work orders. Planned bills of the
 * current app, dated from the first day of the execution month and whose cost object sotype is
 * "PB", are keyed by source bill number, source row, material master id, biz date and quantity.
 * Work orders whose billno is among those source numbers, created from that same day and with a
 * task status other than "A", are keyed by bill number, entry seq, material, create time and
 * quantity. A planned key missing from the order keys is reported with its source number and row.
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
 *      描述:
 *      　　计划生产数量归集与生产工单数据不一致
 *
 */
public class PlannedBillAndMfgOrder extends DataEntityDataCheck implements IDataCheck {

    @SuppressWarnings("unchecked")
    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList<>(16);
        Date date = getFirstDayDateOfMonth(param.getExecuteDate());

        // 查询计划产量归集单
        QFilter qfBizDate = new QFilter("bizdate", ">=", date);
        // Only cost objects with sotype "PB" are compared.
        QFilter qfSoType = new QFilter("costobject.sotype", "=", "PB");
        QFilter qfAppNum = new QFilter("appnum", "=", param.getAppNum());
        DynamicObjectCollection plannedBill = QueryServiceHelper.query("cad_plannedoutputbill",
                "costobject.srcbillnumber srcbillnumber,costobject.srcbillrow srcbillrow,costobject.material.masterid material,bizdate,qty",
                new QFilter[]{qfBizDate, qfSoType, qfAppNum});
        if (plannedBill.size() == 0){
            return list;
        }
        // 拼接计划产量归集单的关键信息：来源单据编号+行号+物料+归集日期+产量
        Set<String> planInfos = new HashSet<>();
        String splitSign = "@";
        // A plan matches an order line only when the source row equals the order's seq and biz
        // date equals create time in the same text form, besides the number, material and
        // quantity.
        plannedBill.forEach(p -> planInfos.add(
                p.getString("srcbillnumber") + splitSign +
                p.getString("srcbillrow") + splitSign +
                p.getString("material") + splitSign +
                p.getString("bizdate") + splitSign +
                p.getString("qty")
        ));
        // 查询生产工单
        Set<String> orderNos = new HashSet<>();
        // The source bill numbers double as the billno filter, so only the referenced orders are
        // read.
        plannedBill.forEach(p -> orderNos.add(p.getString("srcbillnumber")));
        QFilter qfBillNo = new QFilter("billno", "in", orderNos);
        // 按工单创建日期过滤
        QFilter qfCreateTime = new QFilter("createtime", ">=", date);
        // 过滤计划状态
        QFilter qfPlanStatus = new QFilter("treeentryentity.taskstatus", "!=", "A");

        DynamicObjectCollection mfgOrder = QueryServiceHelper.query("pom_mftorder",
                "billno,treeentryentity.seq seq,treeentryentity.material.masterid material,createtime,treeentryentity.qty qty",
                new QFilter[]{qfBillNo, qfCreateTime, qfPlanStatus});
        // 拼接生产工单的关键信息：单据编号+行号+物料+创建日期+产量
        Set<String> orderInfos = new HashSet<>();
        // The order key uses the same five-part order and "@" separator as the plan key, which set
        // membership depends on.
        mfgOrder.forEach(p -> orderInfos.add(
                p.getString("billno") + splitSign +
                p.getString("seq") + splitSign +
                p.getString("material") + splitSign +
                p.getString("createtime") + splitSign +
                p.getString("qty")
        ));

        // 计划产量归集单是否在生产工单存在
        String tip1 = ResManager.loadKDString("计划生产数量归集与生产工单的数据不一致。", "PlannedBillAndMfgOrder_0", "macc-sca-business", new Object[0]);
        String tip2 = ResManager.loadKDString("来源单据编号：%1$s，行号：%2$s", "PlannedBillAndMfgOrder_1", "macc-sca-business", new Object[0]);
        ExceptionObj exceObj = null;
        for (String planInfo : planInfos) {
            // The size test is never true, so the outcome depends only on whether orderInfos
            // contains the plan key.
            if (orderInfos.size() < 0 || !orderInfos.contains(planInfo)){
                exceObj = new ExceptionObj(0l, "cad_plannedoutputbill");
                exceObj.setDescription(tip1);
                String[] infos = planInfo.split(splitSign);
                // Only keys that split into exactly five parts are reported; infos[0] and infos[1]
                // are the source number and row.
                if (infos == null || infos.length != 5){
                    continue;
                }
                exceObj.setExtralInfo(String.format(tip2, infos[0], infos[1]));
                list.add(exceObj);
            }
        }
        return list;
    }
}
