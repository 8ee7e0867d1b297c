/*
 * Backs the edit form for opening work-in-progress cost. Choosing a cost object loads the newest
 * effective roll-up result for its material and cost type. That result is grouped into hidden rows
 * of entryentity and editable rows of showentryentity. Editing the header amounts initamt or
 * totaldiffamt spreads them over rows in proportion to standard cost, and per-row edits keep real
 * amount = standard amount + difference. Page-cache flags (isUpdateByUser, isChangedByInitAmt,
 * isChangedByTotalDiffAmt) keep header and row updates from re-triggering each other. On save, the
 * datatype "2" rows of entryentity are rebuilt from showentryentity, and a JSON snapshot lets the
 * visible rows be restored if the save fails.
 */
package kd.macc.sca.formplugin.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.sca.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.MatHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.ScaInitHelper;

/**
 * Keeps no per-form state in fields; everything it shares between events lives in the data model
 * and the page cache.
 */
public class WipCostInitEditPlugin extends AbstractBillPlugIn {
	// 产成品

	private static final String baseproduction = "4";

	@Override
	public void initialize() {

		super.initialize();
		// The F7 filter listeners are registered once here, so they are in place before the user
		// opens any selection list.
		initFilter();
	}

	@Override
	public void afterBindData(EventObject e) {
		//获取单据id
		Long id = (Long) getModel().getValue("id");
		//获取单据状态
		FormShowParameter params = getView().getFormShowParameter();
		OperationStatus status = params.getStatus();

		// A missing cost account is passed on as id 0 rather than null, so
		// ScaInitHelper.getCostType always gets a value.
		Object costAccount = this.getModel().getValue("costaccount");
		Long costAccountId=costAccount==null?0L:((DynamicObject) costAccount).getLong("id");
		if(this.getModel().getValue("costtype")==null) {
			Long costType=ScaInitHelper.getCostType(costAccountId);
			this.getModel().setValue("costtype", costType);
			this.getView().updateView("costtype");
		}

		// A form without an id, or one opened in ADDNEW status, is treated as new. Clearing
		// isUpdateByUser lets header amounts spread to rows again. setDataChanged(false) keeps the
		// defaults filled in by initByListData from counting as unsaved edits.
		if (CadEmptyUtils.isEmpty(id) || OperationStatus.ADDNEW == status) {
			//新建
			this.getPageCache().put("isUpdateByUser", "");
			this.initByListData();
			this.getModel().setDataChanged(false);
		} else {
			//查看
			fillShowEntryEntity();
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// When the start-standard-cost record for this org and cost account is already
		// initialized, the bill is locked: it switches to view status, hides bar_new, and marks
		// amounts as user-set so no redistribution runs.
		if (isInitCost()) {
			this.getPageCache().put("isUpdateByUser", "true");
			this.getView().setStatus(OperationStatus.VIEW);
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new"});
		}

		Long id = (Long) getModel().getValue("id");

		// A saved bill keeps the row amounts it was stored with; setting isUpdateByUser stops
		// later header edits from overwriting them with a proportional spread.
		if (!CadEmptyUtils.isEmpty(id)) {
			this.getPageCache().put("isUpdateByUser", "true");
		}

		this.getView().updateView();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			// Order matters. Missing elements are filled from subelements first, so the rebuilt
			// entryentity rows carry them. The snapshot is then taken from the full entity
			// (getDataEntity(true)), including showentryentity, and fillCacheEntryEntity reads it
			// back if the save fails.
			case "save":
				setElementBySubEle();
				setRealEntryEntity();
				String dynamicObjectJson = DynamicObjectHelper.toDynamicObjectJson(getModel().getDataEntity(true));
				getPageCache().put("dataEntity", dynamicObjectJson);
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case "save":
				// A successful save reloads the bill from storage through refresh; a failed one
				// restores the visible rows from the snapshot cached in beforeDoOperation.
				if (e.getOperationResult().isSuccess()) {
					this.getView().invokeOperation("refresh");
				} else {
					fillCacheEntryEntity();
				}
			default:
				break;
		}

	}

