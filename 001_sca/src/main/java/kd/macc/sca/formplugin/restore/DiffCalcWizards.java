/*
 * Drives a wizard form that selects an accounting org, a cost account, the current period, the
 * currency and a closed-or-not status, and then starts either a difference-allocation run or a
 * validity check. The fields cascade. initData runs before binding, and propertyChanged reacts to
 * edits of org and costaccount. Each time, the period is refilled through PeriodHelper, then
 * setCurrency runs, then setCloseAccount, which reads the period that was just set. After a
 * successful "diffcalc" or "check" operation, doCalc or doCheck runs; both first pass
 * conditionVilidator and then turn the form into a JSON string through buildCalcParam. doCalc also
 * holds a distributed lock and a calc mutex per cost account before it starts the task, while
 * doCheck opens the check-task form with the same JSON.
 */
package kd.macc.sca.formplugin.restore;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.constants.RestoreCalcCheck;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.common.enums.RstoreCalcEnum;

import net.sf.json.JSONObject;

/**
 * 差异分摊向导界面插件。
 * 
 * 差异分摊包括：
 * 1、操作按钮：差异分摊、合法性检查；
 * 2、字段：组织、成本账簿、核算期间、结账状态（是否）；
 * 3、设置核算期间为当前核算期间，并检验其结账状态。
 */
public class DiffCalcWizards extends AbstractBillPlugIn {

