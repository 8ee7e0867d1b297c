/*
 * Middle level of the report tree: one cost center's figures, holding MfgFeeAllocReportVo groups
 * in a map. calToalAmount has each group total itself first, then adds up the groups' allocated
 * and total amounts. subSortData copies the groups into a list sorted by cost item number, then
 * sorts each group's detail lines. Cost centers sort by cost center number.
 */
package kd.macc.sca.report.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

public class MfgFeeBillReportVo implements Comparable<MfgFeeBillReportVo>{
	
	/**成本中心编码*/
	private String costCenterNumber;
	
	/**成本中心名称*/
	private String costCenterName;
	

	private BigDecimal total=BigDecimal.ZERO;
	
	private BigDecimal allocTotal=BigDecimal.ZERO;
	
	/**
	 * Returned as is by its getter, so groups added through it are the ones totalled and sorted.
	 */
	private Map<String, MfgFeeAllocReportVo> mfgFeeAllocReports=new HashMap<String, MfgFeeAllocReportVo>(16);
	
	/**
	 * Filled only by subSortData, which appends without clearing it first. It holds the same group
	 * objects as the map.
	 */
	private List<MfgFeeAllocReportVo> sortMfgFeeAllocReportVoList =new ArrayList<MfgFeeAllocReportVo>();
	
	public BigDecimal getAllocTotal() {
		return allocTotal;
	}

	/**
	 * Like setTotal, this ignores null, zero and negative values, so a recomputed sum of zero
	 * leaves the previous amount in place.
	 */
	public void setAllocTotal(BigDecimal allocTotal) {
		if(null!=allocTotal&&(BigDecimal.ZERO.compareTo(allocTotal)<0)){
			this.allocTotal = allocTotal;
		}
	}

	public Map<String, MfgFeeAllocReportVo> getMfgFeeAllocReports() {
		return mfgFeeAllocReports;
	}

	public void setMfgFeeAllocReports(Map<String, MfgFeeAllocReportVo> mfgFeeAllocReports) {
		this.mfgFeeAllocReports = mfgFeeAllocReports;
	}


	public String getCostCenterNumber() {
		return costCenterNumber;
	}

	public void setCostCenterNumber(String costCenterNumber) {
		this.costCenterNumber = costCenterNumber;
	}

	public String getCostCenterName() {
		return costCenterName;
	}

	public void setCostCenterName(String costCenterName) {
		this.costCenterName = costCenterName;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		if(null!=total&&(BigDecimal.ZERO.compareTo(total)<0)){
			this.total = total;
		}
	}

	/**成本中心分类*/
	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<MfgFeeAllocReportVo> getSortMfgFeeAllocReportVoList() {
		return sortMfgFeeAllocReportVoList;
	}
	
	public void calToalAmount(){
		
		BigDecimal subAmount=BigDecimal.ZERO;
		
		BigDecimal subAllocAmount=BigDecimal.ZERO;
		
		for(Entry<String, MfgFeeAllocReportVo> mfgFeeAllocEntry:mfgFeeAllocReports.entrySet()){
			
			// The group is recomputed before its totals are read, because reversing this would add
			// stale figures. For example, groups with totals 100 and 50 give this cost center a
			// total of 150.
			mfgFeeAllocEntry.getValue().calToalAmount();
			
			subAllocAmount=subAllocAmount.add(mfgFeeAllocEntry.getValue().getAllocTotal());
			
			subAmount=subAmount.add(mfgFeeAllocEntry.getValue().getTotal());
		}
		
		this.setTotal(subAmount);
		
		this.setAllocTotal(subAllocAmount);
		
	}

	@Override
	public int compareTo(MfgFeeBillReportVo o) {
		return this.getCostCenterNumber().compareTo(o.getCostCenterNumber());
	}
	
	public void subSortData(){
		List<MfgFeeAllocReportVo> mfgFeeAllocList=mfgFeeAllocReports.keySet().stream().map(key -> mfgFeeAllocReports.get(key)).collect(Collectors.toList());
		
		Collections.sort(mfgFeeAllocList);
		
		sortMfgFeeAllocReportVoList.addAll(mfgFeeAllocList);
		
		for(MfgFeeAllocReportVo mfgFeeAllocReportVo:sortMfgFeeAllocReportVoList){
			mfgFeeAllocReportVo.subSortData();
		}
	}
}
