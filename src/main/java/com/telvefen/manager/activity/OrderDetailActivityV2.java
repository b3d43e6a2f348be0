/*
 * Shows one order and lets staff confirm it. onInit takes the order id from the "orderid" intent
 * extra. onFindViews binds the header views and attaches a RecommandGoodsApapter to the goods
 * list. onInitViews then calls getOrderDetail, which fills the header and rebuilds the adapter's
 * item list from the server reply. Tapping validate posts the order id with the stored operator
 * and the application's current department. On success it broadcasts "validate.ok" and closes the
 * screen, and cancel simply closes it.
 */
package com.telvefen.manager.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.adapter.RecommandGoodsApapter;
import com.telvefen.manager.adapter.RefreshBaseAdapter;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.data.ProductBean;
import com.telvefen.manager.network.Callback;
import com.telvefen.manager.network.Rest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 *
 */
@SuppressWarnings("deprecation")
public class OrderDetailActivityV2 extends BaseActivity  implements OnClickListener {

	/**
	 * getOrderDetail casts this adapter's data set to List<ProductBean> and refills it in place,
	 * so the adapter must hold product beans.
	 */
	protected RefreshBaseAdapter mAdapter;
	
	protected TextView mShopNameTv;
	
	protected TextView mOrderIdTv;
	
	protected TextView mOrderTimeTv;
	
	protected TextView mStatusTv;
	
	protected TextView mPriceTv;
	
	protected TextView mPropriceTv;
	
	protected TextView mMessageTv;
	
	protected TextView mCancelBtn;
	
	protected TextView mValidateBtn;

	protected String mOrderId;
	
	/**
	 * Filled from the BizID field of the detail reply.
	 */
	protected String mBizId;
	
	protected ListView mGoodsList;

	
	@Override
	protected void onInit() {
		super.onInit();
		setContentView(R.layout.activity_order_detail_v2);
		mOrderId = getIntent().getStringExtra("orderid");
		
		setTitle("订单详情");
	}

	@Override
	protected void onFindViews() {
		super.onFindViews();
		
		   mShopNameTv = (TextView)findViewById(R.id.title_tv);
		   mOrderIdTv = (TextView)findViewById(R.id.number_tv);
		   mOrderTimeTv = (TextView)findViewById(R.id.time_tv);
		   mStatusTv = (TextView)findViewById(R.id.status_tv);
		   mPriceTv = (TextView)findViewById(R.id.price_tv);
		   mPropriceTv = (TextView)findViewById(R.id.proprice_tv);
		   // Adds the strike-through flag so the original price appears crossed out next to the
		   // paid total.
		   mPropriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		   mMessageTv = (TextView)findViewById(R.id.message);
		   // The shop name is given this listener, but onClick has no case for its id, so tapping
		   // it does nothing.
		   mShopNameTv.setOnClickListener(this);
		   
		   mCancelBtn = (TextView)findViewById(R.id.cancel);
		   mCancelBtn.setOnClickListener(this);
		   mValidateBtn = (TextView)findViewById(R.id.validate);
		   mValidateBtn.setOnClickListener(this);
		   
		   mGoodsList = (ListView)findViewById(R.id.goods_list);
		   mAdapter = new RecommandGoodsApapter(this, true);
		   mGoodsList.setAdapter(mAdapter);
	}

