/*
 * Shows VIP services as labels the user can toggle. A checked item gets an orange background with
 * white text; an unchecked one gets a white background with the list text colour. Tapping a label
 * flips the item's checked flag, redraws the list and sends a broadcast with action
 * "item.changed", so receivers registered for that action can read the new selection.
 */
package com.telvefen.manager.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvefen.manager.R;
import com.telvefen.manager.data.VipService;

public class VipServiceAdapter extends RefreshBaseAdapter<VipService> {
    public VipServiceAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final VipService item = mData.get(position);
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_vip_service_item, parent, false);
            holder = new Holder();

            holder.contentTv = (TextView) convertView.findViewById(R.id.item_name);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.contentTv.setText(item.getcName());
        // Both branches set the background and the text colour, since a recycled row may still
        // show the previous item's style.
        if (item.isChecked()) {
            holder.contentTv.setBackgroundResource(R.drawable.button_rect_orange);
            holder.contentTv.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            holder.contentTv.setBackgroundResource(R.drawable.button_rect_white);
            holder.contentTv.setTextColor(mContext.getResources().getColor(R.color.list_textcolor));
        }

        // A new listener is set on every bind, so it captures the item now shown rather than the
        // one the recycled row held before.
        holder.contentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setChecked(!item.isChecked());
                // The redraw runs getView again, which restyles the label from the flipped flag.
                notifyDataSetChanged();

                Intent intent = new Intent("item.changed");
                mContext.sendBroadcast(intent);
            }
        });
        return convertView;
    }

    class Holder {
        TextView contentTv;
    }
}
