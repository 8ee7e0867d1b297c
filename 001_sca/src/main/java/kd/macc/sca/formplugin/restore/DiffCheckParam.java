/*
 * Serializable holder for the parameters of a difference check: the run and result ids, org, cost
 * account, period, date range, currency and a description. Ids default to 0L and the dates and
 * description to null. The start time is stamped only by setStartRunDate.
 */
package kd.macc.sca.formplugin.restore;

import java.io.Serializable;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

public class DiffCheckParam implements Serializable {

    private Long globalId = 0L;
    private Long checkResultId = 0L;
    private String itemDesc = null;
    private Long orgId = 0L;
    private Long costAccountId = 0L;
    private Long period = 0L;
    private Date startDate = null;
    private Date endDate = null;
    private Long currencyId = 0L;
    /**
     * Stays null until setStartRunDate is called; no setter takes a date for it.
     */
    private Date startRunDate;

    /**
     * Returns a primitive long by unboxing the field, unlike the other id getters, which return
     * Long.
     */
    public long getOrgId() {
        return orgId;
    }

    public void setStartRunDate() {
        // Takes the time from TimeServiceHelper.now() at the moment of the call rather than
        // accepting a value.
        this.startRunDate = TimeServiceHelper.now();
    }

    public Date getStartRunDate() {
        return startRunDate;
    }

    public Long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(Long globalId) {
        this.globalId = globalId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

}
