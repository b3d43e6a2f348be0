/*
 * Overlay that inflates its own progress view, failure view and reload button into itself and
 * switches which ones are visible. It starts in the loading state; failedLoading shows the failure
 * view and button, startLoading goes back to loading, and callers attach their reload action
 * through getReloadButton.
 */
package com.telvefen.manager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.telvefen.manager.R;

/**
 * 加载中/加载失败的遮罩
 */
public class LoadingLayout extends FrameLayout {
	private View mProgressView;
	private View mFailedView;
	private View mReloadButton;

	/**
	 * Only this two-argument constructor exists, so the layout is meant to be inflated from XML.
	 */
	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.loading_layout, this, true);
		mProgressView = findViewById(R.id.loading_progress);
		mFailedView = findViewById(R.id.loading_failed);
		mReloadButton = findViewById(R.id.loading_reload);
		startLoading();
	}

	public View getReloadButton() {
		return mReloadButton;
	}

	public void startLoading() {
		mProgressView.setVisibility(View.VISIBLE);
		mFailedView.setVisibility(View.GONE);
		mReloadButton.setVisibility(View.GONE);
	}

	/**
	 * Only hides the progress view; the failure views keep their state, which after startLoading
	 * means hidden, so none of the layout's own views show.
	 */
	public void stopLoading() {
		mProgressView.setVisibility(View.GONE);
	}

	public void failedLoading() {
		mProgressView.setVisibility(View.GONE);
		mFailedView.setVisibility(View.VISIBLE);
		mReloadButton.setVisibility(View.VISIBLE);
	}
}
