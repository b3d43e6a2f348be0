/*
 * Base screen for the app's activities: onCreate locks portrait, drops the title bar, registers
 * the activity in GlobalApplication's shared mActivityList, then runs the onInit, onFindViews and
 * onInitViews hooks in that order for subclasses to fill. A subclass may call
 * shouldOverrieContentView before its own setContentView so its layout is nested inside a common
 * frame that also holds a LoadingLayout, whose reload button re-runs onInitViews. Dialog, toast
 * and alert helpers post to the UI thread, and activeCard sends a card activation request through
 * Rest and reports the result as a toast.
 */
package com.telvefen.manager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvefen.manager.network.Callback;
import com.telvefen.manager.network.Rest;
import com.telvefen.manager.widget.LoadingLayout;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BaseActivity extends FragmentActivity implements View.OnClickListener {
	/** ProgressDialog **/
	protected ProgressDialog mProgress;
	/**
	 * Holds the dialog from the latest showProgressDialog call; hideProgressDialog dismisses it
	 * and resets it to null, and onDestroy dismisses any one still showing.
	 */
	protected ProgressDialog mProgressDialog;

	public GlobalApplication mApplication;

	protected LoadingLayout mLoadingLayout;

	/**
	 * Set only by shouldOverrieContentView; while true, both setContentView overloads add content
	 * into mContentView instead of replacing the window content.
	 */
	protected boolean mShouldOverrieContentView;
	protected FrameLayout mContentView;

	/**
	 * 跳转
	 * 
	 * @param activity
	 * @param c
	 * @param bundle
	 */
	public void launch(Context activity, Class c, Bundle bundle) {
		Intent itnt = new Intent();
		itnt.setClass(activity, c);
		if (bundle != null) {
			itnt.putExtras(bundle);
		}
		// Starts from the passed context rather than this activity, so any Context can be the
		// origin; the bundle is attached only when non-null.
		activity.startActivity(itnt);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must come before any setContentView, which the hooks below may call, because window
		// features cannot be requested once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mApplication = (GlobalApplication) getApplication();
		// Paired with the removal in onDestroy, so the list tracks activities between their
		// onCreate and onDestroy.
		mApplication.mActivityList.add(this);

		onInit();
		onFindViews();
		onInitViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void shouldOverrieContentView() {
		// Runs while the flag is still false, so this call reaches super.setContentView and
		// installs the common frame; the flag is set only after mContentView is found, so later
		// calls nest into it.
		setContentView(R.layout.common_activity);
		mContentView = (FrameLayout) findViewById(R.id.frame);
		mShouldOverrieContentView = true;

		mLoadingLayout = (LoadingLayout) this.findViewById(R.id.loading_frame);
		mLoadingLayout.getReloadButton().setOnClickListener(this);
		mLoadingLayout.setBackgroundColor(Color.WHITE);
	}

	public LoadingLayout getLoadingLayout() {
		return mLoadingLayout;
	}

	protected void showLoadingView() {
		// The null check makes the three loading helpers do nothing unless
		// shouldOverrieContentView ran first.
		if (mLoadingLayout != null) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.startLoading();
		}
	}

	protected void hideLoadingView() {
		if (mLoadingLayout != null) {
			mLoadingLayout.setVisibility(View.GONE);
			mLoadingLayout.stopLoading();
		}
	}

	protected void showLoadingFailView() {
		if (mLoadingLayout != null) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.failedLoading();
		}
	}

	public void setContentView(int layoutResID) {
		if (mShouldOverrieContentView) {
			// Inflated with no parent, so the layout root's own layout params are not applied and
			// the frame's defaults are used; repeated calls stack more children in the frame.
			View view = View.inflate(this, layoutResID, null);
			mContentView.addView(view);
		} else {
			super.setContentView(layoutResID);
		}
	}

	public void setContentView(View view) {
		if (mShouldOverrieContentView) {
			mContentView.addView(view);
		} else {
			super.setContentView(view);
		}
	}

	public void showProgressDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					// Indeterminate and not cancelable, so the user cannot dismiss it; only
					// hideProgressDialog or onDestroy closes it.
					mProgressDialog = ProgressDialog.show(BaseActivity.this, title, message, true, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	public void showProgressDialog() {
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					mProgressDialog = ProgressDialog.show(BaseActivity.this, "", "请稍候..", true, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public void hideProgressDialog() {
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();

						// Cleared so a second hide call does nothing.
						mProgressDialog = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public void alert(final String message) {
		runOnUiThread(new Runnable() {

			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setTitle("提示");
				builder.setMessage(message);

				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

				builder.show();
			}
		});

	}

	protected void onInit() {

	}

	protected void onFindViews() {

	}

	/**
	 * 初始化视图
	 */
	protected void onInitViews() {

	}

	public void refresh() {
		onInitViews();
	}

	protected void setTitle(String title) {
		// Assumes the current layout has a TextView with id title; otherwise findViewById returns
		// null and setText throws.
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
	}

	public void toast(final String text) {
		runOnUiThread(new Runnable() {

			public void run() {
				Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Dismissed before the window is torn down so the dialog does not outlive its activity.
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		mApplication.mActivityList.remove(this);
		super.onDestroy();
	}

	public void onBack(View view) {
		this.finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// The LoadingLayout reload button reaches here through the listener set in
		// shouldOverrieContentView, retrying the subclass's view setup.
		case R.id.loading_reload:
			onInitViews();
			break;
		default:
			break;
		}
	}

	/**
	 * 弹窗:会员卡需要激活
	 * 
	 * @param phone
	 */
	protected void requireCardBiz(final String phone) {
		// Built and shown on the calling thread, unlike alert, so this must be called on the UI
		// thread.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BaseActivity.this);
		builder.setMessage("会员卡未激活。是否激活？");
		builder.setTitle("提示");
		builder.setPositiveButton("现在激活", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activeCard(phone);
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	protected void activeCard(String phone) {
		// 激活会员卡
		Rest rest = new Rest("ActiveCard.ashx");
		// The stored user id is sent as bid; an empty string is sent when none is stored.
		String bid = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
		rest.addParam("bid", bid);
		rest.addParam("phone", phone);
		rest.get(new Callback() {

			@Override
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				int flag;
				String Desc;
				try {
					flag = rawJsonObj.getInt("Flag");
					Desc = rawJsonObj.getString("Desc");
					// Both outcomes show the server's Desc text; only a missing Flag or Desc, a
					// failure response or an error falls back to the fixed failure toast.
					if (flag == 0) {
						toast(Desc);
					} else {
						toast(Desc);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					toast("激活失败");
				}
			}

			@Override
			public void onFailure(JSONObject rawJsonObj, int state, String msg) {
				toast("激活失败");
			}

			@Override
			public void onError() {
				toast("激活失败");
			}
		});
	}
}
