/*
 * List for opening indirect production cost entries. It reuses the WIP cost opening list but adds
 * no row filter at all. Cost account choices are built from the selected orgs for the current app.
 */
package kd.macc.sca.formplugin.init;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 生产间接费用期初列表
 *
 */
public class UnabsorbInitListPlugin extends WipCostInitListPlugin {

  @Override
  public void setFilter(SetFilterEvent e) {
    	// Returning without calling super skips the parent's filtering, so rows are not narrowed
    	// here.
    	return;

  }  
  /**
   * With one org, that org's items are returned directly. With several, each org's items are
   * appended in order, and empty results are skipped. With no org, an empty list is returned.
   */
  protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId){
    if (!CadEmptyUtils.isEmpty(orgId)) {
      if (orgId.size() == 1){
        return StartCostHelper.getCostAccountItems(Long.valueOf(orgId.get(0).toString()), null, AppIdHelper.getCurAppNum(this.getView()));
      }else {
        List<ComboItem> resultList = new ArrayList<>(10);
        for (Object object : orgId) {
          Long id = Long.valueOf(object.toString());
          List<ComboItem> costAccountItems = StartCostHelper.getCostAccountItems(id, null, AppIdHelper.getCurAppNum(this.getView()));
          if (CadEmptyUtils.isEmpty(costAccountItems)) continue;
          resultList.addAll(costAccountItems);
        }
        return resultList;
      }
    }else{
      //组织未选择
      return new ArrayList<ComboItem>(10);
    }
  }
}
