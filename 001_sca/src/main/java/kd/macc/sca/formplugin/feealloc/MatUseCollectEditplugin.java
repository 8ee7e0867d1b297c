/*
 * Drives the edit form of a material-consumption collection bill, keeping lookups, linked fields
 * and locked fields consistent with the organisation, cost center and source of the bill.
 * registerListener attaches F7 lookup handlers that restrict or block choices based on values
 * already on the bill. beforeBindData applies the account org, manufacturing org and cost center
 * passed in as custom show parameters, and caches the account org in the page cache for the
 * cost-center and manuorg lookups. afterBindData fills display quantities and locks fields by
 * source, and propertyChanged keeps dependent fields in step. An unaudit of an allocated bill is
 * cancelled, confirmed by the user, then re-run through the operation service in confirmCallBack.
 */
package kd.macc.sca.formplugin.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.sca.common.helper.MatUseHelper;

/**
 * 材料耗用归集-编辑页面
 */
public class MatUseCollectEditplugin extends AbstractBillPlugIn{

	
	/**
	 * Each key serves as both a form field name and a custom show-parameter name; ACCTORG (the
	 * "org" field) is also the page-cache key for the account org id.
	 */
	private static final String COSTCENTER = "costcenter";
	private static final String ACCTORG = "org";
	private static final String MANUORG = "manuorg";
	
	/**
	 * Adds the trace-up click listener and one before-F7 handler per lookup field; each handler
	 * reads the bill's current values at the moment the lookup opens, so it reflects edits made
	 * after registration.
	 */
	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		// Clicks on bar_traceup are handled in itemClick.
		this.addClickListeners(new String[] {"bar_traceup"});
		BasedataEdit costcenter = (BasedataEdit) this.getControl(COSTCENTER);
		BasedataEdit costObject = (BasedataEdit) this.getControl("costobject");
		BasedataEdit material = (BasedataEdit) this.getControl("material");
		BasedataEdit matversion = (BasedataEdit) this.getControl("matversion");
		BasedataEdit location = (BasedataEdit) this.getControl("location");
		BasedataEdit productgroup = (BasedataEdit) this.getControl("productgroup");
		BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
		
		// Read once here and captured by the handlers below; in this class the cache is written
		// only by beforeBindData, when a non-zero account org id was passed in, and otherwise this
		// stays null.
		String acctOrg = (String) this.getPageCache().get(ACCTORG);
		
