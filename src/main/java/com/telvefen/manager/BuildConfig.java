package com.telvefen.manager;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
