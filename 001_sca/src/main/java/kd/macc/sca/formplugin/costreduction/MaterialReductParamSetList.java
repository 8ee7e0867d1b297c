/*
 * Guards the enable button on the material restoration settings list. Each selected setting that
 * is still disabled is looked up, and if an enabled setting with the same org and cost account,
 * and the same production org when one is set, already exists, the click is cancelled with a tip.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialReductParamSetList extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tblenable": validateTblEnable(evt); break;
            default:
                break;
        }
    }

    private void validateTblEnable(BeforeItemClickEvent evt) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Set<Long> rowPkSet = new HashSet<>(1);
        // Primary keys are parsed through their text form into longs; the set collapses
        // duplicates.
        selectedRows.forEach(r -> {
            long rowPk = Long.parseLong(String.valueOf(r.getPrimaryKeyValue()));
            rowPkSet.add(rowPk);
        });
        QFilter idsFilter = new QFilter("id", "in", rowPkSet);
        // Rows already enabled are not checked, since enabling them again cannot add a second
        // active setting.
        QFilter enableFilter = new QFilter("enable", "=", "0");
        DynamicObjectCollection resDyn = QueryServiceHelper.query("sca_matreductset", "org,costaccount,prdorg,enable",
                new QFilter[]{idsFilter, enableFilter});
        for (int i = 0; i < resDyn.size(); i++) {
            DynamicObject dyn = (DynamicObject) resDyn.get(i);
            QFilter qFilter = new QFilter("org", "=", dyn.getLong("org"));
            qFilter.and(new QFilter("costaccount", "=", dyn.getLong("costaccount")));
            // Without a positive production org the check matches any enabled setting of the org
            // and account, whatever its production org.
            if (dyn.get("prdorg") != null && dyn.getLong("prdorg") > 0) {
                qFilter.and(new QFilter("prdorg", "=", dyn.getLong("prdorg")));
            }
            qFilter.and("enable", "=", "1");
            boolean exists = QueryServiceHelper.exists("sca_matreductset", qFilter.toArray());
            if (exists) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("启用失败，该成本账簿已存在可用状态的配置",
                        "MaterialReductParamSetList_0", "macc-sca-form"));
                // Checking stops at the first conflict, so the tip appears once.
                break;
            }

        }
    }
}
