/*
 * Holds an order ID, C1, C2, date and time, all as strings; with no setters, the fields stay null
 * unless set by reflection.
 */
package com.telvefen.manager.data;

/**
 * 订单验证记录
 */
public class OrderRecord {
	private String OrderID;
	private String C1;
	private String C2;
	private String mDate;
	private String mTime;

	public String getOrderID() {
		return OrderID;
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
