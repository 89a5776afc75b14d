package kd.epm.eb.olap.service.view.bean.vo;

/**
 * Excel row for Entity members, adding the owner and executor user ids resolved from their
 * numbers or names.
 */
public class EntityMemberExcelVO extends MemberExcelVO {

	/**
	 * Both ids start null; null means no user was set.
	 */
	private Long ownerId = null;

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	private Long executorId = null;

	public void setExecutorId(Long executorId) {
		this.executorId = executorId;
	}

	public Long getExecutorId() {
		return executorId;
	}
}
