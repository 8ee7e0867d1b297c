/*
 * Drives the list of manufacturing-fee collection bills for two apps, picking the "aca_" or "sca_"
 * entity set by the current app number. Filter-panel setup fills the accounting org, cost account,
 * cost center and production org lists, and the chosen values are kept in the page cache. That
 * cache then feeds the bill form's parameters, the list filter, the checks before adding a bill
 * and the system-import window. Unaudit first checks for allocation results and, if any exist,
 * asks for confirmation before running the unaudit itself from the confirm callback. When the
 * import window closes with rows, the selection is passed to MfgfeeBillHelper to generate bills,
 * and the list is refreshed.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.sca.common.helper.DynamicObjectHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaAllocEnum;
import kd.macc.sca.common.enums.SysParamEnum;
import kd.macc.sca.formplugin.base.BaseManuorgListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 制造费用归集单-列表插件
 *
 */

public class MfgfeeBillListPlugin extends BaseManuorgListPlugin {
    
	/**
     * 筛选面板初始化事件参数
     */
	private FilterContainerInitArgs filterContainerInitArgs = null;
	/**
	 * Operation key invoked on the view to reload the list after a confirmed unaudit.
	 */
	private final static String KEY_REFRESH = "refresh";

	/**
	 * Callback id of the unaudit confirmation box; confirmCallBack only reacts to this id.
	 */
	private final static String KEY_DELETE = "delete";
	private final static String OPPARAM_AFTERCONFIRM = "afterconfirm";
	/**
	 * 根据当前列表获取表名
	 *
	 *
	 */
	protected String getBillEntityId() {
		// The list model's entity name is used as the bill entity for the org and permission
		// lookups below.
		return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// 查询参数
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// The args are kept so that filterContainerSearchClick can run this method again when the
		// accounting org changes.
		this.filterContainerInitArgs = args;
		// 查找模式下不处理
		if (listShowParameter.isLookUp()) {
			// Returning here in lookup mode also skips the reset of the cached multi-select cost
			// center list at the end.
			return;
		}
		List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
		// Resolves the org from the cached accountorgId, then the login org, then the first list
		// item, then "0" (see getDefOrg); the result is cached, so later runs reuse it.
		String orgId = getDefOrg(acctOrgs);;
		//条件页签设置排序最前
		moveTop(acctOrgs, orgId);
		List<ComboItem> costAccountItems = null;
		List<ComboItem> costCenterItems = null;
		List<ComboItem> manuorgItems = null;
		// The dependent lists are loaded only for a non-empty org id and otherwise stay null, so
		// those columns end up with no items.
		if (!CadEmptyUtils.isEmpty(orgId)) {
			costAccountItems = StartCostHelper.getCostAccountItems(Long.valueOf(orgId), null,
					AppIdHelper.getCurAppNum(this.getView()));
			costCenterItems = OrgHelper.getCostCenterByAccoutOrg(orgId);
			manuorgItems = ImportServiceHelper.getPermProOrgsByAccOrg(Long.parseLong(orgId), this.getBillEntityId(),
					AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
		}
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
			// Each known column has its items cleared first, so an org with no matching items
			// shows an empty list instead of the previous org's items.
			switch(fieldName){
				case "org.id":
					listcomitem.clear();
					if(!CadEmptyUtils.isEmpty(acctOrgs)) {
						commonFilterColumn.setComboItems(acctOrgs);
						commonFilterColumn.setDefaultValue(orgId);
					}
					break;
				case "costaccount.name":
					listcomitem.clear();
					if(costAccountItems != null && !costAccountItems.isEmpty()){
						commonFilterColumn.setComboItems(costAccountItems);
						// The first cost account becomes the default and is cached, because
						// checkOrgAndCostAccount refuses "new" while costaccountId is empty.
						commonFilterColumn.setDefaultValue(costAccountItems.get(0).getValue());;
						this.getPageCache().put("costaccountId", costAccountItems.get(0).getValue());
					}
					break;
				case "costcenter.name":
					listcomitem.clear();
					if (!CadEmptyUtils.isEmpty(costCenterItems)) {
						commonFilterColumn.setComboItems(costCenterItems);
					}
					break;
				case "manuorg.name":
					listcomitem.clear();
					if (!CollectionUtils.isEmpty(manuorgItems)) {
						commonFilterColumn.setComboItems(manuorgItems);
						// Production org defaults to the empty string; importMfgFeeBillBySys later
						// turns an empty cached value into 0.
						String defVal = "";
						//默认选空
						commonFilterColumn.setDefaultValue(defVal);
						this.getPageCache().put("manuorg", defVal);
					}
					break;
				default:
			}
		}
		// Reset to an empty JSON array on each non-lookup init; filterContainerSearchClick fills
		// it again from the cost center filter.
		this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList<Long>()));
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// Applies to any field name starting with costcenter and limits choices to enabled ("1")
		// cost centers of the cached accounting org.
		if (fieldName.startsWith("costcenter")){
			String accountorgId = this.getPageCache().get("accountorgId");
			args.getQfilters().add(new QFilter("accountorg","=",accountorgId).and(new QFilter("enable","=","1")));
		}
	}

	/**
	 * 将默认选中的核算组织设置在第一个
	 * @param acctOrgs
	 * @param orgId
	 */
	private void moveTop(List<ComboItem> acctOrgs,String orgId){
		// A cached currOrg takes precedence over the org passed in, so the list order stays the
		// same across repeated inits.
		String currOrg = StringUtils.isEmpty(this.getPageCache().get("currOrg")) ? orgId : this.getPageCache().get("currOrg");
		if(CadEmptyUtils.isEmpty(acctOrgs) || CadEmptyUtils.isEmpty(currOrg)){
			return;
		}
		// Swaps the matching item with index 0; for example, [A, B, C] with currOrg C becomes [C,
		// B, A], so the order of the other items is not preserved.
		for(int i=0; i< acctOrgs.size(); i++){
			if(currOrg.equals(acctOrgs.get(i).getValue())){
				ComboItem temp = acctOrgs.get(0);
				acctOrgs.set(0, acctOrgs.get(i));
				acctOrgs.set(i, temp);
			}
		}
		// Caching currOrg makes the next init keep the same org on top, even when getDefOrg
		// returns another id.
		this.getPageCache().put("currOrg", currOrg);
		return;
	}
	/**
	 * 先取缓存的核算组织，没有则取当前登录组织（需为核算组织），再没有则取首位
	 * @param acctOrgs
	 * @return
	 */
	private String getDefOrg(List<ComboItem> acctOrgs){
		String orgId = this.getPageCache().get("accountorgId");
		// The lookup runs only once per page; after that the cached value wins until a search
		// changes it.
		if (CadEmptyUtils.isEmpty(orgId)) {
			Long currAcctOrg = RequestContext.get().getOrgId();
			// Uses the login org only if it passes the function check "10"; otherwise it takes the
			// first available accounting org, or "0" if there is none.
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
			if(isAccounting){
				orgId = currAcctOrg.toString();
			}else{
				orgId = CadEmptyUtils.isEmpty(acctOrgs) ? "0" : acctOrgs.get(0).getValue();
			}
			this.getPageCache().put("accountorgId", orgId);
		}
		return orgId;
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// Custom filters arrive as a list of maps, each holding parallel "FieldName" and "Value"
		// lists.
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		// Cost center and production org are cached again below only if still chosen.
		this.getPageCache().put("costCenterId", "");
		this.getPageCache().put("manuorg", "");
		// With no custom filters, the cost center and production org stay cleared, and the
		// multi-select list is left as it was.
		if(customfilter==null|| customfilter.isEmpty()){
			return;
		}
		String accountorgId = "";
		for (int i=0; i<customfilter.size(); i++){
			Map<String, List<Object>> filter = customfilter.get(i);
			List<Object> listFieldName = filter.get("FieldName");//字段名称
			List<Object> listValue = filter.get("Value"); //字段查询值

			// Entries without a value are skipped, so a field left blank keeps whatever was cached
			// for it before.
			if(!CadEmptyUtils.isEmpty(listValue)) {
				// Values are read at the same index as their field name, so the two lists must
				// line up.
				for (int j=0; j<listFieldName.size(); j++){
					String fieldName = (String) listFieldName.get(j);
					switch (fieldName){
						case "org.id":
							// An org change clears the cost account and cost center, then rebuilds
							// every filter list for the new org; the init run resets the cost
							// account to its first item and clears manuorg, so a manuorg.id entry
							// only survives if it is processed after org.id.
							accountorgId = (String) listValue.get(j);
							this.getPageCache().put("accountorgId", accountorgId);
							this.getPageCache().put("costaccountId", "");
							this.getPageCache().put("costCenterId","");
							filterContainerInit(filterContainerInitArgs);
							break;
						case "costaccount.id":
							String costaccountId  = (String) listValue.get(j);
							this.getPageCache().put("costaccountId", costaccountId);
							break;
						case "costcenter.id":
							String costCenterId = (String) listValue.get(j);
							this.getPageCache().put("costCenterId",costCenterId);
							break;
						case "manuorg.id":
							String manuorg = (String) listValue.get(j);
							this.getPageCache().put("manuorg",manuorg);
							break;
						default:
							break;
					}
				}
			}
		}
		// Rebuilt on every search with a cached accounting org so the multi-select list matches the
		// current filter values.
		String orgId = this.getPageCache().get("accountorgId");
		if (!CadEmptyUtils.isEmpty(orgId)) {
			// Collects the cost center ids selected in the costcenter.id filter for this org;
			// checkAddWay reads them back when more than one is chosen.
			List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args,"costcenter.id",Long.parseLong(orgId));
			this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
		}
	}

	/**
	 * Passes the cached filter choices to the bill form being opened, so a new bill starts with
	 * the same org, cost account, cost center and production org.
	 */
	public void beforeShowBill(BeforeShowBillFormEvent e){
		e.getParameter().setCustomParam("accountorgId", this.getPageCache().get("accountorgId"));
        e.getParameter().setCustomParam("costaccountId", this.getPageCache().get("costaccountId"));
        e.getParameter().setCustomParam("costCenterId", this.getPageCache().get("costCenterId"));
		e.getParameter().setCustomParam("manuorg",this.getPageCache().get("manuorg"));

		String accountorgId = this.getPageCache().get("accountorgId");
		if (!CadEmptyUtils.isEmpty(accountorgId)){
			List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
					Long.valueOf(Long.parseLong(accountorgId)), getBillEntityId());
			// If the user may access no production org under this accounting org, the manuorg
			// parameter is overwritten with null.
			if (userHasPermProOrgsByAccOrg.size()==0){
				e.getParameter().setCustomParam("manuorg",null);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Every operation goes through this switch; keys not listed run without any extra check.
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();

		//反审核增加提示
		switch (operateKey) {
		case "unaudit":
			ListSelectedRowCollection rows = e.getListSelectedData().getBillListSelectedRowCollection();
			if (rows != null && !rows.isEmpty()) {
				// Matches allocation results whose srcbillid is one of the selected bills with
				// status C (see getAllocFilters).
				QFilter[] qf = getAllocFilters(rows);
				// When neither allocation entity has a matching result, the unaudit goes ahead
				// unchanged.
				if (checkAllocBill(qf)) {
					return;
				}
				// Otherwise the operation is cancelled, and the unaudit is repeated through the
				// service in confirmCallBack only if the user confirms.
				e.setCancel(true);

				// The set removes allocation bill numbers that appear in both allocation entities,
				// so each is listed once in the prompt.
				Set<Object> allocBillNos = getAllocBillNo(qf);
				StringBuilder showTip = new StringBuilder();
				for (Object allocBillNo : allocBillNos) {
					String billno = (String) allocBillNo;
					String msg = String.format(ResManager.loadKDString("%s:已经进行分配", "MfgfeeBillListPlugin_0", "macc-sca-form"), billno);
					showTip.append(msg);
					showTip.append("\r\n");
				}

				showTip.append(ResManager.loadKDString("反审核后会删除分配结果，请确认是否继续进行反审核操作。",
						"MfgfeeBillListPlugin_1", "macc-sca-form"));

				this.getView().showConfirm(showTip.toString(), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(KEY_DELETE, this));
			}
			break;
		case "new":
			// The add-way check may cancel the new bill depending on the cost parameters (see
			// checkAddWay).
			checkAddWay(e,"new");
			break;
		// Import from the internal system is not started from this list; only a tip pointing to
		// the other bill is shown.
		case "sysimport":
			//屏蔽从内部系统引入
			this.getView()
					.showTipNotification(ResManager.loadKDString("操作无效，请移步至新归集单进行引入。", "MfgfeeBillListPlugin_2", "macc-sca-form"));
			break;
		case "searchup":
			ListSelectedRowCollection selectedRows = e.getListSelectedData();
			//查询上游凭证
			searchUpOriginalBillNew(selectedRows);
			break;
		case "submit":
			// 提交时校验分配范围
			if (!checkMustInputRange(e.getListSelectedData())) {
				e.setCancel(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 提交时，分配类型选择基本生产时，分配范围字段不允许为空。
	 * 
	 * @param selectedRows
	 * @return
	 */
	private boolean checkMustInputRange(ListSelectedRowCollection selectedRows) {
		// Under the aca app the check is skipped and submit always passes.
		if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			// aca应用不校验
			return true;
		}
		StringBuilder errorBuild = new StringBuilder();
		for (int i = 0; i < selectedRows.size(); i++) {
			ListSelectedRow selectPk = selectedRows.get(i);
			// Each selected bill is loaded one at a time by its primary key from the app's entity.
			DynamicObject ccbill = BusinessDataServiceHelper.loadSingle(selectPk.getPrimaryKeyValue().toString(),
					getEntityName());
			// 分配类型为基本生产时，必录分配范围
			String allocmold = ccbill.getString("allocmold");
			// All bills are checked before returning, so one notification names every bill that
			// fails instead of only the first.
			if ("C".equals(allocmold)
					&& StringUtils.isEmpty(ccbill.getString("range"))) {
				errorBuild
						.append(String.format(ResManager.loadKDString("单据：%s分配类型为基本生产时，费用分配范围不能为空。",
								"MfgfeeBillListPlugin_3", "macc-sca-form"), ccbill.getString("billno")));
			}
		}
		if (errorBuild.length() > 0) {
			this.getView().showTipNotification(errorBuild.toString());
			return false;
		}
		return true;
	}

	/**
	 * 获取已经分配的单据编号
	 * 
	 * @param qf
	 * @return
	 */
	private Set<Object> getAllocBillNo(QFilter[] qf) {
		// Queries the two allocation entities of the current app with the same filters and merges
		// their bill numbers.
		String appNum = AppIdHelper.getCurAppNum(this.getView());
		Set<Object> allocBillNos = new HashSet<>(16);
		if ("aca".equals(appNum)) {
			// 成本中心
			DynamicObjectCollection ccBills = QueryServiceHelper.query("aca_mfgfeealloccc", "billno", qf);
			Set<Object> ccBillNos = DynamicObjectHelper.getFieldSet(ccBills, "billno");
			allocBillNos.addAll(ccBillNos);
			DynamicObjectCollection coBills = QueryServiceHelper.query("aca_mfgfeeallocco", "billno", qf);
			Set<Object> coBillNos = DynamicObjectHelper.getFieldSet(coBills, "billno");
			allocBillNos.addAll(coBillNos);
		} else {
			// 成本中心
			DynamicObjectCollection ccBills = QueryServiceHelper.query("sca_mfgfeealloccc", "billno", qf);
			Set<Object> ccBillNos = DynamicObjectHelper.getFieldSet(ccBills, "billno");
			allocBillNos.addAll(ccBillNos);
			DynamicObjectCollection coBills = QueryServiceHelper.query("sca_mfgfeeallocco", "billno", qf);
			Set<Object> coBillNos = DynamicObjectHelper.getFieldSet(coBills, "billno");
			allocBillNos.addAll(coBillNos);
		}
		return allocBillNos;
	}

	/**
	 * Returns true only when neither allocation entity of the current app has a row matching the
	 * filters.
	 */
	private boolean checkAllocBill(QFilter[] qf) {
		String appNum = AppIdHelper.getCurAppNum(this.getView());
		if ("aca".equals(appNum)) {
			return !QueryServiceHelper.exists("aca_mfgfeealloccc", qf)
					&& !QueryServiceHelper.exists("aca_mfgfeeallocco", qf);
		} else {
			return !QueryServiceHelper.exists("sca_mfgfeealloccc", qf)
					&& !QueryServiceHelper.exists("sca_mfgfeeallocco", qf);
		}
	}

	/**
	 * 按来源单据号查询归集单关联的凭证
	 * 
	 * @param selectedRows
	 */
	private void searchUpOriginalBill(ListSelectedRowCollection selectedRows) {
		// Reads the non-empty srcbillnum values of the selected bills and opens the gl_voucher
		// records whose billno is one of them.
		if (CollectionUtils.isEmpty(selectedRows)) {
			return;
		}
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
		String entityName = getEntityName();
		DynamicObjectCollection srcBillNumbers = QueryServiceHelper.query(entityName, "srcbillnum",
				new QFilter[] { idFilter });

		// A row with an empty srcbillnum adds nothing, and the set removes duplicate numbers.
		Set<String> srcBillNumberSet = srcBillNumbers.stream().filter(item -> !item.getString("srcbillnum").equals(""))
				.map(item -> item.getString("srcbillnum")).collect(Collectors.toSet());
		if (srcBillNumberSet == null || srcBillNumberSet.isEmpty()) {
			this.getView()
				.showTipNotification(ResManager.loadKDString("所选择的记录没有来源单据号。", "MfgfeeBillListPlugin_4", "macc-sca-form"));
			return;
		}
		QFilter srcBillNumberFilter = new QFilter("billno", "in", srcBillNumberSet);
		// A limit of -1 is passed, so the lookup asks for every matching voucher id.
		List<Object> voucherIds = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
				new QFilter[] { srcBillNumberFilter }, null, -1);
		SrcBillShowerUtils.showSearchUpBill(this.getView(), "gl_voucher", voucherIds);

	}

	/**
	 * 查询归集单关联的凭证记录，来源单据id为凭证id
	 * 
	 * @param selectedRows
	 */
	private void searchUpOriginalBillNew(ListSelectedRowCollection selectedRows) {
		if (CollectionUtils.isEmpty(selectedRows)) {
			return;
		}
		// Reads srcbillid from the selected collection bills and opens the linked gl_voucher
		// records.
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
		String entityName = getEntityName();
		DynamicObjectCollection srcBillIds = QueryServiceHelper.query(entityName, "srcbillid",
				new QFilter[] { idFilter });

		// Empty ids are dropped and duplicates removed; if nothing is left, a tip is shown and no
		// list opens.
		Set<String> srcBillIdSet = srcBillIds.stream().filter(item -> !item.getString("srcbillid").equals(""))
				.map(item -> item.getString("srcbillid")).collect(Collectors.toSet());
		if (srcBillIdSet == null || srcBillIdSet.isEmpty()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("所选择的记录没有来源单据号。", "MfgfeeBillListPlugin_4", "macc-sca-form"));
			return;
		}
		// 打开凭证列表
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("gl_voucher");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setShowFilter(false);
		showParameter.setShowQuickFilter(false);
        for(String srcBillId : srcBillIdSet) {
            // A srcbillid can hold several voucher ids joined by "@"; for example "101@102" adds
            // 101 and 102. Each part must parse as a long, or parseLong throws
            // NumberFormatException.
            String[] pkidArr = srcBillId.split("@");
            for (String pkid:pkidArr){
                showParameter.addLinkQueryPkId(Long.parseLong(pkid));
            }
        }
		// The org and booktype parameters are passed as empty strings.
		showParameter.getCustomParams().put("org", "");
		showParameter.getCustomParams().put("booktype", "");
		this.getView().showForm(showParameter);
	}

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only the unaudit confirmation is handled here; any other callback id does nothing.
        switch (callBackId){
			case KEY_DELETE: {
				if(MessageBoxResult.Yes.equals(e.getResult())){
					// Runs after the user confirms, so bills with allocation results are unaudited
					// through the operation service and the list is then refreshed.
					unaudit();

					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
					this.getView().invokeOperation(KEY_REFRESH);
				}
				break;
			}
		}
    }

    @Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
		super.beforeCreateListColumns(o);

		List<IListColumn> listColumns = o.getListColumns();
		// Pins the first column whose string form equals "billno" and stops searching after it.
		for (IListColumn column : listColumns) {
			if(column.toString().equals("billno")){
				column.setFixed(true);
				break;
			}
		}

	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Limits the list to the production orgs the user may access under the cached accounting
		// org; if there is no org or no permitted org, no such filter is added.
		String accountorgId = this.getPageCache().get("accountorgId");
        if (StringUtils.isNotBlank(accountorgId)){

			List<Long> userHasPermManuorgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
					Long.valueOf(Long.parseLong(accountorgId)), getBillEntityId());
			if (!CadEmptyUtils.isEmpty(userHasPermManuorgs)) {
				QFilter filter = new QFilter("manuorg", "in", userHasPermManuorgs);
				e.getQFilters().add(filter);
			}
        }

		// Newest book date first, with bill number descending as the tie-breaker.
		e.setOrderBy("bookdate desc,billno desc");
	}

	private QFilter[] getAllocFilters(ListSelectedRowCollection rows) {

		List<Object> ids = new ArrayList<>();
		for (ListSelectedRow row : rows) {
			// Only rows with status C (compared ignoring case) are used; others add no id to the
			// srcbillid filter.
			if (!"C".equalsIgnoreCase(row.getBillStatus())) {
				continue;
			}
			// 只取单据状态为C的数据
			ids.add(row.getPrimaryKeyValue());
		}

		QFilter srcbillidQF = new QFilter("srcbillid", "in", ids);
		// Also requires the allocation status to be the ALLOCSTATUS_ALLOC value, so results that
		// are not in that status do not block the unaudit.
		QFilter allocstatusQF = new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
		return new QFilter[] { srcbillidQF, allocstatusQF };
	}

	private void unaudit() {
		// Reads the current selection from the billlistap control rather than the cancelled event,
		// so every selected row is sent, including rows without status C.
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();

		String entityName = getEntityName();
		OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", entityName,
				selectedRows.getPrimaryKeyValues(), OperateOption.create());
		// Shows a short success notice, or the full operation result when any bill fails.
		if (operationResult.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "MfgfeeBillListPlugin_5", "macc-sca-form"));
		}else{
			this.getView().showOperationResult(operationResult);
		}

	}

	/**
	 * 新增校验
	 */
	private void checkAddWay(BeforeDoOperationEventArgs e,String opr) {
		// Cancels at once if the accounting org or cost account is missing; checkOrgAndCostAccount
		// has already shown the tip.
		boolean hasNullValue = checkOrgAndCostAccount();
		if (hasNullValue) {
			e.setCancel(true);
			return;
		}
		String orgId = this.getPageCache().get("accountorgId");
		String costCenterId = this.getPageCache().get("costCenterId");
		String appNum = this.getView().getFormShowParameter().getAppId();
		// The add way comes from the cost parameters for this org, cost center, the
		// "mfgfeebilltype" key and the app.
		String addWay = SysParamHelper.getScaSysParamAddType(orgId, costCenterId, "mfgfeebilltype", appNum);
		if ("new".equals(opr)) {
			// For "new", a manual or empty add way returns and lets the operation run; any other
			// value cancels it, and the method falls through to the tip at the end naming that add
			// way.
			if(!SysParamEnum.COMPTYPE_MANUAL.getValue().equals(addWay)&& !StringUtils.isEmpty(addWay)){
				e.setCancel(true);
			}else {
				return;
			}
		}

		if ("sysimport".equals(opr)) {
			boolean isSysImport = SysParamEnum.COMPTYPE_SYS.getValue().equals(addWay);
			List<Object> costCenterIdList = new ArrayList<>();
			List<Long> costCenters = (List<Long>) SerializationUtils.fromJsonString(this.getPageCache().get("multiselectcostcenters"), List.class);
			// With more than one cost center selected, only those configured for system import are
			// kept; for example, selected [1, 2, 3] against configured [2, 3, 5] gives [2, 3].
			if(!CadEmptyUtils.isEmpty(costCenters) && costCenters.size()>1){
				List<Object> costCentersList = SysParamHelper.getSysParamCostCenter(orgId, "mfgfeebilltype", SysParamEnum.COMPTYPE_SYS.getValue(), appNum);
				for(Long costCenter : costCenters){
					if (costCentersList.contains(costCenter)){
						costCenterIdList.add(costCenter);
					}
				}
				if(CadEmptyUtils.isEmpty(costCenterIdList)){
					this.getView().showTipNotification(ResManager.loadKDString("“成本参数”中该核算组织下，不存在“从内部系统引入”的制造费用归集新增方式。", "MfgfeeBillListPlugin_6", "macc-sca-form"));
					return;
				}
				this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
				openImportWin();
				return;
			}
			// With no single cost center cached, every cost center configured for system import
			// under the org is used, and 0 is added when the resolved add way itself is system
			// import.
			if(CadEmptyUtils.isEmpty(costCenterId)){
				costCenterIdList = SysParamHelper.getSysParamCostCenter(orgId, "mfgfeebilltype", SysParamEnum.COMPTYPE_SYS.getValue(), appNum);
				if(CadEmptyUtils.isEmpty(costCenterIdList) ){
					this.getView().showTipNotification(ResManager.loadKDString("“成本参数”中该核算组织下，不存在“从内部系统引入”的制造费用归集新增方式。", "MfgfeeBillListPlugin_6", "macc-sca-form"));
					return;
				}
				if(isSysImport){
					costCenterIdList.add(0L);
				}
				this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
				openImportWin();
				return;
			}else{
				// With one cost center cached, import opens only if the add way for that cost
				// center is system import; otherwise the final tip is shown.
				if(isSysImport){
					costCenterIdList.add(Long.valueOf(costCenterId));
					this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
					openImportWin();
					return;
				}
			}
		}
		// An empty add way is reported under the manual add way's name.
		if (StringUtils.isEmpty(addWay)) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("不能新增。“成本参数”中制造费用归集新增方式为%s。", "MfgfeeBillListPlugin_7", "macc-sca-form"),
					SysParamEnum.getName(SysParamEnum.COMPTYPE_MANUAL.getValue())));
		} else {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("不能新增。“成本参数”中制造费用归集新增方式为%s。", "MfgfeeBillListPlugin_7", "macc-sca-form"),
					SysParamEnum.getName(addWay)));
		}

	}

	/**
	 * 检查核算组织和成本账簿是否为空
	 */
	private boolean checkOrgAndCostAccount() {
		// Returns true, after showing a tip, as soon as the accounting org or cost account in the
		// cache is empty; the org is checked first.
		String orgId = this.getPageCache().get("accountorgId");
		if (CadEmptyUtils.isEmpty(orgId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgfeeBillListPlugin_8", "macc-sca-form"));
			return true;
		}
		String costaccountId = this.getPageCache().get("costaccountId");
		if (CadEmptyUtils.isEmpty(costaccountId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "MfgfeeBillListPlugin_9", "macc-sca-form"));
			return true;
		}
		return false;
	}


	/**
	 * 打开内部系统引入窗口
	 */
	private void openImportWin() {
		// Opens sca_matallocimport as a modal window with the cached org as a one-item list and
		// the cached production org. The close callback, routed to this class with id "form",
		// brings the chosen rows back to closedCallBack.
		String orgId = this.getPageCache().get("accountorgId");
		String manuorgId = this.getPageCache().get("manuorg");
		List<Object> orgIdList = new ArrayList<>();
		orgIdList.add(orgId);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("sca_matallocimport");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("org", orgIdList);
		fsp.setCustomParam("manuorg",manuorgId);
		fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "form"));
		this.getView().showForm(fsp);

	}


	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		// The return data is read as a list of DynamicObject; null or an empty list closes without
		// importing.
		List<DynamicObject> selectData = (List<DynamicObject>) e.getReturnData();
		if (selectData == null || selectData.size() == 0) {
			return;
		}

		//内部系统引入
		importMfgFeeBillBySys(selectData);

	}
	private void importMfgFeeBillBySys(List<DynamicObject> selectData) {
		Map<String, Object> paramMap = new HashMap<String, Object>(16);

		Set<Long> costAccountSet = new HashSet<>(16);
		// Maps each cost account id (as a string key) to the id of its current period; if the same
		// cost account appears twice, the later row's period replaces the earlier one.
		for (DynamicObject selectRow :selectData) {
			DynamicObject costaccount = selectRow.getDynamicObject("costaccount");
			costAccountSet.add(costaccount.getLong("id"));
			paramMap.put(String.valueOf(costaccount.getLong("id")), selectRow.getDynamicObject("currentperiod").getLong("id"));
		}

		// The org is taken from the first selected row only.
		DynamicObject selectRow = selectData.get(0);
		Long orgId = selectRow.getDynamicObject("org").getLong("id");
		String manuorgId = this.getPageCache().get("manuorg");
		if(CadEmptyUtils.isEmpty(manuorgId)){
			// An empty production org is sent as 0.
			manuorgId = "0";
		}
		paramMap.put("manuorg", Long.parseLong(manuorgId));
		String costCenterIdListStr = this.getPageCache().get("costCenterIdList");
		// Cost center ids cached by checkAddWay before the import window opened.
		List<Object> costCenterIdList = (List<Object>) SerializationUtils.fromJsonString(costCenterIdListStr, List.class);
		//校验多维数据规则
		IFormView view = this.getView();
		// Gets the cost centers allowed by the user's multi-dimension data rules for this app,
		// entity and org.
		Set<Long> dyDataRuleCostCenterIds = ImportServiceHelper.getDyDataRuleCostCenter(Long.parseLong(RequestContext.get().getUserId()), view.getFormShowParameter().getAppId(), this.getEntityName(),
				"4730fc9f000003ae", Collections.singletonList(orgId));
		if(!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)){
			List<Object> notInDataRules = new ArrayList<>(10);
			// Each id is compared through its string form, so it matches whether it was read back
			// as an Integer or a Long; for example, [1, 2] against rule set {2} leaves [2]. An
			// empty rule set leaves the list unchanged.
			costCenterIdList.forEach(p->{
				if(!dyDataRuleCostCenterIds.contains(Long.parseLong(p.toString()))){
					notInDataRules.add(p);
				}
			});
			if(!CadEmptyUtils.isEmpty(costCenterIdList)){
				costCenterIdList.removeAll(notInDataRules);
			}
		}
		paramMap.put("appnum",view.getFormShowParameter().getAppId());
		// Generates the bills for the org, cost accounts and remaining cost centers, with the
		// periods, production org and app number passed in paramMap.
		ExecuteResult executeResult = MfgfeeBillHelper.importMfgFeeBillBySys(orgId, costAccountSet, costCenterIdList, paramMap);

		String submitTip = executeResult.getSubmitTip();
		String aduitTip = executeResult.getAduitTip();
        // Without submit or audit tips, the standard notification is shown and the list refreshes
        // only on success; otherwise the success text and both tips are shown together and the
        // list always refreshes.
        if(StringUtils.isEmpty(submitTip) && StringUtils.isEmpty(aduitTip)){
            executeResult.showNotificationSample(view);
			if(executeResult.isSuccess()){
				view.invokeOperation("refresh", OperateOption.create());
			}
        }else{
			StringBuilder tip = new StringBuilder();
			String successTip = (String) executeResult.getSuccessInfo().get("Success");
			tip.append(successTip).append("\r\n").append(submitTip).append(aduitTip);
            view.showMessage(tip.toString());
			view.invokeOperation("refresh", OperateOption.create());
        }
	}

	private String getEntityName() {
		// The aca app uses aca_mfgfeebill; every other app number falls back to the sca entity.
		String entityName = "sca_mfgfeebill";
		if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			entityName = "aca_mfgfeebill";
		}
		return entityName;
	}

}
