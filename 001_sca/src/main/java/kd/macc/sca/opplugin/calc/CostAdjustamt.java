/*
 * Holds an amount together with its adjustment amount, a rate, a precision and a parameter map.
 * All are set through the constructor and can be changed through plain getters and setters with no
 * checks.
 */
package kd.macc.sca.opplugin.calc;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 调整金额
 */
public class CostAdjustamt {

    private BigDecimal amount;
    // 调整金额
    private BigDecimal adjustamt;
    private BigDecimal houseRate;
    // 金额精度
    private int amtprecision;

    /**
     * The map reference is stored as given, so later changes the caller makes to it show through
     * getParam.
     */
    private Map<String, Object> param;

    /**
     * The argument order differs from the field order: param comes third and houseRate fourth, so
     * positional callers must follow this signature.
     */
    public CostAdjustamt(BigDecimal amount, BigDecimal adjustamt, Map<String, Object> param, BigDecimal houseRate, int amtprecision) {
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
