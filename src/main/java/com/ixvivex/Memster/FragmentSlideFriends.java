/*
 * Shows the user's friends and pending friend requests in a two-column grid that loads page by
 * page and can be pulled to refresh. onCreateView wires the RecyclerLoader, the adapter and its
 * click map. Each page request from the loader goes through FriendsLoadNext to loadFriends, which
 * fetches the friend list and uses addFriends to turn every JSON entry into a ProfileItem in
 * mListFriends, the list the adapter displays. The accept and refuse buttons change that same list
 * and send a friends.add or friends.delete call. The friends menu is inflated into the activity's
 * toolbar, and its search item opens ActivitySearch.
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

public class FragmentSlideFriends extends FragmentRequestMedia implements Toolbar.OnMenuItemClickListener {

    private OnFragmentInteractionListener mListener;
    /**
     * Argument key that onCreate reads into mArgUserId; the newInstance here does not put a value
     * under this key itself.
     */
    private static final String ARG_PARAM1 = "param1";

    private String mArgUserId;
    private RecyclerLoader mRvFriends;
    private ApiClient mApiClient;
    private ImageItemRecyclerAdapter mAdapter;
    private GridLayoutManager mGrid;
    /**
     * Backing list shared with mAdapter: addFriends appends to it, RefreshFriend and ClickRequest
     * remove from it, and each change is followed by notifyDataSetChanged.
     */
    private List<ImageItem> mListFriends;
    /**
     * User whose friends are requested; onCreateView copies it from mArgUserId and loadFriends
     * passes it to apiGetFriendList.
     */
    private String mUserID;

    private SwipeRefreshMemster mSwFriend;

    public FragmentSlideFriends() {
    }

    /**
     * Builds the fragment with only the slide bundle (title layout, content layout, white
     * background); no user id argument is added here.
     */
    public static FragmentSlideFriends newInstance() {
        FragmentSlideFriends frg = new FragmentSlideFriends();
        frg.setArguments(getBundle(new FragmentSlide.SlideParcelable(R.layout.fragment_slide_title_friends, R.layout.fragment_slide_friends, android.R.color.white)));
        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the friends menu never reaches the
        // activity toolbar.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mArgUserId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_slide_friends, container, false);

        int pad = getResources().getDimensionPixelSize(R.dimen.slide_padding);

        mUserID=mArgUserId;
        mRvFriends= (RecyclerLoader) view.findViewById(R.id.rv_slide_content);
        mSwFriend = (SwipeRefreshMemster) view.findViewById(R.id.sw_slide_content);
        mSwFriend.setProgressViewOffset(false, 0, 220);

        mRvFriends.addItemDecoration(new DecoratorSpace(new Rect(0, 0, pad ,pad)));

        mListFriends = new ArrayList<>();

        mApiClient=ApiClient.getInstance();

        // The grid keeps the order of mListFriends, so on the first page the requests come before
        // the friends.
        mGrid=new GridLayoutManager(getActivity(), 2);
        // The setters below tell the adapter which views of item_friend_profile hold the text,
        // name, photo, button, progress bar and accept/refuse controls.
        mAdapter=new ImageItemRecyclerAdapter(getActivity(), R.layout.item_friend_profile, mListFriends);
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

        // The click map is keyed by view id: accept and refuse both go to ClickRequest and differ
        // only in its flag, and the photo goes to FriendClick, which runs the item's own click.
        mAdapter.getAdapter().getMapClick().put(R.id.btn_friend_accept, new ClickRequest(true));
        mAdapter.getAdapter().getMapClick().put(R.id.btn_friend_refuse, new ClickRequest(false));
        mAdapter.getAdapter().getMapClick().put(R.id.img_friend_photo, new FriendClick());

        mRvFriends.setLayoutManager(mGrid);
        mRvFriends.setAdapter(mAdapter);

        // Page requests from the loader go to FriendsLoadNext; RefreshFriend replaces this
        // listener with a new instance on each refresh.
        mRvFriends.setOnLoadNextListener(new FriendsLoadNext());

        mSwFriend.setOnRefreshListener(new RefreshFriend());

        return view;
    }

    View view;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment's own menu is cleared and the items go into the activity toolbar instead,
        // with this fragment as click listener, so search clicks arrive in onMenuItemClick.
        menu.clear();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.action_bar_friends_fragment);
        toolbar.setOnMenuItemClickListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        // Only the search item is handled here; every item, handled or not, is then passed to
        // onOptionsItemSelected for the return value.
        if (id == R.id.btn_search) {
            onClickSearch(view);
        }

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

    private class RefreshFriend implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // The listener is removed while the loader is reset and the list emptied, and a new
            // FriendsLoadNext is attached afterwards, so paging starts again from an empty grid.
            mRvFriends.setOnLoadNextListener(null);
            mRvFriends.reset();
            mListFriends.clear();
            mAdapter.notifyDataSetChanged();
            mRvFriends.setOnLoadNextListener(new FriendsLoadNext());
        }
    }

    private class FriendsLoadNext implements RecyclerLoader.OnLoadNextListener{
        @Override
        public void onLoadNext(int curPage) {
            // Friend requests are only loaded together with the first page
            loadFriends(curPage, curPage!=1);
        }
    }

    /**
     * Appends one ProfileItem per object of array to mListFriends without notifying the adapter;
     * loadFriends notifies once after all arrays are added.
     */
    private void addFriends(final ApiResult result, JSONArray array) throws JSONException {
        result.getValueFromArray(array, new ApiResult.ApiJsonArrayListener() {
            @Override
            public void onGetValue(JSONObject obj) {
                ProfileItem item = new ProfileItem();
                // ApiLoader fills the item from obj before the click is set and the text is built.
                ApiLoader.loadProfileMinInfo(item, result, obj);
                ServiceMethods.setProfileClick(getActivity(), item);

                // An empty city adds no comma: AGE 25 with city "Paris" gives
                // "25 <year_old> , Paris", with no city "25 <year_old> ".
                String city = result.getString(obj, "PERSONAL_CITY");

                if(!city.equals("")){
                    city = ", "+city;
                }
                item.setText(result.getString(obj, "AGE") + " " + getString(R.string.year_old) + " " + city);

                // Items of type FRIEND_OUTGOING get the clock drawable as their button image.
                if(item.getProfileType()== ProfileItem.ProfileType.FRIEND_OUTGOING) {
                    item.setImageBtnId(R.drawable.ic_clock);
                }

                mListFriends.add(item);
            }
        });
    }

    private void loadFriends(int curPage, final boolean onlyFriends){
        // Only the first page shows the refresh spinner, but the response hides it for any page.
        if(curPage==1) mSwFriend.setRefreshing(true);

        ApiLoader.apiGetFriendList(getActivity(), mUserID, curPage, false, new ApiResult.ApiResultListener() {
            @Override
            public void onResult(ApiResult result) {

                // The spinner is stopped before the error check, so a failed request also clears
                // it.
                mSwFriend.setRefreshing(false);
                if (result.isError()) return;

                try {
                    // On page 1 (onlyFriends false), incoming and then outgoing requests are added
                    // before the friends; with 2 incoming, 1 outgoing and 10 friends, the first
                    // three cells are the requests.
                    if(!onlyFriends) {
                        JSONObject objReq = result.getJSONResult().getJSONObject("REQUESTS");

                        addFriends(result, objReq.getJSONArray("INCOMING"));
                        addFriends(result, objReq.getJSONArray("OUTGOING"));
                    }

                    JSONObject objFri = result.getJSONResult().getJSONObject("FRIENDS");

                    // The page count is taken from FRIENDS only and set as the loader's maximum
                    // page.
                    mRvFriends.setMaxPage(objFri.getInt("pages"));

                    addFriends(result, objFri.getJSONArray("users"));

                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    private class FriendClick implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) {
            item.click();
        }
    }

    /**
     * One instance handles accept (mAdd true) and another handles refuse (mAdd false).
     */
    private class ClickRequest implements ImageItem.OnItemClickListener {
        private boolean mAdd;

        public ClickRequest(boolean add){
            mAdd=add;
        }

        @Override
        public void onItemClick(ImageItem item) {
            // The cast relies on every item with these buttons being a ProfileItem, which holds
            // for the items addFriends builds.
            ProfileItem friend=(ProfileItem)item;
            String postFix="friends.add/";
            // Accept sets the type to FRIEND and sends friends.add/. Refuse removes the item from
            // the list, sets the type to OTHER and sends friends.delete/.
            friend.setProfileType(ProfileItem.ProfileType.FRIEND);

            if(!mAdd){
                mListFriends.remove(item);

                postFix="friends.delete/";
                friend.setProfileType(ProfileItem.ProfileType.OTHER);
            }

            // The grid is updated before the request is sent, and no result listener is passed, so
            // the local change does not wait for the server.
            mAdapter.notifyDataSetChanged();
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(),
                            postFix),
                    new ApiClient.MapJSON().putMapJSON("REL_USER_ID", friend.getUserID()),
                    null);
        }
    }

    public void onClickSearch(View view){
        ServiceMethods.pressVibration(getActivity());
        startActivity(new Intent(getActivity(), ActivitySearch.class));
    }
}
