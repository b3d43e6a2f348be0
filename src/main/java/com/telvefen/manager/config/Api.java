/*
 * Shared network constants: the server base address, content-type strings and an app id. Every
 * value is a compile-time constant.
 */
package com.telvefen.manager.config;

public class Api {
	private static final String API_LOCAL = "http://api-test.example/";
	private static final String API_ONLINE = "https://api.example/";
	/**
	 * The base address is fixed to the online server, so switching to the test server means
	 * editing this line.
	 */
	public static final String api =API_ONLINE;

	public static final String MINE_TYPE_JSON = "application/json";
	public static final String MINE_TYPE_POST = "application/x-www-form-urlencoded";
	public static final String MINE_TYPE_FILE = "multipart/form-data";
	
	public static final String APP_ID = "0";
	
}
