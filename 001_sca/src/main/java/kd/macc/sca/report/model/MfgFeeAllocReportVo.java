/*
 * Groups the allocation detail lines of one cost item and totals them. calToalAmount walks the
 * list once. It counts a line's amount only for the first line with a given expense item and
 * source bill pair, and adds every allocated amount. subSortData sorts the lines in place by their
 * compareTo, and groups sort by cost item number.
 */
package kd.macc.sca.report.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MfgFeeAllocReportVo implements Comparable<MfgFeeAllocReportVo>{
	
	/**源单成本项编码*/
	private String costItemNumber;
	/**源单成本项名称*/
	private String costItemName;
	
	private BigDecimal amount=BigDecimal.ZERO;
	
	private BigDecimal total=BigDecimal.ZERO;
	
	private BigDecimal allocTotal=BigDecimal.ZERO;
	
	public BigDecimal getAllocTotal() {
		return allocTotal;
	}

	/**
	 * All three amount setters keep the old value when given null, zero or a negative number. A
	 * group whose sums come to zero therefore keeps what it held before, which starts as zero.
	 */
	public void setAllocTotal(BigDecimal allocTotal) {
		if(null!=allocTotal&&(BigDecimal.ZERO.compareTo(allocTotal)<0)){
			this.allocTotal = allocTotal;
		}
	}

	private List<MfgFeeAllocDetailVo> mfgFeeAllocDetails =new ArrayList<MfgFeeAllocDetailVo>();
	
	public String getCostItemNumber() {
		return costItemNumber;
	}

	public void setCostItemNumber(String costItemNumber) {
		this.costItemNumber = costItemNumber;
	}

	public String getCostItemName() {
		return costItemName;
	}

	public void setCostItemName(String costItemName) {
		this.costItemName = costItemName;
	}

	public List<MfgFeeAllocDetailVo> getMfgFeeAllocDetails() {
		return mfgFeeAllocDetails;
	}

	public void setMfgFeeAllocDetails(List<MfgFeeAllocDetailVo> mfgFeeAllocDetails) {
		this.mfgFeeAllocDetails = mfgFeeAllocDetails;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		if(null!=total&&(BigDecimal.ZERO.compareTo(total)<0)){
			this.total = total;
		}
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		if(null!=amount&&(BigDecimal.ZERO.compareTo(amount)<0)){
			this.amount = amount;
		}
	}
	
	public void calToalAmount(){
		
		BigDecimal subAllockAmount=BigDecimal.ZERO;
		
		BigDecimal subAmount=BigDecimal.ZERO;
		
		Set<String> simpleCostItem=new HashSet<String>();
		
		for(MfgFeeAllocDetailVo detail:mfgFeeAllocDetails){
			
			// Concatenation turns a null expense item or bill into "null", so two lines that both
			// lack it still share a key. For example, two lines keyed E_S with amounts 100 and 100
			// and allocations 30 and 70 give total 100 and allocTotal 100.
			String costItemFlag=detail.getExpenseitem()+"_"+detail.getSrcBillNo();
			
			if(simpleCostItem.add(costItemFlag)){
				subAmount=subAmount.add(detail.getAmount());
			}
			subAllockAmount=subAllockAmount.add(detail.getAllockAmount());
		}
		
		this.setAllocTotal(subAllockAmount);
		
		this.setTotal(subAmount);
		
	}

	@Override
	public int compareTo(MfgFeeAllocReportVo mfgFeeAllocReportVo) {
		return this.getCostItemNumber().compareTo(mfgFeeAllocReportVo.getCostItemNumber());
	}
	
	public void subSortData(){
		Collections.sort(mfgFeeAllocDetails);
	}
}
