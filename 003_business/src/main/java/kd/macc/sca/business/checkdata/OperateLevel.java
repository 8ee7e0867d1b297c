/*
 * Maps check-item operation levels to their stored codes, WARNING to "A" and ERROR to "B", and
 * back again.
 */
package kd.macc.sca.business.checkdata;

/**
 * 检查项操作级别
 */
public enum OperateLevel {
	/** 警告 */
	WARNING("A"),
	/** 错误 */
	ERROR("B");

	private String value;

	private OperateLevel(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Returns null for an unknown code or a null code, so callers must check the result.
	 */
	public static OperateLevel getByValue(String value) {
		for (OperateLevel level : OperateLevel.values()) {
			if (level.value.equals(value)) {
				return level;
			}
		}
		return null;
	}
}
