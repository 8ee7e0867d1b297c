/*
 * Validates other-collection work-quantity bills on save, submit and audit, and fills derived
 * fields on them. One validator walks every bill: it picks an operation-specific message prefix,
 * checks the manufacturing org, cost objects and quantities, copies the work activity's unit into
 * baseunit, rounds quantities to that unit's precision and gathers work-activity ids. On save,
 * those ids drive a single lookup of cost drivers that are then set on each bill. On submit and
 * audit, benefiting cost centers are checked against the center-to-org mapping. Problems are
 * reported as error messages on the bill, not as exceptions.
 */
package kd.macc.sca.opplugin.allocstd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
* @Description (其他采集单—工作量table)
*/
public class WorkQtyCollecOpPlugin extends AbstractOperationServicePlugIn {
    private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists the fields the checks below read, including entry subfields such as seq (used in
        // row messages) and benefcostcenter (used by the center check).
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("baseunit");
        fieldKeys.add("entryentity");
        fieldKeys.add("costdriver");
        fieldKeys.add("org");
        fieldKeys.add("qty");
        fieldKeys.add("costdriver");
        fieldKeys.add("costcenter");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.costobject");
        fieldKeys.add("entryentity.entryqty");
        fieldKeys.add("entryentity.benefcostcenter");
        fieldKeys.add("entryentity.material");

        fieldKeys.add("appnum");
        fieldKeys.add("manuorg");
        fieldKeys.add("workactivity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The operation key chooses the prefix passed into every message below; keys other
                // than save, submit and audit get no prefix text.
                String operateKey = this.getOperateKey();
                String faultTip = "";
                if ("save".equals(operateKey)) {
                    faultTip = ResManager.loadKDString("保存失败。", "WorkQtyCollecOpPlugin_0",
                            "macc-sca-form", new Object[0]);
                    
                } else if ("submit".equals(operateKey)) {
                    faultTip = ResManager.loadKDString("提交失败。", "WorkQtyCollecOpPlugin_1",
                            "macc-sca-form", new Object[0]);
                    
                }else if ("audit".equals(operateKey)) {
                    faultTip = ResManager.loadKDString("审核失败。", "WorkQtyCollecOpPlugin_2",
                            "macc-sca-form", new Object[0]);
                    
                }
                // Gathers the work-activity ids of all bills in this batch, so that fillCostDriver
                // loads their drivers with one query.
                List<Long> notCostDriverList = new ArrayList<>();
                for (ExtendedDataEntity dataEntity: dataEntities){
                    //校验分配层级成本核算对象时，成本核算对象必录
                    checkManuorgObjectMust(dataEntity, faultTip);
                    checkCostObjectMust(dataEntity, faultTip);
                    checkQty(dataEntity, faultTip);
                    // putWorkActivityId must run before dealPrecision, because it sets baseunit
                    // from the work activity's unit and dealPrecision rounds with that unit.
                    putWorkActivityId(dataEntity, notCostDriverList);
                    dealPrecision(dataEntity);
                }
                //为成本动因赋值
                if ("save".equals(operateKey)){
					// Cost drivers are filled only on save, and only after every bill has passed
					// through the loop above.
					fillCostDriver(dataEntities, notCostDriverList);
				}
                // 传递时校验是否维护了成本中心与组织的对应概念
                checkCenter(dataEntities, operateKey);
            }

			// Rounds the header qty and each row's entryqty to the base unit's precision.
			// precisionaccount 2 maps to BigDecimal rounding mode 1 (down), 3 maps to mode 0 (up)
			// and anything else to mode 4 (half up); with precision 2, the value 1.235 becomes
			// 1.23, 1.24 and 1.24 respectively. A bill without a base unit is left unrounded.
			private void dealPrecision(ExtendedDataEntity dataEntity) {
				DynamicObject bill = dataEntity.getDataEntity();
                //处理精度
                DynamicObject baseunit = bill.getDynamicObject("baseunit");
                if (baseunit == null) {
                    return;
                }
                String precisionaccount = baseunit.getString("precisionaccount");
                int roundType = 4;
                //默认四舍五入
                if ("2".equals(precisionaccount)){
                    //舍位
                    roundType = 1;
                }else if ("3".equals(precisionaccount)){
                	//进位
                    roundType = 0;
                }
                if (bill.getBigDecimal("qty") != null) {
                    bill.set("qty", bill.getBigDecimal("qty").setScale(baseunit.getInt("precision"), roundType));
                }

                DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : rows) {
                    if (row.getBigDecimal("entryqty") != null) {
                        row.set("entryqty",row.getBigDecimal("entryqty").setScale(baseunit.getInt("precision"), roundType));
                    }
                }
			}

