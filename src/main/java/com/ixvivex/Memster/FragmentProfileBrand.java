/*
 * Shows a brand profile on top of the shared profile fragment base, adding a header with an about
 * card, a stocks button and a follow toggle, and a footer spinner to the base's list view.
 * Reloading the list asks the server for the brand's stock entries, turns each JSON entry into an
 * event feed item and opens the map screen when one is tapped. The follow toggle calls one of two
 * server endpoints, and on success flips the shared mFollowing flag, the button's look and the
 * profile's type together. mHeader is assigned before the base's onCreateView is called, so
 * getHeader already returns it during that call.
 */
package com.ixvivex.Memster;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.ListViewLoader;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.OtherActivity.ActivityMap;
import com.ixvivex.R;

import org.json.JSONObject;

public class FragmentProfileBrand extends FragmentProfileBase {

    private Button mBtnFollow;
    private Button mBtnStocks;
    private CardView mCardViewProfileAbout;

    /**
     * Chooses whether a click on the follow button unfollows or follows; set true from a following
     * profile type or after a successful add, false after a successful delete.
     */
    private boolean mFollowing = false;
    private ProgressBarMemster mPrgBarFooter;

    /**
     * Cross-fades the follow button background between the off drawable (layer 0) and the on
     * drawable (layer 1); startTransition moves toward on, reverseTransition back toward off.
     */
    private TransitionDrawable mFollowDrawable;
    /**
     * Cross-fade length in milliseconds, taken from the platform's short animation time.
     */
    private int mTransitionDuration;

    /**
     * The framework re-creates fragments through this no-argument constructor, which is why the
     * profile travels in the arguments bundle instead.
     */
    public FragmentProfileBrand() {

    }

    /**
     * The profile is packed into the arguments by the base's getBundle, so it is restored after
     * the fragment is re-created.
     */
    public static FragmentProfileBrand newInstance(ProfileItem profile) {
        FragmentProfileBrand fragment = new FragmentProfileBrand();
        fragment.setArguments(getBundle(profile));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, then added to the list view below as a header.
        mHeader = getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_header_juridical,
                null);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mTxtAbout = (TextView)mHeader.findViewById(R.id.txt_profile_about);
        mCardViewProfileAbout = (CardView)mHeader.findViewById(R.id.card_view_profile_about);
        mBtnStocks = (Button)mHeader.findViewById(R.id.btn_stocks);

        mBtnStocks.setOnClickListener(new ClickAllStocks());
        mBtnFollow = (Button)mHeader.findViewById(R.id.btn_follow);
        // The listener keeps the ProfileItem object that mProfile refers to now; if mProfile is
        // later replaced, follow and unfollow still send this object's user ID.
        mBtnFollow.setOnClickListener(new ClickFollow(mProfile));
        View footer = getActivity().getLayoutInflater().inflate(R.layout.feed_footer_list_view, null);
        mPrgBarFooter = (ProgressBarMemster)footer.findViewById(R.id.prg_bar);

        Drawable from = getResources().getDrawable(R.drawable.btn_follow_off);
        Drawable to = getResources().getDrawable(R.drawable.btn_follow_on);

        // A new TransitionDrawable shows only layer 0, so the button starts in the not-followed
        // look until a transition runs.
        mFollowDrawable = new TransitionDrawable(new Drawable[]{from,to});
        mBtnFollow.setBackground(mFollowDrawable);
        mBtnFollow.setPressed(false);

        mTransitionDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Header and footer are attached only when the base has created the list view.
        if (mListView != null){
            mListView.addHeaderView(mHeader);
            mListView.addFooterView(footer);
        }

        init(getActivity(), false);

