/*
 * Redeems a member's points. The operator types an 11-digit mobile number or scans a code, and
 * getCardInfo fetches the member. On success the number field gives way to a line showing the name
 * and available points. OK posts the phone, points and note to the exchange endpoint, and Cancel
 * closes the screen. The toolbar's submit view is relabelled to open ExchangeListActivity.
 */
package com.telvefen.manager.activity.v2;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.network.Callback;
import com.telvefen.manager.network.Rest;
import com.telvefen.manager.widget.ToolBar;
import com.zxing.activity.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends BaseActivity {

	protected EditText mMobileTv;
	protected EditText mScoreTv;
	protected EditText mDescTv;

	private TextView mCardNameView;
	private TextView mCardLevelView;
	private TextView mCardBalanceView;

	protected ImageView mScanIv;
	protected Button mCancelBtn;
	protected Button mOkBtn;

	protected ToolBar mToolBar;
	private View mInfosView;

	@Override
	protected void onInit() {
		super.onInit();

		setContentView(R.layout.activity_v2_exchange);
	}

	@Override
	protected void onFindViews() {
		super.onFindViews();

		mToolBar = (ToolBar) findViewById(R.id.actionbar);
		mToolBar.setTitle("积分兑换");
		// The submit view is reused as a records link; onClick routes its submit_action id to
		// ExchangeListActivity.
		mToolBar.getSumbitView().setText("记录");
		mToolBar.getSumbitView().setOnClickListener(this);

		mMobileTv = (EditText) findViewById(R.id.code);
		mScoreTv = (EditText) findViewById(R.id.score);
		mDescTv = (EditText) findViewById(R.id.desc);

		mCardNameView = (TextView) findViewById(R.id.bizName);
		mCardLevelView = (TextView) findViewById(R.id.level);
		mCardBalanceView = (TextView) findViewById(R.id.balance);

		mScanIv = (ImageView) findViewById(R.id.scan);
		mScanIv.setOnClickListener(this);
		mCancelBtn = (Button) findViewById(R.id.cancel);
		mOkBtn = (Button) findViewById(R.id.ok);

		mCancelBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);

		// Summary container, made visible only after a successful lookup.
		mInfosView = findViewById(R.id.infos);

		mMobileTv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// look up the member once a full 11-digit mobile number is entered
				if (s.toString().length() == 11) {
					getCardInfo(s.toString(), false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onInitViews() {
		super.onInitViews();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.scan:
			Intent intent = new Intent();
			intent.setClass(this, CaptureActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.ok:
			submit();
			break;
		case R.id.submit_action:
			launch(this, ExchangeListActivity.class, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing is checked before posting, so an empty phone or score is sent as an empty string.
	 * Flag 0 shows a success toast but keeps the screen open, unlike adding a member.
	 */
	protected void submit() {
		String mobile = mMobileTv.getText().toString();
		String score = mScoreTv.getText().toString();
		String desc = mDescTv.getText().toString();

		final String operator = GlobalApplication.getInstance().PREF_MANAGER.getString("operator", "");
		String user = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");

		Department department = GlobalApplication.getInstance().department;
		final Rest rest = new Rest("ExchangeScore.ashx");
		rest.addParam("bid", user);
		rest.addParam("op", operator);
		rest.addParam("phone", mobile);
		rest.addParam("score", score);
		rest.addParam("memo", desc);
		GlobalApplication.getInstance().department = department;

		showProgressDialog();
		rest.post(new Callback() {
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				try {
					int flag = rawJsonObj.getInt("Flag");
					if (flag == 0) {
						toast("兑换成功");
					} else {
						toast("兑换失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hideProgressDialog();
			};

			public void onFailure(JSONObject rawJsonObj, int state, String msg) {
				toast(msg);
				hideProgressDialog();
			};

			@Override
			public void onError() {
				hideProgressDialog();
			}
		});
	}

	/**
	 * Same lookup request as on the add-member screen. Here Flag 0 fills the name-and-points line,
	 * for example "Li, 可用积分120分" for a name Li with Score 120, and swaps the mobile field for the
	 * summary. Flag 1 is handed to requireCardBiz.
	 */
	protected void getCardInfo(String result, boolean isScan) {
		String user = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
		Department department = GlobalApplication.getInstance().department;
		final Rest rest = new Rest("GetMberNickNameForScore.ashx");
		rest.addParam("bid", user);
		rest.addParam("phone", result);
		rest.addParam("isScaner", isScan ? "1" : "0");
		GlobalApplication.getInstance().department = department;
		rest.post(new Callback() {
			@Override
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				try {
					int flag = rawJsonObj.getInt("Flag");
					if (flag == 0) {
						String mberNick = rawJsonObj.getString("mberNick");
						String score = rawJsonObj.getString("Score");
						String Phone = rawJsonObj.getString("Phone");
						String memo = rawJsonObj.getString("memo");
						String Sex = rawJsonObj.getString("Sex");
						String Birthday = rawJsonObj.getString("Birthday");

						// Rewritten only when different, since setText fires the watcher and would
						// otherwise start a repeat lookup.
						if (!Phone.equals(mMobileTv.getText().toString())) mMobileTv.setText(Phone);
						mCardNameView.setText(mberNick + ", 可用积分" + score + "分");
						mDescTv.setText(memo);

						mInfosView.setVisibility(View.VISIBLE);
						mMobileTv.setVisibility(View.GONE);
					} else if (flag == 2) {
						if (rawJsonObj.has("Desc")) {
							toast(rawJsonObj.get("Desc").toString());
						} else {
							toast("获取信息失败");
						}
					} else if (flag == 1) {
						
						// Passes the server's phone on and then clears the input. An empty field
						// is not 11 characters long, so clearing it starts no new lookup.
						requireCardBiz(rawJsonObj.getString("Phone"));
						mMobileTv.setText("");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hideProgressDialog();
			}

			@Override
			public void onFailure(JSONObject rawJsonObj, int state, String msg) {
				toast(msg);
				hideProgressDialog();
			}

			@Override
			public void onError() {
				hideProgressDialog();
			}
		});
	}

	/**
	 * Only the scanner's request code 0 is handled here; its result extra goes to getCardInfo with
	 * isScan true.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0 && data != null) {
			String result = data.getStringExtra("result");

			getCardInfo(result, true);
		}
	}
}
