/*
 * Shows a two-column grid of a user's friends, with pending friend requests ahead of them, and
 * lets the viewer accept or refuse those requests. onCreate sets up the toolbar, the
 * RecyclerLoader list, its adapter and the click map. Pages are fetched through loadFriends
 * whenever the loader's next-page listener fires, and addFriends turns each JSON entry into a
 * ProfileItem appended to mListFriends. mListFriends is the list the adapter was built on, so each
 * change to it is followed by notifyDataSetChanged. Swipe-to-refresh empties that list and resets
 * the loader's paging.
 */
package com.ixvivex.Profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.RecyclerLoader;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.Other.SwipeRefreshMemster;
import com.ixvivex.OtherActivity.ActivitySearch;
import com.ixvivex.R;
import com.ixvivex.Slide.ActivitySlide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFriends extends ActivitySlide {

    /**
     * Intent extra key for the id of the user whose friends are listed; read into mUserID and sent
     * with every list request.
     */
    public static final String PUT_EXTRA_USER_ID = "PUT_EXTRA_USER_ID";

    private RecyclerLoader mRvFriends;
    private SwipeRefreshMemster mSwFriend;

    private Toolbar mToolbar;
    /**
     * List behind mAdapter: addFriends appends to it, ClickRequest removes refused entries, and
     * RefreshFriend clears it.
     */
    private List<ImageItem> mListFriends;
    private ImageItemRecyclerAdapter mAdapter;

    private GridLayoutManager mGrid;
    private ApiClient mApiClient;
    private String mUserID;

    @Override
    protected int getTitleLayout() {
        return R.layout.fragment_slide_title_friends;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_slide_content_recycler;
    }

    @Override
    protected int getColorId() {
        return android.R.color.white;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.profile_friends));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.navigateUpOrBack(getChildActivity(), null);
            }
        });

        // Left padding and item spacing come from slide_padding, but the list's top padding (180)
        // and the spinner's end offset (220) are raw pixel values, so they do not follow the
        // dimension resource.
        int pad = getResources().getDimensionPixelSize(R.dimen.slide_padding);
        mUserID = getIntent().getStringExtra(PUT_EXTRA_USER_ID);

        mRvFriends = (RecyclerLoader) findViewById(R.id.rv_slide_content);
        mSwFriend = (SwipeRefreshMemster) findViewById(R.id.sw_slide_content);
        mRvFriends.setPadding(pad, 180, 0, 0);
        mSwFriend.setProgressViewOffset(false, 0, 220);
        mRvFriends.addItemDecoration(new DecoratorSpace(new Rect(0, 0, pad, pad)));

        mListFriends = new ArrayList<>();
        mApiClient = ApiClient.getInstance();
        mGrid = new GridLayoutManager(this, 2);

        // The adapter is built on mListFriends, and this class only edits that list and then calls
        // notifyDataSetChanged; the setters below name the views in item_friend_profile that hold
        // each part of a card.
        mAdapter = new ImageItemRecyclerAdapter(this, R.layout.item_friend_profile, mListFriends);
        mAdapter.getAdapter().setFitAndCrop(true);
        mAdapter.getAdapter().setTxtViewId(R.id.txt_friend_text);
        mAdapter.getAdapter().setImgViewId(R.id.img_friend_photo);
        mAdapter.getAdapter().setImgBtnId(R.id.img_friend_button);
        mAdapter.getAdapter().setPrgBarId(R.id.prg_bar);
        mAdapter.getAdapter().setTxtViewNameId(R.id.txt_friend_name);
        mAdapter.getAdapter().setTxtViewLastnameId(R.id.txt_friend_lastname);

        mAdapter.getAdapter().setViewAcceptId(R.id.lout_friend_accept);
        mAdapter.getAdapter().setBtnAcceptId(R.id.btn_friend_accept);
        mAdapter.getAdapter().setBtnRefusId(R.id.btn_friend_refuse);

        mAdapter.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
        // The accept and refuse buttons share ClickRequest with opposite flags, and the photo goes
        // to FriendClick.
        mAdapter.getAdapter().getMapClick().put(R.id.btn_friend_accept, new ClickRequest(true));
        mAdapter.getAdapter().getMapClick().put(R.id.btn_friend_refuse, new ClickRequest(false));
        mAdapter.getAdapter().getMapClick().put(R.id.img_friend_photo, new FriendClick());

        mRvFriends.setLayoutManager(mGrid);
        mRvFriends.setAdapter(mAdapter);
        // In this class loadFriends is called only from this listener, so onCreate itself sends no
        // request.
        mRvFriends.setOnLoadNextListener(new FriendsLoadNext());
        mSwFriend.setOnRefreshListener(new RefreshFriend());
    }

    /**
     * Requests one page of the friend list for mUserID. When onlyFriends is false, the REQUESTS
     * block is read as well, and its INCOMING and then OUTGOING entries are added before
     * FRIENDS.users, so requests appear at the top of the grid. FRIENDS.pages sets the loader's
     * last page. On a JSON error the stack trace is printed, and any items added before the error
     * stay in the list without a notify.
     */
    private void loadFriends(int page, final boolean onlyFriends) {

        // Always false here and passed unchanged to the API call.
        Boolean isIncoming = false;

        // Only the first page shows the swipe spinner; every reply hides it, whether it is an
        // error or not.
        if (page == 1) mSwFriend.setRefreshing(true);

        ApiLoader.apiGetFriendList(this, mUserID, page, isIncoming, new ApiResult.ApiResultListener() {
            @Override
            public void onResult(final ApiResult result) {
                mSwFriend.setRefreshing(false);
                if (!result.isError()) {
                    try {

                        if (!onlyFriends) {
                            JSONObject objRequests = result.getJSONResult().getJSONObject("REQUESTS");
                            addFriends(result, objRequests.getJSONArray("INCOMING"));
                            addFriends(result, objRequests.getJSONArray("OUTGOING"));
                        }

                        JSONObject objFriends = result.getJSONResult().getJSONObject("FRIENDS");
                        mRvFriends.setMaxPage(objFriends.getInt("pages"));

                        addFriends(result, objFriends.getJSONArray("users"));
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Walks the array with result.getValueFromArray, builds one ProfileItem per object and appends
     * it to mListFriends; the caller notifies the adapter afterwards.
     */
    private void addFriends(final ApiResult result, final JSONArray json) throws JSONException {
        result.getValueFromArray(json, new ApiResult.ApiJsonArrayListener() {
            @Override
            public void onGetValue(JSONObject obj) {
                ProfileItem profile = new ProfileItem();

                ApiLoader.loadProfileMinInfo(profile, result, obj);
                ServiceMethods.setProfileClick(ActivityFriends.this, profile);

                String city = result.getString(obj, "PERSONAL_CITY");
                // Example: AGE 25 and city Lyon give "25 <year_old> , Lyon"; an empty city gives
                // "25 <year_old> " with a trailing space.
                if (!city.equals("")) city = ", " + city;

                profile.setText(result.getString(obj, "AGE") + " "
                        + getString(R.string.year_old) + " " + city);

                // Outgoing requests show a clock icon in the card's button slot.
                if (profile.getProfileType() == ProfileItem.ProfileType.FRIEND_OUTGOING) {
                    profile.setImageBtnId(R.drawable.ic_clock);
                }

                mListFriends.add(profile);
            }
        });
    }

    /**
     * Handles the accept button (mAdd true) and the refuse button (mAdd false) on a request card.
     */
    private class ClickRequest implements ImageItem.OnItemClickListener {
        private boolean mAdd;

        public ClickRequest(boolean add) {
            this.mAdd = add;
        }

        @Override
        public void onItemClick(ImageItem imageItem) {
            ProfileItem profile = (ProfileItem) imageItem;
            String api = "friends.add/";

            // The local state changes and is redrawn before the server call, and the call has no
            // result listener, so nothing here reacts to its reply. Accept keeps the card and
            // marks it FRIEND; refuse removes the card, marks it OTHER and switches to
            // friends.delete/.
            profile.setProfileType(ProfileItem.ProfileType.FRIEND);
            if (!mAdd) {
                mListFriends.remove(imageItem);
                profile.setProfileType(ProfileItem.ProfileType.OTHER);
                api = "friends.delete/";
            }
            mAdapter.notifyDataSetChanged();

            String url = mApiClient.getUrlWithUserSession(ActivityFriends.this, api);
            mApiClient.apiSend(url, new ApiClient.MapJSON().
                    putMapJSON("REL_USER_ID", profile.getUserID()), null);
        }
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }

    private class FriendsLoadNext implements RecyclerLoader.OnLoadNextListener {

        @Override
        public void onLoadNext(int currentPage) {
            // Page 1 asks for requests and friends, and later pages pass onlyFriends true so
            // requests are not added twice. Example: pages 1 and 2 give INCOMING, OUTGOING, users
            // of page 1, then users of page 2.
            loadFriends(currentPage, currentPage != 1);
        }
    }

    private class RefreshFriend implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // The load listener is detached while the loader is reset and the list is cleared and
            // redrawn, and then a fresh FriendsLoadNext is attached.
            mRvFriends.setOnLoadNextListener(null);
            mRvFriends.reset();
            mListFriends.clear();
            mAdapter.notifyDataSetChanged();
            mRvFriends.setOnLoadNextListener(new FriendsLoadNext());
        }
    }

    private class FriendClick implements ImageItem.OnItemClickListener {

        @Override
        public void onItemClick(ImageItem imageItem) {
            imageItem.click();
        }
    }


    /**
     * Vibrates, then performs the normal back action.
     */
    public void onClickBack(View view) {
        ServiceMethods.pressVibration(this);
        onBackPressed();
    }

    /**
     * Vibrates, then opens the search screen.
     */
    public void onClickSearch(View view) {
        ServiceMethods.pressVibration(this);
        Intent intent = new Intent(this, ActivitySearch.class);
        startActivity(intent);
    }
}
