/*
 * Form plugin for a period-end work-in-process cost calculation wizard. The user picks an
 * accounting org, cost account, cost centers, manufacturing orgs and period, and each lookup is
 * filtered by the values already chosen. Any change to these rebuilds an entry grid of planned,
 * completed and in-process quantities from planned-output and completed-output bills. The toolbar
 * either opens a validity-check task form or, after validation, a closed-period check and a mutex
 * lock, starts a background calculation task with serialized arguments. The user's last org, cost
 * center and manufacturing org choices are saved per user and restored when the form binds data.
 */
package kd.macc.sca.formplugin.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CadUserDataRecordHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.WipCalcCheck;
import kd.macc.sca.algox.utils.CheckHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.enums.ScaCheckerWayEnum;

import net.sf.json.JSONObject;

public class WipCalWizards extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(WipCalWizards.class);

	/**
	 * Permission item passed to the org, manufacturing-org and permission helpers for the
	 * start-calculation action; the check action uses a different item in beforeItemClick.
	 */
	private static final String CALC_PERM = "4730fc9f000025ae";

	/**
	 * Name of the form's data entity, passed to the org and production-org permission helpers as
	 * the business object whose permissions are checked.
	 */
	protected String getBillEntityId() {
		return getView().getModel().getDataEntityType().getName();
	}

	/**
	 * Besides toolbar clicks, each of the four pickers gets a before-F7 listener that adds
	 * QFilters to the list being opened; all but the org picker read the current org and cancel
	 * the lookup with a tip when it is empty.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");

		BasedataEdit accountOrg = this.getControl("org");
		accountOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			// Only orgs for which the user holds CALC_PERM on this form's entity and the current
			// app id are offered.
			filterParameter.getQFilters().add(new QFilter("id", "in",
					OrgHelper.getHasPermAccountOrgIdsByPermItem(getBillEntityId(),
							this.getView().getFormShowParameter().getAppId(), CALC_PERM)));
		});
		BasedataEdit costAccount = this.getControl("costaccount");
		costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> filters = filterParameter.getQFilters();
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			// Cost accounts depend on the org, so with no org the lookup is cancelled before any
			// filter is added.
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "WipCalWizards_0", "macc-sca-form", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// The cost account list is narrowed by the filter StartCostHelper builds from the org
			// id and the current app number.
			filters.add(StartCostHelper.getEnableEndInitQfilterByOrg((Long) org.getPkValue(),
					AppIdHelper.getCurAppNum(this.getView())));
		});
		BasedataEdit center = this.getControl("costcenter");
		center.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> qList = filterParameter.getQFilters();
			// This fixed filter on orgduty.number applies even when no org is chosen, though the
			// lookup is then cancelled anyway.
			qList.add(new QFilter("orgduty.number", "=", "4"));
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org != null) {
				// Master ids of the manufacturing orgs already selected; an empty selection passes
				// an empty list to the cost center helper.
				List<Long> manuOrgList = new ArrayList<>(getManuorgSet());
				QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(org.getLong("id"), manuOrgList,
						((FormShowParameter) this.getView().getFormShowParameter()).getAppId());
				qList.add(costCenterIdFilter);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择核算组织", "WipCalWizards_1", "macc-sca-form", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			}
		});
		BasedataEdit manuOrg = this.getControl("manuorg");
		manuOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> qList = filterParameter.getQFilters();
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			List<Long> manuIdList = Lists.newArrayList();
			if (org != null) {
				// The choices are the production orgs under this accounting org that the user may
				// use with CALC_PERM; buildCheckParam calls the same helper for its manuorglist.
				manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(org.getLong("id")),
						getBillEntityId(), CALC_PERM, AppIdHelper.getCurAppNumAndDefaultSca(getView()));
				qList.add(new QFilter("id", "in", manuIdList));
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "WipCalWizards_0", "macc-sca-form", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			}
		});
	}

	/**
	 * Runs before itemClick; cancelling the event here stops the click handler, so check and
	 * calculation never run without an org and the matching permission.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case "check":
			this.isHasPermission(evt, "0K6+MBJCKDS2");
			break;
		case "startcalc":
			this.isHasPermission(evt, CALC_PERM);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the multi-select "manuorg" field: each row holds the chosen org in "fbasedataid", and
	 * its masterid is collected. Returns an empty set, never null, when nothing is selected, and
	 * the set drops duplicates.
	 */
	private Set<Long> getManuorgSet() {
		Set<Long> manuorgSet = new HashSet<>(16);
		DynamicObjectCollection manuorgs = getModel().getDataEntity().getDynamicObjectCollection("manuorg");
		if (manuorgs == null) {
			return manuorgSet;
		}
		for (DynamicObject row : manuorgs) {
			DynamicObject manuOrgDyn = row.getDynamicObject("fbasedataid");
			manuorgSet.add(manuOrgDyn.getLong("masterid"));
		}
		return manuorgSet;
	}

	/**
	 * Reached only for clicks that beforeItemClick did not cancel.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "check":
			this.doCheck();
			break;
		case "startcalc":
			this.calculate();
			break;
		default:
			break;
		}
	}

	/**
	 * Steps run in a fixed order: field validation, a closed-period check per selected
	 * manufacturing org, the mutex lock, then task start. The lock is taken only after every
	 * cheaper check has passed, so a rejected request never holds it.
	 */
	private void calculate() {
		if (!this.calcParamVilidator()) {
			return;
		}
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		String orgName = org.getLocaleString("name").getLocaleValue();
		DynamicObject acct = getModel().getDataEntity().getDynamicObject("costaccount");
		String costTypeId = CalcMutexHelper.getCostTypeIdBy(acct.getPkValue());
		Long acctId = acct != null ? acct.getLong("id") : 0L;
		Set<Long> manuorgSet = this.getManuorgSet();
		// With no manufacturing orgs selected the closed-period check is skipped entirely; the
		// first closed org found stops the calculation with an error.
		if (!CadEmptyUtils.isEmpty(manuorgSet)) {
			for (Long manuOrgId : manuorgSet) {
				if (CostCloseAccountHelper.checkIsCloseAccount(Long.valueOf(org.getLong("id")), manuOrgId, acctId,
						Long.valueOf(getModel().getDataEntity().getDynamicObject("period").getLong("id")))) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("当前期间已关账，不允许进行期末成本计算。",
									"WipCalWizards_2", "macc-sca-form", new Object[0]));
					return;
				}
			}
		}
		// The same multi-factory flag, account id and org set go to both checkMutexAndLock and
		// releaseMuteFromSet, so the release matches the lock taken.
		boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(acctId);
		try {
			// A non-empty return means the lock was not obtained; the string is a format pattern
			// whose placeholder is filled with the org name.
			String lockErrStr = CalcMutexHelper.checkMutexAndLock("pdend", enableMulFactory, acctId, manuorgSet);
			if (StringUtils.isNotEmpty(lockErrStr)) {
				this.getView().showErrorNotification(String.format(lockErrStr, orgName));
				return;
			}
			CalcDataArgs args = this.wrapCalcArgs();
			args.setCostTypeId(costTypeId);
			String calcParam = SerializationUtils.toJsonString(args);
			// The calculation arguments travel to the background task as a JSON string under
			// PDEND_TASKID.
			TaskHelper.startTask(this.getView(), this.getModel(), TaskHelper.PDEND_TASKID, calcParam, "1");
			// The user's selection is saved only once the task has started; saving failures are
			// swallowed inside saveUserSetting.
			this.saveUserSetting();
		} catch (Exception e) {
			// Any failure after the lock attempt, including task start, releases the lock before
			// being rethrown as a KDBizException carrying the original message; on success the
			// lock is not released in this method.
			CalcMutexHelper.releaseMuteFromSet("pdend", enableMulFactory, acctId, manuorgSet);
			logger.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Builds the task arguments from the form. Missing org, cost account or currency become 0L,
	 * and a missing period leaves period id and dates unset.
	 */
	private CalcDataArgs wrapCalcArgs() {
		CalcDataArgs args = new CalcDataArgs();
		args.setTime(System.currentTimeMillis());
		DynamicObject item = getModel().getDataEntity();
		args.setOrgId(Optional.ofNullable(item.getDynamicObject("org")).map(DataEntityBase::getPkValue).orElseGet(() -> 0L));
		args.setCostAcctId(Optional.ofNullable(item.getDynamicObject("costaccount")).map(DataEntityBase::getPkValue).orElseGet(() -> 0L));
		args.setCurrencyId(Optional.ofNullable(item.getDynamicObject("currency")).map(DataEntityBase::getPkValue).orElseGet(() -> 0L));
		DynamicObject period = item.getDynamicObject("period");
		if (period != null) {
			args.setPeriodId(period.getPkValue());
			args.setStartDate(period.getDate("begindate"));
			args.setEndDate(period.getDate("enddate"));
		}
		List<Long> ccList = new ArrayList<Long>(10);
		DynamicObjectCollection ccs = item.getDynamicObjectCollection("costcenter");
		if (!CadEmptyUtils.isEmpty(ccs)) {
			// s.get(1) reads the second property of each multi-select row, the selected cost
			// center, whose primary key is converted to Long through its string form.
			ccs.forEach(s -> ccList.add(Long.valueOf(String.valueOf(((DynamicObject) s.get(1)).getPkValue()))));
		}
		args.getCostCenterIds().addAll(ccList);
		Set<Long> manuorgSet = this.getManuorgSet();
		// An empty manufacturing-org selection is passed as null rather than as an empty set.
		args.setManuOrgIds(manuorgSet.isEmpty() ? null : manuorgSet);
		// Filled by getCostObjectId with a row count per cost center key while the cost object ids
		// are collected from getData(false).
		Map<String, Long> ccAndcoInfos = Maps.newHashMapWithExpectedSize(10);
		args.setCostObjects(this.getCostObjectId(ccAndcoInfos));
		args.setCcAndCoInfos(ccAndcoInfos);
		args.setCalcVersion((String) getModel().getValue("calcversion"));
		// Both calculation types are fixed values here and do not depend on the form.
		args.setMatCalType("1");
		args.setMfgCalType("2");
		return args;
	}

	/**
	 * Order matters: initOrg may set the org and cost account first, so initCalpolicy, setCurrency
	 * and setPeriod see them. loadUserSetting then restores saved cost centers and manufacturing
	 * orgs only when their org matches, and updateEntry builds the grid from the final values.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.initOrg();
		this.initCalpolicy();
		this.setCurrency();
		this.setPeriod();
		this.loadUserSetting();
		this.getView().updateView("costcenter");
		this.getView().updateView("manuorg");
		this.updateEntry();
		this.changManuorgStatus();
	}

	/**
	 * Each key field re-derives the fields that depend on it and then rebuilds the grid through
	 * updateEntry.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		switch (proName) {
		case "org":
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org != null) {
				this.setCostaccount(org.getLong("id"));
			}
			// Manufacturing orgs belong to the previous org, so they are cleared on every org
			// change, including when the org is cleared.
			getModel().setValue("manuorg", null);
			this.setCostCenterByOrg();
			this.setPeriod();
			this.initCalpolicy();
			this.updateEntry();
			this.changManuorgStatus();
			break;
		case "costaccount":
			this.setOrgByCostAccount();
			this.setCurrency();
			this.setPeriod();
			this.updateEntry();
			break;
		case "costcenter":
			// isOverMaxNum has already restored the old value, so the grid is left unchanged when
			// the limit is hit.
			if (this.isOverMaxNum(e)) {
				getView().showMessage(ResManager.loadKDString("多选框不能选择超过30个。", "WipCalWizards_3",
						"macc-sca-form", new Object[0]));
				break;
			}
			// Cost centers can be picked before an org; the org is then derived from the first
			// selected center.
			this.setOrgByCostCenter();
			this.updateEntry();
			break;
		case "manuorg":
			this.updateEntry();
			break;
		default:
			break;
		}
	}

	/**
	 * For a multi-factory org the manufacturing-org field becomes required and visible; otherwise
	 * it is cleared, made optional and hidden. With no org nothing changes.
	 */
	private void initCalpolicy() {
		DynamicObject dyo = (DynamicObject) getModel().getValue("org");
		if (dyo != null) {
			BasedataEdit manuorgEdit = this.getControl("manuorg");
			if (OrgHelper.isOrgEnableMultiFactory(dyo.getLong("id"))) {
				manuorgEdit.setMustInput(true);
				getView().setVisible(true, new String[] { "manuorg" });
			} else {
				manuorgEdit.setMustInput(false);
				this.getModel().setValue("manuorg", null);
				getView().setVisible(false, new String[] { "manuorg" });
			}
		}
	}

	/**
	 * Only the first change-set entry is checked. A new value of 31 or more rows is reverted to
	 * the old value and reported as true; exactly 30 is allowed.
	 */
	private boolean isOverMaxNum(PropertyChangedArgs e) {
		if (e.getChangeSet() != null && e.getChangeSet()[0] != null) {
			DynamicObjectCollection dyColl = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
			if (dyColl != null && dyColl.size() > 30) {
				this.getView().getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
				return true;
			}
		}
		return false;
	}

	/**
	 * Defaults the org to the request context's org when the form has none and checkOrgFunction
	 * confirms function "10" for it, then derives the cost account from that org.
	 */
	private void initOrg() {
		final DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			return;
		}
		final Long currAcctOrg = RequestContext.get().getOrgId();
		boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
		if (isAccounting) {
			getModel().setValue("org", currAcctOrg);
			getView().updateView("org");
			this.setCostaccount(currAcctOrg);
		}
	}

	/**
	 * Collects master ids of the selected cost centers for the saved user setting.
	 */
	private List<Long> getCostCenterIds(DynamicObjectCollection costcenters) {
		List<Long> costCenterIds = new ArrayList<Long>();
		for (DynamicObject row : costcenters) {
			DynamicObject costcenter = row.getDynamicObject("fbasedataid");
			costCenterIds.add(Long.valueOf(costcenter.getLong("masterid")));
		}
		return costCenterIds;
	}

	/**
	 * Keeps one cad_userdatarecord per user whose conditionforend field holds JSON of the org,
	 * cost center ids and manufacturing org ids. An existing record is updated, otherwise a new
	 * one is created. Called from calculate after validation, so the org is set here.
	 */
	private void saveUserSetting() {
		try {
			QFilter[] filters = new QFilter[] { new QFilter("user", "=", RequestContext.get().getCurrUserId()) };
			DynamicObject idInfo = QueryServiceHelper.queryOne("cad_userdatarecord", "id", filters);
			final Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
			DynamicObjectCollection costcenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");
			List<Long> costCenterIds = this.getCostCenterIds(costcenters);
			Set<Long> manuorgSet = this.getManuorgSet();
			Map<String, Object> saveMap = CadUserDataRecordHelper.toMap(orgId, costCenterIds,
					new ArrayList<Long>(manuorgSet));
			final String saveJson = CadUserDataRecordHelper.toJSONString(saveMap);
			if (idInfo == null) {
				final DynamicObject userDataRecord = BusinessDataServiceHelper.newDynamicObject("cad_userdatarecord");
				userDataRecord.set("modifytime", new Date());
				userDataRecord.set("user", RequestContext.get().getUserId());
				userDataRecord.set("conditionforend", saveJson);
				SaveServiceHelper.save(new DynamicObject[] { userDataRecord });
				return;
			}
			final DynamicObject userDataRecord = BusinessDataServiceHelper
					.loadSingle(Long.valueOf(idInfo.getLong("id")), "cad_userdatarecord");
			userDataRecord.set("conditionforend", saveJson);
			SaveServiceHelper.update(userDataRecord);
		} catch (Exception e) {
			logger.error("用户数据记录保存失败。", e);
		}
	}

	/**
	 * Opens cad_checktasksetting in a new main tab, passing the same JSON as both checkParam and
	 * calcParam, with the check mode set to check-only.
	 */
	private void doCheck() {
		if (!this.checkParamVilidator()) {
			return;
		}
		final String checkParam = this.buildCheckParam(ScaCheckerWayEnum.CHECKERWAY_ONlY);
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("cad_checktasksetting");
		lsp.setCustomParam("checkParam", (Object) checkParam);
		lsp.setCustomParam("checktype", (Object) 1);
		lsp.setCustomParam("calcParam", (Object) checkParam);
		lsp.setCustomParam("calType", (Object) "sca_wipcalwizards");
		lsp.setCaption(ResManager.loadKDString("期末成本计算合法性检查", "WipCalWizards_4", "macc-sca-form", new Object[0]));
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		lsp.setShowTitle(false);
		this.getView().showForm(lsp);
	}

	private boolean checkParamVilidator() {
		String operName = ResManager.loadKDString("合法性检查失败", "WipCalWizards_5", "macc-sca-form", new Object[0]);
		return this.conditionVilidator(operName);
	}

	private boolean calcParamVilidator() {
		String operName = ResManager.loadKDString("计算失败", "WipCalWizards_6", "macc-sca-form", new Object[0]);
		return this.conditionVilidator(operName);
	}

	/**
	 * Checks run in order: org, cost account, finished initialization of the account for this app,
	 * and period. Each failure shows the operName-prefixed message and returns false. Both the
	 * check and calculate actions share this gate.
	 */
	private boolean conditionVilidator(String operName) {
		final DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView()
					.showErrorNotification(
							String.format(ResManager.loadKDString("%s，核算组织为空。", "WipCalWizards_7",
									"macc-sca-form", new Object[0]), operName));
			return false;
		}
		final DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
		if (costAccount == null) {
			this.getView()
					.showErrorNotification(
							String.format(ResManager.loadKDString("%s，成本账簿为空。", "WipCalWizards_8",
									"macc-sca-form", new Object[0]), operName));
			return false;
		}
		boolean isInit = StartCostHelper.isInit((Long) costAccount.getPkValue(),
				((FormShowParameter) this.getView().getFormShowParameter()).getAppId());
		if (!isInit) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("%s，账簿未结束初始化。", "WipCalWizards_9", "macc-sca-form",
							new Object[0]), operName));
			return false;
		}
		final DynamicObject period = getModel().getDataEntity().getDynamicObject("period");
		if (period == null) {
			this.getView()
					.showErrorNotification(
							String.format(ResManager.loadKDString("%s，核算期间为空。", "WipCalWizards_10",
									"macc-sca-form", new Object[0]), operName));
			return false;
		}
		final QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
		final QFilter costaccountQF = new QFilter("entry.costaccount", "=", costAccount.getLong("id"));
		final DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
				"id, entry.currentperiod currentperiod", new QFilter[] { orgQF, costaccountQF });
		// If the system-control record has a different current period, the form switches to it and
		// rebuilds the grid but still returns false, so the user must review the new range and
		// click again. For example, chosen period 101 with current period 102 sets period to 102
		// and stops. With no system-control record the chosen period is accepted.
		if (sysCtrlEntity != null && sysCtrlEntity.getLong("currentperiod") != period.getLong("id")) {
			getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
			this.updateEntry();
			getView().showTipNotification(ResManager.loadKDString(
					"“核算期间”非“成本账薄”的当前期间，刷新成当期期间并确认计算范围后再点击计算。", "FinishCalWizardsEditPlugin_7",
					"macc-sca-form", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Restores the saved selection from conditionforend, but only when its orgId equals the org
	 * already on the form; empty id lists are ignored so current values are kept.
	 */
	private void loadUserSetting() {
		final String userId = RequestContext.get().getUserId();
		QFilter[] filters = { new QFilter("user", "=", Long.valueOf(userId)) };
		final DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "conditionforend",
				filters);
		if (userDataRecord == null) {
			return;
		}
		final String josnStr = userDataRecord.getString("conditionforend");
		if (StringUtils.isNotEmpty(josnStr)) {
			final Map<String, Object> map = CadUserDataRecordHelper.fromJSONString(josnStr);
			if (map.get("orgId") != null) {
				Long orgId = (Long) map.get("orgId");
				final DynamicObject orgDyo = (DynamicObject) getModel().getValue("org");
				if (orgDyo != null && orgDyo.getLong("id") == orgId.longValue()) {
					if (map.get("costCenterIds") != null) {
						List<Long> ids = (List<Long>) map.get("costCenterIds");
						if (ids.size() > 0) {
							getModel().setValue("costcenter", ids.toArray());
						}
					}
					if (map.get("manuOrgId") != null) {
						List<Long> ids = (List<Long>) map.get("manuOrgId");
						if (ids.size() > 0) {
							getModel().setValue("manuorg", ids.toArray());
						}
					}
				}
			}
		}
	}

	/**
	 * The currency is taken from the cost account's calc policy via a query on cal_bd_calpolicy;
	 * with no account or no policy the currency is left unchanged.
	 */
	private void setCurrency() {
		DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
		if (costaccount == null) {
			return;
		}
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if (calpolicy == null) {
			return;
		}
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });
		Long currency = result.getLong("currency");
		this.getModel().setValue("currency", currency);
		this.getView().updateView("currency");
	}

	/**
	 * Sets the period to the current period recorded in cal_sysctrlentity for this org and cost
	 * account; without both values, or without a record, the period is left unchanged.
	 */
	private void setPeriod() {
		DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		if (org == null || costaccount == null) {
			return;
		} else {
			QFilter qfOrg = new QFilter("org", "=", org.getLong("id"));
			QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costaccount.getLong("id"));
			DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
					"id,entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount });
			if (sysCtrlEntity != null) {
				this.getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
				this.getView().updateView("period");
			}
		}
	}

	/**
	 * When the org yields no cost account, period and currency are cleared too, since both are
	 * derived from the account.
	 */
	private void setCostaccount(long orgId) {
		Long costAccountId = this.getCostAccountByAccoutOrg(orgId);
		if (!CadEmptyUtils.isEmpty(costAccountId)) {
			getModel().setValue("costaccount", costAccountId);
			getView().updateView("costaccount");
		} else {
			getModel().setValue("costaccount", null);
			getModel().setValue("period", null);
			getModel().setValue("currency", null);
			getView().updateView("costaccount");
			getView().updateView("period");
			getView().updateView("currency");
		}
	}

	/**
	 * Reads sca_startstdcost entries that are enabled and initialized for the org and current app
	 * number. Exactly one entry gives its account. With several entries the first one flagged as
	 * main account wins, for example rows A (not main), B (main), C (main) give B. No main
	 * account, or no entries, gives null.
	 */
	private Long getCostAccountByAccoutOrg(Long accountOrgId) {
		QFilter calorg = new QFilter("org", "=", accountOrgId);
		QFilter appnum = new QFilter("appnum", "=", AppIdHelper.getCurAppNum(getView()));
		QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		isStartStdCostFilter.and("entryentity.isinit", "=", Boolean.TRUE);
		DynamicObjectCollection cal_bd_costaccounts = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
				new QFilter[] { calorg, isStartStdCostFilter, appnum });
		Long costaccountId = null;
		if (cal_bd_costaccounts.size() == 1) {
			costaccountId = ((DynamicObject) cal_bd_costaccounts.get(0)).getLong("costaccount");
		} else {
			if (cal_bd_costaccounts.size() > 1) {
				// 多个账簿时取主账簿，没有主账簿则返回空
				DynamicObject cal_bd_costaccount;
				Iterator iterator = cal_bd_costaccounts.iterator();
				// Advances until a main-account row is found; if the rows run out first,
				// costaccountId is still null and null is returned.
				do {
					if (!iterator.hasNext()) {
						return costaccountId;
					}
					cal_bd_costaccount = (DynamicObject) iterator.next();
				} while (!cal_bd_costaccount.getBoolean("ismainaccount"));
				costaccountId = cal_bd_costaccount.getLong("costaccount");
			}
		}
		return costaccountId;
	}

	/**
	 * Fills the org from the chosen cost account's calorg only when no org is set, so a
	 * user-chosen org is never overwritten.
	 */
	private void setOrgByCostAccount() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			return;
		}
		final DynamicObject account = (DynamicObject) getModel().getValue("costaccount");
		if (account == null) {
			return;
		}
		final DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(account.getPkValue(),
				"cal_bd_costaccount");
		getModel().setValue("org", costAccount != null ? Long.valueOf(costAccount.getLong("calorg.id")) : null);
	}

	/**
	 * Uses only the first selected cost center, loading bos_costcenter by its masterid and taking
	 * its accountorg.
	 */
	private void setOrgByCostCenter() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			return;
		}
		final DynamicObjectCollection costCenter = (DynamicObjectCollection) getModel().getValue("costcenter");
		if (costCenter.size() == 0) {
			return;
		}
		final DynamicObject firstCenter = ((DynamicObject) costCenter.get(0)).getDynamicObject("fbasedataid");
		final DynamicObject center = BusinessDataServiceHelper.loadSingle(Long.valueOf(firstCenter.getLong("masterid")),
				"bos_costcenter");
		getModel().setValue("org", center != null ? Long.valueOf(center.getLong("accountorg.id")) : null);
	}

	/**
	 * If any selected cost center's masterid is not among the ids of bos_costcenter records for
	 * the new org, the whole selection is cleared, not just the mismatched rows. With no cost
	 * centers selected the method returns before clearing manufacturing orgs.
	 */
	private void setCostCenterByOrg() {
		final DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			return;
		}
		DynamicObjectCollection center = (DynamicObjectCollection) getModel().getValue("costcenter");
		if (center.size() == 0) {
			return;
		}
		Set<Long> costCenterIds = new HashSet<>();
		final DynamicObjectCollection costCenter = QueryServiceHelper.query("bos_costcenter", "id",
				new QFilter[] { new QFilter("accountorg", "=", org.getPkValue()) });
		costCenter.forEach(p -> costCenterIds.add(p.getLong("id")));
		for (DynamicObject cen : center) {
			if (!costCenterIds.contains(cen.getDynamicObject("fbasedataid").getLong("masterid"))) {
				getModel().setValue("costcenter", null);
				break;
			}
		}
		getModel().setValue("manuorg", null);
	}

	/**
	 * @param isShow false：只获取计划产量数据，true：获取数据用于展示。
	 */
	private DataSet getData(final boolean isShow) {
		// Returns null when the org, a cost account with positive id, the manufacturing orgs of a
		// multi-factory org, or the period is missing; updateEntry then leaves the grid empty and
		// the cost object helpers return empty sets.
		final List<QFilter> planFilters = new ArrayList<>();
		final List<QFilter> factFilters = new ArrayList<>();
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			return null;
		}
		QFilter coFilter = new QFilter("bizstatus", "=", "B");
		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
		if (costAccount != null && costAccount.getLong("id") > 0) {
			QFilter costAccountFilter = new QFilter("costaccount", "=", costAccount == null ? 0 : costAccount.getLong("id"));
			// Cost objects recorded in cad_costobjectaccount with bizstatus "B" for this account;
			// later planned rows for these cost objects are dropped.
			DataSet closeCostObjectDs = QueryServiceHelper.queryDataSet("costobjectaccount",
					"cad_costobjectaccount", "costobject costobjectid", new QFilter[] { coFilter, costAccountFilter },
					null);
			planFilters.add(new QFilter("accountorg", "=", org.getPkValue()));

			final DynamicObjectCollection costCenter = (DynamicObjectCollection) getModel().getValue("costcenter");
			// Selected cost centers restrict both planned and completed bills, using the field
			// path that each bill type stores the cost object under.
			if (costCenter.size() > 0) {
				Set<Long> costCenterIds = new HashSet<>();
				costCenter.forEach(p -> {
					costCenterIds.add(Long.valueOf((p.getDynamicObject("fbasedataid")).getPkValue().toString()));
				});
				planFilters.add(new QFilter("costobject.costcenter", "in", costCenterIds));
				factFilters.add(new QFilter("entryentity.costobject.costcenter", "in", costCenterIds));
			}
			// 多工厂核算模式下必须按生产组织过滤
			Set<Long> manuOrgIds = getManuorgSet();
			boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory((Long) org.getLong("id"));
			if (enableMulFactory && CadEmptyUtils.isEmpty(manuOrgIds)) {
				// Each early return after this dataset is opened closes it first.
				closeCostObjectDs.close();
				return null;
			}
			if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
				planFilters.add(new QFilter("manuorg", "in", manuOrgIds));
				factFilters.add(new QFilter("manuorg", "in", manuOrgIds));
			}
			planFilters.add(new QFilter("billstatus", "=", "C"));
			factFilters.add( new QFilter("billstatus", "=", "C"));
			DynamicObject period = (DynamicObject) getModel().getValue("period");
			if (period == null) {
				closeCostObjectDs.close();
				return null;
			}
			planFilters.add(new QFilter("appnum", "=",
					((FormShowParameter) this.getView().getFormShowParameter()).getAppId()));
			planFilters.add( new QFilter("costobject.producttype", "=", "C"));
			planFilters.add(new QFilter("costobject.bookdate", "<=", period.getDate("enddate")));
			String algoKey = "WipCalWizards.getData";
			String selectFields = "accountorg org,costobject.costcenter costcenter,costobject,material,baseunit,auxpty,qty";
			DataSet plannedDataSet = QueryServiceHelper.queryDataSet(algoKey + "1", "cad_plannedoutputbill",
					selectFields, planFilters.toArray(new QFilter[0]), null);

			// Sums planned quantity per org, cost center, cost object, material, unit and auxpty,
			// so two bills of 40 and 60 for the same key give one row of 100.
			plannedDataSet = plannedDataSet.executeSql(
					"select org,costcenter,costobject,material,baseunit,auxpty,sum(qty) qty  group by org,costcenter,costobject,material,baseunit,auxpty");

			// Left join plus the null filter below keeps only planned rows whose cost object is
			// not in the cad_costobjectaccount set.
			plannedDataSet = plannedDataSet.leftJoin(closeCostObjectDs).on("costobject", "costobjectid")
					.select(plannedDataSet.getRowMeta().getFieldNames(), new String[] { "costobjectid" }).finish();
			plannedDataSet = plannedDataSet.filter("costobjectid is null");
			// The cost object helpers need only planned rows, so they stop here without querying
			// completed output.
			if (!isShow) {
				return plannedDataSet;
			}
			factFilters.add(new QFilter("org", "=", org.getPkValue()));
			factFilters.add(new QFilter("appnum", "=",((FormShowParameter) this.getView().getFormShowParameter()).getAppId()));
			factFilters.add(new QFilter("entryentity.costobject.bookdate", "<=", period.getDate("enddate")));
			selectFields = "org,entryentity.costobject.costcenter costcenter,auxpty,entryentity.costobject costobject,entryentity.qty completeqty";
			DataSet factnedDataSet = QueryServiceHelper.queryDataSet(algoKey + "2", "cad_factnedoutputbill",
					selectFields, factFilters.toArray(new QFilter[0]), null);

			// Completed quantity is summed per org, cost center, auxpty and cost object before
			// joining.
			factnedDataSet = factnedDataSet.executeSql(
					"select org,costcenter,auxpty,costobject,sum(completeqty) completeqty group by org,costcenter,auxpty,costobject ");

			// The join matches on org, cost center and cost object only, keeping the planned
			// side's auxpty; the hint is set to treat nulls from rows without completed output as
			// zero.
			JoinHint hint = new JoinHint();
			hint.setNullAsZero(true);
			DataSet dataSet = plannedDataSet.leftJoin(factnedDataSet, hint).on("org", "org").on("costcenter", "costcenter")
					.on("costobject", "costobject")
					.select(new String[] { "org", "costcenter", "costobject", "material", "baseunit", "auxpty", "qty",
							"completeqty" })
					.finish();
			// 在产数量 = 计划产量 - 实际完工产量
			final DataSet newDs = dataSet.executeSql(
					"select org,costcenter,costobject,material,baseunit,auxpty,sum(qty) qty,sum(completeqty) completeqty,sum(qty-completeqty) wipqty group by org,costcenter,costobject,material,baseunit,auxpty");
			return newDs;
		}
		return null;
	}

	/**
	 * The grid is cleared first so stale rows disappear even when getData returns null. Rows are
	 * filled inside beginInit/endInit and shown with one view update at the end.
	 */
	private void updateEntry() {
		this.getModel().deleteEntryData("entryentity");
		final DataSet data = this.getData(true);
		if (data == null) {
			return;
		}
		final Iterator<Row> rows = data.iterator();
		this.getModel().beginInit();
		while (rows.hasNext()) {
			Row row = rows.next();
			int curIndex = this.getModel().createNewEntryRow("entryentity");
			this.getModel().setValue("costcenternumber", Long.valueOf(row.getLong("costcenter")), curIndex);
			this.getModel().setValue("costobject", Long.valueOf(row.getLong("costobject")), curIndex);
			this.getModel().setValue("material", Long.valueOf(row.getLong("material")), curIndex);
			this.getModel().setValue("baseunit", Long.valueOf(row.getLong("baseunit")), curIndex);
			this.getModel().setValue("auxpty", Long.valueOf(row.getLong("auxpty")), curIndex);
			this.getModel().setValue("plannedqty", row.getBigDecimal("qty"), curIndex);
			final BigDecimal completeqty = row.getBigDecimal("completeqty");
			// A null completed quantity counts as zero, and the in-process quantity is recomputed
			// here as planned minus completed rather than read from the dataset.
			final BigDecimal usedCalcompleteqty = completeqty == null ? BigDecimal.ZERO : completeqty;
			this.getModel().setValue("factnedqty", usedCalcompleteqty, curIndex);
			final BigDecimal wipqty = row.getBigDecimal("qty").subtract(usedCalcompleteqty);
			this.getModel().setValue("wipqty", wipqty, curIndex);
		}
		// The dataset is closed only after every row has been copied.
		data.close();
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * Builds the JSON for the check task. It returns null when org or cost account is missing, and
	 * uses master ids for org, cost account, currency, cost centers and manufacturing orgs.
	 */
	private String buildCheckParam(ScaCheckerWayEnum checkWay) {
		JSONObject checkParamJs = new JSONObject();
		// 核算组织
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			return null;
		}
		checkParamJs.accumulate("org", org.getLong("masterid"));

		// 成本账簿
		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
		if (costAccount == null) {
			return null;
		}
		checkParamJs.accumulate("costaccount", costAccount.getLong("masterid"));
		
		// 币别
		DynamicObject currency = (DynamicObject) getModel().getValue("currency");
		checkParamJs.accumulate("currencyId", currency == null ? 0L : currency.getLong("masterid"));
		
		// 可使用的生产组织
		List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(org.getLong("id")),
				getBillEntityId(), CALC_PERM, AppIdHelper.getCurAppNumAndDefaultSca(getView()));
		checkParamJs.accumulate("manuorglist", manuIdList);

		// 成本中心
		final DynamicObjectCollection costcenter = (DynamicObjectCollection) this.getModel().getValue("costcenter");
		Set<Long> costCenterIds = new HashSet<Long>();
		if (!CadEmptyUtils.isEmpty(costcenter)) {
			for (final DynamicObject row : costcenter) {
				final DynamicObject center = row.getDynamicObject("fbasedataid");
				costCenterIds.add(center.getLong("masterid"));
			}
		}
		checkParamJs.accumulate("costcenters", costCenterIds);

		// 生产组织
		Set<Long> manuorgSet = this.getManuorgSet();
		checkParamJs.accumulate("manuOrgIds", manuorgSet);

		// 期间
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		if (period != null) {
			checkParamJs.accumulate("period", period.getLong("id"));
			checkParamJs.accumulate("startDate",
					TimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
			checkParamJs.accumulate("endDate", TimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
		}

		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		checkParamJs.accumulate("checkway", checkWay.getValue());
		// With an empty grid both lists are sent as empty sets and the cost object query is
		// skipped.
		if (CadEmptyUtils.isEmpty(entryentity)) {
			checkParamJs.accumulate("entrycostcenters", new HashSet<>());
			checkParamJs.accumulate("costobjects", new HashSet<>());
			return checkParamJs.toString();
		}
		// 成本中心
		Set<Long> entryCostCenterIds = new HashSet<>(16);
		// 成本对象
		Set<Long> costObjectIds = new HashSet<>(16);
		for (DynamicObject entry : entryentity) {
			DynamicObject costCenter = entry.getDynamicObject("costcenternumber");
			if (costCenter != null) {
				entryCostCenterIds.add(costCenter.getLong("masterid"));
			}
		}
		// Cost objects come from getData(false), the planned rows, not from the grid, while
		// entrycostcenters above comes from the grid rows.
		costObjectIds = this.getCostObjectIdForCheck();
		checkParamJs.accumulate("entrycostcenters", entryCostCenterIds);
		checkParamJs.accumulate("costobjects", costObjectIds);
		return checkParamJs.toString();
	}

	/**
	 * 获取成本对象id
	 */
	private Set<Long> getCostObjectIdForCheck() {
		Set<Long> costObjectIds = new HashSet<Long>(16);
		DataSet data = this.getData(false);
		if (data == null) {
			return costObjectIds;
		}
		Iterator<Row> rows = data.iterator();
		while (rows.hasNext()) {
			Row row = rows.next();
			costObjectIds.add(Long.valueOf(row.getLong("costobject")));
		}
		data.close();
		return costObjectIds;
	}

	/**
	 * 获取成本对象id
	 */
	private Set<Object> getCostObjectId(Map<String, Long> ccAndcoInfos) {
		Set<Object> costObjectIds = new HashSet<Object>(16);
		DataSet data = this.getData(false);
		if (data == null) {
			return costObjectIds;
		}
		Iterator<Row> rows = data.iterator();
		while (rows.hasNext()) {
			Row row = rows.next();
			costObjectIds.add(Long.valueOf(row.getLong("costobject")));
			// 统计每个成本中心下的成本对象数
			Long cbCount = ccAndcoInfos.get(row.getString("costcenter"));
			if (cbCount == null) {
				cbCount = 0L;
			}
			ccAndcoInfos.put(row.getString("costcenter"), cbCount + 1L);
		}
		data.close();
		return costObjectIds;
	}

	private Map<Object, Object> getCheckResult() {
		Map<Object, Object> result = new HashMap<Object, Object>();
		String checkParam = this.buildCheckParam(ScaCheckerWayEnum.CHECKERWAY_BEFORECALC);
		if (StringUtils.isEmpty(checkParam)) {
			return result;
		}
		QFilter qfType = new QFilter("type", "=", "1");
		DynamicObject checkConfig = QueryServiceHelper.queryOne("sca_checkconfig",
				"id checkConfigId,taskconfig.id taskconfigId", new QFilter[] { qfType });
		if (checkConfig == null) {
			return result;
		}
		JSONObject checkParamJs = JSONObject.fromObject((Object) checkParam);
		checkParamJs.accumulate("taskRecordId", (Object) WipCalcCheck.TASKID);
		checkParamJs.accumulate("checkConfigId", (Object) checkConfig.getString("checkConfigId"));
		Long checkResultId = CheckHelper.doCheck(checkParamJs.toString());
		Long[] checkItemId = { WipCalcCheck.PLANNEDOUTPUTBILLAUDIT, WipCalcCheck.FACTNEDOUTPUTBILLAUDIT,
				WipCalcCheck.MATUSECOLLECTAUDIT, WipCalcCheck.RESOURCEUSEBILLAUDIT, WipCalcCheck.MFGFEEBILLAUDIT,
				WipCalcCheck.MATALLOCSTD, WipCalcCheck.MFGFEEALLOCSTD, WipCalcCheck.PLANNEDOUTPUTBILLMAT,
				WipCalcCheck.RESOURCEUSEPRICE };
		result.put("checkResultId", checkResultId);
		result.put("isCalc", CheckHelper.getCheckResult(checkResultId, checkItemId));
		return result;
	}

	/**
	 * 判断当前用户有无权限
	 * 
	 * @param evt
	 * @param permItem 功能编码权限
	 */
	private void isHasPermission(BeforeItemClickEvent evt, String permItem) {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			evt.setCancel(true);
			this.getView()
					.showErrorNotification(ResManager.loadKDString("请先填写核算组织。", "WipCalWizards_11",
							"macc-sca-form", new Object[0]));
			return;
		}
		boolean flag = PermissionHelper.checkOrgPermission(Long.valueOf(RequestContext.get().getUserId()),
				(Long) org.getLong("id"), "sca_wipcalwizards", permItem);
		if (!flag) {
			evt.setCancel(true);
			this.getView().showErrorNotification(
					ResManager.loadKDString("很抱歉！您没有此操作的功能权限，请联系管理员。", "WipCalWizards_12",
							"macc-sca-form", new Object[0]));
		}
	}

	/**
	 * Controls only the visibility of the manufacturing-org field: hidden with no org or a
	 * single-factory org, shown for a multi-factory org. Unlike initCalpolicy, it changes neither
	 * the required flag nor the value.
	 */
	private void changManuorgStatus() {
		Object accountorg = this.getModel().getValue("org");
		if (accountorg == null) {
			getView().setVisible(false, new String[] { "manuorg" });
		} else {
			if (OrgHelper.isOrgEnableMultiFactory((Long) ((DynamicObject) accountorg).getPkValue())) {
				getView().setVisible(true, new String[] { "manuorg" });
			} else {
				getView().setVisible(false, new String[] { "manuorg" });
			}
		}
	}
}
