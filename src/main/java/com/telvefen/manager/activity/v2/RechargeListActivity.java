/*
 * Shows a paged list of recharge records for the range passed in the "st" and "et" extras, fetched
 * from GetRecForRecharge. Rows are parsed as PayRecord objects and shown through a
 * RechargeRecordListAdapter. onInit reads the extras, onFindViews wires the list and the labels,
 * and onInitViews posts the user, operator and range. Each completed page fills three labels from
 * T1, T2 and T3 under the response's Node object.
 */
package com.telvefen.manager.activity.v2;

import android.widget.TextView;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.adapter.RechargeRecordListAdapter;
import com.telvefen.manager.data.PayRecord;
import com.telvefen.manager.widget.PullToRefreshListView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeListActivity extends BaseActivity implements PullToRefreshListView.PageLoadListener{
	private PullToRefreshListView mPullListView;
	private RechargeRecordListAdapter mAdapter;
	
	protected String et;
	protected String st;
	
	protected TextView mAllTv;
	protected TextView mC1Tv;
	protected TextView mC2Tv;
	protected TextView mC3Tv;
	
	@Override
	protected void onInit() {
		super.onInit();
		setContentView(R.layout.activity_v2_recharge_list);
		
		// Absent extras become null and are put into the request map as such.
		st = getIntent().getStringExtra("st");
		et = getIntent().getStringExtra("et");
	}
	
	@Override
	protected void onFindViews() {
		super.onFindViews();
		
		mPullListView = (PullToRefreshListView) findViewById(R.id.refresh_listview);
		// Each page asks for up to 50 rows.
		mPullListView.setPageSize(50);
		mAdapter = new RechargeRecordListAdapter(this);
		mPullListView.setAdapter(mAdapter);
		mPullListView.setPageLoadListener(this);
		
		mAllTv = (TextView) findViewById(R.id.all);
		mC1Tv = (TextView) findViewById(R.id.c1);
		mC2Tv = (TextView) findViewById(R.id.c2);
		mC3Tv = (TextView) findViewById(R.id.c3);
	}
	
	@Override
	protected void onInitViews() {
		super.onInitViews();
		
		String operator = GlobalApplication.getInstance().PREF_MANAGER.getString(
					"operator", "");
		String user = GlobalApplication.getInstance().PREF_MANAGER.getString(
				"userid", "");
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("bid", user);
		params.put("op", operator);
		params.put("st", st);
		params.put("et", et);
		
		mPullListView.setUrlParams("GetRecForRecharge.ashx", params, PayRecord.class);
		mPullListView.load(true);
	}
	
	@Override
	public void onPageLoadStart(Object callbackData) {
	}

	@Override
	public void onPageLoadComplete(Object callbackData) {
		// All three values are read before any label is set, so if Node or any of T1 to T3 is
		// missing, no label changes and the exception is only printed.
		JSONObject jsonObj = (JSONObject) callbackData;
		try {
			String t1 = jsonObj.getJSONObject("Node").getString("T1");
			String t2 = jsonObj.getJSONObject("Node").getString("T2");
			String t3 = jsonObj.getJSONObject("Node").getString("T3");
			mC1Tv.setText(t1);
			mC2Tv.setText(t2);
			mC3Tv.setText(t3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
