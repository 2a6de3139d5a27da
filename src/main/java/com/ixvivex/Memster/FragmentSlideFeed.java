/*
 * Fragment that shows an event feed with two tabs: the first loads public events and the second
 * loads the user's own events. Above the feed sit a greeting header and a horizontal strip of
 * users from "friends.search/". loadFeed swaps in a fresh list and adapter, then registers a page
 * listener that posts "feed.get/". Each response flows through initListFeed (JSON to FeedItem),
 * initAction (action text and listeners per feed type) and combineFeedItemsByDate (day titles)
 * before the adapter is notified. A calendar dialog lets the user reload the feed for a chosen day
 * or start a capsule for it. mFeedSelected links a row that opened a content or map screen to the
 * result that later comes back in onActivityResult. onCreateView must run first, because every
 * loader, header and adapter used by the other methods is created there.
 */
package com.ixvivex.Memster;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.borax12.materialdaterangepicker.date.MonthAdapter;
import com.ixvivex.Adapter.FeedAdapter;
import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Api.ApiSharedPreferences;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.ListViewLoader;
import com.ixvivex.ApiLoader.RecyclerLoader;
import com.ixvivex.Capsule.ActivityCapsule;
import com.ixvivex.Dialog.DialogCalendar;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.Other.SwipeRefreshMemster;
import com.ixvivex.OtherActivity.ActivityMap;
import com.ixvivex.OtherActivity.ActivitySearch;
import com.ixvivex.Push.CounterHandler;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentSlide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class FragmentSlideFeed extends FragmentSlide {
    private static final String TAG = FragmentSlideFeed.class.getSimpleName();
    /**
     * Positions in the activity's feed TabLayout. The first tab sends PUBLIC=Y, and the second
     * tab's title carries the unread counter set by loadFeedStatus.
     */
    public final static int FIRST_TAB = 0;
    public final static int SECOND_TAB = 1;

    private Context mContext;

    private SwipeRefreshMemster mSwFeed;

    private ListViewLoader mLvFeed;

    /**
     * Replaced by a new ArrayList on every loadFeed call. Response listeners compare their
     * captured list with this field to drop answers meant for an older list, and MenuClick removes
     * items from it.
     */
    private List<FeedItem> mListFeed;
    private FeedAdapter mAdapterFeed;

    /**
     * Created once in onCreateView and handed to mAdapterUsers. loadUsersFeed clears it in place
     * rather than replacing it, so the adapter keeps its reference.
     */
    private List<ImageItem> mListUsers;
    private ImageItemRecyclerAdapter mAdapterUsers;

    private TextView mTxtCalendar;
    private TabLayout mTabLayoutFeed;

    /**
     * Header holding the horizontal user strip. It is added to the list only when the first tab is
     * selected at view creation, and it gets a 200 px top padding whenever the greeting header is
     * absent.
     */
    private View mFeedHeaderUsers;

    /**
     * Greeting header with avatar, hide and search buttons. It is added unless the "feed_header"
     * preference was set by HeaderClickHide.
     */
    private View mFeedHeader;
    private ImageView mImgHeader;
    private TextView mTxtHeader;

    private View mLoutUsers;

    /**
     * Row whose content or map screen was started for a result. Click listeners built in
     * initAction set it, and onActivityResult reads and clears it.
     */
    private FeedItem mFeedSelected;

    /**
     * One dialog reused both by the calendar menu and by each feed row's menu. showMenuCalendar
     * clears it before adding entries.
     */
    private DialogMenuListView mLvMenu;
    private TextView mMenuCalendar;

    private FloatingActionButton fabCapsule;

    private ApiClient mApiClient;

    private RecyclerLoader mRvUsers;

    /**
     * Built at the end of onCreateView. The calendar menu listeners read its selected day, then
     * dismiss it.
     */
    private DialogCalendar mCalendar;

    public FeedAdapter getAdapterFeed() {
        return mAdapterFeed;
    }

    public void setAdapterFeed(FeedAdapter mAdapterFeed) {
        this.mAdapterFeed = mAdapterFeed;
    }

    public List<FeedItem> getListFeed() {
        return mListFeed;
    }

    public void setListFeed(List<FeedItem> mListFeed) {
        this.mListFeed = mListFeed;
    }

    /**
     * Builds the calendar action menu from the two flags computed in DateSelect. The time entry
     * passes index 0 and the geo entry passes index 1 to MenuAddCapsuleClick. The cancel entry is
     * added in every case, last and with no listener, so the menu never shows up empty.
     */
    private void showMenuCalendar(boolean showCapsule, boolean showFeed) {
        mLvMenu.clear();
        if (showCapsule) {
            mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_time, getString(R.string.capsule_time_full), new MenuAddCapsuleClick(0)));
            mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_geo, getString(R.string.capsule_geo_full), new MenuAddCapsuleClick(1)));
        }
        if (showFeed)
            mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_feed, getString(R.string.menu_calendar_to_feed), new MenuLoadOnDateClick()));

        mLvMenu.addItem(new ImageItem(R.drawable.ic_close, getString(R.string.menu_cancel)));
        mLvMenu.show(getFragmentManager());
    }

    /**
     * Turns the day picked in mCalendar into a FeedCalendar and reloads the current tab for that
     * day. loadFeed then shows that day of month and sends the date as DATE in "dd.MM.yyyy" form.
     */
    private class MenuLoadOnDateClick implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) {
            FeedItem.FeedCalendar cal = new FeedItem.FeedCalendar();
            MonthAdapter.CalendarDay day = mCalendar.getSelectedDay();
            // The selected day is read before dismissing, so the dialog's state is still
            // available.
            mCalendar.dismiss();
            cal.set(day.getYear(), day.getMonth(), day.getDay());
            loadFeed(mTabLayoutFeed.getSelectedTabPosition() == FIRST_TAB, cal, false);
        }
    }

    /**
     * Starts the add-capsule screen with the capsule kind index and the picked day as epoch
     * millis.
     */
    private class MenuAddCapsuleClick implements ImageItem.OnItemClickListener {

        private int mIndex;

        public MenuAddCapsuleClick(int index) {
            mIndex = index;
        }

        @Override
        public void onItemClick(ImageItem item) {
            MonthAdapter.CalendarDay day = mCalendar.getSelectedDay();
            // Only year, month and day are overwritten, so the current time of day is kept.
            // Picking a day at 15:30 yields that day at 15:30 plus the current seconds.
            Calendar cal = Calendar.getInstance();
            cal.set(day.getYear(), day.getMonth(), day.getDay());
            cal.set(day.getYear(), day.getMonth(), day.getDay());
            ServiceMethods.startActivityAddCapsule(getActivity(), mIndex, "", cal.getTimeInMillis(), false);
            mCalendar.dismiss();
        }
    }

    /**
     * Acts only when a row was marked before leaving. Other results, such as request code 100 from
     * the capsule button, are ignored unless a row happens to be marked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mFeedSelected != null) {

            // The tab counter is refreshed on every return while a row is marked, whatever the
            // request code.
            loadFeedStatus();

            if (requestCode == Constants.REQUEST_CODE_FEED_CONTENT) {
                // Copies like state and counts from the returned item, so the row matches the
                // content screen without reloading the feed. Opening content also marks the row
                // opened.
                FeedItem feed = data.getParcelableExtra("PUT_EXTRA_FEED_ITEM");
                mFeedSelected.setOpened(true);
                mFeedSelected.setOpenView(true);
                mFeedSelected.setLikeChecked(feed.isLikeChecked());
                mFeedSelected.setLikeCount(feed.getLikeCount());
                mFeedSelected.setCommentCount(feed.getCommentCount());
            }
            if (requestCode == Constants.REQUEST_CODE_MAP) {
                // The open state comes from the map screen's boolean extra, defaulting to false. A
                // geo-public item that is now open also takes the user who opened it, and is
                // marked open to all.
                mFeedSelected.setOpened(data.getBooleanExtra("PUT_EXTRA_OPENED", false));
                mFeedSelected.setOpenView(mFeedSelected.isOpened());
                if (mFeedSelected.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET_PUBLIC && mFeedSelected.isOpened()) {
                    FeedItem item = data.getParcelableExtra("PUT_EXTRA_FEED_ITEM");
                    mFeedSelected.setUserOpened(item.getUserOpened());
                    mFeedSelected.setOpenToAll(mFeedSelected.isOpened());
                }
            }

            // Re-run because action text and listeners depend on open state. For example,
            // POST_TIME_SEND gains its menu only when openView is true, and GEO_SET_PUBLIC
            // switches to the content listener for the user who opened it.
            initAction(mFeedSelected);
            mAdapterFeed.notifyDataSetChanged();

            // Cleared so that a later, unrelated result does not touch this row.
            mFeedSelected = null;
        }
    }

        /**
         * Maps a feed type id to action text and click and menu listeners. The "he" or "she"
         * string is chosen by comparing the initiator's gender with "M", so any other value uses
         * the "she" text. The self text is used when the initiator id equals the current user id.
         * Returns true for every type listed in the switch and false for any other id, which
         * initListFeed then drops.
         */
        private boolean initAction(final FeedItem feed) {

            // CALLBACKS
            final boolean isLatLng = feed.getLatLng() != null;
            final boolean isSelf = feed.getUserInitiator().getUserID().equals(mApiClient.getUserId());
            final boolean isGenderMan = feed.getUserInitiator().getGender().equals("M");
            // Shared by both friend feed types: opens the current user's friend list, not the
            // initiator's.
            ImageItem.OnItemClickListener clickFriendList = new ImageItem.OnItemClickListener() {
                @Override
                public void onItemClick(ImageItem item) {
                    startActivity(ServiceMethods.getIntentFriends(getActivity(), mApiClient.getUserId()));
                }
            };
            ImageItem.OnItemClickListener clickMenu = new MenuClick();
            ImageItem.OnItemClickListener clickContent = new ImageItem.OnItemClickListener() {
                @Override
                public void onItemClick(ImageItem item) {
                    // The row is remembered before leaving so that onActivityResult can update it
                    // from the returned extras.
                    mFeedSelected = feed;
                    startActivityForResult(ServiceMethods.getIntentFeedContent(getActivity(),
                            feed), Constants.REQUEST_CODE_FEED_CONTENT);
                }
            };
            ImageItem.OnItemClickListener clickMap = new ImageItem.OnItemClickListener() {
                @Override
                public void onItemClick(ImageItem item) {
                    mFeedSelected = feed;
                    startActivityForResult(new Intent(getActivity(),
                            ActivityMap.class).putExtra("PUT_EXTRA_FEED_ITEM", feed), Constants.REQUEST_CODE_MAP);
                }
            };

            // Cleared first so a re-run from onActivityResult never keeps the text of an earlier
            // pass.
            feed.setAction("");
            boolean add = false;
            switch (feed.getFeedId()) {
                case FeedItem.FEED_ID_FRIEND_ADD: {
                    feed.setAction(getString(R.string.feed_type_add_friend));
                    feed.setOnItemClickListener(clickFriendList);
                    add = true;
                    break;
                }
                case FeedItem.FEED_ID_FRIEND_CONFIRM: {
                    feed.setAction(getString(isGenderMan ? R.string.feed_type_he_confirmed_friend : R.string.feed_type_she_confirmed_friend));
                    feed.setOnItemClickListener(clickFriendList);
                    add = true;
                    break;
                }
                case FeedItem.FEED_ID_POST_TIME_SEND: {

                    // Share and the row menu are offered only while openView is set. The tap
                    // always opens content.
                    if (feed.isOpenView()) {
                        feed.setMayShare(true);
                        feed.setMenuClickListener(clickMenu);
                    }

                    if (isSelf)
                        feed.setAction(getString(R.string.feed_type_self_send_time));
                    else
                        feed.setAction(getString(isGenderMan ? R.string.feed_type_he_send_time : R.string.feed_type_she_send_time));

                    feed.setOnItemClickListener(clickContent);
                    add = true;
                    break;
                }
                case FeedItem.FEED_ID_POST_GEO_SET: {

                    // Both branches open the map on tap. openView only adds the share permission.
                    if (feed.isOpenView()) {
                        feed.setMayShare(true);
                        feed.setOnItemClickListener(clickMap);
                    } else {
                        feed.setOnItemClickListener(clickMap);
                    }

                    if (isSelf)
                        feed.setAction(getString(R.string.feed_type_self_set_geo));
                    else
                        feed.setAction(getString(isGenderMan ? R.string.feed_type_he_set_geo : R.string.feed_type_she_set_geo));

                    add = true;
                    break;
                }
                case FeedItem.FEED_ID_POST_RECEIVED: {

                    // A received capsule is always shown closed, whatever the server sent. The
                    // latitude/longitude check picks the geo or time wording.
                    feed.setOpenView(false);

                    if (isLatLng)
                        feed.setAction(getString(isGenderMan ? R.string.feed_type_he_get_capsule_geo : R.string.feed_type_she_get_capsule_geo));
                    else
                        feed.setAction(getString(isGenderMan ? R.string.feed_type_he_get_capsule_time : R.string.feed_type_she_get_capsule_time));
                    feed.setOnItemClickListener(clickContent);

                    add = true;
                    break;
                }
                case FeedItem.FEED_ID_POST_OPENED: {

                    feed.setOpenView(false);

                    if (isLatLng)
                        feed.setAction(getString(isGenderMan ? R.string.feed_type_he_open_geo : R.string.feed_type_she_open_geo));
                    else
                        feed.setAction(getString(isGenderMan ? R.string.feed_type_he_open_time : R.string.feed_type_she_open_time));

                    feed.setMenuClickListener(clickMenu);
                    feed.setOnItemClickListener(clickContent);
                    add = true;
                    break;
                }
                case FeedItem.FEED_ID_POST_DID_PUBLIC: {

                    // A post made public is always shown open, unlike the received and opened
                    // types above, which force it closed.
                    feed.setOpenView(true);

                    if (isLatLng) {
                        if (isSelf)
                            feed.setAction(getString(R.string.feed_type_self_share_geo));
                        else
                            feed.setAction(getString(isGenderMan ? R.string.feed_type_he_share_geo : R.string.feed_type_she_share_geo));
                    } else {
                        if (isSelf)
                            feed.setAction(getString(R.string.feed_type_self_share_time));
                        else
                            feed.setAction(getString(isGenderMan ? R.string.feed_type_he_share_time : R.string.feed_type_she_share_time));
                    }

                    feed.setMenuClickListener(clickMenu);
                    feed.setOnItemClickListener(clickContent);
                    add = true;
                    break;
                }
                case FeedItem.FEED_ID_POST_DID_OPEN_PUBLIC: {

                    if (isLatLng) {
                        if (isSelf)
                            feed.setAction(getString(R.string.feed_type_you_open_geo_public));
                        else
                            feed.setAction(getString(isGenderMan ? R.string.feed_type_he_open_geo_public : R.string.feed_type_she_open_geo_public));
                    } else {
                        if (isSelf)
                            feed.setAction(getString(R.string.feed_type_you_open_time));
                        else
                            feed.setAction(getString(isGenderMan ? R.string.feed_type_he_open_time : R.string.feed_type_she_open_time));
                    }
                    feed.setMenuClickListener(clickMenu);
                    feed.setOnItemClickListener(clickContent);

                    add = true;
                    break;
                }
                case FeedItem.FEED_ID_POST_COMMENT: {

                    if (isLatLng)
                        feed.setAction(getString(isGenderMan ? R.string.feed_type_he_comment_geo : R.string.feed_type_she_comment_geo));
                    else
                        feed.setAction(getString(isGenderMan ? R.string.feed_type_he_comment_time : R.string.feed_type_she_comment_time));
                    feed.setOnItemClickListener(clickContent);

                    add = true;
                    break;
                }
                case FeedItem.FEED_ID_POST_COMMENT_REPLY: {

                    feed.setAction(getString(isGenderMan ? R.string.feed_type_he_recomment : R.string.feed_type_she_recomment));
                    feed.setOnItemClickListener(clickContent);

                    add = true;
                    break;
                }
                case FeedItem.FEED_ID_POST_LIKE_ADD: {

                    if (isLatLng)
                        feed.setAction(getString(isGenderMan ? R.string.feed_type_he_like_geo : R.string.feed_type_she_like_geo));
                    else
                        feed.setAction(getString(isGenderMan ? R.string.feed_type_he_like_time : R.string.feed_type_she_like_time));

                    feed.setOnItemClickListener(clickContent);

                    add = true;
                    break;
                }
                // The gendered text is set first and then overwritten by the self text for the
                // current user's own item.
                case FeedItem.FEED_ID_POST_GEO_SET_PUBLIC: {

                    feed.setOpenView(false);
                    feed.setAction(getString(isGenderMan ? R.string.feed_type_he_set_geo_public : R.string.feed_type_she_set_geo_public));

                    feed.setOnItemClickListener(clickMap);

                    if (isSelf)
                        feed.setAction(getString(R.string.feed_type_self_set_geo_public));

                    // Once open to all, the opener's profile becomes clickable. The row opens
                    // content instead of the map only when the opener is the current user.
                    if (feed.isOpenToAll()) {
                        ServiceMethods.setProfileClick(getActivity(), feed.getUserOpened());
                        if(feed.getUserOpened().getUserID().equals(mApiClient.getUserId()))
                            feed.setOnItemClickListener(clickContent);
                    }
                    feed.setMenuClickListener(clickMenu);
                    add = true;
                    break;
                }
                // Birthday rows get no tap or menu listener. They are re-typed as celebrations so
                // the adapter can render them apart.
                case FeedItem.FEED_ID_USER_BIRTHDAY: {
                    feed.setOpenView(true);
                    feed.setFeedType(FeedItem.FeedType.EVENT_CELEBRATION);
                    add = true;
                    break;
                }
            }

            return add;
        }

        /**
         * Refreshes the tab counter whenever the fragment becomes visible again.
         */
        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            if (hidden != true)
                loadFeedStatus();
        }

        /**
         * Reads the stored counter and appends it to the second tab's title. A counter of 3 gives
         * the "my events" text followed by " +3", and zero or less gives the plain text. Nothing
         * happens while the tab layout is still null, which is the case before onCreateView.
         */
        public void loadFeedStatus() {
            CounterHandler counterHandler = new CounterHandler(getActivity());
            Integer cnt = counterHandler.getCounter();

            if (mTabLayoutFeed != null)
                if (cnt > 0)
                    mTabLayoutFeed.getTabAt(SECOND_TAB).setText(getString(R.string.feed_event_my) + " +" + cnt);
                else
                    mTabLayoutFeed.getTabAt(SECOND_TAB).setText(getString(R.string.feed_event_my));
        }

        /**
         * Parses the "feed" array into FeedItem objects. PUBLIC "Y" gives EVENT_PUBLIC and any
         * other value gives EVENT_MY. Each object has its own try, so one bad entry is logged and
         * skipped while the rest still load. A failure to read the array itself leaves the list
         * unchanged.
         */
        private void initListFeed(final ApiResult result, final List<FeedItem> list) {
            try {
                result.getValueFromArray(result.getJSONResult().getJSONArray("feed"), new ApiResult.ApiJsonArrayListener() {
                    @Override
                    public void onGetValue(JSONObject obj) {
                        try {
                            FeedItem item = new FeedItem(obj.getString("PUBLIC").equals("Y") ? FeedItem.FeedType.EVENT_PUBLIC : FeedItem.FeedType.EVENT_MY);
                            item.setFeedId(obj.getInt("TYPE"));
                            item.setFeedUUId(obj.getInt("ID"));
                            item.setOpened(result.getString(obj, "OPENED").equals("Y"));
                            item.setChecked("Y".equals(result.getString(obj, "CHECKED")));
                            item.getActivateDate().setDateTime(obj.getString("DATE"));
                            // The short and full date strings are derived here, before the
                            // birthday branch changes the activate date. Birthday rows therefore
                            // keep the event DATE in their day titles.
                            item.setFeedDate(item.getActivateDate().getDateTime(FeedItem.FeedCalendar.FORMAT_SHORT));
                            item.setFullFeedDate(item.getActivateDate().getDateTime(FeedItem.FeedCalendar.FORMAT_FULL));

                            if (obj.has("SENDER")) {
                                ApiLoader.loadProfileMinInfo(item.getUserInitiator(), result, obj.getJSONObject("SENDER"));
                                ServiceMethods.setProfileClick(getActivity(), item.getUserInitiator());
                            }

                            if (obj.has("POST")) {
                                ApiLoader.loadPost(getActivity(), item, result, obj.getJSONObject("POST"));
                                ServiceMethods.setProfileClick(getActivity(), item.getUserAuthor());
                            }

                            // Birthday rows show the BACKGROUND image as their only media, and
                            // their activate date becomes the initiator's birthday, which is
                            // parsed as "dd.MM.yyyy".
                            if (item.getFeedId() == FeedItem.FEED_ID_USER_BIRTHDAY) {
                                ImageItem img = new ImageItem();
                                img.setImageUrl(obj.getString("BACKGROUND"));
                                item.getListMedia().add(img);

                                item.setText(getString(R.string.feed_birthday_text));
                                item.getActivateDate().setDateTime(item.getUserInitiator().getBirthday(), "dd.MM.yyyy");
                            }

                            // Only items whose type initAction handles reach the list. Items are
                            // appended in server order.
                            if (initAction(item))
                                list.add(item);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reloads the current tab without a date filter.
         */
        private class EventCheckedChange implements RadioGroup.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                loadFeed(mTabLayoutFeed.getSelectedTabPosition() == FIRST_TAB, null, false);
            }
        }

        /**
         * Handles the button on a user card. For OTHER it sends a friend request, and only on
         * success shows the clock icon and the FRIEND type. For JURIDICAL it sends the same
         * request to follow. Other profile types ignore the tap.
         */
        private class UserItemClickListener implements ImageItem.OnItemClickListener {
            @Override
            public void onItemClick(final ImageItem item) {

                final ProfileItem user = (ProfileItem) item;

                String postfix = "friends.add/";
                if (user.getProfileType() == ProfileItem.ProfileType.OTHER) {
                    mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), postfix), new ApiClient.MapJSON().putMapJSON("REL_USER_ID", user.getUserID()), new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (!result.isError()) {
                                user.setImageBtnId(com.ixvivex.R.drawable.ic_clock);
                                user.setProfileType(ProfileItem.ProfileType.FRIEND);
                                Toast.makeText(getActivity(), "Friend request successfully complete", Toast.LENGTH_SHORT).show();
                                mAdapterUsers.notifyDataSetChanged();
                            }
                        }
                    });
                    return;
                }

                if (user.getProfileType() == ProfileItem.ProfileType.JURIDICAL) {
                    // The type changes before the reply arrives. An error reply only shows a
                    // toast, while success clears the button icon (0) and sets the type again.
                    user.setProfileType(ProfileItem.ProfileType.JURIDICAL_FOLLOWING);
                    mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), postfix), new ApiClient.MapJSON().putMapJSON("REL_USER_ID", user.getUserID()), new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (result.isError()) {
                                Toast.makeText(getActivity(), "Something go wrong", Toast.LENGTH_SHORT).show();
                            } else {
                                user.setImageBtnId(0);
                                user.setProfileType(ProfileItem.ProfileType.JURIDICAL_FOLLOWING);
                                Toast.makeText(getActivity(), "Follow request successfully complete", Toast.LENGTH_SHORT).show();
                                mAdapterUsers.notifyDataSetChanged();
                            }
                        }
                    });

                    return;
                }
            }
        }

        /**
         * Accept (true) or refuse (false) of a friend request. The card is updated and redrawn
         * before the request is sent, and the reply is ignored because no listener is passed.
         * Accepting posts "friends.add/" and marks FRIEND. Refusing posts "friends.delete/" and
         * restores OTHER with the add-user icon.
         */
        private class ClickRequest implements ImageItem.OnItemClickListener {

            private boolean mAdd;

            public ClickRequest(boolean add) {
                mAdd = add;
            }

            @Override
            public void onItemClick(ImageItem item) {
                final ProfileItem friend = (ProfileItem) item;
                String postfix = "friends.add/";

                friend.setProfileType(ProfileItem.ProfileType.FRIEND);

                if (!mAdd) {
                    postfix = "friends.delete/";
                    friend.setProfileType(ProfileItem.ProfileType.OTHER);
                    friend.setImageBtnId(R.drawable.ic_plus_user);
                }

                mAdapterUsers.notifyDataSetChanged();
                mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), postfix), new ApiClient.MapJSON().putMapJSON("REL_USER_ID", friend.getUserID()), null);
            }
        }

        /**
         * A photo tap is passed to the item's own listener, which loadUsersFeed sets to open the
         * profile.
         */
        private class NewUsersClick implements ImageItem.OnItemClickListener {
            @Override
            public void onItemClick(ImageItem item) {
                item.click();
            }
        }

        /**
         * all picks the public feed. A null calendar means no date filter. fromSwipeRefresh zeroes
         * the unread counter for the own-events tab. The list is cleared and both headers are
         * hidden until the first response, which shows them again.
         */
        private void loadFeed(final boolean all, final FeedItem.FeedCalendar calendar, final boolean fromSwipeRefresh) {

            mLvFeed.reset();
            mLvFeed.hideFooter();

            mSwFeed.setRefreshing(true);
            mFeedHeader.setVisibility(View.GONE);
            mFeedHeaderUsers.setVisibility(View.GONE);

            // name and avatar in the header
            loadFeedStatus();
            ApiLoader.loadProfileItem(getActivity(), false, new Predicate<ProfileItem>() {
                @Override
                public boolean apply(ProfileItem profileItem) {

                    boolean result = true;

                    if (!isAdded())
                        result = false;
                    else {
                        mTxtHeader.setText(getString(R.string.feed_header_text_hello) + ", " + profileItem.getFullName() + "!");
                        ServiceMethods.loadRoundedImage(getActivity(), mImgHeader, profileItem.getImageUrlSmall(), true);
                    }
                    return result;
                }
            });

            // СТАВИМ ТЕКУЩУЮ ДАТУ В КАЛЕНДАРЬ
            if (calendar == null)
                mTxtCalendar.setText("" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            else
                mTxtCalendar.setText("" + calendar.get(Calendar.DAY_OF_MONTH));

            // ADAPTER INIT
            mListFeed = new ArrayList<>();
            // A new list and adapter for every call. The adapter is attached to the list view only
            // after the page listener is set.
            mAdapterFeed = new FeedAdapter(getActivity(), mListFeed);
            // Captured so each response can tell whether a newer loadFeed call has replaced the
            // list since the request went out.
            final List<FeedItem> listFeed = mListFeed;

            final String valuePublic = all ? "Y" : "N";

            // ONLOAD FEED
            mLvFeed.setOnLoadNextListener(new ListViewLoader.OnLoadNextListener() {
                @Override
                public void onLoadNext(int curPage) {

                    // Later pages show the footer spinner. The first page relies on the
                    // swipe-refresh indicator set above.
                    if (curPage != 1)
                        mLvFeed.showFooter();

                    // Runs on every page loaded by this call, not just the first, so the counter
                    // stays zero while paging the own tab after a pull-to-refresh.
                    if (valuePublic.equals("N") && fromSwipeRefresh) {
                        CounterHandler counterHandler = new CounterHandler(getActivity());
                        counterHandler.saveCounter(new Integer(0));
                        loadFeedStatus();
                    }

                    ApiClient.MapJSON map = new ApiClient.MapJSON()
                            .putMapJSON("PUBLIC", valuePublic)
                            .putMapJSON("PAGE", "" + curPage);

                    if (calendar != null)
                        map.put("DATE", calendar.getDateTime("dd.MM.yyyy"));

                    mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "feed.get/"), map, new ApiResult.ApiResultListener() {

                        @Override
                        public void onResult(ApiResult result) {
                            // An answer to an earlier call of loadFeed (another date or a
                            // refresh) is dropped: a new list has replaced the one it was for.
                            if (listFeed != mListFeed)
                                return;
                            try {
                                if (result.isError())
                                    return;

                                // New items are appended, and date titles are then recomputed over
                                // the whole list, earlier pages included.
                                initListFeed(result, mListFeed);

                                combineFeedItemsByDate(mListFeed);

                                // The page count from the server bounds further onLoadNext calls.
                                mLvFeed.setMaxPage(result.getInt("pages"));
                                mLvFeed.hideFooter();

                                mAdapterFeed.notifyDataSetChanged();
                                mAdapterUsers.notifyDataSetChanged();

                            } catch (Exception e) {
                                Log.d(TAG, e.getLocalizedMessage());
                            } finally {

                                // The finally block also runs after the early error return inside
                                // the try, so the spinner stops and headers come back even on
                                // errors. A stale response returns before the try and leaves the
                                // spinner to the newer call.
                                mSwFeed.setRefreshing(false);

                                mLvFeed.hideFooter();

                                // The public tab reveals the user strip. The own tab instead
                                // removes the strip's padding, leaving it hidden.
                                if (all)
                                    mFeedHeaderUsers.setVisibility(View.VISIBLE);
                                else
                                    mFeedHeaderUsers.setPadding(0, 0, 0, 0);

                                mFeedHeader.setVisibility(View.VISIBLE);
                            }
                        }

                        // Sets day titles (today / yesterday / day before) and marks items sharing a date with an earlier one
                        private void combineFeedItemsByDate(List<FeedItem> listFeed) throws ParseException {

                            Set<String> eventsMonths = new HashSet<>();
                            for (FeedItem item : listFeed) {
                                // The short date must hold a comma, with the date before it and
                                // the time after it. Without one, reading the second part throws,
                                // and the catch in onResult logs it, skipping the remaining rows.
                                String[] strArr = item.getFeedDate().split(",");
                                String dateStr = strArr[0].trim();
                                String time = strArr[1].trim();
                                item.setFeedItemTime(time);

                                Calendar today = Calendar.getInstance();

                                Calendar yesterday = Calendar.getInstance();
                                yesterday.add(Calendar.DATE, -1);

                                Calendar dayBeforeYesterday = Calendar.getInstance();
                                dayBeforeYesterday.add(Calendar.DATE, -2);

                                Calendar cal = Calendar.getInstance();
                                // Parsed with the default locale, so month names in the full date
                                // string must be written in that same locale.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
                                cal.setTime(sdf.parse(item.getFullFeedDate()));

                                // Year and day of year are compared together, so boundaries
                                // between years work. On 1 January, "yesterday" is 31 December of
                                // the previous year, because add() also rolls the year back.
                                if ((today.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) &&
                                        (today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))) {
                                    item.setFeedItemTitleDate(getString(R.string.feed_time_today));
                                } else if ((yesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) &&
                                        (yesterday.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))) {
                                    item.setFeedItemTitleDate(getString(R.string.feed_time_yesterday));

                                } else if ((dayBeforeYesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) &&
                                        (dayBeforeYesterday.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))) {
                                    item.setFeedItemTitleDate(getString(R.string.feed_time_before_yesterday));
                                } else {
                                    item.setFeedItemTitleDate(dateStr);
                                }
                                // A date counts as repeated when adding it leaves the set size
                                // unchanged. For dates A, A, B the flags are false, true, false.
                                // Only first appearance matters, not adjacency, so for A, B, A the
                                // third row is flagged too.
                                int sizeBefore = eventsMonths.size();
                                eventsMonths.add(dateStr);
                                int sizeAfter = eventsMonths.size();
                                if (sizeBefore == sizeAfter)
                                    item.setOnSameDateAsPrevInFeed(true);
                                else
                                    item.setOnSameDateAsPrevInFeed(false);
                            }
                        }
                    });
                }
            });
            mLvFeed.setAdapter(mAdapterFeed);

            // CLICK
            mLvFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ListView positions count header views, so they are subtracted to get the
                    // list index. With both headers added, position 2 maps to item 0. A tap on a
                    // header or the footer maps to no item and does nothing.
                    position -= mLvFeed.getHeaderViewsCount();
                    if (position >= 0 && position < mAdapterFeed.getCount())
                        mAdapterFeed.getItem(position).click();
                }
            });
        }

        /**
         * Clears the user strip and restarts its paging. Each page posts "friends.search/" with an
         * empty query and a limit of 25, then appends the users and redraws the strip once per
         * page.
         */
        private void loadUsersFeed() {
            mListUsers.clear();
            mAdapterUsers.notifyDataSetChanged();

            // Сброс счетчика
            mRvUsers.reset();

            // LOAD
            mRvUsers.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener() {
                @Override
                public void onLoadNext(int curPage) {

                    mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "friends.search/"), new ApiClient.MapJSON()
                            .putMapJSON("PAGE", Integer.toString(curPage))
                            .putMapJSON("Q", "")
                            .putMapJSON("LIMIT", "25"), new ApiResult.ApiResultListener() {

                        @Override
                        public void onResult(final ApiResult result) {
                            if (result.isError())
                                return;

                            try {
                                mRvUsers.setMaxPage(result.getInt("pages"));

                                result.getValueFromArray(result.getJSONResult().getJSONArray("users"), new ApiResult.ApiJsonArrayListener() {
                                    @Override
                                    public void onGetValue(JSONObject obj) {

                                        final ProfileItem profile = new ProfileItem();
                                        ApiLoader.loadProfileMinInfo(profile, result, obj);

                                        // A non-empty city is prefixed with ", ", so an empty city
                                        // leaves just the age and the year text.
                                        String city = result.getString(obj, "PERSONAL_CITY");
                                        if (!city.equals(""))
                                            city = ", " + city;

                                        // getString needs an attached fragment, hence the detach
                                        // check. Juridical profiles get no age subtitle.
                                        if (!isDetached() && profile.getProfileType() != ProfileItem.ProfileType.JURIDICAL_FOLLOWING &&
                                                profile.getProfileType() != ProfileItem.ProfileType.JURIDICAL)
                                            profile.setText(result.getString(obj, "AGE") + " " + getString(R.string.year_old) + " " + city);


                                        // The button icon follows the relation. JURIDICAL gets the
                                        // add icon and an outgoing request gets the clock.
                                        // Following, friend and incoming requests keep whatever
                                        // icon they had, and every other type gets the add-user
                                        // icon.
                                        switch (profile.getProfileType()) {
                                            case JURIDICAL:
                                                profile.setImageBtnId(com.ixvivex.R.drawable.fab_add);
                                                break;
                                            case FRIEND_OUTGOING:
                                                profile.setImageBtnId(com.ixvivex.R.drawable.ic_clock);
                                                break;
                                            case JURIDICAL_FOLLOWING:
                                            case FRIEND:
                                            case FRIEND_INCOMING:
                                                break;
                                            default:
                                                profile.setImageBtnId(com.ixvivex.R.drawable.ic_plus_user);
                                                break;
                                        }


                                        profile.setOnItemClickListener(new ImageItem.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(ImageItem item) {
                                                ServiceMethods.startActivityProfile(getActivity(), (ProfileItem) item);
                                            }
                                        });

                                        mListUsers.add(profile);
                                    }
                                });

                                mAdapterUsers.notifyDataSetChanged();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Vibrates, then opens the search screen.
         */
        private class SearchClick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                ServiceMethods.pressVibration(getActivity());
                startActivity(new Intent(getActivity(), ActivitySearch.class));
            }
        }

        /**
         * Removes the greeting header and pushes the user strip down 200 px in its place. The
         * persisted "feed_header" flag makes onCreateView skip the greeting header from then on.
         */
        private class HeaderClickHide implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                mLvFeed.removeHeaderView(mFeedHeader);
                mFeedHeaderUsers.setPadding(0, 200, 0, 0);
                ApiSharedPreferences.putBoolKey(getActivity(), "feed_header", true);
            }
        }

        // LOAD
        private class RefreshEvent implements SwipeRefreshLayout.OnRefreshListener {
            @Override
            public void onRefresh() {
                loadUsersFeed();
                loadFeed(mTabLayoutFeed.getSelectedTabPosition() == FIRST_TAB, null, true);
            }
        }

        // CLICK MENU FEED
        private class MenuClick implements ImageItem.OnItemClickListener {
            @Override
            public void onItemClick(ImageItem item) {
                final FeedItem feed = (FeedItem) item;
                ServiceMethods.initMenuFeed(getActivity(), mLvMenu, feed, new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (!result.isError()) {
                            feed.setShared(!feed.isShared());
                            if (feed.getFeedType() == FeedItem.FeedType.EVENT_PUBLIC && !feed.isShared()) {
                                mListFeed.remove(feed);
                                mAdapterFeed.notifyDataSetChanged();
                            }
                        }
                    }
                });
                mLvMenu.show(getFragmentManager());
            }
        }

        /**
         * Opens the date dialog through the activity's fragment manager. Any exception is logged
         * instead of crashing.
         */
        private class CalendarClick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                try {
                    ServiceMethods.pressVibration(getActivity());
                    mCalendar.show(getActivity().getFragmentManager(), "CalendarDialog");
                } catch (Exception e) {
                    Log.e("myTag", "fragmentSlideFeed bug: error calendar");
                }
            }
        }

        /**
         * Today at midnight is the reference point. A future day offers only capsules, a past day
         * offers only loading the feed, and today offers both, because both comparisons hold at
         * equality.
         */
        private class DateSelect implements DialogCalendar.OnDateSelectListener {
            @Override
            public void onDateSelect(int year, int monthOfYear, int dayOfMonth) {
                Calendar now = Calendar.getInstance();
                now.set(Calendar.HOUR,0);
                now.set(Calendar.HOUR_OF_DAY,0);
                now.set(Calendar.MINUTE,0);
                now.set(Calendar.SECOND,0);
                now.set(Calendar.MILLISECOND,0);

                boolean showCapsule = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0, 0).compareTo(now) >= 0;
                boolean showFeed = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0, 0).compareTo(now) <= 0;
                showMenuCalendar(showCapsule, showFeed);
            }
        }

        /**
         * Builds the fragment with slide arguments naming its title layout, its list content
         * layout and its background color.
         */
        public static FragmentSlideFeed newInstance() {
            FragmentSlideFeed frg = new FragmentSlideFeed();
            frg.setArguments(FragmentSlide.getBundle(new SlideParcelable(R.layout.fragment_title_null, R.layout.fragment_slide_content_listview, R.color.gray_light)));
            return frg;
        }

        /**
         * Alternative factory with empty arguments that only stores the given context.
         */
        public static FragmentSlideFeed getInstance(Context context) {
            Bundle args = new Bundle();
            FragmentSlideFeed fragment = new FragmentSlideFeed();
            fragment.setArguments(args);
            fragment.setContext(context);
            return fragment;
        }


        public void setContext(Context context) {
            mContext = context;
        }

        /**
         * Enables this fragment's options menu.
         */
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            setHasOptionsMenu(true);
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The base slide inflates the content layout that holds the list, the refresh layout
            // and the capsule button.
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // The tab layout and the calendar text belong to the activity, not this fragment's
            // layout, so they are found through getActivity().
            mTabLayoutFeed = (TabLayout) getActivity().findViewById(R.id.tabs_feed_fragment);
            mTxtCalendar = (TextView) getActivity().findViewById(R.id.txt_feed_calendar);
            // CALENDAR
            mLvMenu = new DialogMenuListView();

            mApiClient = ApiClient.getInstance();

            mLvFeed = (ListViewLoader) view.findViewById(R.id.lv_slide_content);

            mSwFeed = (SwipeRefreshMemster) view.findViewById(R.id.sw_slide_content);

            fabCapsule = (FloatingActionButton) view.findViewById(R.id.add_capsule_fab);

            fabCapsule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 100 is not matched in onActivityResult. It changes nothing
                    // there unless a row is still marked as selected.
                    startActivityForResult(new Intent(getActivity(), ActivityCapsule.class), 100);
                }
            });

            // HEADER
            mFeedHeader = getActivity().getLayoutInflater().inflate(R.layout.feed_header, null);
            mFeedHeader.findViewById(R.id.btn_feed_header_hide).setOnClickListener(new HeaderClickHide());
            mFeedHeader.findViewById(R.id.btn_feed_header_find).setOnClickListener(new SearchClick());
            mImgHeader = (ImageView) mFeedHeader.findViewById(R.id.img_feed_header_profile);
            mTxtHeader = (TextView) mFeedHeader.findViewById(R.id.txt_feed_header_hello);

            mFeedHeaderUsers = getActivity().getLayoutInflater().inflate(R.layout.feed_header_users, null);

            // The greeting header is added before the user strip, so it sits above it. With both
            // present, the header count is 2, as the click listener assumes.
            if (!ApiSharedPreferences.openBoolKey(getActivity(), "feed_header"))
                mLvFeed.addHeaderView(mFeedHeader);
            else
                mFeedHeaderUsers.setPadding(0, 200, 0, 0);


            // USERS
            mRvUsers = (RecyclerLoader) mFeedHeaderUsers.findViewById(R.id.rv_friend);
            mLoutUsers = mFeedHeaderUsers.findViewById(R.id.lout_profile_friend_fave);
            mListUsers = new LinkedList<>();
            mAdapterUsers = new ImageItemRecyclerAdapter(getActivity(), R.layout.item_header_feed_user, mListUsers);
            mAdapterUsers.getAdapter().setTxtViewId(R.id.txt_friend_text);
            mAdapterUsers.getAdapter().setImgViewId(R.id.img_friend_photo);
            mAdapterUsers.getAdapter().setTxtViewNameId(R.id.txt_friend_name);
            mAdapterUsers.getAdapter().setTxtViewLastnameId(R.id.txt_friend_lastname);
            mAdapterUsers.getAdapter().setImgBtnId(R.id.img_friend_button);
            mAdapterUsers.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
            mAdapterUsers.getAdapter().getMapClick().put(R.id.img_friend_photo, new NewUsersClick());
            mAdapterUsers.getAdapter().getMapClick().put(R.id.img_friend_button, new UserItemClickListener());
            mAdapterUsers.getAdapter().getMapClick().put(R.id.btn_friend_accept, new ClickRequest(true));
            mAdapterUsers.getAdapter().getMapClick().put(R.id.btn_friend_refuse, new ClickRequest(false));
            mAdapterUsers.getAdapter().setViewAcceptId(R.id.lout_friend_accept);
            mAdapterUsers.getAdapter().setBtnAcceptId(R.id.btn_friend_accept);
            mAdapterUsers.getAdapter().setBtnRefusId(R.id.btn_friend_refuse);
            mRvUsers.setAdapter(mAdapterUsers);
            mRvUsers.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            // Adds spacing to the right of each user card.
            mRvUsers.addItemDecoration(new DecoratorSpace(new Rect(0, 0, getResources().getDimensionPixelSize(R.dimen.slide_padding_gallery), 0)));

            // LISTVIEW INIT
            if (mTabLayoutFeed.getSelectedTabPosition() == FIRST_TAB)
                mLvFeed.addHeaderView(mFeedHeaderUsers);

            // FOOTER
            View footer = getActivity().getLayoutInflater().inflate(R.layout.feed_footer_list_view, null);
            mLvFeed.addFooterView(footer);

            // REFRESH
            mSwFeed.setOnRefreshListener(new RefreshEvent());

            // CALENDAR
            mTxtCalendar.setOnClickListener(new CalendarClick());

            mLvFeed.setDivider(null);
            mLvFeed.setPadding(0, 10, 0, 0);

            // Both loads start before mCalendar exists. That is fine, because only user taps read
            // mCalendar.
            loadUsersFeed();
            loadFeed(mTabLayoutFeed.getSelectedTabPosition() == FIRST_TAB, null, false);

            mCalendar = DialogCalendar.newInstance(new DateSelect());
            mCalendar.setVisibilityBtnOk(View.GONE);
            mCalendar.setAccentColor(ContextCompat.getColor(getActivity(), R.color.title_gray_dark));

            return view;
        }

    /**
     * Clears any existing items first, so the feed menu replaces the host's items instead of being
     * appended to them.
     */
    @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            menu.clear();
            inflater.inflate(R.menu.menu_feed, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Re-shows the activity's tab layout and calendar text each time the fragment resumes.
         */
        @Override
        public void onResume() {
            super.onResume();

            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs_feed_fragment);
            tabLayout.setVisibility(View.VISIBLE);

            TextView tv = (TextView) getActivity().findViewById(R.id.txt_feed_calendar);
            tv.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onPause() {
            super.onPause();
        }
    }
