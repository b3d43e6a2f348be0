/*
 * Shows a paged list of score records fetched from the GetScoredLists endpoint for the stored user
 * and operator. onInit sets the layout, onFindViews wires the pull-to-refresh list to a
 * ScoreRecordListAdapter with this activity as page listener, and onInitViews builds the request
 * parameters and starts the first load. The lookups in onFindViews need the layout set in onInit
 * to be in place first.
 */
package com.telvefen.manager.activity.v2;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.adapter.ScoreRecordListAdapter;
import com.telvefen.manager.data.ScoreRecord;
import com.telvefen.manager.utils.DateUtil;
import com.telvefen.manager.widget.PullToRefreshListView;

import java.util.Date;
import java.util.HashMap;

public class ExchangeListActivity extends BaseActivity implements PullToRefreshListView.PageLoadListener{
	private PullToRefreshListView mPullListView;
	private ScoreRecordListAdapter mAdapter;
	
	@Override
	protected void onInit() {
		super.onInit();
		setContentView(R.layout.activity_v2_exchange_list);
	}
	
	@Override
	protected void onFindViews() {
		super.onFindViews();
		
		mPullListView = (PullToRefreshListView) findViewById(R.id.refresh_listview);
		// Each page asks for up to 50 rows.
		mPullListView.setPageSize(50);
		mAdapter = new ScoreRecordListAdapter(this);
		mPullListView.setAdapter(mAdapter);
		mPullListView.setPageLoadListener(this);
	}
	
	@Override
	protected void onInitViews() {
		super.onInitViews();
		
		// Both preference reads fall back to an empty string, so without stored values the "bid"
		// and "op" keys are still sent, just empty.
		String operator = GlobalApplication.getInstance().PREF_MANAGER.getString(
					"operator", "");
		String user = GlobalApplication.getInstance().PREF_MANAGER.getString(
				"userid", "");
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("bid", user);
		params.put("op", operator);
		// The range runs from a fixed start value to the current day, written with slashes rather
		// than the hyphens MyListActivity uses.
		params.put("st", "2015/01/02");
		params.put("et", DateUtil.format(new Date(), "yyyy/MM/dd"));
		
		// The endpoint, parameters and row class are registered before load(true) starts fetching.
		mPullListView.setUrlParams("GetScoredLists.ashx", params, ScoreRecord.class);
		mPullListView.load(true);
	}
	
	/**
	 * Both page callbacks are empty, so unlike the other list screens no summary labels are
	 * updated here.
	 */
	@Override
	public void onPageLoadStart(Object callbackData) {
	}

	@Override
	public void onPageLoadComplete(Object callbackData) {
	}
}
