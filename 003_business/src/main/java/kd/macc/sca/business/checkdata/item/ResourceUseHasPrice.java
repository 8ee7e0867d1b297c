/*
 * Reports resource usage bills with billstatus C whose resource has no price-list entry. It reads
 * usage bills from the caller's app with a bookdate on or after the date getFirstDayDateOfMonth
 * gives for the execute date, and gathers their resource ids. It then queries cad_resourcerate
 * once for those ids. Each usage row whose resource id is missing from that result gives one
 * exception.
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
 * 资源耗用量归集单对应资源无价目表。
 *
 */
public class ResourceUseHasPrice extends DataEntityDataCheck implements IDataCheck {
    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList<>();
        Date date = getFirstDayDateOfMonth(param.getExecuteDate());
        QFilter qfBizDate = new QFilter("bookdate", ">=", date);
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        QFilter qfAppNum = new QFilter("appnum", "=", param.getAppNum());
        String selectFields = "billno,resource.id AS resourceid,resource.name AS resourcename";
        DynamicObjectCollection resourceUse = QueryServiceHelper.query("sca_resourceuse",
                selectFields, new QFilter[] { qfBizDate, qfBillStatus, qfAppNum });
        // With no usage rows there are no resource ids, so the price query is skipped and an empty
        // list is returned.
        if (resourceUse.size() == 0) {
            return list;
        }

        Set<Long> resourceIds = new HashSet<>(16);
        resourceUse.forEach(p -> resourceIds.add(p.getLong("resourceid")));

        QFilter qfResource = new QFilter("resource", "in", resourceIds);
        selectFields = "resource.id AS resourceid";
        DynamicObjectCollection resourcePrice = QueryServiceHelper.query("cad_resourcerate",
                selectFields, new QFilter[] { qfResource, qfBillStatus });
        Set<Long> resourcePriceIds = new HashSet<>(16);
        resourcePrice.forEach(p -> resourcePriceIds.add(p.getLong("resourceid")));

        ExceptionObj exceObj = null;
        String tip = ResManager.loadKDString("资源耗用量归集单：%1$s 资源：%2$s 不存在对应的价目表。",
                "ResourceUseHasPrice_0", "macc-sca-business", new Object[0]);

        for (DynamicObject resource : resourceUse) {
            // Each usage row is checked on its own, so a resource without a price gives one
            // exception for every row that uses it. The extra info is the resource id as text.
            if (!resourcePriceIds.contains(resource.getLong("resourceid"))) {
                exceObj = new ExceptionObj(0L, "sca_resourceuse");

                exceObj.setDescription(String.format(tip, resource.getString("billno"),
                        resource.getString("resourcename")));
                exceObj.setExtralInfo(resource.getString("resourceid"));
                list.add(exceObj);
            }
        }
        return list;
    }

}
