/*
 * Drives the data check task form, whose entry rows each pick a check item. On bind it fills a
 * coded number for new tasks, sets the app id and clears the changed flag. The check item picker
 * is limited to the app id and excludes items already in the entry, and choosing an item outside a
 * fixed id list sets that row's level to A. The toolbar blocks running while status is "0" and
 * opens the result list filtered to this task.
 */
package kd.macc.sca.formplugin.checkdata;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;

/**
 * 检查任务
 *
 */
public class CheckDataTaskFormPlugin extends AbstractFormPlugin {

	/**
	 * Check item ids whose rows keep their own level; updateLevel sets level A only for items not
	 * listed here.
	 */
	private Long[] ownAutoCreate = {  926865302531120128L, 926865987427408896L, 926866951244913664L, 926869120564108288L, 932490687176303616L, 932491990497551360L  };
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs before the app id fill and the dirty reset, so the generated number is also not
		// counted as a user change.
		initNumber();
		AppIdHelper.setAppIdWhenAddNew(getView(), getModel());
		getModel().setDataChanged(Boolean.FALSE);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");//菜单
		BasedataEdit checkItem = (BasedataEdit)this.getControl("checkitem");
		checkItem.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
				List<QFilter> qList = filterParameter.getQFilters();
		    	qList.add(AppIdHelper.getAppIdFilter(getView()));
		    	// Re-read each time the picker opens, so rows picked or cleared since then are
		    	// reflected.
		    	Set<Object>itemIds = getExistsCheckItem();
		    	// The not-in filter is added only when some row has an item, so no filter over an
		    	// empty set is built.
		    	if(itemIds.size()>0)
		    	qList.add(new QFilter("id", "not in", itemIds));
			}
		});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		switch (name) {
		case "checkitem":
			updateLevel(e);
			break;
		}
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		if("bar_run".equals(evt.getItemKey())){
			// A status of "0" cancels the run click and shows a message instead.
			if("0".equals(this.getModel().getValue("status"))){
				this.getView().showMessage(ResManager.loadKDString("该检查任务已禁用，不能运行。","CheckDataTaskFormPlugin_0", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if("bar_viewresult".equals(key)){
			showResultView();
		}
	}

	private void updateLevel(PropertyChangedArgs e) {
		// Uses only the first changed row and reads the item back from the model at that row
		// rather than from the event's new value.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject checkItem = (DynamicObject)this.getModel().getValue("checkitem",rowIndex);
		// Clearing the item leaves the row's level unchanged.
		if(checkItem == null){
			return;
		}
		Long itemId = (Long)checkItem.getPkValue();
		List<Long>ownCreate = Arrays.asList(ownAutoCreate);
		if(!ownCreate.contains(itemId)){
			this.getModel().setValue("level", "A", rowIndex);
		}
	}
	

	
    private void showResultView() {
		// 显示检查明细
    	ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("sca_datacheckresult");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Passes this task's id as a one-element array, which the result list turns into an in
        // filter on checktask.
        param.setCustomParam("planids", new Object[] { this.getModel().getValue("id") });
        this.getView().showForm(param);
	}

	private Set<Object> getExistsCheckItem() {
		Set<Object> itemIds = new HashSet<Object>();
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
		DynamicObject item;
		for(DynamicObject en : entry){
			item = en.getDynamicObject("checkitem");
			if(item == null)
				continue;
			itemIds.add(item.getPkValue());
		}
		return itemIds;
	}

	private void initNumber() {
		// Numbers only brand-new tasks, so edit and view keep their stored number; with no code
		// rule set up, the number field is left alone.
		if(OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())){
			DynamicObject dataCheckTask = BusinessDataServiceHelper.newDynamicObject("sca_datachecktask");
			CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("sca_datachecktask", BusinessDataServiceHelper.newDynamicObject("sca_datachecktask"), null);
			if (codeRuleInfo != null) {
				this.getModel().setValue("number", CodeRuleServiceHelper.getNumber(codeRuleInfo, dataCheckTask));
			}
		}
	}
}