	/**
	 * Used only by doCalc to write the "start calculation" operation log.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	private static final Log logger = LogFactory.getLog(DiffCalcWizards.class);

	/**
	 * Returns the name of the bound entity, which the org F7 filter passes as the subject of the
	 * permission lookup.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 按权限过滤核算组织
		BasedataEdit orgControl = this.getControl("org");
		// The org picker shows only orgs whose ids OrgHelper returns for this entity, this app and
		// the fixed permission item; setFilter replaces any filter already on the list.
		orgControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
			List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(this.getBillEntityId(),
					this.getView().getFormShowParameter().getAppId(), "4730fc9f000025ae");
			QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
			listFilterParameter.setFilter(orgIdsFilter);
		});
		BasedataEdit costAccount = this.getControl("costaccount");
		// Unlike the org picker, this adds to the existing filters. It cancels the popup with a
		// tip while no org is chosen, because the init filter needs the org id.
		costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> filters = filterParameter.getQFilters();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCalcWizards_0", "macc-sca-form"));
				// 阻止弹框
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// 只有已录入期初的成本账簿才能参与成本计算
			filters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "sca"));
		});

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// initData runs here so the defaults are in the model before the controls show them.
		initData();
	}

	private void initData() {
		// getDefaultOrg keeps an org already on the model (its masterid); otherwise it uses the
		// request's current org if that org passes checkOrgFunction, else 0.
		Long accountOrgId = getDefaultOrg();
		this.getModel().setValue("org", accountOrgId);
		// 获取成本账簿
		Long costAccountId = getCostAccountByAccoutOrg(accountOrgId);
		// An id of 0 means getCostAccountByAccoutOrg found no single usable account; the account
		// must also pass StartCostHelper.isInit for the current app, or the field is cleared and
		// period, currency and status are left unset.
		if (costAccountId != 0l && StartCostHelper.isInit(costAccountId, AppIdHelper.getCurAppNum(this.getView()))) {
			this.getModel().setValue("costaccount", costAccountId);
		} else {
			this.getModel().setValue("costaccount", null);
		}

		// 获取核算期间
		DynamicObject periodId = this.getModel().getValue("costaccount") == null ? null
				: PeriodHelper.getCurrentPeriod(costAccountId);
		// 设置核算期间
		this.getModel().setValue("period", periodId);

		// 设置核算币种
		setCurrency();
		// 设置状态
		setCloseAccount();
	}

	/**
	 * Only the first entry of the change set is read. Both branches rebuild the dependent fields
	 * in the same order as initData: period, then currency, then status.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();

		if (name.equals("org")) {
			if (newValue != null) {
				// The same selection and init check as initData, so picking an org whose accounts
				// are ambiguous or not initialised clears everything below it.
				Long costAccountId = getCostAccountByAccoutOrg(((DynamicObject) newValue).getLong("id"));
				if (costAccountId != 0l
						&& StartCostHelper.isInit(costAccountId, AppIdHelper.getCurAppNum(this.getView()))) {
					this.getModel().setValue("costaccount", costAccountId);
					// 获取核算期间
					DynamicObject periodId = PeriodHelper.getCurrentPeriod(costAccountId);
					// 设置核算期间
					this.getModel().setValue("period", periodId);
					// 设置核算币种
					setCurrency();
					// 设置状态
					setCloseAccount();
				} else {
					// Clearing path: cost account and currency go to null, while period and status
					// are set to an empty string.
					this.getModel().setValue("costaccount", null);
					this.getModel().setValue("currency", null);
					this.getModel().setValue("period", "");
					this.getModel().setValue("status", "");
				}
			} else {
				this.getModel().setValue("costaccount", null);
				this.getModel().setValue("currency", null);
				this.getModel().setValue("period", "");
				this.getModel().setValue("status", "");
			}
		}
		if (name.equals("costaccount")) {
			if (newValue == null) {
				this.getModel().setValue("currency", null);
				this.getModel().setValue("period", "");
				this.getModel().setValue("status", "");
			} else {
				// A cost account picked by hand skips the isInit check here; the F7 filter already
				// limits the choices to initialised accounts.
				Long costAccountId = ((DynamicObject) newValue).getLong("id");
				// 获取核算期间
				DynamicObject periodId = PeriodHelper.getCurrentPeriod(costAccountId);
				// 设置核算期间
				this.getModel().setValue("period", periodId);
				// 设置核算币种
				setCurrency();
				// 设置状态
				setCloseAccount();
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// The wizard acts only when the platform operation reports success; any other operate key
		// is ignored.
		if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
			switch (e.getOperateKey()) {
			case "diffcalc":// 差异分摊计算
				doCalc();
				break;
			case "check":// 差异分摊检查
				doCheck();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 执行差异分摊
	 */
	private void doCalc() {

		// conditionVilidator either throws or shows a notification on failure, so a false result
		// only needs an early return.
		if (!conditionVilidator(RstoreCalcEnum.RESTORE_CALC))
			return;

		// A failure while writing the operation log is logged and swallowed so that it does not
		// stop the calculation.
		try {
			WriteLogUtils.writeLog(logService, RequestContext.get(),
					ResManager.loadKDString("开启计算", "DiffCalcWizards_3", "macc-sca-form"),
					ResManager.loadKDString("差异分摊开启计算", "DiffCalcWizards_4", "macc-sca-form"),
					"sca_differencecalcwizards", getModel());
		} catch (Exception e) {
			logger.error("+++++差异分摊计算写操作日志错误" + e.getMessage());
		}

		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		String orgName = org.getLocaleString("name").getLocaleValue();
		DynamicObject acct = getModel().getDataEntity().getDynamicObject("costaccount");
		// One lock per cost account id, e.g. account 100 gives key "settleaccount_cal100". tryLock
		// does not wait, so a held lock shows the busy message and returns.
		String lockId = "settleaccount_cal" + acct.getString("id");
		DLock lock = DLock.create(lockId, "fi-cal-settleaccount-dlock");
		try {
			boolean isLocked = lock.tryLock();
			if (!isLocked) {
				this.getView()
						.showErrorNotification(
								String.format(
										ResManager.loadKDString("%s正在进行结账或反结账或差异分摊，请稍后再试",
												"DiffCalcWizards_5",
												"macc-sca-form"),
										acct.getString("name")));
				return;
			}

			// A non-empty result means the diffcalc mutex for this account was not taken; the text
			// is used as a format template filled with the org name.
			String lockErr = CalcMutexHelper.checkAndRequireXMutex("diffcalc",
					acct.getString("id"));
			if (StringUtils.isNotEmpty(lockErr)) {
				this.getView().showErrorNotification(String.format(lockErr, orgName));
				return;
			}

			// buildCalcParam returns null only when org or cost account is missing.
			String calcParam = buildCalcParam();
			if (CadEmptyUtils.isEmpty(calcParam)) {
				this.getView().showErrorNotification(ResManager.loadKDString("没有符合条件的核算范围，不能继续差异分摊计算。",
						"DiffCalcWizards_6", "macc-sca-form"));
				return;
			}
			JSONObject calcParamJs = JSONObject.fromObject(calcParam);
			// The task config id comes from RestoreCalcCheck, and the literal "2" is passed
			// through unchanged to RestoreTaskHelper.startDiffRunTask.
			Long calcTaskConfigId = RestoreCalcCheck.CALCTASKID;
			RestoreTaskHelper.startDiffRunTask(this.getView(), this.getModel(), calcTaskConfigId,
					calcParamJs.toString(), "2");

		} catch (Exception e) {
			// Any exception during locking or task start is logged and rethrown as a
			// KDBizException that carries only its message.
			logger.error(e);
			throw new KDBizException(e.getMessage());
		} finally {
			// The lock is closed on every exit, including the early returns after a failed tryLock
			// or mutex check.
			if (lock != null) {
				lock.close();
			}
		}
	}

