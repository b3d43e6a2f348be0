/*
 * Lists the selected VIP services. Each row holds the service name above a nested ListView of that
 * service's cards, filled by VipServiceSelectedNodesAdapter.
 */
package com.telvefen.manager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telvefen.manager.R;
import com.telvefen.manager.data.VipService;

public class VipServiceSelectedAdapter extends RefreshBaseAdapter<VipService> {
    public VipServiceSelectedAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VipService item = mData.get(position);
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_vip_service_item_info, parent, false);
            holder = new Holder();

            holder.contentTv = (TextView) convertView.findViewById(R.id.item_name);
            holder.nodesLv = (ListView) convertView.findViewById(R.id.nodes);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Appending an empty string turns a null name into the text "null" instead of passing null
        // to setText.
        holder.contentTv.setText(item.getcName() + "");

        // A new nodes adapter is built on every bind, so the nested list always shows the cards of
        // the item at this position, even in a recycled row. The card objects come from
        // item.getLists(), so counts typed in the nested rows are stored on them.
        VipServiceSelectedNodesAdapter adapter = new VipServiceSelectedNodesAdapter(mContext);
        adapter.setDataSet(item.getLists());
        holder.nodesLv.setAdapter(adapter);
        return convertView;
    }

    class Holder {
        TextView contentTv;
        ListView nodesLv;
    }
}
