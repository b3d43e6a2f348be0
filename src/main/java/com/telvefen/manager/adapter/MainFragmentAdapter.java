/*
 * Pages a single fragment. The adapter always reports one page, and getItem builds it by
 * instantiating the class picked from three fragment names by the constructor's index, passing the
 * tab number in its arguments under the key "tab".
 */
package com.telvefen.manager.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.telvefen.manager.fragments.TabPayFragment;
import com.telvefen.manager.fragments.TabRechargeFragment;
import com.telvefen.manager.fragments.TabValidateFragment;

public class MainFragmentAdapter extends FragmentStatePagerAdapter {
	private Context mContext;
	/**
	 * Class names handed to Fragment.instantiate; index must be 0, 1 or 2, or getItem throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] fragmentNames = new String[] {
			TabPayFragment.class.getName(),
			TabRechargeFragment.class.getName(),
			TabValidateFragment.class.getName()};

	private int index;
	private int tab;

	public MainFragmentAdapter(FragmentManager fm, Context context, int index,
							   int tab) {
		super(fm);
		this.mContext = context;
		this.index = index;
		this.tab = tab;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putInt("tab", tab);
		// position is ignored: with getCount at 1, the pager asks only for position 0, so index
		// alone picks the page.
		Fragment fragment = Fragment.instantiate(mContext, fragmentNames[index]);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

}
