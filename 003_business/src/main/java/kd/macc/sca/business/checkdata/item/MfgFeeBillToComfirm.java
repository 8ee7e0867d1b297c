/*
 * Lists manufacturing fee allocation bills dated from the first day of the execution month whose
 * allocstatus is anything but "2". It uses the same entity choice and blank aca cost center as the
 * allocation-status check. Each row becomes one ExceptionObj with its bill number, cost center and
 * cost account name, and the bill number as extra info.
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
 *      描述:
 *      　　检查制造费用分配单是否未确认;
 *
 */
public class MfgFeeBillToComfirm extends DataEntityDataCheck implements IDataCheck {
    @SuppressWarnings("unchecked")
    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList<>(16);
        Date date =getFirstDayDateOfMonth(param.getExecuteDate());
        // 查询条件
        QFilter qfBizDate = new QFilter("bizdate",">=", date);
        // Unlike the "0"-only filter for unallocated bills, this excludes only status "2", so rows
        // with status "0" are reported here as well.
        QFilter qfAllocStatus = new QFilter("allocstatus", "!=", "2");
        String selectFields="costcenter.name AS costcentername,costaccount.name AS costaccountname,billno";
        String entityName = "sca_mfgfeealloc";
        if ("aca".equals(param.getAppNum())) {
            // For aca the cost center is a one-space literal, leaving that part of the message
            // blank.
            selectFields="' ' AS costcentername,costaccount.name AS costaccountname,billno";
            entityName = "aca_mfgfeeallocco";
        }
        DynamicObjectCollection mfgFeeAlloc = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{qfBizDate, qfAllocStatus});

        ExceptionObj exceObj = null;
        String tip = ResManager.loadKDString("单据编号：%1$s 成本中心：%2$s 成本账簿：%3$s 未确认。", "MfgFeeBillToComfirm_0", "macc-sca-business", new Object[0]);
        // One exception per queried row; an empty query returns an empty list without further
        // work.
        for(DynamicObject mfgFee: mfgFeeAlloc){
            exceObj = new ExceptionObj(0l, "sca_mfgfeealloc");
            exceObj.setDescription(String.format(tip,
                    mfgFee.getString("billno"),
                    mfgFee.getString("costcentername"),
                    mfgFee.getString("costaccountname")));
            // The bill number is repeated as extra info.
            exceObj.setExtralInfo(mfgFee.getString("billno"));
            list.add(exceObj);
        }
        return list;
    }
}
