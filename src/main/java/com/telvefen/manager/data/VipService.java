/*
 * One member service record: owner, card type, remaining count, end time, name, business id, a
 * checked flag, a count, and a list of VipServiceCard sub-cards. Lists starts as an empty
 * ArrayList, so getLists returns a usable list until setLists replaces it. The class has only
 * accessors and performs no checks or conversions.
 */
package com.telvefen.manager.data;

import java.util.ArrayList;
import java.util.List;

public class VipService {

	private int ID;
	private String UserID;
	private int CardType;
	/**
	 * remainT is an int here, while VipServiceCard keeps its remainT as a String; moving a value
	 * between them needs parsing or formatting.
	 */
	private int remainT;
	
	private String EndedTime;
	private String cName;
	private String bizid;
	/**
	 * checked and count default to false and 0 and change only through their setters.
	 */
	private boolean checked;
	private  int count;
	
	/**
	 * setLists keeps the given list itself rather than a copy, so later changes the caller makes
	 * to that list show up here.
	 */
	private List<VipServiceCard> Lists=new ArrayList<VipServiceCard>();
	
	public List<VipServiceCard> getLists() {
		return Lists;
	}
	public void setLists(List<VipServiceCard> lists) {
		Lists = lists;
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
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
	public int getRemainT() {
		return remainT;
	}
	public void setRemainT(int remainT) {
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
