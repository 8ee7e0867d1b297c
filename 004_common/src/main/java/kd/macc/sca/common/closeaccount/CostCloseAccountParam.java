/*
 * Carries one closed-period record: the ids of a cost accounting org, a manufacturing org, a cost
 * account and a close period, each paired with a display name. It is a plain mutable bean with no
 * validation or equality logic, and it implements Serializable so instances can be written out and
 * read back.
 */
package kd.macc.sca.common.closeaccount;

import java.io.Serializable;

/**
 * Description:已关账的 成本核算组织，制造组织，成本账簿，已关账期
 */
public class CostCloseAccountParam implements Serializable {
    /**
     * The value is fixed so that serialized instances stay readable after compatible field
     * changes; changing it makes older serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = -3639588042065229787L;
    //成本核算组织id
    private Long calorg;
    //成本核算组织名
    private String calorgName;
    //制造组织id
    private Long manuorg;
    //制造组织名
    private String manuorgName;
    //成本账簿id
    private Long costaccount;
    //成本账簿名称
    private String costaccountName;
    //关账期间
    private Long closeperiod;
    //关账期间名称
    private String  closeperiodName;


    /**
     * Ids are boxed Longs, so null means unset, and unboxing an unset id into a long throws
     * NullPointerException.
     */
    public Long getCalorg() {
        return calorg;
    }

    public void setCalorg(Long calorg) {
        this.calorg = calorg;
    }

    public Long getManuorg() {
        return manuorg;
    }

    public void setManuorg(Long manuorg) {
        this.manuorg = manuorg;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public Long getCloseperiod() {
        return closeperiod;
    }

    public void setCloseperiod(Long closeperiod) {
        this.closeperiod = closeperiod;
    }

    /**
     * Each name is stored apart from its id, and no setter updates the matching id or name, so the
     * caller keeps each pair in step.
     */
    public String getCalorgName() {
        return calorgName;
    }

    public void setCalorgName(String calorgName) {
        this.calorgName = calorgName;
    }

    public String getManuorgName() {
        return manuorgName;
    }

    public void setManuorgName(String manuorgName) {
        this.manuorgName = manuorgName;
    }

    public String getCostaccountName() {
        return costaccountName;
    }

    public void setCostaccountName(String costaccountName) {
        this.costaccountName = costaccountName;
    }

    public String getCloseperiodName() {
        return closeperiodName;
    }

    public void setCloseperiodName(String closeperiodName) {
        this.closeperiodName = closeperiodName;
    }
}
