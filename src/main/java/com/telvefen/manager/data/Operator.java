/*
 * Operator with a name and a level; toString returns the name, so lists or views that show the
 * object as text show that name.
 */
package com.telvefen.manager.data;

/**
 * 操作员Bean
 */
public class Operator {
	private String Operator;
	private int opLevel;

	public String getOperator() {
		return Operator;
	}

	public void setOperator(String operator) {
		Operator = operator;
	}

	public int getOpLevel() {
		return opLevel;
	}

	@Override
	public String toString() {
		return Operator;
	}
}
