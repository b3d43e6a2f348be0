/*
 * Looks up a times-card member from an 11-character number typed into the code field or from a
 * scanned code, loads that member's service items into a grid, and submits a recharge for the
 * items the user has checked. A lookup result of Flag 0 stores mCardInfo and then calls
 * getRemainCount, which fills mVipServiceNodes and the grid. An "item.changed" broadcast rebuilds
 * the selected list from whichever nodes are checked. pay reads that selected list and mCardInfo,
 * while reset hides the member info and clears the entered text and both lists.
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
import com.telvefen.manager.adapter.VipServiceRechargeSelectedAdapter;
import com.telvefen.manager.data.CardInfo;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.data.VipService;
import com.telvefen.manager.network.Callback;
import com.telvefen.manager.network.Rest;
import com.telvefen.manager.utils.JsonUtil;
import com.zxing.activity.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onItemClick and onCheckedChanged are implemented with empty bodies, so only the scan, reset and
 * pay clicks do anything.
 */
public class RechargeCountFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	private View mInfosView;
	private View mContentView;
	private Button mPayButton;
	private Button mResetButton;
	private View mScanCardView;
	private TextView mCardNameView;
	private EditText mMoneyEt;
	/**
	 * Set only when a lookup returns Flag 0; pay refuses to submit while it is null.
	 */
	private CardInfo mCardInfo;
	private GridView mVipServiceGv;
	private VipServiceAdapter mVipServiceAdapter;
	private VipServiceRechargeSelectedAdapter mSelectedAdapter;
	/**
	 * Replaced by the parsed list on each getRemainCount response; the receiver reads the checked
	 * flags from whatever list is current.
	 */
	private List<VipService> mVipServiceNodes = new ArrayList<VipService>();
	private ListViewChangedReceiver mReceiver;
	private ListView mVipServiceSelectLv;
	private EditText mCodeTv;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_recharge_count,
				container, false);
		findViews();
		// If the view is inflated again, the earlier receiver is unregistered first, so this
		// fragment keeps one registration at a time.
		if (mReceiver != null) getActivity().unregisterReceiver(mReceiver);
		mReceiver = new ListViewChangedReceiver();
		IntentFilter filter = new IntentFilter();
		// Any broadcast with this action, from any sender, triggers a rebuild of the selected
		// list.
		filter.addAction("item.changed");
		getActivity().registerReceiver(mReceiver, filter);
		return mContentView;
	}

	@SuppressLint("NewApi")
	private void findViews() {
		mMoneyEt = (EditText) mContentView.findViewById(R.id.recharge);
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
				// an 11-character entry is treated as a complete card number
				if (s.toString().length() == 11) {
					getCardInfo(s.toString(), false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// With the times-card feature off, manual entry is disabled here and the scan click is
		// refused in onClick, so no lookup can start.
		if (!GlobalApplication.isTcCardOpen) {
			mCodeTv.setEnabled(false);
		}
	}

	/**
	 * Posts the card number together with the stored user id and department ID; isScan is sent as
	 * "1" or "0" so the server can tell a scan from a typed number.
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
		rest.addParam("t", "1");
		rest.post(new Callback() {
			@Override
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				try {
					int Flag = rawJsonObj.getInt("Flag");
					String Desc = rawJsonObj.getString("Desc");

					// Flag 0 fills mCardInfo before calling getRemainCount, because that call does
					// nothing while mCardInfo is null. Flag 2 shows the server's Desc, Flag 1
					// calls requireCardBiz with the returned phone, and any other Flag is ignored.
					if (Flag == 0) {
						String mberNick = rawJsonObj.getString("mberNick");
						String phone = rawJsonObj.getString("Phone");
						mCardInfo = new CardInfo();
						mCardInfo.setMberNick(mberNick);
						mCardInfo.setPhone(phone);
						mCardNameView.setText(mCardInfo.getMberNick());
						mInfosView.setVisibility(View.VISIBLE);
						mCodeTv.setVisibility(View.GONE);
						getRemainCount();
					} else if (Flag == 2) {
						toast(Desc);
					} else if (Flag == 1) {
						requireCardBiz(rawJsonObj.getString("Phone"));
						// Clearing the field fires the watcher with length 0, which does not start
						// a new lookup.
						mCodeTv.setText("");
					}
				} catch (JSONException e) {
					// A response missing Flag, Desc or the Flag 0 fields ends here and only prints
					// the stack trace; the user gets no message.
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

	/**
	 * Without a looked-up card this returns silently, so nothing is requested.
	 */
	protected void getRemainCount() {
		if (mCardInfo != null) {
			String user = GlobalApplication.getInstance().PREF_MANAGER
					.getString("userid", "");

			Rest rest = new Rest("GetTimesCardRemain.ashx");
			rest.addParam("bid", user);
			rest.addParam("phone", mCardInfo.getPhone());
			rest.addParam("t", "1");
			rest.get(new Callback() {
				@Override
				public void onSuccess(JSONObject rawJsonObj, int state,
						String msg) {
					Log.w("telvefen", rawJsonObj.toString());
					try {
						// The items are read from Nodes.List in the response, and a new adapter is
						// built on every response rather than the old one being refilled.
						mVipServiceNodes = JsonUtil.jsonArrayStringToList(
								rawJsonObj.getJSONObject("Nodes")
										.getJSONArray("List").toString(),
								VipService.class);
						mVipServiceAdapter = new VipServiceAdapter(
								getActivity());
						mVipServiceAdapter.setDataSet(mVipServiceNodes);
						mVipServiceGv.setAdapter(mVipServiceAdapter);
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

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long id) {
	}

	/**
	 * Returns the screen to the entry state. Clearing the code field does not start a lookup
	 * because the watcher only acts at length 11.
	 */
	protected void reset() {
		mInfosView.setVisibility(View.GONE);
		mCodeTv.setVisibility(View.VISIBLE);
		mCodeTv.setText("");
		mMoneyEt.setText("");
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
			if (!GlobalApplication.isTcCardOpen) {
				toast("未开通计次卡功能");
				break;
			}
			Intent intent = new Intent();
			intent.setClass(getContext(), CaptureActivity.class);
			// The activity is started through the parent fragment with request code 0, the code
			// that onActivityResult below checks for.
			getParentFragment().startActivityForResult(intent, 0);
			break;
		case R.id.reset:
			reset();
			break;
		case R.id.pay:
			pay();
			break;
		default:
			break;
		}
	}

	/**
	 * The checks run in order: a card must have been looked up, an amount must be entered, and at
	 * least one checked item must be in the selected list; the first one that fails shows its
	 * toast and stops.
	 */
	protected void pay() {
		if (mCardInfo == null) {
			toast("请先扫描会员卡");
		} else if (mMoneyEt.getText().toString().equals("")) {
			toast("请输入金额");
		} else if (mSelectedAdapter == null
				|| mSelectedAdapter.getDataSet() == null
				|| mSelectedAdapter.getDataSet().isEmpty()) {
			toast("请先选择充值项目");
		} else {
			// re：充值项目，
			// 格式为：（类型,代码,次数,有效期|项目格式的结尾需要附加|）。

			StringBuffer cm = new StringBuffer();
			List<VipService> nodes = mSelectedAdapter.getDataSet();
			// The string starts with "|" and each item appends its own trailing "|". For example,
			// one item with ID 7, count 4 and no end time gives "|3,7,4," then today's date, then
			// "|".
			cm.append("|");
			for (VipService node : nodes) {
				// The type starts at 1. It becomes 3 when the end time is null or empty, in which
				// case today's date is used as the end time. It becomes 2 when the count is 0, and
				// because that check comes last it overrides 3.
				int cardType = 1;
				String time = node.getEndedTime();
				if (time == null || time.equals("")) {
					Date dat = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd");
					time = dateFormat.format(dat);
					cardType = 3;
				}
				int count = node.getCount();

				if (count == 0) {
					cardType = 2;
				}
				cm.append(cardType).append(",").append(node.getID()).append(",")
						.append(count).append(",").append(time).append("|");
			}
			String user = GlobalApplication.getInstance().PREF_MANAGER
					.getString("userid", "");
			String operator = GlobalApplication.getInstance().PREF_MANAGER
					.getString("operator", "");

			Rest rest = new Rest("RechargedForTimesCard.ashx");
			rest.addParam("bid", user);
			rest.addParam("phone", mCardInfo.getPhone());
			rest.addParam("re", cm.toString());
			rest.addParam("op", operator);
			// The amount is sent exactly as typed; the only check is that it is not empty.
			rest.addParam("am", mMoneyEt.getText().toString());
			rest.post(new Callback() {
				@Override
				public void onSuccess(JSONObject rawJsonObj, int state,
						String msg) {
					try {
						// Flag is read as a string here; org.json turns a numeric 0 into "0", so
						// the comparison works either way.
						if (rawJsonObj.getString("Flag").equals("0")) {
							alert("充值成功");
							// After a successful recharge the form is reset for the next card.
							reset();
						} else {
							alert("充值失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(JSONObject rawJsonObj, int state,
						String msg) {
					alert("充值失败");
				}

				@Override
				public void onError() {
					alert("充值失败");
				}
			});
		}
	}

	private class ListViewChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Builds a fresh list of the nodes whose checked flag is set and attaches a new
			// adapter for it, so the selected list always matches the grid's current checks.
			List<VipService> Nodes = new ArrayList<VipService>();
			for (VipService item : mVipServiceNodes) {
				if (item.isChecked()) {
					Nodes.add(item);
				}
			}
			mSelectedAdapter = new VipServiceRechargeSelectedAdapter(
					getActivity());
			mSelectedAdapter.setDataSet(Nodes);
			mVipServiceSelectLv.setAdapter(mSelectedAdapter);
			mSelectedAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver that onCreateView registered on the activity.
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
		// A null intent, meaning no result came back, is ignored. Otherwise the scanned text from
		// the "result" extra is looked up with isScan set to true.
		if (requestCode == 0 && data != null) {
			String result = data.getStringExtra("result");
			getCardInfo(result, true);
		}
	}
}
