/*
 * Hosts three child pages (card money, card count and cash) in the R.id.fragment container and
 * switches between them when one of three header items is clicked. The page shown first comes from
 * the "tab" argument. Each page is created on its first selection and afterwards only hidden or
 * shown, so its state survives switching. The selected header item is coloured common_blue, and
 * the others are set to black text on white. Activity results with request code 0 are forwarded to
 * the page that was shown last.
 */
package com.telvefen.manager.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telvefen.manager.R;

public class TabPayFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private View mContentView;

    private LinearLayout mMoneyCardItemView;
    private LinearLayout mCountCardItemView;
    private LinearLayout mCashItemView;

    /**
     * Cached child pages, indexed 0, 1 and 2 in showFragment; each stays null until its page is
     * first selected.
     */
    private Fragment mMoneyFragment;
    private Fragment mCountFragment;
    private Fragment mCashFragment;

    /**
     * Page shown most recently; it receives forwarded activity results.
     */
    private Fragment mCurrentFragment;

    private int tab;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_tab_pay, container, false);

         // A missing "tab" key reads as 0, so the first page opens.
         tab = getArguments().getInt("tab");

        findViews();

        showFragment(tab);

        return mContentView;
    }

    @SuppressLint("NewApi")
    private void findViews() {
        mMoneyCardItemView = (LinearLayout) mContentView.findViewById(R.id.card_item);
        mCountCardItemView = (LinearLayout) mContentView.findViewById(R.id.cnt_card_item);
        mCashItemView = (LinearLayout) mContentView.findViewById(R.id.cash_item);

        mMoneyCardItemView.setOnClickListener(this);
        mCountCardItemView.setOnClickListener(this);
        mCashItemView.setOnClickListener(this);

        mContentView.findViewById(R.id.tab).setVisibility(View.GONE);
    }

    /**
     * Walks three parallel arrays (fragments, class names, header items) in the order money,
     * count, cash, so the arrays must keep that order. For index 1, page 0 is hidden if it exists,
     * page 1 is shown or created, and page 2 is hidden if it exists.
     */
    private void showFragment(int index) {
        FragmentManager fmm = getChildFragmentManager();
        FragmentTransaction tran = fmm.beginTransaction();

        // The array holds the field values and not the fields, so a newly created page must also
        // be written back to its field, which the branch on i does.
        Fragment[] fs = {mMoneyFragment, mCountFragment,mCashFragment};
        String[] fns = {CardMoneyFragment.class.getName(), CardCountFragment.class.getName(), CardCashFragment.class.getName()};
        LinearLayout[] fvs = {mMoneyCardItemView, mCountCardItemView,mCashItemView};

        for (int i = 0; i < fs.length; i++) {
            Fragment f = fs[i];
            if (i == index) {

                if (f != null) {
                    tran.show(f);
                } else {
                    f = Fragment.instantiate(getActivity(), fns[index]);
                    // The class name serves as the tag, and each class is used for only one slot.
                    tran.add(R.id.fragment, f, fns[index]);
                    if (i == 0) mMoneyFragment = f; else if (i == 1) mCountFragment = f; else mCashFragment = f;
                }
                mCurrentFragment = f;
                // Each header item is expected to have a TextView label as child 0 and an
                // indicator view as child 1.
                TextView text = (TextView) fvs[i].getChildAt(0);
                text.setTextColor(getResources().getColor(R.color.common_blue));
                fvs[i].getChildAt(1).setBackgroundColor(getResources().getColor(R.color.common_blue));
            } else {
                if(f != null)
                    tran.hide(f);
                TextView text = (TextView) fvs[i].getChildAt(0);
                text.setTextColor(getResources().getColor(R.color.black));
                fvs[i].getChildAt(1).setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
        // Allowing state loss keeps a switch after the state is saved from throwing, although such
        // a switch may not be restored later.
        tran.commitAllowingStateLoss();

        // Runs the transaction at once so the selected page is attached before this method
        // returns, including during onCreateView.
        fmm.executePendingTransactions();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.card_item:
                showFragment(0);
                break;
            case R.id.cnt_card_item:
                showFragment(1);
                break;
            case R.id.cash_item:
                showFragment(2);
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

        // Only request code 0 with data is forwarded, and it goes to the page that started the
        // scan.
        if(requestCode == 0 && data != null){
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
