/*
 * A value object that holds nine identifiers (org, cost account, period, cost center, cost object,
 * material, auxpty, subelement and diff type) as one composite key. Two keys are equal when all
 * nine fields are equal, which makes it usable as a key in hash-based maps and sets. Constructors
 * swap null arguments for 0L or "", but setters store whatever they get, including null. Since
 * setters change the hash code, set the fields before the key goes into a hashed collection.
 */
package kd.macc.sca.opplugin.calc;

public class FinishDiffBillGroupKey {

	/**
	 * Each id starts at 0L, so an id left out or passed as null compares equal to an explicit 0L.
	 */
	private Long orgId = 0l;
	
	private Long costAccountId = 0l;
	
	private Long period = 0l;
	
	private Long costCenterId = 0l;
	
	private Long costObjectId = 0l;
	
	private Long materialId = 0l;
	
	private Long auxptyId = 0l;
	
	private Long subelementId = 0l;
	
	/**
	 * Empty by default. The seven-argument constructor never sets it, so those keys always carry
	 * "".
	 */
	private String diffType = "";
	
	/**
	 * Each argument is copied only when it is non-null, so the default stays otherwise. For
	 * example, orgId null and orgId 0L produce equal keys.
	 */
	public FinishDiffBillGroupKey(Long orgId, Long costAccountId, Long period, Long costCenterId, Long costObjectId,
			Long materialId, Long auxptyId, Long subelementId, String diffType) {
		if(orgId != null){
			this.orgId = orgId;
		}
		if(costAccountId != null){
			this.costAccountId = costAccountId;
		}
		if(period != null){
			this.period = period;
		}
		if(costCenterId != null){
			this.costCenterId = costCenterId;
		}
		if(costObjectId != null){
			this.costObjectId = costObjectId;
		}
		if(materialId != null){
			this.materialId = materialId;
		}
		if(auxptyId != null){
			this.auxptyId = auxptyId;
		}
		if(subelementId != null){
			this.subelementId = subelementId;
		}
		if(diffType != null){
			this.diffType = diffType;
		}
	}
	
	/**
	 * subelementId stays 0L and diffType stays "". A key built here equals a nine-argument key
	 * built with subelementId 0L and diffType "" (or null).
	 */
	public FinishDiffBillGroupKey(Long orgId, Long costAccountId, Long period, Long costCenterId, Long costObjectId,
			Long materialId, Long auxptyId) {
		if(orgId != null){
			this.orgId = orgId;
		}
		if(costAccountId != null){
			this.costAccountId = costAccountId;
		}
		if(period != null){
			this.period = period;
		}
		if(costCenterId != null){
			this.costCenterId = costCenterId;
		}
		if(costObjectId != null){
			this.costObjectId = costObjectId;
		}
		if(materialId != null){
			this.materialId = materialId;
		}
		if(auxptyId != null){
			this.auxptyId = auxptyId;
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Unlike the constructors, setters assign null as given. equals and hashCode still handle null
	 * through their explicit null checks.
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	public Long getCostCenterId() {
		return costCenterId;
	}

	public void setCostCenterId(Long costCenterId) {
		this.costCenterId = costCenterId;
	}

	public Long getCostObjectId() {
		return costObjectId;
	}

	public void setCostObjectId(Long costObjectId) {
		this.costObjectId = costObjectId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public Long getAuxptyId() {
		return auxptyId;
	}

	public void setAuxptyId(Long auxptyId) {
		this.auxptyId = auxptyId;
	}

	public Long getSubelementId() {
		return subelementId;
	}

	public void setSubelementId(Long subelementId) {
		this.subelementId = subelementId;
	}

	public String getDiffType() {
		return diffType;
	}

	public void setDiffType(String diffType) {
		this.diffType = diffType;
	}

	@Override
	public int hashCode() {
		// Standard 31-multiplier fold over the same nine fields equals compares. A null field adds
		// 0, which is also what 0L and "" hash to, so those keys collide in hashing but still
		// differ under equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((orgId == null) ? 0 : orgId.hashCode());
		result = prime * result + ((costAccountId == null) ? 0 : costAccountId.hashCode());
		result = prime * result + ((period == null) ? 0 : period.hashCode());
		result = prime * result + ((costCenterId == null) ? 0 : costCenterId.hashCode());
		result = prime * result + ((costObjectId == null) ? 0 : costObjectId.hashCode());
		result = prime * result + ((materialId == null) ? 0 : materialId.hashCode());
		result = prime * result + ((auxptyId == null) ? 0 : auxptyId.hashCode());
		result = prime * result + ((subelementId == null) ? 0 : subelementId.hashCode());
		result = prime * result + ((diffType == null) ? 0 : diffType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, so equals(null) returns false without a separate check.
		if(!(obj instanceof FinishDiffBillGroupKey)) return false;
		FinishDiffBillGroupKey that = (FinishDiffBillGroupKey)obj;
		// Fields are compared in declaration order, and the && chain stops at the first field that
		// differs.
		return equalsValue(this.orgId, that.orgId) &&
				equalsValue(this.costAccountId, that.costAccountId) &&
				equalsValue(this.period, that.period) &&
				equalsValue(this.costCenterId, that.costCenterId) &&
				equalsValue(this.costObjectId, that.costObjectId) &&
				equalsValue(this.materialId, that.materialId) &&
				equalsValue(this.auxptyId, that.auxptyId) &&
				equalsValue(this.subelementId, that.subelementId) &&
				equalsValue(this.diffType, that.diffType);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("orgId").append("=").append(this.orgId).append(",");
		sb.append("costAccountId").append("=").append(this.costAccountId).append(",");
		sb.append("period").append("=").append(this.period).append(",");
		sb.append("costCenterId").append("=").append(this.costCenterId).append(",");
		sb.append("costObjectId").append("=").append(this.costObjectId).append(",");
		sb.append("materialId").append("=").append(this.materialId).append(",");
		sb.append("auxptyId").append("=").append(this.auxptyId).append(",");
		sb.append("subelementId").append("=").append(this.subelementId).append(",");
		// diffType is the only value wrapped in quotes, so an empty type shows as diffType='' and
		// stays visible.
		sb.append("diffType").append("='").append(this.diffType).append("'");
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Two nulls are equal. A null against a non-null value is unequal in either order, because
	 * v1.equals(null) is false for Long and String.
	 */
	private boolean equalsValue(Object v1, Object v2){
		if(v1 == null){
			return v2 == null;
		}
		else{
			return v1.equals(v2);
		}
	}
}
