/*
 * Runs the automatic manufacturing-fee import step of an auto-execution scheme for each
 * organisation and cost account pair in the scheme. execute first checks that the pair list is not
 * empty and that the executor has the required permission. It then groups cost accounts by
 * organisation and, under a distributed lock for each pair, calls the remote importMfgBills
 * service and totals the imported counts. For the eca app it first builds, through getParamData,
 * getOriginalData and getRowMeta, one dataset that joins each cost account with its current
 * period; getCurParamRow searches it for each pair, and execute closes it before returning true,
 * or false after a failed import. Users linked to each pair get a message, and the run ends with
 * one scheme log entry.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 制造费用归集
 *
 *
 */
public class MfgFeeOperExecutor implements Executor {

	private Log logger = LogFactory.getLog(MfgFeeOperExecutor.class);

	/**
	 * Entity that the permission check and every scheme log entry in execute are recorded against.
	 */
	private String entityName;

	/**
	 * Operation key; only the import operation for the eca app calls the import service, and the
	 * key also chooses the wording of the final log entry.
	 */
	private String operKey;

	public MfgFeeOperExecutor(String entityName, String operKey) {
		this.entityName = entityName;
		this.operKey = operKey;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		// Each array holds the organisation id at index 0 and the cost account id at index 1; with
		// no pairs there is nothing to run, so the scheme is logged as failed.
		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, FAIL);
			return false;
		}

		boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(),
				entityName, "80513208000000ac");
		if(!hasPerm){
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, NO_PERM);
			return false;
		}

		int sum = 0;
		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
		// Column 0 yields the organisations and column 1 the cost accounts, and the helper below
		// regroups them into a map per organisation for the scheme's app.
		List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
		List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
		// Built once for the whole run and read only for eca imports; for other apps it stays
		// null.
		DataSet paramDataSet = null;
		if("eca".equals(autoExecSchemeDTO.getAppnum())){
			paramDataSet =  getParamData(orgCostAccountUserList);
		}
		Map<Long, List<Long>>  orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
		for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
			List<Long> costAccounts = orgCostAccount.getValue();
			if(CollectionUtils.isEmpty(costAccounts)){
				continue;
			}

			// Currencies of all of this organisation's cost accounts, later put into every import
			// call's parameter map under the key currency plus the account id.
			DynamicObjectCollection costAccountCollec = QueryServiceHelper.query("cal_bd_costaccount", "id, calpolicy.currency AS currency", new QFilter[]{new QFilter("id", "in", costAccounts)});
			// Cost centres the current user may see under the data rule for the manufacturing-fee
			// bill in this organisation; the same set is passed for every cost account of the org.
			Set<Long> costCenterIdList = ImportServiceHelper.getDyDataRuleCostCenter(Long.parseLong(RequestContext.get().getUserId()),
					autoExecSchemeDTO.getAppnum(), "cad_mfgfeebill","4730fc9f000003ae", Collections.singletonList(orgCostAccount.getKey()));
			for (Long costAccount : costAccounts) {
				List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
				Integer sucQty = 0;
				// One lock per org and cost account keeps two runs from importing the same pair at
				// once; a pair that is already locked is skipped with no import, no sub detail and
				// no message.
				String lockId = "MfgFeeOperExecutor" + orgCostAccount.getKey() + costAccount;
				DLock lock = DLock.create(lockId,
						ResManager.loadKDString("自动执行-制造费用归集锁", "MfgFeeOperExecutor_0", "macc-sca-form"));
				try {
					boolean isLocked = lock.tryLock();
					if (!isLocked) {
						continue;
					}

					// The import service is called only for the eca app with the import operation;
					// in every other case the pair still gets a success message with a count of 0.
					if ("eca".equals(autoExecSchemeDTO.getAppnum()) && EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)){
						try {
							// The matching joined account row; its currentperiod may be null when
							// the left join found no system-control entry.
							Row row = getCurParamRow(paramDataSet, orgCostAccount.getKey(), costAccount);
							if(row != null) {
								List<Long> importCostCenterIds = new ArrayList<>();
								// Copies the cost-centre ids into a list through their string
								// form.
								costCenterIdList.forEach(p -> importCostCenterIds.add(Long.valueOf(Long.parseLong(p.toString()))));
								Map<String, Object> paramMap = new HashMap<>(16);
								// For cost account 10 in the eca app the map holds "10" mapped to
								// its current period, "manuorg" mapped to 0, "appnum" mapped to
								// "eca", and one currency entry for each account of the org.
								paramMap.put(row.getString("costaccount"), row.getLong("currentperiod"));
								paramMap.put("manuorg", 0L);
								paramMap.put("appnum", autoExecSchemeDTO.getAppnum());
								for (DynamicObject account : costAccountCollec) {
									paramMap.put("currency"+account.getString("id"), account.get("currency"));
								}

								Map<String, String> resultInfo = executeInvoke(orgCostAccount.getKey(), costAccount, importCostCenterIds, paramMap);
								// A missing successQty counts as 0; the count is added to the run
								// total, kept for this pair's message and recorded as a sub detail
								// for the org and cost account.
								Integer successQty = resultInfo.get("successQty") != null ? Integer.valueOf(resultInfo.get("successQty")) : 0;
								sum = sum + successQty;
								sucQty = successQty;
								schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
							} else {
								// no parameter row for this org and cost account: skip without message
								continue;
							}
						}catch (Exception e){
							// Any import failure ends the whole run: it writes a per-org entry
							// with no result value, closes the shared dataset and returns false,
							// while the finally block still releases the lock and no final log
							// entry is written.
							String orgName = ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey());
							String detail = String.format(ResManager.loadKDString("核算组织【%s】引入数据失败。", "MfgFeeOperExecutor_1", "macc-sca-form"), orgName);
							ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
							logger.error(e);
							if (paramDataSet != null) {
								paramDataSet.close();
							}
							return false;
						}
					}
					} catch (Exception e) {
						// Errors outside the import block, such as from tryLock, are only logged,
						// and the pair still gets its message below.
						logger.error(e);
					}finally {
					if (lock != null) {
						lock.close();
					}
				}

				// Sent after the lock is released; sucQty stays 0 unless an import ran for this
				// pair.
				if(!userIds.isEmpty()) {
					SendMessageHelper.sendMCMessage(userIds,
							String.format(ResManager.loadKDString("制造费用归集执行成功，数据%s条。", "MfgFeeOperExecutor_2", "macc-sca-form"), sucQty));
				}
			}
		}
		// Reached only when no import failed: an import run logs the total count with the per-pair
		// sub details, and any other operation logs a plain success.
		if(EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
					String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
		}else{
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey, SUCCESS);
		}

		if (paramDataSet != null) {
			paramDataSet.close();
		}
		return true;
	}

	/**
	 * Calls the importMfgBills service of the cad app with the org, cost account, cost centres and
	 * parameters, and returns its result map unchanged; the caller reads only successQty.
	 */
	private Map<String, String> executeInvoke(Long key, Long costAccount, List<Long> importCostCenterIds,Map<String, Object> paramMap){
		Map<String, String> resultInfo = (Map<String, String>)DispatchServiceHelper
				.invokeBizService("macc", "cad", "mfgFeeService", "importMfgBills",
						new Object[] { key, costAccount, importCostCenterIds, paramMap });
		return resultInfo;
	}

	/**
	 * Linear search for the first row whose org and costaccount both match, returning null when
	 * the dataset is null or empty or nothing matches; it walks a copy and closes that copy, not
	 * the shared dataset.
	 */
	private Row getCurParamRow(DataSet paramDataSet, Long orgId, Long costAccountId){
		if(paramDataSet == null || paramDataSet.isEmpty()){
			return null;
		}

		DataSet newDataSet = paramDataSet.copy();
		try {
			Iterator iterator = newDataSet.iterator();

			Row row;
			do {
				if (!iterator.hasNext()) {
					return null;
				}

				row = (Row)iterator.next();
			} while(!orgId.equals(row.getLong("org")) || !costAccountId.equals(row.getLong("costaccount")));

			return row;
		} finally {
			newDataSet.close();
		}
	}

	/**
	 * Builds the per-pair parameters from two filters, each an or of one condition per pair, and
	 * then left-joins them so that every matching cost account keeps its row even without a
	 * current period.
	 */
	private DataSet getParamData(List<Long[]> orgCostAccountUserList){
		DataSet originalDataSet = getOriginalData(orgCostAccountUserList);

		QFilter accountFilter = null;
		QFilter sysCtrlFilter = null;
		// For pairs (1,10) and (2,20) the account filter becomes calorg=1 and id=10, or-ed with
		// calorg=2 and id=20; the system-control filter uses org and entry.costaccount in the same
		// way.
		for(Row row : originalDataSet) {
			QFilter tempFilter1 = new QFilter("calorg", "=", row.getLong("orgid"));
			tempFilter1.and("id", "=", row.getLong("costaccountid"));
			if(accountFilter == null){
				accountFilter = tempFilter1;
			}else{
				accountFilter.or(tempFilter1);
			}

			QFilter tempFilter2 = new QFilter("org", "=", row.getLong("orgid"));
			tempFilter2.and("entry.costaccount", "=", row.getLong("costaccountid"));
			if(sysCtrlFilter == null){
				sysCtrlFilter = tempFilter2;
			}else{
				sysCtrlFilter.or(tempFilter2);
			}
		}
		originalDataSet.close();

		// The aliases rename id to costaccount and calorg to org, so both datasets share the join
		// keys org and costaccount.
		String selectFields = "id costaccount,number,calorg org,calpolicy.currency currency,calpolicy.currency.amtprecision amtprecision";
		DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".accountDataSet","cal_bd_costaccount", selectFields,
				new QFilter[]{accountFilter},null);

		selectFields = "org,entry.costaccount costaccount,entry.currentperiod currentperiod";
		DataSet sysCtrlDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".sysCtrlDataSet","cal_sysctrlentity",  selectFields,
				new QFilter[]{sysCtrlFilter},null);

		// The result keeps all account fields plus currentperiod, which is null for accounts with
		// no system-control entry.
		return accountDataSet.leftJoin(sysCtrlDataSet).on("org","org")
				.on("costaccount","costaccount")
				.select(accountDataSet.getRowMeta().getFieldNames(),new String[]{"currentperiod"}).finish();
	}


	/**
	 * Turns the first two values of each array into an in-memory dataset of orgid and
	 * costaccountid; further entries are ignored, and an array shorter than two makes arraycopy
	 * throw. Returns null for an empty list, which execute rules out beforehand.
	 */
	private DataSet getOriginalData(List<Long[]> orgCostAccountUserList) {
		RowMeta rowMeta = getRowMeta();
		List<Object[]> dataList = new ArrayList(10);
		Field[] fields = rowMeta.getFields();
		for(Long[] orgCostAccountUser : orgCostAccountUserList){
			Object[] rowData = new Object[fields.length];
			System.arraycopy(orgCostAccountUser, 0, rowData, 0, fields.length);
			dataList.add(rowData);
		}

		if(dataList.isEmpty()){
			return null;
		}

		return Algo.create("macc.sca.business.MatAllocOperExecutor").createDataSet(dataList.iterator(), rowMeta);
	}

	private RowMeta getRowMeta(){
		Field[] fields = new Field[] { new Field("orgid", DataType.LongType), new Field("costaccountid", DataType.LongType)};
		return new RowMeta(fields);
	}
}
