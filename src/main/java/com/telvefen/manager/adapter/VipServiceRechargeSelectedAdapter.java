package com.telvefen.manager.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvefen.manager.R;
import com.telvefen.manager.data.VipService;
import com.telvefen.manager.utils.Callback;
import com.telvefen.manager.views.DateSelectorDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rows for the selected services. Each row has an editable use count and an end date picked from a
 * dialog.
 */
public class VipServiceRechargeSelectedAdapter extends RefreshBaseAdapter<VipService> {
    public VipServiceRechargeSelectedAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VipService item = mData.get(position);
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_vip_service_recharge_item_info, parent, false);
            holder = new Holder();

            holder.contentTv = (TextView) convertView.findViewById(R.id.item_name);
            holder.countTv = (EditText) convertView.findViewById(R.id.use_count);
            holder.timeTv = (TextView) convertView.findViewById(R.id.use_time);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.contentTv.setText(item.getcName());

        // a recycled row drops the watcher of the service it showed before and shows this one's count and date
        holder.countTv.removeTextChangedListener(holder.countWatcher);
        // This setText runs while no watcher is attached, so binding does not write back into the
        // item. A count of 0 or less shows as an empty field.
        holder.countTv.setText(item.getCount() > 0 ? "" + item.getCount() : "");
        holder.timeTv.setText(item.getEndedTime());
        holder.countWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // a cleared field has no count to parse
                if (s.toString().length() > 0) {
                    // Text that is not a whole number within int range makes parseInt throw
                    // NumberFormatException. Clearing the field leaves the item's previous count
                    // unchanged.
                    int count = Integer.parseInt(s.toString());
                    item.setCount(count);
                }

            }
        };
        holder.countTv.addTextChangedListener(holder.countWatcher);

        // Final copy of the row's date view for the click listener and the callback below.
        final TextView timeTv = holder.timeTv;
        holder.timeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Callback callback = new Callback() {
                    @Override
                    public void call(Object obj) {
                        // The picked date updates both the visible text and the item, so a later
                        // rebind shows the same date.
                        timeTv.setText(obj.toString());
                        item.setEndedTime(obj.toString());
                    }
                };

                String date = timeTv.getText().toString();
                // With no date shown, the dialog opens on today's date in yyyy-MM-dd form.
                if (date == null || TextUtils.isEmpty(date)) {
                    Date dat = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    date = dateFormat.format(dat);
                }
                DateSelectorDialog dateDialog = new DateSelectorDialog(mContext);
                dateDialog.setDate(date);
                dateDialog.show(callback);
            }
        });
        return convertView;
    }

    class Holder {
        TextView contentTv;
        EditText countTv;
        TextWatcher countWatcher;
        TextView timeTv;
    }
}
