/*
 * Read-only department with ID and name; toString returns the name, so anything showing the object
 * as text shows the name.
 */
package com.telvefen.manager.data;

/**
 * 部门Bean
 */
public class Department {
	private String ID;
	private String DPTName;

	public String getID() {
		return ID;
	}

	public String getDPTName() {
		return DPTName;
	}

	@Override
	public String toString() {
		return DPTName;
	}
}
