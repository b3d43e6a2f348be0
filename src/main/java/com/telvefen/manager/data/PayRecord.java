/*
 * Holds a phone number, C1 to C3, date and time, all as strings; nothing here sets them, so they
 * stay null unless filled by reflection.
 */
package com.telvefen.manager.data;

/**
 * 充值、消费记录
 */
public class PayRecord {
	private String mPhone;
	private String C1;
	private String C2;
	private String C3;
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

	public String getC3() {
		return C3;
	}

	public String getmDate() {
		return mDate;
	}

	public String getmTime() {
		return mTime;
	}
}
