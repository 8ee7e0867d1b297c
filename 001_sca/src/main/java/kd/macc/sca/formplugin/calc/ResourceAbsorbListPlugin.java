/*
 * Configures the resource absorption record list on top of BaseOrgAndCostAccountListPlugin. Cost
 * account choices come from the first cached org. When that org has multiple factories enabled,
 * the manufacturing-org filter column is filled with the orgs the user may use. Each list query is
 * then narrowed by getManuOrgQFilter and ordered by creation time, newest first.
 */
package kd.macc.sca.formplugin.calc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @Description: 资源吸收记录列表
 * 
 */
public class ResourceAbsorbListPlugin extends BaseOrgAndCostAccountListPlugin {

	@Override
	protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
		// Only the first org id is used, e.g. orgs [101, 202] load the cost accounts of 101; an
		// empty or null list gives no choices.
		if (!CadEmptyUtils.isEmpty(orgId)) {
			Long id = Long.valueOf(orgId.get(0).toString());
			return StartCostHelper.getCostAccountItems(id, AppIdHelper.getCurAppNum(getView()));
		}
		return new ArrayList<ComboItem>();
	}
	
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while(iterator.hasNext()) {
        	FilterColumn filterColumn = iterator.next();
        	// Every common filter column is cast to CommonFilterColumn; only the
        	// costobject.manuorg.number column is changed, and only when a cached org exists.
        	CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
        	String fieldName = commonFilterColumn.getFieldName();
        	List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            List<Object> orgIdList = getOrgCache();
            if (!CadEmptyUtils.isEmpty(orgIdList)) {
                String orgId = orgIdList.get(0).toString();
                if ("costobject.manuorg.number".equals(fieldName)) {
                    // An empty org id shows a tip and ends the whole loop, so later columns are
                    // not processed.
                    if (StringUtils.isEmpty(orgId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户没有有权限的核算组织权限", "ResourceAbsorbListPlugin_0",
                                "macc-sca-form", new Object[0]));
                        return;
                    }
                    // For orgs without multiple factories the column keeps its designed items;
                    // otherwise its items are cleared and replaced by the permitted manufacturing
                    // orgs, the first becoming the default, and stay cleared when none come back.
                    if(!OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId))) {
                        continue;
                    }
                    listcomitem.clear();
                    //需要动态加载核算组织与制造组织的关系
                    List<ComboItem> comboItems = getManuOrgComboItemsList(Long.valueOf(orgId));
                    if (!CollectionUtils.isEmpty(comboItems)) {
                    	commonFilterColumn.setComboItems(comboItems);
                        ComboItem item = comboItems.get(0);
                        commonFilterColumn.setDefaultValue(item.getValue());
                    }
                }
            }
        }
    }


	@Override
	public void setFilter(SetFilterEvent e) {
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        e.setOrderBy("createtime DESC");
	}
	
    protected List<ComboItem> getManuOrgComboItemsList(Long orgId) {
        return ImportServiceHelper.getPermProOrgsByAccOrg(orgId, getBillEntityId(), getView().getFormShowParameter().getAppId());
    }
    
    @Override
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        // A filter is built only when the page cache holds no manufacturing org and the first
        // cached org has multiple factories enabled; otherwise null is returned and setFilter adds
        // nothing.
        String manuOrgId = getPageCache().get("manuorg");
        List<Object> orgIdList = getOrgCache();
        if (StringUtils.isEmpty(manuOrgId) && !CadEmptyUtils.isEmpty(orgIdList)) {
            Long orgIdL = Long.valueOf(String.valueOf(orgIdList.get(0)));
            if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL, getBillEntityId());
                if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                    // Id 0 is appended so rows whose cost object has manuorg id 0 are listed too,
                    // e.g. permitted [7, 9] becomes in (7, 9, 0); with no permitted orgs only id 0
                    // matches.
                    userHasPermProOrgsByAccOrg.add(0L);
                    manuOrgQf = new QFilter("costobject.manuorg.id", "in", userHasPermProOrgsByAccOrg);
                } else {
                    manuOrgQf = new QFilter("costobject.manuorg.id", "=", 0L);
                }
            }
        }
        return manuOrgQf;
    }
    
}
