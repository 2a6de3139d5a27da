/*
 * Shows a user's subscriptions as a two-column grid of profile cards inside a slide fragment,
 * loading them page by page from the API. RecyclerLoader drives paging by calling FriendsLoadNext,
 * which calls loadSubscriptions. Each successful response is parsed by addFriends into
 * mListFriends, the list given to the adapter, and then notifyDataSetChanged is called.
 * Swipe-to-refresh empties that list and re-arms paging rather than requesting a page itself. The
 * menu is inflated into the host activity's toolbar, and its search button opens ActivitySearch.
 */
package com.ixvivex.Memster;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.RecyclerLoader;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.Other.SwipeRefreshMemster;
import com.ixvivex.OtherActivity.ActivitySearch;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentSlide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link FragmentSlideSubsriptions#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentSlideSubsriptions extends FragmentRequestMedia implements Toolbar.OnMenuItemClickListener
{
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private OnFragmentInteractionListener mListener;
    /**
     * Raw ARG_PARAM1 value read in onCreate; onCreateView copies it into mUserID, the ID actually
     * sent with subscription requests.
     */
    private String mArgUserId;
    private String mUserID;
    View view;

    /**
     * Backing list handed to the adapter; every change to it here is followed by
     * notifyDataSetChanged so the grid redraws.
     */
    private List<ImageItem> mListFriends;
    private ImageItemRecyclerAdapter mAdapter;
    private GridLayoutManager mGrid;
    private RecyclerLoader mRvFriends;
    private ApiClient mApiClient;
    private SwipeRefreshMemster mSwFriend;

    public FragmentSlideSubsriptions() {
        // Required empty public constructor
    }

    /**
     * The user ID argument is not placed into the arguments here, so mArgUserId stays null
     * unless getBundle supplies ARG_PARAM1.
     */
    public static FragmentSlideSubsriptions newInstance()
    {
        FragmentSlideSubsriptions frg = new FragmentSlideSubsriptions();
        // The arguments carry only the slide description: the title layout, the content layout and
        // a white background color.
        frg.setArguments(FragmentSlideSubsriptions.getBundle(
                new FragmentSlide.SlideParcelable(
                        R.layout.fragment_slide_title_friends,
                        R.layout.fragment_slide_friends,
                        android.R.color.white)));

        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mArgUserId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_slide_friends, container, false);
        int pad = getResources().getDimensionPixelSize(R.dimen.slide_padding);
        // Copied here rather than in onCreate, so when the arguments lack ARG_PARAM1 this stays
        // null and null is what apiGetSubscriptionsList receives.
        mUserID = mArgUserId;

        mRvFriends = (RecyclerLoader)view.findViewById(R.id.rv_slide_content);
        mSwFriend = (SwipeRefreshMemster)view.findViewById(R.id.sw_slide_content);
        // Sets the refresh spinner to start at 0 and rest at 220 pixels from the top, with no
        // scaling.
        mSwFriend.setProgressViewOffset(false, 0, 220);

        // Adds spacing of slide_padding pixels to each cell, on the right and bottom edges only.
        mRvFriends.addItemDecoration(new DecoratorSpace(new Rect(0, 0, pad, pad)));
        mListFriends = new ArrayList<>();
        mApiClient = ApiClient.getInstance();
        mGrid = new GridLayoutManager(getActivity(), 2);
        mAdapter = new ImageItemRecyclerAdapter(getActivity(), R.layout.item_friend_profile, mListFriends);
        mAdapter.getAdapter().setFitAndCrop(true);
        mAdapter.getAdapter().setTxtViewId(R.id.txt_friend_text);
        mAdapter.getAdapter().setImgViewId(R.id.img_friend_photo);
        mAdapter.getAdapter().setPrgBarId(R.id.prg_bar);
        mAdapter.getAdapter().setTxtViewNameId(R.id.txt_friend_name);
        mAdapter.getAdapter().setTxtViewLastnameId(R.id.txt_friend_lastname);
        mAdapter.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
        // Taps on a cell's photo view are routed to FriendClick.
        mAdapter.getAdapter().getMapClick().put(R.id.img_friend_photo, new FriendClick());

        mRvFriends.setLayoutManager(mGrid);
        mRvFriends.setAdapter(mAdapter);
        // No page is requested here; the first load and every later one start when RecyclerLoader
        // invokes this listener.
        mRvFriends.setOnLoadNextListener(new FriendsLoadNext());

        mSwFriend.setOnRefreshListener(new RefreshFriend());

        return view;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The fragment's own menu is cleared and the items are inflated into the activity's
        // toolbar instead, so clicks reach onMenuItemClick through the toolbar listener.
        menu.clear();
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.action_bar_friends_fragment);
        toolbar.setOnMenuItemClickListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if(item.getItemId() == R.id.btn_search)
            onClickSearch(view);


        // Returns whatever the base onOptionsItemSelected reports, for the search button as well
        // after it has been handled.
        return super.onOptionsItemSelected(item);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void addFriends(ApiResult result, JSONArray jsonArray) throws JSONException
    {
        // Called once per object of the FOLLOWING array; each becomes a ProfileItem appended to
        // the end of mListFriends, so pages accumulate in arrival order.
        result.getValueFromArray(jsonArray, new ApiResult.ApiJsonArrayListener()
        {
            @Override
            public void onGetValue(JSONObject obj)
            {
                ProfileItem item = new ProfileItem();
                ApiLoader.loadProfileMinInfo(item, result, obj);
                ServiceMethods.setProfileClick(getActivity(), item);
                String city = result.getString(obj, "PERSONAL_CITY");
                // Only a non-empty city overrides the item's text.
                if (!city.equals(""))
                    item.setText(city);

                mListFriends.add(item);
            }
        });

    }

    private void loadSubscriptions(int page)
    {
        // Only the first page shows the refresh spinner; later pages load without it.
        if(page == 1)
            mSwFriend.setRefreshing(true);

        ApiLoader.apiGetSubscriptionsList(getActivity(), mUserID, page, false,
                new ApiResult.ApiResultListener()
                {
                    @Override
                    public void onResult(ApiResult result)
                    {
                        // Cleared on every response, error or not, so a failed first page does not
                        // leave the spinner running.
                        mSwFriend.setRefreshing(false);
                        if (!result.isError())
                        {
                            try
                            {
                                mRvFriends.setMaxPage(0);
                                // If parsing throws partway, items already added stay in the list,
                                // but the adapter is not notified in this callback.
                                addFriends(result, result.getJSONResult().getJSONArray("FOLLOWING"));
                                mAdapter.notifyDataSetChanged();
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                    }
                });
    }

    private class FriendsLoadNext implements RecyclerLoader.OnLoadNextListener
    {
        @Override
        public void onLoadNext(int curPage)
        {
            loadSubscriptions(curPage);
        }
    }

    private class RefreshFriend implements SwipeRefreshLayout.OnRefreshListener
    {
        @Override
        public void onRefresh()
        {
            // Paging is detached while reset runs and the list is emptied, then re-attached with a
            // fresh listener; no request is made here, so new data arrives only when
            // RecyclerLoader next calls onLoadNext.
            mRvFriends.setOnLoadNextListener(null);
            mRvFriends.reset();
            mListFriends.clear();
            mAdapter.notifyDataSetChanged();
            mRvFriends.setOnLoadNextListener(new FriendsLoadNext());
        }
    }

    private class FriendClick implements ImageItem.OnItemClickListener
    {
        @Override
        public void onItemClick(ImageItem item)
        {
            // Runs the action the item carries; profiles built in addFriends get theirs from
            // ServiceMethods.setProfileClick.
            item.click();
        }
    }

    private class ClickRequest implements ImageItem.OnItemClickListener
    {
        private boolean mAdd;

        public ClickRequest(boolean add)
        {
            mAdd = add;
        }

        @Override
        public void onItemClick(ImageItem item)
        {
            ProfileItem friend = (ProfileItem)item;
            String postfix = "friends.add/";
            friend.setProfileType(ProfileItem.ProfileType.FRIEND);
            if (!mAdd)
            {
                mListFriends.remove(item);
                postfix = "friends.delete/";
                friend.setProfileType(ProfileItem.ProfileType.OTHER);
            }
            mAdapter.notifyDataSetChanged();
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), postfix),
                    new ApiClient.MapJSON().putMapJSON("REL_USER_ID", friend.getUserID()), null);
        }
    }

    public void onClickSearch(View view)
    {
        ServiceMethods.pressVibration(getActivity());
        Intent intent = new Intent(getActivity(), ActivitySearch.class);
        // Tells ActivitySearch which screen opened it by passing this fragment's fully qualified
        // class name.
        intent.putExtra(Constants.EXTRA_LAST_CALLER, getClass().getName());
        startActivity(intent);
    }
}