		costcenter.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// With no cached account org, the cost center lookup is left unfiltered. With one,
				// it is limited to cost centers CostCenterHelper allows for that org and the
				// bill's single manuorg. For example, acctOrg "100" and manuorg 200 give
				// getCostCenterByMultFactory(100, [200], appId).
				if (!CadEmptyUtils.isEmpty(acctOrg)) {
					Long manuorgId = getModel().getDataEntity().getLong("manuorg.id");
					List<Long> manuOrgList = new ArrayList<Long>();
					manuOrgList.add(manuorgId);
					QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(Long.parseLong(acctOrg), manuOrgList, getView().getFormShowParameter().getAppId());
					listShowParameter.getListFilterParameter().getQFilters().add(costCenterIdFilter);
				}
			}
		});
		
		// The manuorg and productgroup controls are null-checked before use, unlike the other
		// controls.
		if(manuorg!=null) {
			manuorg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
				
				@Override
				public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

					// When no account org was cached, the account org id comes from the bill's own
					// org field instead.
					Long acctOrgId = acctOrg==null?  (Long) getModel().getDataEntity().getDynamicObject("org").getLong("id"): Long.parseLong(acctOrg);
					ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					// Only production orgs that the current user has permission for under that
					// account org, for this bill's entity type, are offered.
					List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, getBillEntityId());
					QFilter orgfilter = new QFilter("id", "in", manuorgList);
					listShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
					
				}
			});
		}
		
		// A cost object can only be chosen after a cost center; the list is then filtered by
		// getCostObjectQFilters.
		costObject.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				DynamicObject costcenter = (DynamicObject) getModel().getDataEntity().getDynamicObject(COSTCENTER);
				if (costcenter == null) {
					getView().showErrorNotification(
							ResManager.loadKDString("请先选择“成本中心”。", "MatUseCollectEditplugin_0", "macc-sca-form"));
					// Cancelling keeps the lookup from opening, and the return keeps
					// getCostObjectQFilters from reading the missing cost center.
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				QFilter[] filters = getCostObjectQFilters(beforeF7SelectEvent);
				listShowParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
			}

		});

		// With no cost center the material lookup is cancelled with a tip; the isShowAllNoOrg
		// custom parameter is set on the list parameter either way.
		material.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				DynamicObject costcenter = (DynamicObject) getModel().getDataEntity().getDynamicObject(COSTCENTER);
				if (costcenter == null) {
					getView().showTipNotification(
							ResManager.loadKDString("请选择成本中心。", "MatUseCollectEditplugin_1", "macc-sca-form"));
					beforeF7SelectEvent.setCancel(true);
				}
				ListShowParameter fParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				fParameter.setCustomParam("isShowAllNoOrg", "true");
			}
		});

		// getMatVersionFilter returns null when the row has no material, in which case the version
		// lookup opens without a material filter.
		matversion.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				QFilter filter = getMatVersionFilter(beforeF7SelectEvent);
				if (filter != null) {
					ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					listShowParameter.getListFilterParameter().getQFilters().add(filter);
				}
			}
		});

		// getlocationFilter itself cancels the event and returns null when the row has no
		// warehouse, so a null result only skips adding the filter.
		location.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				QFilter filter = getlocationFilter(beforeF7SelectEvent);
				if (filter != null) {
					ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					listShowParameter.getListFilterParameter().getQFilters().add(filter);
				}
			}
		});
		if (productgroup != null) {
			productgroup.addBeforeF7SelectListener(new BeforeF7SelectListener() {
				public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
					// 仅显示 grouptype = 3 的生产组
					QFilter[] filter = getProGroupFilter(beforeF7SelectEvent);
					ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					listShowParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filter));
				}
			});
		}
	}
	
	/**
	 * Returns the entity name of the bound model, which serves as the permission entity for the
	 * manuorg lookup.
	 */
	protected String getBillEntityId(){
		return getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void afterCreateNewData(EventObject event) {
		// New bills record the app id of the show parameter in appnum; beforeImportData does the
		// same for imported rows.
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String appId = fsp.getAppId();
		this.getModel().setValue("appnum", appId);
	}

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String acctOrg = (String) formShowParameter.getCustomParam(ACCTORG);
		String costCenter = (String) formShowParameter.getCustomParam(COSTCENTER);
		String manuOrg = (String) formShowParameter.getCustomParam(MANUORG);

		// 获取当前应用
		String appNum = AppIdHelper.getCurAppNum(this.getView());
		// In the aca app, the new button and the source audit date are hidden.
		if ("aca".equalsIgnoreCase(appNum)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_new" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "srcauditdate" }); // 隐藏来源审核日期
		}

		// A passed account org of "0" means no org: the field is cleared and nothing is cached, so
		// the manuorg lookup falls back to the org field.
		if (!StringUtils.isEmpty(acctOrg) && !"0".equals(acctOrg)) {
			this.getModel().setValue(ACCTORG, acctOrg);
			this.getPageCache().put(ACCTORG, acctOrg);
		}
		if ("0".equals(acctOrg)) {
			this.getModel().setValue(ACCTORG, null);
			
		}
		
		// A non-zero manufacturing org passed in is set and locked, so the bill stays tied to the
		// caller's plant.
		if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "manuorg" });// 生产组织控制不可编辑
			this.getModel().setValue(MANUORG, manuOrg);
		}
		if ("0".equals(manuOrg)) {
			this.getModel().setValue(MANUORG, null);
		}
		// Cost center has no "0" case: any non-empty id passed in is set and the field is locked.
		if (!StringUtils.isEmpty(costCenter)) {
			this.getView().setEnable(Boolean.FALSE, new String[] { COSTCENTER });// 成本中心控制不可编辑
			this.getModel().setValue(COSTCENTER, costCenter);
		}
		// New bills default to source MANUALENTER, which setEnablePropBySource leaves fully
		// editable.
		if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
			this.getModel().setValue("source", "MANUALENTER");
		}

		// Clears the changed flag so that the values set above do not mark a freshly opened bill
		// as modified.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
		// A viewOnly parameter of "view" hides the new, modify, audit and trace-up buttons and
		// disables row adding, deleting and the advanced toolbar items.
		String viewOnly = (String) this.getView().getFormShowParameter().getCustomParam("viewOnly");  

		if ("view".equalsIgnoreCase(viewOnly)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_modify", "bar_audit", "bar_traceup"});
			this.getView().setEnable(Boolean.FALSE, new String[]{"addrow", "delrow", "advconbaritemap", "advconbaritemap1"});
		}
		String source = this.getModel().getDataEntity().getString("source");
		// Any source starting with SYSIMPORT disables the fs_baseinfo panel; setEnablePropBySource
		// below then locks specific fields per source.
		if (!StringUtils.isEmpty(source) && source.startsWith("SYSIMPORT")) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo"});
		}

		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        Object productgroup = null;
        DynamicObject costobject = null;
		String appNum = AppIdHelper.getCurAppNum(this.getView());

        // showqty is the edited copy of qty and must be filled from qty for each row on load. In
        // the aca app, each row's product group is also refilled from its cost object, and rows
        // without a cost object are skipped.
        for(int row = 0 ; row < entries.size() ; row++){
        	this.getModel().setValue("showqty", ((DynamicObject)entries.get(row)).getBigDecimal("qty"), row);
			if ("aca".equalsIgnoreCase(appNum)) {
				costobject = ((DynamicObject)entries.get(row)).getDynamicObject("costobject");
				if (costobject != null) {
					productgroup = costobject.get("productgroup");
					this.getModel().setValue("productgroup", productgroup, row);
				}
			}
        }
		// Manuorg visibility and source-based locking are applied after the row values are filled.
		changManuorgStatus();
		this.setEnablePropBySource();
        // Reset again so the row values written during binding do not count as user edits.
        this.getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		// Only the first entry of the change set is read; header fields report a negative row
		// index, which the row-level cases guard against.
		int rowIndex =  args.getChangeSet()[0].getRowIndex();
		DynamicObject material = null;
		BigDecimal showqty = null;
		DynamicObject costcenter = null;
		DynamicObject warehouse = null;
		DynamicObject costobject = null;
		Object productgroup = null;
		switch (name) {
			// A new cost center copies its account org onto the bill; clearing the cost center, or
			// one with no account org, leaves the org as it was.
			case COSTCENTER:
				//部分相关字段联动
				costcenter = (DynamicObject)args.getChangeSet()[0].getNewValue();
				if(costcenter!=null) {
					DynamicObject accountorg = costcenter.getDynamicObject("accountorg");
					if(accountorg!=null) {
						this.getModel().setValue(ACCTORG, accountorg);
					}
				}
				break;
			
			// Choosing a material sets the unit and switches the version, auxiliary property and
			// lot fields of that row on or off.
			case "material":
				if(rowIndex < 0){
					return;
				}
				material = (DynamicObject)this.getModel().getValue("material", rowIndex);
				if(material!=null){
					dealMatRelation(material, rowIndex);
				}
				break;
			// Copies the entered display quantity into qty, the field that the binding step reads
			// back into showqty.
			case "showqty":
				if(rowIndex < 0){
					return;
				}
				showqty = (BigDecimal) this.getModel().getValue("showqty", rowIndex);
				this.getModel().setValue("qty", showqty, rowIndex);
				break;
			// A status change re-applies the source-based field locks.
			case "billstatus":
				setEnablePropBySource();
				break;
				
			// Any warehouse change clears the row's location. Location is then editable only when
			// the new warehouse has isopenlocation set, so clearing the warehouse also locks it.
			case "warehouse":
				this.getModel().setValue("location", null, rowIndex);
				warehouse = (DynamicObject) args.getChangeSet()[0].getNewValue();
				if (warehouse != null && warehouse.getBoolean("isopenlocation")) {
					this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"location"});
				} else {
					this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"location"});
				}
				break;
			// Only in the aca app, the product group follows the cost object; a null cost object
			// or product group leaves the current product group untouched.
			case "costobject":
					// 获取当前应用
					String appNum = AppIdHelper.getCurAppNum(this.getView());
					if ("aca".equalsIgnoreCase(appNum)) {
						costobject = (DynamicObject) this.getModel().getValue("costobject", rowIndex);
						productgroup = null;
						if (costobject != null) {
							productgroup = costobject.get("productgroup");
							if (productgroup != null) {
								this.getModel().setValue("productgroup", productgroup, rowIndex);
							}
						}
					}
					break;
			// An account org change re-checks whether the manufacturing org field should be shown.
			case "org":
				changManuorgStatus();
				
			default:
				break;
		}
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Trace-up needs a non-empty, non-zero sourcebillid; it then opens the upstream bill whose
		// type is the id of srcbilltype.
		if("bar_traceup".equals(evt.getItemKey())){
			String sourcebillid = this.getModel().getDataEntity().getString("sourcebillid");
			if(StringUtils.isEmpty(sourcebillid) || "0".equals(sourcebillid)){
				this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统引入，不能上查。", "MatUseCollectEditplugin_2", "macc-sca-form"));
				return;
			}
			DynamicObject srcbilltype = (DynamicObject)this.getModel().getValue("srcbilltype");
			String source = srcbilltype.getString("id");

			SrcBillShowerUtils.showSearchUpBill(this.getView(), source, Collections.singletonList(sourcebillid));

		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		// 获取当前应用
		String appId = this.getView().getFormShowParameter().getAppId();
		if (StringUtils.isEmpty(appId)) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("未获取到应用标识，请重新引入", "MatUseCollectEditplugin_3", "macc-sca-form"));
			return;
		}
		Map<String, Object> importData = e.getSourceData();
		Object bizdate = importData.get("bizdate"); // 业务日期
		Object bookdate = importData.get("bookdate"); // 入账日期
		// A row that has bizdate but no bookdate gets the bizdate as its bookdate too; a given
		// bookdate is never overwritten.
		if (bizdate != null && bookdate == null) {
			importData.put("bookdate", bizdate);
		}
		importData.put("appnum", appId); // 应用标识
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		//单据反审核前，若明细行已进行分配，先取消操作并提示确认，确认后再反审核。
		if("unaudit".equals(operateKey)){
			Object[] entryids = getEntryPrimarykeyValues();
			// When MatUseHelper.isAllNotAllocConfirm returns true for the entry ids, the unaudit
			// is cancelled and a confirm is shown instead; its callback id isDelete is handled in
			// confirmCallBack.
			boolean allNotAllocConfirm = MatUseHelper.isAllNotAllocConfirm(entryids);
			if(allNotAllocConfirm){
				args.setCancel(true);
				String msg = String.format(ResManager.loadKDString("材料耗用归集单：%s已经进行分配，反审核会删除分配结果。确认反审核 ?", "MatUseCollectEditplugin_4", "macc-sca-form"),getModel().getValue("billno"));
				this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("isDelete", this));
			}
		}
	}

	/**
	 * 判断是否可手工新增
	 */
	private boolean isManualNewAdd(String acctOrgId, String costCenterId){
		QFilter orgFilter = null;
		QFilter costCenterFilter = null;
		List<QFilter> filters = new ArrayList<>();
		if(StringUtils.isEmpty(acctOrgId) && StringUtils.isEmpty(costCenterId)){
			return true;
		}
		if(!StringUtils.isEmpty(acctOrgId)){
			QFilter qFilter = MatUseHelper.getCostCenterQFilter(acctOrgId, "matcollectway",this.getView().getFormShowParameter().getAppId());
			boolean exists = QueryServiceHelper.exists("bos_costcenter", new QFilter[]{qFilter});
			if(!exists){
				this.getView().showErrorNotification(ResManager.loadKDString("所选核算组织下不存在材料耗用归集新增方式为手工录入的成本中心。", "MatUseCollectEditplugin_5", "macc-sca-form"));
				return false;
			}
			orgFilter = new QFilter("accountorg", "=", Long.valueOf(acctOrgId));
			filters.add(orgFilter);
		}
		if(!StringUtils.isEmpty(costCenterId)){
			costCenterFilter = new QFilter("costcenter", "=", Long.valueOf(costCenterId));
			filters.add(costCenterFilter);
		}
		filters.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
		DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "matcollectway", filters.toArray(new QFilter[0]));
		if(sysParam == null){
			return true;
		}
		String value =sysParam.getString("matcollectway");
		switch (value) {
			case "TPLIMPORT":
				this.getView().showErrorNotification(ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为模板引入。", "MatUseCollectEditplugin_6", "macc-sca-form"));
				break;

			case "APIINTERFACE":
				this.getView().showErrorNotification(ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为API接口。","MatUseCollectEditplugin_7", "macc-sca-form"));
				break;

			case "INNERSYSIMPORT":
				this.getView().showErrorNotification(ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为内部系统引入。", "MatUseCollectEditplugin_8", "macc-sca-form"));
				break;
			case "MANUALENTER": // 手工录入
				return true;
			default:
				break;
		}
		return false;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		//审核成功后刷新单据
		if("audit".equals(operateKey)){
			// The refresh runs only after a successful audit, so the form shows the values as
			// stored after the audit.
			if(args.getOperationResult().isSuccess()){
				this.getView().invokeOperation("refresh");
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the isDelete confirm raised in beforeDoOperation is handled here.
		if("isDelete".equals(callBackId)){
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			int value = result.getValue();
			// On Yes, unaudit runs through OperationServiceHelper on the entity that
			// MatUseHelper.getEntity gives for this app, with this bill's pk; any other answer
			// leaves the bill audited.
			if(MessageBoxResult.Yes.getValue() == value){
				OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", MatUseHelper.getEntity(this.getView().getFormShowParameter().getAppId()),
						new Object[]{this.getModel().getDataEntity().getPkValue()}, OperateOption.create());
				if(operationResult.isSuccess()){
					this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "MatUseCollectEditplugin_9", "macc-sca-form"));
				}else {
					// A failed unaudit shows the full operation result to the user, not just a
					// short tip.
					this.getView().showOperationResult(operationResult);
				}
			}
		}
	}

	/**
	 *  根据来源设置字段锁定标准
	 */
	private void setEnablePropBySource()
	{
		// These comma-separated field keys are locked when the bill came from a system source: the
		// first list for the three SYSIMPORT_PRO sources, the second for SYSIMPORT_OUT.
		String proMatGet_enableProps = "billno,bizdate,org,costcenter,biztype,material,matversion,auxpty,lotcoderule,showqty,warehouse,location,costobject";
		String outStorage_enableProps = "billno,bizdate,org,costcenter,biztype,material,lotcoderule,showqty,warehouse,location";
		// 获取来源
		String source = this.getModel().getDataEntity().getString("source");
		// 获取当前应用
		String appNum = AppIdHelper.getCurAppNum(this.getView());
		// In the aca app, productgroup is added to the first list only.
		if ("aca".equalsIgnoreCase(appNum)) {
			proMatGet_enableProps += ",productgroup";
		}
		if ("SYSIMPORT_PROGET".equals(source) || "SYSIMPORT_PROBACK".equals(source)
				|| "SYSIMPORT_PROADD".equals(source)) {
			this.getView().setEnable(Boolean.FALSE, proMatGet_enableProps.split(","));
		} else if ("SYSIMPORT_OUT".equals(source)) {
			// The SYSIMPORT_OUT list leaves out matversion and auxpty, which ctrlVerAndAuxpty sets
			// row by row; any other source, MANUALENTER included, locks nothing here.
			this.getView().setEnable(Boolean.FALSE, outStorage_enableProps.split(","));
			ctrlVerAndAuxpty();
		}
	}

	/**
	 * 更新控制处理分录的版本号和辅助属性是否可编辑
	 */
	private void ctrlVerAndAuxpty(){
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// rowIndex follows the position in the collection, so it must also advance on rows without
		// a material to stay aligned with the view's rows.
		int rowIndex = 0;
		for (DynamicObject entry : entryEntity) {
			DynamicObject material = (DynamicObject) entry.get("material");
			if(material == null){
				rowIndex += 1;
				continue;
			}
			// BomRouterHelper decides from the material whether its version and auxiliary property
			// fields may be edited.
			this.getView().setEnable(BomRouterHelper.isEnableMatversion(material), rowIndex, new String[]{"matversion"});
			this.getView().setEnable(BomRouterHelper.isEnableAuxprop(material), rowIndex, new String[]{"auxpty"});
			rowIndex += 1;
		}
	}


	private QFilter[] getProGroupFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		QFilter groupTypeFilter = new QFilter("grouptype","=",'3');
		return new QFilter[] {groupTypeFilter};
	}

	private QFilter getlocationFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		int row = beforeF7SelectEvent.getRow();

		Object warehouseObj = this.getModel().getValue("warehouse", row);

		if (warehouseObj == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择仓库。", "MatUseCollectEditplugin_10", "macc-sca-form"));
			beforeF7SelectEvent.setCancel(true);
			return null;
		} else {
			QFilter idFilter = null;

			// Reads the same warehouse again, now typed, to reach its location entries.
			DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", row);
			DynamicObjectCollection locations = warehouse.getDynamicObjectCollection("entryentity");

			// Only the locations listed in the warehouse's entryentity are offered. When it lists
			// none, the filter becomes id = 0 instead of an empty in-list.
			List<Object> list = locations.stream().map(entry->{return entry.get("location.id");}).collect(Collectors.toList());
			if(CollectionUtils.isEmpty(list)){
				idFilter = new QFilter("id", "=", 0L);
			}else{
				idFilter = new QFilter("id", "in", list);
			}
			return idFilter;
		}
	}

	private QFilter getMatVersionFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		int row = beforeF7SelectEvent.getRow();
		Object material = this.getModel().getValue("material", row);
		if (material != null) {
			QFilter materialFilter = new QFilter("material", "=",
					((DynamicObject) material).get("id"));
			return materialFilter;
		}
		return null;
	}

	private QFilter[] getCostObjectQFilters(BeforeF7SelectEvent beforeF7SelectEvent) {
		DynamicObject costcenter = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(COSTCENTER);
		// Only called after the listener has checked that the cost center is set; it keeps cost
		// objects of that cost center whose bizstatus is 'A'.
		QFilter costCenterFilter = new QFilter(COSTCENTER, "=", costcenter.getPkValue());
		QFilter statusFilter = new QFilter("bizstatus", "=", 'A');
		return new QFilter[] { costCenterFilter, statusFilter};
	}

	private void dealMatRelation(DynamicObject material,int rowIndex){
		// Version and auxiliary property editability come directly from flags on the material, lot
		// editability from MatUseHelper.isEnablelot, and the row unit from the material's base
		// unit.
		Boolean isEnableVersion = material.getBoolean("isenablematerialversion");
		boolean isuseauxpty = material.getBoolean("isuseauxpty");
		boolean enablelot = MatUseHelper.isEnablelot(material);
		Object unitid = material.get("baseunit.id");
		this.getModel().setValue("unit", unitid, rowIndex);

		this.getView().setEnable(isEnableVersion, rowIndex, new String[]{"matversion"});
		this.getView().setEnable(isuseauxpty, rowIndex, new String[]{"auxpty"});
		this.getView().setEnable(enablelot, rowIndex, new String[]{"lotcoderule"});
	}

	/**
	 * 获取分录主键ID数组
	 */
	private Object[] getEntryPrimarykeyValues(){
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		// Returns the pk of each entry row in row order; beforeDoOperation passes these to the
		// allocation check.
		return entryentity.stream().map(DataEntityBase::getPkValue).toArray();
	}

	/**
	 * 改变生产组织状态
	 */
	private void changManuorgStatus(){
		// 判断是不是启用了多工厂
		// 1.有核算组织是不是启用多工厂判断。
		DynamicObject accountorg = (DynamicObject) getModel().getValue(ACCTORG);
		// Called after binding and on every org change. A null account org hides the manufacturing
		// org, as does an org that OrgHelper does not report as multi-factory.
		if (accountorg != null
				&& OrgHelper.isOrgEnableMultiFactory(
						(Long) accountorg.getPkValue())) {
			// 如果启用则显示生产组织。
			getView().setVisible(true, MANUORG);
		} else {
			// 否则隐藏生产组织。
			getView().setVisible(false, MANUORG);

		}
	}
}
