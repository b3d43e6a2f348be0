/*
 * Two storage helpers: picking a root directory by whether external storage is mounted, and
 * turning the Uri of a picked image into a file path.
 */
package com.telvefen.manager.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class SDcardUtil {

	/** SD卡根目录, 未挂载时为数据目录 */
	public static File getRoot() {
		// A read-only or unmounted card fails this check and falls back to the data directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory();
		}
		return Environment.getDataDirectory();
	}

	/** 选中图片的文件路径 */
	public static String getAbsoluteFilePath(Context context, Uri uri) {
		// file Uris already hold the path; others are looked up in the DATA column, and null comes
		// back when the query gives no cursor or no row.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
