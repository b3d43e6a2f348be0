/*
 * Creates a directory and any missing parents when the path does not exist yet.
 */
package com.telvefen.manager.utils;

import java.io.File;

public class FileUtil {

	public static void createDirIfMissed(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
}
