/*
 * Edit form for opening indirect production cost entries. registerListener attaches F7 filters:
 * cost centers by org, cost accounts by org and app, and sub-elements by the row's element type.
 * After binding a new bill, org and cost account are prefilled from show parameters, and the model
 * is then marked unchanged. Field changes keep related values aligned. Changing the cost account
 * resets the currency from its calculation policy. Element and sub-element follow each other per
 * row, and any amount change recomputes difftotal as the sum of all rows.
 */
package kd.macc.sca.formplugin.init;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/*****
 *生产间接费用期初编辑插件
 *
 *
 */
public class UnabsorbInitEditPlugin extends AbstractBillPlugIn {

		/**
		 * 注册事件
		 *
		 */
		public void registerListener(EventObject e) {
			// The F7 listeners are registered here so they are in place before any selection
			// dialog opens.
			super.registerListener(e);
			//注册过滤器
			this.initFilter();
		}
		
		public void afterBindData(EventObject e) {
	        super.afterBindData(e);
	        // Prefilling only happens in ADDNEW status; viewing or editing an existing bill leaves
	        // the fields as loaded.
	        OperationStatus os = this.getView().getFormShowParameter().getStatus();
	        //初始化组织，成本账户
	        this.initOrgAndCostcenter(os);
	        // Clears the change flag so the values set by initOrgAndCostcenter do not count as
	        // user edits.
	        this.getModel().setDataChanged(false);
	    }

		@Override
		public void propertyChanged(PropertyChangedArgs e) {
			super.propertyChanged(e);
			String proName = e.getProperty().getName();
			// Fields other than these four trigger nothing extra.
			switch (proName){
			case "costaccount":
				this.setCurrency();
				break;
			case "subelement":
				this.setElement(e);
				break;
			case "element":
				this.setSubElement(e);
				break;
			case "amount":
				this.setDiffTotal();
				break;
			}
			
		}

		/**
		 * 汇总分录金额到差异合计
		 */
		private void setDiffTotal() {
			// Sums every row's amount. For example, rows of 100 and 25.5 give difftotal 125.5.
			// With no rows, difftotal is left as it was.
			DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
			if (CadEmptyUtils.isEmpty(entryEntity)) {
				return;
			}else {
				BigDecimal sum =new BigDecimal(0);
				for (DynamicObject dynamicObject : entryEntity) {
					BigDecimal entryQty = dynamicObject.getBigDecimal("amount");
					sum = sum.add(entryQty);
					
				}
				this.getModel().setValue("difftotal", sum);
			}
		}

