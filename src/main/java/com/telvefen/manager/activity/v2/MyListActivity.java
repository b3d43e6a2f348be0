/*
 * Shows a grid of fourteen report values for a date range held in two date fields, and links to
 * four detail lists for that same range. onFindViews finds the fields, buttons, grid cells and
 * item rows and makes this activity their click listener, then onInitViews runs query once. query
 * posts the user, operator and both field texts to GetMyReports and copies the reply into the
 * grid. onClick routes taps to today, changeDate, query or a detail launch, passing the current
 * field texts as "st" and "et". The two date fields are the state shared by picking, querying and
 * launching.
 */
package com.telvefen.manager.activity.v2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.network.Rest;
import com.telvefen.manager.utils.DateUtil;
import com.telvefen.manager.views.DateSelectorDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListActivity extends BaseActivity {

	/**
	 * Their text is sent unchanged as the "st" and "et" values, both to the report request and to
	 * the detail screens.
	 */
	protected TextView mStartTv;
	protected TextView mEndTv;
	protected String mStartDateDef = "2015-01-01";
	protected String mEndDateDef = "2017-01-01";
	protected Button mQueryBtn;
	protected Button mTodayBtn;
	/**
	 * Grid cells that query fills in order from the response keys todayRe1 through todayRe14.
	 */
	protected TextView mR0r0View;
	protected TextView mR0r1View;
	protected TextView mR0r2View;
	protected TextView mR0r3View;
	protected TextView mR1r0View;
	protected TextView mR1r1View;
	protected TextView mR1r2View;
	protected TextView mR2r0View;
	protected TextView mR2r1View;
	protected TextView mR2r2View;
	protected TextView mR2r3View;
	protected TextView mR3r0View;
	protected TextView mR3r1View;
	protected TextView mR4r0View;
	/**
	 * Tappable rows, each opening one detail list.
	 */
	private View mItem1;
	private View mItem2;
	private View mItem3;
	private View mItem4;
	
	@Override
	protected void onInit() {
		super.onInit();
		setContentView(R.layout.activity_v2_my_report);
	}

	@Override
	protected void onFindViews() {
		super.onFindViews();

		mStartTv = (TextView) findViewById(R.id.start);
		mEndTv = (TextView) findViewById(R.id.end);
		mStartTv.setText(mStartDateDef);
		mEndTv.setText(mEndDateDef);
		
		// Today's date replaces the defaults set just above, so the first query covers a single
		// day with start and end equal.
		String day = DateUtil.format(new Date(), "yyyy-MM-dd");
		mStartTv.setText(day);
		mEndTv.setText(day);

		// The activity handles these clicks in onClick, so every id registered here needs a
		// matching case there.
		mStartTv.setOnClickListener(this);
		mEndTv.setOnClickListener(this);

		mQueryBtn = (Button) findViewById(R.id.query);
		mQueryBtn.setOnClickListener(this);

		mTodayBtn = (Button) findViewById(R.id.today);
		mTodayBtn.setOnClickListener(this);
		
		mR0r0View = (TextView)findViewById(R.id.r0r0);
		mR0r1View = (TextView)findViewById(R.id.r0r1);
		mR0r2View = (TextView)findViewById(R.id.r0r2);
		mR0r3View = (TextView)findViewById(R.id.r0r3);
		mR1r0View = (TextView)findViewById(R.id.r1r0);
		mR1r1View = (TextView)findViewById(R.id.r1r1);
		mR1r2View = (TextView)findViewById(R.id.r1r2);
		mR2r0View = (TextView)findViewById(R.id.r2r0);
		mR2r1View = (TextView)findViewById(R.id.r2r1);
		mR2r2View = (TextView)findViewById(R.id.r2r2);
		mR2r3View = (TextView)findViewById(R.id.r2r3);
		mR3r0View = (TextView)findViewById(R.id.r3r0);
		mR3r1View = (TextView)findViewById(R.id.r3r1);
		mR4r0View = (TextView)findViewById(R.id.r4r0);
		
		mItem1 = findViewById(R.id.item1);
		mItem2 = findViewById(R.id.item2);
		mItem3 = findViewById(R.id.item3);
		mItem4 = findViewById(R.id.item4);
		
		mItem1.setOnClickListener(this);
		mItem2.setOnClickListener(this);
		mItem3.setOnClickListener(this);
		mItem4.setOnClickListener(this);
	}

	@Override
	protected void onInitViews() {
		super.onInitViews();
		// Runs the first query once the views exist, so the grid opens filled for the current day.
		query();
	}

	/**
	 * Resets both fields to the current day and re-queries, so the grid and any later detail
	 * launch use that one-day range.
	 */
	protected void today() {
		String day = DateUtil.format(new Date(), "yyyy-MM-dd");
		mStartTv.setText(day);
		mEndTv.setText(day);
		query();
	}

	/**
	 * Reads the user id and operator from preferences (empty when absent) and the field texts at
	 * call time, then posts them behind a progress dialog.
	 */
	protected void query() {
		String operator = GlobalApplication.getInstance().PREF_MANAGER.getString(
					"operator", "");
		String user = GlobalApplication.getInstance().PREF_MANAGER.getString(
				"userid", "");
		Department department = GlobalApplication.getInstance().department;
		
		Rest rest = new Rest("GetMyReports.ashx");
		rest.addParam("bid", user);
		rest.addParam("op", operator);
		rest.addParam("st", mStartTv.getText().toString());
		rest.addParam("et", mEndTv.getText().toString());
		
		GlobalApplication.getInstance().department = department;

		// Shown before posting; onSuccess, onFailure and onError each hide it, so it is dismissed
		// whichever way the request ends.
		showProgressDialog();
		
		rest.post(new com.telvefen.manager.network.Callback() {
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				// If a key is missing, getString throws and the cells after it keep their old text
				// while earlier ones already show new values; the dialog is still hidden because
				// that call sits after the catch.
				try {
					mR0r0View.setText(rawJsonObj.getString("todayRe1"));
					mR0r1View.setText(rawJsonObj.getString("todayRe2"));
					mR0r2View.setText(rawJsonObj.getString("todayRe3"));
					mR0r3View.setText(rawJsonObj.getString("todayRe4"));
					mR1r0View.setText(rawJsonObj.getString("todayRe5"));
					mR1r1View.setText(rawJsonObj.getString("todayRe6"));
					mR1r2View.setText(rawJsonObj.getString("todayRe7"));
					mR2r0View.setText(rawJsonObj.getString("todayRe8"));
					mR2r1View.setText(rawJsonObj.getString("todayRe9"));
					mR2r2View.setText(rawJsonObj.getString("todayRe10"));
					mR2r3View.setText(rawJsonObj.getString("todayRe11"));
					mR3r0View.setText(rawJsonObj.getString("todayRe12"));
					mR3r1View.setText(rawJsonObj.getString("todayRe13"));
					mR4r0View.setText(rawJsonObj.getString("todayRe14"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hideProgressDialog();
			}

			@Override
			public void onFailure(JSONObject rawJsonObj, int state, String msg) {
				// The server's message is shown and the grid is left as it was.
				toast(msg);
				hideProgressDialog();
			}

			@Override
			public void onError() {
				// No message here; only the dialog is dismissed.
				hideProgressDialog();
			}
		});
	}

	/**
	 * Dispatches taps by view id. The bundle is filled from the fields' current text before the
	 * switch, so a detail screen gets exactly the range on display, whether or not a query has run
	 * with it.
	 */
	public void onClick(View view) {
		super.onClick(view);
		Bundle bundle = new Bundle();
		String st = mStartTv.getText().toString();
		String et = mEndTv.getText().toString();
		bundle.putString("st", st);
		bundle.putString("et", et);
		switch (view.getId()) {
		case R.id.today:
			this.today();
			break;
		case R.id.start:
			changeDate(mStartTv);
			break;
		case R.id.end:
			changeDate(mEndTv);
			break;
		case R.id.query:
			this.query();
			break;
		case R.id.item1:
			launch(this, RechargeListActivity.class, bundle);
			break;
		case R.id.item2:
			launch(this, PayListActivity.class, bundle);
			break;
		case R.id.item3:
			launch(this, OrderValidateListActivity.class, bundle);
			break;
		case R.id.item4:
			launch(this, UserAddListActivity.class, bundle);
			break;
		}
	}

	/**
	 * Opens a date picker seeded with the field's current text and writes the chosen value back
	 * into that field; it does not re-query, so the grid changes only after query or today.
	 */
	protected void changeDate(final TextView timeTv) {

		com.telvefen.manager.utils.Callback callback = new com.telvefen.manager.utils.Callback() {
			public void call(Object result) {
				// The result is written via toString, so whatever form the picker returns is what
				// is later sent as "st" or "et".
				timeTv.setText(result.toString());
			}
		};

		String date = timeTv.getText().toString();
		// An empty field falls back to today in yyyy-MM-dd, so the picker always receives a date
		// string.
		if (date == null || TextUtils.isEmpty(date)) {
			Date dat = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			date = dateFormat.format(dat);
		}

		DateSelectorDialog dateDialog = new DateSelectorDialog(this);
		dateDialog.setDate(date);
		dateDialog.show(callback);
	} 
}
