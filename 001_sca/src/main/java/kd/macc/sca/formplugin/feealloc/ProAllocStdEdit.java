/*
 * Drives the edit form of an allocation standard bill whose header holds an org and a cost
 * account, with an allocentry of cost centers and cost drivers and a productsubentry of cost
 * subelements. beforeBindData fills defaults, registerListener narrows the cost account and cost
 * center pickers, and propertyChanged keeps the difference-allocation fields in step with their
 * source fields and checks each cost driver detail choice. State lives in the page cache: the
 * cached cost account id and a "count" that together decide when a cost account switch needs
 * confirmation, per-row "diffCalcIsMannual" flags, and a one-shot "costdriverMannual" marker.
 * Save, submit and import are stopped when another bill already uses the same cost account.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.ProAllocStdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.wipallocstd.WipAllocStdService;

/**
 * @Description : 产品分配标准单据插件
 */
public class ProAllocStdEdit extends AbstractBillPlugIn {
	private static final String ELEMENT = "element";
	private static final String SUBELEMENT = "subelement";
	/**
	 * Value of costdriverdetail that starts the stricter check chain in propertyChanged: cost
	 * center, cost driver, subelement, then the WipAllocStdService rule.
	 */
	private static final String ASSEMBLEY = "3";

	/**
	 * Fills the header from launch parameters only where the model is still empty, then records
	 * which rows were already edited by hand.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 若传参中有核算组织，则传递条件字段到表单上
		Object acctOrg = formShowParameter.getCustomParam("orgId");
		Object costaccount = formShowParameter.getCustomParam("costaccount");
		Object org = this.getModel().getValue("org");
		if (acctOrg != null && org == null) {
			this.getModel().setValue("org", acctOrg);
		}

		Object costaccObj = this.getModel().getValue("costaccount");
		if (costaccount != null && costaccObj == null) {
			// Caches the current cost account and resets count to 1 before setting the new one.
			// Here the field is still null, so no cached id is stored and the propertyChanged call
			// that follows shows no confirm and only raises count to 2.
			this.getCostAccountToPageCache();
			this.getModel().setValue("costaccount", costaccount);
		}
		this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId());

		// 默认值设置为false
		this.getModel().setDataChanged(false);
		// i tracks the allocentry row index, because the page cache keys are built from position,
		// for example "diffCalcIsMannual0".
		int i = 0;
		DynamicObjectCollection allocentry = this.getModel().getDataEntity().getDynamicObjectCollection("allocentry");
		for (DynamicObject obj : allocentry) {
			// A row whose difference cost driver differs from its cost driver is treated as edited
			// by hand, so later cost driver changes do not overwrite it. For example, costdriver A
			// with diffcalccostdriver B flags row 0, while A with A leaves the row automatic.
			if (obj.getString("costdriver") != null
					&& !obj.getString("costdriver").equals(obj.getString("diffcalccostdriver"))) {
				this.getPageCache().put("diffCalcIsMannual" + i, "1");
			}
			i++;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit costAccount = this.getControl("costaccount");
		BasedataEdit costCenter = this.getControl("costcenter");

		// Before the cost account picker opens, caches the current account and resets count to 1,
		// so the next change asks for confirmation. Example: with X cached and Y picked,
		// propertyChanged sees count 1 and shows the confirm, then count becomes 2.
		costAccount.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

				getCostAccountToPageCache();
				QFilter filters = getCostAccountFilter();
				List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
						.getListFilterParameter().getQFilters();
				qFilters.add(filters);
			}
		});

		// The cost center picker gets all three filters from getCostCenterFilter, which hides
		// centers already used in allocentry.
		costCenter.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				QFilter[] filters = getCostCenterFilter();
				List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
						.getListFilterParameter().getQFilters();
				qFilters.addAll(Arrays.asList(filters));
			}
		});
	}

	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	/**
	 * Only save and submit run the duplicate cost account check; showConfirmForm cancels the
	 * operation through e when it finds a clash.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		RefObject<String> afterConfirm = new RefObject();
		switch (operateKey) {
		case "save":
			showConfirmForm(e, operate, afterConfirm, "save");
			break;
		case "submit":
			showConfirmForm(e, operate, afterConfirm, "submit");
			break;
		default:
			break;
		}
	}

	/**
	 * Answers the confirm shown when the cost account changes.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		switch (callBackId) {
		case "costaccount":
			// Yes代表清空 No代表放弃
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				// Yes clears both entries, because their rows were built for the previous cost
				// account.
				deleteProAllocStdData();
			} else {
				if (this.getModel().getDataChanged()) {
					// No restores the cached account id. The resulting propertyChanged finds count
					// already at 2, so the confirm is not shown again.
					this.getModel().setValue("costaccount", this.getPageCache().get("costaccount"));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads only the first ChangeData of the change set; rowIndex is the row of the changed field
	 * in its own entry.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		int rowIndex = changeData.getRowIndex();

		switch (proName) {
		case SUBELEMENT:
			// setElement fills the parent element of the chosen subelement first; then the
			// difference detail is cleared unless the subelement type is "001", in which case it
			// copies the row's costdriverdetail.
			setElement(e);
			if (newValue == null || !"001".equals(((DynamicObject) newValue).getString("type"))) {
				this.getModel().setValue("diffcalccdriverdetail", null, rowIndex);
			} else {
				if ("001".equals(((DynamicObject) newValue).getString("type"))) {
					this.getModel().setValue("diffcalccdriverdetail",
							this.getModel().getValue("costdriverdetail", rowIndex), rowIndex);
				}
			}
			break;
		case "costdriver":
			// Uses the focused allocentry row rather than rowIndex, and that row also keys the
			// manual flag.
			int allocentryRowIndex = this.getModel().getEntryCurrentRowIndex("allocentry");
			// 当差异分摊已经手动的则不在设置值
			String diffCalcIsMannual = this.getPageCache().get("diffCalcIsMannual" + allocentryRowIndex);
			if (!"1".equals(diffCalcIsMannual)) {
				// 做一个标记，设置为非手动则不设置
				this.getPageCache().put("costdriverMannual", "1");
				this.getModel().setValue("diffcalccostdriver", newValue, allocentryRowIndex);
				// 更新界面
				this.getView().updateView("diffcalccostdriver", allocentryRowIndex);
			}
			break;
		case "diffcalccostdriver":
			// Without the marker, the change came from the user, so the row is flagged manual and
			// later cost driver changes stop overwriting it. With the marker, the marker is
			// consumed.
			if (!"1".equals(this.getPageCache().get("costdriverMannual"))) {
				int allocentryRowIndex1 = this.getModel().getEntryCurrentRowIndex("allocentry");
				this.getPageCache().put("diffCalcIsMannual" + allocentryRowIndex1, "1");
			} else {
				this.getPageCache().remove("costdriverMannual");
			}
			break;
		case "costaccount":
			// count is null until getCostAccountToPageCache has run, and then no switch is
			// tracked.
			String count = this.getPageCache().get("count");
			String costaccount = this.getPageCache().get("costaccount");
			if (count == null) {
				break;
			}

			// Asks only on the first change since caching and only when an earlier account id
			// exists; every change raises count, so later changes pass without asking.
			if (Integer.parseInt(count) == 1 && costaccount != null) {
				this.getView().showConfirm(
						ResManager.loadKDString("切换成本账簿，会清空当前未保存的分配标准，请确认是否继续？",
								"ProAllocStdEdit_0", "macc-sca-form"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("costaccount", this));
			}
			int temp_count = Integer.parseInt(count) + 1;
			this.getPageCache().put("count", String.valueOf(temp_count));
			break;
		// Each failing check below shows an error and writes back oldValue between beginInit and
		// endInit, so the revert does not fire this handler again, and then leaves the switch
		// before the mirroring step.
		case "costdriverdetail":
			// 删分录行时newValue的值为null，不需要校验
			if (newValue == null) {
				break;
			}
			// 生产成本按照在产品约当量计算，这种类型只能选择组装、装配，成本中心也不能维护
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("allocentry");
			if (ASSEMBLEY.equals(newValue.toString())) {
				DynamicObject costCenterDy = (DynamicObject) this.getModel().getValue("costcenter", currentRowIndex);
				if (costCenterDy == null) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择分配标准第【%s】行成本中心",
							"ProAllocStdEdit_1", "macc-sca-form"), String.valueOf(currentRowIndex + 1)));
					this.getModel().beginInit();
					this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
					this.getModel().endInit();
					break;
				}
				String costDriverDy = (String) this.getModel().getValue("costdriver", currentRowIndex);
				if (StringUtils.isEmpty(costDriverDy)) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择分配标准第【%s】行综合分配标准",
							"ProAllocStdEdit_2", "macc-sca-form"), String.valueOf(currentRowIndex + 1)));
					this.getModel().beginInit();
					this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
					this.getModel().endInit();
					break;
				}
				DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
				EntryGrid subGrid = this.getView().getControl("productsubentry");
				// Takes the first selected row of productsubentry as the subelement row.
				int subRow = subGrid.getSelectRows()[0];
				DynamicObject subElementDy = (DynamicObject) this.getModel().getValue(SUBELEMENT, subRow);
				if (subElementDy == null) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第【%s】行成本子要素",
							"ProAllocStdEdit_3", "macc-sca-form"), String.valueOf(subRow + 1)));
					this.getModel().beginInit();
					this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
					this.getModel().endInit();
					break;
				}
				String type = subElementDy.getString("type");
				// The service returns a message when the org and cost center do not allow this
				// choice for the subelement type; an empty result means the choice is allowed.
				String errorMsg = WipAllocStdService.isAllowAssemblyByOrgCc(org.getLong("id"),
						costCenterDy.getLong("id"), costCenterDy.getString("name"), type);
				if (StringUtils.isNotEmpty(errorMsg)) {
					this.getView().showErrorNotification(ResManager.loadKDString(errorMsg, "ProAllocStdEdit_24", "ProAllocStdEdit_3"));
					this.getModel().beginInit();
					this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
					this.getModel().endInit();
					break;
				}
				// After the choice is accepted, the subelement and cost center are locked so they
				// cannot change under it; the final else unlocks them for any other value.
				this.getView().setEnable(Boolean.FALSE, rowIndex, SUBELEMENT);
				this.getView().setEnable(Boolean.FALSE, currentRowIndex, "costcenter");
			} else if ("4".equals(newValue.toString())) {
				// 生产成本按照在产品按原材料盘点法计算，这种类型只能选择材料类
				// 判断子要素类型，如果不是材料类型则提示并还原
				String costDriverDy = (String) this.getModel().getValue("costdriver", currentRowIndex);
				if (StringUtils.isEmpty(costDriverDy)) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择分配标准第【%s】行综合分配标准",
							"ProAllocStdEdit_4", "macc-sca-form"), String.valueOf(currentRowIndex + 1)));
					this.getModel().beginInit();
					this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
					this.getModel().endInit();
					break;
				}
				EntryGrid subGrid = this.getView().getControl("productsubentry");
				int subRow = subGrid.getSelectRows()[0];
				DynamicObject subElementDy = (DynamicObject) this.getModel().getValue(SUBELEMENT, subRow);
				if (subElementDy == null) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第【%s】行成本子要素",
							"ProAllocStdEdit_5", "macc-sca-form"), String.valueOf(subRow + 1)));
					this.getModel().beginInit();
					this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
					this.getModel().endInit();
					break;
				}
				String type = subElementDy.getString("type");
				if (!"001".equals(type)) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString(
							"成本子要素明细第【%s】行成本子要素,属性不为物料,不能选择在产成本按材料盘点计算",
							"ProAllocStdEdit_6", "macc-sca-form"), String.valueOf(subRow + 1)));
					this.getModel().beginInit();
					this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
					this.getModel().endInit();
					break;
				}
				this.getView().setEnable(Boolean.FALSE, rowIndex, SUBELEMENT);
				this.getView().setEnable(Boolean.FALSE, currentRowIndex, "costcenter");
			} else {
				this.getView().setEnable(Boolean.TRUE, rowIndex, SUBELEMENT);
				this.getView().setEnable(Boolean.TRUE, currentRowIndex, "costcenter");
			}

			// Reached only for accepted values. It mirrors the new detail into
			// diffcalccdriverdetail of rowIndex, but only for type "001" subelements.
			EntryGrid subGrid = this.getView().getControl("productsubentry");
			int subRow = subGrid.getSelectRows()[0];
			DynamicObject subElementDy = (DynamicObject) this.getModel().getValue(SUBELEMENT, subRow);
			String diffcalccdriverdetail = (String) this.getModel().getValue("diffcalccdriverdetail",
					subRow);
			if (subElementDy != null && "001".equals(subElementDy.getString("type"))) {
				String diffSubCalcIsMannual = this.getPageCache().get("diffCalcIsMannual" + currentRowIndex);
				// 当差异分摊已经手动的则不在设置值
				if ("1".equals(diffSubCalcIsMannual) && !StringUtils.isEmpty(diffcalccdriverdetail)) {
					break;
				}
				this.getModel().setValue("diffcalccdriverdetail", newValue, rowIndex);
				// 更新界面
				this.getView().updateView("diffcalccdriverdetail", rowIndex);
			}
			break;
		case "diffcalccdriverdetail":
			// 删分录行时newValue的值为null，不需要校验
			if (newValue == null) {
				break;
			}

			// Reuses the variables declared in the costdriverdetail case. Unlike that case, a
			// failing check here clears the value instead of restoring the old one.
			subGrid = this.getView().getControl("productsubentry");
			subRow = subGrid.getSelectRows()[0];
			subElementDy = (DynamicObject) this.getModel().getValue(SUBELEMENT, subRow);
			if (subElementDy == null) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第【%s】行成本子要素",
						"ProAllocStdEdit_5", "macc-sca-form"), String.valueOf(subRow + 1)));
				this.getModel().beginInit();
				this.getModel().setValue("diffcalccdriverdetail", null, rowIndex);
				this.getModel().endInit();
				break;
			}
			String type = subElementDy.getString("type");
			if (!"001".equals(type)) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString(
						"成本子要素明细第【%s】行成本子要素，属性不为物料，差异分摊明细分配标准只支持物料类型的子要素。", "ProAllocStdEdit_6",
						"macc-sca-form"), String.valueOf(subRow + 1)));
				this.getModel().beginInit();
				this.getModel().setValue("diffcalccdriverdetail", null, rowIndex);
				this.getModel().endInit();
				break;
			}
			break;
		case "costcenter":
			break;
		default:
			break;
		}
	}

	/**
	 * 将成本账簿值存放到缓存中
	 */
	private void getCostAccountToPageCache() {
		DynamicObject tempCostAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (tempCostAccount != null) {
			this.getPageCache().put("costaccount", tempCostAccount.getString("id"));
		}
		int count = 1;
		this.getPageCache().put("count", String.valueOf(count));
	}

