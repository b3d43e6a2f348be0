/*
 * App-wide constant keys: preference keys, activity request codes, image cache file paths, list
 * item tags, message attribute keys, dialog keys and broadcast action names. The three image file
 * paths are built from GlobalApplication.getImageCachePath() when this class is first loaded. They
 * keep that value even if the cache path changes later.
 */
package com.telvefen.manager.config;

import com.telvefen.manager.GlobalApplication;

/**
 * 常量
 */
public class Constants {

	/**
	 * Keys into the preference store; BaseFragment.activeCard reads PREF_USERID from
	 * GlobalApplication's PREF_MANAGER, so renaming a key loses values saved under the old name.
	 */
	public static final String PREF_DEPARTID = "departid";
	public static final String PREF_DEPARTNAME = "departname";
	public static final String PREF_USERID = "userid";
	public static final String PREF_USERNAME = "username";
	public static final String PREF_PWD = "password";
	public static final String PREF_OP = "operator";
	public static final String PREF_REMEMBER_ME = "remember.me";
	public static final String PREF_CITY = "city";

	/**
	 * Request codes for photo picking and camera capture; they must differ so a result handler can
	 * tell the two apart.
	 */
	public static final int PICK_PHOTO_FROM_EXT_STORAGE = 10000;
	public static final int TAKE_PHOTO_FROM_CAMERA = 10001;

	/** 上传图片的大小上限5M */
	public static final int MAX_UPLOAD_IMG_LIMIT = 5 * 1024 * 1024;
	/**
	 * Evaluated once during class initialization, so GlobalApplication must be able to return its
	 * cache path before Constants is first touched.
	 */
	public static final String DISH_TMP_FILE = GlobalApplication.getImageCachePath() + "dish_tmp.jpg";
	public static final String DISH_CROP_FILE = GlobalApplication.getImageCachePath() + "dish_crop.jpg";
	public static final String COMPRESS_TMP_FILE = GlobalApplication.getImageCachePath() + "dish_compress.jpg";
	public static final String IMAGE_TYPE = "image/*";

	public static final String ACCOUNT_REMOVED = "account_removed";
	/**
	 * 聊天室item
	 */
	public static final String CHAT_ROOM = "item_chatroom";
	/**
	 * 群组item
	 */
	public static final String GROUP_USERNAME = "item_groups";
	/**
	 * 新朋友item
	 */
	public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
	/**
	 * 聊天机器人item
	 */
	public static final String CHAT_ROBOT = "item_robots";

	/**
	 * 机器人的消息类型
	 */
	public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";
	/**
	 * 语音通话的key
	 */
	public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
	/**
	 * 视频通话的key
	 */
	public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";

	/**
	 * Tags that identify which selection dialog produced a choice.
	 */
	public static final String DIALOG_KEY_SEX = "select_sex_item";
	public static final String DIALOG_KEY_AGE = "select_age_item";
	public static final String DIALOG_KEY_LOCATION = "select_loaction_item";
	public static final String DIALOG_KEY_FAVOR = "select_favor_item";

	//Broadcast
	public static final String BROADCAST_MSG_LOGOUT_SUCCEED = "com.tooopen.weplay.logout";
	/**
	 * Broadcast action strings; a receiver only gets the intent if its filter uses exactly the
	 * same string.
	 */
	public static final String BROADCAST_MSG_LOGIN_SUCCEED = "com.tooopen.weplay.login";
	public static final String BROADCAST_MSG_MODIfY_AVATAR_SUCCEED = "com.tooopen.weplay.modify.avatar";
	public static final String BROADCAST_MSG_BAIDU_LOC = "com.tooopen.weplay.baidu.loc";
}
