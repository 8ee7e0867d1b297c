/*
 * Values for one data-check run, passed to every check plugin through collectExceptionObj.
 */
package kd.macc.sca.business.checkdata;

import java.util.Date;

public class CheckDataParam {

    private Long planId;
    /**
     * CheckDataParamParser sets this to the server's current time when the run is dispatched.
     */
    private Date executeDate;
    private String appNum;

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date date) {
        this.executeDate = date;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return this.appNum;
    }

}
