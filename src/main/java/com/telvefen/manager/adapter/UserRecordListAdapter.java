/*
 * Turns each UserRecord into a four-column report row of phone, two generic fields and a two-line
 * date/time cell, reusing recycled rows through a Holder stored in the view tag.
 */
package com.telvefen.manager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvefen.manager.R;
import com.telvefen.manager.data.UserRecord;

public class UserRecordListAdapter extends RefreshBaseAdapter<UserRecord> {

	public UserRecordListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserRecord record = mData.get(position);
		Holder holder;
		// The first use of a row inflates it and caches its four text views; later uses only fetch
		// the cached Holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_report_c4_item, parent, false);
			holder = new Holder();
			holder.c1Tv = (TextView) convertView.findViewById(R.id.c1);
			holder.c2Tv = (TextView) convertView.findViewById(R.id.c2);
			holder.c3Tv = (TextView) convertView.findViewById(R.id.c3);
			holder.c4Tv = (TextView) convertView.findViewById(R.id.c4);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.c1Tv.setText(record.getmPhone());
		holder.c2Tv.setText(record.getC1());
		holder.c3Tv.setText(record.getC2());
		// The newline stacks the date above the time in the last column.
		holder.c4Tv.setText(record.getmDate() + "\n" + record.getmTime());
		return convertView;
	}

	class Holder {
		TextView c1Tv;
		TextView c2Tv;
		TextView c3Tv;
		TextView c4Tv;
	}
}
