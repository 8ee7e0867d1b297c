/*
 * Save validator that checks, for each record, that the bill number is filled and unused by other
 * records. It also checks that no other record shares the same cost account, period, product, item
 * version and auxiliary property combination, and that required material versions and
 * price-affecting auxiliary properties are filled on the header and on relevant entry rows.
 * validate loops over the records and calls validateSave for each one. validateSave builds a list
 * of filters and a readable label in step, so the duplicate message names the clashing
 * combination.
 */
package kd.macc.sca.opplugin.restore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.opplugin.utils.CommonOp;

public class CoststructuresheetSaveOpValidate extends AbstractValidator{
	
	/**
	 * Entry rows are only checked when their subelement.type equals MATTYPE or MATCOST; rows of
	 * any other type are skipped.
	 */
	private static final String MATTYPE="001";
	private static final String MATCOST="002";
	protected void validateSave(ExtendedDataEntity dataEntity) {
		
		List<QFilter> filters = new ArrayList<>();
		DynamicObject item = (DynamicObject) dataEntity.getDataEntity();
		// The current record's own id is excluded so that re-saving an existing record does not
		// count as a duplicate of itself; this filter is shared by the bill-number check and the
		// combination check.
		QFilter qfId = new QFilter("id", "!=", item.getPkValue());
		filters.add(qfId);
		
		//校验单据编号
		String billNo = item.getString("billno");
		if (StringUtils.isEmpty(billNo))
			addMessage(dataEntity,ResManager.loadKDString("请填写“单据编号”。", "CoststructuresheetSaveOpValidate_0", "macc-sca-form",new Object[0]));
		QFilter qfBillNo = new QFilter("billno", "=", billNo);
		//单据编号不重复
		if (QueryServiceHelper.exists(item.getDataEntityType().getName(),new QFilter[] {qfId,qfBillNo}))
			addMessage(dataEntity,String.format(ResManager.loadKDString("已存在单据编号%s。", "CoststructuresheetSaveOpValidate_1", "macc-sca-form",new Object[0]),item.getString("billno")));
		
		// Collects the combination label, for example label[number/name]+label[number/name]+aux
		// text. It is only emitted when a duplicate is found.
		StringBuilder sg = new StringBuilder();
		// 核算体系
		DynamicObject costaccount = item.getDynamicObject("costaccount");
		QFilter qfCostaccount = new QFilter("costaccount", "=", costaccount.getPkValue());
		filters.add(qfCostaccount);
		
		//期间
		DynamicObject period = item.getDynamicObject("period");
		if(period!=null){
			QFilter qfPeriod = new QFilter("period", "=", period.getPkValue());
			filters.add(qfPeriod);
		}

		//物料
		DynamicObject mat = item.getDynamicObject("product");
		// Without a product the method returns here, so the combination check and all entry-row
		// checks are skipped for this record.
		if(mat==null)
			return;
		
		filters.add(new QFilter("product", "=", mat.getPkValue()));
		
		sg.append(this.getCombineStr(ResManager.loadKDString("产品", "CoststructuresheetSaveOpValidate_2", "macc-sca-form", new Object[0]),mat.get("number"),mat.get("name")));

		//物料版本
		DynamicObject matVersion = item.getDynamicObject("itemversion");
		if (mat.getBoolean("isenablematerialversion") && matVersion == null)
			addErrorMessage(dataEntity,ResManager.loadKDString("请填写 “物料版本”", "CoststructuresheetSaveOpValidate_3", "macc-sca-form",new Object[0]));
		// Item version narrows the duplicate filter only when it is filled, so an empty version
		// matches records regardless of their version.
		if (matVersion != null) {
			filters.add(new QFilter("itemversion", "=", matVersion.getPkValue()));
			//以下显示为：物料版本[编码/名称]，如果未填写物料版本，只显示物料信息
			sg.append(this.getCombineStr(ResManager.loadKDString("+物料版本", "CoststructuresheetSaveOpValidate_4", "macc-sca-form", new Object[0]),
					matVersion.get("number"),matVersion.get("name")));
			
		}
		
		// auxptyId holds only the product's price-affecting property ids and drives the "must be
		// filled" check. allAuxptyId holds every property id and drives the display text.
		Set<Long> auxptyId = new HashSet<>();
	
		Set<Long> allAuxptyId = new HashSet<>();
		Boolean isAuxprop = false;
		//是否启用辅助属性
		DynamicObjectCollection isaffectprice = mat.getDynamicObjectCollection("auxptyentry");
		for (DynamicObject isPrice : isaffectprice) {
		
			if (isPrice.getBoolean("isaffectprice")) {
				
				auxptyId.add(isPrice.getLong("auxpty.id"));
				isAuxprop = true;
			}
			allAuxptyId.add(isPrice.getLong("auxpty.id"));
		}
		//设置了辅助属性的校验
		DynamicObject auxpty = item.getDynamicObject("auxprop");
	
		// When the product has at least one price-affecting property, auxprop must be set, and its
		// flex string must contain each of those properties' flex field keys.
		if(isAuxprop) {
			if (auxpty == null)
				addErrorMessage(dataEntity,ResManager.loadKDString("辅助属性未填写。", "CoststructuresheetSaveOpValidate_5", "macc-sca-form",new Object[0]));
			else {
				Boolean notAuxpty = this.checkAuxptyExist(auxptyId,(String)auxpty.get(1));
				if(notAuxpty)
					addErrorMessage(dataEntity,ResManager.loadKDString("辅助属性未填写。", "CoststructuresheetSaveOpValidate_5", "macc-sca-form",new Object[0]));
			}
		}
		
		if(auxpty!=null) {
			filters.add(new QFilter("auxprop", "=", auxpty.getPkValue()));
			// The display text is built from all of the product's properties, not only the
			// price-affecting ones.
			String auxptyInfo = CommonOp.getAuptyInfo(allAuxptyId, (String)auxpty.get(1));
			//显示为：辅助属性[XXX:XXXX||XXX:XXXX]组合下
			sg.append(String.format(ResManager.loadKDString("+辅助属性[%s]组合下", "CoststructuresheetSaveOpValidate_6", "macc-sca-form", new Object[0]),auxptyInfo));
		}
		
		//唯一性判断
		boolean isExist = QueryServiceHelper.exists(item.getDataEntityType().getName(), filters.toArray(new QFilter[0]));
		if(isExist) {
			sg.append(ResManager.loadKDString("已经设置了成本结构，不允许重复设置。", "CoststructuresheetSaveOpValidate_7", "macc-sca-form",new Object[0]));
			addErrorMessage(dataEntity,sg.toString());
		}
		// index counts every row, including skipped ones, so a message such as "row 3" matches the
		// row's position in the entry.
		int index = 0;
		DynamicObjectCollection entry = item.getDynamicObjectCollection("entryentity");
		if(entry.size()==0)
			return;
		for(DynamicObject en:entry) {
			index++;
			if((!MATCOST.equals(en.getString("subelement.type"))&&!MATTYPE.equals(en.getString("subelement.type"))))
				continue;
			
			DynamicObject entMaterial = en.getDynamicObject("material");
			//BOM物料校验启用了物料版本
			DynamicObject sonversion = en.getDynamicObject("sonversion");
			if(entMaterial!=null) {
			
				if(entMaterial.getBoolean("isenablematerialversion")&&sonversion==null)
					addErrorMessage(dataEntity,String.format(ResManager.loadKDString("分录第%s请填写 “物料版本”", "CoststructuresheetSaveOpValidate_8", "macc-sca-form",new Object[0]),index));
			}
			
			Boolean isSonauxprop  =false;
			// Reused per row: cleared so that one row's price-affecting properties do not leak
			// into the next row's check.
			auxptyId.clear();
			if(entMaterial!=null) {
				DynamicObjectCollection isaffectprices = entMaterial.getDynamicObjectCollection("auxptyentry");
				for (DynamicObject isPrice : isaffectprices) {
					if (isPrice.getBoolean("isaffectprice")) {
						
						auxptyId.add(isPrice.getLong("auxpty.id"));
						isSonauxprop = true;
					}
					allAuxptyId.add(isPrice.getLong("auxpty.id"));
				}
			}
			
			//BOM物料校验辅助属性
			DynamicObject sonauxprop = en.getDynamicObject("sonauxprop");
		
			if(isSonauxprop) {
				if (sonauxprop == null) {
					addErrorMessage(dataEntity,String.format(ResManager.loadKDString("分录第%s辅助属性未填写。", "CoststructuresheetSaveOpValidate_9", "macc-sca-form",new Object[0]),index));
				} else {
					Boolean notAuxpty = this.checkAuxptyExist(auxptyId,(String)sonauxprop.get(1));
					if(notAuxpty)
						addErrorMessage(dataEntity,String.format(ResManager.loadKDString("分录第%s辅助属性未填写。", "CoststructuresheetSaveOpValidate_9", "macc-sca-form",new Object[0]),index));
				}
			}
		}
	}
	
	/**
	 * Loads the given auxiliary properties and returns true as soon as one property's flexfield
	 * key is not a substring of flex. An empty set loads nothing and returns false. For example,
	 * keys {a, b} against a flex of {"a":1} returns true.
	 */
	private Boolean checkAuxptyExist(Set<Long> auxptyId,String flex) {
		Boolean isNotExist = false;
		DynamicObject[] guid = BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
		for(DynamicObject aux:guid) {
			if(!flex.contains(aux.getString("flexfield"))) {
				isNotExist = true;
				break;
			}
		}
		return isNotExist;
	}
	
	
	@Override
	public void validate() {
			// Each record is validated independently; messages attach to the record that produced
			// them.
			ExtendedDataEntity[] datas = this.dataEntities;
	        
	        for (int i = 0; i < datas.length; ++i)
	        {
	            ExtendedDataEntity dataEntity = datas[i];
	            
	            this.validateSave(dataEntity);
	        }
	}	
	
	/**
	 * Formats as str[number/name]; a null number or name prints as "null".
	 */
	protected String getCombineStr(String str,Object number,Object name) {
		return str + "[" + number + "/" + name + "]"; 
	}

}
