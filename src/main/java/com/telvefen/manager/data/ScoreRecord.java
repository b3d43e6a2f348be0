/*
 * Holds a phone number, a score kept as a String rather than a number, a memo, date and time;
 * fields stay null unless set by reflection.
 */
package com.telvefen.manager.data;

/**
 * 积分兑换记录
 */
public class ScoreRecord {
	private String mPhone;
	private String Score;
	private String memo;
	private String mDate;
	private String mTime;

	public String getmPhone() {
		return mPhone;
	}

	public String getScore() {
		return Score;
	}

	public String getMemo() {
		return memo;
	}

	public String getmDate() {
		return mDate;
	}

	public String getmTime() {
		return mTime;
	}
}