			// Loads drivers with status C and enable true for the gathered activities, keys them
			// by activity id and sets the matching driver on each bill that has an activity, or
			// adds an error when none matches. The app-number filter is built from the first bill
			// in the batch and applied to all of them.
			private void fillCostDriver(ExtendedDataEntity[] dataEntities, List<Long> notCostDriverList) {
				//批量填充动因
				if (CadEmptyUtils.isEmpty(notCostDriverList)){
					//明细中要么都没有作业活动
				    return;
				}
				QFilter workactivityQF = new QFilter("workactivity","in",notCostDriverList);
				QFilter statusQF = new QFilter("status","=","C");
				QFilter enableQF = new QFilter("enable","=",Boolean.TRUE);
				QFilter appIdFilter = getAppIdFilter(dataEntities[0]);
				QFilter[] qf = new QFilter[]{workactivityQF,statusQF,enableQF,appIdFilter};
				DynamicObject[] costdriverCollec = BusinessDataServiceHelper.load(ENTITY_CAD_COSTDRIVER,"id, workactivity",qf);
				Map<Long,DynamicObject> map = new HashMap<>();
				if (!CadEmptyUtils.isEmpty(costdriverCollec)){
					for (DynamicObject costdriver : costdriverCollec){
						// If two drivers share one activity, the one later in the result replaces
						// the earlier in the map.
						map.put(costdriver.getLong("workactivity.id"),costdriver);
					}
				}
				for (ExtendedDataEntity dataEntity:dataEntities){
				    DynamicObject bill = dataEntity.getDataEntity();
				    Long workactivityId = bill.getLong("workactivity.id");
					if (!CadEmptyUtils.isEmpty(workactivityId)){
						DynamicObject costdriver = map.get(workactivityId);
						if (CadEmptyUtils.isEmpty(costdriver)){
							addErrorMessage(dataEntity, ResManager.loadKDString("请先维护作业活动对应的成本动因。", "WorkQtyCollecOpPlugin_3",
									"macc-sca-form", new Object[0]));
                        }else{
                        	bill.set("costdriver", costdriver);
                        }
					}
				}
			}

