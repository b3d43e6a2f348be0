/*
 * Holds a phone number, C1, C2, date and time, all as strings; with no setters, fields stay null
 * unless set by reflection.
 */
package com.telvefen.manager.data;

/**
 * 新增会员记录
 */
public class UserRecord {
	private String mPhone;
	private String C1;
	private String C2;
	private String mDate;
	private String mTime;

	public String getmPhone() {
		return mPhone;
	}

	public String getC1() {
		return C1;
	}

	public String getC2() {
		return C2;
	}

	public String getmDate() {
		return mDate;
	}

	public String getmTime() {
		return mTime;
	}
}
