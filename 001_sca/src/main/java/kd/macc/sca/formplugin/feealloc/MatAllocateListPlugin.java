/*
 * Drives the list page of material allocation bills: it narrows the list query, handles toolbar
 * clicks, runs a background import and re-allocates bills. When the page is opened with custom
 * param "source" equal to "GardHomePlugin", the caller's org, cost account and status values
 * become filter defaults, and the caller's serialized filter is applied, each once. The import
 * runs through two close callbacks. Closing the selection form locks the chosen cost accounts and
 * starts ScaMatAllocHelper.toAlloc under a progress dialog, which stores its result as JSON in
 * page cache "allocRes". Closing the progress dialog reads that JSON, shows the outcome and clears
 * it.
 */
package kd.macc.sca.formplugin.feealloc;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatAllocDataHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.alloc.ScaMatAllocHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 
 * @Description 材料耗用分配列表界面插件
 *	
 */
public class MatAllocateListPlugin extends BaseOrgAndCostAccountListPlugin {
	
	private static final Log logger = LogFactory.getLog(MatAllocateListPlugin.class);
	/** 是否第一次进入列表界面，取主界面过滤条件设默认值 */
	private boolean isFirstInitFilterByMainPage = false;
	/** 是否第一次进入列表界面，取主界面携带的过滤条件 */
	private boolean isfirstSetFilterByMainPage = false;

	/**
	 * Action ids that closedCallBack switches on: doImport fires when the import selection form
	 * closes, importResult when the import progress dialog closes.
	 */
	private final static String closeBack_doImport  = "doImport"; // 引入数据
	private final static String closeBack_importResult  = "importResult"; // 引入数据结果

	/**
	 * Sets the inherited isCostAccountDef flag to false for this list.
	 */
	public MatAllocateListPlugin(){
		isCostAccountDef = Boolean.FALSE;
	}

	/**
	 * Builds the cost account drop-down for only the first org id in the list, filtered by the
	 * current app number; an empty or null list returns null instead of an empty list.
	 */
	@Override
	protected List<ComboItem>getCostAccountComboItemListBy(List<Object> orgId) {
		if(CadEmptyUtils.isEmpty(orgId)){
			return null;
		}
		return StartCostHelper.getCostAccountItems(Long.valueOf(orgId.get(0).toString()), null, AppIdHelper.getCurAppNum(this.getView()));
	}

	  //设置过滤条件
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 制造组织权限控制
		QFilter manuOrgQFilter = getManuOrgQFilter();
		// A null filter means no manufacturing-org restriction is added.
		if(manuOrgQFilter != null){
			e.getQFilters().add(manuOrgQFilter);
		}
		// Newest bills first; billno breaks ties between equal creation times.
		e.setOrderBy("createtime desc, billno desc");
		// 按当前应用过滤
		e.getQFilters().add(AppIdHelper.getAppIdFilter(getView()));

