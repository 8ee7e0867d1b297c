/*
 * Guards deletion of material consumption allocation records. It loads the allocation status, cost
 * account and period, then rejects any record whose period is not its cost account's current
 * period or whose allocation is confirmed. Inside the transaction it writes cost change records
 * for the ids being deleted before the default transaction handling runs.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.common.enums.ScaAllocEnum;

public class MatAllocateDelOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("allocstatus");
		fieldKeys.add("costaccount");
		fieldKeys.add("period");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {

			@Override
			public void validate() {

				ExtendedDataEntity[] dataEntities = this.getDataEntities();

				for (ExtendedDataEntity dataEntity : dataEntities) {

					// Both checks run for each record, so one record can get two errors.
					this.isCurPeriod(dataEntity);
					// 已确认分配结果的数据不能操作。
					this.checkAllocStatus(dataEntity);
				}
			}

			// 数据的期间要和成本账簿当前期间一致才可以操作。
			private void isCurPeriod(ExtendedDataEntity dataEntity) {
				DynamicObject item = dataEntity.getDataEntity();
				DynamicObject costaccount = item.getDynamicObject("costaccount");
				DynamicObject period = item.getDynamicObject("period");
				// When the cost account has no current period, the id stays 0, and any record with
				// a nonzero period id is rejected.
				Long curPeriodId = 0L;
				DynamicObject dyn = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
				if (dyn != null) {
					curPeriodId = dyn.getLong("id");
				}
				// The long on the left unboxes the Long, so this compares numbers and not
				// references.
				if (period.getLong("id") != curPeriodId) {

					String tip = ResManager.loadKDString("删除失败。不允许对以前期间的数据进行操作", "MatAllocateDelOpPlugin_0",
							"macc-sca-form", new Object[0]);

					addErrorMessage(dataEntity, ResManager.loadKDString(tip, "MatAllocateDelOpPlugin_1",
							"MatAllocateDelOpPlugin_1", new Object[0]));
				}
			}

			// 已确认分配的不可删除。
			private void checkAllocStatus(ExtendedDataEntity dataEntity) {

				String allocStatus = dataEntity.getDataEntity().getString("allocstatus");
				if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(allocStatus)) {

					addErrorMessage(dataEntity, ResManager.loadKDString("不能删除。当前材料耗用记录已经确认分配结果。",
							"MatAllocateDelOpPlugin_2", "macc-sca-form", new Object[0]));
				}
			}

		});

		super.onAddValidators(e);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		// 为删除的单据写入异动记录。
		DynamicObject[] dataEntities = e.getDataEntities();
		// A set keeps each id once even if an entity repeats.
		Set<Long> allocBills = new HashSet<>(16);
		for (DynamicObject dataEntity : dataEntities) {
			allocBills.add(dataEntity.getLong("id"));
		}

		// Called before super, so the change records are written at the start of the transaction,
		// ahead of the default handling.
		CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBills);

		super.beginOperationTransaction(e);
	}

}
