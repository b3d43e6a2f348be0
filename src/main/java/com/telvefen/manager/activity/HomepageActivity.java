/*
 * Home screen showing the shop logo, shop name and operator, with three menu images that open
 * MainActivity on the pay, recharge or validate page. When views are initialised it requests
 * GetBizLoginedInfo.ashx with the stored business id, operator and selected department, and on
 * success also refreshes the global card-open flags. A public static field exposes the most
 * recently created instance.
 */
package com.telvefen.manager.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.network.Rest;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class HomepageActivity extends BaseActivity {

    
    protected ImageView mAvatarIv;
    
    protected TextView mShopNameTv;
    
    protected TextView mOperatorNameTv;
    
    protected ImageView mPayMenu;
    
    protected ImageView mRechargeMenu;
    
    protected ImageView mValidateMenu;
    
    /**
     * Assigned in onInit, so it holds the most recently created instance.
     */
    public static HomepageActivity instance;

    protected void onInit() {
        super.onInit();
        setContentView(R.layout.activity_home);
        instance = this;
    }


    @Override protected void onFindViews() {
        super.onFindViews();
        mAvatarIv = (ImageView) findViewById(R.id.avatar);
        mShopNameTv = (TextView) findViewById(R.id.shopName);
        mOperatorNameTv = (TextView) findViewById(R.id.operator);
        mOperatorNameTv.setOnClickListener(this);
        mPayMenu = (ImageView) findViewById(R.id.pay_menu);
        mRechargeMenu = (ImageView) findViewById(R.id.recharge_menu);
        mValidateMenu = (ImageView) findViewById(R.id.validate_menu);
        
        mAvatarIv.setOnClickListener(this);
        mPayMenu.setOnClickListener(this);
        mRechargeMenu.setOnClickListener(this);
        mValidateMenu.setOnClickListener(this);
    }

    
    
    


    @Override 
    protected void onInitViews() {
        super.onInitViews();
        getShopDetail();
    }
    
    
    /**
     * Only index goes into the bundle, so MainActivity falls back to a tab of 0 and opens the
     * first inner tab; avatar and operator both open UserActivity.
     */
    @Override public void onClick(View v) {
        super.onClick(v);
        Bundle bundle =  new Bundle();
        switch (v.getId()) {
            
            case R.id.avatar:
            case R.id.operator:
                launch(HomepageActivity.this, UserActivity.class, null);
                break;
            case R.id.pay_menu:
                bundle.putInt("index", 0);
                launch(HomepageActivity.this, MainActivity.class, bundle);
                break;
            case R.id.recharge_menu:
                bundle.putInt("index", 1);
                launch(HomepageActivity.this, MainActivity.class, bundle);
                break;
            case R.id.validate_menu:
                bundle.putInt("index", 2);
                launch(HomepageActivity.this, MainActivity.class, bundle);
                break;
        }
    }
    
    
    
    /**
     * Unlike loadMyInfos in HomeV2Activity this sends a GET and runs only when views are
     * initialised, not on every resume; the operator name shown is the stored preference value,
     * not one from the reply.
     */
    protected void getShopDetail() {
        final String userid = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
        Department depart = GlobalApplication.getInstance().department;
        final String operator = GlobalApplication.getInstance().PREF_MANAGER.getString("operator", "");
        Rest rest = new Rest("GetBizLoginedInfo.ashx");
        rest.addParam("bid", userid);
        rest.addParam("op", operator);
        rest.addParam("dpt", depart.getID());
        rest.get(new com.telvefen.manager.network.Callback() {
            
            @Override public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
                try {
                    // Nodes.Lists[0] supplies comABB and Logo; a missing key is only logged, and
                    // values set before it stay in place.
                    JSONObject node = rawJsonObj.getJSONObject("Nodes");
                    JSONObject obj = node.getJSONArray("Lists").getJSONObject(0);
                    String shopName = obj.getString("comABB");
                    String Logo = obj.getString("Logo");
                    GlobalApplication.isReCardOpen = node.getBoolean("reCard");
                    GlobalApplication.isTcCardOpen = node.getBoolean("tcCard");
                    // Picasso loads the logo URL in the background and places the image into the
                    // avatar view when it arrives.
                    Picasso.with(HomepageActivity.this).load(Logo).into(mAvatarIv);
                    mShopNameTv.setText(shopName);
                    mOperatorNameTv.setText(operator);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            // Failure shows a toast and error hides the progress dialog; the success path does not
            // touch the dialog.
            @Override public void onFailure(JSONObject rawJsonObj, int state, String msg) {
                toast("获取失败");
            }
            
            @Override public void onError() {
                hideProgressDialog();
            }
        });
    }
}
