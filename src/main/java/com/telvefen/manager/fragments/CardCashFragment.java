/*
 * Cash variant of CardMoneyFragment. It sets cmType to TYPE_CASH and then hands view creation to
 * the inherited onCreateView.
 */
package com.telvefen.manager.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;

/**
 * 会员现金操作
 */
public class CardCashFragment extends CardMoneyFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set before the super call, so cmType already holds TYPE_CASH while the inherited
        // onCreateView runs.
        cmType = TYPE_CASH;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
