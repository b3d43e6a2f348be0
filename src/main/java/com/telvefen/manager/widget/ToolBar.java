/*
 * Title bar that inflates the common toolbar layout into itself and lets screens set the title
 * text and reach the submit_action view to set its text or click listener.
 */
package com.telvefen.manager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvefen.manager.R;

/**
 * 标题栏: 返回、标题、右侧操作
 */
public class ToolBar extends LinearLayout {

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.common_toolbar, this, true);
	}

	/**
	 * Looks the view up on each call; the layout must hold a TextView with id title, or this
	 * throws.
	 */
	public void setTitle(String title) {
		((TextView) findViewById(R.id.title)).setText(title);
	}

	public TextView getSumbitView() {
		return (TextView) findViewById(R.id.submit_action);
	}
}
