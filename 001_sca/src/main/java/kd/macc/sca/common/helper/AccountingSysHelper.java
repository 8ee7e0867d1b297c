/*
 * Reads accounting systems (bd_accountingsys) with their business-org entries, and lists the
 * business orgs available to a cost account. The id, owner and org-list overloads each build a
 * QFilter and delegate to the QFilter version, which supplies default fields and a fixed sort.
 * getOwners reads the cost account and asks BaseDataServiceHelper for the matching business orgs.
 */
package kd.macc.sca.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AccountingSysHelper {

    /**
     * 取得业务核算组织
     * @param orgList
     * @param accountSysSelects
     * @return
     */
    public static DynamicObjectCollection getAccountingSysColls(List<Long> orgList,String accountSysSelects) {
        //业务核算
        QFilter bizOrgQf = new QFilter("bizorgentry.bizorg","<>", 0L);
        //实际核算组织
        if (orgList !=null) {
            // Without an org list, every entry with a non-zero business org qualifies; with one,
            // the entry's actual accounting org must also be in the list.
            bizOrgQf.and("bizorgentry.bizacctorg", "in", orgList);
        }

        return getAccountingSysColls(bizOrgQf, accountSysSelects);
    }

    /**
     * 按业务核算主键查询（过滤）
     * @param ownerId
     * @param accountSysSelects
     * @return
     */
    public static DynamicObjectCollection getAccountingSysCollsByOwner(Long ownerId,String accountSysSelects) {

        //业务核算
        QFilter bizOrgQf = new QFilter("bizorgentry.bizorg","=", ownerId);
        return getAccountingSysColls(bizOrgQf, accountSysSelects);
    }

    /**
     * 按核算体系ID 取核算体系下的详细信息，主要用在取核算组织 ID
     * @param id
     * @param accountSysSelects
     * @return
     */
    public static DynamicObjectCollection getAccountingSysColls(Long id,String accountSysSelects) {
        QFilter q=new QFilter("id","=",id);

        return getAccountingSysColls(q, accountSysSelects);
    }

    public static  DynamicObjectCollection getAccountingSysColls(QFilter q,
            String accountSysSelects) {

        // A null field list selects id, number and name, plus the business org and accounting org
        // ids, numbers and names under aliases.
        if (accountSysSelects==null) {
            accountSysSelects = "id,number,name,bizorgentry.bizorg as ownerid,bizorgentry.bizorg.number as ownernumber,"
                +"bizorgentry.bizorg.name as ownername,bizorgentry.bizacctorg as calorgid,bizorgentry.bizacctorg.number as calorgnumber,"
                +"bizorgentry.bizacctorg.name as calorgname,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number";
        }

        // Rows are sorted by system number, then accounting org number, then business org number.
        DynamicObjectCollection accSysColl = QueryServiceHelper.query("bd_accountingsys",
                accountSysSelects,  new QFilter[] {q},"number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number");

        return accSysColl;
    }

    /**
     * 根据成本账户，获取可用的业务核算组织ID列表
     * @param costAccountId
     * @return
     */
    public static Long[] getOwners(Long costAccountId) {
        // Reads the cost account's accounting system and accounting org, which together select the
        // business orgs below.
        DynamicObject costAccount =
                QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calsystem,calorg", new QFilter[]{new QFilter("id","=",costAccountId)});
        long accSysId = costAccount.getLong("calsystem");
        long calOrgId = costAccount.getLong("calorg");
        //BD提供的切分下的多业务核算
        DynamicObjectCollection accSysColl = BaseDataServiceHelper.getAccountingSysBizOrg(accSysId,new Long[]{calOrgId});
        // A set drops business org ids repeated across entries before they become an array.
        Set<Long> ownerSet = new HashSet<Long>();
        for (DynamicObject info : accSysColl) {
            ownerSet.add(info.getLong("bizorg"));
        }
        return ownerSet.toArray(new Long[0]);
    }
}
