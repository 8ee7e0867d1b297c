/*
 * Blocks deleting standard-cost initialization records whose cost account has already finished
 * initialization. The inline validator groups entities by cost account id and collects their org
 * ids. It then queries sca_startstdcost entry lines for those orgs and cost accounts. Every entity
 * whose cost account and org match a line flagged isinit gets an error. Entities without a cost
 * account are never checked.
 */
package kd.macc.sca.opplugin.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
		// costaccount is loaded here because the validator reads it from each entity.
		final List<String> fieldKeys = e.getFieldKeys();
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
				// Keyed by cost account id, each holding every entity on that cost account.
				Map<Long, List<ExtendedDataEntity>> costAccountMap = new HashMap<>();
				// Orgs of all entities that have a cost account; the query filters on them.
				Set<Long> orgIds = new HashSet<>();
				// Several entities may share one cost account, so the map keeps a list for each
				// id.
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject entity = dataEntity.getDataEntity();
					DynamicObject costaccount = entity.getDynamicObject("costaccount");
					if (!CadEmptyUtils.isEmpty(costaccount)) {
						costAccountMap.computeIfAbsent(costaccount.getLong("id"), k -> new ArrayList<>()).add(dataEntity);
						orgIds.add(entity.getLong("org.id"));
					}
				}

				String fields = "entryentity.isenabled AS isenabled,entryentity.isinit AS isinit,"
						+ "entryentity.costaccount AS costaccount,org";
				// The org and cost account filters are applied independently, so a returned line
				// can pair a cost account with the org of a different entity; the org comparison
				// in the loop sorts this out.
				QFilter orgQF = new QFilter("org", "in", orgIds);
				QFilter costaccountQF = new QFilter("entryentity.costaccount", "in", costAccountMap.keySet());
				QFilter[] qf = new QFilter[] { orgQF, costaccountQF };
				// Returns one row per entryentity line matching the orgs and cost accounts.
				DynamicObjectCollection stdCosts = QueryServiceHelper.query("sca_startstdcost", fields, qf);
				for (DynamicObject stdCost : stdCosts) {
					if (stdCost.getBoolean("isinit")) {
						// 只要有一个期间结束了初始化，就不允许删除标准成本
						for (ExtendedDataEntity dataEntity : costAccountMap.get(stdCost.getLong("costaccount"))) {
							// Example: entities X (org 1, account 5) and Y (org 2, account 5) with
							// an isinit line for org 2, account 5 flag only Y. An entity matched
							// by several isinit lines gets the message once per line.
							if (dataEntity.getDataEntity().getLong("org.id") == stdCost.getLong("org")) {
								this.addErrorMessage(dataEntity,
										ResManager.loadKDString("删除失败。成本账簿已经结束初始化。", "WipCostInitDelOpPlugin_0",
												"macc-sca-formplugin"));
							}
						}
					}
				}
			}
		});

		super.onAddValidators(e);
	}

}
