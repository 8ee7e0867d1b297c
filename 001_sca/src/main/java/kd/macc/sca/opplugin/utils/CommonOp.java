/*
 * Shared helpers for cost plugins. getElementRelation maps subelement ids to their element ids.
 * updateData, called after a save transaction, reloads the records that lack currency or element,
 * fills those fields from the cost type and that mapping, and writes them back. getAuptyInfo turns
 * an auxiliary-property flex string into display text such as name:value||name:value.
 */
package kd.macc.sca.opplugin.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostTypeHelper;

public class CommonOp {
	/**
	 * Queries cad_elementdetail for the given subelements. When a subelement appears in several
	 * rows, only the first row returned is kept.
	 */
	public static Map<Long,Long> getElementRelation(Long[] subElementId) {
   		//子要素对应的要素
		Map<Long,Long> mapElement = new HashMap<>();
		QFilter qfSubElementId = new QFilter("subelement","in",subElementId);
		DynamicObjectCollection ele = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[]{qfSubElementId});
		for(DynamicObject el:ele) {
			long subElement = el.getLong("subelement");
			if(mapElement.containsKey(subElement))
				continue;
			mapElement.put(subElement, el.getLong("element"));
		}
		
		return mapElement;
    }
	
	//保存后补充币别、要素等字段
	public static void updateData(EndOperationTransactionArgs e,String entityName,Boolean isHaveCurrency,Boolean isEntity){
		DynamicObject[] datas = e.getDataEntities();
		Set<Object> ids = new HashSet<>();
		Set<Long> subElementId = new HashSet<>();
		// The first pass only collects the primary keys of records that need filling, and the
		// subelement ids to resolve. Records that already have everything set are neither reloaded
		// nor saved.
		for(DynamicObject data:datas) {
			if(isHaveCurrency&&data.get("currency")==null)
				ids.add(data.getPkValue());
				
			if(isEntity) {
				DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
				for(DynamicObject en:entity) {
					if(en.get("element")==null)
					{
						ids.add(data.getPkValue());
						subElementId.add(en.getLong("subelement.id"));
					}
				}
			}else {
				if(data.get("element")==null)
					{
					ids.add(data.getPkValue());
					subElementId.add(data.getLong("subelement.id"));
					}
			}
		}
		
		// Nothing is missing, so no query or save is made.
		if(ids.size()==0)
			return;
		
		Map<Long,Long> mapElement = getElementRelation(subElementId.toArray(new Long[0]));
		// Records are reloaded from entityName rather than edited in place in the operation's
		// entities, and the reloaded copies are what get saved.
		DynamicObject[] updateData = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
		
		for(DynamicObject data:updateData) {
			// Currency is taken from the record's cost type currency.
			if(isHaveCurrency&&data.get("currency")==null) {
				DynamicObject costType = (DynamicObject) data.get("costtype");
				data.set("currency", costType.getLong("currency.id"));
			}
			//成本类型未启用物料版本时清空物料版本
			if(("cad_outsourceprice".equals(entityName))&&("save".equals(e.getOperationKey()))&&!CostTypeHelper.isUseMatVersion(data.getLong("costtype.id")))
				data.set("matversion", 0L);
			
			if(isEntity) {
				DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
				for(DynamicObject en:entity) {
					if(en.get("element")==null)
						en.set("element", mapElement.get(en.get("subelement.id")));
				}
			}else {
				if(data.get("element")==null){
					
					DynamicObject subElement = (DynamicObject) data.get("subelement");
					data.set("element", mapElement.get(subElement.getLong("id")));
				}
			}
		}
		
		// Persists all reloaded records in one call.
		SaveServiceHelper.update(updateData);
	}
	
	//获取辅助属性显示信息
    public static String getAuptyInfo(
    		Set<Long> auxptyId,
    		String Flex) {
    	//获取fleid对应的value{colo:001,tecno:001}
		Map<String,Object> mapFlex = new HashMap<>(16);
		// Any flex text not starting with "{" returns null immediately.
		if (!Flex.startsWith("{")) {
			return null;
		}
		// Strips the outer braces, then splits on "," and ":". For example, {"c":7,"s":9} maps c
		// to 7 and s to 9, with key quotes removed. Values containing "," or ":" would split
		// wrongly.
		Flex = Flex.substring(1,Flex.length() - 1);
		
		String[] flexs = Flex.split(",");
		
		for(String flex:flexs) {
			String[] f = flex.split(":");
			mapFlex.put(f[0].replace("\"", ""), f[1]);
		}
		
		StringBuilder auptyInfo = new StringBuilder();
		DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
		for(DynamicObject aux:auxpty) {
			String flexField = aux.getString("flexfield");
			// Only properties whose flex field key appears in the stripped text contribute; the
			// others are skipped.
			if (!Flex.contains(flexField))
				continue;
			Object val = mapFlex.get(flexField);
			String typeName = aux.getString("name");
			DynamicObject dyFlex = null;
			int valueType = aux.getInt("valuetype");
			// Value types 1 and 2 load the referenced record and show its name; type 2 falls back
			// to bos_assistantdata_detail when no value source is set. Type 3 shows the raw value.
			// Other types add nothing.
			switch(valueType) {
			case 1:
			case 2:
				String valueSource = aux.getString("valuesource.number");
				if(2 == valueType && StringUtils.isEmpty(valueSource))
					valueSource = "bos_assistantdata_detail";
				dyFlex = BusinessDataServiceHelper.loadSingle(val, EntityMetadataCache.getDataEntityType(valueSource));
				auptyInfo.append(typeName);
				auptyInfo.append(':');
				auptyInfo.append(dyFlex.getString("name"));
				auptyInfo.append("||");
				break;
			case 3:
				auptyInfo.append(typeName);
				auptyInfo.append(':');
				auptyInfo.append(val);
				auptyInfo.append("||");
			}
		}
		
		String returnInfo = auptyInfo.toString();
		// Drops the trailing "||" separator, so "c:Red||" becomes "c:Red".
		if(returnInfo.endsWith("||"))
			return returnInfo.substring(0, returnInfo.length() - 2);
		else
			return auptyInfo.toString();
		}
}
