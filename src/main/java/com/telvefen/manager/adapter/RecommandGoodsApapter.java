/*
 * Renders product cards in a list. Each row shows the title, a price, the regular price struck
 * through when the product is on promotion, a new-item badge, a count line and a cover image
 * loaded by Picasso. The constructor's flag decides whether promoted items also show the promotion
 * icon. The hosting context decides the count line: inside OrderDetailActivityV2 it shows the
 * ordered quantity, elsewhere the view count with a drawable on its left.
 */
package com.telvefen.manager.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvefen.manager.R;
import com.telvefen.manager.activity.OrderDetailActivityV2;
import com.telvefen.manager.data.ProductBean;
import com.squareup.picasso.Picasso;

public class RecommandGoodsApapter extends RefreshBaseAdapter {
    /**
     * Set once by the constructor; it only affects the promotion icon of promoted products.
     */
    boolean needShowFlag = false;

    public RecommandGoodsApapter(Context context, boolean needShow) {
        super(context);
        needShowFlag = needShow;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter is used raw, so each item is cast; any other type in the list throws
        // ClassCastException here.
        ProductBean product = (ProductBean) mData.get(position);

        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_recom_goods_item,
                    parent, false);
            holder = new Holder();
            holder.titleTv = (TextView) convertView.findViewById(R.id.goodsName);
            holder.priceTv = (TextView) convertView.findViewById(R.id.goodsPrice);
            holder.proPriceTv = (TextView) convertView.findViewById(R.id.proPrice);
            holder.viewCountTv = (TextView) convertView.findViewById(R.id.shopViewCount);
            holder.coverIv = (ImageView) convertView.findViewById(R.id.cover);
            holder.proIv = (ImageView) convertView.findViewById(R.id.promtion);
            holder.newFlagIv = (ImageView) convertView.findViewById(R.id.newFlag);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.titleTv.setText(product.getTitle());
        // On promotion, priceTv shows the promotional price and proPriceTv the regular one. For
        // example, price 99 and promo price 79 show ￥79 next to a crossed-out ￥99.
        if (product.isPromotion()) {
            holder.priceTv.setText("￥" + product.getProPrice());
            holder.proPriceTv.setText("￥" + product.getPrice());
            // setFlags replaces the paint's whole flag set with strike-through alone.
            holder.proPriceTv.getPaint().setFlags(
                    Paint.STRIKE_THRU_TEXT_FLAG);
            holder.proPriceTv.setVisibility(View.VISIBLE);
            if (needShowFlag)
                holder.proIv.setVisibility(View.VISIBLE);
            else
                holder.proIv.setVisibility(View.GONE);
        } else {
            holder.priceTv.setText("￥" + product.getPrice());
            // INVISIBLE keeps the view's space in the layout, unlike the GONE used for the icons.
            holder.proPriceTv.setVisibility(View.INVISIBLE);
            holder.proIv.setVisibility(View.GONE);
        }

        // Only an updated value of exactly 1 shows the badge; any other value hides it, which also
        // resets the badge on a recycled row.
        if (product.getUpdated() == 1) {
            holder.newFlagIv.setVisibility(View.VISIBLE);
        } else {
            holder.newFlagIv.setVisibility(View.GONE);
        }

        // The context type decides what this text view means: the ordered quantity such as "x3"
        // with no drawable, or a popularity label plus view count with a drawable. Both branches
        // set the drawable, so a recycled row never keeps the other one.
        if (mContext instanceof OrderDetailActivityV2) {
            holder.viewCountTv.setText("x" + product.getCount());
            holder.viewCountTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            holder.viewCountTv.setText("人气" + product.getViewNum());
            holder.viewCountTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v3_view_number, 0, 0, 0);
        }

        // Picasso loads the image asynchronously into the ImageView, and a new request for the
        // same view replaces any request still pending from the row's previous product.
        Picasso.with(mContext).load(product.getHeadPic())
                .into(holder.coverIv);

        return convertView;
    }

    class Holder {
        TextView titleTv;
        TextView priceTv;
        TextView proPriceTv;
        TextView viewCountTv;
        ImageView coverIv;
        ImageView proIv;
        ImageView newFlagIv;
    }
}