			/**
			 * 校验成本中心与生产组织的对应关系
			 * 
			 * @param dataEntity
			 * @param operateKey
			 */
			private void checkCenter(ExtendedDataEntity[] dataEntity, String operateKey) {
				// Runs only on submit and audit, and only for bills whose org has multiple
				// factories enabled.
				if ("submit".equals(operateKey)
						|| "audit".equals(operateKey)) {
					for (ExtendedDataEntity entity : dataEntity) {
						DynamicObject diyBill = entity.getDataEntity();
						long orgId = diyBill.getLong("org.id");
						String appNum = diyBill.getString("appnum");
						if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
							List<DynamicObject> entryEntity = diyBill.getDynamicObjectCollection("entryentity");
							// 使用 map 中间对象来去重
							Map<Long, DynamicObject> centerMap = new HashMap<>(16);
							for (DynamicObject entry : entryEntity) {
								DynamicObject benefCostcenter = entry.getDynamicObject("benefcostcenter");
								// 如果是归集或分配成本中心传下去的时候才去校验
								if (!CadEmptyUtils.isEmpty(benefCostcenter)
										&& ("4".equals(benefCostcenter.getString("orgduty.number"))
										|| "5".equals(benefCostcenter.getString("orgduty.number")))) {
									// Rows are keyed by center id, so a center that appears on
									// several rows is reported once, using the last such row for
									// its number and name.
									centerMap.put(benefCostcenter.getLong("id"), entry);
								}
							}
							Set<Long> centerIds = centerMap.keySet();
							if (!centerIds.isEmpty()) {
								// 获取对应的所有组织，也就是生产组织的 id
								Set<Long> centerManuOrgByIds = OrgHelper.getCenterManuOrgByIds(orgId, centerIds, appNum);
								// Centers whose id is not in the set returned for the org, center
								// ids and app number are joined as 【number/name】 with a full-width
								// semicolon, giving one message per bill.
								StringJoiner joiner = new StringJoiner("；");
								// 判断组织在不在后面
								for (Map.Entry<Long, DynamicObject> entry : centerMap.entrySet()) {
									Long key = entry.getKey();
									if (!centerManuOrgByIds.contains(key)) {
										DynamicObject value = entry.getValue();
										joiner.add("【" + value.getDynamicObject("benefcostcenter").getString("number")
												+ "/" + value.getDynamicObject("benefcostcenter").getString("name")
												+ "】");
									}
								}
								String message = joiner.toString();
								if (StringUtils.isNotBlank(message)) {
									String tips = "";
									if ("submit".equals(operateKey)){
										tips = ResManager.loadKDString("提交失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "WorkQtyCollecOpPlugin_4", "macc-sca-form", new Object[0]);
									}else{
										tips = ResManager.loadKDString("审核失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "WorkQtyCollecOpPlugin_5", "macc-sca-form", new Object[0]);
									}
									addErrorMessage(entity, String.format(tips, message));
									// Processing moves on to the next bill after reporting
									// unmapped centers.
									continue;
								}
							}
						}
					}
				}
			}

			// Records the bill's work-activity id for the batch driver lookup and overwrites
			// baseunit with the activity's unit; bills without an activity keep their baseunit and
			// add no id.
			private void putWorkActivityId(ExtendedDataEntity dataEntity, List<Long> notCostDriverList) {
			    DynamicObject bill = dataEntity.getDataEntity();
			    DynamicObject baseUnit = bill.getDynamicObject("workactivity");
			    if (null == baseUnit){
			    	//不存在的情况,说明单据上没有，返回，节约时间
			        return;
                }
				notCostDriverList.add(baseUnit.getLong("id"));
			    bill.set("baseunit",baseUnit.get("unit"));
			}

			/**
			 * 校验数量
			 * @param dataEntity
			 * @param faultTip
			 */
			private void checkQty(ExtendedDataEntity dataEntity, String faultTip) {
				// The header qty must be present and above zero. The body must have rows, each row
				// qty must be present and above zero (an error cites the row's seq), and the
				// non-null row quantities must add up to the header qty.
				DynamicObject entity = dataEntity.getDataEntity();
				BigDecimal qty = entity.getBigDecimal("qty");
				//校验单据头数量
                if (null == qty){
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("%s单据头数量不能为空。", "WorkQtyCollecOpPlugin_6",
                                    "macc-sca-form", new Object[0]), faultTip));
                }else{
                	if (qty.compareTo(BigDecimal.ZERO) <= 0){
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("%s单据头数量必须>0。", "WorkQtyCollecOpPlugin_7",
                                        "macc-sca-form", new Object[0]), faultTip));
                    }
                }
				//单据体
                DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
                if (entryentity == null || entryentity.isEmpty()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s单据体不能为空。", "WorkQtyCollecOpPlugin_8",
							"macc-sca-form", new Object[0]), faultTip));
                	// Returns early, so the sum check never runs on an empty body.
                	return;
                }else {
                	BigDecimal countQty = BigDecimal.ZERO;
                	for (DynamicObject entry : entryentity) {
                		BigDecimal entryqty = entry.getBigDecimal("entryqty");
                		int seq = entry.getInt("seq");
                		if (entryqty == null) {
                			addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%s单据体数量不能为空。",
        							"WorkQtyCollecOpPlugin_9", "macc-sca-form", new Object[0]), faultTip));
                		} else if (entryqty.compareTo(BigDecimal.ZERO) <= 0) {
                			addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s单据体第%2$s行数量必须>0。",
        							"WorkQtyCollecOpPlugin_10", "macc-sca-form", new Object[0]), faultTip, seq));
                		}
                		if (entryqty != null) {
                			// Null row quantities are reported above but left out of the sum.
                			countQty = countQty.add(entryqty);
                		}
                	}
                	if (qty != null && countQty != null) {
						// The sum is compared through a double difference: header 10 with rows 4
						// and 6 passes, while header 10 with rows 4 and 5 reports the mismatch. A
						// null header skips this check.
						double diff = qty.doubleValue() - countQty.doubleValue();
						if (BigDecimal.valueOf(diff).compareTo(BigDecimal.ZERO) < 0
								|| BigDecimal.valueOf(diff).compareTo(BigDecimal.ZERO) > 0) {
							addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s单据头数量 ≠ 单据体数量合计。",
									"WorkQtyCollecOpPlugin_11", "macc-sca-form", new Object[0]), faultTip));
						}
					}
				}
			}

			/**
			 * 校验分配层级成本核算对象时，成本核算对象不能为空
			 * @param dataEntity
			 */
			private void checkCostObjectMust(ExtendedDataEntity dataEntity, String faultTip) {
				// Applies only when the bill already carries a cost driver whose allocclass equals
				// COSTOBJECT, ignoring case. Because fillCostDriver runs after the main loop, on
				// save this sees the driver the bill had before this operation. Each row without a
				// cost object adds its own error.
				DynamicObject entity = dataEntity.getDataEntity();
                //成本动因
                DynamicObject costdriver = entity.getDynamicObject("costdriver");
                if (null == costdriver){
                    return;
                }
                //分配层级
                String allocclass = costdriver.getString("allocclass");
                if (!"COSTOBJECT".equalsIgnoreCase(allocclass)){
                    return;
                }
                DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                	//成本核算对象
                    DynamicObject costobject = entry.getDynamicObject("costobject");
                    if (costobject == null) {
                    	addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s不满足条件：分配层级为成本核算对象时，成本核算对象为必录。",
								"WorkQtyCollecOpPlugin_12", "macc-sca-form", new Object[0]), faultTip));
                    }
                }
            }

			// For app number sca the filter accepts drivers whose appnum is sca or a single space;
			// any other app number must match exactly.
			private QFilter getAppIdFilter(ExtendedDataEntity dataEntity) {
                DynamicObject entity = dataEntity.getDataEntity();
                String appId = entity.getString("appnum");
                if ("sca".equals(appId)){
                	List<String> appNumListForSca = new ArrayList<>();
                	appNumListForSca.add("sca");
                	appNumListForSca.add(" ");
                	return new QFilter("appnum","in",appNumListForSca);
                }else{
                	return new QFilter("appnum","=",appId);
                }
            }
			
			/**
			 * 校验核算组织启用多工厂时，生产组织不能为空
			 * @param dataEntity
			 */
			private void checkManuorgObjectMust(ExtendedDataEntity dataEntity,String faultTip) {
				// A manufacturing org is required only when CostAccountHelper reports multiple
				// factories enabled for the bill's org and app number.
				DynamicObject entity = dataEntity.getDataEntity();
				// 生产组织是否为空
				String appnum = entity.getString("appnum");
				long orgId = entity.getLong("org.id");
				DynamicObject manuorg = entity.getDynamicObject("manuorg");
				if (CostAccountHelper.isOrgEnableMulFactory(orgId,appnum) && CadEmptyUtils.isEmpty(manuorg)) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s保存失败。不满足条件：生产组织为必录。",
									"WorkQtyCollecOpPlugin_13", "macc-sca-form", new Object[0]), faultTip));
				}
			}
        });
    }
}