	@Override
	protected void onInitViews() {
		super.onInitViews();
		
		 // The request is asynchronous, so the views stay empty until the success callback fills
		 // them.
		 getOrderDetail();
	}
	
	
	
	
	
	
	protected void getOrderDetail(){

		
		
		Rest rest = new Rest("GetOrderDetail.ashx");
		rest.addParam("id", mOrderId);
		
		rest.post(new Callback() {
			
			@Override
			public void onSuccess(JSONObject obj, int state, String msg) {
				Log.w("telvefen", obj.toString());
				try {
					  // Each key is read with getString or getInt, which throw when a key is
					  // absent, so one missing field skips to the catch and leaves all later views
					  // and the item list unchanged.
					  String Desc = obj.getString("Desc");
					  String shopName = obj.getString("comABB");
					  mBizId = obj.getString("BizID");
					  String OrderID = obj.getString("orderID");
					  String ordertime = obj.getString("orderTime");
					  String conTime = obj.getString("conTime");
					  String oTotal = obj.getString("oTotal");
					  String Total = obj.getString("Total");
					  String verifyCode = obj.getString("verifyCode");
					  String message = obj.getString("MSG");

					  // The message is set before tState and endTime are read, so it still shows
					  // if either of those keys is missing.
					  mMessageTv.setText(message);
					  String tState = obj.getString("tState");
					  String endTime = obj.getString("endTime");

					  mShopNameTv.setText(shopName);
					  mOrderIdTv.setText(OrderID);
					  mOrderTimeTv.setText(ordertime);
					  mStatusTv.setText(tState);
					  // With oTotal "12.50" and Total "15", this shows "￥12.50" and then "原价15元"
					  // (original price 15 yuan).
					  mPriceTv.setText("￥"+oTotal);
					  mPropriceTv.setText("原价"+Total+"元");
					  
					  
					  // Clearing the adapter's own list first keeps a second load from duplicating
					  // items. This works only because getDataSet is used as the live backing
					  // list.
					  List<ProductBean> list = (List<ProductBean>) mAdapter.getDataSet();
					  list.clear();
					  
					  // Items sit under SubNode.Lists. The numeric ID becomes a string through
					  // ""+id, so 42 becomes "42".
					  JSONArray array = obj.getJSONObject("SubNode").getJSONArray("Lists");
					  for(int i=0; i<array.length();i++){
						 JSONObject item = array.getJSONObject(i);
						 int id = item.getInt("ID");
						 String title = item.getString("Title");
						 String HeadPic = item.getString("HeadPic");
						 String  price = item.getString("oPrice");
						 String  proPrice = item.getString("proPrice");
						 int  num = item.getInt("oNum");
						 boolean isPromotion = item.getBoolean("isPromotion");
						 
						 ProductBean data = new ProductBean();
						 data.setID(""+id);
						 data.setTitle(title);
						 data.setHeadPic(HeadPic);
						 data.setPrice(price);
						 data.setProPrice(proPrice);
						 data.setPromotion(isPromotion);
						 data.setCount(num);
						 list.add(data);
					  }
					  
					  // The adapter is notified once, after the whole list is rebuilt.
					  mAdapter.notifyDataSetChanged();
				      
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(JSONObject rawJsonObj, int state,	String msg) {
				toast("获取失败");
			}
			
			// Does nothing, so a network error leaves the screen blank with no message.
			@Override
			public void onError() {
				
			}
		});
	}
	
	
	protected void validate(){

		String operator = GlobalApplication.getInstance().PREF_MANAGER.getString("operator", "");
		Department department = GlobalApplication.getInstance().department;
		Rest rest = new Rest("BizOdrVCOK.ashx");
		
		rest.addParam("id", mOrderId);
		rest.addParam("op", operator);
		// The department id is turned into a string by concatenation, so an id of 3 is sent as
		// "3".
		rest.addParam("dpt", department.getID()+"");
		
		rest.post(new Callback() {
			
			@Override
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				
				try {
					// This endpoint reports success as "Flag" equal to "0", not "result" as in the
					// password change.
					String flag = rawJsonObj.getString("Flag");
					if(flag.equals("0")){
						toast("验证成功");
						// The broadcast is sent before finish so that any registered receiver is
						// told the order was validated.
						Intent intent = new Intent("validate.ok");
						sendBroadcast(intent);
						finish();
					}else{
						alert("验证失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(JSONObject rawJsonObj, int state, String msg) {
				alert("验证失败");
			}
			
			@Override
			public void onError() {
				hideProgressDialog();
				alert("验证失败");
			}
		});
	}	
	

	@Override
	public void onClick(View v) {

		// Unlike the other screens, this method does not call super.onClick. Ids other than
		// validate and cancel are ignored.
		switch(v.getId()){
		case R.id.validate:
			validate();
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}
}
