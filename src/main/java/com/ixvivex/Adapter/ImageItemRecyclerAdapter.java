/*
 * Shows ImageItem entries in a RecyclerView through an ImageItemAdapter helper that owns the
 * layout id and fills the views. onCreateViewHolder inflates that layout and may override its
 * layout params. The holder's constructor asks the helper to locate the child views once, so
 * onBindViewHolder only fills them with the item at each position. Subclasses can replace the
 * shown list through setList; setList does not redraw, so the caller must call
 * notifyDataSetChanged afterwards.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvivex.ImageItem.ImageItem;

import java.util.List;

public class ImageItemRecyclerAdapter extends RecyclerView.Adapter<ImageItemRecyclerAdapter.ImageItemRecyclerHolder> {


    private List<ImageItem> mList;
    private ImageItemAdapter mAdapter;
    /**
     * Optional: when null, rows keep the params that inflate derives from the parent. Only views
     * created after it is set pick it up, so rows already made keep their old params.
     */
    private ViewGroup.LayoutParams mParams;

    protected List<ImageItem> getList() {
        return mList;
    }

    protected void setList(List<ImageItem> list) {
        mList = list;
    }

    public ImageItem get(int pos) {
        return mList.get(pos);
    }

    public ImageItemAdapter getAdapter() {
        return mAdapter;
    }

    public ImageItemRecyclerAdapter(Context context, int resID, List<ImageItem> objects) {
        mList = objects;
        mAdapter = new ImageItemAdapter(context);
        mAdapter.setLayoutId(resID);
    }

    @Override
    public ImageItemRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params,
        // while RecyclerView attaches the view itself later.
        View v = LayoutInflater.from(parent.getContext()).inflate(mAdapter.getLayoutId(), parent , false);

        if (mParams != null)
            v.setLayoutParams(mParams);

        return new ImageItemRecyclerHolder(v);
    }

    @Override
    public void onBindViewHolder(ImageItemRecyclerHolder holder, int position) {
        mAdapter.fillingItem(holder.mHolder, mList.get(position), true);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        mParams = params;
    }

    /**
     * An inner, non-static class so its constructor can reach the enclosing adapter's helper.
     */
    public class ImageItemRecyclerHolder extends RecyclerView.ViewHolder {

        private ImageItemAdapter.ImageItemHolder mHolder;

        public ImageItemRecyclerHolder(View view) {
            super(view);
            mHolder = new ImageItemAdapter.ImageItemHolder();

            // The white background is set once, when the holder is created, not on every bind.
            itemView.setBackgroundColor(Color.WHITE);

            mAdapter.fillingHolder(mHolder, itemView);
        }
    }
}
