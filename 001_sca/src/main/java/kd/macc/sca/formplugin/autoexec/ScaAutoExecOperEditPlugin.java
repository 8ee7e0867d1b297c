/*
 * Dialog that picks one business object and one of its operations for a scheduled control scheme,
 * then returns both to the parent form. initialize fills the business combo with eight fixed
 * entity keys. When custom params are passed in, beforeBindData sets the business, rebuilds the
 * operation items for it, and only then sets the operation. Changing the business clears the
 * operation and rebuilds its items. OK checks both keys against a static key-to-name map and
 * returns each one as a {key, name} pair before closing.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

/**
 * 定时控制方案下的业务操作编辑界面
 *
 */
public class ScaAutoExecOperEditPlugin extends AbstractFormPlugin {
	/**
	 * Loaded once, when the class is initialized, and shared by all instances. click uses it both
	 * to check that the keys are known and to get their display names.
	 */
	private static Map<String, LocaleString> businessAndOperKeyNameMap = ScaAutoExecShemeHelper
			.getBussinessAndOperKeyNameMap();

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
	}

	@Override
	public void initialize() {
		initBusinessItems();
	}

	@Override
	public void beforeBindData(EventObject e) {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// Non-empty custom params mean an existing entry is being edited. Otherwise the fields
		// start empty.
		if (customParams != null && customParams.size() > 0) {// 修改
			this.getModel().setValue("bussiness", customParams.get("bussiness"));
			// The operation items are rebuilt for the restored business before the operation value
			// is set, so that value can match one of the items.
			setOperItems((String) this.getModel().getValue("bussiness"));
			this.getModel().setValue("oper", customParams.get("oper"));// 设置操作
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String appId = this.getView().getFormShowParameter().getAppId();
		// Only for app "aca" is bizapp overwritten with a localized label; other apps keep
		// whatever value was bound.
		if("aca".equals(appId)) {
			this.getModel().setValue("bizapp", ResManager.loadKDString("实际成本核算","ScaAutoExecOperEditPlugin_0", "macc-sca-form"));
			this.getView().updateView("bizapp");
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			DynamicObject model = this.getModel().getDataEntity();

			Map<String, String[]> returnMap = new HashMap<>(16, 0.75f);
			String bussiness = model.getString("bussiness");
			String oper = model.getString("oper");
			// Both fields must hold keys found in businessAndOperKeyNameMap; otherwise the user is
			// asked to choose them and nothing is returned.
			LocaleString businessName = businessAndOperKeyNameMap.get(bussiness);
			LocaleString operName = businessAndOperKeyNameMap.get(oper);
			if (businessName == null || operName == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择业务对象和操作。", "ScaAutoExecOperEditPlugin_15", "macc-sca-form"));
				return;
			}
			// Example: business "sca_matalloc" with operation "bar_allocate" returns {"bussiness":
			// ["sca_matalloc", its name], "oper": ["bar_allocate", its name]}, with names taken
			// from the map.
			returnMap.put("bussiness", new String[] { bussiness, businessName.toString() });
			returnMap.put("oper", new String[] { oper, operName.toString() });
			getView().returnDataToParent(returnMap);
			getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if ("bussiness".equals(propertyName)) {
			String businessObj = (String) newValue;
			// The old operation is cleared first, so an operation that belonged to the previous
			// business is not kept.
			this.getModel().setValue("oper", null);
			setOperItems(businessObj);
		}
	}

	private void initBusinessItems() {
		ComboEdit bussinessObjs = (ComboEdit) this.getControl("bussiness");
		ComboItem item1 = new ComboItem(
				new LocaleString(
						ResManager.loadKDString("成本核算对象", "ScaAutoExecOperEditPlugin_1", "macc-sca-form")),
				"cad_costobject");
		ComboItem item2 = new ComboItem(
				new LocaleString(
						ResManager.loadKDString("资源耗用量归集", "ScaAutoExecOperEditPlugin_2", "macc-sca-form")),
				"sca_resourceuse");
		ComboItem item3 = new ComboItem(
				new LocaleString(
						ResManager.loadKDString("计划产量归集", "ScaAutoExecOperEditPlugin_3", "macc-sca-form")),
				"cad_plannedoutputbill");
		ComboItem item4 = new ComboItem(
				new LocaleString(ResManager.loadKDString("完工产量归集", "ScaAutoExecOperEditPlugin_4", "macc-sca-form")),
				"cad_factnedoutputbill");
		ComboItem item5 = new ComboItem(
				new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecOperEditPlugin_5", "macc-sca-form")),
				"sca_matusecollect");
		ComboItem item6 = new ComboItem(
				new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecOperEditPlugin_6", "macc-sca-form")),
				"sca_mfgfeebill");

		ComboItem item7 = new ComboItem(
				new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecOperEditPlugin_7", "macc-sca-form")),
				"sca_matalloc");

		ComboItem item8 = new ComboItem(
				new LocaleString(ResManager.loadKDString("制造费用分配", "ScaAutoExecOperEditPlugin_8", "macc-sca-form")),
				"sca_mfgfeealloc");

		// The list order is the order the business options appear in the combo.
		List<ComboItem> items = Arrays.asList(item1, item2, item3, item4, item5, item6, item7, item8);
		bussinessObjs.setComboItems(items);
	}

	/**
	 * 根据业务对象选择的值来动态设置操作下的可选项
	 */
	private void setOperItems(String business) {
		ComboEdit operEdit = (ComboEdit) this.getControl("oper");
		List<ComboItem> items = new ArrayList<>(16);
		// A null business or a key not listed here leaves the operation
		// combo with no items.
		switch (business == null ? "" : business) {
		case "cad_costobject": {
			ComboItem item = new ComboItem(new LocaleString(
					ResManager.loadKDString("按规则生成", "ScaAutoExecOperEditPlugin_9", "macc-sca-form")), "newbyrule");
			items.add(item);
			break;
		}
		case "sca_resourceuse": {
			ComboItem item = new ComboItem(
					new LocaleString(
							ResManager.loadKDString("从工序汇报引入", "ScaAutoExecOperEditPlugin_10", "macc-sca-form")),
					"importfromworkreport");
			items.add(item);
			break;
		}
		case "cad_plannedoutputbill":{
			ComboItem item = new ComboItem(
					new LocaleString(ResManager.loadKDString("从生产工单引入", "ScaAutoExecOperEditPlugin_11", "macc-sca-form")),
					"manufacturebillimport");
			items.add(item);
			break;
		}
		// The three collection bills share a single operation, "sysimport".
		case "cad_factnedoutputbill":
		case "sca_matusecollect":
		case "sca_mfgfeebill": {
			ComboItem item = new ComboItem(
					new LocaleString(ResManager.loadKDString("从内部系统引入", "ScaAutoExecOperEditPlugin_12", "macc-sca-form")),
					"sysimport");
			items.add(item);
			break;
		}
		// This is the only business with two operations. Its "分配" option uses the key
		// "bar_allocate", while sca_mfgfeealloc uses "alloc" for the same label.
		case "sca_matalloc": {
			ComboItem item1 = new ComboItem(
					new LocaleString(ResManager.loadKDString("引入方案", "ScaAutoExecOperEditPlugin_13", "macc-sca-form")),
					"importcollc");
			ComboItem item2 = new ComboItem(
					new LocaleString(ResManager.loadKDString("分配", "ScaAutoExecOperEditPlugin_14", "macc-sca-form")),
					"bar_allocate");
			items.add(item1);
			items.add(item2);
			break;
		}
		case "sca_mfgfeealloc": {
			ComboItem item = new ComboItem(
					new LocaleString(ResManager.loadKDString("分配", "ScaAutoExecOperEditPlugin_14", "macc-sca-form")),
					"alloc");
			items.add(item);
			break;
		}
		default:
			break;

		}
		// The whole item list is replaced, so an unknown business leaves the combo empty.
		operEdit.setComboItems(items);
	}
}
