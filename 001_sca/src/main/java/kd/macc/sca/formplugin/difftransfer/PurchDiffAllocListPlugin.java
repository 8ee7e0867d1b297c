/*
 * Lists purchase difference bills. It narrows rows by biztype: "00" for the sca_purchdiffalloc
 * entity and "01" for any other entity, and it supplies cost account items for the selected org.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @description: 外购差异分配单/采购差异调整单-列表
 */
public class PurchDiffAllocListPlugin extends BaseOrgAndCostAccountListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String billEntityId = getBillEntityId();
        QFilter filter = null;
        if ("sca_purchdiffalloc".equals(billEntityId)) {
            filter = new QFilter("biztype", "=", "00");
        } else {
            filter = new QFilter("biztype", "=", "01");
        }
        e.getQFilters().add(filter);
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // Only the first selected org is used to load cost accounts, and no selection gives an
        // empty list.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            Long id = Long.valueOf(orgId.get(0).toString());
            return StartCostHelper.getCostAccountItems(id, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        }
        return new ArrayList<>();
    }
}
