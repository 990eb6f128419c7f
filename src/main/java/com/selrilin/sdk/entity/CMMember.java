/*
 * A group member identified by memberId, with an optional nickname and an approval flag that
 * starts as false. equals and hashCode compare memberId only, so CMGroup's removeMember and any
 * set or list lookup match members by id regardless of nickname or flag.
 */
package com.selrilin.sdk.entity;

//群组成员类
public class CMMember {
	private String memberId;
	private String memberNick;
	private boolean needApprovalRequired; // 添加新成员：true 需要管理员审批确认 false 无需管理员审批确认

	/**
	 * Field-name keys for the id and the nickname; no code in this class reads them.
	 */
	public static final String MEMBERID = "memberId";

	public static final String MEMBERNICK = "memberNick";

	public CMMember(String memberId) {
		this.memberId = memberId;
	}

	public CMMember(String memberId, String memberNick) {
		this.memberId = memberId;
		this.memberNick = memberNick;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getMemberNick() {
		return memberNick;
	}

	public boolean isNeedApprovalRequired() {
		return needApprovalRequired;
	}

	public void setNeedApprovalRequired(boolean needApprovalRequired) {
		this.needApprovalRequired = needApprovalRequired;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((memberId == null) ? 0 : memberId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CMMember other = (CMMember) obj;
		if (memberId == null) {
			if (other.memberId != null)
				return false;
		} else if (!memberId.equals(other.memberId))
			return false;
		return true;
	}

}
