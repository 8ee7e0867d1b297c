/*
 * Backs a popup form where the user picks a query period and a period for writing the adjustment
 * document, and hands both back to the form that opened it. The opener supplies two custom
 * parameters: a period type, used to filter both period pickers, and a cost account id. On
 * confirm, both fields must be filled, and the write period must not precede that account's
 * current period. When the checks pass, the selected periods' primary keys go back to the parent
 * and the popup closes.
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 调整单相关信息录入-参数设置回写插件
 */
public class AbsorbCostAdjustConditonPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Both period fields register this plugin as their F7 listener, so beforeF7Select can filter
	 * either lookup.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 查询期间
		BasedataEdit queryPeriodEdit = getView().getControl("queryperiod");
		queryPeriodEdit.addBeforeF7SelectListener(this);
		// 调整单写入期间
		BasedataEdit periodEdit = getView().getControl("period");
		periodEdit.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		// 确认按钮点击之前判断
		String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
		// Only the confirm operation is checked here; any other operation passes through
		// unchanged.
		if (operateKey.equals("confirm")) {
			DynamicObject period = (DynamicObject) this.getModel().getValue("period");
			DynamicObject queryPeriod = (DynamicObject) this.getModel().getValue("queryperiod");
			if (queryPeriod != null && period != null) {
				if (!checkPeriodValid()) {
					// 当前期间晚于设置期间
					this.getView().showTipNotification(ResManager.loadKDString("调整单写入期间不能小于当前期间，请重新选择",
							"AbsorbCostAdjustConditonPlugin_1", "macc-sca-form"));
					// Cancelling the operation keeps the popup open so the user can choose another
					// period.
					event.setCancel(true);
					return;
				} else {
					// 设置期间不早于当前期间
					// 回写数据给到父页面
					setReturnDataToParent();
				}
			} else {
				// 提示必录字段为空
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写必录字段", "AbsorbCostAdjustConditonPlugin_0", "macc-sca-form"));
				event.setCancel(true);
				return;
			}
		}
	}

	private boolean checkPeriodValid() {
		// 选择期间不早于当前期间时有效
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		// The costAccoutId custom parameter must be present and numeric, or toString or parseLong
		// throws.
		DynamicObject currPeriod = PeriodHelper.getCurrentPeriod(
				Long.parseLong(getView().getFormShowParameter().getCustomParam("costAccoutId").toString()));
		if (PeriodHelper.compare2period(period, currPeriod) < 0) {
			return false;
		} else {
			return true;
		}
	}

	private void setReturnDataToParent() {
		// 获取当前页面数据，返回给到父页面存储
		DynamicObject queryPeriod = (DynamicObject) this.getModel().getValue("queryperiod");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		Map<String, Object> resMap = new HashMap<>(4);
		// Both values are non-null here because beforeDoOperation checked them before calling this
		// method.
		resMap.put("queryperiod", queryPeriod.getPkValue());
		resMap.put("period", period.getPkValue());
		getView().returnDataToParent(resMap);
		getView().close();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// 控制 查询期间和调整单写入期间的过滤条件
		String name = event.getProperty().getName();
		switch (name) {
		case "queryperiod":
		case "period":
			String periodType = (String) getView().getFormShowParameter().getCustomParam("periodtype");
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			// The periodtype custom parameter must be numeric text for Long.valueOf to parse it.
			filterParameter.getQFilters().add(new QFilter("periodtype", "=", Long.valueOf(periodType)));
			break;
		}
	}
}
