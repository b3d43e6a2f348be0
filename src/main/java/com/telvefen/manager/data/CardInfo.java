/*
 * Plain holder for a member card's nickname, level name, balance, discount and phone, with only
 * getters and setters.
 */
package com.telvefen.manager.data;

public class CardInfo {

	/**
	 * Fields have no access modifier, so other classes in this package can read or set them
	 * without the accessors.
	 */
	String mberNick;
	
	String LevelName;
	double acBalance;
	double Discount;//折扣
	String Phone;
	public String getMberNick() {
		return mberNick;
	}
	public void setMberNick(String mberNick) {
		this.mberNick = mberNick;
	}
	public String getLevelName() {
		return LevelName;
	}
	public void setLevelName(String levelName) {
		LevelName = levelName;
	}
	public double getAcBalance() {
		return acBalance;
	}
	public void setAcBalance(double acBalance) {
		this.acBalance = acBalance;
	}
	public double getDiscount() {
		return Discount;
	}
	public void setDiscount(double discount) {
		Discount = discount;
	}
	public String getPhone() {
		return Phone;
	}
	public void setPhone(String phone) {
		Phone = phone;
	}
}