        return view;
    }
    @Override
    protected int getFragmentLayout(){
        return R.layout.fragment_profile_juridical;
    }

    @Override
    protected View getHeader(){
        return mHeader;
    }

    @Override
    protected void loadItemsList(){
        // Emptying the list and resetting paging before setting the listener makes each reload
        // start from page one with no stale entries.
        mList.clear();
        mAdapter.notifyDataSetChanged();
        mListView.reset();

        mListView.setOnLoadNextListener(new ListViewLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(int curPage) {
                // The footer spinner stays up for the whole request; the finally block below hides
                // it on every path, including the early return on error.
                mListView.showFooter();

                //Stock List
                mApiClient.apiSend(
                        mApiClient.getUrlWithUserSession(getActivity(),
                        "stock/list/"),
                        new ApiClient.MapJSON().
                                putMapJSON("REL_USER_ID", mProfile.getUserID()),
                    new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                         try {
                             // On a failed request nothing is added, so the list stays empty after
                             // the clear above.
                             if (result.isError()) {
                                 return;
                             }

                             mListView.setMaxPage(result.getInt("pages"));
                             mListView.setMaxPage(1);
                             //feed brands stock;
                             try {
                                 // Each element of the STOCK array reaches onGetValue in turn; if
                                 // the array is missing, the exception is printed and no entries
                                 // are added, but the adapter is still notified.
                                 result.getValueFromArray(result.getJSONResult().getJSONArray("STOCK"),
                                         new ApiResult.ApiJsonArrayListener() {
                                             @Override
                                             public void onGetValue(JSONObject obj) {
                                                 try {
                                                     // A failure while building one entry prints its
                                                     // stack trace and drops only that entry; the
                                                     // remaining entries are still added.
                                                     final FeedItem feed = new FeedItem(FeedItem.FeedType.EVENT_STOCK);
                                                     ApiLoader.loadDiscount(getActivity(),feed, result, obj);
                                                     ApiLoader.loadProfileMinInfo(feed.getUserInitiator(),result,obj);

                                                     feed.setOnItemClickListener(new ImageItem.OnItemClickListener() {
                                                         @Override
                                                         public void onItemClick(ImageItem item) {
                                                             // The tapped item is kept in the shared
                                                             // mFeedSelected and also passed as an extra to the
                                                             // map screen, under the same request code the stocks
                                                             // button uses.
                                                             mFeedSelected = feed;
                                                             startActivityForResult(new Intent(getActivity(), ActivityMap.class)
                                                                             .putExtra("PUT_EXTRA_FEED_ITEM", feed),
                                                                     Constants.REQUEST_STOCK_CODE_MAP);
                                                         }
                                                     });
                                                     mList.add(feed);
                                                 } catch (Exception e) {
                                                     e.printStackTrace();
                                                 }
                                             }
                                         });
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }

                             // Notified once after every entry is added rather than per entry.
                             mAdapter.notifyDataSetChanged();
                         }finally {
                             mListView.hideFooter();
                         }
                    }
                });
            }
        });
    }

    @Override
    protected void updateProfileInfo() {
        // When the fragment is not visible the header keeps its old text and button state until
        // the next call.
        if (!isVisible()){
            return;
        }

        mTxtAbout.setText(mProfile.getNotes());

        // Only the following case changes the button; any other type leaves its current look
        // unchanged.
        if (mProfile.getProfileType() == ProfileItem.ProfileType.JURIDICAL_FOLLOWING){
            mFollowing = true;
            mBtnFollow.setPressed(true);
            mBtnFollow.setText(R.string.button_profile_unfollow);
            mBtnFollow.setTextColor(getResources().getColor(R.color.white));
            // Fades the background to the on layer over the short animation time.
            mFollowDrawable.startTransition(mTransitionDuration);
        }

        super.updateProfileInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initAppearance(){
        // The about card is shown only for non-null, non-empty notes; otherwise it keeps the
        // visibility set in the layout.
        if (mProfile.getNotes() != null &&
                !mProfile.getNotes().equals("")){
            mCardViewProfileAbout.setVisibility(View.VISIBLE);
        }
        mBtnStocks.setVisibility(View.VISIBLE);
        mBtnFollow.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles following of the given profile through the server, updating the button only after
     * the server confirms success.
     */
    private class ClickFollow implements View.OnClickListener{

        private ProfileItem profile;

        private ClickFollow(ProfileItem profile){
            this.profile = profile;
        }

        @Override
        public void onClick(View v) {
            // The branch follows the local flag, not the profile type, so both must stay in step
            // after each successful call.
            if(mFollowing){
                unfollow();
            }else{
                follow();
            }
        }

        /**
         * Sends the profile's user ID to the add endpoint; on error only a toast appears and the
         * flag, button and profile type are unchanged.
         */
        private void follow(){
            mApiClient.apiSend(
                    mApiClient.getUrlWithUserSession(getActivity(), "followers.add/"),
                    new ApiClient.MapJSON().putMapJSON("REL_USER_ID", profile.getUserID()),
                    new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (result.isError())
                                Toast.makeText(getActivity(), "Something go wrong, try again later", Toast.LENGTH_SHORT).show();
                            else {
                                mFollowing = true;
                                mBtnFollow.setPressed(true);
                                mBtnFollow.setText(R.string.button_profile_unfollow);
                                mBtnFollow.setTextColor(getResources().getColor(R.color.white));
                                mFollowDrawable.startTransition(mTransitionDuration);
                                // Updating the profile type keeps a later updateProfileInfo
                                // showing the same following state.
                                profile.setProfileType(ProfileItem.ProfileType.JURIDICAL_FOLLOWING);
                                Toast.makeText(getActivity(), "Request successfully complete", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }

        /**
         * Mirror of follow through the delete endpoint, restoring the not-followed text, dark text
         * color and off background.
         */
        private void unfollow(){
            mApiClient.apiSend(
                    mApiClient.getUrlWithUserSession(getActivity(), "followers.delete/"),
                    new ApiClient.MapJSON().putMapJSON("REL_USER_ID", profile.getUserID()),
                    new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (result.isError())
                                Toast.makeText(getActivity(), "Something go wrong, try again later", Toast.LENGTH_SHORT).show();
                            else {
                                mFollowing = false;
                                mBtnFollow.setPressed(false);
                                mBtnFollow.setText(R.string.button_profile_follow);
                                mBtnFollow.setTextColor(getResources().getColor(R.color.black_87));
                                // Fades back to layer 0 over the same duration used when
                                // following.
                                mFollowDrawable.reverseTransition(mTransitionDuration);
                                // Resets the type to plain juridical, so updateProfileInfo no
                                // longer treats the profile as followed.
                                profile.setProfileType(ProfileItem.ProfileType.JURIDICAL);
                                Toast.makeText(getActivity(), "Request successfully complete", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Opens the map for all of the brand's stocks rather than a single entry by building a feed
     * item from the profile itself.
     */
    private class ClickAllStocks implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // A fresh item replaces any previously tapped entry in mFeedSelected, so the map
            // screen receives only the brand's ID, images and this label.
            mFeedSelected = new FeedItem();
            mFeedSelected.setBrandId(mProfile.getUserID());

            mFeedSelected.setStockId("0");
            mFeedSelected.setImageUrl(mProfile.getImageUrl());
            mFeedSelected.setImageUrlMedium(mProfile.getImageUrlMedium());
            mFeedSelected.setImageUrlSmall(mProfile.getImageUrlSmall());
            mFeedSelected.setText(getString(R.string.brands_stock_list_button_name));

            startActivityForResult(new Intent(getActivity(), ActivityMap.class)
                            .putExtra("PUT_EXTRA_FEED_ITEM", mFeedSelected),
                    Constants.REQUEST_STOCK_CODE_MAP);
        }
    }
}
