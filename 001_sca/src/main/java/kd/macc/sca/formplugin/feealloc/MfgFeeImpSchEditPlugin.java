/*
 * Drives the edit form of a manufacturing-fee import scheme, which ties a source business system
 * ("gl" or "ap") and its source bill, accounts and dimension values to cost center, expense item
 * and amount settings in the first entry row. On load, afterBindData either seeds a new bill from
 * the list page and defaults the source system to gl, or rebuilds the dimension text and
 * value-type locks of a saved bill. After that, propertyChanged re-derives combos, visibility and
 * locks as the source system, cost account, source bill or accounts change. Dimension expressions
 * are edited in a modal sca_amortassgrp form, and closedCallBack stores its result as JSON in
 * assgrp and as text in showassgrp. Save-type operations are vetted by checkAccountView and
 * checkEntryEntity, while initFilter narrows each lookup list by the header's organization, cost
 * account and account book.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SrcBillEnum;
import kd.macc.cad.common.helper.AccountViewHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.sca.common.helper.DynamicObjectHelper;

/**
 * 制造费用引入方案编辑插件
 */
public class MfgFeeImpSchEditPlugin extends AbstractBillPlugIn {

	/**
	 * Serves twice: as the form id of the modal dimension editor opened by showAssgrpValue, and as
	 * the action id that closedCallBack matches to recognise that editor's result.
	 */
	private static final String amortAssgrpEntity = "sca_amortassgrp";

