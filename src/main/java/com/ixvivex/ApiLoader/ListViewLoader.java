/*
 * Adds paged loading to a ListView. A scroll listener asks the registered OnLoadNextListener for
 * the next page number when the user nears the end of the list, and a footer view can be shown or
 * hidden on demand. Page counters live on the view and the loading state lives on the listener,
 * and reset() clears both.
 */
package com.ixvivex.ApiLoader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ListViewLoader extends ListView{

    public final int BEGIN_PAGE = 1;
    private OnLoadNextListener mOnLoad;
    /**
     * The highest page to request; loading stops once mCurPage passes it.
     */
    private int mMaxPage = 1;
    private int mCurPage = BEGIN_PAGE;
    private View mFooter;
    private boolean mFooterShowing;
    private ListViewScroll mScroll;

    public ListViewLoader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListViewLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewLoader(Context context) {
        super(context);
    }

    private class ListViewScroll implements OnScrollListener{
        /**
         * mLoading blocks further requests until the item count grows beyond mPreviousTotal, which
         * shows that the last requested page has arrived.
         */
        private boolean mLoading;
        private int mPreviousTotal;
        private final int CACHE_COUNT = 5;


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mLoading && totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
            }
            // Loads when the view is within CACHE_COUNT items of the end. Example: 20 items, 8
            // visible and first visible 7 give 12 <= 12, so page mCurPage is requested and the
            // counter advances.
            if (!mLoading && mCurPage <= mMaxPage
                    && totalItemCount - visibleItemCount <= (firstVisibleItem + CACHE_COUNT))
            {
                load();
                mCurPage++;
                mLoading = true;
            }
        }
    }

    private void load(){
        if(mOnLoad != null) mOnLoad.onLoadNext(mCurPage);
    }

    public void setMaxPage(int maxPage){
        // Negative values become 1. Zero is kept, and it stops all loading because mCurPage starts
        // at 1.
        mMaxPage = maxPage < 0 ? 1 : maxPage;
    }

    /**
     * The page counters and the scroll listener's loading state and previous total reset, so the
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
     * Unlike RecyclerLoader, nothing loads here; the first page is requested from onScroll.
     */
    public void setOnLoadNextListener(OnLoadNextListener onLoad){
        mOnLoad = onLoad;
        mScroll = new ListViewScroll();
        setOnScrollListener(mScroll);

    }

    public void showFooter(){
        // mFooterShowing prevents adding the same footer twice.
        if(mFooter != null && !mFooterShowing){
            mFooterShowing = true;
            super.addFooterView(mFooter, null, true);
        }
    }

    public void hideFooter(){
        if(mFooter != null){
            mFooterShowing = false;
            super.removeFooterView(mFooter);
        }
    }

    /**
     * Only remembers the view. showFooter attaches it later by calling the superclass method
     * directly.
     */
    @Override
    public void addFooterView(View v) {
        mFooter = v;
    }

    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        addFooterView(v);
    }

    public interface OnLoadNextListener{
        void onLoadNext(int page);
    };


}
