/*
 * Reports resource usage bills from the caller's app that have a bookdate on or after the date
 * getFirstDayDateOfMonth gives for the execute date and a billstatus other than C. Each returned
 * row gives one ExceptionObj carrying its bill number and raw status.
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
 *
 * 资源耗用量单据为未审核。
 *
 */
public class ResourceUseAudit extends DataEntityDataCheck implements IDataCheck {
    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList<>();
        Date date = getFirstDayDateOfMonth(param.getExecuteDate());
        QFilter qfBizDate = new QFilter("bookdate", ">=", date);
        QFilter qfBillStatus = new QFilter("billstatus", "!=", "C");
        QFilter qfAppNum = new QFilter("appnum", "=", param.getAppNum());
        // No early return is needed: an empty result skips the loop and an empty list is returned.
        DynamicObjectCollection resourceUse = QueryServiceHelper.query("sca_resourceuse",
                "billno,billstatus", new QFilter[] { qfBizDate, qfBillStatus, qfAppNum });
        String tip = ResManager.loadKDString("资源耗用量归集单据未审核。", "ResourceUseAudit_0", "macc-sca-business",
                new Object[0]);
        String tip1 = ResManager.loadKDString("单据编号：", "ResourceUseAudit_1", "macc-sca-business",
                new Object[0]);
        String tip2 = ResManager.loadKDString("，审核状态：", "ResourceUseAudit_2", "macc-sca-business",
                new Object[0]);
        ExceptionObj exceObj = null;
        for (DynamicObject resource : resourceUse) {
            exceObj = new ExceptionObj(0L, "sca_resourceuse");
            exceObj.setDescription(tip);
            // The extra info joins the two label texts around the bill number and the raw status
            // code, in the order label, number, label, status.
            exceObj.setExtralInfo(tip1 + resource.getString("billno") + tip2
                    + resource.getString("billstatus"));
            list.add(exceObj);
        }
        return list;
    }
}