	/**
	 * Parses the cached JSON with the sca_wipcostinit entity type and rewrites showentryentity
	 * field by field into freshly created rows. If the snapshot holds no visible rows, the current
	 * rows are left untouched.
	 */
	private void fillCacheEntryEntity() {
		String dataEntityStr = this.getPageCache().get("dataEntity");
		DynamicObject dataEntity = DynamicObjectHelper.fromDynamicString(dataEntityStr,
				EntityMetadataCache.getDataEntityType("sca_wipcostinit"));
		DynamicObjectCollection showEntryEntity = dataEntity.getDynamicObjectCollection("showentryentity");
		if (CadEmptyUtils.isEmpty(showEntryEntity)) {
			return;
		}
		IDataModel m = this.getModel();
		m.deleteEntryData("showentryentity");
		// The returned indexes, not positions counted from 0, are used for every setValue, so the
		// copy lines up with the rows just created.
		int[] indexs = m.batchCreateNewEntryRow("showentryentity", showEntryEntity.size());

		for (int i = 0; i < showEntryEntity.size(); i++) {
			m.setValue("showresource", ((DynamicObject) showEntryEntity.get(i)).get("showresource"), indexs[i]);
			m.setValue("showcostlevel", ((DynamicObject) showEntryEntity.get(i)).get("showcostlevel"), indexs[i]);
			m.setValue("showcalcbasis", ((DynamicObject) showEntryEntity.get(i)).get("showcalcbasis"), indexs[i]);
			m.setValue("showelement", ((DynamicObject) showEntryEntity.get(i)).get("showelement"), indexs[i]);
			m.setValue("showsubelement", ((DynamicObject) showEntryEntity.get(i)).get("showsubelement"), indexs[i]);
			m.setValue("showstdcost", ((DynamicObject) showEntryEntity.get(i)).get("showstdcost"), indexs[i]);
			m.setValue("showstdamt", ((DynamicObject) showEntryEntity.get(i)).get("showstdamt"), indexs[i]);
			m.setValue("showrealamt", ((DynamicObject) showEntryEntity.get(i)).get("showrealamt"), indexs[i]);
			m.setValue("showdiffamt", ((DynamicObject) showEntryEntity.get(i)).get("showdiffamt"), indexs[i]);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change is looked at; the row index matters only for the entry-field cases
		// below.
		int rowIndex = changeSet[0].getRowIndex();
		String proName = e.getProperty().getName();
		switch (proName) {
			// A new cost account drives two lookups: currency from its calculation policy, and a
			// default cost type. A cleared account is passed on as id 0.
			case "costaccount":
				setCurrency();
				Object newValue = changeSet[0].getNewValue();

				long costAccountId=0L;
				if(newValue!=null) {
					costAccountId = ((DynamicObject)newValue).getLong("id");
				}
				Long costType=ScaInitHelper.getCostType(costAccountId);
				this.getModel().setValue("costtype", costType);
				this.getView().updateView("costtype");
				break;
			case "costobject":
				// setMaterial must run first, because setEntryData reads material from the data
				// entity to query the roll-up result.
				setMaterial();
				setEntryData();

				break;
			case "initamt":
				// The flag stays true while updateAmtByInitAmt writes totaldiffamt and the row
				// real amounts. The totaldiffamt handler and checkUpdateAmtByUser see it and
				// neither spread back nor treat these writes as user edits. Once the user has set
				// row amounts, only the hidden rows are spread.
				this.getPageCache().put("isChangedByInitAmt", "true");
				if (!"true".equals(this.getPageCache().get("isUpdateByUser"))) {
					if (!"true".equals(this.getPageCache().get("isChangedByTotalDiffAmt"))) {
						updateAmtByInitAmt();
					}

				}

				this.getPageCache().put("isChangedByInitAmt", "false");
				//更新归集方式实际金额
				updateAmtByInitAmtReal();

				break;
			case "totaldiffamt":
				// Mirror of the initamt case. While the flag is true, the initamt write made by
				// updateAmtByTotalDiffAmt does not spread initamt back over the visible rows.
				this.getPageCache().put("isChangedByTotalDiffAmt", "true");
				if (!"true".equals(this.getPageCache().get("isUpdateByUser"))) {
					if (!"true".equals(this.getPageCache().get("isChangedByInitAmt"))) {
						updateAmtByTotalDiffAmt();
					}

				}

				this.getPageCache().put("isChangedByTotalDiffAmt", "false");
				//更新归集方式实际金额
				updateAmtByTotalDiffAmtReal();
				break;
			case "initqty":
				// Reuses the initamt flag to mark the cascade of showstdamt, showdiffamt and
				// showrealamt writes as system-made, so checkUpdateAmtByUser returns early for
				// each of them.
				this.getPageCache().put("isChangedByInitAmt", "true");
				setStandardamt("showentryentity");
				this.getPageCache().put("isChangedByInitAmt", "false");
				//更新归集方式标准金额
				setStandardamt("entryentity");
				break;
			case "showsubelement":
				this.setElement(e);
				break;
			case "showelement":
				this.setSubElement(e);

				// Resource, cost level and calculation basis are editable only for rows whose
				// element is one of these two element constants; any other element, or none,
				// disables them.
				List<Long> elementList = new ArrayList<>(10);
				elementList.add(ElementConstant.RESOURCE_ID);
				elementList.add(ElementConstant.OUTWORK_ID);
				DynamicObject element = (DynamicObject) this.getModel().getValue("showelement", rowIndex);

				if (element != null && elementList.contains(element.getLong("id"))) {
					this.getView().setEnable(true, rowIndex, "showresource");
					this.getView().setEnable(true, rowIndex, "showcostlevel");
					this.getView().setEnable(true, rowIndex, "showcalcbasis");
				} else {
					this.getView().setEnable(false, rowIndex, "showresource");
					this.getView().setEnable(false, rowIndex, "showcostlevel");
					this.getView().setEnable(false, rowIndex, "showcalcbasis");

				}
				break;
			case "showstdcost":
				// Standard amount is recomputed from the new standard cost and the header
				// quantity.
				this.setStandardamt(rowIndex);
				break;
			case "showstdamt":
				//根据标准金额更新差异金额
				updateDiffAmt(rowIndex);
				break;
			case "showrealamt":
				//更新差异金额
				updateDiffAmt(rowIndex);
				//出现更新为"isUpdateByUser",不再联动计算
				checkUpdateAmtByUser();
				break;
			case "showdiffamt":
				//更新实际金额
				updateRealAmt(rowIndex);
				checkUpdateAmtByUser();
				break;
			default:
				break;
		}

	}

	/**
	 * Copies only entryentity rows with datatype "2" into showentryentity, mapping each hidden
	 * field to its show* counterpart. If there are no such rows, the visible rows are not cleared.
	 */
	private void fillShowEntryEntity() {
		IDataModel m = this.getModel();
		DynamicObjectCollection entryEntity = m.getEntryEntity("entryentity");
		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return;
		}
		int rowCount = 0;
		List<DynamicObject> itemList = new ArrayList<>();
		for (int i = 0; i < entryEntity.size(); i++) {
			String datatype = ((DynamicObject) entryEntity.get(i)).getString("datatype");
			if ("2".equals(datatype)) {
				itemList.add(entryEntity.get(i));
				rowCount++;
			}
		}
		if (rowCount == 0) return;

		m.deleteEntryData("showentryentity");
		int[] indexs = m.batchCreateNewEntryRow("showentryentity", rowCount);

		for (int i = 0; i < itemList.size(); i++) {
			DynamicObject entry = itemList.get(i);
			m.setValue("showresource", entry.get("resource"), indexs[i]);
			m.setValue("showcostlevel", entry.get("costlevel"), indexs[i]);
			m.setValue("showcalcbasis", entry.get("calcbasis"), indexs[i]);
			m.setValue("showelement", entry.get("element"), indexs[i]);
			m.setValue("showsubelement", entry.get("subelement"), indexs[i]);
			m.setValue("showstdcost", entry.get("stdcost"), indexs[i]);
			m.setValue("showstdamt", entry.get("stdamt"), indexs[i]);
			m.setValue("showrealamt", entry.get("realamt"), indexs[i]);
			m.setValue("showdiffamt", entry.get("diffamt"), indexs[i]);
		}
		// Filling the visible rows from stored data is not a user change, so the model is marked
		// unchanged again.
		m.setDataChanged(false);
	}

	/**
	 * Reads the start-standard-cost entry for the bill's org and cost account; the first returned
	 * row decides, and no row means not initialized. Both org and cost account must be set before
	 * this is called.
	 */
	private boolean isInitCost() {

		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");

		DynamicObjectCollection res = getStartstdCost(org.getLong("id"), costaccount.getLong("id"));
		if (CadEmptyUtils.isEmpty(res)) {
			return false;
		}
		DynamicObject startstdcost = (DynamicObject) res.get(0);

		return startstdcost.getBoolean("isinit");
	}

