/*
 * Reports every material-use collection bill of the current app, booked from the month-start date
 * onward, whose billstatus is not "C". The entity is aca_matusecollect for app "aca" and
 * sca_matusecollect otherwise. Each returned row becomes one ExceptionObj: the bill number is
 * prefixed to the not-audited text, and the raw status follows the status label.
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
 * @Description 材料物料领用归集表
 */
public class MatUseCollectionAudit extends DataEntityDataCheck implements IDataCheck {

    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList(16);
        Date date = this.getFirstDayDateOfMonth(param.getExecuteDate());
        DynamicObjectCollection matUse = QueryServiceHelper.query("aca".equals(param.getAppNum())?"aca_matusecollect":"sca_matusecollect", "billno,billstatus",
                new QFilter[]{new QFilter("bookdate", ">=", date),new QFilter("appnum", "=", param.getAppNum()),new QFilter("billstatus", "!=", "C")});

        ExceptionObj exceObj = null;
        String tip1 = ResManager.loadKDString("单据未审核。", "MatUseCollectionAudit_0", "macc-sca-business", new Object[0]);
        String tip2 = ResManager.loadKDString("单据状态：", "MatUseCollectionAudit_1", "macc-sca-business", new Object[0]);
        // No further test is made here: the query filter alone decides which rows are reported, so
        // an empty result yields an empty list.
        for(DynamicObject mat : matUse){
            exceObj = new ExceptionObj(0L, "sca_matusecollect");
            exceObj.setDescription(mat.getString("billno") + tip1);
            exceObj.setExtralInfo(tip2 + mat.getString("billstatus"));
            list.add(exceObj);
        }

        return list;
    }

}
