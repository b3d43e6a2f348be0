/*
 * Settings screen that shows the business id, department name and operator. From here the user can
 * change the password or sign out. onFindViews binds the views and registers the clicks.
 * onInitViews fills them from the application's preferences and its department object. Exit opens
 * the login screen, finishes this one and clears the application's activity list.
 */
package com.telvefen.manager.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.data.Department;

/**
 * 个人信息页面
 *
 */
public class UserActivity extends BaseActivity{

	private TextView mBizNameTv;
	
	private TextView mDepartTv;
	
	private TextView mOPeratorTv;
	
	private TextView mModifyPwdTv;
	
	private Button mExitBtn;
	
	
	
	@Override
	protected void onInit() {

		super.onInit();
		setContentView(R.layout.activity_user);

		// onFindViews also calls setTitle, so the title shown is whichever call runs last.
		String user = GlobalApplication.getInstance().PREF_MANAGER.getString("username", "");
		setTitle(user);
	}

	@Override
	protected void onFindViews() {
		super.onFindViews();
		
		mBizNameTv = (TextView)findViewById(R.id.bizName);
		mDepartTv = (TextView)findViewById(R.id.depart);
		mOPeratorTv = (TextView)findViewById(R.id.operator);
		// The operator view gets this listener, but onClick has no case for its id, so a tap does
		// nothing.
		mOPeratorTv.setOnClickListener(this);
		mModifyPwdTv = (TextView)findViewById(R.id.modify_pwd);
		mModifyPwdTv.setOnClickListener(this);
		mExitBtn = (Button)findViewById(R.id.exit);
		mExitBtn.setOnClickListener(this);
		
		setTitle("设置");
	}

	@Override
	protected void onInitViews() {
		super.onInitViews();
		
		String user = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
		String operator = GlobalApplication.getInstance().PREF_MANAGER.getString("operator", "");
		Department depart = GlobalApplication.getInstance().department;
		
		// The business field shows the stored userid, not a display name.
		mBizNameTv.setText(user);
		// Reads the department object straight from the application instance.
		mDepartTv.setText(depart.getDPTName());
		mOPeratorTv.setText(operator);
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch(v.getId()){
		case R.id.modify_pwd:
			launch(this, ModifyPwdActivity.class, null);
			break;		
		   
		   case R.id.exit:
			    // Login is started before this screen finishes and before the application's
			    // activity list is cleared.
			    launch(this, LoginActivity.class, null);
			    finish();
			    mApplication.clearActivityList();
			   break;
		}
	}
	
	
	
}
