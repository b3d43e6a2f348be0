/*
 * Dashboard opened after a successful login. On every resume it posts the stored operator,
 * business id and current department to GetBizLoginedInfo.ashx, then fills the shop name, logo,
 * operator level and four daily totals from the reply and updates the two global card-open flags.
 * Header, tile and shortcut clicks all go to onClick, which launches other screens; launches of
 * MainActivity carry an index for its pager page and a tab for that page's inner tab.
 */
package com.telvefen.manager.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.activity.v2.AddUserActivity;
import com.telvefen.manager.activity.v2.ExchangeActivity;
import com.telvefen.manager.activity.v2.MyListActivity;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.network.Rest;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeV2Activity extends BaseActivity {

    
    private ImageView mAvatarIv;
    
    private TextView mNameTv;
    
    private TextView mUserTv;
    
    private TextView mChargeTv;
    
    private TextView mPayTv;
    
    private TextView mValidateTv;
    
    private TextView mCashTv;
    
    /**
     * Sets the layout whose views onFindViews looks up; shouldOverrieContentView is called before
     * it.
     */
    protected void onInit() {
        super.onInit();
        shouldOverrieContentView();
        setContentView(R.layout.activity_home_v2);
    }


    /**
     * Every clickable view here is routed to this activity's onClick, and the four total text
     * views cached here are the ones loadMyInfos writes into.
     */
    @Override protected void onFindViews() {
        super.onFindViews();
        mAvatarIv = (ImageView) findViewById(R.id.avatar);
        mNameTv = (TextView) findViewById(R.id.name);
        mUserTv = (TextView) findViewById(R.id.user);
        mAvatarIv.setOnClickListener(this);
        findViewById(R.id.charge_layout).setOnClickListener(this);
        findViewById(R.id.pay_layout).setOnClickListener(this);
        findViewById(R.id.validate_layout).setOnClickListener(this);
        findViewById(R.id.cash_layout).setOnClickListener(this);
        findViewById(R.id.user_ico).setOnClickListener(this);
        mChargeTv = (TextView) findViewById(R.id.charge_str);
        mPayTv = (TextView) findViewById(R.id.pay_str);
        mValidateTv = (TextView) findViewById(R.id.validate_str);
        mCashTv = (TextView) findViewById(R.id.cash_str);
        
        findViewById(R.id.validate).setOnClickListener(this);
        findViewById(R.id.add_user).setOnClickListener(this);
        findViewById(R.id.exchange).setOnClickListener(this);
        findViewById(R.id.report).setOnClickListener(this);
        
        findViewById(R.id.recharge_pay_btn).setOnClickListener(this);
        findViewById(R.id.count_pay_btn).setOnClickListener(this);
        findViewById(R.id.recharge_in_btn).setOnClickListener(this);
        findViewById(R.id.cash_btn).setOnClickListener(this);
        findViewById(R.id.count_recharge_btn).setOnClickListener(this);

    }
    
    @Override 
    protected void onInitViews() {
        super.onInitViews();
    }
    
    
    /**
     * Reads operator and userid from preferences, defaulting to an empty string, and the
     * department chosen at login (set in LoginActivity.login), then posts them as op, bid and dpt.
     */
    protected void loadMyInfos() {
        String operator = GlobalApplication.getInstance().PREF_MANAGER.getString("operator", "");
        final String userid = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
        Department depart = GlobalApplication.getInstance().department;
        Rest rest = new Rest("GetBizLoginedInfo.ashx");
        rest.addParam("op", operator);
        rest.addParam("bid", userid);
        rest.addParam("dpt", depart.getID());
        rest.post(new com.telvefen.manager.network.Callback() {
            @Override  public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
                try {
                    // The reply must hold Nodes with a Lists array whose first entry carries the
                    // shop fields, while the flags and totals sit directly on Nodes; a missing key
                    // jumps to the catch, so views set before it keep their new text and later
                    // ones keep the old, e.g. a missing todayCo updates only the charge total.
                    JSONObject node = rawJsonObj.getJSONObject("Nodes");
                    JSONObject obj = node.getJSONArray("Lists").getJSONObject(0);
                    String shopName = obj.getString("comABB");
                    String Logo = obj.getString("Logo");
                    String opLevel = obj.getString("opLevel");
                    // These static flags live on GlobalApplication and are overwritten on each
                    // successful load.
                    GlobalApplication.isReCardOpen = node.getBoolean("reCard");
                    GlobalApplication.isTcCardOpen = node.getBoolean("tcCard");
                    mChargeTv.setText(node.getString("todayRe"));
                    mPayTv.setText(node.getString("todayCo"));
                    mValidateTv.setText(node.getString("todayOd"));
                    mCashTv.setText(node.getString("todayCa"));
                    Picasso.with(HomeV2Activity.this).load(Logo).into(mAvatarIv);
                    mNameTv.setText(shopName);
                    mUserTv.setText(opLevel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    toast("获取信息失败");
                }
                // Placed after the try so the loading view is hidden whether parsing succeeded or
                // threw; the failure and error callbacks hide it as well.
                hideLoadingView();
            }
            @Override public void onFailure(JSONObject rawJsonObj, int state, String msg) {
                hideLoadingView();
            }
            @Override public void onError() {
                hideLoadingView();
            }
        });
    }
    
    /**
     * index picks the MainActivity pager page (0 pay, 1 recharge, 2 validate, as in its idMap) and
     * tab is handed to its MainFragmentAdapter; for example count_pay_btn sends index 0 and tab 1,
     * opening the pay page on its second inner tab.
     */
    @Override  public void onClick(View v) {
        super.onClick(v);
        // One bundle is built per click; the cases that need no extras pass null instead of it.
        Bundle bundle =  new Bundle();
        switch (v.getId()) {
            case R.id.avatar:
            case R.id.user_ico:
                launch(HomeV2Activity.this, UserActivity.class, null);
                break;
            case R.id.validate:
                bundle.putInt("index", 2);
                bundle.putInt("tab", 0);
                launch(HomeV2Activity.this, MainActivity.class, bundle);
                break;
            case R.id.add_user:
                launch(HomeV2Activity.this, AddUserActivity.class, null);
                break;
            case R.id.exchange:
                launch(HomeV2Activity.this, ExchangeActivity.class, null);
                break;
            case R.id.report:
                launch(HomeV2Activity.this, MyListActivity.class, null);
                break;
            case R.id.recharge_pay_btn:
                bundle.putInt("index", 0);
                bundle.putInt("tab", 0);
                launch(HomeV2Activity.this, MainActivity.class, bundle);
                break;
            case R.id.count_pay_btn:
                bundle.putInt("index", 0);
                bundle.putInt("tab", 1);
                launch(HomeV2Activity.this, MainActivity.class, bundle);
                break;
            case R.id.recharge_in_btn:
                bundle.putInt("index", 1);
                bundle.putInt("tab", 0);
                launch(HomeV2Activity.this, MainActivity.class, bundle);
                break;
            case R.id.cash_btn:
                bundle.putInt("index", 0);
                bundle.putInt("tab", 2);
                launch(HomeV2Activity.this, MainActivity.class, bundle);
                break;
            case R.id.count_recharge_btn:
                bundle.putInt("index", 1);
                bundle.putInt("tab", 1);
                launch(HomeV2Activity.this, MainActivity.class, bundle);
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume keeps the totals current after coming back from the screens
        // launched in onClick.
        loadMyInfos();
    }
}
