/*
 * A RecyclerView adapter that narrows the shown items with a predicate the caller supplies.
 * ItemFilter tests each item of the list given at construction against the constraint, then
 * publishResults swaps the matches in as the shown list and redraws. Filtering always starts from
 * mOriginalList, so widening a constraint brings back items that an earlier, narrower filter
 * dropped.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.ixvivex.ImageItem.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class ImageItemFilterRecyclerAdapter extends ImageItemRecyclerAdapter implements Filterable {

    private ItemFilter                       mFilter;
    private FilterCondition<ImageItem, CharSequence> mOnCondition;
    /**
     * Kept apart from the shown list: setList replaces only the shown one, so this stays the full
     * set used by every filter pass.
     */
    private List<ImageItem>                  mOriginalList;

    public ImageItemFilterRecyclerAdapter(Context context, int resource, List<ImageItem> objects, FilterCondition<ImageItem, CharSequence> onCondition) {
        super(context, resource, objects);
        mOriginalList = objects;
        mFilter = new ItemFilter();
        mOnCondition = onCondition;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null or empty constraint goes to the condition unchanged, so whether it keeps
            // every item depends on the condition alone.
            List<ImageItem> res = new ArrayList<>();
            for (ImageItem item : mOriginalList) {
                if (mOnCondition.onCondition(item, constraint))
                    res.add(item);
            }

            results.values = res;
            results.count = res.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Unchecked cast: performFiltering always stores an ArrayList of ImageItem here.
            setList((List<ImageItem>) results.values);
            notifyDataSetChanged();
        }
    }

    /**
     * In this adapter item1 is the list item and item2 the filter constraint; returning true keeps
     * the item.
     */
    public interface FilterCondition<T1, T2> {
        boolean onCondition(T1 item1, T2 item2);
    }
}
