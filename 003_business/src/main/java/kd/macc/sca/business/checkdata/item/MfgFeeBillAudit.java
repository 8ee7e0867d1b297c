/*
 * Lists every manufacturing fee collection bill of the current app that is dated from the first
 * day of the execution month and whose billstatus is not "C". Each such bill yields one
 * ExceptionObj whose description carries its number, org name and cost center name, and whose
 * extra info carries its status.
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
 *      　　检查制造费用归集单是否都审核了;
 *
 */
public class MfgFeeBillAudit extends DataEntityDataCheck implements IDataCheck {
    @SuppressWarnings("unchecked")
    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList<>(16);
        Date date =getFirstDayDateOfMonth(param.getExecuteDate());
        // 查询条件
        QFilter qfBizDate = new QFilter("bizdate",">=", date);
        // Any status other than "C" counts as not audited, so each matching bill is reported.
        QFilter qfBillStatus = new QFilter("billstatus", "!=", "C");

        String selectFields="billno,org.name AS orgname,costcenter.name AS costcentername,billstatus";
        DynamicObjectCollection mfgFeeBill = QueryServiceHelper.query("aca".equals(param.getAppNum())
                ? "aca_mfgfeebill" : "sca_mfgfeebill", selectFields, new QFilter[]{qfBizDate, qfBillStatus});

        ExceptionObj exceObj = null;
        String tip1 = ResManager.loadKDString("单据编号：%1$s 核算组织：%2$s 成本中心：%3$s 的制造费用归集单没有审核。", "MfgFeeBillAudit_0", "macc-sca-business", new Object[0]);
        String tip2 = ResManager.loadKDString("单据状态：%s", "MfgFeeBillAudit_1", "macc-sca-business", new Object[0]);
        // No comparison or grouping is done: the result has one entry per queried row, and an
        // empty query gives an empty list.
        for(DynamicObject feeBill: mfgFeeBill){
            exceObj = new ExceptionObj(0l, "sca_mfgfeebill");
            exceObj.setDescription(String.format(tip1,
                    feeBill.getString("billno"),
                    feeBill.getString("orgname"),
                    feeBill.getString("costcentername")));
            // The raw billstatus value is shown, so the message holds the stored code.
            exceObj.setExtralInfo(String.format(tip2,feeBill.getString("billstatus")));
            list.add(exceObj);
        }
        return list;
    }
}
