/*
 * Hosts three pages in a ViewPager filled by MainFragmentAdapter, opening on the page given by the
 * index extra and handing the tab extra to the adapter. The title is taken from titles for the
 * starting page, tapping the avatar finishes the activity, and the radio group callback switches
 * pages through idMap.
 */
package com.telvefen.manager.activity;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.R;
import com.telvefen.manager.adapter.MainFragmentAdapter;

import java.util.HashMap;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {
    
    private ViewPager viewPager;
    
    private int mDefPagerIndex;
    
    private int secondTabIndex;
    
    private int currentTabIndex;
    
    private ImageView mAvatarIv;
    
    /**
     * Maps each tab radio id to a pager position: tab_pay 0, tab_recharge 1, tab_validate 2.
     */
    private HashMap<Integer, Integer> idMap = new HashMap<Integer, Integer>();

    private String[] titles = new String[]{
            "收银",
            "充值",
            "验证"};

    @Override
    protected void onInit() {
        super.onInit();
        setContentView(R.layout.activity_main);
        // Missing extras default to 0, so a plain launch opens the first page on its first inner
        // tab; index must stay within 0 to 2 because it also indexes titles.
        mDefPagerIndex = getIntent().getIntExtra("index", 0);
        secondTabIndex = getIntent().getIntExtra("tab", 0);
        idMap.put(R.id.tab_pay, 0);
        idMap.put(R.id.tab_recharge, 1);
        idMap.put(R.id.tab_validate, 2);
    }
    
    @Override
    protected void onFindViews() {
        super.onFindViews();
        FragmentManager fragmentManager = getSupportFragmentManager();
        viewPager = (ViewPager) findViewById(R.id.content_frame_pager);
        viewPager.setAdapter(new MainFragmentAdapter(fragmentManager,
                MainActivity.this, mDefPagerIndex, secondTabIndex));
        viewPager.setOnPageChangeListener(this);
        // A limit of 3 covers all three pages, so none is destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(mDefPagerIndex);
        mAvatarIv = (ImageView) findViewById(R.id.avatar);
        mAvatarIv.setOnClickListener(this);
        setTitle(titles[mDefPagerIndex]);
    }

    @Override
    protected void onInitViews() {
        super.onInitViews();
    }
    
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.avatar:
                finish();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
    }
    
    @Override
    public void onPageSelected(int index) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId must be one of the three ids put into idMap in onInit, since get returns null
        // for any other id.
        viewPager.setCurrentItem(idMap.get(checkedId));
    }
}
