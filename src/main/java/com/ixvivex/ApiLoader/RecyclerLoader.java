/*
 * Adds paged loading to a RecyclerView. Page 1 is requested when the listener is set, and a scroll
 * listener then requests further pages while mCurPage does not exceed mMaxPage and the view is
 * near the end of its items. The near-end test runs only with a LinearLayoutManager; any other
 * layout manager never triggers more pages.
 */
package com.ixvivex.ApiLoader;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class RecyclerLoader extends RecyclerView{
    public final int BEGIN_PAGE = 1;
    private OnLoadNextListener mOnLoad;
    private int mMaxPage = 1;
    private int mCurPage = BEGIN_PAGE;
    private RecyclerScroll mScroll;


    public RecyclerLoader(Context context) {
        super(context);
    }

    public RecyclerLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerLoader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private class RecyclerScroll extends OnScrollListener{

        private boolean mLoading;
        private int mPreviousTotal;
        private final int CACHE_COUNT = 5;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The page limit and layout manager checks gate the whole block, so past the limit
            // even the loading flag is not cleared.
            if(mCurPage <= mMaxPage)
            if(getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                // visibleItemCount is the number of attached child views.
                int visibleItemCount = recyclerView.getChildCount(),
                        totalItemCount = layoutManager.getItemCount(),
                        firstVisibleItem =  layoutManager.findFirstVisibleItemPosition();

                if (mLoading && totalItemCount > mPreviousTotal) {
                    mLoading = false;
                    mPreviousTotal = totalItemCount;
                }
                // Example: 30 items, 10 children and first visible 15 give 20 <= 20, so the next
                // page is requested and mLoading then waits for the count to grow.
                if (!mLoading
                        && totalItemCount - visibleItemCount <= (firstVisibleItem + CACHE_COUNT))
                {
                    load();
                    mCurPage++;
                    mLoading = true;
                }
            }
        }
    }

    private void load(){
        if(mOnLoad != null) mOnLoad.onLoadNext(mCurPage);
    }

    public void setMaxPage(int maxPage){
        // Negative values become 1. Zero is kept and stops scroll loading, though
        // setOnLoadNextListener still requests page 1.
        mMaxPage = maxPage < 0 ? 1 : maxPage;
    }

    /**
     * The scroll listener's loading state and previous total reset with the page counters, so the
     * next pages count from an empty list.
     */
    public void reset(){
        mMaxPage = 1;
        mCurPage = BEGIN_PAGE;
        if (mScroll != null) {
            mScroll.mLoading = false;
            mScroll.mPreviousTotal = 0;
        }
    }

    /**
     * Unlike ListViewLoader, page 1 is requested immediately, so scrolling starts from page 2.
     * Each call loads again and replaces the scroll listener of an earlier call.
     */
    public void setOnLoadNextListener(OnLoadNextListener onLoad){
        mOnLoad = onLoad;
        load();
        mCurPage++;
        // Only the newest listener stays attached, so a single counter advances the pages.
        removeOnScrollListener(mScroll);
        mScroll = new RecyclerScroll();
        addOnScrollListener(mScroll);
    }

    public interface OnLoadNextListener{
        void onLoadNext(int page);
    };

}
