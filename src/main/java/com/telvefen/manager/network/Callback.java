/*
 * Rest's outcome: onSuccess for a 2xx reply, onFailure for any other status, onError when an I/O
 * failure occurred.
 */
package com.telvefen.manager.network;

import org.json.JSONObject;

/**
 * 网络请求回调, 在主线程调用
 */
public interface Callback {

	void onSuccess(JSONObject rawJsonObj, int state, String msg);

	void onFailure(JSONObject rawJsonObj, int state, String msg);

	void onError();
}
