/*
 * Holds one allocation detail line: the source allocation bill, a benefiting cost center, an
 * element and sub-element, an accounting object, an expense item and a material, with its amount
 * and allocated amount. MfgFeeAllocReportVo groups these lines. It counts amount once per expense
 * item and source bill pair, adds every allocated amount, and sorts the lines with compareTo,
 * first by source bill number and then by benefiting cost center number.
 */
package kd.macc.sca.report.model;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * 制造费用分配明细
 */
public class MfgFeeAllocDetailVo implements Comparable<MfgFeeAllocDetailVo>{

	//制造费用分配单编号
	private String srcBillNo;
	//编码
	private String billNo;
	/** 日期 */
	private Date bizDate;
	//收益成本中心编码
	private String benefCostCenterNumber;
	//收益成本中心名称
	private String benefCostCenterName;
	//收益成本中心类型
	private String benefCostCentertye;
	/** 要素编码 */
	private String elementNumber;
	// 要素名称
	private String elementName;
	/** 子要素编码 */
	private String subElementNumber;
	// 子要素名称
	private String subElementName;
	/** 核算对象编码 */
	private String accountObjectNumber;
	// 核算对象名称
	private String accountObjectName;
	
	/**
	 * Joined with srcBillNo to decide which lines have their amount counted only once when a cost
	 * item group is totalled.
	 */
	private String expenseitem;
	
	/**
	 * Both amounts start at zero, so a line whose amounts are never set adds nothing to a group
	 * total.
	 */
	private BigDecimal allockAmount = BigDecimal.ZERO;

	/**
	 * Counted in a group total only for the first line with its expense item and source bill pair;
	 * later lines with the same pair add only their allocated amount.
	 */
	private BigDecimal amount = BigDecimal.ZERO;
	
	private String material;
	
	public String getSrcBillNo() {
		return srcBillNo;
	}
	public void setSrcBillNo(String srcBillNo) {
		this.srcBillNo = srcBillNo;
	}
	public Date getBizDate() {
		return bizDate;
	}
	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}
	public String getMaterial() {
		return material;
	}
	public void setMaterial(String material) {
		this.material = material;
	}
	public String getExpenseitem() {
		return expenseitem;
	}
	public void setExpenseitem(String expenseitem) {
		this.expenseitem = expenseitem;
	}
	public BigDecimal getAllockAmount() {
		return allockAmount;
	}
	public void setAllockAmount(BigDecimal allockAmount) {
		this.allockAmount = allockAmount;
	}
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public String getBenefCostCentertye() {
		return benefCostCentertye;
	}
	public void setBenefCostCentertye(String benefCostCentertye) {
		this.benefCostCentertye = benefCostCentertye;
	}
	public String getBenefCostCenterNumber() {
		return benefCostCenterNumber;
	}
	public void setBenefCostCenterNumber(String benefCostCenterNumber) {
		this.benefCostCenterNumber = benefCostCenterNumber;
	}
	public String getBenefCostCenterName() {
		return benefCostCenterName;
	}
	public void setBenefCostCenterName(String benefCostCenterName) {
		this.benefCostCenterName = benefCostCenterName;
	}
	public String getElementNumber() {
		return elementNumber;
	}
	public void setElementNumber(String elementNumber) {
		this.elementNumber = elementNumber;
	}
	public String getElementName() {
		return elementName;
	}
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	public String getSubElementNumber() {
		return subElementNumber;
	}
	public void setSubElementNumber(String subElementNumber) {
		this.subElementNumber = subElementNumber;
	}
	public String getSubElementName() {
		return subElementName;
	}
	public void setSubElementName(String subElementName) {
		this.subElementName = subElementName;
	}
	public String getAccountObjectNumber() {
		return accountObjectNumber;
	}
	public void setAccountObjectNumber(String accountObjectNumber) {
		this.accountObjectNumber = accountObjectNumber;
	}
	public String getAccountObjectName() {
		return accountObjectName;
	}
	public void setAccountObjectName(String accountObjectName) {
		this.accountObjectName = accountObjectName;
	}
	public String getBillNo() {
		return billNo;
	}
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
	
	@Override
	public int compareTo(MfgFeeAllocDetailVo other) {
		String benefCostCenterNumber=this.getBenefCostCenterNumber();
		String otherBenefCostCenterNumber=other.getBenefCostCenterNumber();
		
		String srcBillNo=this.getSrcBillNo();
		String otherSrcBillNo=other.getSrcBillNo();
		
		// Within the same source bill, lines order by benefiting cost center number, and a missing
		// number sorts first. For example, null sorts before "B", "A" sorts after null, and two
		// nulls compare equal.
		if (srcBillNo.equals(otherSrcBillNo)) {
			if (benefCostCenterNumber != null && otherBenefCostCenterNumber != null) {
				return this.getBenefCostCenterNumber().compareTo(other.getBenefCostCenterNumber());
			} else {
				if(StringUtils.isEmpty(benefCostCenterNumber)){
					return StringUtils.isEmpty(otherBenefCostCenterNumber) ? 0 : -1;
				}
				if(StringUtils.isEmpty(otherBenefCostCenterNumber)){
					return 1;
				}
				return 1;
			}
		} else {
			// Across different bills, an empty number on this side sorts first, and an empty or
			// null number on the other side sorts last. Otherwise bill numbers compare as strings,
			// so "B1" precedes "B2".
			if (StringUtils.isEmpty(srcBillNo)) {
				return -1;
			}
			if (StringUtils.isEmpty(otherSrcBillNo)) {
				return 1;
			}
			return srcBillNo.compareTo(otherSrcBillNo);
		}
		
	}
	
	

	
}
