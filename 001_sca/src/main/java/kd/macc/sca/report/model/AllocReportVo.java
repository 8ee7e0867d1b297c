/*
 * Top of a four-level report tree, ordered among its peers by period number, which holds
 * MfgFeeBillReportVo children. Each child holds MfgFeeAllocReportVo groups, and each group holds
 * MfgFeeAllocDetailVo lines. calToalAmount recurses down the tree so that each level adds up its
 * children's total and allocated amounts. subSortData copies each level's map values into a list
 * sorted by the child's compareTo, then sorts the level below.
 */
package kd.macc.sca.report.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

public class AllocReportVo implements Comparable<AllocReportVo>{
	
	private String periodNumber;
	
	private String periodName;
	
	private String orgNumber;
	
	private String orgName;
	
	private String costAccountName;
	
	private BigDecimal total=BigDecimal.ZERO;
	
	private BigDecimal allocTotal=BigDecimal.ZERO;
	
	

	/**
	 * Children keyed by a caller-chosen string. The getter returns this map itself, so entries put
	 * through it are the ones calToalAmount sums and subSortData sorts.
	 */
	private Map<String,MfgFeeBillReportVo> mfgFeeBillReportVo=new HashMap<String, MfgFeeBillReportVo>(16);
	
	/**
	 * Filled only by subSortData, which appends to it without clearing it first. It holds the same
	 * child objects as the map, so totals computed before or after sorting show through both.
	 */
	private List<MfgFeeBillReportVo> sortMfgFeeBillReportVoList =new ArrayList<MfgFeeBillReportVo>();

	public BigDecimal getAllocTotal() {
		return allocTotal;
	}

	public void setAllocTotal(BigDecimal allocTotal) {
		this.allocTotal = allocTotal;
	}

	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getCostAccountName() {
		return costAccountName;
	}

	public void setCostAccountName(String costAccountName) {
		this.costAccountName = costAccountName;
	}


	public String getPeriodNumber() {
		return periodNumber;
	}

	public void setPeriodNumber(String periodNumber) {
		this.periodNumber = periodNumber;
	}
	

	public String getPeriodName() {
		return periodName;
	}

	public void setPeriodName(String periodName) {
		this.periodName = periodName;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public Map<String, MfgFeeBillReportVo> getMfgFeeBillReportVo() {
		return mfgFeeBillReportVo;
	}

	public void setMfgFeeBillReportVo(Map<String, MfgFeeBillReportVo> mfgFeeBillReportVo) {
		this.mfgFeeBillReportVo = mfgFeeBillReportVo;
	}

	public List<MfgFeeBillReportVo> getSortMfgFeeBillReportVoList() {
		return sortMfgFeeBillReportVoList;
	}
	
	/**
	 * Unlike the lower levels, these setters store any sum, so a row with no children ends with
	 * total and allocTotal of zero. Each child is recomputed before its totals are read, because
	 * reading first would add stale figures.
	 */
	public void calToalAmount(){
		BigDecimal subAmount=BigDecimal.ZERO;
		
		BigDecimal subAllocAmount=BigDecimal.ZERO;
		
		Set<Entry<String,MfgFeeBillReportVo>> mfgGeeBillReportEntry=mfgFeeBillReportVo.entrySet();
		
		for(Entry<String, MfgFeeBillReportVo> mfgGeeBillEntry:mfgGeeBillReportEntry){
			mfgGeeBillEntry.getValue().calToalAmount();
			subAmount=subAmount.add(mfgGeeBillEntry.getValue().getTotal());
			subAllocAmount=subAllocAmount.add(mfgGeeBillEntry.getValue().getAllocTotal());
		}
		
		this.setTotal(subAmount);
		
		this.setAllocTotal(subAllocAmount);

	}

	@Override
	public int compareTo(AllocReportVo allocReportVo) {
		// Rows sort by periodNumber in String order, compared character by character.
		return this.periodNumber.compareTo(allocReportVo.getPeriodNumber());
	}
	
	public void subSortData(){
		List<MfgFeeBillReportVo> mfgFeeBillList=mfgFeeBillReportVo.keySet().stream().map(key -> mfgFeeBillReportVo.get(key)).collect(Collectors.toList());
		
		Collections.sort(mfgFeeBillList);
		
		sortMfgFeeBillReportVoList.addAll(mfgFeeBillList);
		
		for(MfgFeeBillReportVo mfgFeeBillReportVo:sortMfgFeeBillReportVoList){
			mfgFeeBillReportVo.subSortData();
		}
	}
	
	

}
