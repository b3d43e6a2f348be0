/*
 * Runs a member-card checkout screen. A card number that is typed to 11 characters, or scanned, is
 * looked up on the server, and the returned card details fill the info panel. The two entered
 * amounts are then priced with the card's discount rate and submitted as a consumption. mCardInfo
 * is the shared state: only a successful lookup sets it, the live total and pay() both read it,
 * and reset() clears it. So a lookup must come before pay(); without a loaded card, pay() only
 * shows a prompt.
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

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class CardMoneyFragment extends BaseFragment implements  AdapterView.OnItemClickListener,  View.OnClickListener, RadioGroup.OnCheckedChangeListener{

	/**
	 * Sent as the "ct" parameter of the payment request through cmType.
	 */
	protected static final int TYPE_CASH = 1;
	protected static final int TYPE_CARD = 2;
	
	private TextView mCardLevelView;
	private TextView mCardNameView;
	private TextView mCardBalanceView;
	
	private View mContentView;
	
	/**
	 * Card loaded by the last successful lookup (Flag 0); null means no card is selected.
	 */
	private CardInfo mCardInfo;
	
	private View mScanCardView;
	
	private EditText mCodeTv;
	
	private TextView mAllMoneyView;
	private TextView mAfterDiscountView;
	
	private EditText mDiscountView;
	private EditText mNoDiscountView;
	
	private Button mPayButton;
	private Button mResetButton;
	private View mInfosView;
	/**
	 * Read once in findViews() during onCreateView, so the view setup follows the value it holds
	 * at that moment.
	 */
	protected int cmType = TYPE_CARD;//缺省为充值卡


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContentView = inflater
				.inflate(R.layout.fragment_pay_card, container, false);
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
		mAfterDiscountView = (TextView) mContentView.findViewById(R.id.discountPrice);
		mAllMoneyView = (TextView) mContentView.findViewById(R.id.allPrice);
		
		mPayButton = (Button) mContentView.findViewById(R.id.pay);
		mPayButton.setOnClickListener(this);
		
		mResetButton = (Button) mContentView.findViewById(R.id.reset);
		mResetButton.setOnClickListener(this);
		
		
		mInfosView = mContentView.findViewById(R.id.infos);
		mCodeTv = (EditText) mContentView.findViewById(R.id.code);
		
		// Fires a lookup as soon as the field holds exactly 11 characters, so each edit that lands
		// on length 11 sends a new request.
		mCodeTv.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.toString().length() == 11){
					getCardInfo(s.toString(), false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// With top-up cards switched off and the card type selected, the code field is disabled
		// and the amount watchers are never attached, so the totals do not update live.
		if(!GlobalApplication.isReCardOpen && cmType ==TYPE_CARD){
			mCodeTv.setEnabled(false);
		}else{
			mDiscountView.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void afterTextChanged(Editable s) {
					onInputMoneyChanged();
				}
			});
			mNoDiscountView.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void afterTextChanged(Editable s) {
					onInputMoneyChanged();
				}
			});
		}
	}

	/**
	 * Recomputes both labels from the two fields; it does nothing until a card is loaded. Example:
	 * amount 100, rate 8.5, undiscounted 20 gives 100*8.5/10 = 85 and 85+20 = 105.
	 */
	protected void onInputMoneyChanged() {
		if(mCardInfo != null){
			try {
				double rate = mCardInfo.getDiscount();
				String discount = mDiscountView.getText().toString();
				// An empty discounted amount counts as 0, so typing only the undiscounted part
				// still shows a total.
				if("".equals(discount)){
					discount = "0";
				}
				double disPrice = Double.parseDouble(discount);//折扣前金额
				
				double noDisPrice = 0F;//不打折金额
				String noDiscount = mNoDiscountView.getText().toString();
				if(!TextUtils.isEmpty(noDiscount)){
					noDisPrice = Double.parseDouble(noDiscount);
				}
				// The rate is divided by 10, so a rate of 8.5 means paying 85% of the amount.
				double price = disPrice *rate/10 + noDisPrice;
				// The pattern drops trailing zeros and keeps at most two decimals, so 85.0 shows
				// as "85" and 12.345 as about "12.35".
				DecimalFormat format = new DecimalFormat("####.##");
				mAfterDiscountView.setText("折后金额： " + format.format(disPrice *rate/10));
				mAllMoneyView.setText("实收金额:  " + format.format(price));
			} catch (NumberFormatException e) {
				// 金额还未输完整(如只有小数点), 不计算
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

	}

	
	/**
	 * Asks the server for the card's holder, level, discount and balance. isScan is sent as "1" or
	 * "0" so the server can tell a scan from typed input.
	 */
	protected void getCardInfo(String cardNo, boolean isScan) {
		GlobalApplication instance = GlobalApplication.getInstance();
		String user = GlobalApplication.PREF_MANAGER.getString("userid", "");
		Department department = instance.department;
		Rest rest = new Rest("GetMberNickNameForAndroid.ashx");
		rest.addParam("bid",  user);
		rest.addParam("phone", cardNo);
		rest.addParam("isScaner",  isScan?"1":"0");
		rest.addParam("dpt",  department.getID());
		rest.addParam("t",   "2");
		rest.get(new Callback() {
			@Override
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				try {
					int Flag = rawJsonObj.getInt("Flag");
					String Desc = rawJsonObj.getString("Desc");
					// Flag 0 loads the card and swaps the code field for the info panel. Flag 2
					// shows the server's message. Flag 1 passes the returned phone on and clears
					// the code field. Any other flag changes nothing.
					if(Flag == 0){
						mCardInfo = JsonUtil.jsonStringToObject(rawJsonObj.toString(), CardInfo.class);
						mCardNameView.setText(mCardInfo.getMberNick());
						String level = mCardInfo.getLevelName() + "("+mCardInfo.getDiscount() +"折)";
						mCardLevelView.setText(level);
						mCardBalanceView.setText("金额" + mCardInfo.getAcBalance() +"元");
						mInfosView.setVisibility(View.VISIBLE);
						mCodeTv.setVisibility(View.GONE);
					}else if(Flag == 2){
						toast(Desc);
					}else if(Flag == 1){
						requireCardBiz(rawJsonObj.getString("Phone"));
						mCodeTv.setText("");
					}
				} catch (JSONException e) {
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
			}
		});
	}

	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

	/**
	 * Parses both amounts again at submit time instead of trusting the labels, and stops with a
	 * prompt when either one is malformed.
	 */
	protected void pay() {
		if(mCardInfo == null){
			toast("请先扫描会员卡");
		}else{
			String discount = mDiscountView.getText().toString();
			if(TextUtils.isEmpty(discount)) discount = "0";
			double disPrice;
			double noDisPrice = 0F;
			String noDiscount = mNoDiscountView.getText().toString();
			try {
				disPrice = Double.parseDouble(discount);
				if(!TextUtils.isEmpty(noDiscount)){
					noDisPrice = Double.parseDouble(noDiscount);
				}
			} catch (NumberFormatException e) {
				toast("请输入正确的金额");
				return;
			}
			
			// Uses the same formula as the live total. Example: 100 at rate 8.5 plus 20
			// undiscounted charges 105.
			double price = disPrice *mCardInfo.getDiscount()/10 + noDisPrice;
			// The undiscounted sum of both amounts is sent as "wm" without formatting, while the
			// charged amount "cm" goes through the two-decimal format.
			double wm = disPrice + noDisPrice;
			
			String user = GlobalApplication.PREF_MANAGER.getString("userid", "");
			String operator = GlobalApplication.PREF_MANAGER.getString("operator", "");
			
			DecimalFormat format = new DecimalFormat("####.##");
			Rest rest = new Rest("MberConsumeSubmit.ashx");
			rest.addParam("bid",  user);
			rest.addParam("phone", mCardInfo.getPhone());
			rest.addParam("cm",  format.format(price) + "");
			rest.addParam("op",  operator);
			rest.addParam("ct",   cmType+"");
			rest.addParam("wm",  wm +"");
			rest.post(new Callback() {
				@Override
				public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
					try {
						// Flag is compared as a string here, unlike the integer read in
						// getCardInfo(). Only "0" counts as success and clears the form.
						if(rawJsonObj.getString("Flag").equals("0"))	{
							alert("支付成功");
							reset();
						}else{
							alert("支付失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(JSONObject rawJsonObj, int state, String msg) {
					alert("支付失败");
				}
				@Override
				public void onError() {
					hideProgressDialog();
					alert("支付失败");
				}
			});
		}
	}

	/**
	 * Clearing the code field reaches length 0, so no lookup fires. The amount fields are cleared
	 * while mCardInfo is still set, so their watchers recompute the labels to 0 before the card is
	 * dropped.
	 */
	protected void reset() {
		mCodeTv.setText("");
		mInfosView.setVisibility(View.GONE);
		mCodeTv.setVisibility(View.VISIBLE);
		mDiscountView.setText("");
		mNoDiscountView.setText("");
		mCardInfo = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan:
			// Same condition as in findViews(): scanning is refused while top-up cards are off and
			// the card type is selected.
			if(!GlobalApplication.isReCardOpen && cmType==TYPE_CARD){
				toast("未开通充值卡功能");
			}else{
				Intent intent = new Intent();
				intent.setClass(getContext(), CaptureActivity.class);
				// The scanner is started from the parent fragment with request code 0, the code
				// that onActivityResult() checks.
				getParentFragment().startActivityForResult(intent, 0);
			}
			break;
		case R.id.reset:
			reset();
			break;
		case R.id.pay:
			pay();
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
		// A null data intent, such as a cancelled scan, is ignored. Otherwise the "result" extra
		// is looked up as a scanned card.
		if (requestCode == 0 && data != null) {
			String result = data.getStringExtra("result");
			getCardInfo(result, true);
		}
	}

}
