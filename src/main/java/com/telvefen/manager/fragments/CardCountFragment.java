/*
 * Lets an operator identify a times-card member and spend counts from that member's cards. The
 * member is found by typing an 11-character number or scanning a code; either way ends in
 * getCardInfo. A successful lookup stores mCardInfo, which getRemainCount needs before it will
 * fill the service grid with mVipServiceNodes. An "item.changed" broadcast rebuilds
 * mSelectedAdapter from the checked nodes. pay reads mSelectedAdapter and posts the consumption,
 * then resets the form on success.
 */
package com.telvefen.manager.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.adapter.VipServiceAdapter;
import com.telvefen.manager.adapter.VipServiceSelectedAdapter;
import com.telvefen.manager.data.CardInfo;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.data.VipService;
import com.telvefen.manager.data.VipServiceCard;
import com.telvefen.manager.network.Callback;
import com.telvefen.manager.network.Rest;
import com.telvefen.manager.utils.JsonUtil;
import com.zxing.activity.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardCountFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private View mScanCardView;
	private TextView mCardNameView;
	private Button mPayButton;
	private View mContentView;
	private GridView mVipServiceGv;
	private ListView mVipServiceSelectLv;
	/**
	 * Panel that becomes visible once a lookup succeeds; reset hides it again.
	 */
	private View mInfosView;
	/**
	 * Manual card-number field; it is hidden while a member is loaded and is disabled when the
	 * times-card feature flag is off.
	 */
	private EditText mCodeTv;
	private Button mResetButton;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_pay_count, container,
				false);
		findViews();

		// onCreateView can run more than once for one fragment instance, so any earlier receiver
		// is unregistered first and only one registration stays active.
		if (mReceiver != null) getActivity().unregisterReceiver(mReceiver);
		mReceiver = new ListViewChangedReceiver();
		IntentFilter filter = new IntentFilter();
		// Every broadcast with this action rebuilds the selected-services list from the checked
		// grid items.
		filter.addAction("item.changed");
		this.getActivity().registerReceiver(mReceiver, filter);

		return mContentView;
	}

	@SuppressLint("NewApi")
	private void findViews() {
		mScanCardView = mContentView.findViewById(R.id.scan);
		mScanCardView.setOnClickListener(this);
		mCardNameView = (TextView) mContentView.findViewById(R.id.bizName);
		mPayButton = (Button) mContentView.findViewById(R.id.pay);
		mPayButton.setOnClickListener(this);
		mResetButton = (Button) mContentView.findViewById(R.id.reset);
		mResetButton.setOnClickListener(this);
		mVipServiceGv = (GridView) mContentView.findViewById(R.id.vip_service);

		mVipServiceSelectLv = (ListView) mContentView
				.findViewById(R.id.vip_service_selected);

		mInfosView = mContentView.findViewById(R.id.infos);
		mCodeTv = (EditText) mContentView.findViewById(R.id.code);
		mCodeTv.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The lookup fires whenever the text is exactly 11 characters long, including
				// after deleting back down to 11. Any other length does nothing.
				if (s.toString().length() == 11)
					getCardInfo(s.toString(), false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// With the feature off, typing is blocked here and the scan button only shows a message,
		// so no lookup can start.
		if (!GlobalApplication.isTcCardOpen) {
			mCodeTv.setEnabled(false);
		}
	}

	/**
	 * Stays null until a lookup returns Flag 0. pay and getRemainCount both refuse to act without
	 * it.
	 */
	private CardInfo mCardInfo;
	/**
	 * Replaced as a whole by each non-empty remain-count response. The receiver reads the items'
	 * checked state from this list.
	 */
	private List<VipService> mVipServiceNodes = new ArrayList<VipService>();
	private VipServiceAdapter mVipServiceAdapter;

	/**
	 * Does nothing when no member is loaded. Otherwise it queries by the stored "userid" (empty if
	 * unset) and the member's phone. An empty list only shows a message and leaves the grid as it
	 * was.
	 */
	protected void getRemainCount() {
		if (mCardInfo != null) {
			String user = GlobalApplication.getInstance().PREF_MANAGER
					.getString("userid", "");
			Rest rest = new Rest("GetTimesCardRemain.ashx");
			rest.addParam("bid", user);
			rest.addParam("phone", mCardInfo.getPhone());
			rest.addParam("t", "2");
			rest.get(new Callback() {
				@Override
				public void onSuccess(JSONObject rawJsonObj, int state,
						String msg) {
					Log.w("telvefen", rawJsonObj.toString());
					try {
						// Expects an object "Nodes" holding the array "List". A missing key
						// throws, the exception is printed, and the grid is left unchanged with no
						// message.
						JSONArray array = rawJsonObj.getJSONObject("Nodes").getJSONArray("List");
						if (array.length() == 0) {
							toast("没有可消费项目");
						} else {
							mVipServiceNodes = JsonUtil.jsonArrayStringToList(
									array.toString(), VipService.class);
							mVipServiceAdapter = new VipServiceAdapter(
									getActivity());
							mVipServiceAdapter.setDataSet(mVipServiceNodes);
							mVipServiceGv.setAdapter(mVipServiceAdapter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(JSONObject rawJsonObj, int state,
						String msg) {
					toast("获取失败");
				}

				@Override
				public void onError() {

				}
			});
		}
	}

	/**
	 * The number is sent as "phone", and isScan becomes "1" or "0". Flag 0 loads the member, Flag
	 * 2 shows the server's Desc, and Flag 1 starts card registration for the returned phone. Any
	 * other Flag is ignored.
	 */
	protected void getCardInfo(String cardNo, boolean isScan) {
		String user = GlobalApplication.getInstance().PREF_MANAGER.getString(
				"userid", "");

		Department department = GlobalApplication.getInstance().department;
		Rest rest = new Rest("GetMberNickNameForTCardForAndroid.ashx");
		rest.addParam("bid", user);
		rest.addParam("phone", cardNo);
		rest.addParam("isScaner", isScan ? "1" : "0");
		rest.addParam("dpt", department.getID());
		rest.addParam("t", "2");
		rest.get(new Callback() {
			@Override
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				try {
					int Flag = rawJsonObj.getInt("Flag");
					String Desc = rawJsonObj.getString("Desc");
					if (Flag == 0) {
						// The whole response object is mapped onto CardInfo.
						mCardInfo = JsonUtil.jsonStringToObject(
								rawJsonObj.toString(), CardInfo.class);
						mCardNameView.setText(mCardInfo.getMberNick());
						mInfosView.setVisibility(View.VISIBLE);
						mCodeTv.setVisibility(View.GONE);
						// 获取消费项目
						getRemainCount();
					} else if (Flag == 2) {
						toast(Desc);
					} else if (Flag == 1) {// 未办卡
						requireCardBiz(rawJsonObj.getString("Phone"));
						// Clearing the field fires onTextChanged with length 0, so no second
						// lookup starts.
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
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

	}

	private VipServiceSelectedAdapter mSelectedAdapter;
	private ListViewChangedReceiver mReceiver;

	/**
	 * Returns the screen to entry mode and empties both the service grid data and the selected
	 * list. mCardInfo is left as it is.
	 */
	protected void reset() {
		mInfosView.setVisibility(View.GONE);
		mCodeTv.setVisibility(View.VISIBLE);
		mCodeTv.setText("");
		mVipServiceNodes.clear();
		if (mVipServiceAdapter != null) {
			mVipServiceAdapter.getDataSet().clear();
			mVipServiceAdapter.notifyDataSetChanged();
		}
		if (mSelectedAdapter != null) {
			mSelectedAdapter.getDataSet().clear();
			mSelectedAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan:
			if (GlobalApplication.isTcCardOpen) {
				Intent intent = new Intent();
				intent.setClass(getContext(), CaptureActivity.class);
				// Started through the parent fragment with request code 0. onActivityResult below
				// only acts on that code.
				getParentFragment().startActivityForResult(intent, 0);
			} else {
				toast("未开通计次卡功能");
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

	/**
	 * Builds the cm string from the selected services' cards as "|conID,count|" repeated. For
	 * example, cards 15 with count 2 and 16 with count 0 give "|15,2|".
	 */
	protected void pay() {
		if (mCardInfo == null) {
			toast("请先扫描会员卡");
		} else {
			if (mSelectedAdapter == null || mSelectedAdapter.getDataSet() == null
					|| mSelectedAdapter.getDataSet().isEmpty()) {
				toast("请先选择消费项目");
			} else {
				StringBuffer cm = new StringBuffer();
				List<VipService> nodes = mSelectedAdapter.getDataSet();
				cm.append("|");
				for (VipService node : nodes) {
					List<VipServiceCard> childNodes = node.getLists();
					for (VipServiceCard child : childNodes) {
						// Cards with a count of 0 are left out of cm and skip the expiry check.
						if (child.getCount() != 0) {
							if (child.getCardType() != 3) { // 类型 3 以外的卡都要检查有效期
								Date dat = new Date();
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyy-MM-dd");
								String today = dateFormat.format(dat);
								// yyyy-MM-dd strings sort in date order, so a result above zero
								// means today is past the end date. A card ending today still
								// passes. One expired card stops the whole payment before any
								// request is sent.
								if (today.compareTo(child.getEndedTime()) > 0) {
									toast("存在已过期会员卡，请检查！");
									return;
								}
							}
							cm.append(child.getConID() + ","
									+ child.getCount() + "|");
						}
					}
				}

				String user = GlobalApplication.getInstance().PREF_MANAGER
						.getString("userid", "");
				// The operator name comes from preferences and is empty if unset.
				String operator = GlobalApplication.getInstance().PREF_MANAGER
						.getString("operator", "");

				Rest rest = new Rest("ConsumedForTimesCard.ashx");
				rest.addParam("bid", user);
				rest.addParam("phone", mCardInfo.getPhone());
				rest.addParam("cm", cm.toString());
				rest.addParam("op", operator);
				rest.post(new Callback() {
					@Override
					public void onSuccess(JSONObject rawJsonObj, int state,
							String msg) {
						try {
							// Flag is compared as text, and org.json's getString also turns a
							// numeric 0 into "0".
							if (rawJsonObj.getString("Flag").equals("0")) {
								alert("支付成功");
								// A successful payment clears the selections and shows the entry
								// field again.
								reset();
							} else {
								alert("支付失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(JSONObject rawJsonObj, int state,
							String msg) {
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
	}

	/**
	 * Each broadcast creates a new adapter holding only the currently checked items. pay reads
	 * this adapter, so an unchecked item drops out of the next payment.
	 */
	private class ListViewChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			List<VipService> Nodes = new ArrayList<VipService>();
			for (VipService item : mVipServiceNodes) {
				if (item.isChecked()) {
					Nodes.add(item);
				}
			}
			mSelectedAdapter = new VipServiceSelectedAdapter(getActivity());
			mSelectedAdapter.setDataSet(Nodes);
			mVipServiceSelectLv.setAdapter(mSelectedAdapter);
			mSelectedAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration made in onCreateView.
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 0 is the scan request. A null intent, such as after backing out of the scanner, is
		// ignored. Otherwise the "result" extra is looked up as a scanned card number.
		if (requestCode == 0) {
			if (data != null) {
				String result = data.getStringExtra("result");
				getCardInfo(result, true);
			}
		}
	}
}
