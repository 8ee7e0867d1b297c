/*
 * Bundles an amount, an adjustment amount, a rate, an amount precision and a parameter map into
 * one mutable value. All of them are set at construction and can be changed through setters, and
 * nothing is computed or validated here.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.Map;

public class CostAdjustamt {
	private BigDecimal amount;
	private BigDecimal adjustamt;
	private BigDecimal houseRate;
	private int amtprecision;
	private Map<String, Object> param;

	/**
	 * The arguments come in a different order from the fields: the map is third, before the rate
	 * and the precision. The map is stored by reference, so the caller's later changes to it show
	 * through getParam.
	 */
	public CostAdjustamt(BigDecimal amount, BigDecimal adjustamt, Map<String, Object> param,BigDecimal houseRate,int amtprecision) {
		this.amount = amount;
		this.adjustamt = adjustamt;
		this.param = param;
		this.houseRate = houseRate;
		this.amtprecision = amtprecision;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getAdjustamt() {
		return adjustamt;
	}

	public void setAdjustamt(BigDecimal adjustamt) {
		this.adjustamt = adjustamt;
	}

	public Map<String, Object> getParam() {
		return param;
	}

	public void setParam(Map<String, Object> param) {
		this.param = param;
	}

	public BigDecimal getHouseRate() {
		return houseRate;
	}

	public void setHouseRate(BigDecimal houseRate) {
		this.houseRate = houseRate;
	}

	public int getAmtprecision() {
		return amtprecision;
	}

	public void setAmtprecision(int amtprecision) {
		this.amtprecision = amtprecision;
	}

}
