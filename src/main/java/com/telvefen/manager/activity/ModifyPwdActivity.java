/*
 * Lets the signed-in user change a password: onFindViews binds three password fields and the
 * submit button, and a click checks the input locally before posting the old and new passwords to
 * the server. The user id and operator sent with the request are read from the application's
 * shared preference manager.
 */
package com.telvefen.manager.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.network.Callback;
import com.telvefen.manager.network.Rest;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPwdActivity extends BaseActivity{

	protected Button mChangePwdBtn;
	
	protected EditText mOldPwdEt;
	protected EditText mNewPwdEt;
	protected EditText mNewPwdEt2;
	
	
	@Override
	protected void onInit() {
		super.onInit();
		setContentView(R.layout.activity_modify_pwd);
		setTitle("修改密码");
	}

	@Override
	protected void onFindViews() {
		super.onFindViews();
		
		mChangePwdBtn = (Button)findViewById(R.id.modify_pwd);
		mChangePwdBtn.setOnClickListener(this);
		mOldPwdEt = (EditText)findViewById(R.id.old_pwd);
		
		mNewPwdEt = (EditText)findViewById(R.id.new_pwd);
		
		mNewPwdEt2 = (EditText)findViewById(R.id.new_pwd2);
	}

	@Override
	protected void onInitViews() {
		super.onInitViews();
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch(v.getId()){
		
		case R.id.modify_pwd:
			
			String oldPwd = mOldPwdEt.getText().toString();
			String newPwd = mNewPwdEt.getText().toString();
			String newPWd2 = mNewPwdEt2.getText().toString();
			
			// Any blank field stops the request before any network call; TextUtils.isEmpty treats
			// null and "" alike.
			if(TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(newPWd2)){
				toast("请输入密码");
				return;
			}
			
			// The two new entries must match exactly, case and spaces included; nothing compares
			// the new password with the old one.
			if(!newPwd.equals(newPWd2)){
				toast("请输入一致的新密码");
				return;
			}
			
			// The empty defaults mean a missing preference still sends the request, with blank
			// "bid" or "op" values.
			String user = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
			
			String operator = GlobalApplication.getInstance().PREF_MANAGER.getString("operator", "");
			
			Rest rest = new Rest("EditPWDForBizNew.ashx");
			rest.addParam("bid", user);
			rest.addParam("op", operator);
			rest.addParam("opwd", oldPwd);
			rest.addParam("npwd", newPwd);
			rest.post(new Callback() {
				
				@Override
				public void onSuccess(JSONObject obj, int state, String msg) {
					try {
						// Only the string "0" counts as success, and every other value is reported
						// as a wrong old password. A missing "result" key throws JSONException,
						// which is only printed, so the user sees no message.
						String resultFlag = obj.getString("result");
						if(resultFlag.equals("0")){
							alert("修改密码成功");
						}else{
							alert("修改密码失败， 原密码有误");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(JSONObject rawJsonObj, int state,	String msg) {
					// Failure and error both show the same generic toast, so the user cannot tell
					// a server rejection from a network error.
					toast("修改密码失败");
				}
				
				@Override
				public void onError() {
					toast("修改密码失败");
				}
			});
			break;
		
		  default:
			 break;
		}
	}
}
