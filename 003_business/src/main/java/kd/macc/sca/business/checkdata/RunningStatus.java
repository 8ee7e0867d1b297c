/*
 * Maps each run state of a check item to its stored one-letter code, A to C in run order.
 */
package kd.macc.sca.business.checkdata;

/**
 * 检查项运行状态（检查结果分录字段 runingstatus）
 */
public enum RunningStatus {
	/** 等待执行 */
	WAITING("A"),
	/** 执行中 */
	RUNNING("B"),
	/** 已完成 */
	COMPLETED("C");

	private String value;

	private RunningStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
