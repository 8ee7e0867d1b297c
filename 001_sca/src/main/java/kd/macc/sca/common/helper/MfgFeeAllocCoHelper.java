/*
 * Builds the keys and query filters used to match manufacturing-fee allocation rows. Two key
 * builders join the same six ids in the same order, one reading a DynamicObject's ".id" sub-fields
 * and the other a DataSet Row's plain fields, so records with equal ids produce equal keys and can
 * meet in one map. getQfList turns a DataSet of allocation rows into "in" filters over the
 * distinct values of six fields.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MfgFeeAllocCoHelper {
    /**
     * Order is cost account, benefiting cost center, period, expense item, subelement, cost
     * object. Ids 1, 2, 3, 4, 5 and 6 give "1_2_3_4_5_6". getKeyFromMfgAlloc must keep the same
     * order to match.
     */
    public static String getKeyFromItemSubEle(DynamicObject itemSubEle) {
        StringBuilder sb = new StringBuilder();
        sb.append(itemSubEle.getString("costaccount.id"));
        sb.append("_");
        sb.append(itemSubEle.getString("benefcostcenter.id"));
        sb.append("_");
        sb.append(itemSubEle.getString("period.id"));
        sb.append("_");
        sb.append(itemSubEle.getString("expenseitem.id"));
        sb.append("_");
        sb.append(itemSubEle.getString("subelement.id"));
        sb.append("_");
        sb.append(itemSubEle.getString("costobject.id"));
        return sb.toString();
    }

    /**
     * Mirror of getKeyFromItemSubEle for Row data. The Row columns are read directly, without
     * ".id".
     */
    public static String getKeyFromMfgAlloc(Row mfgAlloc) {
        StringBuilder sb = new StringBuilder();
        sb.append(mfgAlloc.getString("costaccount"));
        sb.append("_");
        sb.append(mfgAlloc.getString("benefcostcenter"));
        sb.append("_");
        sb.append(mfgAlloc.getString("period"));
        sb.append("_");
        sb.append(mfgAlloc.getString("expenseitem"));
        sb.append("_");
        sb.append(mfgAlloc.getString("subelement"));
        sb.append("_");
        sb.append(mfgAlloc.getString("costobject"));
        return sb.toString();
    }

    /**
     * Collects distinct values per field from every row, then emits one "in" filter per non-empty
     * set. An empty DataSet returns an empty list. Period is not filtered here, and org is
     * filtered although it is not part of the keys.
     */
    public static List<QFilter> getQfList(DataSet mfgAllocs) {
        Set<Long> org = new HashSet<Long>(16);
        Set<Long> costaccount = new HashSet<Long>(16);
        Set<Long> benefcostcenter = new HashSet<Long>(16);
        Set<Long> expenseitem = new HashSet<Long>(16);
        Set<Long> costobject = new HashSet<Long>(16);
        Set<Long> subelement = new HashSet<Long>(16);

        for(Row row : mfgAllocs) {
            org.add(row.getLong("org"));
            costaccount.add(row.getLong("costaccount"));
            benefcostcenter.add(row.getLong("benefcostcenter"));
            expenseitem.add(row.getLong("expenseitem"));
            costobject.add(row.getLong("costobject"));
            subelement.add(row.getLong("subelement"));
        }
        List<QFilter> qfList = new ArrayList<QFilter>(10);
        if (org.size() > 0) {
            qfList.add(new QFilter("org", "in", org));
        }
        if (costaccount.size() > 0) {
            qfList.add(new QFilter("costaccount", "in", costaccount));
        }
        if (benefcostcenter.size() > 0) {
            qfList.add(new QFilter("benefcostcenter", "in", benefcostcenter));
        }
        if (expenseitem.size() > 0) {
            qfList.add(new QFilter("expenseitem", "in", expenseitem));
        }
        if (costobject.size() > 0) {
            qfList.add(new QFilter("costobject", "in", costobject));
        }
        if (subelement.size() > 0) {
            qfList.add(new QFilter("subelement", "in", subelement));
        }
        return qfList;
    }
}
