/*
 * Base fragment for a profile screen that shows a list of feed items below a header with the
 * profile's name, last name and picture. Subclasses supply the layout, the item loading and the
 * appearance hook, while the base wires the list, click handling and the profile requests.
 * onCreate takes the ProfileItem and an empty list, and onCreateView binds the views. init,
 * loadProfile and onHiddenChanged fetch data whose callbacks refresh the header through
 * updateProfileInfo. Results returned from feed or map screens are copied back onto the selected
 * item.
 */
package com.ixvivex.Memster;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivex.Adapter.FeedAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.ListViewLoader;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentMemster;

import java.util.ArrayList;

public abstract class FragmentProfileBase extends FragmentMemster{
    protected ApiClient mApiClient;
    protected ProfileItem mProfile;
    protected FeedItem mFeedSelected;
    protected ArrayList<FeedItem> mList;
    protected ListViewLoader mListView;
    protected FeedAdapter mAdapter;
    protected View mView;
    /**
     * The header view's name and last-name texts are looked up in onCreateView, so this field must
     * already hold a view when that method runs.
     */
    protected View mHeader;
    protected TextView mTxtName;
    protected TextView mTxtLastName;
    protected TextView mTxtAbout;
    protected ImageView mImgProfile;
    protected OnFragmentInteractionListener mListener;
    protected int mLayoutId = R.layout.fragment_profile_juridical;
    /**
     * Id of the ListViewLoader in the inflated layout; the layout returned by getFragmentLayout
     * must contain it.
     */
    protected int mListViewId = R.id.lv_profile;
    protected abstract int getFragmentLayout();
    protected abstract View getHeader();
    protected abstract void initAppearance();
    protected abstract void loadItemsList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApiClient = ApiClient.getInstance();
        mList = new ArrayList<>();
        // The profile must be available from onCreate on, since every request here sends its user
        // id.
        mProfile = (ProfileItem) getParcel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(getFragmentLayout(), container, false);
        mListView = (ListViewLoader) mView.findViewById(mListViewId);
        mAdapter = new FeedAdapter(getActivity(),mList);
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new CapsuleClick());
        // The picture comes from the fragment layout, while the name texts come from the separate
        // header view.
        mImgProfile = (ImageView)mView.findViewById(R.id.img_profile);
        mTxtName = (TextView) mHeader.findViewById(R.id.txt_profile_name);
        mTxtLastName = (TextView) mHeader.findViewById(R.id.txt_profile_lastname);
        return mView;
    }
    /**
     * With loadList false, both the item list and the profile are loaded. With true, only the
     * profile is reloaded, as onActivityResult does after a feed item returns.
     */
    protected void init(Context context,boolean loadList){
        if(!loadList)
        loadItemsList();
        loadProfile(context);
    }
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; otherwise attaching throws a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing once the fragment is detached.
        mListener = null;
    }

    // The list has a header row, so list positions are shifted by one against the adapter
    private class CapsuleClick implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A click on the header (index -1) or on the loading footer below the items is ignored.
            int index = position - 1;
            // For example, with 3 items, positions 1 to 3 map to indexes 0 to 2. Position 4, the
            // footer, gives index 3 and fails the count check.
            if(index>=0 && index<mAdapter.getCount())
                mAdapter.getItem(index).click();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible again, the list reloads and the counters are
        // fetched again; hiding it does nothing.
        if(!hidden) {
            loadItemsList();
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "profile/counters.get/"),
                    new ApiClient.MapJSON()
                            .putMapJSON("REL_USER_ID", mProfile.getUserID())
                    , new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (!result.isError()) {
                                try {
                                    // If parsing throws, updateProfileInfo is skipped and the
                                    // header keeps its previous values.
                                    ApiLoader.loadProfileCounter(mProfile, result, result.getJSONResult());
                                    updateProfileInfo();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the launched screen returns no data, nothing is copied back.
        if (data == null) {
            return;
        }
        // Only the opened state is copied back. mFeedSelected stays set after this branch, unlike
        // in the feed-content branch.
        if (mFeedSelected != null && requestCode == Constants.REQUEST_CODE_MAP) {
            FeedItem feedItemFromIntent = data.getParcelableExtra("PUT_EXTRA_FEED_ITEM");
            mFeedSelected.setUserOpened(feedItemFromIntent.getUserOpened());
            mFeedSelected.setOpenToAll(mFeedSelected.isOpened());
        }
        if (requestCode == Constants.REQUEST_STOCK_CODE_MAP) {
            FeedItem feedItemFromIntent = data.getParcelableExtra("PUT_EXTRA_STOCK_ID");
        }
        // Copies the like flag, like count and comment count from the returned item, then clears
        // the selection and redraws. It then reloads the profile but not the item list.
        if (mFeedSelected != null && requestCode == Constants.REQUEST_CODE_FEED_CONTENT) {
            FeedItem feedItemFromIntent = data.getParcelableExtra("PUT_EXTRA_FEED_ITEM");
            mFeedSelected.setLikeChecked(feedItemFromIntent.isLikeChecked());
            mFeedSelected.setLikeCount(feedItemFromIntent.getLikeCount());
            mFeedSelected.setCommentCount(feedItemFromIntent.getCommentCount());
            mFeedSelected = null;
            mAdapter.notifyDataSetChanged();
            init(getActivity(),true);
        }
    }

    protected void updateProfileInfo(){
        mTxtName.setText(mProfile.getName());
        mTxtLastName.setText(mProfile.getLastName());
        // initAppearance runs after the names are set, so subclasses can style the rest of the
        // header from the updated profile.
        initAppearance();
        ServiceMethods.loadDarkImage(getActivity(), mImgProfile, mProfile.getImageUrl(), null,true, false);
    }
    protected void loadProfile(Context context){
        // Requests the full profile info. The same JSON fills both the full and the minimal fields
        // before the header is refreshed, and error results leave the header unchanged.
        mApiClient.apiSend(mApiClient.getUrlWithUserSession(context, "profile/info.get/"),
                new ApiClient.MapJSON()
                        .putMapJSON("REL_USER_ID", mProfile.getUserID())
                , new ApiResult.ApiResultListener() {
            @Override
            public void onResult(ApiResult result) {
                if (!result.isError()) {
                     ApiLoader.loadProfileFull(mProfile,result,result.getJSONResult());
                     ApiLoader.loadProfileMinInfo(mProfile,result,result.getJSONResult());
                    updateProfileInfo();
                }
            }
        });
}

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
