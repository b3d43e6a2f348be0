/*
 * Shows an AlertDialog with a DatePicker preset by setDate and returns the chosen date as text
 * through utils.Callback. setDate must run before show, or the picker is given year, month and day
 * all 0.
 */
package com.telvefen.manager.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import com.telvefen.manager.R;
import com.telvefen.manager.utils.Callback;

import java.util.Locale;

/**
 * 日期选择, 回调 yyyy-MM-dd
 */
public class DateSelectorDialog {
	private Context mContext;
	private int mYear;
	private int mMonth;
	private int mDay;

	public DateSelectorDialog(Context context) {
		mContext = context;
	}

	/** @param date yyyy-MM-dd */
	public void setDate(String date) {
		// Expects three dash-separated numbers: fewer parts throw ArrayIndexOutOfBoundsException,
		// non-numeric ones NumberFormatException. The month is stored zero-based as DatePicker
		// wants, so 03 becomes mMonth 2.
		String[] parts = date.split("-");
		mYear = Integer.parseInt(parts[0]);
		mMonth = Integer.parseInt(parts[1]) - 1;
		mDay = Integer.parseInt(parts[2]);
	}

	public void show(final Callback callback) {
		View view = View.inflate(mContext, R.layout.dialog_date_selector, null);
		final DatePicker picker = (DatePicker) view.findViewById(R.id.date);
		picker.updateDate(mYear, mMonth, mDay);
		new AlertDialog.Builder(mContext).setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Adds back the one taken off in setDate and zero-pads, so picker month 0
						// and day 7 give -01-07; Locale.US keeps ASCII digits. Cancel calls
						// nothing.
						callback.call(String.format(Locale.US, "%04d-%02d-%02d", picker.getYear(),
								picker.getMonth() + 1, picker.getDayOfMonth()));
					}
				}).setNegativeButton("取消", null).show();
	}
}
