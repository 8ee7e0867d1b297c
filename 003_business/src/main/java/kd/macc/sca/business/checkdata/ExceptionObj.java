/*
 * Describes one problem a data check found. The id and entity type are fixed at construction,
 * while description and extra info are set afterwards and stay null until then; toString prints
 * all four values.
 */
package kd.macc.sca.business.checkdata;

/**
 * 检查项发现的异常数据：异常记录的id（0表示不针对具体记录）、实体编码、描述和附加信息
 */
public class ExceptionObj {

	private long id;

	private String entityType;

	private String description;

	private String extralInfo;

	public ExceptionObj(long id, String entityType) {
		this.id = id;
		this.entityType = entityType;
	}

	public long getId() {
		return this.id;
	}

	public String getEntityType() {
		return this.entityType;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExtralInfo() {
		return this.extralInfo;
	}

	public void setExtralInfo(String extralInfo) {
		this.extralInfo = extralInfo;
	}

	@Override
	public String toString() {
		return "ExceptionObj [id=" + id + ", entityType=" + entityType + ", description=" + description
				+ ", extralInfo=" + extralInfo + "]";
	}
}
