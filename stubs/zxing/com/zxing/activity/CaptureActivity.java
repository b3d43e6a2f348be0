package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the zxing camera barcode scanner, a device this machine lacks: the code is typed
 * instead of scanned and handed back with RESULT_OK in extra "result", as the app's callers read it.
 */
public class CaptureActivity extends Activity implements View.OnClickListener {
	private EditText mCodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mCodeView = new EditText(this);
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(this);
		layout.addView(mCodeView);
		layout.addView(ok);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		data.putExtra("result", mCodeView.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