	private void doCheck() {
		if (!conditionVilidator(RstoreCalcEnum.RESTORE_CHECK))
			return;

		// The check uses the same JSON as the calculation, so both see identical scope fields.
		String checkParam = buildCalcParam();

		if (CadEmptyUtils.isEmpty(checkParam)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("没有符合条件的核算范围，不能继续合法性检查。", "DiffCalcWizards_7", "macc-sca-form"));
			return;
		}
		// Opens the shared check-task form in a new main tab with check type "1", the JSON scope
		// and this wizard's entity name as calType.
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("cad_checktasksetting");
		lsp.setCustomParam("checktype", "1");
		lsp.setCustomParam("calcParam", checkParam);
		lsp.setCustomParam("calType", "sca_differencecalcwizards");
		lsp.setCaption(ResManager.loadKDString("差异分摊合法性检查", "DiffCalcWizards_8", "macc-sca-form"));
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(lsp);
	}

	/**
	 * Rules before a run: missing org or cost account, a missing cost-account parameter row, or an
	 * OVERALL_REDUCT strategy throw KDBizException. The later checks on the data entity show a
	 * notification and return false. RstoreType only chooses the message prefix.
	 */
	private boolean conditionVilidator(RstoreCalcEnum RstoreType) {
		String operationName = "";
		List<QFilter> qfList = new ArrayList<>();

		if (this.getModel().getValue("org") == null) {
			throw new KDBizException(
					ResManager.loadKDString("核算组织不能为空", "DiffCalcWizards_9", "macc-sca-form"));
		}
		qfList.add(new QFilter("org", "=", ((DynamicObject) this.getModel().getValue("org")).get("id")));

		if (this.getModel().getValue("costaccount") == null) {
			throw new KDBizException(
					ResManager.loadKDString("成本账簿不能为空", "DiffCalcWizards_10", "macc-sca-form"));
		}
		qfList.add(new QFilter("costaccount", "=",
				((DynamicObject) this.getModel().getValue("costaccount")).get("id")));

		// 获取应用ID
		String appId = this.getView().getFormShowParameter().getAppId();
		qfList.add(new QFilter("tab", "=", "costaccounttabpage"));
		qfList.add(new QFilter("appnum", "=", appId));
		// Reads the reduction strategy from cad_sysparam for this org, cost account and app on the
		// costaccounttabpage tab; only the first returned row is examined.
		DynamicObjectCollection result = QueryServiceHelper.query("cad_sysparam", "reductstrategy",
				qfList.toArray(new QFilter[0]));
		if (result.size() == 0) {
			throw new KDBizException(ResManager
					.loadKDString("合法性检查失败。请配置差异分摊策略(路径:标准成本核算-成本参数-成本核算参数)", "DiffCalcWizards_11", "macc-sca-form"));
		} else if (result.get(0).get("reductstrategy").equals("OVERALL_REDUCT")) {
			throw new KDBizException(ResManager.loadKDString(
					"不能启用差异分摊计算。当前差异分摊策略是综合分摊，需要调整为分项分摊才可以启用。", "DiffCalcWizards_12", "macc-sca-form"));
		}
		if (RstoreCalcEnum.RESTORE_CALC == RstoreType) {
			operationName = ResManager.loadKDString("计算失败", "DiffCalcWizards_13", "macc-sca-form");
		} else {
			operationName = ResManager.loadKDString("合法性检查失败", "DiffCalcWizards_14", "macc-sca-form");
		}

		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("%s，核算组织为空。", "DiffCalcWizards_15", "macc-sca-form"),
							operationName));
			return false;
		}
		DynamicObject acct = getModel().getDataEntity().getDynamicObject("costaccount");
		if (acct == null) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("%s，成本账簿为空。", "DiffCalcWizards_16", "macc-sca-form"),
							operationName));
			return false;
		}
		return true;
	}

	private String buildCalcParam() {
		// accumulate on a new object sets each key once. Org and cost account are sent as
		// masterid, while period is sent as its own id.
		JSONObject calcParamJs = new JSONObject();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			return null;
		}
		calcParamJs.accumulate("org", org.getLong("masterid"));

		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccount == null) {
			return null;
		}
		calcParamJs.accumulate("costaccount", costAccount.getLong("masterid"));

		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		// Without a period, the keys period, startDate and endDate are left out of the JSON
		// entirely.
		if (period != null) {
			calcParamJs.accumulate("period", period.getLong("id"));
			calcParamJs.accumulate("startDate",
					TimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
			calcParamJs.accumulate("endDate",
					TimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
		}

		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		calcParamJs.accumulate("currencyId", currency.getLong("masterid"));
		// status carries the localized yes/no text written by setCloseAccount, not a boolean.
		calcParamJs.accumulate("status", this.getModel().getValue("status"));

		Boolean validitycheck = (Boolean) this.getModel().getValue("validitycheck");
		calcParamJs.accumulate("validitycheck", validitycheck);

		// 匹配归集
		Boolean domatcoll = (Boolean) this.getModel().getValue("domatcoll");
		calcParamJs.accumulate("domatcoll", domatcoll);

		Boolean parallel = (Boolean) this.getModel().getValue("parallel");
		calcParamJs.accumulate("parallel", parallel);

		return calcParamJs.toString();
	}

	/**
	 * Does nothing while org, cost account or period is empty, so status keeps whatever value it
	 * had.
	 */
	private void setCloseAccount() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null)
			return;
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccount == null)
			return;
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		if (period == null)
			return;
		boolean closeAccount = isCloseAccount(costAccount.getLong("id"), period.getLong("id"));
		if (closeAccount) {
			this.getModel().setValue("status", ResManager.loadKDString("是", "DiffCalcWizards_1", "macc-sca-form"));
		} else {
			this.getModel().setValue("status", ResManager.loadKDString("否", "DiffCalcWizards_2", "macc-sca-form"));
		}

	}

	/**
	 * The currency comes from the accounting policy linked to the cost account; it is stored as an
	 * id, and no account or policy leaves currency untouched.
	 */
	private void setCurrency() {
		// 设置核算币种
		DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costaccount == null)
			return;
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");// 获取核算策略
		if (calpolicy == null)
			return;
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });
		Long currency = result.getLong("currency");
		this.getModel().setValue("currency", currency);
	}

	private Long getDefaultOrg() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (!CadEmptyUtils.isEmpty(org))
			return org.getLong("masterid");

		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		if (isaccount)
			return currentOrgId;

		return 0l;
	}

	/**
	 * Rows are sorted main account first, then by account id descending. The first row is taken if
	 * it is the main account or the only row. Example: main 3 and 9 gives 3, a lone non-main 7
	 * gives 7, and non-main 5 and 7 give 0.
	 */
	private Long getCostAccountByAccoutOrg(Long accountOrgId) {
		QFilter accountorgQF = new QFilter("org", "=", accountOrgId);
		QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", true);// 启用状态的
		enablestdtQF.and("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
		QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", true);// 已完成的期初录入的标准分录
		// 找到当前组织下的“主成本账簿”
		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
				new QFilter[] { accountorgQF, enablestdtQF, isinitaccountQF },
				"entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");
		if (CadEmptyUtils.isEmpty(result)) {
			return 0l;
		} else {
			if (((DynamicObject) result.get(0)).getBoolean("ismainaccount") || result.size() == 1) {
				return ((DynamicObject) result.get(0)).getLong("costaccount");
			} else {
				return 0l;
			}
		}
	}

	/**
	 * 判断是否是结账
	 * 
	 * @param costaccountId 核算账簿ID
	 * @param periodId      核算期间ID
	 * @return True 已结账
	 */
	private boolean isCloseAccount(Long costaccountId, Long periodId) {
		// 根据成本账簿找到核算组织，找主业务组织ID
		QFilter qfCostAccount = new QFilter("id", "=", costaccountId);
		// The chain is cost account, then its calorg, then the accounting-system rows where that
		// org is the accounting org with a non-zero business org. That gives owner ids, and then
		// the leaf close rows of those owners are read in ascending closedate order.
		DynamicObject costAccountDO = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,calorg,calsystem",
				qfCostAccount.toArray());
		// 根据核算组织在会计核算维度表带出会计主体
		QFilter qfBizOrg = new QFilter("bizorgentry.bizorg", "<>", 0L);
		QFilter qfBizAcctOrg = new QFilter("bizorgentry.bizacctorg", "=", costAccountDO.getLong("calorg"));
		String accountSysSelects = "id,bizorgentry.bizorg as ownerid,bizorgentry.bizacctorg as calorgid";
		DynamicObjectCollection accountingsysDOC = QueryServiceHelper.query("bd_accountingsys", accountSysSelects,
				new QFilter[] { qfBizOrg, qfBizAcctOrg }, null);
		// 判断成本账簿的核算组织关联的主业务组织下的会计主体是否是结账
		List<Long> ownerIds = accountingsysDOC.stream().map(v -> v.getLong("ownerid")).collect(Collectors.toList());
		QFilter qfOwner = new QFilter("owner", "in", ownerIds);
		QFilter qfIsLeaf = new QFilter("isleaf", "=", true);
		DynamicObjectCollection closeInfos = QueryServiceHelper.query("cal_closeaccounttable", "owner,closedate",
				new QFilter[] { qfOwner, qfIsLeaf }, "closedate");
		// 只要结账日期最小的上期间末晚于核算期间末则为结账
		if (closeInfos.size() == 0 || ownerIds.size() != closeInfos.size()) {
			return false;
		}
		// Because of the ascending sort, the first row is the earliest close date among the
		// owners.
		Date minCloseDate = ((DynamicObject) closeInfos.get(0)).getDate("closedate");
		Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(periodId);
		// The period end is cut to the start of its day, so a close date on the period's last day
		// already counts as closed.
		Date periodLastDay = TimeUtils.getDayStartTime(periodStartAndEndTime[1]);
		return minCloseDate.compareTo(periodLastDay) >= 0;
	}

}