		/**
		 * 子要素变动，同时变动成本要素
		 */
		private void setElement(PropertyChangedArgs e) {
			// Only the first entry of the change set is used to find the edited row.
			ChangeData[] changeSet = e.getChangeSet();
			if (changeSet == null || changeSet.length <= 0) {
				return;
			}
			ChangeData changeData = changeSet[0];
			DynamicObject row = changeData.getDataEntity();
			DynamicObject subelement = (DynamicObject) row.get("subelement");
			if (subelement == null) {
				return;
			}
			// The owning element is looked up in cad_elementdetail; queryOne takes a single
			// matching row.
			QFilter subeleIdFilter = new QFilter("subelement","=", subelement.getLong("id"));
			DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail","element.id AS element",
					new QFilter[] {subeleIdFilter});
			if(elementDetail==null) {
				return;
			}else {
				// seq is 1-based and row indexes are 0-based, so seq 3 writes to index 2.
				int seq = row.getInt("seq");
				int rowIndex = seq -1;
				this.getModel().setValue("element", elementDetail.getLong("element"), rowIndex);
			}
		}

		/**
		 * 成本要素变动，同时重置子要素为默认值
		 * @param e
		 */
		private void setSubElement(PropertyChangedArgs e) {
			ChangeData[] changeSet = e.getChangeSet();
			if (changeSet == null || changeSet.length <= 0) {
				return;
			}
			ChangeData changeData = changeSet[0];
			DynamicObject row = changeData.getDataEntity();
			DynamicObject element = (DynamicObject) row.get("element");
			int seq = row.getInt("seq");
			int rowIndex = seq -1;			
			// The sub-element is cleared first. As a result, a cleared element or a missing
			// default leaves it empty.
			this.getModel().setValue("subelement", null, rowIndex);
			if(element == null) {
				return;
			}
			// The default sub-element is one that is enabled, marked defaultvalue, and has the
			// same type as the new element.
			QFilter eleQF = new QFilter("type","=",element.getString("type"));
			QFilter enableQF = new QFilter("enable","=",true);
			QFilter defQF = new QFilter("defaultvalue","=",true);
			DynamicObject query =QueryServiceHelper.queryOne("cad_subelement","id", 
					new QFilter[] {eleQF,enableQF,defQF});
			if(query == null) {
				return;
			}else {
				// Only "id" is selected, so get(0) is the sub-element id.
				this.getModel().setValue("subelement", query.get(0), rowIndex);
			}
			
		}

		/**
		 * 本位币随成本账户变化而变化
		 */
		private void setCurrency() {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			DynamicObject costaccount = (DynamicObject) dataEntity.get("costaccount");
			if (costaccount == null) {
				return;
			}
			// Currency comes from the cost account's calculation policy. It is read from
			// cal_bd_calpolicy by the policy id.
			DynamicObject calpolicy = (DynamicObject)costaccount.get("calpolicy");
			if (calpolicy == null) {
				return;
			}
			DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy","currency",
					new QFilter[] {new QFilter("id", "=", calpolicy.getLong("id"))});
			Long currency = result.getLong("currency");
			this.getModel().setValue("currency", currency);
		}

		/***
	     * 初始化组织，成本账户
	     * @param os
	     */
	    private void initOrgAndCostcenter(OperationStatus os){
	      if (OperationStatus.ADDNEW.equals(os)){
	        FormShowParameter fsp = this.getView().getFormShowParameter();
	        Object accountorg = fsp.getCustomParam("org");
	        List<String> orgList = new ArrayList<>(10);
	        if (accountorg != null){
	        	// The list passes one org id; a JSON array of ids is read as well.
	        	String orgs = accountorg.toString();
	        	// A single id "123" becomes "[123]" and parses to ["123"]. "[1,2]" parses to two
	        	// entries.
	        	orgList = JSON.parseArray(orgs.startsWith("[") ? orgs : "[" + orgs + "]", String.class);
	        }
	        Object costAccount = fsp.getCustomParam("costaccount");
	        // The org is filled only when exactly one id was passed; no id or several ids leave it
	        // empty.
	        if (!CadEmptyUtils.isEmpty(orgList)
	                && orgList.size() <= 1){
	          //组织仅相应1个实体，则自动加载
	          this.getModel().setValue("org", orgList.get(0));
	        }else{
	          this.getModel().setValue("org", null);
	        }
	        // A non-empty cost account parameter is applied, after which updateAccountorg may
	        // derive the org.
	        if (costAccount != null
	                && !"".equals(costAccount.toString())){
	          this.getModel().setValue("costaccount",costAccount);
	          this.updateAccountorg();
	        }
	      }
	    }
	    
	    private void updateAccountorg() {
	    	DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
	        if (costAccount != null) {
	          FormShowParameter fsp = this.getView().getFormShowParameter();
	          // The org is taken from the cost account's calorg only when the costaccount show
	          // parameter is absent or empty.
	          Object accountorg = fsp.getCustomParam("costaccount");
	          if (null == accountorg || "".equals(accountorg.toString())) {
	            long costAccountId = costAccount.getLong("id");
	            QFilter costAccountFilter = new QFilter("id", "=", costAccountId);
	            DynamicObject query = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter[] {costAccountFilter});
	            this.getModel().setValue("org",query.get(0));
	          } 
	        } 
	    }


		/***
	     * 过滤器
	     */
	    private void initFilter(){
	      BasedataEdit costcenterInput = (BasedataEdit)this.getControl("costcenter");
	      // Without an org, every filter on the cost center list is removed. With one, the list is
	      // limited to units whose orgduty is "4" under that accounting org.
	      costcenterInput.addBeforeF7SelectListener(evt -> {
	        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
	        ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
	        List<QFilter> qFilters = filterParameter.getQFilters();
	        if ( org == null){
	          qFilters.clear();
	          return;
	        }
	        //默认过滤成本中心(orgduty:机构职能=成本中心)
	        qFilters.add(new QFilter("orgduty","=","4"));
	        qFilters.add(new QFilter("accountorg","=", org.getLong("id")));
	      });
	      BasedataEdit costaccountInput = (BasedataEdit)this.getControl("costaccount");
	      // Cost accounts are limited to those enabled for the org under this form's app. Without
	      // an org, no filter is added.
	      costaccountInput.addBeforeF7SelectListener(evt -> {
	        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
	        ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
	        if ( org == null){
	          return;
	        }
	        List<QFilter> qFilters = filterParameter.getQFilters();
	        qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"),
					this.getView().getFormShowParameter().getAppId()));
	      });
	      BasedataEdit subelementInput = (BasedataEdit)this.getControl("subelement");
		  subelementInput.addBeforeF7SelectListener(evt -> {
		        // 获取当前的分录
		        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		        DynamicObject element = (DynamicObject)this.getModel().getValue("element",rowIndex);
		        if ( element == null){
		          return;
		        }  
		        ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
		        QFilter qf = new QFilter("type","=",element.getString("type"));
		        filterParameter.getQFilters().add(qf);
		      });
	    }
    
	
}
