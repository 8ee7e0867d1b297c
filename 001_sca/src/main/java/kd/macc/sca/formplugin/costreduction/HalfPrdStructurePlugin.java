/*
 * Drives a bill form whose header holds a product (material, version, auxiliary property),
 * accounting org, cost book, period, production org and storage org, and whose entry grid holds
 * cost element, subelement, child material, quantity and amount rows. registerListener routes
 * every lookup on the listed fields to beforeF7Select, which narrows each list using the current
 * header values, while propertyChanged clears dependent fields, fills defaults and toggles
 * enablement as values change. The page cache carries state between events: issubelementsource
 * links subelement and element edits, afterBindData caches the restore parameters read by the
 * storage org lookup, and afterDoOperation caches the saved key used by the duplicate bill number
 * check. Save, submit and submit-and-new first fill missing elements from subelements, then run
 * the bill number, header and entry checks, any of which cancels the click.
 */
package kd.macc.sca.formplugin.costreduction;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.sca.common.enums.SysParamEnum;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.CostReductHelper;

/**
 * 半成品结构
 */
public class HalfPrdStructurePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Returns the form's entity name, which is passed to the permission lookup so the production
	 * orgs offered are those the user may use for this bill type.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}
	
	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin for lookups on eight fields; element and submaterial are
		// registered but reach the default branch of beforeF7Select, so their lists get no extra
		// filter.
		super.registerListener(e);
		BasedataEdit period = this.getControl("period");
		period.addBeforeF7SelectListener(this);
		BasedataEdit materialversion = this.getControl("materialversion");
		materialversion.addBeforeF7SelectListener(this);
		BasedataEdit element = this.getControl("element");
		element.addBeforeF7SelectListener(this);
		BasedataEdit subelement = this.getControl("subelement");
		subelement.addBeforeF7SelectListener(this);
		BasedataEdit submaterial = this.getControl("submaterial");
		submaterial.addBeforeF7SelectListener(this);
		BasedataEdit submaterialversion = this.getControl("submaterialversion");
		submaterialversion.addBeforeF7SelectListener(this);
		
		BasedataEdit prdorg = this.getControl("prdorg");
		prdorg.addBeforeF7SelectListener(this);
		
		//存货核算组织主动过滤生产组织
		BasedataEdit storageorgunit = this.getControl("storageorgunit");
		storageorgunit.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Fills the defaults of a new bill from the org and cost book already on it, and drops any
		// key cached by an earlier save so the next duplicate check does not exclude that saved
		// bill.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
		getPageCache().remove("newBillPkId");
		setCurrency(costaccount);
		setPeriod(org,costaccount);
	}
	private void setCurrency(DynamicObject costaccount) {
		// Reads the currency through the cost book's calculation policy; a missing cost book,
		// policy or policy record leaves currency untouched.
		if(costaccount == null){
			return;
		}
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if(calpolicy == null){
			return;
		}
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[] {new QFilter("id", QCP.equals, calpolicy.getLong("id"))});
		if(result == null){
			return ;
		}
		this.getModel().setValue("currency", result.getLong("currency"));
	}
	private void setPeriod(DynamicObject org, DynamicObject costaccount) {
		// Sets the period to the current period of the control record for this org and cost book;
		// nothing is set when either is empty or no record exists.
		if(org == null){
			return;
		}
		if(costaccount == null){
			return;
		}
		DynamicObject periodDyn = this.getPeriodSetDynamicObject(org.getLong("id"), costaccount.getLong("id"));
		if(periodDyn == null ){
			return;
		}
		this.getModel().setValue("period", periodDyn.getLong("currentperiod"));
	}
	private DynamicObject getPeriodSetDynamicObject(Long orgId, Long costaccountId) {
		// Finds the control record by org and by an entry row holding the cost book, returning its
		// start and current periods aliased for both the default period and the period lookup
		// range.
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		QFilter costaccountFilter = new QFilter("entry.costaccount", QCP.equals, costaccountId);
		return QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.startperiod startperiod,entry.currentperiod currentperiod",
				new QFilter[] {orgFilter, costaccountFilter});
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Builds each lookup's filter from the current header values; adding to the list's own
		// filter collection narrows what the opened list shows, and setCancel stops it from
		// opening.
		String keyName = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
		// The flag is reset on every F7 open and set to Y for the subelement list (and before a save
		// fills elements back from subelements), so propertyChanged can tell that an element change
		// came from writeBackElement; it then keeps the chosen subelement instead of replacing it
		// with the element's default.
		getPageCache().put("issubelementsource", "N");
		switch (keyName) {
		case "period":
			// The period list needs an org and a cost book.
			if(org == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织","HalfPrdStructurePlugin_1", "macc-sca-form"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			if(costaccount == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿", "HalfPrdStructurePlugin_0", "macc-sca-form"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			setPeriodF7Filter(qFilters, org, costaccount);
			break;
		case "materialversion":
			DynamicObject material = (DynamicObject) this.getModel().getValue("material");
			if(material != null){
				qFilters.add(new QFilter("material", QCP.equals, material.getPkValue()));
			}
			break;
		case "subelement":
			DynamicObject element = (DynamicObject) this.getModel().getValue("element");
			// Subelements are limited to those linked to the row's element; with no element the
			// full list is shown.
			if(element != null){
				qFilters.add(new QFilter("id", QCP.in, getSubElement(element.getLong("id"))));
			}
			getPageCache().put("issubelementsource", "Y");
			break;
		case "submaterialversion":
			DynamicObject submaterial = (DynamicObject) this.getModel().getValue("submaterial");
			if(submaterial != null){
				qFilters.add(new QFilter("material", QCP.equals, submaterial.getPkValue()));
			}
			break;
		case "prdorg":
			if(org==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织","HalfPrdStructurePlugin_1", "macc-sca-form"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// Only production orgs the user has permission for under this accounting org are
			// offered.
			qFilters.add(new QFilter("id", QCP.in,
					ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(org.getLong("id")), getBillEntityId())));
			break;
		case "storageorgunit":
			DynamicObject prdorg=(DynamicObject) this.getModel().getValue("prdorg");
			// With a production org, only the storage orgs reachable from it are offered.
			if(prdorg!=null) {
				List<Long> stOrgs=OrgUnitServiceHelper.getAllToOrg("04", "05", prdorg.getLong("id"), true);
				qFilters.add(new QFilter("id", QCP.in, stOrgs));
			}else {
				String restoreCalcRange = (String) getPageCache().get("restoreCalcRange");
				// Without a production org, storage orgs are offered only when the cached restore
				// range includes the purchase-in or transfer-direct value; that cache is written
				// in afterBindData, so before it runs this branch falls to the -1 filter.
				if (!StringUtils.isEmpty(restoreCalcRange) && (restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue()) || restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue()))) {
					Set<Long> prdStorgs = new HashSet<>();
					List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(org.getLong("id")), getBillEntityId());
					// Collects the storage orgs reachable from every permitted production org so
					// they can be removed from the accounting org's set below.
					for (Long porg : productOrgs) {
						prdStorgs.addAll(OrgUnitServiceHelper.getAllToOrg("04", "05", porg, true));
					}
					List<Long> stOrgs=OrgUnitServiceHelper.getAllToOrg("10", "05", org.getLong("id"), true);
					// Keeps only storage orgs not tied to a production org; for example if the
					// accounting org reaches A, B and C and production orgs reach B, the list
					// offers A and C.
					stOrgs.removeAll(prdStorgs);
					if(stOrgs.size()>0) {
						qFilters.add(new QFilter("id", QCP.in, stOrgs));
					}else{
						// An empty set is replaced by an id equal to -1 so the list is restricted
						// rather than left unfiltered.
						qFilters.add(new QFilter("id", QCP.equals, -1L));
					}
				}else{
					qFilters.add(new QFilter("id", QCP.equals, -1L));
				}
			}
			break;
		default:
			break;
		}
		
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change of the change set is read, so the row index applies to entry
		// fields and is not used for header fields.
		String keyName = e.getProperty().getName();
		Object newVal = e.getChangeSet()[0].getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// Any edit other than memo marks the bill as modified; the check against the current flag
		// keeps the ismodify change itself from setting it again.
		if(!this.getModel().getDataEntity().getBoolean("ismodify") && ! "memo".equals(keyName)){
			this.getModel().setValue("ismodify", true);
		}
		switch (keyName) {
		case "prdorg":
			DynamicObject prdorg=(DynamicObject) newVal;
			// A production org that reaches exactly one storage org fills it in; the break skips
			// the clearing below, which otherwise runs for none, several or a cleared production
			// org.
			if(prdorg!=null) {
				List<Long> stOrgs=OrgUnitServiceHelper.getAllToOrg("04", "05", prdorg.getLong("id"), true);
				if(stOrgs!=null && stOrgs.size()==1) {
					this.getModel().setValue("storageorgunit", stOrgs.get(0));
					break;
				}
			}
			this.getModel().setValue("storageorgunit", null);
			break;
		case "amount":
			recalcTotalAmt();
			break;
		case "subelement":
			DynamicObject subelement = (DynamicObject) newVal;
			// Fills the row's element from the chosen subelement, which in turn fires the element
			// case below.
			writeBackElement(subelement,rowIndex);
			break;
		case "element":
			String issubelementsource = (String) getPageCache().get("issubelementsource");
			// The default subelement is applied only when the element change did not come from the
			// subelement flow.
			if(!"Y".equals(issubelementsource)){
				DynamicObject dyn = (DynamicObject) newVal;
				setDefaultSubElement(dyn,rowIndex);
			}
			setSubMaterialEnable(newVal,rowIndex);
			break;
		case "material":
			// Version and auxiliary property are cleared before the null check so they never keep
			// values that belonged to the previous product.
			this.getModel().setValue("materialversion", null);
			this.getModel().setValue("auxprop", null);
			if(newVal == null){
				return;
			}
			DynamicObject material = (DynamicObject) newVal;
			setMatVersionAndPropEnable(material);
			break;
		case "submaterial":
			// A changed child material invalidates its version, auxiliary property and quantity on
			// that row; clearing it also clears the unit.
			this.getModel().setValue("submaterialversion", null,rowIndex);
			this.getModel().setValue("submaterialauxprop", null,rowIndex);
			this.getModel().setValue("qty", null,rowIndex);
			if(newVal == null){
				this.getModel().setValue("materielunit", null,rowIndex);
				return;
			}
			DynamicObject submaterial = (DynamicObject) newVal;
			setSubMatVersionAndPropEnable(submaterial,rowIndex);
			DynamicObject baseunit = submaterial.getDynamicObject("baseunit");
			if(baseunit != null){
				// The unit is set from the master id of the material's base unit rather than the
				// unit's own id.
				this.getModel().setValue("materielunit", baseunit.getLong("masterid"),rowIndex);
			}
			break;
		default:
			break;
		}
		
	}
	/**
	 * Header version and auxiliary property are enabled and made mandatory together only when the
	 * product material enables versions or cost-affecting auxiliary properties.
	 */
	private void setMatVersionAndPropEnable(DynamicObject material) {
		if(material == null){
			return;
		}
		boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
		BasedataEdit materialversion = this.getView().getControl("materialversion");
		if(isenablematerialversion){
			materialversion.setMustInput(true);
			this.getView().setEnable(true, "materialversion");
		}else{
			materialversion.setMustInput(false);
			this.getView().setEnable(false, "materialversion");
		}
		boolean isuseauxpty = material.getBoolean("isuseauxpty");
		FlexEdit auxprop = this.getView().getControl("auxprop");
		if(isuseauxpty){
			auxprop.setMustInput(true);
			this.getView().setEnable(true, "auxprop");
		}else{
			auxprop.setMustInput(false);
			this.getView().setEnable(false, "auxprop");
		}
	}
	/**
	 * For element types other than "001" and "002" the row's child material fields are disabled
	 * and cleared; for those two types child material is enabled, and version and auxiliary
	 * property are disabled when a child material is already set and enabled when it is not.
	 */
	private void setSubMaterialEnable(Object newVal, int rowIndex) {
		if(newVal == null){
			return;
		}
		DynamicObject dyn = (DynamicObject) newVal;
		String type = dyn.getString("type");
		if(!"001".equals(type) && !"002".equals(type)){
			this.getView().setEnable(false, rowIndex, "submaterial");
			this.getView().setEnable(false, rowIndex, "submaterialversion");
			this.getView().setEnable(false, rowIndex, "submaterialauxprop");
			this.getModel().setValue("submaterial", null,rowIndex);
			this.getModel().setValue("submaterialversion", null,rowIndex);
			this.getModel().setValue("submaterialauxprop", null,rowIndex);
		}else{
			this.getView().setEnable(true, rowIndex, "submaterial");
			DynamicObject submaterial = (DynamicObject) this.getModel().getValue("submaterial", rowIndex);
			if(submaterial != null){
				this.getView().setEnable(false, rowIndex, "submaterialversion");
				this.getView().setEnable(false, rowIndex, "submaterialauxprop");
			}else{
				this.getView().setEnable(true, rowIndex, "submaterialversion");
				this.getView().setEnable(true, rowIndex, "submaterialauxprop");
			}
		}
	}
	
	/**
	 * Sums all row amounts into the header total, skipping null rows and null amounts; with no
	 * currency the total is not touched.
	 */
	private void recalcTotalAmt() {
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		if(currency == null){
			return;
		}
		BigDecimal totalAmt = new BigDecimal("0");
		// Rounding mode 4 is half-up; setScale on zero only fixes the minimum scale, since add
		// keeps the larger scale, so with price precision 2 and amounts 1.5 and 2 the total is
		// 3.50.
		totalAmt = totalAmt.setScale(currency.getInt("priceprecision"), 4);
		for (int i = 0; i < entryentity.size(); i++) {
			DynamicObject row = (DynamicObject) entryentity.get(i);
			if(row != null){
				BigDecimal amount = row.getBigDecimal("amount");
				if(amount != null){
					totalAmt = totalAmt.add(amount);
				}
			}
		}
		this.getModel().setValue("totalamount", totalAmt);
	}

	/**
	 * Looks up the element detail record linking this subelement to an element and writes that
	 * element onto the same row; if none is found the element is left as is.
	 */
	private void writeBackElement(DynamicObject subEle,int rowIndex){
		if(subEle == null){
			return;
		}
		long subElementId = subEle.getLong("id");
		QFilter qfSubElement = new QFilter("subelement", QCP.equals, subElementId);
		DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[] {qfSubElement});
		if(dySubElement != null){
			this.getView().getModel().setValue("element", dySubElement.getLong("element"), rowIndex);
		}
	}
	
	//带出默认子要素(编辑界面)
	private void setDefaultSubElement(DynamicObject element,int rowIndex) {
		// Finds all subelements linked to the element, then among them the one marked as default;
		// if none is marked the row's subelement is cleared.
		if(element == null){
			return;
		}
		QFilter qFilter = new QFilter("element", QCP.equals, element.getLong("id"));
		DynamicObjectCollection subelement = QueryServiceHelper.query("cad_elementdetail", "subelement", qFilter.toArray());
		if(CadEmptyUtils.isEmpty(subelement)){
			return;
		}
		Set<Long> subEleIdSet = new HashSet<Long>(subelement.size());
		subelement.forEach(r ->subEleIdSet.add(r.getLong("subelement")));
		if(CadEmptyUtils.isEmpty(subEleIdSet)){
			return;
		}
		QFilter subFilter = new QFilter("id", QCP.in, subEleIdSet);
		subFilter.and(new QFilter("defaultvalue",QCP.equals,true));
		DynamicObject resDyn = QueryServiceHelper.queryOne("cad_subelement", "id", subFilter.toArray());
		if(resDyn == null){
			this.getModel().setValue("subelement", null,rowIndex);
			return;
		}
		this.getModel().setValue("subelement", resDyn.getLong("id"),rowIndex);
	}
	
	//获取要素下面的子要素
	public  Set<Long> getSubElement(long elementId) {
		// Returns the ids of subelements linked to the element through the element detail records,
		// or an empty set when none exist.
		Set<Long> subElementIds = new HashSet<>();
		QFilter qfElement=new QFilter("element",QCP.equals,elementId);
		DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id", new QFilter[]{qfElement});
		if(elementDetail.size()==0) {
			return subElementIds;
		}
		for(DynamicObject ele :elementDetail) {
			subElementIds.add(ele.getLong("subelement.id"));
		}
		return subElementIds;
	}
	private void setPeriodF7Filter(List<QFilter> qFilters, DynamicObject org, DynamicObject costaccount) {
		//启用期间和当前期间
		DynamicObject sysCtrlEntity = this.getPeriodSetDynamicObject(org.getLong("id"), costaccount.getLong("id"));
		
		// When no control record, no range filter or no matching periods are found, the method
		// returns without adding a filter, so the period list is shown unrestricted.
		QFilter qFilter = this.getPeriodF7Filter(sysCtrlEntity);
		if(qFilter == null){
			return;
		}
		DynamicObjectCollection periodCol = QueryServiceHelper.query("bd_period", "id", qFilter.toArray());
		if(CadEmptyUtils.isEmpty(periodCol)){
			return;
		}
		Set<Long> periodSet = new HashSet<Long>(8);
		periodCol.forEach(r ->periodSet.add(r.getLong("id")));
		qFilters.add(new QFilter("id", QCP.in, periodSet));
	}
	/**
	 * 获取启用期间到当前期间之间（同一期间类型）期间的过滤条件
	 * 
	 * @return QFilter
	 */
	private QFilter getPeriodF7Filter(DynamicObject sysCtrlEntity) {
		// Reads the start and current periods and groups them by period type, taking the earliest
		// begin date and latest end date per type; with both periods of one type, say period 1 and
		// period 3, the filter matches periods 1, 2 and 3 of that type.
		if(sysCtrlEntity == null){
			return null;
		}
		// 启用期间和当前期间
		QFilter periodFilter = new QFilter("id", QCP.in, Lists.newArrayList(sysCtrlEntity.getLong("startperiod"), sysCtrlEntity.getLong("currentperiod")));
		// 查询期间的开始及结束日期
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "begindate,enddate,periodtype", periodFilter.toArray(), "begindate");
		if(dataSet == null){
			return null;
		}
		// 根据期间类型分组，获取每组的开始和结束日期
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] { "periodtype" });
		DataSet finishDs = groupbyDataSet.max("enddate", "enddate").min("begindate", "begindate").finish();
		Iterator<Row> ite = finishDs.iterator();
		Date minDate = null;
		Date maxDate = null;
		Long periodtype = 0L;
		// Each loop pass overwrites the values, so when the two periods differ in type the last
		// row read decides the range.
		while (ite.hasNext()) {
			Row row = ite.next();
			minDate = row.getDate("begindate");
			maxDate = row.getDate("enddate");
			periodtype = row.getLong("periodtype");
		}
		// Both data sets are closed once the values have been read out of them.
		finishDs.close();
		dataSet.close();
		// add filter
		QFilter qFilter = new QFilter("begindate", ">=", minDate);
		qFilter.and(new QFilter("enddate", "<=", maxDate));
		qFilter.and("periodtype", "=", periodtype);
		return qFilter;
	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Works out the bill key the duplicate check must exclude before any save-type click
		// proceeds.
		String itemKey = evt.getItemKey();
		BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
		Object pkId = bsp.getPkId();
		Integer billStatusValue = bsp.getBillStatusValue();
		// In add-new mode the key from the show parameter is discarded; after a first save the key
		// cached in afterDoOperation is used instead, and the model's id is the last fallback.
		if (BillOperationStatus.ADDNEW.getValue() == billStatusValue)
			// 新增状态下,保存后缓存中的pkId有值,此处需要置为null,保存后再次点击可直接保存第二条数据,不用关闭单据重新打开
			pkId = null;
		String newBillPkId = (String) getPageCache().get("newBillPkId");
		if (!CadEmptyUtils.isEmpty(newBillPkId)) {
			pkId = newBillPkId;
		}
		if (pkId == null) {
			pkId = this.getModel().getValue("id");
		}
		switch (itemKey) {
		case "bar_save":
		case "bar_submit":
		case "bar_submitandnew":
			// 保存时,如果子要素不为空,而要素为空,则根据子要素反填要素,否则提交时会校验不过
			setElementIfNullBeforeSave();
			// 校验单据编号是否已存在
			this.validateBillNoExists(evt, pkId);
			//校验主物料的属性
			this.validateProductProp(evt);
			//校验分录行子要素为物料类，子项物料是否为空的属性
			validateEntrySubMatProp(evt);
			break;
		default:
			break;
		}

	}
	private void validateBillNoExists(BeforeItemClickEvent evt, Object pkId) {
		// A null bill number becomes an empty string, so it is caught by the blank check rather
		// than skipping validation.
		String billno = Objects.toString(this.getModel().getValue("billno"), "");
		if(billno != null){
			//校验单据的单据编号是否存在，给个提示框，单据编号已存在，阻断
			if(billno.trim().length() == 0){
				this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“单据编号”", "HalfPrdStructurePlugin_2", "macc-sca-form"));
				evt.setCancel(true);
				return;
			}
			QFilter qFilter = new QFilter("billno", QCP.equals, billno);
			// The bill's own key is excluded so saving an existing bill does not report its own
			// number as a duplicate.
			if(pkId != null){
				qFilter.and(new QFilter("id", QCP.not_equals, Long.valueOf(pkId.toString())));
			}
			boolean exists = QueryServiceHelper.exists("sca_halfprdstructure", qFilter.toArray());
			if(exists){
				this.getView().showTipNotification(ResManager.loadKDString("单据编号已存在", "HalfPrdStructurePlugin_3", "macc-sca-form"));
				evt.setCancel(true);
				return;
			}
		}
		
	}
	private void setElementIfNullBeforeSave() {
		// For rows with a subelement but no element, sets the flag to Y before writing back the
		// element so the element change keeps the chosen subelement.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if(CadEmptyUtils.isEmpty(entryEntity)){
			return;
		}
		for(int i=0; i<entryEntity.size(); i++){
			DynamicObject row = entryEntity.get(i);
			DynamicObject element = row.getDynamicObject("element");//要素
			DynamicObject subelement = row.getDynamicObject("subelement");//子要素
			if(subelement != null && element == null){
				getPageCache().put("issubelementsource", "Y");
				writeBackElement(subelement,i);
			}
		}
		
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// 保存成功后缓存新单据的主键
		if ("save".equals(operateKey)) {
			OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
			if (operationResult == null)
				return;
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (!CadEmptyUtils.isEmpty(successPkIds)) {
				getPageCache().put("newBillPkId", String.valueOf(successPkIds.get(0)));
			}
		}
		// Deleting entry rows changes the amounts being summed, so the header total is recomputed.
		if("deleteentry".equals(operateKey)){
			recalcTotalAmt();
		}
	}
	
	private void validateProductProp(BeforeItemClickEvent evt) {
		// Checks the header product only when one is set; version is checked before auxiliary
		// property and the first missing one cancels the click.
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		if(material != null){
			String number = material.getString("number");
			boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
			if(isenablematerialversion){
				DynamicObject materialversion = (DynamicObject) this.getModel().getValue("materialversion");
				if(materialversion == null){
					String tips = String.format(ResManager.loadKDString("保存失败，产品【%s】启用了物料版本，请录入", "HalfPrdStructurePlugin_4", "macc-sca-form"), number);
					this.getView().showTipNotification(tips);
					evt.setCancel(true);
					return;
				}
			}
			boolean isuseauxpty = material.getBoolean("isuseauxpty");
			if(isuseauxpty){
				DynamicObject auxprop = (DynamicObject) this.getModel().getValue("auxprop");
				if(auxprop == null){
					String tips = String.format(ResManager.loadKDString("保存失败，产品【%s】启用了影响成本的辅助属性，请录入", "HalfPrdStructurePlugin_5", "macc-sca-form"), number);
					this.getView().showTipNotification(tips);
					evt.setCancel(true);
					return;
				}
			}
		}
	}
	private void validateEntrySubMatProp(BeforeItemClickEvent evt) {
		// With no rows or no header product no row checks run; otherwise the first failing row
		// cancels the click and later rows are not checked.
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		if(CadEmptyUtils.isEmpty(entryentity)){
			return;
		}
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		if(material == null){
			return;
		}
		for(int i=0; i<entryentity.size(); i++){
			DynamicObject dyn = entryentity.get(i);
			DynamicObject element = dyn.getDynamicObject("element");
			DynamicObject submaterial = dyn.getDynamicObject("submaterial");
			//判断要素的类型  包不包含物料和物料费用。如果物料为空，提示“子项物料为空”，阻断。否则判断 子项物料=此单据上面的产品
			if(element != null){
				String type = element.getString("type");
				// For element types "001" and "002" a child material is required, and a row whose
				// child material is the header product gets isunabsorb set to "B".
				if ("001".equals(type) || "002".equals(type)) {
					if (submaterial == null) {
						this.getView().showTipNotification(ResManager.loadKDString("保存失败，存在成本要素为物料或物料费用，子项物料却为空的分录行", "HalfPrdStructurePlugin_6", "macc-sca-form"));
						evt.setCancel(true);
						return;
					} else if (Objects.equals(submaterial.getPkValue(), material.getPkValue())) {
						this.getModel().setValue("isunabsorb", "B", i);
					}
				}
			}
			if(submaterial != null){
				String number = submaterial.getString("number");
				boolean isenablematerialversion = submaterial.getBoolean("isenablematerialversion");
				if(isenablematerialversion){
					DynamicObject submaterialversion = dyn.getDynamicObject("submaterialversion");
					if(submaterialversion == null){
						String tips = String.format(ResManager.loadKDString("保存失败，物料【%s】启用了物料版本，请录入", "HalfPrdStructurePlugin_7", "macc-sca-form"), number);
						this.getView().showTipNotification(tips);
						evt.setCancel(true);
						return;
					}
				}
				boolean isuseauxpty = submaterial.getBoolean("isuseauxpty");
				if(isuseauxpty){
					DynamicObject submaterialauxprop = dyn.getDynamicObject("submaterialauxprop");
					if(submaterialauxprop == null){
						String tips = String.format(ResManager.loadKDString("保存失败，物料【%s】启用了影响成本的辅助属性，请录入", "HalfPrdStructurePlugin_8", "macc-sca-form"), number);
						this.getView().showTipNotification(tips);
						evt.setCancel(true);
						return;
					}
				}
			}
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		setMatVersionAndPropEnable(material);
		
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
		setPrdOrgVisible(org,costaccount);
		
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		if(CadEmptyUtils.isEmpty(entryentity)){
			return;
		}
		for(int i=0; i<entryentity.size(); i++){
			DynamicObject row = entryentity.get(i);
			DynamicObject submaterial = row.getDynamicObject("submaterial");
			setSubMatVersionAndPropEnable(submaterial,i);
			DynamicObject element = row.getDynamicObject("element");
			setSubMatEnable(element,i);
		}
	}
	/**
	 * Reads the cost parameter for the org and cost book, caches its restore dimension and restore
	 * range, and shows the production and storage org fields only for the
	 * org-and-manufacturing-org dimension.
	 */
	private void setPrdOrgVisible(DynamicObject org,DynamicObject costaccount) {
		if(org == null || costaccount == null){
			return;
		}
		BasedataEdit prdorg = this.getControl("prdorg");
		DynamicObject costParam = CostReductHelper.getCostParam(org.getLong("id"),costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId());
		if(costParam == null){
			return;
		}
		//restoredimension还原维度
		String restoredimension = costParam.getString("restoredimension");
		//还原计算范围
		String restoreCalcRange = costParam.getString("restorecalcrange");
		this.getPageCache().put("restoredimension",restoredimension);
		this.getPageCache().put("restoreCalcRange",restoreCalcRange);
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(restoredimension)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "prdorg" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "storageorgunit" });
			// The production org is optional when the restore range includes purchase-in or
			// transfer-direct values, since the storage org lookup then offers orgs without one;
			// otherwise it is mandatory.
			if (restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())
					|| restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
				prdorg.setMustInput(false);
			} else {
				prdorg.setMustInput(true);
			}
		} else {
			// Outside that dimension any production org value is cleared along with hiding both
			// fields.
			this.getModel().setValue("prdorg", null);
			this.getView().setVisible(Boolean.FALSE, new String[] { "prdorg" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "storageorgunit" });
			prdorg.setMustInput(false);
		}
	}
	private boolean isShowProdOrg(Long orgId,Long costaccountId) {
		DynamicObject costParam = CostReductHelper.getCostParam(orgId,costaccountId, this.getView().getFormShowParameter().getAppId());
		if(costParam == null){
			return false;
		}
		//restoredimension还原维度
		String restoredimension = costParam.getString("restoredimension");
		if(SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(restoredimension)) {
			return true;
		}
		return false;
	}
	/**
	 * Used when binding data: disables child material fields for element types other than "001"
	 * and "002" without clearing values, unlike setSubMaterialEnable.
	 */
	private void setSubMatEnable(DynamicObject element, int rowIndex) {
		if(element != null){
			String type = element.getString("type");
			if(!"001".equals(type) && !"002".equals(type)){
				this.getView().setEnable(false, rowIndex, "submaterial","",
						"submaterialversion","submaterialauxprop");
			}
		}
	}
	/**
	 * Enables the row's version and auxiliary property from the child material's flags; mandatory
	 * input is not set here and is enforced at save by validateEntrySubMatProp.
	 */
	private void setSubMatVersionAndPropEnable(DynamicObject submaterial, int rowIndex) {
		if(submaterial == null){
			return;
		}
		boolean isenablematerialversion = submaterial.getBoolean("isenablematerialversion");
		if(isenablematerialversion){
			this.getView().setEnable(true, rowIndex, "submaterialversion");
		}else{
			this.getView().setEnable(false, rowIndex, "submaterialversion");
		}
		boolean isuseauxpty = submaterial.getBoolean("isuseauxpty");
		if(isuseauxpty){
			this.getView().setEnable(true, rowIndex, "submaterialauxprop");
		}else{
			this.getView().setEnable(false, rowIndex, "submaterialauxprop");
		}
		
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		// Adding, inserting or deleting entry rows marks the bill as modified, in the same way
		// propertyChanged does for field edits.
		if("newentry".equals(operateKey) || "deleteentry".equals(operateKey) || "insertentry".equals(operateKey)){
			if(!this.getModel().getDataEntity().getBoolean("ismodify")){
				this.getModel().setValue("ismodify", true);
			}
		}
	}
}
