/*
 * Keeps a ListView's rows in a List of T and answers count, item and id from it, leaving getView
 * to subclasses. Callers either swap the list with setDataSet, which redraws, or edit getDataSet's
 * list in place and then call notifyDataSetChanged themselves.
 */
package com.telvefen.manager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类
 */
public abstract class RefreshBaseAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mData = new ArrayList<T>();
	protected LayoutInflater mInflater;

	public RefreshBaseAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public List<T> getDataSet() {
		return mData;
	}

	/**
	 * Keeps the given list itself rather than a copy; passing null makes getCount throw.
	 */
	public void setDataSet(List<T> data) {
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
