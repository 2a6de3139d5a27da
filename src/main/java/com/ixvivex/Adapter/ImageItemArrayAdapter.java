/*
 * Shows a list of ImageItem objects in an AdapterView, handing layout and binding work to an
 * ImageItemAdapter helper built from the same context and layout resource. getView inflates a row
 * once, lets the helper find its child views and store them in a holder, and keeps that holder as
 * the view's tag. When a row is reused, getView reads the holder back and fills it with the item
 * at that position. getItem and getCount read mList, which setList can replace, rather than the
 * list ArrayAdapter keeps internally.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvivex.ImageItem.ImageItem;

import java.util.List;

public class ImageItemArrayAdapter extends ArrayAdapter {

    protected ImageItemAdapter mAdapter;
    private List<? extends ImageItem> mList;

    public ImageItemAdapter getAdapter() {
        return mAdapter;
    }

    public <T extends ImageItem> ImageItemArrayAdapter(Context context, int resource, List<? extends ImageItem> objects) {
        super(context, resource, objects);
        mList = objects;
        // The helper keeps the context and layout id that getView later reads back for inflation.
        mAdapter = new ImageItemAdapter(context);
        mAdapter.setLayoutId(resource);
    }

    protected void setList(List<? extends ImageItem> list) {
        mList = list;
    }

    @Override
    public ImageItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ImageItemAdapter.ImageItemHolder hld;
        if (contentView == null) {
            contentView = LayoutInflater.from(mAdapter.getContext()).inflate(mAdapter.getLayoutId(), null);

            hld = new ImageItemAdapter.ImageItemHolder();
            mAdapter.fillingHolder(hld, contentView);

            contentView.setTag(hld);
        } else {
            hld = ((ImageItemAdapter.ImageItemHolder) contentView.getTag());
        }
        mAdapter.fillingItem(hld, getItem(position), false);

        return contentView;
    }

    @Override
    public int getCount() {
        // Row count follows mList, so after setList the shown rows match the new list even though
        // ArrayAdapter still holds the original objects.
        return mList.size();
    }

}
