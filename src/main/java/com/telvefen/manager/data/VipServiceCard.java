/*
 * One sub-card under a VipService. It holds its ConID, owner, card type, remaining times, end
 * time, name, business id and total times, plus a checked flag and a count. There are only field
 * accessors with no checks, so values are stored exactly as set.
 */
package com.telvefen.manager.data;

public class VipServiceCard {

	private int   ConID;//子会员卡id
	private String UserID;
	private int CardType;
	/**
	 * remainT is a String while TotalTimes is an int; comparing them needs parsing, and
	 * Integer.parseInt throws NumberFormatException on non-numeric text.
	 */
	private String remainT;
	private String EndedTime;
	private String cName;
	private String bizid;
	/**
	 * checked and count default to false and 0 until set.
	 */
	private boolean checked;
	private int TotalTimes;
	private  int count;
	
	public int getConID() {
		return ConID;
	}
	public void setConID(int conID) {
		ConID = conID;
	}
	
	public int getTotalTimes() {
		return TotalTimes;
	}
	public void setTotalTimes(int totalTimes) {
		TotalTimes = totalTimes;
	}
	public String getcName() {
		return cName;
	}
	public void setcName(String cName) {
		this.cName = cName;
	}
	public String getBizid() {
		return bizid;
	}
	public void setBizid(String bizid) {
		this.bizid = bizid;
	}
	public String getUserID() {
		return UserID;
	}
	public void setUserID(String userID) {
		UserID = userID;
	}
	
	public int getCardType() {
		return CardType;
	}
	public void setCardType(int cardType) {
		CardType = cardType;
	}
	public String getRemainT() {
		return remainT;
	}
	public void setRemainT(String remainT) {
		this.remainT = remainT;
	}
	public String getEndedTime() {
		return EndedTime;
	}
	public void setEndedTime(String endedTime) {
		EndedTime = endedTime;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	
	
}
