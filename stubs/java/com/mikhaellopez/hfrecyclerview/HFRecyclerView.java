// Stand-in for Mikhael Lopez's HFRecyclerView: a RecyclerView adapter with an optional header
// (position 0) and footer (last position) around a list of items. The list is kept in the
// private field "data", which RecipientRecyclerAdapter reads by reflection.
package com.mikhaellopez.hfrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public abstract class HFRecyclerView<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    private List<T> data;
    private final boolean withHeader;
    private final boolean withFooter;

    public HFRecyclerView(List<T> data, boolean withHeader, boolean withFooter) {
        this.data = data;
        this.withHeader = withHeader;
        this.withFooter = withFooter;
    }

    protected abstract RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER)
            return getHeaderView(inflater, parent);
        if (viewType == TYPE_FOOTER)
            return getFooterView(inflater, parent);
        return getItemView(inflater, parent);
    }

    @Override
    public int getItemViewType(int position) {
        if (withHeader && position == 0)
            return TYPE_HEADER;
        if (withFooter && position == getItemCount() - 1)
            return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return data.size() + (withHeader ? 1 : 0) + (withFooter ? 1 : 0);
    }

    protected T getItem(int position) {
        return data.get(withHeader ? position - 1 : position);
    }
}
