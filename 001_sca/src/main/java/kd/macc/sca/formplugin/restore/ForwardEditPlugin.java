/*
 * Drives an adjustment bill's edit form through platform events. On a new bill it fills the date,
 * owner, business type, bill type, counterparty type, cost account, currency and department from
 * the calculation org and its app parameters. beforeF7Select narrows each lookup list using values
 * already entered, and propertyChanged cascades edits: cost account to currency and sub-entry
 * visibility, business type to bill type, material to unit, lot and assist state, warehouse to
 * location, and creation type to difference type. Imported rows are given fixed status values
 * instead. The private string fields hold the field keys that both event handlers match on.
 */
package kd.macc.sca.formplugin.restore;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.common.helper.AccountingSysHelper;
import kd.macc.sca.common.helper.CommonSettingHelper;
import kd.macc.sca.common.helper.OrgHelper;
import kd.macc.sca.common.helper.SCMHelper;

/**
 * 编辑界面插件
 *
 */
public class ForwardEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Field keys shared by getValue/setValue, getControl and the name checks in beforeF7Select and
	 * propertyChanged; renaming one changes which branch a field reaches.
	 */
	private String costaccount = "costaccount";
	private String billtype = "billtype";
	private String warehouse = "warehouse";
	private String location = "location";
	private String material = "material";
	private String biztype = "biztype";
	private String bizdate = "bizdate";
	private String lot = "lot";
	private String entry = "entryentity";
	private String baseunit = "baseunit";
	private String storageorgunit = "storageorgunit";

	@Override
	public void afterCreateNewData(EventObject e) {
		// The business date is always set to now; every other default depends on a calorg value
		// being present.
		getModel().setValue(bizdate, new Date());
		DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
		if (calOrg != null) {
			long orgId = calOrg.getLong("id");
			// The owner is written to entry row 0 only, using the calculation org id.
			getModel().setValue("owner", orgId, 0);
			String biztype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L,
					"handcostadjustbiztype");
			DynamicObject billtype = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10",
					orgId, 0L, "handcostadjustbilltype");
			// Both app parameters are required; if either is missing, a message is shown and
			// business type, bill type, cost account and department stay unset.
			if (biztype != null && billtype != null) {
				getModel().setValue("biztype", biztype);
				getModel().setValue("billtype", billtype.get("id"));
				// Business type "A" pairs with suppliers and any other value with customers, the
				// same rule used in initImportData and setBillType.
				if ("A".equals(biztype)) {
					getModel().setValue("cstype", "bd_supplier");
				} else {
					getModel().setValue("cstype", "bd_customer");
				}
				Long userId = Long.valueOf(RequestContext.get().getUserId());
				// The calculation org used for the cost account and department is resolved again
				// from the current user and calorg, so it can differ from calorg itself.
				Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, orgId, "cal_costadjustbill");
				setCostAccountByCalOrg(calOrgId);
				this.initDept(calOrgId);
			} else {
				this.getView().showMessage(ResManager.loadKDString(
						"当前用户所属组织未维护成本调整单参数，请进入系统云--配置工具--系统参数--存货核算下,选择当前用户组织后,对手工新增成本调整单进行相应配置",
						"ForwardEditPlugin_0", "macc-sca-form", new Object[0]));
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	/**
	 * Picks the first of the user's departments, in the order returned, that is among the
	 * administrative units found for the calculation org. Example: units [10, 20] and user
	 * departments [30, 20, 10] give 20. If units are found but none match, adminorg is left
	 * unchanged. If no units are found, the user's first department is used without any check.
	 */
	private void initDept(Long calOrgId) {

		long userId = UserServiceHelper.getCurrentUserId();
		List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
				OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), calOrgId, true);
		if ((deptids != null) && (deptids.size() > 0)) {
			List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId, false);
			if ((userdeptIds != null) && (userdeptIds.size() > 0)) {
				for (Long deptId : userdeptIds) {
					if (deptids.contains(deptId)) {
						getModel().setValue("adminorg", deptId);
						break;
					}
				}
			}
		} else {
			List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId, false);
			if ((userdeptIds != null) && (userdeptIds.size() > 0)) {
				getModel().setValue("adminorg", userdeptIds.get(0));
			}
		}
	}

	/**
	 * Every imported row is forced to billstatus "A", createtype "O", difftype "B" and billcretype
	 * "import", whatever the file holds. Difftype "B" matches what propertyChanged derives for
	 * createtype "O".
	 */
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		Iterator iterator = sourceDataList.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> sourceData = (Map<String, Object>) iterator.next();
			sourceData.put("billstatus", "A");
			sourceData.put("createtype", "O");
			sourceData.put("difftype", "B");
			sourceData.put("billcretype", "import");
			String biztype = (String) sourceData.get("biztype");
			if ("A".equals(biztype))
				sourceData.put("cstype", "bd_supplier");
			else
				sourceData.put("cstype", "bd_customer");
		}
	}

	/**
	 * Looks up the cost account for the calculation org, then reads the currency of that account's
	 * calculation policy. When there is no account, costaccount is cleared but currency keeps its
	 * previous value.
	 */
	private void setCostAccountByCalOrg(Long calOrg) {

		DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
		if (costAccount != null) {
			DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy",
					"id,currency", new QFilter[] { new QFilter("id", "=", costAccount.getLong("calpolicy")) });
			getModel().setValue("costaccount", costAccount.getLong("id"));
			// The currency comes from the first row of the policy query.
			getModel().setValue("currency", ((DynamicObject) coll.get(0)).get("currency"));
		} else {
			getModel().setValue("costaccount", null);
		}
	}

	/**
	 * Sets the bill type and counterparty type from the current business type: "A" selects one
	 * fixed bill type id, and any other value selects the other. When isChange is true and the
	 * type is "A", custsupplier is also cleared. Values are written between beginInit and endInit,
	 * and the three fields are then refreshed in the view by explicit calls.
	 */
	private void setBillType(boolean isChange) {

		Object biztype = getModel().getValue(this.biztype);
		getModel().beginInit();
		if ("A".equals(biztype)) {
			getModel().setValue(this.billtype, "366348248593474560");
			if (isChange)
				getModel().setValue("custsupplier", null);
			getModel().setValue("cstype", "bd_supplier");
		} else {
			getModel().setValue(this.billtype, "452682831861140480");
			getModel().setValue("cstype", "bd_customer");
		}
		getModel().endInit();
		getView().updateView(this.billtype);
		getView().updateView("cstype");
		getView().updateView("custsupplier");
	}

	@Override
	public void registerListener(EventObject e) {
		// Eight lookup fields route their F7 open to beforeF7Select below; a field left out here
		// gets no filtering from this plugin.
		BasedataEdit costaccount = (BasedataEdit) this.getControl(this.costaccount);
		costaccount.addBeforeF7SelectListener(this);
		BasedataEdit billtype = (BasedataEdit) this.getControl(this.billtype);
		billtype.addBeforeF7SelectListener(this);
		BasedataEdit material = (BasedataEdit) this.getControl(this.material);
		material.addBeforeF7SelectListener(this);
		BasedataEdit warehouseEdit = (BasedataEdit) this.getControl(this.warehouse);
		warehouseEdit.addBeforeF7SelectListener(this);
		BasedataEdit locationEdit = (BasedataEdit) this.getControl(this.location);
		locationEdit.addBeforeF7SelectListener(this);
		BasedataEdit StorageorgUnit = (BasedataEdit) this.getControl(this.storageorgunit);
		StorageorgUnit.addBeforeF7SelectListener(this);
		BasedataEdit Invtype = (BasedataEdit) this.getControl("invtype");
		Invtype.addBeforeF7SelectListener(this);
		BasedataEdit ownerEdit = (BasedataEdit) this.getControl("owner");
		ownerEdit.addBeforeF7SelectListener(this);

		this.addItemClickListeners(new String[] { "tbmain" });
		this.addItemClickListeners(new String[] { "advcontoolbarap" });
	}

	/**
	 * Dispatches on the field name and either replaces the lookup list filter or throws a
	 * KDBizException with a message when a prerequisite field is empty. Field names with no
	 * matching branch open unfiltered.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {

		String sourceID = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		if (this.costaccount.equals(sourceID)) {
			DynamicObject costAccount = (DynamicObject) getModel().getValue("calorg");
			if (costAccount != null) {
				QFilter qf = new QFilter("calorg.id", "=", costAccount.getPkValue());
				showParameter.getListFilterParameter().setFilter(qf);
			}
		} else if (this.billtype.equals(sourceID)) {
			// Bill types come from the common setting: inbound types when the business type is
			// "A", otherwise outbound types. An empty configured list throws instead of opening
			// the lookup.
			Object biztype = getModel().getValue(this.biztype);
			DynamicObject warehouse = CommonSettingHelper.getSettingObj();
			Set<String> calBillTypeIds = new HashSet<>();
			if ("A".equals(biztype)) {
				DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection("calinbilltypes");
				if (locationCol.size() < 1) {
					throw new KDBizException(ResManager.loadKDString(
							"请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据", "ForwardEditPlugin_1",
							"macc-sca-form", new Object[0]));
				}
				for (DynamicObject calInBillType : locationCol) {
					// Rows without base data are skipped, and the filter matches bill types by
					// number, not by id.
					if (calInBillType.getDynamicObject("fbasedataid") != null) {
						calBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
					}
				}
			} else {
				DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection("caloutbilltypes");
				if (locationCol.size() < 1) {
					throw new KDBizException(ResManager.loadKDString(
							"请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据", "ForwardEditPlugin_2",
							"macc-sca-form", new Object[0]));
				}
				for (DynamicObject calInBillType : locationCol) {
					if (calInBillType.getDynamicObject("fbasedataid") != null) {
						calBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
					}
				}
			}
			QFilter qf = new QFilter("number", "in", calBillTypeIds);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (this.warehouse.equals(sourceID)) {
			int rowIndex = event.getRow();
			// Uses the storage org of the same entry row. Without it, the list is limited to the
			// single fixed id 688888; otherwise it holds the warehouse ids returned for that org's
			// number.
			DynamicObject warehouse = (DynamicObject) getModel().getValue(this.storageorgunit, rowIndex);
			Long[] ownerIds = new Long[] { Long.valueOf(688888L) };
			if (warehouse != null) {
				ownerIds = SCMHelper.getAllWarehouseIDs(warehouse.getString("number"));
			}
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ownerIds));
		} else if (this.location.equals(sourceID)) {
			int rowIndex = event.getRow();
			// Locations are taken from the chosen warehouse's own "entryentity" rows. Without a
			// warehouse, the list is limited to the fixed id 688888; a warehouse with no rows
			// gives an empty id list.
			DynamicObject warehouse = (DynamicObject) getModel().getValue(this.warehouse, rowIndex);
			List<Long> ids = new ArrayList<>();
			ids.add(Long.valueOf(688888L));
			if (warehouse != null) {
				DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection(this.entry);
				ids = getLoactionIds(locationCol);
			}
			QFilter qf = new QFilter("id", "in", ids);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (this.storageorgunit.equals(sourceID)) {
			DynamicObject costAccount = (DynamicObject) getModel().getValue("calorg");
			List<Long> storageOrgIdList = new ArrayList<>();
			if (costAccount != null) {
				// With no calorg, the id list stays empty, so the filter is "id in" an empty list.
				storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(costAccount.getLong("id"));
			}
			QFilter qf1 = new QFilter("id", "in", storageOrgIdList);
			showParameter.getListFilterParameter().setFilter(qf1);
		} else if (this.material.equals(sourceID)) {
			DynamicObject costAccount = (DynamicObject) getModel().getValue(this.storageorgunit);
			// The material branch sets no filter; it only checks that a storage org is entered
			// before the lookup opens.
			if (costAccount == null)
				throw new KDBizException(ResManager.loadKDString("请录入库存组织。", "ForwardEditPlugin_3",
						"fi-cal-formplugin", new Object[0]));
		}
		/**
		 * 过滤成本账簿负责人
		 */
		else if ("owner".equals(sourceID)) {
			DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");

			if (costAccount == null) {
				throw new KDBizException(ResManager.loadKDString("请录入成本账簿。", "ForwardEditPlugin_4",
						"fi-cal-formplugin", new Object[0]));
			}
			Long costAccountId = costAccount.getLong("id");
			// The owner list is limited to the owners returned for the selected cost account.
			Long[] ownerIds = AccountingSysHelper.getOwners(costAccountId);

			QFilter qf = new QFilter("id", "in", ownerIds);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if ("invtype".equals(sourceID)) {
			// Only inventory types flagged isforwardamount and with enable "1" are listed.
			QFilter qFilter = new QFilter("isforwardamount", "=", true);
			qFilter.and("enable", "=", "1");
			showParameter.getListFilterParameter().setFilter(qFilter);

		}

	}

	/**
	 * Collects "location.id" from each row; a null or empty collection returns an empty list.
	 */
	private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {

		List<Long> ids = new ArrayList<>();
		if ((locationCol == null) || (locationCol.size() == 0))
			return ids;
		for (Iterator iterator = locationCol.iterator(); iterator.hasNext();) {
			DynamicObject locDym = (DynamicObject) iterator.next();
			ids.add(Long.valueOf(locDym.getLong("location.id")));
		}
		return ids;
	}

	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propertyName = property.getName();
		// Reads the currency and the calbycostelement flag from the cost account's calculation
		// policy. Clearing the account sets currency to null and hides subentryentity.
		if (this.costaccount.equals(propertyName)) {
			DynamicObject costaccount = (DynamicObject) getModel().getValue(this.costaccount);
			Object currecy = null;
			boolean isopenlocation = false;
			if (costaccount != null) {
				Object accountID = costaccount.getPkValue();
				DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount",
						"calpolicy.currency.id,calpolicy.calbycostelement", new QFilter[] {
								new QFilter("id", "=", accountID) });
				currecy = rs.get("calpolicy.currency.id");
				isopenlocation = rs.getBoolean("calpolicy.calbycostelement");
			}
			getModel().beginInit();
			getModel().setValue("currency", currecy);
			getModel().endInit();
			getView().updateView(this.entry);
			getView().updateView("currency");
			getView().setVisible(Boolean.valueOf(isopenlocation), new String[] { "subentryentity" });
			getView().updateView("subentryentity");
		} else if (this.biztype.equals(propertyName)) {
			// Passing true also clears custsupplier when the new business type is "A".
			setBillType(true);
		} else if (this.material.equals(propertyName)) {
			// Only the first entry of the change set is handled, so only one row is updated per
			// event.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			DynamicObject materialInfo = (DynamicObject) getModel().getValue(this.material, rowIndex);
			if (materialInfo == null) {
				return;
			}
			DynamicObject storageorgunit = (DynamicObject) getModel().getValue(this.storageorgunit, rowIndex);
			if (storageorgunit == null) {
				throw new KDBizException(ResManager.loadKDString("请录入库存组织。", "ForwardEditPlugin_3",
						"fi-cal-formplugin", new Object[0]));
			}
			QFilter qFilter = new QFilter("masterid", "=", materialInfo.getPkValue());
			DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper
					.queryBaseData("bd_materialinventoryinfo", storageorgunit.getLong("id"), qFilter,
							"id,enablelot");
			boolean isuseauxpty = materialInfo.getBoolean("isuseauxpty");
			boolean enablelot = false;

			// No inventory info for the material at that storage org clears the material in that
			// row and throws, so the row keeps no material.
			if ((stockMaterialInfos == null) || (stockMaterialInfos.size() <= 0)) {
				getModel().setValue(this.material, null, rowIndex);
				getView().updateView(this.material, rowIndex);
				throw new KDBizException(
						ResManager.loadKDString("请先维护该物料在相应库存组织下的物料库存策略。", "ForwardEditPlugin_5",
								"macc-sca-form", new Object[0]));
			}
			// The lot flag comes from the first inventory info record returned.
			enablelot = ((DynamicObject) stockMaterialInfos.get(0)).getBoolean("enablelot");

			DynamicObject baseunit = (DynamicObject) materialInfo.getDynamicObject(this.baseunit);
			getModel().beginInit();
			getModel().setValue(this.baseunit, baseunit.get("id"), rowIndex);
			// Assist and lot cells are enabled only when the material or inventory info allows
			// them, and disabled cells are cleared so no stale value is kept.
			getView().setEnable(Boolean.valueOf(isuseauxpty), rowIndex, new String[] { "assist" });
			getView().setEnable(Boolean.valueOf(enablelot), rowIndex, new String[] { this.lot });
			if (!isuseauxpty) {
				getModel().setValue("assist", null, rowIndex);
			}
			if (!enablelot) {
				getModel().setValue(this.lot, null, rowIndex);
			}
			getView().updateView(this.lot, rowIndex);
			getView().updateView("assist", rowIndex);
			getView().updateView(this.baseunit, rowIndex);
			getModel().endInit();
		} else if (this.warehouse.equals(propertyName)) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			DynamicObject materialInfo = (DynamicObject) getModel().getValue(this.warehouse, rowIndex);
			if (materialInfo == null) {
				return;
			}
			// The location cell is enabled only for warehouses with isopenlocation set; otherwise
			// the location is cleared.
			boolean isopenlocation = materialInfo.getBoolean("isopenlocation");
			getModel().beginInit();
			getView().setEnable(Boolean.valueOf(isopenlocation), rowIndex, new String[] { this.location });
			if (!isopenlocation) {
				getModel().setValue(this.location, null, rowIndex);
			}
			getView().updateView(this.location, rowIndex);
			getModel().endInit();
		} else if ("createtype".equals(propertyName)) {
			String createType = (String) getModel().getValue("createtype");
			// Creation types M, G, H, K, P, Q, R, S and T give difftype "A"; any other value,
			// including empty, gives "B". For example, the "O" set by initImportData yields "B".
			if ((StringUtils.isNotEmpty(createType))
					&& ((createType.equals("M")) || (createType.equals("G")) || (createType.equals("H"))
							|| (createType.equals("K")) || (createType.equals("P")) || (createType.equals("Q"))
							|| (createType.equals("R")) || (createType.equals("S")) || (createType.equals("T")))) {
				getModel().setValue("difftype", "A");
			} else
				getModel().setValue("difftype", "B");
		}
	}
}
