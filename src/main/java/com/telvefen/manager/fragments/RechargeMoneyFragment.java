/*
 * Lets an operator look up a member card, either by typing an 11-character phone number or by
 * scanning a code, and then submit a recharge of a discounted and a non-discounted amount.
 * getCardInfo stores the server's answer in mCardInfo and swaps the entry field for a panel with
 * the card's holder, level and balance. The running total and recharge both need mCardInfo, and
 * reset clears it. Scanning starts a capture activity through the parent fragment, whose
 * onActivityResult hands request code 0 back to this page. Whether the code field is enabled and
 * the amount fields update the total is fixed by GlobalApplication.isReCardOpen when the views are
 * created.
 */
package com.telvefen.manager.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.data.CardInfo;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.network.Callback;
import com.telvefen.manager.network.Rest;
import com.telvefen.manager.utils.JsonUtil;
import com.zxing.activity.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeMoneyFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private View mContentView;
    private View mScanCardView;

    private TextView mCardNameView;
    private TextView mCardLevelView;
    private TextView mCardBalanceView;

    private EditText mDiscountView;
    private EditText mNoDiscountView;
    private TextView mAllMoneyView;

    private Button mPayButton;
    private Button mResetButton;

    /**
     * Panel with the card details; it and mCodeTv are swapped so that only one of them is visible
     * at a time.
     */
    private View mInfosView;
    private EditText mCodeTv;

    /**
     * Card from the last successful lookup. It is null before any lookup and after reset, and
     * while it is null the total is not updated and recharge refuses to send.
     */
    private CardInfo mCardInfo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mContentView = inflater.inflate(R.layout.fragment_recharge_card, container, false);

        findViews();

        return mContentView;
    }

    @SuppressLint("NewApi")
    private void findViews() {
        mScanCardView = mContentView.findViewById(R.id.scan);
        mScanCardView.setOnClickListener(this);

        mCardNameView = (TextView) mContentView.findViewById(R.id.bizName);
        mCardLevelView = (TextView) mContentView.findViewById(R.id.level);
        mCardBalanceView = (TextView) mContentView.findViewById(R.id.balance);

        mDiscountView = (EditText) mContentView.findViewById(R.id.discount);
        mNoDiscountView = (EditText) mContentView.findViewById(R.id.nodiscount);
        mAllMoneyView = (TextView) mContentView.findViewById(R.id.allPrice);

        mPayButton = (Button) mContentView.findViewById(R.id.pay);
        mPayButton.setOnClickListener(this);

        mResetButton = (Button) mContentView.findViewById(R.id.reset);
        mResetButton.setOnClickListener(this);

        mInfosView = mContentView.findViewById(R.id.infos);
        mCodeTv = (EditText) mContentView.findViewById(R.id.code);

        // This watcher also fires on programmatic edits, such as setText("") in reset and after a
        // Flag 1 reply, but an empty text never reaches the 11-character check.
        mCodeTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // look the card up once a full 11-digit phone number has been entered
                if(s.toString().length() == 11){
                    getCardInfo(s.toString(),false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // With the recharge card feature off, the code field is disabled and the two amount
        // watchers are never attached, so the total label is never updated; onClick also blocks
        // scanning in that case.
        if(!GlobalApplication.isReCardOpen){
            mCodeTv.setEnabled(false);
        } else {
            mDiscountView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onInputMoneyChanged();
                }
            });

            mNoDiscountView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onInputMoneyChanged();
                }
            });
        }
    }

    /**
     * Adds the two amount fields, counting an empty field as 0. For example, "100" and "" show
     * 100.0, and "100" and "20.5" show 120.5. Input that is not a number, such as a lone ".",
     * throws and leaves the previous total on screen.
     */
    protected void onInputMoneyChanged() {

        if(mCardInfo != null){

            try {
                String dstr = mDiscountView.getText().toString();
                if(TextUtils.isEmpty(dstr)){
                    dstr = "0";
                }
                double disPrice = Double.parseDouble(dstr);
                double noDisPrice = 0;
                String ndstr = mNoDiscountView.getText().toString();
                if(!TextUtils.isEmpty(ndstr)){
                    noDisPrice = Double.parseDouble(ndstr);
                }

                double totalMoney = disPrice + noDisPrice;

                mAllMoneyView.setText("实充金额:  " + totalMoney);
            } catch (NumberFormatException e) {
                // 金额还未输完整(如只有小数点), 不计算
            }
        }
    }

    /**
     * Asks the server for the card using the merchant id stored under "userid", the typed or
     * scanned code, a scan flag sent as "1" or "0", the current department id and t=2. A Flag of 0
     * fills the card views, 2 shows the server's Desc text, 1 passes the returned Phone to
     * requireCardBiz, and any other Flag is ignored.
     */
    protected void getCardInfo(String code,boolean isScaner) {
        String bid = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
        Department dpt = GlobalApplication.getInstance().department;

        Rest req = new Rest("GetMberNickNameForAndroid.ashx");
        req.addParam("bid", bid);
        req.addParam("phone", code);
        req.addParam("isScaner", isScaner ? "1" : "0");
        req.addParam("dpt", dpt.getID());
        req.addParam("t", "2");

        req.get(new Callback() {
            @Override
            public void onSuccess(JSONObject rawJsonObj, int state, String msg) {

                try {
                    int Flag = rawJsonObj.getInt("Flag");
                    String Desc = rawJsonObj.getString("Desc");
                    if(Flag == 0){
                        // The whole top-level response object is mapped onto CardInfo, so the card
                        // fields are read from the same JSON that carries Flag and Desc.
                        mCardInfo = JsonUtil.jsonStringToObject(rawJsonObj.toString(), CardInfo.class);
                        mCardNameView.setText(mCardInfo.getMberNick());
                        // For example, level name "Gold" with discount 8 gives the label
                        // "Gold(8折)".
                        String userLevel = mCardInfo.getLevelName() + "(" +  mCardInfo.getDiscount() + "折)";
                        mCardLevelView.setText(userLevel);
                        mCardBalanceView.setText("金额" + mCardInfo.getAcBalance() + "元");

                        mInfosView.setVisibility(View.VISIBLE);
                        // Hiding the entry field stops further typed lookups until reset shows it
                        // again.
                        mCodeTv.setVisibility(View.GONE);
                    } else if (2 == Flag) {
                        toast(Desc);
                    } else if (1 == Flag) {
                        requireCardBiz(rawJsonObj.getString("Phone"));
                        // Clearing the field fires the watcher with length 0, so no second lookup
                        // starts.
                        mCodeTv.setText("");
                    }
                } catch (JSONException e) {
                    // A reply that lacks Flag or Desc is only logged, and the user sees no
                    // message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject rawJsonObj, int state, String msg) {
                toast("获取信息失败，请重新输入或扫描");
            }

            @Override
            public void onError() {
                toast("获取信息失败，请重新输入或扫描");
            }});
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
    }

    /**
     * Requires a looked-up card and a non-empty discounted amount; the non-discounted amount is
     * optional and defaults to 0. Both values are parsed before any request is sent, so a bad
     * number only shows a message. The values are sent as their double strings, so 100 is sent as
     * "100.0".
     */
    protected void recharge() {

        if(mCardInfo == null){
            toast("请先扫描会员卡");
        } else {
            String dstr = mDiscountView.getText().toString();

            if(TextUtils.isEmpty(dstr)){
                toast("请先输充值金额");
            } else {
                double disPrice;
                double noDisPrice = 0;

                String ndstr = mNoDiscountView.getText().toString();
                try {
                    disPrice = Double.parseDouble(dstr);
                    if(!TextUtils.isEmpty(ndstr)){
                        noDisPrice = Double.parseDouble(ndstr);
                    }
                } catch (NumberFormatException e) {
                    toast("请输入正确的金额");
                    return;
                }

                // The merchant id and operator name come from the same preferences store that
                // getCardInfo reads.
                String bid = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
                String op = GlobalApplication.getInstance().PREF_MANAGER.getString("operator", "");

                Rest req = new Rest("MberRechargeSubmitForApp.ashx");
                req.addParam("bid", bid);
                req.addParam("phone", mCardInfo.getPhone());
                req.addParam("cashed",  "" + disPrice);
                req.addParam("gived", "" + noDisPrice);
                req.addParam("op", op);

                req.post(new Callback() {
                    @Override
                    public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
                        try {
                            // Flag is read as a string here, whereas getCardInfo reads it with
                            // getInt.
                            if (rawJsonObj.getString("Flag").equals("0")) {
                                alert("充值成功");
                                // After a successful recharge the card and amounts are cleared, so
                                // the next recharge needs a new lookup.
                                reset();
                            } else {//失败
                                alert("充值失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject rawJsonObj, int state, String msg) {
                        alert("充值失败");
                    }

                    @Override
                    public void onError() {
                        hideProgressDialog();
                        alert("充值失败");
                    }
                });
            }
        }
    }

    /**
     * Restores the entry state. Clearing the amount fields runs onInputMoneyChanged while
     * mCardInfo is still set, so the total then reads 0.0 before the card is dropped. Clearing
     * mCodeTv does not start a lookup because the text length is 0.
     */
    protected void reset() {
        mInfosView.setVisibility(View.GONE);
        mCodeTv.setVisibility(View.VISIBLE);
        mDiscountView.setText("");
        mNoDiscountView.setText("");
        mCodeTv.setText("");
        mCardInfo = null;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.scan:
                if(GlobalApplication.isReCardOpen){
                    intent = new Intent();
                    intent.setClass(getContext(), CaptureActivity.class);
                    // The activity is started from the parent fragment so that the result reaches
                    // the parent's onActivityResult with request code 0, and the parent then
                    // forwards it to the visible child.
                    getParentFragment().startActivityForResult(intent, 0);
                } else {
                    toast("未开通充值卡功能");
                }
                break;
            case R.id.reset:
                reset();
                break;
            case R.id.pay:
                recharge();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scanned text is read from the "result" extra and looked up with the scan flag set.
        if(requestCode == 0 && data != null){
            String no = data.getStringExtra("result");
            getCardInfo(no, true);
        }
    }
}