	/**
	 * <导入数据之后>
	 *
	 * @param e 参数e
	 */
	public void afterImportData(ImportDataEventArgs e) {
		Object pkValue = this.getModel().getDataEntity().getPkValue();
		DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccountDy != null) {
			String billNos = ProAllocStdHelper.checkExistProAllocStd(costAccountDy.getPkValue(), pkValue,
					"sca_proallocstd");
			if (!CadEmptyUtils.isEmpty(billNos)) {
				e.setCancel(true);
				e.addCancelMessage(0, -1, String.format(
						ResManager.loadKDString("保存失败，该成本账簿已经被单据编号为%s使用，无法新增，请检查", "ProAllocStdEdit_7",
								"macc-sca-formplugin"),
						billNos));
			}
		}
	}

	/**
	 * 校验保存和提交
	 */
	private void showConfirmForm(BeforeDoOperationEventArgs e, FormOperate operate, RefObject<String> afterConfirm,
			String callBackId) {
		Object pkValue = this.getModel().getDataEntity().getPkValue();
		DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccountDy != null) {
			// 成本账簿过滤条件
			QFilter qFilter = new QFilter("costaccount", "=", costAccountDy.getPkValue());
			// 排除当前单据ID过滤条件
			QFilter pkFilter = new QFilter("id", "!=", pkValue == null ? Long.valueOf(0L) : pkValue);
			// 生效状态为已生效
			QFilter effectStatusFilter = new QFilter("effectstatus", "=", "1");
			QFilter[] filter = { qFilter, pkFilter, effectStatusFilter };
			DynamicObjectCollection proallostds = QueryServiceHelper.query("sca_proallocstd", "billno", filter);
			if (!CollectionUtils.isEmpty(proallostds)) {
				// Builds the quoted list and cuts the trailing separator. Bills A and B give
				// "“A，B，", which becomes "“A，B”".
				StringBuilder stringBuilder = new StringBuilder("“");
				for (DynamicObject proallocstd : proallostds) {
					stringBuilder.append(proallocstd.getString("billno")).append("，");
				}
				int length = stringBuilder.length();
				stringBuilder.setLength(length - 1);
				stringBuilder.append("”");
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("保存失败，该成本账簿已经被单据编号为%s使用，无法新增，请检查", "ProAllocStdEdit_7",
								"macc-sca-formplugin"),
						stringBuilder.toString()));
				e.setCancel(true);
			}
		}
	}

	private void deleteProAllocStdData() {
		this.getModel().deleteEntryData("allocentry");
		this.getModel().deleteEntryData("productsubentry");
	}

	// 给产品成本子要素明细的要素字段赋值
	private void setElement(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet != null && changeSet.length > 0) {
			ChangeData changeData = changeSet[0];
			DynamicObject row = (DynamicObject) changeData.getDataEntity();
			DynamicObject subelement = row.getDynamicObject(SUBELEMENT);
			if (subelement == null) {
				return;
			}
			// 根据成本子要素ID，查成本子要素明细表对应的要素
			QFilter subeleIdFilter = new QFilter(SUBELEMENT, "=", subelement.getLong("id"));
			// Takes one cad_elementdetail record for the subelement id; when none exists, the
			// element is left unchanged.
			DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id AS element",
					new QFilter[] { subeleIdFilter });
			if (elementDetail != null) {
				int seq = row.getInt("seq");
				int rowIndex = seq - 1;
				this.getModel().setValue(ELEMENT, elementDetail.getLong("element"), rowIndex);
			}
		}
	}

	/**
	 * 成本子要素过滤：过滤掉分录中已经存在的要素
	 */
	private QFilter getSubElementFilter() {
		List<Long> ids = new ArrayList<>();

		int rowCount = this.getModel().getEntryRowCount("productsubentry");
		for (int row = 0; row < rowCount; row++) {

			DynamicObject subelement = (DynamicObject) this.getModel().getValue(SUBELEMENT, row);
			if (subelement != null) {
				ids.add((Long) subelement.getPkValue());
			}
		}

		if (CadEmptyUtils.isEmpty(ids)) {
			return null;
		}

		return new QFilter("id", "not in", ids);
	}

	/**
	 * 成本中心过滤：过滤掉分录中已经存在和排履行成本中心外的所有成本中心
	 */
	private QFilter[] getCostCenterFilter() {
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		List<Long> ids = new ArrayList<>();
		int rowCount = this.getModel().getEntryRowCount("allocentry");
		for (int row = 0; row < rowCount; row++) {

			DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", row);
			if (costcenter != null) {
				ids.add((Long) costcenter.getPkValue());
			}
		}
		QFilter idFilter = new QFilter("id", "not in", ids);
		QFilter orgFilter = new QFilter("accountorg", "=", org.getPkValue());
		QFilter orgDutyFilter = new QFilter("orgduty", "=", 4L);
		return new QFilter[] { idFilter, orgFilter, orgDutyFilter };
	}

	/**
	 * 成本账簿过滤
	 */
	private QFilter getCostAccountFilter() {
		// 在选择成本账簿的时候，需要根据核算组织+启用标准成本核算的 来过滤
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		List<Long> ids = new ArrayList<>(10);
		List<Long> costaccountIds = new ArrayList<>();
		QFilter orgFilter = new QFilter("org", "=", org == null ? Long.valueOf(0L) : org.getPkValue());
		QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isinitFilter = new QFilter("entryentity.isinit", "=", true);
		QFilter qfAppNum = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());

		DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount.id id", new QFilter[] { orgFilter, isStartStdCostFilter, qfAppNum,isinitFilter });
		for (DynamicObject costaccount : costaccounts) {
			costaccountIds.add(costaccount.getLong("id"));
		}
		// 查询分配标准时排除当前单据
		Object pkValue = this.getModel().getDataEntity().getPkValue();
		// Without a pk, every bill of the org counts as another bill. With a pk, the current bill
		// is left out, so its own account stays available.
		QFilter[] filter = new QFilter[] { orgFilter };
		if (pkValue != null) {
			QFilter pkFilter = new QFilter("id", "!=", pkValue);
			filter = new QFilter[] { orgFilter, pkFilter };
		}
		// 排除已经被分配标准使用的成本账簿
		DynamicObjectCollection proallostds = QueryServiceHelper.query("sca_proallocstd", "costaccount.id id", filter);

		for (DynamicObject proallocstd : proallostds) {

			Long costaccount = (Long) proallocstd.getLong("id");
			ids.add(costaccount);
		}
		// 合计所有需要排除的成本账簿
		costaccountIds.removeAll(ids);
		return new QFilter("id", "in", costaccountIds);
	}

}
