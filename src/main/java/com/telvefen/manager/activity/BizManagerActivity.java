/*
 * Hosts card fragments in one container: when views are initialised it instantiates the first of
 * three listed fragment class names and adds it to the R.id.biz container only if nothing is there
 * yet. It then commits and runs the transaction at once.
 */
package com.telvefen.manager.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.R;
import com.telvefen.manager.fragments.CardCashFragment;
import com.telvefen.manager.fragments.CardCountFragment;
import com.telvefen.manager.fragments.CardMoneyFragment;

public class BizManagerActivity extends BaseActivity {
	
	
	
	@Override
    protected void onInit() {
        super.onInit();
        setContentView(R.layout.activity_biz_manager);
        setTitle("修改密码");
    }
	
    @Override 
    protected void onFindViews() {
        super.onFindViews();
    }
    
    @Override
    protected void onInitViews() {
        super.onInitViews();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction curTransaction = fragmentManager.beginTransaction();
        
        String[] fragmentNames = new String[]{
                CardMoneyFragment.class.getName(),
                CardCountFragment.class.getName(),
                CardCashFragment.class.getName()};
        Fragment firstFragment = Fragment.instantiate(this, fragmentNames[0]);
        // The emptiness check stops a second copy being stacked on top when the activity is
        // recreated and the fragment manager has already restored a fragment into the container.
        if (fragmentManager.findFragmentById(R.id.biz) == null) curTransaction.add(R.id.biz, firstFragment);
        
        curTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }
    
}
