/*
 * Lets the operator type or scan a code and opens the order detail screen for it, passing the
 * trimmed text as the "orderid" extra. A scan result that comes back on request code 0 fills the
 * code field. A "validate.ok" broadcast empties the field. The receiver for that broadcast is
 * registered with the host activity each time the view is created, replacing any earlier one. It
 * is unregistered in onDestroy.
 */
package com.telvefen.manager.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telvefen.manager.R;
import com.telvefen.manager.activity.OrderDetailActivityV2;
import com.zxing.activity.CaptureActivity;

/**
 * 订单验证: 输入或扫描验证码, 打开订单详情
 */
public class TabValidateFragment extends BaseFragment implements View.OnClickListener {

    private View mContentView;
    private EditText mCodeTv;
    private ValidateOkReceiver mReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_tab_validate, container, false);

        mCodeTv = (EditText) mContentView.findViewById(R.id.code);
        mContentView.findViewById(R.id.scan).setOnClickListener(this);
        mContentView.findViewById(R.id.ok).setOnClickListener(this);

        // Removes the receiver registered for an earlier view before creating a new one, so
        // recreating the view never leaves two receivers registered with the activity.
        if (mReceiver != null) getActivity().unregisterReceiver(mReceiver);
        mReceiver = new ValidateOkReceiver();
        getActivity().registerReceiver(mReceiver, new IntentFilter("validate.ok"));

        return mContentView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scan:
                Intent intent = new Intent();
                intent.setClass(getContext(), CaptureActivity.class);
                // Request code 0 is the one onActivityResult checks for before taking the scanned
                // text.
                startActivityForResult(intent, 0);
                break;
            case R.id.ok:
                String code = mCodeTv.getText().toString().trim();
                // Input that is empty or only whitespace trims to an empty string. It is refused
                // with a prompt and no detail screen opens.
                if (TextUtils.isEmpty(code)) {
                    toast("请输入验证码");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("orderid", code);
                    launch(getActivity(), OrderDetailActivityV2.class, bundle);
                }
                break;
        }
    }

    private class ValidateOkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Empties the field once a validation reports success, ready for the next code.
            mCodeTv.setText("");
        }
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code, and results without data, leave the field as it is.
        if (requestCode == 0 && data != null) {
            mCodeTv.setText(data.getStringExtra("result"));
        }
    }
}
