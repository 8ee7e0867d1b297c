/*
 * Reports material allocation rows of the current app, dated from the month-start date onward,
 * whose allocstatus is anything but "2". Unlike the unallocated check, this one applies no org
 * permission filter, and a row in status "0" is reported both here and there. Each row yields one
 * ExceptionObj with the bill number, cost center name and cost account name, and with the bill
 * number as extra info.
 */
package kd.macc.sca.business.checkdata.item;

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
 * @Description 材料领用归集表已确认
 */
public class MatUseCollectionExeComfirm extends DataEntityDataCheck implements IDataCheck {

    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {

        List<ExceptionObj> list = new ArrayList(16);
        Date date = this.getFirstDayDateOfMonth(param.getExecuteDate());
        QFilter qfBizDate = new QFilter("bizdate", ">=", date);
        // The not-equal filter catches every status value other than "2", "0" included.
        QFilter qfAllocStatus = new QFilter("allocstatus", "!=", "2"); // 2:已确认
        QFilter qfAppNum= new QFilter("appnum", "=", param.getAppNum());
        String selectFields = "billno,costcenter.name AS costcentername,costaccount.name AS costaccountname";
        DynamicObjectCollection matAlloc = QueryServiceHelper.query("aca".equals(param.getAppNum())?"aca_matalloc":"sca_matalloc", selectFields,
                new QFilter[]{qfBizDate,qfAllocStatus,qfAppNum});

        ExceptionObj exceObj = null;
        String tip = ResManager.loadKDString("单据编号：%1$s 成本中心：%2$s 成本账簿：%3$s 为未确认状态。",
                "MatUseCollectionExeComfirm_0", "macc-sca-business", new Object[0]);
        // Rows are reported in the order the query returns them; an empty result yields an empty
        // list.
        for(DynamicObject mat : matAlloc){
            exceObj = new ExceptionObj(0L, "sca_matalloc");
            exceObj.setDescription(String.format(tip, mat.getString("billno"),mat.getString("costcentername"),mat.getString("costaccountname")));
            exceObj.setExtralInfo(mat.getString("billno"));
            list.add(exceObj);
        }

        return list;
    }

}
