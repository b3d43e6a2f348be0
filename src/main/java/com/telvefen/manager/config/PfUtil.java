/*
 * Wraps one private SharedPreferences file in a lazily created, synchronized singleton for reading
 * and writing string and boolean values. init must be called with a Context before any get or put,
 * because until then mPreferences is null and every call throws; writes use apply, so they return
 * before the value reaches disk.
 */
package com.telvefen.manager.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置
 */
public class PfUtil {

	private static final String PREF_NAME = "telvefen_manager";

	private static PfUtil mInstance;

	private SharedPreferences mPreferences;

	public static synchronized PfUtil getInstance() {
		if (mInstance == null) {
			mInstance = new PfUtil();
		}
		return mInstance;
	}

	public void init(Context context) {
		mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		mPreferences.edit().putString(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).apply();
	}
}
