/*
 * Feeds the store overview list with one row per catalogue item, row n showing item n from
 * AppStoreContentHelper. Icons are decoded once in the constructor. Titles and state labels are
 * fetched on every getView, so rows show current state. Recycled row views keep their child views
 * in a ViewHolder stored as the tag.
 */
package com.symevel.android.appstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symevel.android.catan.R;

public class AppStoreListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private Bitmap[] mIcons;

    public AppStoreListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);

        // Every icon is decoded up front, so scrolling never decodes again; the bitmaps are held
        // for the adapter's lifetime.
        mIcons = new Bitmap[AppStoreContentHelper.COUNT_APP_ITEMS];

        for (int i = 0; i < mIcons.length; i++) {
            mIcons[i] = BitmapFactory.decodeResource(context.getResources(),
                    AppStoreContentHelper.ICON_RES_KEYS[i]);
        }

    }

    @Override
    public int getCount() {
        return AppStoreContentHelper.COUNT_APP_ITEMS;
    }

    @Override
    public Object getItem(int position) {
        // The position itself serves as both item and id, since items are just catalogue indices.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_row_appstore_overview, null);
            holder = new ViewHolder();
            holder.mTitleText = (TextView) convertView.findViewById(R.id.text_row_label);
            holder.mIcon = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.mStateText = (TextView) convertView.findViewById(R.id.text_row_state_info);

            convertView.setTag(holder);
        } else {
            // A recycled row carries the holder set when it was first inflated, which avoids
            // repeated findViewById calls.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mTitleText.setText(AppStoreContentHelper.getTitleForItem(position));
        holder.mIcon.setImageBitmap(mIcons[position]);
        holder.mStateText.setText(AppStoreContentHelper.getStateForItem(position));

        return convertView;
    }

    static class ViewHolder {
        TextView mTitleText;
        ImageView mIcon;
        TextView mStateText;
    }

}
