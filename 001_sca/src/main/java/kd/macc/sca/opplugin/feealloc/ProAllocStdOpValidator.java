/*
 * Checks each entity's allocation entries wherever a product sub-entry has cost driver detail "3".
 * Under that setting the entry's cost center must be in the set
 * WipAllocStdService.getAllowAssemblyCC returns for the entity's org, and the sub-element type
 * must be "001". Once any sub-element in an entry is marked this way, every id from
 * ElementHelper.getMatSubElementIds must be marked too. validate runs validateOp for each entity
 * unless the operation is "unaudit". Each failure adds an error to the entity and checking carries
 * on.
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
import kd.macc.sca.business.wipallocstd.WipAllocStdService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 制造费用比例分配标准校验
 */
public class ProAllocStdOpValidator extends AbstractValidator {
    /**
     * Under the "unaudit" operation key no check runs at all, so unauditing is never blocked here;
     * any other key validates every entity.
     */
    @Override
    public void validate() {
        String operationName = this.getOperateKey();
        if (!"unaudit".equals(operationName)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.validateOp(dataEntity);
            }
        }
    }

    /**
     * The material sub-element id set is fetched once per entity and reused for all of that
     * entity's allocation entries.
     */
    private void validateOp(ExtendedDataEntity exDataEntity) {
        Set<Long> allMatSubElements = ElementHelper.getMatSubElementIds();
        DynamicObject dataEntity = exDataEntity.getDataEntity();
        long orgId = dataEntity.getLong("org".concat(".id"));
        DynamicObjectCollection allocEntry = dataEntity.getDynamicObjectCollection("allocentry");

        // 可选的成本中心
        Set<Long> allowAssemblyCC = WipAllocStdService.getAllowAssemblyCC(orgId);

        // The id and name sets are rebuilt for each entry, so the all-or-nothing rule is judged
        // per cost center line, not across the whole document.
        for (DynamicObject allocItem : allocEntry) {
            // 成本中心
            long costCenterId = allocItem.getLong("costcenter".concat(".id"));
            String costCenterName = allocItem.getString("costcenter".concat(".name"));
            DynamicObjectCollection productSubEntry =
                    allocItem.getDynamicObjectCollection("productsubentry");
            Set<Long> subElementIdSet = Sets.newHashSetWithExpectedSize(8);
            Set<String> subEleNameSet = Sets.newHashSetWithExpectedSize(8);

            for (DynamicObject dynamicObject : productSubEntry) {
                String costDriverDetail = dynamicObject.getString("costdriverdetail");
                // The cost center test comes before the sub-element type is read, so a row failing
                // both gets only the cost center message. Each failing row adds its own message,
                // so the same text can appear several times for one entity.
                if ("3".equals(costDriverDetail)) {
                    if (allowAssemblyCC.contains(costCenterId)) {
                        Long subElementId = dynamicObject.getLong("subelement.id");
                        String type = dynamicObject.getString("subelement.type");
                        if (type.equals("001")) {
                            subEleNameSet.add(dynamicObject.getString("subelement.name"));
                            subElementIdSet.add(subElementId);
                        } else {
                            this.addErrorMessage(exDataEntity, String.format(ResManager
                                    .loadKDString("成本中心【%s】类型不为物料，但配置了【按组件清单计算】",
                                            "ProAllocStdOpValidator_0", "macc-sca-form"),
                                    costCenterName));
                        }
                    } else {
                        this.addErrorMessage(exDataEntity, String.format(
                                ResManager.loadKDString(
                                        "成本中心【%s】成本计算方法不为【工单成本】但配置了【按组件清单计算】",
                                        "ProAllocStdOpValidator_1", "macc-sca-form"),
                                costCenterName));
                    }

                }
            }

            // Entries with no qualifying "3" row on a cost center of type "001" skip the
            // completeness check entirely.
            if (!subElementIdSet.isEmpty()) {
                // 其它的标准分配率中，直接材料类型的成本要素
                Set<Long> diff = Sets.difference(allMatSubElements, subElementIdSet);

                // Only material ids missing from the marked set count. For example, material ids
                // {A,B,C} with A and B marked leave diff {C} and raise an error, while marking an
                // extra id outside the material set raises nothing.
                if (!diff.isEmpty()) {
                    // The message lists the names that were marked, not the missing ones, joined
                    // in hash-set order.
                    String eleNames = StringUtils.join(subEleNameSet, ",");
                    this.addErrorMessage(exDataEntity, String.format(
                            ResManager.loadKDString(
                                    "成本子要素【%s】已设置了【按组件清单计算】，则其它物料属性的成本子要素需要使用同一规则。",
                                    "ProAllocStdOpValidator_2", "macc-sca-form"),
                            eleNames));
                }
            }

        }
    }

}
