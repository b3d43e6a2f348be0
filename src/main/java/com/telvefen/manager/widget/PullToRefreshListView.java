/*
 * ListView that fetches rows page by page from an endpoint through Rest, turns each reply's Lists
 * array into objects of the given record class and appends them to its RefreshBaseAdapter, with a
 * footer showing progress and status text. setAdapter and setUrlParams must come before
 * load(true); afterwards onScroll calls load(false) when the footer comes into view and the last
 * page was full. mLoading keeps at most one request in flight, and mPageIndex only advances when a
 * page arrives.
 */
package com.telvefen.manager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvefen.manager.R;
import com.telvefen.manager.adapter.RefreshBaseAdapter;
import com.telvefen.manager.network.Callback;
import com.telvefen.manager.network.Rest;
import com.telvefen.manager.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 分页列表: 按页向后台取数据, 滚动到底部时加载下一页
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Start gets null; complete gets the raw reply JSON only after rows were added, so failures
	 * call neither complete method.
	 */
	public interface PageLoadListener {
		void onPageLoadStart(Object callbackData);

		void onPageLoadComplete(Object callbackData);
	}

	private RefreshBaseAdapter mAdapter;
	private PageLoadListener mListener;
	private View mFooterProgress;
	private TextView mFooterText;
	private String mEndpoint;
	private Map<String, String> mParams;
	private Class mRecordClass;
	/**
	 * A page with fewer rows than this is taken as the last one.
	 */
	private int mPageSize = 20;
	private int mPageIndex;
	private boolean mLoading;
	private boolean mHasMore;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footer = View.inflate(context, R.layout.include_progress_pull_refresh, null);
		mFooterProgress = footer.findViewById(R.id.pull_to_refresh_load_progress);
		mFooterText = (TextView) footer.findViewById(R.id.pull_to_refresh_loadmore_text);
		// Added in the constructor, before any setAdapter, which older Android versions require;
		// the footer cannot be selected.
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setPageSize(int pageSize) {
		mPageSize = pageSize;
	}

	/**
	 * Overloads ListView.setAdapter(ListAdapter) rather than overriding it, so only a call made
	 * with a RefreshBaseAdapter-typed argument stores mAdapter, which load needs.
	 */
	public void setAdapter(RefreshBaseAdapter adapter) {
		mAdapter = adapter;
		super.setAdapter(adapter);
	}

	public void setPageLoadListener(PageLoadListener listener) {
		mListener = listener;
	}

	public void setUrlParams(String endpoint, Map<String, String> params, Class recordClass) {
		mEndpoint = endpoint;
		mParams = params;
		mRecordClass = recordClass;
	}

	/** @param refresh true: 从第一页重新加载 */
	public void load(final boolean refresh) {
		// A call while a request is in flight is dropped, not queued, even a refresh.
		if (mLoading) {
			return;
		}
		mLoading = true;
		// Pages are 1-based: a refresh asks for page 1, otherwise the page after the last
		// received, e.g. mPageIndex 2 asks for page 3.
		final int page = refresh ? 1 : mPageIndex + 1;
		Rest rest = new Rest(mEndpoint);
		for (Map.Entry<String, String> param : mParams.entrySet()) {
			rest.addParam(param.getKey(), param.getValue());
		}
		// Added after the caller's params, so these values replace caller keys of the same name.
		rest.addParam("pageIndex", page);
		rest.addParam("pageSize", mPageSize);
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.setText("正在加载...");
		if (mListener != null) {
			mListener.onPageLoadStart(null);
		}
		// The reply is handled on the main thread, so adapter and footer are updated there.
		rest.post(new Callback() {
			@Override
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				try {
					// getJSONArray throws JSONException when Lists is missing; that is shown as a
					// failed load, and the list and mPageIndex stay unchanged.
					List rows = JsonUtil.jsonArrayStringToList(rawJsonObj.getJSONArray("Lists").toString(), mRecordClass);
					// Cleared only once the reply arrives, so old rows stay visible during a
					// refresh and are kept if it fails.
					if (refresh) {
						mAdapter.getDataSet().clear();
					}
					mAdapter.getDataSet().addAll(rows);
					mAdapter.notifyDataSetChanged();
					mPageIndex = page;
					// With page size 20, a page of 20 rows sets mHasMore and one of 7 clears it;
					// an exactly full last page costs one more request that returns zero rows.
					mHasMore = rows.size() >= mPageSize;
					finishLoading(mHasMore ? "加载更多" : "没有更多了");
					if (mListener != null) {
						mListener.onPageLoadComplete(rawJsonObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					finishLoading("加载失败");
				}
			}

			@Override
			public void onFailure(JSONObject rawJsonObj, int state, String msg) {
				// mHasMore keeps its value, so if it was true, reaching the end of the list again
				// retries the same page.
				finishLoading("加载失败");
			}

			@Override
			public void onError() {
				finishLoading("加载失败");
			}
		});
	}

	/**
	 * Every callback path ends here, clearing mLoading so a later load can start.
	 */
	private void finishLoading(String text) {
		mLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(text);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// onScroll fires on each scroll step and layout pass, so the mLoading check stops stacked
		// requests; totalItemCount includes the footer, so the condition holds once the footer is
		// visible.
		if (mHasMore && !mLoading && firstVisibleItem + visibleItemCount >= totalItemCount) {
			load(false);
		}
	}
}
