/*
 * Binds each VipServiceCard to a row that shows its 1-based index, its remaining uses and end time
 * by card type, and an EditText for how many uses to spend. A TextWatcher created on each bind
 * writes the typed number into the card's count, capped by the remaining uses except for type 2
 * cards. The holder keeps the current watcher so that a recycled row can detach it before its text
 * is reset, which stops the reset from writing into the card shown before.
 */
package com.telvefen.manager.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvefen.manager.R;
import com.telvefen.manager.data.VipServiceCard;

public class VipServiceSelectedNodesAdapter extends RefreshBaseAdapter<VipServiceCard> {
    public VipServiceSelectedNodesAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VipServiceCard item = mData.get(position);
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_vip_service_item_nodes, parent, false);
            holder = new Holder();

            holder.contentTv = (TextView) convertView.findViewById(R.id.item_index);
            holder.countTv = (TextView) convertView.findViewById(R.id.count);
            holder.inputCountTv = (EditText) convertView.findViewById(R.id.input_count);
            holder.timeTv = (TextView) convertView.findViewById(R.id.endtime);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.contentTv.setText("" + (position + 1));
        // Type 1 shows remaining uses and an end date, type 2 unlimited uses with an end date, and
        // type 3 remaining uses with no time limit; only these three types set the two texts.
        if (item.getCardType() == 1) {
            holder.countTv.setText("剩余" + item.getRemainT() + "次");
            holder.timeTv.setText("至" + item.getEndedTime());
        } else if (item.getCardType() == 2) {
            holder.countTv.setText("不限次");
            holder.timeTv.setText("至" + item.getEndedTime());
        } else if (item.getCardType() == 3) {
            holder.countTv.setText("剩余" + item.getRemainT() + "次");
            holder.timeTv.setText("不限时");
        }

        // Final copy of the field, for use inside the anonymous watcher.
        final EditText tmp = holder.inputCountTv;
        // a recycled row drops the watcher of the card it showed before and shows this one's count
        holder.inputCountTv.removeTextChangedListener(holder.countWatcher);
        // A count of zero or less shows an empty field. This setText runs while no watcher is
        // attached, so it does not write back into the card.
        holder.inputCountTv.setText(item.getCount() > 0 ? "" + item.getCount() : "");
        holder.countWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field leaves the card's count unchanged, so clearing the input keeps
                // the last number.
                if (s.toString().length() > 0) {
                    int count = Integer.parseInt(s.toString());
                    // Type 2 has no use limit, so any number is accepted.
                    if (item.getCardType() == 2) {
                        item.setCount(count);
                    } else {
                        // Going over the limit resets the count to zero. With getRemainT "5",
                        // typing 7 sets the count to 0 and the field to "0"; that setText calls
                        // this watcher again, which stores 0.
                        if (count > Integer.parseInt(item.getRemainT())) {
                            item.setCount(0);
                            tmp.setText("0");
                            Toast.makeText(mContext, "您的输入超过限制", Toast.LENGTH_SHORT).show();
                        } else {
                            item.setCount(count);
                        }
                    }
                }

            }
        };
        // The watcher is attached after the setText above, so only the user's edits and the reset
        // to "0" reach the card.
        holder.inputCountTv.addTextChangedListener(holder.countWatcher);
        return convertView;
    }

    class Holder {
        TextView contentTv;
        TextView countTv;
        EditText inputCountTv;
        TextWatcher countWatcher;
        TextView timeTv;
    }
}
