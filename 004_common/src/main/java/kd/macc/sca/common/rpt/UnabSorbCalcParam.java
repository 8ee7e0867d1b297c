/*
 * Holds the selection criteria for a cost difference calculation as a serializable, mutable bean
 * with no logic of its own. The criteria are organisations, cost accounting system, currency,
 * periods, cost centre group and centres, material grouping, materials, cost objects, business
 * status and extra query filters. Every field starts as null, and each accessor pair simply reads
 * or replaces the stored reference.
 */
package kd.macc.sca.common.rpt;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 成本差异计算相关参数对象
 */
public class UnabSorbCalcParam implements Serializable {
	/**
	 * Fixed version id that Java serialization checks when an instance is read back.
	 */
	private static final long serialVersionUID = 1L;
	
	private Long orgId;					//成本业务组织
	private List<Long> manuOrgIds;	    //PUR:PUR表明是采购组织,其他不明确的时候为核算组织（包括成本中心的核算组织）
	private Long costAccountId;	        //成本核算体系
	private Long currencyId;		    //币别
	private List<Long> periodIds;       //时间范围
	private Long costCenterGroupId;	    //成本中心组
	private List<Long> costCenterIds;   //PUR:PUR表明是采购组织,其他不明确的时候为成本中心
	private DynamicObject materialGrpStd;//物料分组方式
	private DynamicObjectCollection materialGroup; //物料分组
	/**
	 * Wrapper types are used throughout, so an unset level, flag or id reads as null rather than 0
	 * or false.
	 */
	private Integer level;//物料分组层级
	private List<Long> materialIds;   //物料
	private List<Long> costObjectIds;//核算对象
	private String bizStatus;//业务状态
	/**
	 * Null until set; unboxing it directly would throw, so callers must test for null first.
	 */
	private Boolean onlyMaterialType;//计算动态差异率数据提供器是否使用
	/**
	 * Extra QFilter conditions kept alongside the id-based criteria.
	 */
	private List<QFilter> commonFilters;//其他公共过滤条件
	
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public List<Long> getManuOrgIds() {
		return manuOrgIds;
	}
	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list are seen through
	 * this object.
	 */
	public void setManuOrgIds(List<Long> manuOrgIds) {
		this.manuOrgIds = manuOrgIds;
	}
	public Long getCostAccountId() {
		return costAccountId;
	}
	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}
	public Long getCurrencyId() {
		return currencyId;
	}
	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}
	public List<Long> getPeriodIds() {
		return periodIds;
	}
	public void setPeriodIds(List<Long> periodIds) {
		this.periodIds = periodIds;
	}
	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}
	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}
	public List<Long> getCostObjectIds() {
		return costObjectIds;
	}
	public void setCostObjectIds(List<Long> costObjectIds) {
		this.costObjectIds = costObjectIds;
	}
	public String getBizStatus() {
		return bizStatus;
	}
	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
	}
	/**
	 * Returns the stored list itself, so adding filters to the result changes this parameter
	 * object.
	 */
	public List<QFilter> getCommonFilters() {
		return commonFilters;
	}
	public void setCommonFilters(List<QFilter> commonFilters) {
		this.commonFilters = commonFilters;
	}
	public Long getCostCenterGroupId() {
		return costCenterGroupId;
	}
	public void setCostCenterGroupId(Long costCenterGroupId) {
		this.costCenterGroupId = costCenterGroupId;
	}
	public DynamicObject getMaterialGrpStd() {
		return materialGrpStd;
	}
	public void setMaterialGrpStd(DynamicObject materialGrpStd) {
		this.materialGrpStd = materialGrpStd;
	}
	public DynamicObjectCollection getMaterialGroup() {
		return materialGroup;
	}
	public void setMaterialGroup(DynamicObjectCollection materialGroup) {
		this.materialGroup = materialGroup;
	}
	public Integer getLevel() {
		return level;
	}
	public void setLevel(Integer level) {
		this.level = level;
	}
	public List<Long> getMaterialIds() {
		return materialIds;
	}
	public void setMaterialIds(List<Long> materialIds) {
		this.materialIds = materialIds;
	}
	public Boolean getOnlyMaterialType() {
		return onlyMaterialType;
	}
	public void setOnlyMaterialType(Boolean onlyMaterialType) {
		this.onlyMaterialType = onlyMaterialType;
	}
}
