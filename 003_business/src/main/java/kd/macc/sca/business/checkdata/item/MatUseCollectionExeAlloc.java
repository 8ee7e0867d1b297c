/*
 * Reports material allocation rows of the current app whose allocstatus is "0", dated from the
 * month-start date onward and limited to the accounting orgs that OrgHelper returns for the entity
 * and app. Each row becomes one ExceptionObj. Its description fills the bill number, cost center
 * name and cost account name into the message, and its extra info is the bill number.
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
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 * @Description 材料领用归集表已分配
 */
public class MatUseCollectionExeAlloc extends DataEntityDataCheck implements IDataCheck {

    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        String entityId="aca".equals(param.getAppNum())?"aca_matalloc":"sca_matalloc";
        List<ExceptionObj> list = new ArrayList(16);
        // The permitted orgs are looked up for the entity that is actually queried, aca_matalloc
        // or sca_matalloc, so the org filter applies to that same entity.
        List<Long> permOrgIds = OrgHelper.getHasPermAccountOrgIds(entityId,param.getAppNum());
        Date date = this.getFirstDayDateOfMonth(param.getExecuteDate());
        QFilter orgFilter = new QFilter("org", "in", permOrgIds);
        QFilter qfBizDate = new QFilter("bizdate", ">=", date);
        QFilter qfAllocStatus = new QFilter("allocstatus", "=", "0"); // 0:未分配
        QFilter qfAppNum= new QFilter("appnum", "=", param.getAppNum());
        String selectFields = "billno,costcenter.name AS costcentername,costaccount.name AS costaccountname";
        DynamicObjectCollection matAlloc = QueryServiceHelper.query(entityId, selectFields,
                new QFilter[]{orgFilter,qfBizDate,qfAllocStatus,qfAppNum});

        ExceptionObj exceObj = null;
        String tip = ResManager.loadKDString("单据编号：%1$s 成本中心：%2$s 成本账簿：%3$s 为未分配状态。",
                "MatUseCollectionExeAlloc_0", "macc-sca-business", new Object[0]);
        for(DynamicObject mat : matAlloc){
            exceObj = new ExceptionObj(0L, "sca_matalloc");
            // The three values fill %1$s, %2$s and %3$s in that order; if a name is null,
            // String.format writes it as "null".
            exceObj.setDescription(String.format(tip, mat.getString("billno"),mat.getString("costcentername"),mat.getString("costaccountname")));
            exceObj.setExtralInfo(mat.getString("billno"));
            list.add(exceObj);
        }

        return list;
    }

}
