/*
 * Mirrors ProAllocStdOpValidator but for cost driver detail "4", with no cost center check and no
 * skipped operation key. In each allocation entry every "4" row must use a sub-element of type
 * "001". If any row does, every id from ElementHelper.getMatSubElementIds must also be marked "4".
 * Errors are added to the entity and checking continues through all entries.
 */
package kd.macc.sca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.ElementHelper;

/**
 * @Description 制造费用比例分配标准保存校验
 */
public class ProAllocStdSaveOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateOp(dataEntity);
        }
    }

    /**
     * The material id set is fetched once per entity and shared by all its entries.
     */
    private void validateOp(ExtendedDataEntity exDataEntity) {
        Set<Long> allMatSubElements = ElementHelper.getMatSubElementIds();
        DynamicObject dataEntity = exDataEntity.getDataEntity();
        DynamicObjectCollection allocEntry = dataEntity.getDynamicObjectCollection("allocentry");
        for (DynamicObject allocItem : allocEntry) {
            DynamicObjectCollection productSubEntry =
                    allocItem.getDynamicObjectCollection("productsubentry");
            // Reset per entry so each allocation line is judged only on its own sub-entries.
            Set<Long> subElementIdSet = Sets.newHashSetWithExpectedSize(8);
            Set<String> subEleNameSet = Sets.newHashSetWithExpectedSize(8);
            for (DynamicObject dynamicObject : productSubEntry) {
                String costDriverDetail = dynamicObject.getString("costdriverdetail");
                if ("4".equals(costDriverDetail)) {
                    Long subElementId = dynamicObject.getLong("subelement.id");
                    String type = dynamicObject.getString("subelement.type");
                    if (type.equals("001")) {
                        subEleNameSet.add(dynamicObject.getString("subelement.name"));
                        subElementIdSet.add(subElementId);
                    } else {
                        // This message carries no sub-element name, so several non-material "4"
                        // rows in one entity add identical text repeatedly.
                        this.addErrorMessage(exDataEntity,
                                ResManager.loadKDString("成本子要素属性不等于物料的，不能设置【在产成本按材料盘点计算】",
                                        "ProAllocStdSaveOpValidator_0", "macc-sca-form"));
                    }
                }
            }
            if (!subElementIdSet.isEmpty()) {
                // 其它的标准分配率中，直接材料类型的成本要素
                Set<Long> diff = Sets.difference(allMatSubElements, subElementIdSet);
                // For example, material ids {A,B} with only A marked "4" leave {B} and block the
                // save; marked ids outside the material set are ignored.
                if (!diff.isEmpty()) {
                    this.addErrorMessage(exDataEntity, ResManager.loadKDString(
                            "保存失败。存在属性=物料的成本子要素未统一设置“在产成本按材料盘点计算",
                            "ProAllocStdSaveOpValidator_1", "macc-sca-form"));
                }
            }

        }

    }

}
