/*
 * Holds the check run that CheckDataTaskFactory builds: the plan and task ids, the plan's appnum,
 * and the ordered entries the executor walks through.
 */
package kd.macc.sca.business.checkdata;

import java.util.LinkedList;
import java.util.List;

public class CheckDataTask {

    private Long planId = 0L;
    private Long taskId = 0L;
    private String appNum = "";
    /**
     * getCheckTaskEntry returns this list itself, so entries run and are reported in insertion
     * order. The ids default to 0 and appNum to empty until set.
     */
    private List<CheckDataTaskEntry> entryList = new LinkedList<>();

    public void addDataCheckTaskEntry(CheckDataTaskEntry entry) {
        this.entryList.add(entry);
    }

    public List<CheckDataTaskEntry> getCheckTaskEntry() {
        return this.entryList;
    }

    public Long getTaskId() {
        return this.taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return this.appNum;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }
}
