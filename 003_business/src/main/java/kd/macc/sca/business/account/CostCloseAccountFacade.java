/*
 * Closes and reopens cost periods for batches of calculation-organization, production-organization
 * and cost-book combinations, keeping one row per combination in sca_closeaccounttable.
 * doCloseAccount checks each request against the stored row and against sca_calcresult before
 * closeAccount writes it. undoCloseAccount looks up every row for the combination and
 * unCloseAccount deletes them. Both loops carry on past a rejected request and return only the
 * rejections, keyed by buildMapKeyString, so an empty map means every request was applied.
 */
package kd.macc.sca.business.account;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.closeaccount.CostCloseAccountParam;

public class CostCloseAccountFacade {

    /**
     * Requests are handled in array order, and a rejection does not stop later ones or undo
     * earlier writes. Two requests with the same three ids share a map key, so a later message
     * replaces an earlier one.
     */
    public Map<String, String> doCloseAccount(CostCloseAccountParam[] params) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i++) {
            CostCloseAccountParam param = params[i];
            DynamicObjectCollection col = this.checkCloseIsDone(param);
            // Short-circuit evaluation means the period is compared only when a row exists. A
            // request whose period equals the stored one is rejected, and any other period,
            // earlier or later, falls through. Example: with stored period 5, request 5 gets the
            // already-closed message, while request 6 goes on to the calculation check.
            if (!CadEmptyUtils.isEmpty(col)
                && param.getCloseperiod().longValue() == ((DynamicObject)col.get(0)).getLong("closeperiod")) {
                String key = this.buildMapKeyString(param);
                String value = String.format(
                    ResManager.loadKDString("生产组织%1$s+成本账簿%2$s当前期间已关账", "CostCloseAccountFacade_3",
                        "macc-sca-business", new Object[0]),
                    param.getManuorgName(), param.getCostaccountName());
                map.put(key, value);
            } else {
                // Closing is refused when sca_calcresult has no row for the same organization,
                // production organization, cost book and period.
                DynamicObjectCollection col2 = this.checkCalResultBillIsExist(param);
                if (CadEmptyUtils.isEmpty(col2)) {
                    String key = this.buildMapKeyString(param);
                    String value = String.format(
                        ResManager.loadKDString("核算组织%1$s+生产组织%2$s未进行成本计算", "CostCloseAccountFacade_4",
                            "macc-sca-business", new Object[0]),
                        param.getCalorgName(), param.getManuorgName());
                    map.put(key, value);
                } else {
                    this.closeAccount(param, col);
                }
            }
        }
        return map;
    }

    /**
     * The lookup ignores the period, so reopening removes every close row of the combination
     * whatever period it holds. If there is none, the request is reported as not closed.
     */
    public Map<String, String> undoCloseAccount(CostCloseAccountParam[] params) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i++) {
            CostCloseAccountParam param = params[i];
            List<Object> pkIdList = this.checkDataIsExist(param);
            if (CadEmptyUtils.isEmpty(pkIdList)) {
                String key = this.buildMapKeyString(param);
                String value = String.format(
                    ResManager.loadKDString("生产组织%1$s+成本账簿%2$s当前期间未关账", "CostCloseAccountFacade_5",
                        "macc-sca-business", new Object[0]),
                    param.getManuorgName(), param.getCostaccountName());
                map.put(key, value);
            } else {
                this.unCloseAccount(pkIdList);
            }
        }
        return map;
    }

    private void closeAccount(CostCloseAccountParam param, DynamicObjectCollection col) {
        // An empty col means the combination was never closed, so a new row with all four values
        // is inserted. Otherwise only the first row is loaded by id and its closeperiod is moved
        // to the requested one.
        if (CadEmptyUtils.isEmpty(col)) {
            DynamicObject dyn =
                BusinessDataServiceHelper.newDynamicObject("sca_closeaccounttable");
            dyn.set("calorg", param.getCalorg());
            dyn.set("manuorg", param.getManuorg());
            dyn.set("costaccount", param.getCostaccount());
            dyn.set("closeperiod", param.getCloseperiod());
            SaveServiceHelper.save(new DynamicObject[] {dyn});
        } else {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(
                Long.valueOf(((DynamicObject)col.get(0)).getLong("id")), "sca_closeaccounttable");
            dyn.set("closeperiod", param.getCloseperiod());
            SaveServiceHelper.update(dyn);
        }
    }

    private void unCloseAccount(List<Object> list) {
        DeleteServiceHelper.delete(
            MetadataServiceHelper.getDataEntityType("sca_closeaccounttable"), list.toArray());
    }

    /**
     * Named fields are selected, but the caller only tests whether any row came back.
     */
    private DynamicObjectCollection checkCalResultBillIsExist(CostCloseAccountParam param) {
        QFilter qFilter = new QFilter("org", "=", param.getCalorg());
        qFilter.and(new QFilter("costobject.manuorg", "=", param.getManuorg()));
        qFilter.and(new QFilter("costaccount", "=", param.getCostaccount()));
        qFilter.and(new QFilter("period", "=", param.getCloseperiod()));
        return QueryServiceHelper.query("sca_calcresult",
            "org.name orgname,costobject.manuorg.name manuorgname", qFilter.toArray());
    }

    /**
     * Rows match on the three ids alone; doCloseAccount reads id and closeperiod from the first
     * row.
     */
    private DynamicObjectCollection checkCloseIsDone(CostCloseAccountParam param) {
        QFilter qFilter = this.buildQueryDataQFilter(param);
        return QueryServiceHelper.query("sca_closeaccounttable",
            "id,manuorg.name manuorgname,costaccount.name costaccountname,closeperiod",
            qFilter.toArray());
    }

    private QFilter buildQueryDataQFilter(CostCloseAccountParam param) {
        QFilter qFilter = new QFilter("calorg", "=", param.getCalorg());
        qFilter.and(new QFilter("manuorg", "=", param.getManuorg()));
        qFilter.and(new QFilter("costaccount", "=", param.getCostaccount()));
        return qFilter;
    }

    /**
     * Example: calorg 100, manuorg 200 and costaccount 300 give the key 100&200&300, so each
     * returned message can be matched back to its request.
     */
    private String buildMapKeyString(CostCloseAccountParam param) {
        String calOrg = String.valueOf(param.getCalorg());
        String manuOrg = String.valueOf(param.getManuorg());
        String costAccount = String.valueOf(param.getCostaccount());
        return calOrg + "&" + manuOrg + "&" + costAccount;
    }

    /**
     * Uses the same three-id filter as buildQueryDataQFilter but returns only primary keys, which
     * unCloseAccount passes straight to delete.
     */
    private List<Object> checkDataIsExist(CostCloseAccountParam param) {
        QFilter qFilter = new QFilter("calorg", "=", param.getCalorg());
        qFilter.and(new QFilter("manuorg", "=", param.getManuorg()));
        qFilter.and(new QFilter("costaccount", "=", param.getCostaccount()));
        return QueryServiceHelper.queryPrimaryKeys("sca_closeaccounttable", qFilter.toArray(),
            null, -1);
    }
}
