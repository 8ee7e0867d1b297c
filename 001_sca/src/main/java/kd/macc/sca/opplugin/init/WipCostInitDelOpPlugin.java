package kd.macc.sca.opplugin.init;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * @Description 在产品成本初始化标准成本删除
 *
 */
public class WipCostInitDelOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		final List<String> fieldKeys = e.getFieldKeys();
		// Loaded so the validator can read costaccount from each entity.
		fieldKeys.add("costaccount");
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {

			@Override
			public void validate() {
				checkCostAccount();
			}

			/**
			 * 校验成本账簿是否结束初始化
			 *
			 */
			private void checkCostAccount() {
				// Keyed by cost account id, so when entities share a cost account, errors go to
				// the last one.
				Map<Long, ExtendedDataEntity> costAccountMap = new HashMap<>();
				// Ends up as the org of the last entity that has a cost account, and the query
				// filters on that single org.
				Long orgId = 0L;
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject entity = dataEntity.getDataEntity();
					DynamicObject costaccount = entity.getDynamicObject("costaccount");
					if (!CadEmptyUtils.isEmpty(costaccount)) {
						costAccountMap.put(costaccount.getLong("id"), dataEntity);
						orgId = entity.getLong("org.id");
					}
				}

				String fields = "entryentity.isenabled AS isenabled,entryentity.isinit AS isinit,"
						+ "entryentity.costaccount AS costaccount";
				QFilter orgQF = new QFilter("org", "=", orgId);
				QFilter costaccountQF = new QFilter("entryentity.costaccount", "in", costAccountMap.keySet());
				QFilter[] qf = new QFilter[] { orgQF, costaccountQF };
				// Returns one row per entryentity line matching the org and cost accounts.
				DynamicObjectCollection stdCosts = QueryServiceHelper.query("sca_startstdcost", fields, qf);
				for (DynamicObject stdCost : stdCosts) {
					// An error is added for every row with isinit true, so one entity can get
					// several identical messages.
					if (stdCost.getBoolean("isinit")) {
						// 只要有一个期间结束了初始化，就不允许删除标准成本
						this.addErrorMessage(costAccountMap.get(stdCost.getLong("costaccount")),
								ResManager.loadKDString("删除失败。成本账簿已经结束初始化。", "WipCostInitDelOpPlugin_0",
										"macc-sca-formplugin"));
					}
				}
			}
		});

		super.onAddValidators(e);
	}

}