	private void checkUpdateAmtByUser() {
		String isChangedByInitAmt = this.getPageCache().get("isChangedByInitAmt");
		String isChangedByTotalDiffAmt = this.getPageCache().get("isChangedByTotalDiffAmt");
		String isUpdateByUser = this.getPageCache().get("isUpdateByUser");
		// Nothing is decided while a header-driven cascade is running, and once isUpdateByUser is
		// true it stays true for this form.
		if ("true".equals(isChangedByTotalDiffAmt) || "true".equals(isChangedByInitAmt) || "true".equals(isUpdateByUser)) {
			return;
		}

		BigDecimal initamt = (BigDecimal) this.getModel().getValue("initamt");
		BigDecimal toTalRealAmt = getToTalValue("showentryentity", "showrealamt");
		// A non-zero header amount that no longer equals the sum of the visible rows means the
		// rows were edited by hand. For example, initamt 100 against real amounts 60 + 50 = 110
		// sets the flag, and later initamt edits stop overwriting the visible rows. A zero header
		// amount never sets it.
		if (initamt.compareTo(BigDecimal.ZERO) != 0 && initamt.compareTo(toTalRealAmt) != 0) {
			this.getPageCache().put("isUpdateByUser", "true");
		}

		BigDecimal diffamt = (BigDecimal) this.getModel().getValue("totaldiffamt");
		BigDecimal toTalDiffAmt = getToTalValue("showentryentity", "showdiffamt");
		if (diffamt.compareTo(BigDecimal.ZERO) != 0 && diffamt.compareTo(toTalDiffAmt) != 0) {
			this.getPageCache().put("isUpdateByUser", "true");
		}

	}

	private void updateRealAmt(int rowIndex) {
		// Real amount = difference + standard amount, for example -2 + 10 = 8; the write then
		// reaches the showrealamt case of propertyChanged.
		BigDecimal diffAmt = (BigDecimal) this.getModel().getValue("showdiffamt", rowIndex);
		BigDecimal stdAmt = (BigDecimal) this.getModel().getValue("showstdamt", rowIndex);
		BigDecimal realAmt = diffAmt.add(stdAmt);
		this.getModel().setValue("showrealamt", realAmt, rowIndex);
	}

	private void updateDiffAmt(int rowIndex) {
		// Difference = real amount - standard amount, for example 12 - 10 = 2.
		BigDecimal realAmt = (BigDecimal) this.getModel().getValue("showrealamt", rowIndex);
		BigDecimal stdAmt = (BigDecimal) this.getModel().getValue("showstdamt", rowIndex);
		BigDecimal diffAmt = realAmt.subtract(stdAmt);
		this.getModel().setValue("showdiffamt", diffAmt, rowIndex);
	}