		// Only the property name is checked, so any filter on costaccount.id counts, whatever its
		// value.
		boolean hasAccount = false;
		for(QFilter filter : e.getQFilters()){
			if("costaccount.id".equals(filter.getProperty())){
				hasAccount = true;
				break;
			}
		}
		if(!hasAccount){//未找到成本账簿过滤条件，设置为无数据
			// Cost account id 0 is used here to keep the list empty until a cost account filter
			// exists.
			e.getQFilters().add(new QFilter("costaccount", "=", 0L));
		}
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		// Runs only on the first setFilter after afterCreateNewData. Clearing the list also drops
		// the org, app and cost account filters added above, so only the caller's filter remains.
		if(isMatchCondition(paramMap) && this.isfirstSetFilterByMainPage){
			String filterStr = (String)paramMap.get("filter");
			//设置主界面携带的过滤条件
			if(StringUtils.isNotBlank(filterStr)){
				QFilter filter = QFilter.fromSerializedString(filterStr);
				e.getQFilters().clear();
				e.getQFilters().add(filter);
			}
			// Reset even when no filter string was passed, so later refreshes build the normal
			// filters.
			this.isfirstSetFilterByMainPage = false;
		}
		
	}
	
	/**
	 * A missing "source" gives false, because equals is called on the literal.
	 */
	private boolean isMatchCondition(Map<String, Object> paramMap){
		boolean flag = false;
		String key = (String) paramMap.get("source");
		if("GardHomePlugin".equals(key)){
			flag = true;
		}
		return flag;
	}
	//初始化数据对象之后事情
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Both flags are set together, so filterContainerInit and setFilter each apply the
		// caller's values exactly once.
		this.isFirstInitFilterByMainPage = true;
		this.isfirstSetFilterByMainPage = true;// 第一次进来设置过滤条件
	}
	//初始化过滤界面
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		if(isMatchCondition(paramMap) && this.isFirstInitFilterByMainPage){
			this.mainPageFilterInit(filterColumns, paramMap);
			this.isFirstInitFilterByMainPage = false;
		}
	}
	
	/** 主界面过滤条件赋默认值给本界面过滤条件 */
	private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap){
		// 设置过滤条件默认值
		for (int i = filterColumns.size() - 1; i >= 0; i--) {
			FilterColumn filterColumn = filterColumns.get(i);
			// The cast expects every common filter column to be a CommonFilterColumn.
			CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;

			String schemeFilterColumnName = schemeFilterColumn.getFieldName();
			// The cost account combo is rebuilt for the caller's org before its default is set, so
			// the default value exists among the items. The value is also kept in page cache under
			// "costaccount".
			if ("costaccount.name".equals(schemeFilterColumnName) && paramMap.get("costaccount") != null) {
				List<Object> orgIdList = new ArrayList<Object>();
				orgIdList.add(paramMap.get("org"));
				List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIdList);
				schemeFilterColumn.setComboItems(comboItems);
				schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
				this.getPageCache().put("costaccount", paramMap.get("costaccount").toString());
			} else if ("org.id".equals(schemeFilterColumnName) && paramMap.get("org") != null) {
				schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());
			} else if ("allocstatus".equals(schemeFilterColumnName) && paramMap.get("allocstatus") != null) {
				// The "allocstatus" param is a JSON array string, for example ["x","y"], which
				// becomes two default values for the multi-select column.
				List<String> parseArray = JSONArray.parseArray(paramMap.get("allocstatus").toString(), String.class);
				schemeFilterColumn.setDefaultValues(parseArray.toArray());
			} else {
				// Any other column, or a matching column whose param is absent, has its default
				// cleared.
				schemeFilterColumn.setDefaultValue((String) null);
			}
		}

	}

	//点击工具栏事件
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		super.beforeItemClick(e);
		String itemKey = e.getItemKey();
		switch (itemKey) {
		case "importcollc":// 引入数据
			List<Object> orgIds = this.getOrgCache();
			// With no cached org, id 0 is used and the cost account check then fails; otherwise
			// only the first cached org is checked.
			Long orgId = (orgIds == null) ? 0L : Long.parseLong(orgIds.get(0).toString());
			
			boolean existCostAccount = this.isExistCostAccount(orgId);
			if(existCostAccount == false){
				return;
			}
			this.showImportPage();
			break;
		case "bar_allocate":
			// 未选中任何行时，全选后执行分配
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// A null selection does nothing. A non-empty selection falls through to the normal
			// click handling.
			if (selectedRows == null) {
				return;
			} else if (selectedRows.size() > 0) {//有勾选或焦点行，不做处理
			} else if (selectedRows.size() <= 0) {
				// With nothing selected, every row is selected and op_allocate is invoked
				// directly. The click is cancelled so the operation does not run a second time.
				billList.selectAllRows();
				this.getView().invokeOperation("op_allocate");
				e.setCancel(true);
				return;
			}

			break;
		}
	}
	/** 显示引入数据页面 */
	private void showImportPage() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("sca_matallocimport");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// The cached org list is passed to the import form. The callback routes its return data
		// back to doImport.
		fsp.setCustomParam(ORG_FIELD, this.getOrgCache());
		fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), closeBack_doImport));
		this.getView().showForm(fsp);
	}
	
	/** 核算组织下是否存在成本账簿 */
	private boolean isExistCostAccount(Long orgId){
		
		List<ComboItem> costAccountItems = StartCostHelper.getCostAccountItems(orgId, null, AppIdHelper.getCurAppNum(this.getView()));// 成本账簿下拉
		// Shows a tip and blocks the import when the org has no cost account for the current app.
		if(costAccountItems.isEmpty()){
			this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下没有成本账簿。", "MatAllocateListPlugin_0", "macc-sca-form", new Object[0]));
			return false;
		}
		return true;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch (actionId) {
		case closeBack_doImport:
			this.doImport(e);
			break;
		case closeBack_importResult:
			this.dealAllocRes(e);
			break;
		default:
			break;
		}
	}
	
	/** 导入接口回调结果处理 */
	private void dealAllocRes(ClosedCallBackEvent e){
		// Reads the result the progress task stored; if the cache entry is missing, blank or
		// unreadable, nothing is shown.
		String resJsonString = this.getPageCache().get("allocRes");
		if(StringUtils.isEmpty(resJsonString)){
			return;
		}
		AllocResult allocRes = SerializationUtils.fromJsonString(resJsonString, AllocResult.class);
		if(allocRes == null){
			return;
		}
		this.showImportTip(allocRes);
	}
	
	private void showImportTip(AllocResult allocRes){
		IFormView view = this.getView(); 
		Map<String, String> reasonMap = allocRes.getReasonMap();
		String useAmountIsEmptyTip = reasonMap.get("useAmountIsEmptyTip");
		// On success, the "useAmountIsEmptyTip" message replaces the plain success notice whenever
		// that tip is present.
		if (allocRes.isSuccess()) {
			if (StringUtils.isEmpty(useAmountIsEmptyTip)) {
				view.showSuccessNotification(reasonMap.get("success"));
			} else {
				view.showMessage(useAmountIsEmptyTip);
			}
		} else {
			List<String[]> errorList = allocRes.getErrorList();
			// Failure with row errors opens a details box. Failure without them shows the "false"
			// reason followed by the tip, or by an empty line when there is no tip.
			if (errorList != null && errorList.size() > 0) {
				MessgeBoxUtils.showDetailsMessageBox(view,
						ResManager.loadKDString("材料耗用分配引入数据", "MatAllocateListPlugin_1", "macc-sca-form", new Object[0]),// 标题
						ResManager.loadKDString("材料耗用分配引入数据", "MatAllocateListPlugin_1", "macc-sca-form", new Object[0]),// 消息
						errorList);
			} else {
				String tip = (useAmountIsEmptyTip == null) ? "" : useAmountIsEmptyTip;
				view.showMessage(reasonMap.get("false") +"\r\n"+ tip);
			}
		}
		// 刷新列表
		String successQty = reasonMap.get("successQty");
		// The list is refreshed only when "successQty" is present and not "0".
		if (StringUtils.isNotEmpty(successQty) && !"0".equals(successQty)) {
			view.updateView("billlistap");
		}
		
		// Releases the import lock for each cost account, using the multi-factory flag and
		// manufacturing orgs stored in the result.
		for(Long costAccountId : allocRes.getCostAccounts()){
			SimpleMutexHelper.releaseMuteFromSet("importcollc", allocRes.getEnableMulFactory(), costAccountId, allocRes.getManuOrgIds());
		}
		
		// Removed so a later close of the progress dialog does not show the same result again.
		this.getPageCache().remove("allocRes");
	}
	
	/** 引入数据回调处理 */
	private void doImport(ClosedCallBackEvent e){
		List<DynamicObject> selectData = (List<DynamicObject>) e.getReturnData();// 获取选中的记录
		if(selectData == null || selectData.size() == 0){
			return;
		}
		// A blank cached manufacturing org becomes 0, which below means all manufacturing orgs the
		// user may use.
		Long manuorg = CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg")) ? 0L
				: Long.parseLong(this.getPageCache().get("manuorg"));
		List<Map<String, Object>> costAccountList = new ArrayList<>(10);
		// The first selected record's org decides the multi-factory check and is written into the
		// result.
		Long currOrgId = selectData.get(0).getLong("org.id");

		boolean returnFlag = false;//判断是否已关账
		String costAccountName = "";
		Set<Long> costAccountSet = new HashSet<>();//更新互斥
		boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(currOrgId);
		for (DynamicObject data : selectData) {
			DynamicObject currentperiod = data.getDynamicObject("currentperiod");
			// Records without a current period are skipped and get no lock.
			if(currentperiod == null){//未启用账簿，过滤
				continue;
			}
			// The closed-period check runs only for multi-factory orgs. The first closed account
			// stops the loop and aborts the whole import.
			if(enableMulFactory && CostCloseAccountHelper.checkIsCloseAccount(data, manuorg)){//已关账，提示信息
				DynamicObject costaccount = data.getDynamicObject("costaccount");
				costAccountName = costaccount.getString("name");
				returnFlag = true;
				break;
			}
			
			DynamicObject costaccount = data.getDynamicObject("costaccount");
			DynamicObject org = data.getDynamicObject("org");
			Long orgId = org.getLong("id");
			
			Map<String, Object> costaccountMap = new HashMap<>();
			costaccountMap.put("org", orgId);
			costaccountMap.put("manuorg", manuorg);
			costaccountMap.put("costaccountnum", costaccount.getString("number"));
			costaccountMap.put("costaccountId", costaccount.getLong("id"));
			
			costAccountSet.add(costaccount.getLong("id"));
			
			DynamicObject calpolicy = getCurrency(costaccount);
			// Without a calculation policy, currency id 0 and amount precision 10 are used.
			costaccountMap.put("currencyId", (calpolicy == null) ? 0L : calpolicy.getLong("currency"));
			costaccountMap.put("amtprecision", (calpolicy == null) ? 10 : calpolicy.getInt("amtprecision"));
			costaccountMap.put("currentperiodId", currentperiod.getLong("id"));
			costaccountMap.put("appnum", this.getView().getFormShowParameter().getAppId());//应用

			costAccountList.add(costaccountMap);
		}
		if(returnFlag){
			this.getView().showTipNotification(String.format(ResManager.loadKDString("成本账簿%s当前期间已关账，不允许进行引入。", "MatAllocateListPlugin_2", "macc-sca-form", new Object[0]), costAccountName));
			return;
		}
		Set<Long> manuOrgs = new HashSet<>();
		// For multi-factory orgs the set holds the cached manufacturing org if it is positive,
		// otherwise every permitted production org of the accounting org. For other orgs it stays
		// empty.
		if(enableMulFactory){
			if(manuorg > 0L){
				manuOrgs.add(manuorg);
			} else {
				List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(currOrgId, "sca_matalloc", this.getView().getFormShowParameter().getAppId());
				manuOrgs.addAll(manuorgList);
			}
		}
		//成本账簿互斥检查并锁定
		String lockErr = matAllocImportMutex(costAccountSet, manuOrgs, enableMulFactory);
		// On a lock error nothing is run, and any locks this call took have already been released.
		if(StringUtils.isNotEmpty(lockErr)){
			this.getView().showErrorNotification(lockErr);
			return;
		}
		
		String progressId = UUID.randomUUID().toString(); 
		// 带进度执行引入，结果暂存页面缓存，关闭进度后处理
		ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "MatAllocateListPlugin_3", "macc-sca-form", new Object[0]),
				() -> {
					// An exception becomes a failed result whose "false" reason carries the
					// exception message, so showImportTip shows it like any other failure.
					AllocResult alloc = null;
					try {
						alloc = ScaMatAllocHelper.toAlloc(costAccountList, progressId);
						ProgressHelper.showSuccess(progressId, ResManager.loadKDString("处理完成", "MatAllocateListPlugin_4", "macc-sca-form", new Object[0]), 0);
					} catch (Exception ex){
						logger.error("材料耗用分配引入-报错", ex);
						alloc = new AllocResult();
						alloc.setSuccess(false);
						Map<String, String> reasonMap = new HashMap<>();
						reasonMap.put("false", String.format(ResManager.loadKDString("材料耗用分配引入失败：%s", "MatAllocateListPlugin_7", "macc-sca-form", new Object[0]), ex.getMessage()));
						alloc.setReasonMap(reasonMap);
						ProgressHelper.showError(progressId, ResManager.loadKDString("材料耗用分配引入失败", "MatAllocateListPlugin_6", "macc-sca-form", new Object[0]));
					} finally {
						// Always attaches the ids, releases the locks and caches the JSON before
						// the progress dialog closes, so the importResult callback can read it.
						alloc.setOrgId(currOrgId);
						alloc.setEnableMulFactory(enableMulFactory);
						alloc.setCostAccounts(costAccountSet);
						alloc.setManuOrgIds(manuOrgs);
						//unlock
						for(Long costAccountId : alloc.getCostAccounts()){
							SimpleMutexHelper.releaseMuteFromSet("importcollc", alloc.getEnableMulFactory(), costAccountId, alloc.getManuOrgIds());
						}
						String resJsonString = SerializationUtils.toJsonString(alloc);
						this.getPageCache().put("allocRes", resJsonString);
					}
				},
				new CloseCallBack(this.getClass().getName(), closeBack_importResult));
	}
	
	/** 批量检查锁，任一加锁失败则释放已加的锁 */
	private synchronized String matAllocImportMutex(Set<Long> costAccountSet, Set<Long> manuOrgIds, boolean enableMulFactory) {
		List<Long> cancelCostAccountIds = new ArrayList<>();
		String lockErr = null;
		boolean cancelFlag = false;
		for(Long costaccountId : costAccountSet){
			lockErr = SimpleMutexHelper.checkMutexAndLock("importcollc", enableMulFactory, costaccountId, manuOrgIds);
			if(StringUtils.isNotEmpty(lockErr)){
				cancelFlag = true;
				break;
			} else {
				cancelCostAccountIds.add(costaccountId);
			}
		}
		// The release runs only when a lock failed after at least one earlier lock succeeded.
		if(StringUtils.isNotEmpty(lockErr) && cancelFlag && cancelCostAccountIds.size() > 0){
			for(Long id : cancelCostAccountIds){
				SimpleMutexHelper.releaseMuteFromSet("importcollc", enableMulFactory, id, manuOrgIds);
			}
		}
		return lockErr;
	}
	
	/** 核算政策中的币别(关联对象) */
	private DynamicObject getCurrency(DynamicObject costaccount){
		if(costaccount == null){
			return null;
		}
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if(calpolicy == null){
			return null;
		}
		// Queries the policy record by id for the currency id and its amount precision, read under
		// the alias amtprecision. It returns null when the account or its policy is null.
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency, currency.amtprecision AS amtprecision",
				new QFilter[] {
						new QFilter("id", "=", calpolicy.getLong("id")) 
				});
		return result;
	}
	
	// 点击超链接时，对未确认的单据重新分配
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e)
	{
		BillList billList = (BillList) e.getHyperLinkClickEvent().getSource();
		// Takes the primary key of the current row; an empty key does nothing.
		Long pkVal = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		if(CadEmptyUtils.isEmpty(pkVal)){
			return;
		}
		QFilter filter = new QFilter("id", "=", pkVal);
		// A bill is left alone when it is confirmed, already has a cost object, or has alloctype
		// '2'.
		filter.and(QFilter.of("allocstatus =? or costobject > 0 or alloctype ='2'", new Object[]{ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()}));
		if(QueryServiceHelper.exists("sca_matalloc", new QFilter[]{filter})){//已分配
			return;
		}
		// The source standards are cleared before doAlloc, so the bill is re-allocated from fresh
		// standards.
		Set<Long> ids = new HashSet<>(16);
		ids.add(pkVal);
		//清空来源标准
		MatAllocDataHelper.setMatAllocStdNull(ids);
		//重新设置标准
		MatAllocHelper.doAlloc(ids);
	}
	//在操作执行之前事件
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		// Clears the source standards of every selected bill before op_allocate runs. Keys are
		// converted through toString to Long.
		if ("op_allocate".equals(operate.getOperateKey())) {
			ListSelectedRowCollection list = e.getListSelectedData();
			Object[] ids = list.getPrimaryKeyValues();
			Set<Long> idsSet = new HashSet<>(16);
			for(Object obj : ids){
				idsSet.add(Long.valueOf(obj.toString()));
			}
			//清空来源标准
			MatAllocDataHelper.setMatAllocStdNull(idsSet);
		}
	}
	//在操作执行之后事件
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		BillList billList = (BillList) this.getControl("billlistap");
		// After op_allocate the selection is cleared and the list refreshed, whether the operation
		// succeeded or not.
		if ("op_allocate".equals(e.getOperateKey())) {
			billList.clearSelection();
			this.getView().updateView("billlistap");
		}
		// Confirm and unconfirm refresh the list only when the operation reports success.
		if(e.getOperationResult() == null || !e.getOperationResult().isSuccess()){
			return;
		} else {
			switch (e.getOperateKey()) {
			case "op_confirm":// 确认
			case "op_unconfirm":// 批量反确认
				
				billList.clearSelection();
				this.getView().updateView("billlistap");
				
				break;
			default:
				break;
			}
		}
		
	}
	//在创建列之前事件(用于创建在列表中参与显示的列对象。)
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
		super.beforeCreateListColumns(o);
		//参数o表示前面事件的源数据
		List<IListColumn> listColumns = o.getListColumns();
		listColumns = o.getListColumns();
		for (IListColumn column : listColumns) {
			//设置冻结列
			if (column.toString().equals("billno")) {
				//设置为true，表示该列是否固定到左边。
				column.setFixed(true);
			}
		}
	}
}
