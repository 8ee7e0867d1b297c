package kd.macc.sca.business.checkdata;

/**
 * 检查项结果状态（检查结果分录字段 entrystatus）
 */
public enum ResultStatus {
	/** 成功 */
	SUCCESS("A"),
	/** 警告 */
	WARNING("B"),
	/** 错误 */
	ERROR("C"),
	/** 运行异常 */
	EXCEPTION("D"),
	/** 已修复 */
	REPAIRED("E");

	private String value;

	private ResultStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
