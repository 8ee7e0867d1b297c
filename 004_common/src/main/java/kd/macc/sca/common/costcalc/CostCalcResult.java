/*
 * Collects what a cost calculation run reports back: a success flag and the ids of its check
 * result, task and calculation report. It also holds sets of related record ids and two maps of
 * counts keyed by Long. The sets and maps are created empty and have only getters, so producers
 * add to the returned live collections rather than replacing them.
 */
package kd.macc.sca.common.costcalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CostCalcResult {
	/**
	 * 核算是否全部成功
	 */
	private boolean allSuccess;
	/**
	 * 校验结果id
	 */
	private Long checkResultId;
	/**
	 * 任务id
	 */
	private Long taskRecordId;
	/**
	 * 计算报告id
	 */
	private Long calcReportId;
	/**
	 * 计算结果id
	 */
	private Set<Long> calcResultIds = new HashSet<Long>();
	/**
	 * 成本确认单id
	 */
	private Set<Long> costConfirmIds = new HashSet<Long>();
	/**
	 * 未吸收差异单id
	 */
	private Set<Long> unabsorbDiffIds = new HashSet<Long>();
	/**
	 * 制造费用汇总表id
	 */
	private Set<Long> totalMfgFeeIds = new HashSet<Long>();
	/**
	 * 未吸收的计算对象数
	 */
	private Map<Long, Integer> unAbsorbCoCounts = new HashMap<Long, Integer>();
	/**
	 * 成功的计算对象数
	 */
	private Map<Long, Integer> successCoCounts = new HashMap<Long, Integer>();


	public boolean isAllSuccess() {
		return allSuccess;
	}

	public void setAllSuccess(boolean allSuccess) {
		this.allSuccess = allSuccess;
	}

	public Long getCheckResultId() {
		return checkResultId;
	}

	public void setCheckResultId(Long checkResultId) {
		this.checkResultId = checkResultId;
	}

	public Long getTaskRecordId() {
		return taskRecordId;
	}

	public void setTaskRecordId(Long taskRecordId) {
		this.taskRecordId = taskRecordId;
	}

	public Long getCalcReportId() {
		return calcReportId;
	}

	public void setCalcReportId(Long calcReportId) {
		this.calcReportId = calcReportId;
	}

	public Set<Long> getCalcResultIds() {
		return calcResultIds;
	}

	public Set<Long> getCostConfirmIds() {
		return costConfirmIds;
	}

	public Set<Long> getUnabsorbDiffIds() {
		return unabsorbDiffIds;
	}

	public Set<Long> getTotalMfgFeeIds() {
		return totalMfgFeeIds;
	}

	/**
	 * Both count maps map a Long key to an Integer count; a key with no recorded count gives null
	 * from get, not zero.
	 */
	public Map<Long, Integer> getSuccessCoCounts() { return successCoCounts; }

	public Map<Long, Integer> getUnAbsorbCoCounts() {
		return unAbsorbCoCounts;
	}

	/**
	 * Only the scalar fields and the two count maps are printed; the four id sets are left out of
	 * the text.
	 */
	@Override
	public String toString() {
		return "CostCalcResult [allSuccess=" + allSuccess + ", checkResultId=" + checkResultId + ", taskRecordId="
				+ taskRecordId + ", calcReportId=" + calcReportId + ", unAbsorbCoCounts=" + unAbsorbCoCounts + ", successCoCounts=" + successCoCounts + "]";
	}

}
