/*
 * Groups material final results by sixteen fields. equals requires all sixteen to match and
 * hashCode hashes the same sixteen, so equal keys always share a hash and the class works as a
 * HashMap or HashSet key. Long fields compare by value and string fields through Objects.equals,
 * so two null strings match. Fields are set only in the constructor and there are no setters, so a
 * key's hash does not change while it sits in a map.
 */
package kd.macc.sca.common.costcalc.groupkey;

import java.io.Serializable;
import java.util.Objects;

/**
 * 材料最终结果分组键：组织、账簿、成本中心、核算对象、关联核算对象、产品类型、资源、成本层级、计算依据、
 * 要素、子要素、物料、辅助属性、物料版本、数据类型、差异类型全部相等才视为同一组。
 */
public class MatFinalGroupKey implements Serializable {

    private static final long serialVersionUID = 1L;
    private long orgId;
    private long costAccountId;
    private long costCenterId;
    private long costObjectId;
    /**
     * objId has no getter but still takes part in equals and hashCode, so two keys that differ
     * only here are different groups.
     */
    private long objId;
    private String productType;
    private long resourceId;
    private String costLevel;
    private String calcBasis;
    private long elementId;
    private long subelementId;
    private long materialId;
    private long auxptyId;
    private long matVersionId;
    private String dataType;
    private String diffType;

    /**
     * Arguments follow the field order. Many neighbouring arguments share a type, so swapping
     * elementId and subelementId, for example, still compiles but builds a different key.
     */
    public MatFinalGroupKey(long orgId, long costAccountId, long costCenterId, long costObjectId, long objId, String productType, long resourceId, String costLevel, String calcBasis, long elementId, long subelementId, long materialId, long auxptyId, long matVersionId, String dataType, String diffType) {
        this.orgId = orgId;
        this.costAccountId = costAccountId;
        this.costCenterId = costCenterId;
        this.costObjectId = costObjectId;
        this.objId = objId;
        this.productType = productType;
        this.resourceId = resourceId;
        this.costLevel = costLevel;
        this.calcBasis = calcBasis;
        this.elementId = elementId;
        this.subelementId = subelementId;
        this.materialId = materialId;
        this.auxptyId = auxptyId;
        this.matVersionId = matVersionId;
        this.dataType = dataType;
        this.diffType = diffType;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public long getCostCenterid() {
        return costCenterId;
    }

    public long getCostObjectId() {
        return costObjectId;
    }

    public String getProductType() {
        return productType;
    }

    public long getResourceId() {
        return resourceId;
    }

    public String getCostLevel() {
        return costLevel;
    }

    public String getCalcBasis() {
        return calcBasis;
    }

    public long getElementId() {
        return elementId;
    }

    public long getSubelementId() {
        return subelementId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public long getMatVersionId() {
        return matVersionId;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDiffType() {
        return diffType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // plain MatFinalGroupKey, even with identical fields, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MatFinalGroupKey other = (MatFinalGroupKey) obj;
        // Two keys equal in everything except diffType "A" against null are different groups. Two
        // keys with diffType null in both are the same group.
        return orgId == other.orgId
                && costAccountId == other.costAccountId
                && costCenterId == other.costCenterId
                && costObjectId == other.costObjectId
                && objId == other.objId
                && Objects.equals(productType, other.productType)
                && resourceId == other.resourceId
                && Objects.equals(costLevel, other.costLevel)
                && Objects.equals(calcBasis, other.calcBasis)
                && elementId == other.elementId
                && subelementId == other.subelementId
                && materialId == other.materialId
                && auxptyId == other.auxptyId
                && matVersionId == other.matVersionId
                && Objects.equals(dataType, other.dataType)
                && Objects.equals(diffType, other.diffType);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the sixteen values into a new array on every call. The field list
        // here must stay the same as the one in equals, or equal keys could hash differently.
        return Objects.hash(orgId, costAccountId, costCenterId, costObjectId, objId, productType, resourceId, costLevel, calcBasis, elementId, subelementId, materialId, auxptyId, matVersionId, dataType, diffType);
    }

}
