/*
 * Holds one member row read from an Excel import, adding to MemberVO the row index, an error
 * message, owner and executor names and numbers, and a second set of view-side position fields
 * (view ids, parent, long number, seq, level). Two check methods compare the row with an existing
 * DimensionViewMember through MemberVoUtils and record add-or-update flags, one pair for the
 * member and one for its view placement. transAggoprt maps cell text to an AggOprtEnum sign using
 * the sign sets on the context's VoAssistUtils.
 */
package kd.epm.eb.olap.service.view.bean.vo;

import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public class MemberExcelVO extends MemberVO {

	private int rowIndex;

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	private String errMsg = null;

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}

	private String ownerName = null;

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerName() {
		return ownerName;
	}
	
	private String ownerNumber = null;
	
	public void setOwnerNumber(String ownerNumber) {
		this.ownerNumber = ownerNumber;
	}
	
	public String getOwnerNumber() {
		return ownerNumber;
	}

	private String executorName = null;

	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}

	public String getExecutorName() {
		return executorName;
	}

	private String executorNumber = null;

	public void setExecutorNumber(String executorNumber) {
		this.executorNumber = executorNumber;
	}

	public String getExecutorNumber() {
		return executorNumber;
	}

	private int seq = 0;

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getSeq() {
		return seq;
	}

	/**
	 * View-side counterparts of the member's id, parent, long number, sequence and level, each
	 * kept separately from the MemberVO fields of the same kind.
	 */
	private Long viewMemberId = null;

	public void setViewMemberId(Long viewMemberId) {
		this.viewMemberId = viewMemberId;
	}

	public Long getViewMemberId() {
		return viewMemberId;
	}

	private Long viewParentId = null;

	public void setViewParentId(Long viewParentId) {
		this.viewParentId = viewParentId;
	}

	public Long getViewParentId() {
		return viewParentId;
	}

	private Long oldViewParentId = null;

	public void setOldViewParentId(Long oldViewParentId) {
		this.oldViewParentId = oldViewParentId;
	}

	public Long getOldViewParentId() {
		return oldViewParentId;
	}

	private int oldViewLevel = 0;

	public void setOldViewLevel(int oldViewLevel) {
		this.oldViewLevel = oldViewLevel;
	}

	public int getOldViewLevel() {
		return oldViewLevel;
	}

	private String viewLongNumber = null;

	public void setViewLongNumber(String viewLongNumber) {
		this.viewLongNumber = viewLongNumber;
	}

	public String getViewLongNumber() {
		return viewLongNumber;
	}

	private int viewSeq = 0;

	public void setViewSeq(int viewSeq) {
		this.viewSeq = viewSeq;
	}

	public int getViewSeq() {
		return viewSeq;
	}

	private int viewLevel = 0;

	public void setViewLevel(int viewLevel) {
		this.viewLevel = viewLevel;
	}

	public int getViewLevel() {
		return viewLevel;
	}

	/**
	 * addNew and update have no setters, so checkAddNewOrUpdate is the only code here that changes
	 * them.
	 */
	private boolean addNew = false;

	public boolean isAddNew() {
		return this.addNew;
	}

	private boolean update = false;

	public boolean isUpdate() {
		return this.update;
	}

	private boolean updateParent = false;

	public void setUpdateParent(boolean updateParent) {
		this.updateParent = updateParent;
	}

	public boolean isUpdateParent() {
		return this.updateParent;
	}

	/**
	 * A null current means no existing member, so the row is marked new and update is left
	 * unchanged; otherwise MemberVoUtils.checkUpdate decides. Neither flag is reset, so a later
	 * call can only add to an earlier result.
	 */
	public void checkAddNewOrUpdate(MemberVoUtils voUtils, DimensionViewMember current) {
		if (current == null) {
			this.addNew = true;
		} else {
			this.update = voUtils.checkUpdate(this, current);
		}
	}

	private boolean addNewView = false;

	public boolean isAddNewView() {
		return this.addNewView;
	}

	private boolean updateView = false;

	public boolean isUpdateView() {
		return this.updateView;
	}

	private boolean updateParentView = false;

	public void setUpdateParentView(boolean updateParentView) {
		this.updateParentView = updateParentView;
	}

	public boolean isUpdateParentView() {
		return this.updateParentView;
	}

	/**
	 * Same decision as checkAddNewOrUpdate, but for the view placement, using checkViewUpdate and
	 * the addNewView/updateView flags.
	 */
	public void checkAddNewOrUpdateByView(MemberVoUtils voUtils, DimensionViewMember current) {
		if (current == null) {
			this.addNewView = true;
		} else {
			this.updateView = voUtils.checkViewUpdate(this, current);
		}
	}

	/**
	 * Tests the ADD sign set first, then subtract, then skip, so text found in more than one set
	 * takes the earliest match; text found in none leaves the current aggoprt unchanged rather
	 * than clearing it.
	 */
	public void transAggoprt(String aggoprt, SaveMemberContext context) {
		if (context.getVoAssistUtils().getADDSign().contains(aggoprt)) {
			this.setAggoprt(AggOprtEnum.ADD.getSign());
		} else if (context.getVoAssistUtils().getSubSign().contains(aggoprt)) {
			this.setAggoprt(AggOprtEnum.SUBSTRACT.getSign());
		} else if (context.getVoAssistUtils().getSkipSign().contains(aggoprt)) {
			this.setAggoprt(AggOprtEnum.SKIP.getSign());
		}
	}

	private Long refViewId = null;

	public void setRefViewId(Long refViewId) {
		this.refViewId = refViewId;
	}

	public Long getRefViewId() {
		return refViewId;
	}

	private ViewMemberSourceEnum memberSource = null;

	public void setMemberSource(ViewMemberSourceEnum memberSource) {
		this.memberSource = memberSource;
	}

	public ViewMemberSourceEnum getMemberSource() {
		return memberSource;
	}

	/**
	 * A row with no source set reports the ADD source index.
	 */
	public String getMemberSourceIndex() {
		if (this.getMemberSource() == null) {
			return ViewMemberSourceEnum.ADD.getIndex();
		}
		return this.getMemberSource().getIndex();
	}

	/**
	 * Starts true, so parent checking stays on unless a caller turns it off.
	 */
	private boolean checkParent = true;

	public void setCheckParent(boolean checkParent) {
		this.checkParent = checkParent;
	}

	public boolean isCheckParent() {
		return this.checkParent;
	}
	
	
	
}
