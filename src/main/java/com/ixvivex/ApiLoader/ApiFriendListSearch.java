/*
 * Runs a searchable, paged friend list. Typing into the EditText sends a "friends.search/" request
 * for page 1, and a successful reply replaces the rows; scrolling near the bottom requests the
 * next page and appends its rows. The text watcher, the scroll listener and the reply handler
 * share mCurPage, mMaxPage, mListFriends and the scroll listener's counters, and each request is
 * followed at once by advancing mCurPage. The row button changes the friendship type locally and
 * sends a friends.add or friends.delete request.
 */
package com.ixvivex.ApiLoader;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemArrayAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ApiFriendListSearch {
    private final int BEGIN_PAGE = 1;
    /**
     * Page count from the last successful reply, never below 1.
     */
    private int mMaxPage = 1;
    /**
     * The next page to request; each send site increments it right after issuing the request.
     */
    private int mCurPage = BEGIN_PAGE;
    private Activity mContext;
    private EditText mEdtSearch;
    private ListView mLvFriends;
    private ImageItemArrayAdapter mAdapter;
    private List<ProfileItem> mListFriends;
    private final boolean isJuridical;
    private ApiClient mApiClient;
    /**
     * Kept in a field so that loadListFriend can reset its counters when a new query replaces the
     * rows.
     */
    private FriendScroll mScroll;

    public ApiFriendListSearch(Activity context, ListView lvFriends, EditText edtSearch, boolean clickProfile, boolean juridical) {
        mContext = context;
        mEdtSearch = edtSearch;
        mLvFriends = lvFriends;
        mListFriends = new ArrayList<>();
        mApiClient = ApiClient.getInstance();
        isJuridical = juridical;
        // The adapter wraps mListFriends itself, so rows change by mutating that list and then
        // calling notifyDataSetChanged.
        mAdapter = new ImageItemArrayAdapter(mContext, R.layout.item_friend_search, mListFriends);
        mAdapter.getAdapter().setFitAndCrop(true);
        mAdapter.getAdapter().setImgViewId(R.id.img_friend_photo);
        mAdapter.getAdapter().setTxtViewNameId(R.id.txt_friend_name);
        mAdapter.getAdapter().setTxtViewLastnameId(R.id.txt_friend_lastname);
        mAdapter.getAdapter().setImgBtnId(R.id.img_friend_button);
        mAdapter.getAdapter().setShowType(ImageItemAdapter.ImageShowType.SMALL);
        // The button handler is registered for every row, whatever clickProfile is.
        mAdapter.getAdapter().getMapClick().put(R.id.img_friend_button, new FriendClickBtn());
        //при нажатии на фото - переход в профиль
        if (clickProfile)
            mAdapter.getAdapter().getMapClick().put(R.id.img_friend_photo, new FriendClick());
        mLvFriends.setAdapter(mAdapter);
        mEdtSearch.addTextChangedListener(new FriendTextWatcher());
        mScroll = new FriendScroll();
        mLvFriends.setOnScrollListener(mScroll);
        mLvFriends.setSelector(android.R.color.transparent);
    }

    private int getIconAdd() { return R.drawable.ic_menu_add_friend; }
    private int getIconDel() { return 0; }
    private int getIconRequest() { return R.drawable.ic_clock; }
    //Иконка кнопки в зависимости от типа профиля
    private int getAddImage(ProfileItem item) {
        int res = getIconAdd();
        if (item.getProfileType() == ProfileItem.ProfileType.FRIEND || item.getProfileType() == ProfileItem.ProfileType.FRIEND_FAVORITE)
            res = getIconDel();
        if (item.getProfileType() == ProfileItem.ProfileType.FRIEND_INCOMING || item.getProfileType() == ProfileItem.ProfileType.FRIEND_OUTGOING)
            res = getIconRequest();
        return res;
    }

    private boolean getUsersType() {
        return isJuridical;
    }

    /**
     * Returns the page count, never less than 1, so the scroll check always has a bound. If
     * "pages" is missing or reading fails before it, the count is 1. Rows with ACTIVE "N" are
     * skipped. Juridical profile types are added when isJuridical is set, the others when not.
     */
    private int getFriends(ApiResult result) {
        int res = 0;
        try {
            JSONObject obj = result.getJSONResult();
            res = obj.getInt("pages");
            result.getValueFromArray(obj.getJSONArray("users"), new ApiResult.ApiJsonArrayListener() {
                @Override
                public void onGetValue(JSONObject obj) {
                    if (result.getString(obj, "ACTIVE").equals("N")) return;
                    ProfileItem item = new ProfileItem();
                    ApiLoader.loadProfileMinInfo(item, result, obj);
                    ServiceMethods.setProfileClick(mContext, item);
                    item.setImageBtnId(getAddImage(item));
                    // Example: with isJuridical false, a FRIEND row gives false == false and is
                    // added, while a JURIDICAL row gives true == false and is skipped.
                    if ((item.getProfileType() == ProfileItem.ProfileType.JURIDICAL || item.getProfileType() == ProfileItem.ProfileType.JURIDICAL_FOLLOWING) == isJuridical)
                            mListFriends.add(item);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
        return (res > 0) ? res : 1;
    }

    private void loadListFriend(CharSequence q, boolean clear) {
        // PAGE carries mCurPage as it is at call time, converted to a string.
        mApiClient.apiSend(mApiClient.getUrlWithUserSession(mContext, "friends.search/"), new ApiClient.MapJSON().putMapJSON("Q", q).putMapJSON("PAGE", String.valueOf(mCurPage)), new ApiResult.ApiResultListener() {
            @Override
            public void onResult(ApiResult result) {
                if (!result.isError()) {
                    // The old rows stay until a successful response arrives. On an error response
                    // the list is left unchanged. A new query's rows are counted from none, as the
                    // first page's are.
                    if (clear) {
                        mListFriends.clear();
                        mScroll.mPreviousTotal = 0;
                        // Keeping mLoading true stops onScroll from requesting another page until
                        // the list has grown past zero rows.
                        mScroll.mLoading = true;
                    }
                    // getFriends appends to the list, after it was emptied when clear is set.
                    mMaxPage = getFriends(result);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private class FriendTextWatcher implements TextWatcher {
        int previousLength;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            int lng = s.toString().length();
            // Example: typing "a" sends nothing, "ab" sends page 1, and deleting back to "" sends
            // an empty query that reloads the list. A single character left after a deletion sends
            // nothing.
            if (lng > 1 ||  (lng == 0 && previousLength > 0)) {
                mCurPage = BEGIN_PAGE;
                loadListFriend(s.toString(), true);
                // After page 1 is sent, mCurPage becomes 2, so the next load from scrolling asks
                // for page 2.
                mCurPage += 1;
            }
            previousLength = lng;
        }
    }

    private class FriendScroll implements AbsListView.OnScrollListener {
        /**
         * The row count at which the last load was seen to finish.
         */
        private int mPreviousTotal;
        private boolean mLoading;
        private final int CACHE_COUNT = 5;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A load counts as finished once the row count grows past mPreviousTotal.
            if (mLoading && totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
            }

            // Example: with 20 rows, 8 visible and the first visible at 7, 12 <= 12 requests the
            // next page. On an empty list with mCurPage 1 and mMaxPage 1, 0 <= 5 also passes and
            // page 1 of the current text is requested.
            if (!mLoading && mCurPage <= mMaxPage && (totalItemCount - visibleItemCount) <= (firstVisibleItem) + CACHE_COUNT) {
                loadListFriend(mEdtSearch.getText(), false);
                mCurPage += 1;
                mLoading = true;
            }
        }
    }

    private class FriendClickBtn implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) {
            ServiceMethods.pressVibration(mContext);
            ProfileItem profile = (ProfileItem) item;
            // FRIEND and FRIEND_OUTGOING rows send a delete; every other type sends an add.
            boolean del =  Arrays.asList(ProfileItem.ProfileType.FRIEND, ProfileItem.ProfileType.FRIEND_OUTGOING).contains(profile.getProfileType());
            //если FRIEND или FRIEND_OUTGOING - удалить из друзей
            if (del)
                profile.setProfileType(ProfileItem.ProfileType.OTHER);
            //если не в друзьях, то добавить
            if (!del && profile.getProfileType() == ProfileItem.ProfileType.OTHER)
                profile.setProfileType(ProfileItem.ProfileType.FRIEND_OUTGOING);
            // Types other than the four handled here keep their type but still send friends.add.
            if (!del && profile.getProfileType() == ProfileItem.ProfileType.FRIEND_INCOMING)
                profile.setProfileType(ProfileItem.ProfileType.FRIEND);
            item.setImageBtnId(getAddImage(profile));
            mAdapter.notifyDataSetChanged();
            // The null listener means the reply is not read; the row already shows the new type
            // and icon.
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(mContext, del ? "friends.delete/" : "friends.add/"), new ApiClient.MapJSON().putMapJSON("REL_USER_ID", profile.getUserID()), null);
        }
    }

    private class FriendClick implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) {
            item.click();
        }
    }

    public EditText getEditText() {
        return mEdtSearch;
    }

    public ListView getListView() {
        return mLvFriends;
    }
}
