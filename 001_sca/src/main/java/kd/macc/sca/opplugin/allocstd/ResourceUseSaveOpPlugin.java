/*
 * Validates and adjusts resource-use bills during save. For each bill, the validator checks two
 * things: every detail row needs a nonzero sum of actual hours, usage and batch, and a work-hour
 * unit whenever hours are entered. Excel-sourced bills must also name a manufacturing org that the
 * user can reach under the accounting org. Before the transaction, Excel rows take their auxiliary
 * property and material from the cost object. After the transaction, bills with no source bill are
 * reloaded and their price date is set to the business date.
 */
package kd.macc.sca.opplugin.allocstd;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class ResourceUseSaveOpPlugin extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field read by the validator and the transaction hooks below is requested here, so
        // that the bill carries it when those steps run.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("facthour"); // 实际工时
        fieldKeys.add("factuse"); // 实际用量
        fieldKeys.add("factbatch"); // 实际批量
        fieldKeys.add("version");
        fieldKeys.add("auxpty");
        fieldKeys.add("material");
        fieldKeys.add("workhour");
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("source");
        fieldKeys.add("srcbillid");
        fieldKeys.add("bizdate");
        fieldKeys.add("pricedate");
        fieldKeys.add("appnum");
        fieldKeys.add("costobject");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject resouceBill = dataEntity.getDataEntity();
                    List<DynamicObject> entryentity = resouceBill.getDynamicObjectCollection("entryentity");
                    // Holds the 1-based row number shown in the error messages; it advances once
                    // per row, after both checks.
                    int index = 1;
                    for (DynamicObject entry : entryentity) {
                    	Long workHourid = 0L;
                    	// The work-hour unit may be a loaded object or a bare id, so the id is
                    	// read either way before the empty check further down.
                    	if(entry.get("workhour") instanceof DynamicObject){
                    		workHourid = entry.getLong("workhour.id");
                    	}else{
                    		workHourid = entry.getLong("workhour");
                    	}
                    	BigDecimal facthour = entry.getBigDecimal("facthour");
                    	BigDecimal factuse = entry.getBigDecimal("factuse");
                    	BigDecimal factbatch = entry.getBigDecimal("factbatch");
                        // The test is on the sum of the three values, so a row fails only when
                        // they add up to zero: 0, 0, 0 fails, while 1.5, 0, 0 passes. For app
                        // number aca the message names only actual hours.
                        if (facthour.add(factuse).add(factbatch).compareTo(BigDecimal.ZERO) == 0) {
                        	String appNum = resouceBill.getString("appnum");
                        	if("aca".equals(appNum)){
                        		addFatalErrorMessage(dataEntity,
                    					String.format(ResManager.loadKDString("保存失败，明细信息第%d行，不符合条件：实际工时不能为空。", "ResourceUseSaveOpPlugin_0",
    											"macc-sca-form", new Object[0]), index ));
                        	}else{
                        		addFatalErrorMessage(dataEntity,
                    					String.format(ResManager.loadKDString("保存失败，明细信息第%d行，不符合条件：实际工时、实际用量、实际批量不能全部为空。", "ResourceUseSaveOpPlugin_1",
    											"macc-sca-form", new Object[0]), index ));
                        	}
                        	
                        }
                        // A nonzero actual-hours value needs a work-hour unit; rows with zero
                        // hours skip this check.
                        if (facthour.compareTo(BigDecimal.ZERO) != 0 && CadEmptyUtils.isEmpty(workHourid)) {
                            addFatalErrorMessage(dataEntity ,
                        			String.format(ResManager.loadKDString("保存失败，明细信息第%d行，录入了实际工时，工时单位不能为空。", "ResourceUseSaveOpPlugin_2",
											"macc-sca-form", new Object[0]), index ));
                        }
                        index++;
                    }
                    String source = dataEntity.getDataEntity().getString("source");
                    Long manuorgId = 0L;
                    if(resouceBill.get("manuorg") instanceof DynamicObject){
                    	manuorgId = resouceBill.getLong("manuorg.id");
                    }else{
                    	manuorgId = resouceBill.getLong("manuorg");
                    }
                    // Only Excel imports that carry a manufacturing org are checked. That org must
                    // be in the list returned for the bill's accounting org and the
                    // sca_resourceuse entity, and a null list fails as well.
                    if("EXCEL".equalsIgnoreCase(source) && !CadEmptyUtils.isEmpty(manuorgId)){
                    	Long accountorg = (Long) resouceBill.getDynamicObject("org").getPkValue();
                    	List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg, "sca_resourceuse");
                    	if(manuorgList == null || !manuorgList.contains(manuorgId)){
                    		addFatalErrorMessage(dataEntity, ResManager.loadKDString("引入失败。生产组织与核算组织没有委托关系，不能引入", "ResourceUseSaveOpPlugin_3",
 											"macc-sca-form", new Object[0]));
                    	}
                    }
                }
            }
        });
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	DynamicObject[] datas = e.getDataEntities();
        for(DynamicObject data : datas){
        	String source = data.getString("source");
        	// Only Excel imports are filled; rows without a cost object keep their own values.
        	if("EXCEL".equalsIgnoreCase(source)){
        		List<DynamicObject> entryEntity = data.getDynamicObjectCollection("entryentity");
        		for(DynamicObject dynamicObject : entryEntity){
        			DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                	if(costObject != null){
                		long auxptyId = costObject.getLong("auxpty.id");
                		// The ids are copied into the row's id fields only when the cost object's
                		// value is nonzero, so an empty value on the cost object never clears one
                		// already on the row.
                		if(!CadEmptyUtils.isEmpty(Long.valueOf(auxptyId))){
                			dynamicObject.set("auxpty_id", auxptyId);
                		}
                		Long material = costObject.getLong("material.id");
                        if(!CadEmptyUtils.isEmpty(material)){
                        	dynamicObject.set("material_id", material);
                        }
                	}
        		}
        	}
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    	Set<Long> resIds = new HashSet<Long>(16);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
        	long srcBillId = dataEntity.getLong("srcbillid");
            // Only bills with an empty source-bill id are collected; bills created from a source
            // bill keep their price date.
            if(CadEmptyUtils.isEmpty(Long.valueOf(srcBillId))){
            	resIds.add(dataEntity.getLong("id"));
            }
        }
        if (resIds.isEmpty()) {
            return;
        }
        // The collected bills are reloaded as sca_resourceuse and written back with update, so the
        // price-date change is stored in a separate write after the main save.
        DynamicObject[] ress = BusinessDataServiceHelper.load(resIds.toArray(), MetadataServiceHelper.getDataEntityType("sca_resourceuse"));
        for (DynamicObject res : ress) {
            res.set("pricedate", res.getDate("bizdate"));
        }
        SaveServiceHelper.update(ress);
    }

}