	/**
	 * For each visible row that has a subelement but no element, takes the element from the first
	 * matching cad_elementdetail record. The row index is seq - 1, since seq is 1-based.
	 */
	private void setElementBySubEle() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("showentryentity");
		if (entryEntity == null || entryEntity.isEmpty()) {
			return;
		}
		for (DynamicObject entry : entryEntity) {
			int rowIndex = entry.getInt("seq") - 1;
			DynamicObject element = entry.getDynamicObject("showelement");
			DynamicObject subelement = entry.getDynamicObject("showsubelement");
			if (subelement != null && element == null) {
				QFilter subeleIdQF = new QFilter("subelement", "=", subelement.getLong("id"));
				DynamicObject relation = QueryServiceHelper.queryOne("cad_elementdetail", "element",
						new QFilter[]{subeleIdQF});
				if (relation != null) {
					this.getModel().setValue("showelement", relation.getLong("element"), rowIndex);
				}
			}
		}
	}

	private void setEntryData() {

		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costobject = dataEntity.getDynamicObject("costobject");
		// With no cost object, both entries are emptied so no rows from an earlier selection
		// remain.
		if (costobject == null) {
			this.getModel().deleteEntryData("entryentity");
			this.getModel().deleteEntryData("showentryentity");
			return;
		}
		DynamicObject material = dataEntity.getDynamicObject("material");
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		// The roll-up lookup needs a cost type that comes from the cost account, so the cost
		// object selection is undone and the user is told to fill in the cost account first.
		if (costaccount == null) {
			this.getModel().setValue("costobject",null);
			this.getView()
					.showTipNotification(ResManager.loadKDString("请填写成本账簿。", "WipCostInitEditPlugin_0", "macc-sca-form", new Object[0]));
			return;
		}
		DynamicObject costtype = dataEntity.getDynamicObject("costtype");
		// A missing cost type or material leaves the current rows as they are.
		if (costobject == null || costtype == null || material == null) {
			return;
		}

		DynamicObjectCollection matCostInfo = getMatCostInfo(costtype.getLong("id"), material.getLong("id"),
				costobject.getLong("bomversion.id"), costobject.getLong("auxpty.id"));
		// When no roll-up result exists, the selection is undone and the material name is shown in
		// the tip.
		if (CadEmptyUtils.isEmpty(matCostInfo)) {
			this.getModel().setValue("costobject",null);
			this.getView().showTipNotification(String.format(ResManager.loadKDString(
					"未找到产品“%s”卷算信息，请先进行标准成本卷算。", "WipCostInitEditPlugin_1", "macc-sca-form", new Object[0]), material.getString("name")));
			return;
		}

		setEntryEntityValue(matCostInfo);
	}

	/**
	 * 获取实际物料卷算信息
	 *
	 * @param costtypeid costtype成本类别
	 * @param materialid material
	 * @param matverid   matvers
	 * @param auxptyid   auxpty
	 * @return
	 */
	public static DynamicObjectCollection getMatCostInfo(Long costtypeid, Long materialid, Long matverid, Long auxptyid) {
		// Returns null rather than an empty collection when material or cost type is empty, or
		// when no result matches; callers test it with CadEmptyUtils.isEmpty.
		if (CadEmptyUtils.isEmpty(materialid) || CadEmptyUtils.isEmpty(costtypeid)) {
			return null;
		}
		QFilter filter = new QFilter("costtype", "=", costtypeid);
		// Only results that are main data and have entry rows of datatype "2", "3" or "4" count.
		filter.and(new QFilter("entryentity.datatype", "in", Arrays.asList("2", "3", "4")));//获取产品、在产品品的卷算信息
		filter.and(new QFilter("material", "=", materialid));
		filter.and(new QFilter("ismaindata", "=", 1));
		String fields = "id,effectdate,expdate,entryentity.resource resource,entryentity.calcbasis calcbasis,entryentity.element element,entryentity.subelement subelement,entryentity.submaterial submaterial,entryentity.submatvers submatvers,entryentity.subauxproperty subauxproperty,entryentity.datatype datatype,entryentity.qty qty,entryentity.stdprice stdcost,entryentity.price stdprice";

		// Two steps: first fetch only ids, newest effectdate first, and keep the first. Then fetch
		// that one result's entry rows, so each returned object is one flattened entry line. The
		// aliases rename stdprice to stdcost and price to stdprice.
		DynamicObjectCollection matCostInfoIds = QueryServiceHelper.query("cad_calceffectiveresult", "id",
				new QFilter[]{filter}, "effectdate DESC");

		if (CadEmptyUtils.isEmpty(matCostInfoIds)) {
			return null;
		}

		QFilter idFilter = new QFilter("id", "=", ((DynamicObject) matCostInfoIds.get(0)).getLong("id"));
		QFilter dataTypeFilter = new QFilter("entryentity.datatype", "in", Arrays.asList("2", "3", "4"));
		DynamicObjectCollection matCostInfos = QueryServiceHelper.query("cad_calceffectiveresult", fields,
				new QFilter[]{idFilter, dataTypeFilter});

		return matCostInfos;

	}

	/**
	 * 获取启用标准成本信息
	 *
	 * @param orgId
	 * @param costaccountId
	 * @return
	 */
	private DynamicObjectCollection getStartstdCost(Long orgId, Long costaccountId) {
		// Each returned row is one flattened entry of sca_startstdcost; isInitCost reads isinit
		// from the first.
		String fields = "id, entryentity.startperiod.begindate AS begindate, entryentity.isenabled AS isenabled, entryentity.isinit AS isinit";
		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter costaccountQF = new QFilter("entryentity.costaccount", "=", costaccountId);
		DynamicObjectCollection res = QueryServiceHelper.query("sca_startstdcost", fields,
				new QFilter[]{orgQF, costaccountQF});
		return res;
	}

	/**
	 * Rebuilds the hidden datatype "2" rows from the visible rows. Datatype "1" rows are kept as
	 * they are. With no visible rows, every hidden row is deleted, including datatype "1".
	 */
	private void setRealEntryEntity() {

		IDataModel m = this.getModel();

		DynamicObjectCollection showEntryEntity = m.getEntryEntity("showentryentity");
		if (CadEmptyUtils.isEmpty(showEntryEntity)) {
			m.deleteEntryData("entryentity");
			return;
		}

		//保存前删除项目行，再按显示分录重建
		DynamicObjectCollection entryEntity = m.getEntryEntity("entryentity");

		// Indexes are collected first and deleted in one call. For example, 3 datatype "1" rows
		// plus 2 datatype "2" rows, with 4 visible rows, end as 3 + 4 = 7 rows.
		List<Integer> indexList = new ArrayList<>();
		for (DynamicObject entity : entryEntity) {
			String datatype = entity.getString("datatype");
			if ("2".equals(datatype)) {
				indexList.add(entity.getInt("seq") - 1);
			}
		}
		int[] delIndexs = new int[indexList.size()];
		for (int i = 0; i < delIndexs.length; i++) {
			delIndexs[i] = indexList.get(i);
		}
		m.deleteEntryRows("entryentity", delIndexs);

		int realEntryEntityCount = showEntryEntity.size();

		int[] indexs = m.batchCreateNewEntryRow("entryentity", realEntryEntityCount);

		for (int i = 0; i < showEntryEntity.size(); i++) {
			DynamicObject showEntry = (DynamicObject) showEntryEntity.get(i);
			m.setValue("resource", showEntry.get("showresource"), indexs[i]);
			m.setValue("costlevel", showEntry.get("showcostlevel"), indexs[i]);
			m.setValue("calcbasis", showEntry.get("showcalcbasis"), indexs[i]);
			m.setValue("element", showEntry.get("showelement"), indexs[i]);
			m.setValue("subelement", showEntry.get("showsubelement"), indexs[i]);
			m.setValue("stdcost", showEntry.get("showstdcost"), indexs[i]);
			m.setValue("stdamt", showEntry.get("showstdamt"), indexs[i]);
			m.setValue("realamt", showEntry.get("showrealamt"), indexs[i]);
			m.setValue("diffamt", showEntry.get("showdiffamt"), indexs[i]);
			// Rows copied from the visible entry are always marked datatype "2", so
			// fillShowEntryEntity finds them again when the bill is reopened.
			m.setValue("datatype", "2", indexs[i]);
		}
	}

	/**
	 * 将卷积信息填充到界面
	 *
	 * @param matCostInfo
	 */
	private void setEntryEntityValue(DynamicObjectCollection matCostInfo) {

		IDataModel m = this.getModel();
		Map<String, DynamicObject> subelementMapItem = new HashMap<>();
		Map<String, DynamicObject> subelementMapMulti = new HashMap<>();
		// Rows are grouped by subelement@resource@calcbasis@costlevel, where costlevel is the
		// datatype only when a resource is present and "" otherwise. Datatype "2" rows go to both
		// maps, "3" only to the item map and "4" only to the multi map. When a key repeats, its
		// stdcost is added onto the first row kept for that key (5 + 3 gives 8). The multi map
		// keeps its own copy of each row, so the two maps are summed separately.
		for (DynamicObject info : matCostInfo) {
			// Cost level joins the key only when a resource is present. For example, subelement
			// 11, resource 7, calcbasis 3 and datatype "2" give the key "11@7@3@2", while a row
			// without a resource ends in "@".
			String costlevel = CadEmptyUtils.isEmpty(info.getString("resource")) ? "" : info.getString("datatype");
			String subelement = info.getString("subelement") + "@" + info.getString("resource") + "@"
					+ info.getString("calcbasis") + "@" + costlevel;
			String datatype = info.getString("datatype");

			//项目归集方式数据，项目直接赋值，多项目自动汇总IT项目
			if ("2".equals(datatype) || "3".equals(datatype)) {
				if (subelementMapItem.get(subelement) != null) {
					DynamicObject entry = subelementMapItem.get(subelement);
					entry.set("stdcost", entry.getBigDecimal("stdcost").add(info.getBigDecimal("stdcost")));
				} else {
					subelementMapItem.put(subelement, info);
				}
			}

			//多项目归集方式数据（包括多项目和IT项目）
			if ("2".equals(datatype) || "4".equals(datatype)) {

				if (subelementMapMulti.get(subelement) != null) {
					DynamicObject entry = subelementMapMulti.get(subelement);
					entry.set("stdcost", entry.getBigDecimal("stdcost").add(info.getBigDecimal("stdcost")));
				} else {
					subelementMapMulti.put(subelement, copyRow(info));
				}
			}
		}

		// Both entries are emptied first, so the new rows start at index 0 and the running index
		// below addresses them directly.
		m.deleteEntryData("entryentity");
		m.deleteEntryData("showentryentity");

		int rowCount = subelementMapItem.size() + subelementMapMulti.size();
		m.batchCreateNewEntryRow("entryentity", rowCount);

		int index = 0;
		// Rows from the multi map become datatype "1" with a blank cost level, overwriting any
		// cost level set by setEntryEntityRowReal. HashMap iteration gives no defined row order.
		for (Map.Entry<String, DynamicObject> entrySet : subelementMapMulti.entrySet()) {
			DynamicObject entry = entrySet.getValue();

			this.setEntryEntityRowReal(entry, index);
			m.setValue("datatype", "1", index);
			m.setValue("costlevel", "", index);
			index++;
		}

		// Rows from the item map follow the datatype "1" rows and are marked datatype "2".
		for (Map.Entry<String, DynamicObject> entrySet : subelementMapItem.entrySet()) {
			DynamicObject entry = entrySet.getValue();
			this.setEntryEntityRowReal(entry, index);
			m.setValue("datatype", "2", index);
			index++;
		}

		// The visible rows mirror the item map only. The map is not changed between the two loops,
		// so they come out in the same order as the datatype "2" hidden rows.
		m.batchCreateNewEntryRow("showentryentity", subelementMapItem.size());

		int showIndex = 0;

		for (Map.Entry<String, DynamicObject> entrySet : subelementMapItem.entrySet()) {
			DynamicObject entry = entrySet.getValue();
			this.setEntryEntityRow(entry, showIndex);

			showIndex++;
		}

	}

	/**
	 * Cost level is written only when the row has a resource and its datatype is "2" or "3".
	 * Standard amount is derived last from the header quantity, so stdcost must already be set.
	 */
	private void setEntryEntityRowReal(DynamicObject entry, int index) {
		IDataModel m = this.getModel();
		m.setValue("resource", entry.get("resource"), index);
		List<String> costLevelList = new ArrayList<>(16);
		costLevelList.add("2");
		costLevelList.add("3");
		if (!CadEmptyUtils.isEmpty(entry.getLong("resource"))
				&& costLevelList.contains(entry.getString("datatype"))) {
			m.setValue("costlevel", entry.getString("datatype"), index);
		}
		m.setValue("resource", entry.get("resource"), index);
		m.setValue("calcbasis", entry.get("calcbasis"), index);
		m.setValue("element", entry.get("element"), index);
		m.setValue("subelement", entry.get("subelement"), index);
		m.setValue("stdcost", entry.get("stdcost"), index);
		setStandardamtReal(index);
	}

	/**
	 * Copies every property value of the row into a new object of the same type, one property at a
	 * time.
	 */
	private DynamicObject copyRow(DynamicObject src) {
		DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
		for (IDataEntityProperty prop : src.getDynamicObjectType().getProperties()) {
			copy.set(prop.getName(), src.get(prop.getName()));
		}
		return copy;
	}

	/**
	 * Fills one visible row from a roll-up row, with the same cost-level rule as the hidden rows.
	 * Standard amount is not written here.
	 */
	private void setEntryEntityRow(DynamicObject entry, int index) {

		IDataModel m = this.getModel();
		List<String> costLevelList = new ArrayList<>(16);
		costLevelList.add("2");
		costLevelList.add("3");
		if (!CadEmptyUtils.isEmpty(entry.getLong("resource"))
				&& costLevelList.contains(entry.getString("datatype"))) {
			m.setValue("showcostlevel", entry.getString("datatype"), index);
		}
		m.setValue("showresource", entry.get("resource"), index);
		m.setValue("showcalcbasis", entry.get("calcbasis"), index);
		m.setValue("showelement", entry.get("element"), index);
		m.setValue("showsubelement", entry.get("subelement"), index);
		m.setValue("showstdcost", entry.get("stdcost"), index);
	}

	/**
	 * 根据合计差异金额,更新归集方式差异金额和实际金额
	 */
	private void updateAmtByTotalDiffAmtReal() {
		// Spreads totaldiffamt over the hidden datatype "1" rows in proportion to stdcost: diffamt
		// = totaldiffamt × stdcost / Σstdcost. Real amount then follows as difference + standard
		// amount. A zero standard-cost total leaves the rows unchanged.
		BigDecimal totaldiffamt = (BigDecimal) this.getModel().getValue("totaldiffamt");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return;
		}

		BigDecimal totalStdCost = getToTalValue("entryentity", "stdcost");
		if (BigDecimal.ZERO.compareTo(totalStdCost) == 0) {
			return;
		}

		double rate = totaldiffamt.doubleValue() / totalStdCost.doubleValue();

		Map<String, BigDecimal> diffValueMap = correctAmt(entryEntity, rate, false);

		String maxValueRowIndex = "";
		BigDecimal diffValue = BigDecimal.ZERO;
		// correctAmt always puts exactly one entry in its map, so next() has an element to return.
		Map.Entry<String, BigDecimal> entry = diffValueMap.entrySet().iterator().next();
		if (entry != null) {
			maxValueRowIndex = entry.getKey();
			diffValue = entry.getValue();
		}

		for (DynamicObject row : entryEntity) {
			String dataType = row.getString("datatype");
			if (!"1".equals(dataType)) {
				continue;
			}

			Integer rowIndex = row.getInt("seq") - 1;
			BigDecimal stdCost = row.getBigDecimal("stdcost");
			double diffAmtDouble = 0;
			if (BigDecimal.ZERO.compareTo(totalStdCost) != 0) {
				diffAmtDouble = rate * stdCost.doubleValue();
			}

			BigDecimal diffAmt = BigDecimal.valueOf(diffAmtDouble);

			// The rounding remainder goes only to the row whose seq matches the one chosen by
			// correctAmt. For example, 10 over three equal costs gives 3.3333 each: rounded to 2
			// places the rows sum to 9.99. The 0.01 remainder lifts the first row to 3.34, and the
			// rows then total 10.00.
			if (row.getString("seq").equals(maxValueRowIndex)) {
				diffAmt = diffAmt.add(diffValue);
			}

			// Rounded half-up to the currency's amount precision, or to 10 places when no currency
			// is set.
			diffAmt = diffAmt.setScale(getAmtPrecision(), BigDecimal.ROUND_HALF_UP);

			this.getModel().setValue("diffamt", diffAmt, rowIndex);

			BigDecimal realAmt = diffAmt.add(row.getBigDecimal("stdamt"));
			this.getModel().setValue("realamt", realAmt, rowIndex);

		}
	}

	/**
	 * 根据实际金额,更新归集方式实际金额
	 */
	private void updateAmtByInitAmtReal() {
		// Same spread as for the total difference, but of initamt into realamt. Difference then
		// follows as real amount - standard amount.
		BigDecimal initAmt = (BigDecimal) this.getModel().getValue("initamt");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return;
		}

		BigDecimal totalStdCost = getToTalValue("entryentity", "stdcost");
		if (BigDecimal.ZERO.compareTo(totalStdCost) == 0) {
			return;
		}

		double rate = initAmt.doubleValue() / totalStdCost.doubleValue();

		Map<String, BigDecimal> diffValueMap = correctAmt(entryEntity, rate, false);

		String maxValueRowIndex = "";
		BigDecimal diffValue = BigDecimal.ZERO;
		Map.Entry<String, BigDecimal> entry = diffValueMap.entrySet().iterator().next();
		if (entry != null) {
			maxValueRowIndex = entry.getKey();
			diffValue = entry.getValue();
		}

		for (DynamicObject row : entryEntity) {
			String dataType = row.getString("datatype");
			if (!"1".equals(dataType)) {
				continue;
			}

			Integer rowIndex = row.getInt("seq") - 1;
			BigDecimal stdCost = row.getBigDecimal("stdcost");
			double realAmtDouble = 0;
			if (BigDecimal.ZERO.compareTo(totalStdCost) != 0) {
				realAmtDouble = rate * stdCost.doubleValue();
			}

			BigDecimal realAmt = BigDecimal.valueOf(realAmtDouble);

			if (row.getString("seq").equals(maxValueRowIndex)) {
				realAmt = realAmt.add(diffValue);
			}

			realAmt = realAmt.setScale(getAmtPrecision(), BigDecimal.ROUND_HALF_UP);

			this.getModel().setValue("realamt", realAmt, rowIndex);

			BigDecimal diffamt = realAmt.subtract(row.getBigDecimal("stdamt"));
			this.getModel().setValue("diffamt", diffamt, rowIndex);
		}
	}

	/**
	 * 根据合计差异金额,更新显示分录差异金额并汇总实际金额
	 */
	private void updateAmtByTotalDiffAmt() {
		// Spreads totaldiffamt over every visible row by showstdcost and writes showdiffamt. The
		// sum of the resulting real amounts becomes the new initamt.
		BigDecimal initAmt = (BigDecimal) this.getModel().getValue("initamt");
		BigDecimal totaldiffamt = (BigDecimal) this.getModel().getValue("totaldiffamt");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("showentryentity");

		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return;
		}

		BigDecimal totalStdCost = getToTalValue("showentryentity", "showstdcost");
		if (BigDecimal.ZERO.compareTo(totalStdCost) == 0) {
			return;
		}

		double rate = totaldiffamt.doubleValue() / totalStdCost.doubleValue();

		Map<String, BigDecimal> diffValueMap = correctAmt(entryEntity, rate, true);

		String maxValueRowIndex = "";
		BigDecimal diffValue = BigDecimal.ZERO;
		Map.Entry<String, BigDecimal> entry = diffValueMap.entrySet().iterator().next();
		if (entry != null) {
			maxValueRowIndex = entry.getKey();
			diffValue = entry.getValue();
		}

		// The initamt read above is discarded; the variable is reused to add up the real amounts.
		initAmt = BigDecimal.ZERO;
		for (DynamicObject row : entryEntity) {
			Integer rowIndex = row.getInt("seq") - 1;
			BigDecimal stdCost = row.getBigDecimal("showstdcost");
			double diffAmtDouble = 0;
			if (BigDecimal.ZERO.compareTo(totalStdCost) != 0) {
				diffAmtDouble = rate * stdCost.doubleValue();
			}

			BigDecimal diffAmt = BigDecimal.valueOf(diffAmtDouble);

			if (row.getString("seq").equals(maxValueRowIndex)) {
				diffAmt = diffAmt.add(diffValue);
			}

			diffAmt = diffAmt.setScale(getAmtPrecision(), BigDecimal.ROUND_HALF_UP);

			this.getModel().setValue("showdiffamt", diffAmt, rowIndex);

			BigDecimal realAmt = diffAmt.add(row.getBigDecimal("showstdamt"));
			initAmt = initAmt.add(realAmt);

		}
		// This write reaches the initamt case while isChangedByTotalDiffAmt is still true, so the
		// visible rows are not spread again from initamt.
		this.getModel().setValue("initamt", initAmt);
	}

	/**
	 * 根据实际金额,更新显示分录实际金额并汇总差异金额
	 */
	private void updateAmtByInitAmt() {
		// Spreads initamt over every visible row by showstdcost into showrealamt. The sum of the
		// row differences becomes the new totaldiffamt.
		BigDecimal initAmt = (BigDecimal) this.getModel().getValue("initamt");
		BigDecimal totaldiffamt = (BigDecimal) this.getModel().getValue("totaldiffamt");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("showentryentity");

		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return;
		}

		BigDecimal totalStdCost = getToTalValue("showentryentity", "showstdcost");
		double rate = initAmt.doubleValue() / totalStdCost.doubleValue();
		// The zero-total check returns before the rate computed just above is used.
		if (BigDecimal.ZERO.compareTo(totalStdCost) == 0) {
			return;
		}

		Map<String, BigDecimal> diffValueMap = correctAmt(entryEntity, rate, true);

		String maxValueRowIndex = "";
		BigDecimal diffValue = BigDecimal.ZERO;
		Map.Entry<String, BigDecimal> entry = diffValueMap.entrySet().iterator().next();
		if (entry != null) {
			maxValueRowIndex = entry.getKey();
			diffValue = entry.getValue();
		}

		totaldiffamt = BigDecimal.ZERO;
		for (DynamicObject row : entryEntity) {
			Integer rowIndex = row.getInt("seq") - 1;
			BigDecimal stdCost = row.getBigDecimal("showstdcost");
			double realAmtDouble = 0;
			if (BigDecimal.ZERO.compareTo(totalStdCost) != 0) {
				realAmtDouble = rate * stdCost.doubleValue();
			}

			BigDecimal realAmt = BigDecimal.valueOf(realAmtDouble);

			if (row.getString("seq").equals(maxValueRowIndex)) {
				realAmt = realAmt.add(diffValue);
			}

			realAmt = realAmt.setScale(getAmtPrecision(), BigDecimal.ROUND_HALF_UP);

			this.getModel().setValue("showrealamt", realAmt, rowIndex);

			BigDecimal diffamt = realAmt.subtract(row.getBigDecimal("showstdamt"));
			totaldiffamt = totaldiffamt.add(diffamt);

		}
		// Written while isChangedByInitAmt is true, so the totaldiffamt case does not spread back
		// over the visible rows.
		this.getModel().setValue("totaldiffamt", totaldiffamt);
	}

	/**
	 * 修订差异金额运算不能整除，产生的尾差；4舍5入，把尾差放到最大的标准金额
	 */
	private Map<String, BigDecimal> correctAmt(DynamicObjectCollection entryEntity, double rate, boolean isShowData) {
		// Computes each counted row's unrounded share (rate × standard cost), rounds it as the
		// callers will, and adds up the part lost to rounding in a double. It returns that
		// remainder keyed by the seq of the row with the largest share. Hidden rows are counted
		// only when datatype is "1". When no share exceeds 0, for example with a negative total,
		// the key stays "1".
		Map<String, BigDecimal> diffValueMap = new HashMap<>();
		double diffValue = 0;
		double maxValue = 0;
		String maxRowIndex = "1";
		for (DynamicObject row : entryEntity) {
			if (!isShowData && !"1".equals(row.getString("datatype"))) {
				continue;
			}
			String seq = row.getString("seq");
			BigDecimal stdCost = row.getBigDecimal(isShowData ? "showstdcost" : "stdcost");

			double realValue = rate * stdCost.doubleValue();
			// The strict comparison keeps the first row among equal largest shares.
			if (maxValue < realValue) {
				maxValue = realValue;
				maxRowIndex = seq;
			}
			BigDecimal roundValue = BigDecimal.valueOf(realValue)
					.setScale(getAmtPrecision(), BigDecimal.ROUND_HALF_UP);
			diffValue += realValue - roundValue.doubleValue();
		}
		diffValueMap.put(maxRowIndex, BigDecimal.valueOf(diffValue));

		return diffValueMap;
	}

	/**
	 * 本位币金额精度
	 *
	 * @return
	 */
	private int getAmtPrecision() {
		// Reads amtprecision from the currency set on the header; without one, amounts round to 10
		// decimal places.
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		int precision = 10;
		if (currency != null) {
			precision = currency.getInt("amtprecision");
		}
		return precision;
	}

	/**
	 * 合计实际、合计金额、标准成本
	 *
	 * @param value
	 * @return
	 */
	private BigDecimal getToTalValue(String entryentity, String value) {
		// Sums one numeric field over an entry. For entryentity, only datatype "1" rows count; the
		// visible entry counts every row. An empty entry gives zero.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
		BigDecimal totalValue = BigDecimal.ZERO;
		for (DynamicObject row : entryEntity) {
			if ("entryentity".equals(entryentity)) {
				if (!"1".equals(row.getString("datatype"))) {
					continue;
				}
			}
			totalValue = totalValue.add(row.getBigDecimal(value));
		}
		return totalValue;
	}

	/**
	 * 成本对象赋值物料等
	 */
	private void setMaterial() {
		// Copies material and auxpty from the cost object and looks up the material's base unit
		// through MatHelper, using a one-element id set. A cleared cost object or a missing
		// material clears the dependent fields.
		DynamicObject costobject = (DynamicObject) this.getModel().getValue("costobject");
		if (costobject == null) {
			this.getModel().setValue("material", null);
			this.getModel().setValue("auxpty", null);
			this.getModel().setValue("baseunit", null);
		} else {
			this.getModel().setValue("material", costobject.get("material"));
			this.getModel().setValue("auxpty", costobject.get("auxpty"));
			DynamicObject material = costobject.getDynamicObject("material");
			if(material==null) {
				this.getModel().setValue("baseunit", null);
			} else {
				Set<Long> baseUnit = new HashSet<>(16);
				baseUnit.add(material.getLong("id"));
				this.getModel().setValue("baseunit",
						MatHelper.getMatBaseUnit(baseUnit).get(material.getLong("id")));
			}
		}
	}

	/**
	 * 设置标准金额
	 * @param entryentity
	 */
	private void setStandardamt(String entryentity) {
		// Visible rows are all recomputed, each write going through the showstdamt case. Hidden
		// rows only for datatype "1"; datatype "2" hidden rows are rebuilt from the visible ones
		// on save.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return;
		}
		if (entryentity.equals("showentryentity")) {
			for (DynamicObject entry : entryEntity) {
				setStandardamt(entry.getInt("seq") - 1);
			}
		} else {
			for (DynamicObject entry : entryEntity) {
				String datatype = entry.getString("datatype");
				if (!"1".equals(datatype)) {
					continue;
				}
				setStandardamtReal(entry.getInt("seq") - 1);
			}
		}
	}

	private void setStandardamt(int rowIndex) {
		// Standard amount = standard cost × header quantity, for example 2.5 × 4 = 10.
		BigDecimal initqty = (BigDecimal) this.getModel().getValue("initqty");
		BigDecimal stdcost = (BigDecimal) this.getModel().getValue("showstdcost", rowIndex);
		this.getModel().setValue("showstdamt", stdcost.multiply(initqty), rowIndex);
	}

	private void setStandardamtReal(int rowIndex) {
		BigDecimal initqty = (BigDecimal) this.getModel().getValue("initqty");
		BigDecimal stdcost = (BigDecimal) this.getModel().getValue("stdcost", rowIndex);
		this.getModel().setValue("stdamt", stdcost.multiply(initqty), rowIndex);
	}

	/**
	 * 新建是否从列表取数
	 */
	private void initByListData() {
		// For a new bill, takes org from the "org" custom parameter when the form has none. The
		// "costaccount" parameter is read only when org is already set. A given cost account also
		// sets the cost type and returns at once; otherwise a single eligible cost account is
		// picked for the org.
		IDataModel model = this.getModel();
		FormShowParameter fsp = this.getView().getFormShowParameter();
		DynamicObject org = model.getDataEntity().getDynamicObject("org");
		String accountorgId = "";
		String costaccountId = "";
		if (org == null) {
			accountorgId = (String) fsp.getCustomParam("org");
			// The org id arrives as a string and is set directly as the base-data value.
			model.setValue("org", accountorgId);
		} else {
			accountorgId = String.valueOf(org.getLong("id"));
			costaccountId = (String) fsp.getCustomParam("costaccount");

		}
		if (!CadEmptyUtils.isEmpty(costaccountId)) {
			model.setValue("costaccount", costaccountId);
			Long costType=ScaInitHelper.getCostType(Long.parseLong(costaccountId));
			this.getModel().setValue("costtype", costType);
			return;
		}

		if (!CadEmptyUtils.isEmpty(accountorgId)) {
			setCostaccount(Long.parseLong(accountorgId));
		}
		this.getView().updateView("costaccount");
		this.getView().updateView("costtype");
	}

	/**
	 * 选择费用要素后带出成本要素
	 *
	 * @param e
	 */
	private void setElement(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		// Works on the row held by the first change, not on the focused row.
		if (changeSet == null || changeSet.length <= 0) {
			return;
		}
		ChangeData changeData = changeSet[0];
		DynamicObject row = changeData.getDataEntity();
		DynamicObject subelement = row.getDynamicObject("showsubelement");
		if (subelement == null) {
			return;
		}
		QFilter subeleIdFilter = new QFilter("subelement", "=", subelement.getLong("id"));
		DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail",
				"element.id AS element", new QFilter[] { subeleIdFilter });
		if (elementDetail != null) {
			int seq = row.getInt("seq");
			int rowIndex = seq - 1;

			// The element is taken from the first cad_elementdetail record for the subelement.
			// Setting it reaches the showelement case, where setSubElement finds the relation and
			// keeps the subelement.
			this.getModel().setValue("showelement", elementDetail.getLong("element"), rowIndex);
		}
	}

	/**
	 * 成本要素变更后，若与费用要素无关联则清空费用要素
	 *
	 * @param e
	 */
	private void setSubElement(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet == null || changeSet.length <= 0) {
			return;
		}
		ChangeData changeData = changeSet[0];
		DynamicObject row = changeData.getDataEntity();
		DynamicObject element = row.getDynamicObject("showelement");
		DynamicObject subelement = row.getDynamicObject("showsubelement");
		// Both must be set before the pair can be checked; otherwise nothing is cleared.
		if (element == null || subelement == null) {
			return;
		}
		QFilter eleQF = new QFilter("element", "=", element.getLong("id"));
		QFilter subeleQF = new QFilter("subelement", "=", subelement.getLong("id"));
		boolean existRelation = QueryServiceHelper.exists("cad_elementdetail",
				new QFilter[] { eleQF, subeleQF });
		if (existRelation) {

			return;
		}

		// The subelement is cleared on the entry's current row, not on the row named in the
		// change.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("showentryentity");
		this.getModel().setValue("showsubelement", null, rowIndex);

	}

	/**
	 * A cost account is filled in only when the org has exactly one standard-cost-enabled account;
	 * with none or several, the user has to choose.
	 */
	private void setCostaccount(long orgId) {
		DynamicObjectCollection costaccounts = getCostaccount(orgId);
		if (costaccounts == null || costaccounts.size() == 0) {
			return;
		}
		if (costaccounts.size() > 1) {
			return;
		}
		DynamicObject costaccount = (DynamicObject) costaccounts.get(0);
		this.getModel().setValue("costaccount", costaccount.getLong("id"));
		Long costType=ScaInitHelper.getCostType(costaccount.getLong("id"));
		this.getModel().setValue("costtype", costType);
	}

	/**
	 * The currency comes from the calculation policy of the cost account, found by a separate
	 * query; it sets the rounding precision used by every spread.
	 */
	private void setCurrency() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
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
	}

	private DynamicObjectCollection getCostaccount(Long orgId) {
		// Only cost accounts of this calculation org that have standard cost enabled are returned,
		// ordered by number.
		QFilter accountorgQF = new QFilter("calorg", "=", orgId);
		QFilter enablestdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
		String orderby = "enablestandardcost DESC, number ASC";
		DynamicObjectCollection result = QueryServiceHelper.query("cal_bd_costaccount", "id, name",
				new QFilter[] { accountorgQF, enablestdtQF }, orderby);
		return result;
	}

	/**
	 * Registers selection-list filters that depend on the current header and row values; each
	 * lambda reads the model when the list is about to open.
	 */
	private void initFilter() {
		BasedataEdit costcenterInput = this.getControl("costcenter");
		costcenterInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			// Without an org, the cost center list is left unfiltered; with one, it shows centers
			// with org duty number "4" under that accounting org.
			if (org == null) {
				qFilters.clear();
				return;
			}
			qFilters.add(new QFilter("orgduty.number", "=", "4"));
			qFilters.add(new QFilter("accountorg", "=", org.getLong("id")));
		});

		BasedataEdit costaccountInput = this.getControl("costaccount");
		costaccountInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			if (org == null) {
				return;
			}
			List<QFilter> qFilters = filterParameter.getQFilters();
			// Cost accounts are limited to those enabled for the org according to StartCostHelper,
			// for the current app.
			qFilters.add(StartCostHelper.getEnableQfilterByOrg(org.getLong("id"), false, AppIdHelper.getCurAppNum(this.getView())));
		});

		BasedataEdit costObjectInput = this.getControl("costobject");
		costObjectInput.addBeforeF7SelectListener(evt -> {
			DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			List<QFilter> qf = filterParameter.getQFilters();
			// A-提报状态单据；C-审批状态单据
			qf.add(new QFilter("bizstatus", "=", "A"));
			qf.add(new QFilter("billstatus", "=", "C"));
			// Cost objects that already have an opening-cost record for the selected cost account
			// are left out.
			qf.add(getCostAccountQF());
			// The status filters are added before this check, but the list is cancelled when no
			// cost center is set, and the user is told to enter one.
			if (costCenter == null) {
				evt.setCancel(true);
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先录入成本中心。", "WipCostInitEditPlugin_2", "macc-sca-form", new Object[0]));
				return;
			}
			qf.add(new QFilter("costcenter", "=", costCenter.getLong("id")));
		});

		BasedataEdit subelementInput = this.getControl("showsubelement");
		subelementInput.addBeforeF7SelectListener(evt -> {
			int rowIndex = this.getModel().getEntryCurrentRowIndex("showentryentity");
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			// Subelements already chosen on other visible rows are left out, and the list is
			// further limited to the type of the row's element when there is one.
			QFilter duplicatedSubEleFilter = getDuplicatedSubEleFilter(rowIndex);
			if (duplicatedSubEleFilter != null) {
				filterParameter.getQFilters().add(duplicatedSubEleFilter);
			}
			DynamicObject element = (DynamicObject) this.getModel().getValue("showelement", rowIndex);
			if (element == null) {
				return;
			}
			QFilter qf = new QFilter("type", "=", element.getString("type"));
			filterParameter.getQFilters().add(qf);
		});

	}

	private QFilter getDuplicatedSubEleFilter(int rowIndex) {

		// Other rows are told apart from the current one by object identity, so a second row
		// holding the same subelement still counts. Returns null when there are no other rows.
		DynamicObjectCollection entryEntity = getModel().getDataEntity(true)
				.getDynamicObjectCollection("showentryentity");
		DynamicObject currentRow = entryEntity.get(rowIndex);
		Set<Long> alreadySelectedSubElementIds = new HashSet<>(16);
		for (DynamicObject row : entryEntity) {
			if (row == currentRow) {
				continue;
			}
			long subElementId = row.getLong("showsubelement.id");
			alreadySelectedSubElementIds.add(subElementId);
		}
		if (!CadEmptyUtils.isEmpty(alreadySelectedSubElementIds)) {
			return new QFilter("id", "not in", alreadySelectedSubElementIds);
		} else {
			return null;
		}
	}

	/**
	 * Returns a filter that leaves out cost objects already having an sca_wipcostinit record for
	 * the cost account. With no cost account or no such records, "id != 0" is returned so the
	 * caller always has a filter to add.
	 */
	private QFilter getCostAccountQF() {
		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
		if (costAccount != null) {
			QFilter costAccountQF = new QFilter("costaccount", "=", costAccount.getLong("id"));
			QFilter[] checkQf = { costAccountQF };
			DynamicObjectCollection res = QueryServiceHelper.query("sca_wipcostinit", "costobject", checkQf);
			if (!CadEmptyUtils.isEmpty(res)) {
				List<Long> costObjectList = DynamicObjectHelper.getIdList(res, "costobject");
				return new QFilter("id", "not in", costObjectList);
			}
		}
		return new QFilter("id", "!=", 0L);
	}
}