	@Override
	public void initialize() {
		super.initialize();
		initFilter();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "showassgrp" });
	}
	
	
	
	/**
	 * Clicking the dimension text opens the editor for the entry row that is current at that
	 * moment; that row index travels through the editor and comes back in the close callback.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt); 
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if("showassgrp".equals(key)) {
			IDataModel model = this.getModel();
			int index = model.getEntryCurrentRowIndex("entryentity");
			showAssgrpValue(index);
		}
	}
	
	/**
	 * Handles the dimension editor's result. The result map carries the display expression under
	 * "express", the serialized dimension bill under "value" and the row index as a string under
	 * "index". A null return or a map without "value" leaves the row untouched.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		
		if(e.getReturnData() == null) {
			return;
		}
		
		if(amortAssgrpEntity.equals(e.getActionId())){
			@SuppressWarnings("unchecked")
			Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
			if(resultMap.get("value") != null) {
				String expression = (String)resultMap.get("express");
				String assgrpJson = (String)resultMap.get("value");
				// The index was sent out as a string by showAssgrpValue, so a blank one means the
				// result cannot be tied to a row; the user is warned and nothing is written.
				String indexStr = (String)resultMap.get("index");
				int index = 0;
				if(StringUtils.isBlank(indexStr)) {
					this.getView().showTipNotification(ResManager.loadKDString("\u8fd4\u56de\u6570\u636e\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u7f16\u8f91\u8868\u8fbe\u5f0f", "MfgFeeImpSchEditPlugin_0", "macc-sca-form", new Object[0]));
					return;
				}else {
					index = Integer.parseInt(indexStr);
				}
				
				// Only the visible text is shortened, to 100 characters plus an ellipsis; a
				// 130-character expression becomes 103 characters, while the full selection is
				// kept in assgrp.
				if(expression.length()>100) {
					expression = expression.substring(0,100)+"...";
				}
				this.getModel().setValue("showassgrp", expression, index);
				
				// Rebuilds the returned JSON as a sca_amortassgrp object so that its dimension
				// rows can be read field by field.
				DynamicObject assgrpCollec = DynamicObjectHelper.fromDynamicString(assgrpJson, EntityMetadataCache.getDataEntityType(amortAssgrpEntity));
				if(assgrpCollec != null) {
					
					// Collects, for each dimension's flex field, the ids of the chosen values. For
					// example, a row whose flex field is "a" with values 10 and 11 gives
					// {"a":["10","11"]}. fillAssgrp later reads back exactly this shape.
					Map<String,List<String>> srcAssgrpMap = new HashMap<String,List<String>>(16);
					DynamicObjectCollection assgrpRows = assgrpCollec.getDynamicObjectCollection("entryentity");
					for(DynamicObject  assgrpRow : assgrpRows) {
						DynamicObject assgrp = assgrpRow.getDynamicObject("fieldname");
						DynamicObjectCollection assgrpValues = assgrpRow.getDynamicObjectCollection("value");
						
						// Dimension rows with no chosen values are skipped, so they get no key in
						// the stored map.
						if(CadEmptyUtils.isEmpty(assgrpValues)) {
							continue;
						}
						
						String assgrpFlexField = assgrp.getString("flexfield");
						
						for (int i = 0;i<assgrpValues.size();i++) {
							// computeIfAbsent merges rows that share a flex field into one list,
							// so duplicate dimension rows add their ids to the same key.
							srcAssgrpMap.computeIfAbsent(assgrpFlexField,s -> new ArrayList<>())
							.add(assgrpValues.get(i).getString("fbasedataid_id"));
						}
					}
					String jsonString = SerializationUtils.toJsonString(srcAssgrpMap);
					this.getModel().setValue("assgrp", jsonString, index);
				}
			}
		}
	}
	 

	/**
	 * Runs after the model is bound. The id is looked up in sca_mfgfeeimpsch to tell a stored
	 * scheme from a new or copied one. An empty id or a missing record counts as new.
	 */
	@Override
	public void afterBindData(EventObject e) {
		
		Long id = (Long) this.getModel().getValue("id");
		QFilter accFilter = new QFilter("id", "=", id);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("sca_mfgfeeimpsch", "id",
				new QFilter[] { accFilter });
		
		// Manufacturing-org visibility and the source-system combos are set up for both new and
		// stored bills, before the branch-specific work below.
		setManuOrg();
		fillComboBox();
		
		//如果是新增状态
		if(CadEmptyUtils.isEmpty(id) || dynamicObject == null) {
			// A copy already carries its header values, so only a genuinely new bill takes the
			// cost account and manufacturing org from the list page.
			if (!"copy".equals(this.getView().getFormShowParameter().getCustomParam("operate"))) {
				initByListData();
			}
			// 默认初始化单据数据
			initBill();
			
			//appid
			AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
		}else {
            // Stored bills rebuild the dimension text from the saved JSON, then re-derive the
            // row-0 value-type locks from the accounts, then enable or disable the value fields by
            // their types. The last step depends on the types set by the one before it.
            fillAssgrp();
            limitValueEdit();
            setEntryInputEnable();
		}
		
		hideAcaFields();
		
		// All the setValue calls above are programmatic. Clearing the changed flag stops the form
		// from asking to save when the user has edited nothing.
		this.getModel().setDataChanged(false);
	}
 
    /**
     * Under the "aca" application the benefit cost center fields are hidden; in any other
     * application they stay as the form defines them.
     */
    private void hideAcaFields() {
    	String curAppNum = AppIdHelper.getCurAppNum(this.getView());
    	if("aca".equalsIgnoreCase(curAppNum)) {
    		this.getView().setVisible(false, new String[]{"benefcostcenter","benefcostcentertype"});
    	}
    }

	/**
	 * Reacts to header and entry field changes. The row index is taken from the first change only,
	 * and it matters only for the three value-type fields.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		ChangeData[] changeSet = e.getChangeSet();
		int rowIndex = changeSet[0].getRowIndex();
		String proName = e.getProperty().getName();
		
		switch (proName) {
		case "srcbizsys":
			// Order matters here. The amount is cleared before its combo is rebuilt for the new
			// system. The source-bill combo is rebuilt before setCenterAndExp, because
			// setCenterAndExp reads srcbill to decide the expense-item locks.
			cleanFieldValue();
			fillAmountItem();
			setFieldVisibleBySys();
			setSrcBill();
			setCenterAndExp();
			break;
		case "costaccount":
			// The account book is re-derived from the new cost account, and the manufacturing-org
			// requirement follows that cost account's multi-factory setting.
			setAccountBook();
			setManuOrg();
			break;
		case "srcbill":
			setCenterAndExp();
			break;
		case "accountbook":
			// Accounts belong to an account book's account table, so a book change drops the
			// chosen accounts.
			this.getModel().setValue("accountviews", null);
			break;
		case "accountviews":
			// New accounts can bring different dimensions, so the value-type defaults are
			// recomputed and the dimension selection, which was built for the old accounts, is
			// cleared.
			limitEntryEntity();
			cleanShowAssgrp();//来源科目变化时清除核算维度字段
			break;
		case "showassgrp":
			// Clearing the display text also clears the stored JSON, so the two fields stay in
			// step.
			cleanAssgrp();
			break;
		case "costcentertype":
			setInputEnable(rowIndex, "costcentertype", "costcenter");
			break;
		case "expenseitemtype":
			setInputEnable(rowIndex, "expenseitemtype", "expenseitem");
			break;
		case "benefcostcentertype":
			setInputEnable(rowIndex, "benefcostcentertype", "benefcostcenter");
			break;
		default:
			break;
		}
	}
 
    private void cleanFieldValue() {
		this.getModel().setValue("amount", null);
	}
    
    /**
     * Cost accounts with multi-factory enabled make the manufacturing org visible, editable and
     * required. Otherwise the field is hidden and optional. A missing cost account is passed on to
     * CostAccountHelper as whatever getLong returns.
     */
    public void setManuOrg() {
		Long costId = (Long) this.getModel().getDataEntity().getLong("costaccount.id");
		boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costId);
		BasedataEdit basedataEdit = (BasedataEdit) this.getControl("manuorg");
		basedataEdit.setMustInput(enableMulFactory);
		this.getView().setVisible(enableMulFactory, "manuorg");
		this.getView().setEnable(enableMulFactory, "manuorg");
	}
    
	/**
	 * Only row 0 is handled, matching the rest of this plugin, which sets value types and locks on
	 * the first entry row only.
	 */
	private void setEntryInputEnable() {
		this.setInputEnable(0, "costcentertype", "costcenter");
		this.setInputEnable(0, "expenseitemtype", "expenseitem");
		this.setInputEnable(0, "benefcostcentertype", "benefcostcenter");
	}

	/**
	 * 当值取清空之后
	 */
	private void cleanAssgrp() {
		// Only an empty display text clears assgrp; editing the text to another non-empty value
		// leaves the stored JSON as it is.
		String showAssgrp = (String) this.getModel().getValue("showassgrp");
		if(StringUtils.isEmpty(showAssgrp)) {
			this.getModel().setValue("assgrp", null);
		}
	}

	/**
	 * Used when the accounts change: clearing showassgrp, then calling cleanAssgrp, removes both
	 * the display text and the stored selection.
	 */
	private void cleanShowAssgrp() {
		this.getModel().setValue("showassgrp", null);
		this.cleanAssgrp();
	}


	//========事件处理




	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// Save and submit check only the header; submit-and-new also requires a filled mapping
		// row. Other operations pass through unchecked.
		super.beforeDoOperation(e);
		
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		
		switch (operateKey) {
		case "save":
			checkAccountView(e);
			break;
		case "submit":
			checkAccountView(e);
			break;
		case "submitandnew":
			checkAccountView(e);
			this.checkEntryEntity(e);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		// Rows arriving through import are stamped with the add type "execl", the current
		// application number and bill status "A" before they are mapped onto the entity.
		Map<String, Object> sourceData = e.getSourceData();
		sourceData.put("addtype", "execl");
		//appnum
		sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
		sourceData.put("billstatus", "A");
	}

	/**
	 * 前置校验来源科目及引入方案是否重复
	 * @param e
	 */
	private void checkAccountView(BeforeDoOperationEventArgs e) {
		
		// A missing source system cancels the operation at once. Otherwise the rule depends on the
		// system: gl requires at least one account, and every other system is checked for a
		// duplicate scheme.
		DynamicObject srcBizSys = (DynamicObject) this.getModel().getValue("srcbizsys");
		if (srcBizSys == null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u6765\u6e90\u4e1a\u52a1\u7cfb\u7edf\u4e0d\u80fd\u4e3a\u7a7a\uff01", "MfgFeeImpSchEditPlugin_1", "macc-sca-form", new Object[0]));
			e.setCancel(true);
		}else{
			if("gl".equals(srcBizSys.get("number"))){
				DynamicObjectCollection dynamicObjects =
						(DynamicObjectCollection) this.getModel().getValue("accountviews");
				if(CadEmptyUtils.isEmpty(dynamicObjects)){
					this.getView().showTipNotification(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u6765\u6e90\u79d1\u76ee\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MfgFeeImpSchEditPlugin_2", "macc-sca-form", new Object[0]));
					e.setCancel(true);
				}
			} else {
				// Uniqueness key for non-gl schemes: organization, source bill, cost account and
				// the application id of the current form, compared against the stored appnum.
				Long orgId = (Long)this.getModel().getDataEntity().getLong("org.id");
				Long costAccountId = (Long)this.getModel().getDataEntity().getLong("costaccount.id");
				String srcBill = this.getModel().getDataEntity().getString("srcbill");
				String appId = this.getView().getFormShowParameter().getAppId();
				
				QFilter qFilter = new QFilter("org", "=", orgId)
						.and("srcbill", "=", srcBill)
						.and("costaccount", "=", costAccountId)
						.and("appnum", "=", appId);
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("sca_mfgfeeimpsch", "id", new QFilter[] {
						qFilter });
				//如果新添加的数据与数据库相比已存在而且并不是由当前页面的数据得到就报错
				if(dynamicObject != null) {
					long billId = this.getModel().getDataEntity().getLong("id");
					if(!CadEmptyUtils.isEmpty(Long.valueOf(billId))) {
						long pageId = dynamicObject.getLong("id");
						if(billId != pageId) {
							this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u7ec4\u7ec7\u4e0b\u5df2\u6709\u5bf9\u5e94\u6765\u6e90\u5355\u636e\u7684\u5f15\u5165\u65b9\u6848\uff0c\u8bf7\u52ff\u91cd\u590d\u6dfb\u52a0\u3002", "MfgFeeImpSchEditPlugin_3", "macc-sca-form", new Object[0]));
							e.setCancel(true);
						}
					}else {
						this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u7ec4\u7ec7\u4e0b\u5df2\u6709\u5bf9\u5e94\u6765\u6e90\u5355\u636e\u7684\u5f15\u5165\u65b9\u6848\uff0c\u8bf7\u52ff\u91cd\u590d\u6dfb\u52a0\u3002", "MfgFeeImpSchEditPlugin_3", "macc-sca-form", new Object[0]));
						e.setCancel(true);
					}
					
				}
			}
		}
		
	}

	/**
	 * 根据来源科目的核算维度限制并设置值类型
	 */
	private void limitEntryEntity() {
		// With no accounts chosen, the row-0 value types and their locks are left as they are.
		DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("accountviews");
		if(CadEmptyUtils.isEmpty(dynamicObjects)){
			return;
		}
		
		Set<String> valueSource = new HashSet<>();
		for (DynamicObject dynamicObject : dynamicObjects) {
			// getAssValueSourceByAcc only ever yields the two sources tested below, so a set of
			// size 2 means nothing more can be found. The check runs before each account; the leaf
			// loop of the current account still runs to the end.
			if(valueSource.size() == 2){
				break;
			}
			Long id = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
			//获取所属末级科目、辅助核算组
			Set<Long> setIds = new HashSet<>();
			setIds.add(id);
			// Dimensions are read from the leaf accounts under each chosen account, so a parent
			// account contributes the union of its leaves' dimensions.
			Set<Long> ids = AccountViewHelper.getLeafAccountViewByIds(setIds);
			for (Long accountViewId : ids) {
				Set<String> assValueSourceByAcc = getAssValueSourceByAcc(accountViewId);
				valueSource.addAll(assValueSourceByAcc);
			}
		}
		// Example: if the leaves carry only a cost-center dimension, costcentertype becomes
		// editable and set to match, while expenseitemtype becomes locked and set to fixed.
		limitValueEdit(valueSource);
		setDefaultValue(valueSource);
	}

	/**
	 * A value source found on the accounts means the value is matched from the source data; if it
	 * is absent, a fixed value has to be entered. Both settings apply to row 0 only.
	 */
	private void setDefaultValue(Set<String> valueSourceNumSet) {
		IDataModel model = this.getModel();
		if(valueSourceNumSet.contains("bos_costcenter")){
			model.setValue("costcentertype",ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue(),0);
		}else{
			model.setValue("costcentertype",ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue(),0);
		}
		
		if(valueSourceNumSet.contains("er_expenseitemedit")){
			model.setValue("expenseitemtype",ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue(),0);
		}else{
			model.setValue("expenseitemtype",ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue(),0);
		}
	}

	/**
	 * A value-type field can be changed only when its dimension exists on the accounts; otherwise
	 * it stays locked at the fixed default chosen by setDefaultValue.
	 */
	private void limitValueEdit(Set<String> valueSourceNumSet) {
		IFormView view = this.getView();
		Boolean hasCostCenter = valueSourceNumSet.contains("bos_costcenter");
		view.setEnable(hasCostCenter, 0, "costcentertype");
		
		Boolean hasExpenseItem =valueSourceNumSet.contains("er_expenseitemedit");
		view.setEnable(hasExpenseItem, 0, "expenseitemtype");
	}
	
	/**
	 *根据模版造明细数据重新设置值类型
	 */
	private void limitValueEdit() {
		// Same derivation as limitEntryEntity, run while a stored bill loads. Because
		// setDefaultValue runs too, the saved row-0 value types are replaced by the ones derived
		// from the current accounts.
		DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("accountviews");
		if(CadEmptyUtils.isEmpty(dynamicObjects)){
			return;
		}
		
		Set<String> valueSource = new HashSet<>();
		for (DynamicObject dynamicObject : dynamicObjects) {
			if(valueSource.size() == 2){
				break;
			}
			Long id = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
			//获取所属末级科目、辅助核算组
			Set<Long> setIds = new HashSet<>();
			setIds.add(id);
			Set<Long> ids = AccountViewHelper.getLeafAccountViewByIds(setIds);
			for (Long accountViewId : ids) {
				Set<String> assValueSourceByAcc = getAssValueSourceByAcc(accountViewId);
				valueSource.addAll(assValueSourceByAcc);
			}
		}
		limitValueEdit(valueSource);
		setDefaultValue(valueSource);
	}

	/**
	 * Returns, in query order and without duplicates, which of the two recognised value sources
	 * (cost center and expense item) appear among the account's dimension check items. All other
	 * dimensions are ignored.
	 */
	private Set<String> getAssValueSourceByAcc(Long accountId) {
		Set<String> result = new LinkedHashSet<>(16);

		QFilter accFilter = new QFilter("id", "=", accountId);
		String fields = "checkitementry.asstactitem.valuesource.number AS valueSourceNum";
		DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", fields, new QFilter[] {
				accFilter });
		for (DynamicObject col : cols) {
			if("bos_costcenter".equals(col.getString("valueSourceNum"))
					||"er_expenseitemedit".equals(col.getString("valueSourceNum"))) {
				result.add(col.getString("valueSourceNum"));
			}
		}

		return result;
	}


	/**
	 * 校验字段映射关系是否已维护
	 * @param e
	 */
	private void checkEntryEntity(BeforeDoOperationEventArgs e) {
		// No rows at all cancels the operation. Otherwise only the first row is inspected, and
		// only a first row that is entirely blank counts as missing.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if(CadEmptyUtils.isEmpty(entryEntity)){
			this.getView().showTipNotification(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u8bf7\u7ef4\u62a4\u5b57\u6bb5\u6620\u5c04\u5173\u7cfb\u3002","MfgFeeImpSchEditPlugin_4", "macc-sca-form", new Object[0]));
			e.setCancel(true);
			return;
		}
		DynamicObject entryEntityRow = (DynamicObject) entryEntity.get(0);
		String bizDate = entryEntityRow.getString("bizdate");
		String costcentertype = entryEntityRow.getString("costcentertype");
		String costcenter = entryEntityRow.getString("costcenter");
		String expenseitemtype = entryEntityRow.getString("expenseitemtype");
		String expenseitem = entryEntityRow.getString("expenseitem");
		String amount = entryEntityRow.getString("amount");
		DynamicObjectCollection benefcostcenter = entryEntityRow.getDynamicObjectCollection("benefcostcenter");
		
		//如果只有一行，并且为空，弹出提示
		boolean isEmpty = StringUtils.isEmpty(bizDate) && StringUtils.isEmpty(costcentertype) &&
				StringUtils.isEmpty(costcenter)  && StringUtils.isEmpty(expenseitemtype) &&
				StringUtils.isEmpty(expenseitem)  && StringUtils.isEmpty(amount);
		
		// In the sca application a chosen benefit cost center alone is enough for the row to count
		// as filled; in other applications that field is not considered.
		if("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			isEmpty = isEmpty && CadEmptyUtils.isEmpty(benefcostcenter);
		}
		
		if(isEmpty) {
			this.getView().showTipNotification(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u8bf7\u7ef4\u62a4\u5b57\u6bb5\u6620\u5c04\u5173\u7cfb\u3002","MfgFeeImpSchEditPlugin_4", "macc-sca-form", new Object[0]));
			e.setCancel(true);
		}
		
	}
	

	//========自定义逻辑


	/**
	 * 根据assgrp填充核算维度显示内容
	 */
	private void fillAssgrp() {
		// Turns the stored JSON back into readable text. Nothing is written when assgrp is empty
		// or parses to an empty map, so the display keeps its bound value.
		String assgrp = (String)this.getModel().getValue("assgrp");
		if(StringUtils.isEmpty(assgrp)) {
			return;
		}
		Map assgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
		if(CadEmptyUtils.isEmpty(assgrpMap)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		Map<String, List<String>> assgrpMap2 = (Map<String, List<String>>)assgrpMap;
		Map<String, String> asstactTypeMap = getAsstactTypeMap(assgrpMap2);
		for (Map.Entry<String, List<String>> entry : assgrpMap2.entrySet()) {
			// The stored ids are strings, as written by closedCallBack, and are parsed back to
			// longs for the name query.
			List<Long> ids = new ArrayList(16);
            for (String value : entry.getValue()) {
                ids.add(Long.parseLong(value));
            }
            // Each entry in the type map has the form "entity@caption". Flex fields whose
            // dimension type is not value type 1 or 2 have no entry and are left out of the text.
            String valuesourceStr = (String)asstactTypeMap.get(entry.getKey());
            if(valuesourceStr==null){
            	continue;
			}
			String[] valuesourceArr = valuesourceStr.split("@");
            DynamicObjectCollection valueCollec = QueryServiceHelper.query(valuesourceArr[0], "name", new QFilter[] { new QFilter("id", "in", ids) });
			if(CadEmptyUtils.isEmpty(valueCollec)) {
				continue;
			}
			// Each dimension becomes "caption:name1,name2;". For example, two found names A and B
			// under caption C give "C:A,B;". A dimension whose ids match no record adds nothing.
			sb.append(valuesourceArr[1]).append(':');
			for (int i = 0;i<valueCollec.size();i++) {
				if(i+1<valueCollec.size()) {
					sb.append(valueCollec.get(i).getString("name")).append(',');
				}else {
					sb.append(valueCollec.get(i).getString("name")).append(';');
				}
			}

		}
		this.getModel().setValue("showassgrp", sb.toString());
	}

	/**
	 * Looks up the dimension types by flex field. For value type "1" it builds the value source's
	 * entity number and name. For value type "2" it builds the assistant-data detail entity with
	 * the type's own name. fillAssgrp splits each result on "@".
	 */
	private Map<String, String> getAsstactTypeMap(Map<String, List<String>> assgrpMap) {
		Set<String> srcAssgrpNumSet = assgrpMap.keySet();
		DynamicObjectCollection asstactTypes = QueryServiceHelper.query("bd_asstacttype", "id, flexfield,valuetype,name, valuesource.number AS valuesourceNum, valuesource.name AS valuesourceName",
				new QFilter[] { new QFilter("flexfield", "in", srcAssgrpNumSet) });
		//这里仅取组别:核算维度
		Map<String,String> asstactTypeMap = new HashMap<>();
		for(DynamicObject asstactType : asstactTypes) {
			String valueType = asstactType.getString("valuetype");
			String valueSourceNum = asstactType.getString("valuesourceNum");
			String valueSourceName = asstactType.getString("valuesourceName");
			if("1".equals(valueType)) {
				asstactTypeMap.put(asstactType.getString("flexfield"), valueSourceNum+"@"+valueSourceName);
			}
			if("2".equals(valueType)) {
				asstactTypeMap.put(asstactType.getString("flexfield"),"bos_assistantdata_detail@"+asstactType.getString("name"));
			}
		}
		return asstactTypeMap;
	}

	/**
	 * Enables the value field only when its type is fixed. Any other type clears the row's value
	 * and locks the field. The must-input flag is always set on the costcenter control, whichever
	 * pair changed: a non-fixed type turns it off, and a fixed type turns it on except for the
	 * expense item pair.
	 */
	private void setInputEnable(int rowIndex,String fieldType,String field) {
		String type = (String) this.getModel().getValue(fieldType,rowIndex);
		boolean isFixedValue = ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(type);
		this.getView().setEnable(isFixedValue, rowIndex, new String[] {field});
		
		//若不为固定值，设置成本中心不为必填，并清除已选中的字段值
		if(!isFixedValue) {
			this.getModel().setValue(field, null, rowIndex);
			BasedataEdit basedataEdit = (BasedataEdit) this.getControl("costcenter");
			basedataEdit.setMustInput(false);
		}else if(!StringUtils.equals("expenseitemtype", fieldType)) {
			//只要为固定值，并且不是设置支出项目，就设置成本中心为必填项
			BasedataEdit basedataEdit = (BasedataEdit) this.getControl("costcenter");
			basedataEdit.setMustInput(true);
		}
	}

	/**
	 * Rebuilds the amount combo from ScaMfgFeeImpSchEnum. A blank first item is always offered,
	 * followed by the "amount" group for gl or the "localamt" group for any other system. With no
	 * source system the combo is left unchanged.
	 */
	private void fillAmountItem() {
		DynamicObject srcbizsys = (DynamicObject)this.getModel().getValue("srcbizsys");
		if(srcbizsys==null) {
			return;
		}
		List<ComboItem> items = new ArrayList<>();
		ComboItem comboitem = new ComboItem();
		comboitem.setValue("");
		comboitem.setCaption(new LocaleString());
		items.add(comboitem);
		if("gl".equals(srcbizsys.getString("number"))) {
			for (ScaMfgFeeImpSchEnum value : ScaMfgFeeImpSchEnum.values()) {
				if(value.getEnumName().contentEquals("amount")) {
					ComboItem item = new ComboItem();
					item.setCaption(new LocaleString(ScaMfgFeeImpSchEnum.getName(value.getValue())));
					item.setValue(value.getValue());
					items.add(item);
				}
			}
		}else {
			for (ScaMfgFeeImpSchEnum value : ScaMfgFeeImpSchEnum.values()) {
				if(value.getEnumName().contentEquals("localamt")) {
					ComboItem item = new ComboItem();
					item.setCaption(new LocaleString(ScaMfgFeeImpSchEnum.getName(value.getValue())));
					item.setValue(value.getValue());
					items.add(item);
				}
			}
			// Non-gl systems have their amount preset to local amount right away, which also
			// replaces the value cleared by cleanFieldValue.
			this.getModel().setValue("amount", "e_localamt");
		}
		ComboEdit amountEditor = (ComboEdit) this.getView().getControl("amount");
		amountEditor.setComboItems(items);
		
	}
	
	/**
	 * Opens the dimension editor as a modal form. It passes the row index as a string, the
	 * organization, the chosen account ids joined by commas (for example ids 1 and 2 give "1,2")
	 * and the current assgrp JSON, so the editor can start from the saved selection.
	 */
	public void showAssgrpValue(int index) {

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(amortAssgrpEntity);
		
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		
		IDataModel model = this.getModel();
		
		long orgId = (Long) model.getValue("org_id");
		
		Map<String, Object> map = new HashMap<>();
		map.put("type", "entryentity");
		map.put("index", index + "");
		map.put("orgId", orgId);
		
		StringJoiner accountViewIds = new StringJoiner(",");
		DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) model.getValue("accountviews");
		for (DynamicObject dynamicObject : dynamicObjects) {
			accountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
		}
		
		map.put("accountId", accountViewIds.toString());
		map.put("assgrp", this.getModel().getValue("assgrp"));
		
		parameter.setCustomParams(map);
		
		// The editor's result comes back to closedCallBack under the action id amortAssgrpEntity.
		parameter.setCloseCallBack(new CloseCallBack(this, amortAssgrpEntity));
		
		this.getView().showForm(parameter);
	}
	

	/**
	 * Load-time setup of the system-dependent parts. Unlike the srcbizsys change handler, it
	 * clears no amount first, so a stored amount survives, except that a non-gl system still
	 * presets local amount.
	 */
	private void fillComboBox() {
		setFieldVisibleBySys();
		setSrcBill();
		fillAmountItem();
		setCenterAndExp();
	}
	
	private void setCenterAndExp() {
		
		// For "ap", the gl-only fields are cleared, the cost center is always matched and locked,
		// and the amount is locked. The expense item depends on the source bill: "ap_process"
		// fixes and locks the type but leaves the value editable, any other bill matches and locks
		// both, and no bill leaves both untouched. Other systems unlock all five row-0 fields.
		DynamicObject srcBizSys = (DynamicObject)this.getModel().getValue("srcbizsys");
		if(srcBizSys==null) {
			return;
		}
		if("ap".equals(srcBizSys.getString("number"))) {
			this.getModel().setValue("accountviews", null);
			this.getModel().setValue("accountbook", null);
			this.getModel().setValue("showassgrp", null);
			this.getModel().setValue("costcentertype",ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue(),0);
			this.getView().setEnable(false, 0, new String[] {"costcentertype"});
			this.getView().setEnable(false, 0, new String[] {"costcenter"});
			this.getView().setEnable(false, 0, new String[] {"amount"});
			String billType = (String) this.getModel().getValue("srcbill");
			if(billType!=null) {
				if(billType.equals("ap_process")) {
					this.getModel().setValue("expenseitemtype",ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue(),0);
					this.getView().setEnable(false, 0, new String[] {"expenseitemtype"});
				}else {
					this.getModel().setValue("expenseitemtype",ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue(),0);
					this.getView().setEnable(false, 0, new String[] {"expenseitemtype"});
					this.getView().setEnable(false, 0, new String[] {"expenseitem"});
				}	
			}
		}else {
			this.getView().setEnable(true, 0, new String[] {"costcenter"});
			this.getView().setEnable(true, 0, new String[] {"costcentertype"});
			this.getView().setEnable(true, 0, new String[] {"expenseitemtype"});
			this.getView().setEnable(true, 0, new String[] {"expenseitem"});
			this.getView().setEnable(true, 0, new String[] {"amount"});
		}
		
	}
	/**
	 * Offers only the SrcBillEnum entries of the current system. A gl scheme is pinned to
	 * "gl_voucher" and locked. An ap scheme drops a leftover voucher bill and unlocks the field.
	 * Any other system number gets an empty combo list.
	 */
	private void setSrcBill() {
		DynamicObject srcBizSys = (DynamicObject)this.getModel().getValue("srcbizsys");
		if(srcBizSys==null) {
			return;
		}
		List<ComboItem> items = new ArrayList<>();
		if("gl".equals(srcBizSys.getString("number"))) {
			for (SrcBillEnum value : SrcBillEnum.values()) {
				if(value.getEnumName().contentEquals("gl")) {
					ComboItem item = new ComboItem();
					item.setCaption(new LocaleString(SrcBillEnum.getName(value.getValue())));
					item.setValue(value.getValue());
					items.add(item);
				}
			}
			//来源单据为凭证，不允许更改
			this.getModel().setValue("srcbill", "gl_voucher");
			this.setFiledEnable(false, "srcbill");
		}else if("ap".equals(srcBizSys.getString("number"))) {
			//来源单据不能为凭证
			String billType = this.getModel().getDataEntity().getString("srcbill");
			if("gl_voucher".equals(billType)) {
				this.getModel().setValue("srcbill", null);
			}
			for (SrcBillEnum value : SrcBillEnum.values()) {
				if(value.getEnumName().contentEquals("ap")) {
					ComboItem item = new ComboItem();
					item.setCaption(new LocaleString(SrcBillEnum.getName(value.getValue())));
					item.setValue(value.getValue());
					items.add(item);
				}
			}
			this.setFiledEnable(true, "srcbill");
		}
		ComboEdit srcBillEditor = (ComboEdit) this.getView().getControl("srcbill");
		srcBillEditor.setComboItems(items);
	}
	
	/**
	 * The account book, book type, accounts and dimension fields apply only to gl. They are shown,
	 * with accounts required, for gl, and hidden, with accounts optional, for ap. Other systems
	 * leave the fields as they are.
	 */
	private void setFieldVisibleBySys() {
		DynamicObject srcBizSys = (DynamicObject)this.getModel().getValue("srcbizsys");
		if(srcBizSys==null) {
			return;
		}
		if("gl".equals(srcBizSys.getString("number"))) {
			this.setFiledVisible(true, "accountbook","bookstype","accountviews","showassgrp");
			//来源系统为gl时，来源科目为必填
			BasedataEdit accountView = (BasedataEdit) this.getControl("accountviews");
			accountView.setMustInput(true);
		}else if("ap".equals(srcBizSys.getString("number"))) {
			this.setFiledVisible(false, "accountbook","bookstype","accountviews","showassgrp");
			//来源系统为ap时，来源科目不为必填
			BasedataEdit accountView = (BasedataEdit) this.getControl("accountviews");
			accountView.setMustInput(false);
		}
	}
	
	private void setFiledVisible(Boolean flag,String... fields) {
		for (String field : fields) {
			this.getView().setVisible(flag, field);
		}
	}
	
	private void setFiledEnable(Boolean flag,String... fields) {
		for (String field : fields) {
			this.getView().setEnable(flag, field);
		}
	}

	/**
	 * Picks the account book for the cost account. It queries the books of the same accounting
	 * system that list this cost account, sorted by number. It prefers the first book whose book
	 * type has account type "1", otherwise takes the lowest-numbered book, and clears the field
	 * when none match.
	 */
	private void setAccountBook() {
		DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
		if(CadEmptyUtils.isEmpty(costaccount)) {
			this.getModel().setValue("accountbook", null);
			return;
		}
		Object id = costaccount.get("id");
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cal_bd_costaccount");
		String fields = "id,number,bookstype.accounttype as accounttype";
		
		QFilter orgQF = new QFilter("accountingsys", "=", dynamicObject.get("calsystem.id"));
		QFilter costaccountQF = new QFilter("costaccount.fbasedataid", "in",costaccount.get("id"));
		QFilter[] qf = {orgQF,costaccountQF};
		
		DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", fields, qf, "number asc");
		if(!CadEmptyUtils.isEmpty(accountBooks)) {
			// accountId stays 0 unless a type-1 book is found, and the empty check then decides
			// between that book and the first book in number order.
			Long accountId = 0L;
			for (DynamicObject accountBook : accountBooks) {
				if("1".equals(accountBook.getString("accounttype"))){
					accountId = accountBook.getLong("id");
					break;
				}
			}
			
			if(CadEmptyUtils.isEmpty(accountId)){
				this.getModel().setValue("accountbook", accountBooks.get(0).getLong("id"));
				return;
			}else{
				this.getModel().setValue("accountbook", accountId);
				return;
			}
		}else {
			this.getModel().setValue("accountbook", null);
			return;
		}
	
	}
	
	/**
	 * The cost account id comes from the parent list page's cache. The manufacturing org comes
	 * from this form's custom parameter. Without a parent view nothing is seeded.
	 */
	private void initByListData() {
		IDataModel model = this.getModel();
		FormShowParameter fsp = this.getView().getFormShowParameter();
		IFormView parentView = this.getView().getParentView();
		if(parentView != null ) {
			String costaccountId = (String)parentView.getPageCache().get("costaccount");
			String manuorgId = (String) fsp.getCustomParam("manuorg");
			
			if(!CadEmptyUtils.isEmpty(costaccountId)) {
				model.setValue("costaccount", Long.parseLong(costaccountId));
			}
			
			if(costaccountId != null) {
				boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(Long.valueOf(costaccountId));
				// The manufacturing org is kept only when one was passed and the cost account uses
				// multiple factories. Otherwise it is cleared and its visibility follows the
				// multi-factory flag.
				if(!CadEmptyUtils.isEmpty(manuorgId) && enableMulFactory) {
					model.setValue("manuorg", manuorgId);
				}else {
					model.setValue("manuorg", null);
					this.getView().setVisible(enableMulFactory, new String[] {"manuorg"});
				}
			}
			
		}
	}
	
	/**
	 * New schemes default their source system to the business application numbered "gl"; if no
	 * such application exists, the field stays empty.
	 */
	private void initBill() {
		QFilter numberQF = new QFilter("number", "=", "gl");
		QFilter[] qf = {numberQF};
		DynamicObjectCollection bizApps = QueryServiceHelper.query("bos_devportal_bizapp", "id", qf);
		if(CadEmptyUtils.isEmpty(bizApps)) {
			return;
		}
		this.getModel().setValue("srcbizsys", bizApps.get(0).get("id"));
	}

	private void initFilter() {
		BasedataEdit costaccountInput = (BasedataEdit)this.getControl("costaccount");
		// Offers only cost accounts that StartCostHelper reports as enabled for the header
		// organization in the current application. With no organization, the list is not narrowed.
		costaccountInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			if (CadEmptyUtils.isEmpty(org)) {
				return;
			}
			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(org.getLong("id")), null,
					AppIdHelper.getCurAppNum(this.getView())));
		});
		// 过滤科目
		BasedataEdit accountTableInput = (BasedataEdit)this.getControl("accountview");

		// Account lookups offer only records with status "C" from the account table of the chosen
		// account book. With no organization the list is limited to id -1. With no account book,
		// the lookup is cancelled with a tip.
		accountTableInput.addBeforeF7SelectListener(evt ->{
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			List<QFilter> qf = filterParameter.getQFilters();
			qf.add(new QFilter("status", "=", "C"));
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			if (CadEmptyUtils.isEmpty(org)) {
				qf.add(new QFilter("id", "=", -1));
				return;
			}
			DynamicObject accountbook = (DynamicObject) getModel().getValue("accountbook");
			if (CadEmptyUtils.isEmpty(accountbook)) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u6210\u672c\u8d26\u7c3f\u4e0e\u4f1a\u8ba1\u8d26\u7c3f\u7684\u5173\u8054\u5173\u7cfb\u3002", "MfgFeeImpSchEditPlugin_5", "macc-sca-form", new Object[0]));
				return;
			}
			qf.add(new QFilter("accounttable", "=", accountbook.get("accounttable.id")));	
		});
		// 过滤科目
		BasedataEdit accountsTableInput = (BasedataEdit)this.getControl("accountviews");
		
		// Same narrowing as the single-account lookup above, applied to the multi-select account
		// field.
		accountsTableInput.addBeforeF7SelectListener(evt ->{
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			List<QFilter> qf = filterParameter.getQFilters();
			qf.add(new QFilter("status", "=", "C"));
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			if (CadEmptyUtils.isEmpty(org)) {
				qf.add(new QFilter("id", "=", -1));
				return;
			}
			DynamicObject accountbook = (DynamicObject) getModel().getValue("accountbook");
			if (CadEmptyUtils.isEmpty(accountbook)) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u6210\u672c\u8d26\u7c3f\u4e0e\u4f1a\u8ba1\u8d26\u7c3f\u7684\u5173\u8054\u5173\u7cfb\u3002", "MfgFeeImpSchEditPlugin_5", "macc-sca-form", new Object[0]));
				return;
			}
			qf.add(new QFilter("accounttable", "=", accountbook.get("accounttable.id")));	
		});
		
		BasedataEdit costCenterInput = (BasedataEdit)this.getControl("costcenter");
		
		// Cost centers depend on the organization's factory mode. A multi-factory organization
		// needs a manufacturing org first and then offers the centers that OrgHelper maps to it,
		// or id -1 if there are none. Otherwise the list is limited to centers whose accounting
		// org is this organization.
		costCenterInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			if (CadEmptyUtils.isEmpty(org)){
				qFilters.add(new QFilter("id","=",-1L));
			} else {
				Long orgId = (Long)org.getLong("id");
				boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
				if(enableMultiFactory){
					Long manuorg = (Long)this.getModel().getDataEntity().getLong("manuorg.id");
					if(CadEmptyUtils.isEmpty(manuorg)){
						this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5145\u751f\u4ea7\u7ec4\u7ec7\u3002", "MfgFeeImpSchEditPlugin_6", "macc-sca-form", new Object[0]));
						evt.setCancel(true);
						return;
					}else {
						List<Long> manuOrgs = new ArrayList<Long>();
						manuOrgs.add(manuorg);
						Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId,manuOrgs,this.getView().getFormShowParameter().getAppId());
						if(centerIds.isEmpty()) {
							qFilters.add(new QFilter("id","=",-1));
						}else {
							qFilters.add(new QFilter("id","in",centerIds));
						}
					}
				} else {
					QFilter orgQf = new QFilter("accountorg", "=", org.get("id"));
					qFilters.add(orgQf);
				}
			}
			
		});
		
		
		//受益成本中心
		BasedataEdit benefCostCenterInput = (BasedataEdit)this.getControl("benefcostcenter");
		
		// The benefit cost center field may be absent from the form, so its filter is registered
		// only when the control exists. It offers centers of the header organization with
		// organization duty "4".
		if(benefCostCenterInput != null) {
			benefCostCenterInput.addBeforeF7SelectListener(evt -> {
				DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
				ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
				ListFilterParameter filterParameter = showParameter.getListFilterParameter();
				List<QFilter> qFilters = filterParameter.getQFilters();
				if (CadEmptyUtils.isEmpty(org)){
					qFilters.add(new QFilter("id","=",-1L));
				} else {
					
					QFilter qf =  new QFilter("accountorg", "=", org.getLong("id"));
					//成本中心组织职能为成本
					qFilters.add(new QFilter("orgduty", "=", "4"));
					qFilters.add(qf);
				}
				
			});
		}
		
		BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
		// Manufacturing orgs require an organization first and are limited to those the current
		// user may use under that accounting org for this bill's entity.
		manuOrg.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			Long org = (Long)getModel().getDataEntity().getLong("org.id");
			if (CadEmptyUtils.isEmpty(org)){
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "MfgFeeImpSchEditPlugin_7", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, this.getBillEntityId());
			filters.add(new QFilter("id","in",hasPermOrgIdsByOrgViewType));
		});

		BasedataEdit expInput = (BasedataEdit)this.getControl("expenseitem");
		if(expInput != null) {
			// Only leaf expense items can be chosen.
			expInput.addBeforeF7SelectListener(evt -> {
				ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
				ListFilterParameter filterParameter = showParameter.getListFilterParameter();
				List<QFilter> qFilters = filterParameter.getQFilters();
				QFilter isLeafFilter = new QFilter("isleaf", "=", Boolean.TRUE);
				qFilters.add(isLeafFilter);
			});
		}
		
		BasedataEdit srcBizSys = (BasedataEdit)this.getControl("srcbizsys");
		// Source systems are limited to the "gl" and "ap" applications, which are the two cases
		// the rest of this plugin handles.
		srcBizSys.addBeforeF7SelectListener(evt ->{
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			Set<String> numbers = new HashSet<>();
			numbers.add("gl");
			numbers.add("ap");
			QFilter numberFilter = new QFilter("number","in",numbers);
			qFilters.add(numberFilter);
		});

		BasedataEdit accountBook = (BasedataEdit)this.getControl("accountbook");
		// Runs the same book query as setAccountBook, so the lookup offers exactly the books that
		// method could pick. It is cancelled when no cost account is chosen and limited to id -1
		// when no book matches.
		accountBook.addBeforeF7SelectListener(evt ->{
			DynamicObject costAccount =this.getModel().getDataEntity().getDynamicObject("costaccount");
			if(CadEmptyUtils.isEmpty(costAccount)) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6210\u672c\u8d26\u8584\u3002", "MfgFeeImpSchEditPlugin_7", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			Long costId = (Long)costAccount.getLong("id");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(costId, "cal_bd_costaccount");
			String fields = "id,number,bookstype.accounttype as accounttype";
			
			QFilter orgQF = new QFilter("accountingsys", "=", dynamicObject.get("calsystem.id"));
			QFilter costaccountQF = new QFilter("costaccount.fbasedataid", "in",costId);
			QFilter[] qf = {orgQF,costaccountQF};
			DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", fields, qf, "number asc");
			
			Set<Long> ids = new HashSet<Long>(5);
			for (DynamicObject book : accountBooks) {
				ids.add(book.getLong("id"));
			}
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			if(CadEmptyUtils.isEmpty(ids)) {
				qFilters.add(new QFilter("id","=",-1L));
			}else {
				QFilter filter = new QFilter("id","in",ids);
				qFilters.add(filter);
			}
		});
		
    }
	
	/**
	 * Supplies the bound entity's name, which the manufacturing-org lookup passes on for its
	 * permission check.
	 */
	protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }
}
