/*
 * Runs the cost structure analysis sheet edit form. It narrows the base-data lookup lists on the
 * header and entry rows, keeps entry fields consistent as the user edits them, and fills defaults
 * on a new sheet. afterCreateNewData sets the cost account first and then currency and period, in
 * that order, because setPeriod reads both org and cost account back from the data entity.
 * propertyChanged routes each edited field to its cascade. For example, a subelement resolves its
 * element and the row's subjectormateriel type, and a material fills or clears name, model, unit
 * and the hidden material. afterBindData hides submit and audit when no enabled standard cost
 * starts in the chosen period.
 */
package kd.macc.sca.formplugin.restore;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本构成分析表实体编辑页面插件类
 */
public class Coststructuresheet_FormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

	/**
	 * Casts the lookup's show parameter to ListShowParameter and returns its filter list; the
	 * subelement listener adds its condition to this list. The cast means it suits only lookups
	 * that open a list form.
	 */
	private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {

		ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = parameter.getListFilterParameter();

		return filterParameter.getQFilters();
	}

	@Override
	public void initialize() {

		super.initialize();

		// The subelement lookup on the focused entryentity row is limited to subelements whose
		// type equals the type of that row's element; while the row has no element the list is
		// left unfiltered.
		BasedataEdit subelementInput = (BasedataEdit)this.getControl("subelement");
		subelementInput.addBeforeF7SelectListener(new BeforeF7SelectListener(){
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt){
				int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
				DynamicObject element = (DynamicObject) getModel().getValue("element",rowIndex);
				if (element == null) {
					return;
				}
				List<QFilter> qFilters = getInputQFilters(evt);
				qFilters.add(new QFilter("type","=",element.getString("type")));
			}

		});
		
		// Item versions offered on the header are limited to the selected product's material; with
		// no product chosen, no filter is added.
		BasedataEdit matVersion = ((BasedataEdit)this.getControl("itemversion") );
		matVersion.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			  @Override
			  public void beforeF7Select(BeforeF7SelectEvent evt) {
				  DynamicObject mat = (DynamicObject) getModel().getValue("product");
				  if(mat != null) {
					  ListShowParameter parameter =(ListShowParameter) evt.getFormShowParameter();
					  ListFilterParameter filterParameter = parameter.getListFilterParameter();
					  List<QFilter> qList = filterParameter.getQFilters();
					  qList.add(new QFilter("material", "=", mat.getPkValue()));
				  }
			  }
		});
		// Child versions on an entry row are limited to the material in that row's hidemateriel
		// field. setMaterial fills that field only for bd_material picks, so rows holding an
		// expense item get no version filter.
		BasedataEdit sonversion = ((BasedataEdit)this.getControl("sonversion") );
		sonversion.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			  @Override
			  public void beforeF7Select(BeforeF7SelectEvent evt) {
				  int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
					 DynamicObject mat=(DynamicObject) getModel().getValue("hidemateriel",entryCurrentRowIndex);
				  if(mat != null) {
					  ListShowParameter parameter =(ListShowParameter) evt.getFormShowParameter();
					  ListFilterParameter filterParameter = parameter.getListFilterParameter();
					  List<QFilter> qList = filterParameter.getQFilters();
					  qList.add(new QFilter("material", "=", mat.getPkValue()));
				  }
			  }
		});
	}
	
	/**
     * 属性值改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        IDataModel model=this.getModel();
        // Only the first change record is read, so when several rows change at once the value and
        // row index belong to the first of them.
        Object newValue=e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String key = e.getProperty().getName();
        // The header amount is rebuilt as the sum of sunamt over every entry row rather than
        // adjusted by the delta, so it stays right whichever row changed; rows of 10, 20.5 and 0
        // give 30.5.
        if("sunamt".equals(key)){                               //子项金额
            DynamicObjectCollection entryEntity=model.getEntryEntity("entryentity");
            BigDecimal sunamtSum=BigDecimal.ZERO;
            for(DynamicObject dynamicObject:entryEntity){
                sunamtSum=sunamtSum.add(dynamicObject.getBigDecimal("sunamt"));
            }
            model.setValue("amount",sunamtSum); //子项金额汇总
        }else if("subjectormateriel".equals(key)){ //科目或物料
            model.setValue("materialname",null);
            model.setValue("model",null);
            model.setValue("sonauxprop",null);
            model.setValue("unit",null);
            model.setValue("hidemateriel",null);
        }else if("material".equals(key)){
            this.setMaterial(newValue,rowIndex);
        }else if("element".equals(key)){
            setSubElement(e);
        }else if("subelement".equals(key)){
        	// setElement runs first so the row's element matches the new subelement. The row's
        	// subjectormateriel type is then chosen from the subelement's type.
        	setElement(e);
        	
        	DynamicObject subelement = (DynamicObject)newValue;
        	if(newValue != null)
        	{
	        	String type = subelement.getString("type");
	        	// Type "001" or "002" makes the row's subjectormateriel bd_material; any other
	        	// type makes it er_expenseitemedit. A cleared subelement leaves the type as it
	        	// was.
	        	if("001".equals(type) || "002".equals(type))
	        	{
	        		//直接材料
	        		getModel().setValue("subjectormateriel","bd_material", rowIndex);
	        	}
	        	else
	        	{
	        		//其他类别
	        		getModel().setValue("subjectormateriel","er_expenseitemedit", rowIndex);
	        	}
        	}
        }else if("costaccount".equals(key)){
        	// An emptied cost account clears only the currency. A chosen one refills currency and
        	// then period through setCurrencyAndPeriod.
        	DynamicObject costaccount = (DynamicObject)getModel().getDataEntity().getDynamicObject(key);
        	if(costaccount == null)
        	{
        		getModel().setValue("currency", null);
        	}
        	else
        	{
        		this.setCurrencyAndPeriod(costaccount);
        	}
        	
        }else if("product".equals(key)) {
        	DynamicObject product = (DynamicObject)getModel().getDataEntity().getDynamicObject(key);
        	// Version and auxiliary properties are cleared on every product change, including
        	// clearing the product, since they belonged to the previous product.
        	getModel().setValue("itemversion", null);
        	getModel().setValue("auxprop", null);
        	if(product != null) {
        		//物料版本可录入 辅助属性可录入
        		DynamicObject fullPro = BusinessDataServiceHelper.loadSingle(product.getPkValue(), product.getDynamicObjectType().getName());
        		boolean isenablematerialversion = fullPro.getBoolean("isenablematerialversion");
        		BasedataEdit itemversion =((BasedataEdit)this.getView().getControl("itemversion"));
        		itemversion.setMustInput(isenablematerialversion);
        		boolean isuseauxpty = fullPro.getBoolean("isuseauxpty");
        		FlexEdit auxprop = ((FlexEdit)this.getView().getControl("auxprop"));
        		auxprop.setMustInput(isuseauxpty);
        	}
        }else if("hidemateriel".equals(key)) {
        	// The focused row is used rather than the change set's row. sonauxprop is cleared and
        	// then made required when the row's material uses auxiliary properties.
        	int selectIndex = getModel().getEntryCurrentRowIndex("entryentity");
        	getModel().setValue("sonauxprop", null, selectIndex);
        	DynamicObject product = (DynamicObject)getModel().getValue(key,selectIndex);
        	if(product != null) {
        		//辅助属性可录入
        		DynamicObject fullPro = BusinessDataServiceHelper.loadSingle(product.getPkValue(), product.getDynamicObjectType().getName());
        		boolean isuseauxpty = fullPro.getBoolean("isuseauxpty");
        		FlexEdit auxprop = ((FlexEdit)this.getView().getControl("sonauxprop"));
        		auxprop.setMustInput(isuseauxpty);
        	}
        }
    }

    /**
     * Name of the form's data entity type, passed to OrgHelper as the entity for the org
     * permission lookup.
     */
    protected String getBillEntityId()
	{
	    return this.getView().getModel().getDataEntityType().getName();
	}
    
    /**
     * 操作执行前触发
     */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}
	
	

	/**
     * 页面绑定完成后触发该事件
     */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		//如果没有标准价，提交与审核按钮隐藏
		DynamicObject period = (DynamicObject) this.getModel().getValue("period"); 
		if(period != null)
		{       	
			// Looks for any start standard cost record that has an enabled entry whose start
			// period is the sheet's period; only ids are loaded because only existence matters.
			QFilter filter = new QFilter("entryentity.isenabled","=",true);
        	filter.and(new QFilter("entryentity.startperiod.id","=",period.getPkValue()));
			DynamicObject[] result=BusinessDataServiceHelper.load("sca_startstdcost", "id",new QFilter[]{filter});
			// With no match, the audit and submit bar items are hidden. With no period, both stay
			// as the form defines them.
			if(result==null || result.length==0)
			{
			   this.getView().setVisible(false, new String[]{"bar_audit"});
			   this.getView().setVisible(false, new String[]{"bar_submit"});
			} 
		}
	}

	/**
	 * 注册F7事件监听
	 */
	@Override
	public void registerListener(EventObject e)
	{	
		super.registerListener(e);

		// Org and cost account lookups are routed to this class's beforeF7Select. Material gets
		// this class's afterF7Select.
		BasedataEdit org = (BasedataEdit)this.getControl("org");
		org.addBeforeF7SelectListener(this);
		
		BasedataEdit material = (BasedataEdit)this.getControl("material");
	    material.addAfterF7SelectListener(this);
		
		BasedataEdit costaccount = (BasedataEdit)this.getControl("costaccount");
		costaccount.addBeforeF7SelectListener(this);
		
		BasedataEdit period = (BasedataEdit)this.getControl("period");
		// The period lookup needs org first and then cost account, each checked in that order with
		// its own tip. A missing one cancels the lookup, so the period filter is only built with
		// both keys present.
		period.addBeforeF7SelectListener(evt -> {
			DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
			if (CadEmptyUtils.isEmpty(accountOrg)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "Coststructuresheet_FormPlugin_0", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
			if(CadEmptyUtils.isEmpty(costAccount)){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "Coststructuresheet_FormPlugin_1", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			// Both keys are turned into Long through their string form, so a numeric key of any
			// boxed type works; a non-numeric key would throw NumberFormatException.
			qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
					Long.valueOf(String.valueOf(accountOrg.getPkValue())),
					Long.valueOf(String.valueOf(costAccount.getPkValue()))));
		});
	}
	
	private void setMaterial(Object newValue,int rowIndex)
    {
        IDataModel model=this.getModel();
        getModel().getValue("subjectormateriel");
        // A cleared material also clears sonversion, since a child version only has meaning for a
        // material.
        if(newValue==null)
        {
            model.setValue("materialname",null,rowIndex);
            model.setValue("model",null,rowIndex);
            model.setValue("sonauxprop",null,rowIndex);
            model.setValue("sonversion",null,rowIndex);
            model.setValue("unit",null,rowIndex);
        }
        else
        {
        	DynamicObject obj=(DynamicObject) newValue;
        	String name = obj.getDataEntityType().getName();
        	// The branch is picked by the entity type of the chosen record, which matches the
        	// subjectormateriel choice. A bd_material pick stores the material in hidemateriel for
        	// the version and auxiliary-property logic and resets sonauxprop and sonversion.
        	if ("bd_material".equals(name)) {
        		model.setValue("hidemateriel",obj,rowIndex);
                model.setValue("model",obj.getString("modelnum"),rowIndex);
                model.setValue("unit",obj.get("baseunit"),rowIndex);
                model.setValue("materialname",obj.getString("name"),rowIndex);
                model.setValue("sonauxprop",null,rowIndex);
                model.setValue("sonversion",null,rowIndex);
			} else if ("er_expenseitemedit".equals(name)) {
				model.setValue("materialname",obj.getString("fullname"),rowIndex);
                model.setValue("sonauxprop",null,rowIndex);
                model.setValue("model",null,rowIndex);
                model.setValue("hidemateriel",null,rowIndex);
                model.setValue("sonversion",null,rowIndex);
			}
        }
        
    }

	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		this.getModel().getValue("material");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Shared handler for the org and cost account lookups registered in registerListener; the
		// org is read from the header before the switch.
		String name = evt.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		switch (name) {
        case "org":

            // Org choices are limited to accounting orgs the user holds permission on for this
            // entity within the form's app.
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
            QFilter idFilter = new QFilter("id", "in", hasPermAccountOrgIds);
            listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
            break;
        case "costaccount":
        	// A cost account needs an org first. Otherwise the choices are limited to the accounts
        	// StartCostHelper returns for that org under "sca"; the org key is cast straight to
        	// Long.
        	if(org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "Coststructuresheet_FormPlugin_FormPlugin", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
        	QFilter costAccountFilter = StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(),"sca");
            listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
            break;
        default:
            break;
    }
	}
	
	
	/**
     * 页面数据初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults are only filled on a new sheet, not when an existing one is opened.
        this.initQueryInfo();
    }
    
    //页面初始化：当前登录组织有核算职能时，赋值成本账簿、币别及期间
    private void initQueryInfo(){
    	
    	//设置成本账簿、币别及期间
    	long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // The function check uses the login org's id, but setCostAccount is then given the
        // header's org field. The cost account is set before currency and period because
        // setCurrencyAndPeriod reads it back from the data entity.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");// 核算职能
        if(isaccount){
        	this.setCostAccount(this.getModel().getDataEntity().getDynamicObject("org"));
        	this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
        	// Refreshes the whole view so the values set above are shown.
        	this.getView().updateView();
        }
    }
    
    
    /**
     * 设置成本账簿
     * @param org 核算组织
     */
    private void setCostAccount(Object org){
        
    	if(org == null)
        {
            return;
        }
    	
    	DynamicObject orgDO = (DynamicObject)org;
        // A main book id that is present and nonzero is set only when StartCostHelper reports it
        // initialized for the current app; otherwise the fields are left untouched. A null or 0 id
        // clears both cost account and period.
        Long mainBookId=OrgHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"));//获取核算组织绑定的主账簿
        if(mainBookId!=null && mainBookId!=0){
            boolean isnit=StartCostHelper.isInit(mainBookId,AppIdHelper.getCurAppNum(this.getView()));
            if(isnit){
                this.getModel().setValue("costaccount", mainBookId);
            }
        }else{
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
        }

    }

    /**
     * 设置币别和期间
     * @param costAccount 成本账簿
     */
    private void setCurrencyAndPeriod(Object costAccount){
    	
    	if(costAccount == null)
        {
            return;
        }
    	
    	DynamicObject costAccountDO = (DynamicObject)costAccount;
    	// Currency comes from the cost account record, after which setPeriod fills the period.
    	Long currency=CalcRptHelper.getCurrency(costAccountDO);//币别赋值
    	this.getModel().setValue("currency",currency);
    	this.setPeriod();

    }
    
    //期间赋值
    private void setPeriod(){
    	
    	// Org and cost account are read from the data entity, not from the caller's argument, so
    	// they must already be set. If either is missing, or the current period comes back null or
    	// 0, the period keeps its value.
    	DynamicObject dataEntity = this.getModel().getDataEntity();
    	DynamicObject org = dataEntity.getDynamicObject("org");
    	DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
    	
    	if(org == null || costaccount == null)
    	{
    		return;
    	}
    	
    	Long orgId = org.getLong("id");
    	Long costaccountId = costaccount.getLong("id");
    	Long currperiod=CalcRptHelper.getCurrPeriod(orgId,costaccountId);//期间赋值
    	
    	if(currperiod != null && currperiod!=0){
            this.getModel().setValue("period",currperiod);
        }
    }
    
    /**
     * Finds the element that owns the new subelement in cad_elementdetail, taking one match, and
     * writes it to the changed row.
     */
    private void setElement(PropertyChangedArgs e)
    {
    	ChangeData[] changeSet = e.getChangeSet();
    	if (changeSet != null && changeSet.length > 0)
    	{
    		ChangeData changeData = changeSet[0];
    		DynamicObject row = (DynamicObject) changeData.getDataEntity();
    		DynamicObject subelement = row.getDynamicObject("subelement");
    		
    		if(subelement == null)
    		{
    			return;
    		}
    		
    		QFilter subeleIdFilter = new QFilter("subelement","=", subelement.getLong("id"));
    		DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id", new QFilter[] { subeleIdFilter });
    		if(elementDetail != null)
    		{
    			// The row index is derived from the row's 1-based seq, so seq 3 writes to index 2;
    			// this relies on seq matching the row's position.
    			int seq = row.getInt("seq");
    			int rowIndex =seq-1;
    			getModel().setValue("element", elementDetail.getLong("element.id"), rowIndex);
    		}
    		
    		
    	}
    }
    /**
     * Keeps the row's subelement only when cad_elementdetail pairs it with the new element;
     * otherwise it clears the subelement on the focused row. A row missing either value is left
     * alone.
     */
    private void setSubElement(PropertyChangedArgs e)
    {
    	ChangeData[] changeSet = e.getChangeSet();
    	if (changeSet != null && changeSet.length > 0)
    	{
    		ChangeData changeData = changeSet[0];
    		DynamicObject row = (DynamicObject) changeData.getDataEntity();
    		DynamicObject element = row.getDynamicObject("element");
    		DynamicObject subelement = row.getDynamicObject("subelement");
    		if(element == null || subelement ==null)
    		{
    			return;
    		}
    		
    		QFilter eleQF =new QFilter("element", "=", element.getLong("id"));
    		QFilter subeleQF = new QFilter("subelement","=", subelement.getLong("id"));
    		boolean existRelation =  QueryServiceHelper.exists("cad_elementdetail", new QFilter[] {eleQF, subeleQF });
    		if(existRelation)
    		{
    			return;
    		}
    		
    		int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
    		getModel().setValue("subelement", null, rowIndex);
    	}
    }
}
