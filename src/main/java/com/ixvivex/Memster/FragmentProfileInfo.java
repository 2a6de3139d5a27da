/*
 * Shows a user's profile: a photo and name header, a strip of favorite friends, and a paged list
 * of capsule posts with a created/opened tab switch, over a row of section fragments. onCreateView
 * reads the ProfileItem from the arguments, wires the list with its header and footer, then calls
 * initAppearance to build the sections for the profile type and load to start the capsule,
 * favorites and profile requests. Server responses are written into mProfile and the two lists,
 * and updateInfoProfile and updateInfoProfileExtra redraw the sections from mProfile. Menu actions
 * send friend and favorite requests; on success they change mProfile's type and redraw the
 * friend-action and chat sections. A section field is null when the current profile type has no
 * such section.
 */
package com.ixvivex.Memster;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvivex.Adapter.FeedAdapter;
import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.ListViewLoader;
import com.ixvivex.ApiLoader.RecyclerLoader;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityChat;
import com.ixvivex.Profile.ActivityBalance;
import com.ixvivex.Profile.ActivityChildren;
import com.ixvivex.Profile.ActivityGalery;
import com.ixvivex.Profile.ActivityProfileInfo;
import com.ixvivex.Profile.FragmentSection;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentMemster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Each click handler and server callback below reads mProfile at the moment it runs, so a type
 * change from a menu action affects every later click.
 */
public class FragmentProfileInfo extends FragmentMemster {
    private ImageView mImgProfile;
    private TextView mTxtName;
    private TextView mTxtLastName;
    private DialogMenuListView mListMenu;

    /**
     * Capsule list state: mListCapsule backs mAdapterCapsule, and mLvCapsule pages through
     * post.list and shows the footer progress bar while a page loads.
     */
    private ListViewLoader mLvCapsule;
    private FeedAdapter mAdapterCapsule;
    private List<FeedItem> mListCapsule;
    private RadioGroup mRdgCapsuleEvent;
    private RadioButton mRdbCapsuleAdd;
    private RadioButton mRdbCapsuleOpen;
    /**
     * Set to "all" before each page request and sent as TYPE; the tab choice travels separately as
     * MODE.
     */
    private String mRbtClickedType;
    private ProgressBarMemster mPrgBarFooter;

    private ApiClient mApiClient;
    private TextView mTxtFriend;

    /**
     * Caption prefixes for the two capsule tabs, read once in onCreateView; initCapsuleRdg appends
     * each count to them.
     */
    private String mAdd;
    private String mOpen;

    /**
     * Favorites strip state: mListFave backs mAdapterFave inside the horizontal mRvFave, and
     * mLoutFave is the block that is hidden when there is nothing to show.
     */
    private ImageItemRecyclerAdapter mAdapterFave;
    private RecyclerLoader  mRvFave;
    private List<ImageItem> mListFave;
    private View            mLoutFave;
    private ProfileItem     mProfile;
    private LinearLayout    mEmptyLout;

    /**
     * Section fragments from initAppearance. mFrgCoin exists only for MINE, mFrgFriendAction and
     * mFrgChat only for other profiles, so code that uses them checks for null first.
     */
    private FragmentSection mFrgCoin;
    private FragmentSection mFrgGallery;
    private FragmentSection mFrgFriends;
    private FragmentSection mFrgFriendAction;
    private FragmentSection mFrgChat;
    private FragmentSection mFrgInfo;

    private MenuItem mSearchItem;
    private MenuItem mTmdbPersonItem;

    /**
     * Stores the profile in the arguments through getBundle; onCreateView later casts getParcel()
     * back to ProfileItem as mProfile.
     */
    public static FragmentProfileInfo newInstance(ProfileItem profile) {
        FragmentProfileInfo frg = new FragmentProfileInfo();
        frg.setArguments(getBundle(profile));
        return frg;
    }

    /**
     * onCreateView passes false, so all three requests run. onActivityResult passes true, which
     * refreshes favorites and profile data but leaves the capsule list as it is, with only the
     * selected item patched.
     */
    public void load(boolean capsuleLoaded){
        if(!capsuleLoaded){
            loadCapsule();
        }
        loadFave();
        loadProfile();
    }

    /**
     * Sections are added to lout_profile_fragment in call order. MINE gets coins, gallery,
     * friends, children and an info button. Other profiles get gallery, friends, an icon-only
     * friend action slot, an icon-only chat slot and the info button. The empty slots stay blank
     * until updateInfoProfileExtra fills them after the profile loads.
     */
    public void initAppearance(){
        int balanceIdColor = R.color.yellow_light;

        if(mProfile.getProfileType() == ProfileItem.ProfileType.MINE){
            mFrgCoin     = addSection(getString(R.string.profile_balance_coins), "0", 0, balanceIdColor, null);
            mFrgGallery   = addSection(getString(R.string.profile_galery), "", 0, 0, new ClickGallery());
            mFrgFriends  = addSection(getString(R.string.profile_friends), "", 0, 0, new ClickFriends());
            addSection(getString(R.string.profile_children), "0", 0, 0, new ClickChildren());
            mFrgInfo = addSection("", "", R.drawable.ic_dots_grey, 0, null);
        } else {
            mFrgGallery       = addSection(getString(R.string.profile_galery), "", 0, 0, new ClickGallery());
            mFrgFriends      = addSection(getString(R.string.profile_friends), "", 0, 0, new ClickFriends());
            mFrgFriendAction = addSection("", "", 0, 0, null);
            mFrgChat         = addSection("", "", 0, 0, null);
            mFrgInfo         = addSection("", "", R.drawable.ic_dots_grey, 0, null);
            // Other profiles get no tab switch. Their list still loads, using whichever mode the
            // add button's checked state gives in loadCapsule.
            mRdgCapsuleEvent.setVisibility(View.GONE);
            mEmptyLout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null mFrgFriendAction means a MINE profile, which has no friend or chat slot. mFrgChat is
     * created in the same branch, so this one check covers it too.
     */
    private void updateInfoProfileExtra(){
        if(mFrgFriendAction != null) {
            // Both slots are cleared first, so the icon or listener from an earlier type does not
            // carry over when the type changes.
            mFrgFriendAction.setImage(0);
            mFrgFriendAction.setOnClick(null);
            mFrgChat.setImage(0);
            mFrgChat.setOnClick(null);

            // Friends and favorite friends get a capsule shortcut and a chat button. Pending
            // requests either way get a clock icon with no action. Any other type gets an
            // add-friend button.
            if (Arrays.asList(new ProfileItem.ProfileType[]{ProfileItem.ProfileType.FRIEND, ProfileItem.ProfileType.FRIEND_FAVORITE}).contains(mProfile.getProfileType())) {
                mFrgFriendAction.setImage(R.drawable.ic_profile_capsule);
                mFrgFriendAction.setOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // AddCapsuleClick ignores its item argument, so null is passed.
                        new AddCapsuleClick(mProfile.getUserID()).onItemClick(null);
                    }
                });
                mFrgChat.setImage(R.drawable.ic_memster_chat_off);
                mFrgChat.setOnClick(new ClickChat());
            } else {
                if ((mProfile.getProfileType() == ProfileItem.ProfileType.FRIEND_INCOMING) || (mProfile.getProfileType() == ProfileItem.ProfileType.FRIEND_OUTGOING)) {
                    mFrgFriendAction.setImage(R.drawable.ic_clock_off);
                } else {
                    mFrgFriendAction.setImage(R.drawable.ic_profile_add);
                    mFrgFriendAction.setOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // No result listener is attached. The icon switches to the clock at
                            // once, and mProfile's type is not changed here.
                            new ActionMenuClick(mProfile, "friends.add/").onItemClick(null);
                            mFrgFriendAction.setImage(R.drawable.ic_clock_off);
                            mFrgFriendAction.setOnClick(null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Server callbacks can arrive after the fragment has been hidden, so views are touched only
     * while it is visible. onHiddenChanged fetches fresh counters and calls this again when the
     * fragment is shown.
     */
    private void updateInfoProfile() {
        if(isVisible()) {
            initCapsuleRdg();

            mTxtName.setText(mProfile.getName());
            mTxtLastName.setText(mProfile.getLastName());

            ServiceMethods.loadImage(getActivity(), mImgProfile, mProfile.getImageUrl(), false);

            if (mFrgCoin != null) {
                // The coin section also gets its click here, so it opens the balance screen only
                // after counts have arrived.
                mFrgCoin.setValue("" + mProfile.getCountCoin());
                mFrgCoin.setOnClick(new ClickBalance());
            }
            // mFrgGallery, mFrgFriends and mFrgInfo are always created together in initAppearance,
            // so this one null check covers all three.
            if (mFrgGallery != null) {
                mFrgGallery.setValue("" + mProfile.getCountGallery());
                mFrgFriends.setValue("" + mProfile.getCountFriends());
                mFrgInfo.setOnClick(new ClickInfo());
            }
            updateInfoProfileExtra();
        }
    }

    /**
     * Asks for the shown user's full profile by REL_USER_ID. On success loadProfileFull merges the
     * JSON into mProfile and the header and sections are redrawn. On error nothing changes, and
     * the screen keeps the values passed in the arguments.
     */
    private void loadProfile(){
        mApiClient.apiSend(
                mApiClient.getUrlWithUserSession(getActivity(), "profile/info.get/")
                ,new ApiClient.MapJSON()
                        .putMapJSON("REL_USER_ID", mProfile.getUserID()),
                new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                        if(!result.isError()) {
                            ApiLoader.loadProfileFull(mProfile, result, result.getJSONResult());
                            updateInfoProfile();
                        }
                    }
                });
    }



    /**
     * Empties the list and notifies the adapter before resetting paging, so rows from the previous
     * mode are not shown while new pages load. The new listener replaces the old one.
     * ListViewLoader calls it with the page number each time it needs another page.
     */
    private void loadCapsule(){
        mListCapsule.clear();
        mAdapterCapsule.notifyDataSetChanged();
        mLvCapsule.reset();

        mLvCapsule.setOnLoadNextListener(new ListViewLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(final int curPage) {
                mLvCapsule.showFooter();
                mRbtClickedType             = "all";
                final String mode = mRdbCapsuleAdd.isChecked() ? "created" : "opened";
                mApiClient.apiSend(
                        mApiClient.getUrlWithUserSession(getActivity(), "post.list/")
                        ,new ApiClient.MapJSON()
                                .putMapJSON("TYPE",          mRbtClickedType       )
                                .putMapJSON("MODE",          mode                  )
                                .putMapJSON("REL_USER_ID",   mProfile.getUserID()   )
                                .putMapJSON("PAGE",          "" + curPage             ),
                        new ApiResult.ApiResultListener() {
                            @Override
                            public void onResult(final ApiResult result) {
                                try {
                                    // A page asked for before a tab switch is dropped.
                                    if (!result.isError() && mode.equals(mRdbCapsuleAdd.isChecked() ? "created" : "opened")) {
                                        // Storing the server's page count lets the loader stop
                                        // asking once the last page is reached.
                                        mLvCapsule.setMaxPage(result.getInt("pages"));
                                        // If the posts array cannot be read, the adapter is still
                                        // notified below, and no items are added for this page.
                                        try {
                                            result.getValueFromArray(result.getJSONResult().getJSONArray("posts"), new ApiResult.ApiJsonArrayListener() {
                                                @Override
                                                public void onGetValue(JSONObject obj) {
                                                    // Each post is parsed on its own, so one bad entry
                                                    // is skipped and the rest of the page is still
                                                    // added.
                                                    try {
                                                        final FeedItem feed = new FeedItem(
                                                                mRdbCapsuleAdd.isChecked() ? FeedItem.FeedType.EVENT_MY_ADD : FeedItem.FeedType.EVENT_MY);
                                                        ApiLoader.loadPost(getActivity(), feed, result, obj);
                                                        ApiLoader.loadProfileMinInfo(feed.getUserInitiator(), result, obj.getJSONObject("USER"));
                                                        // Only the exact value "Y" counts as opened. Any
                                                        // other value leaves the item closed.
                                                        feed.setOpened(result.getString(obj, "OPENED").equals("Y"));
                                                        feed.setOpenView(feed.isOpened());
                                                        feed.setMenuClickListener(new MenuCapsuleClick());
                                                        // Sharing is offered only on the viewer's own
                                                        // profile and only in the opened tab. For example,
                                                        // someone else's opened capsules and one's own
                                                        // created capsules both get false.
                                                        feed.setMayShare(mProfile.getUserID().equals(mApiClient.getUserId()) && mode.equals("opened"));
                                                        // Opened capsules are dated by when this user opened
                                                        // them, and created capsules by when they were
                                                        // created.
                                                        feed.setFeedDate(
                                                                feed.getFeedType() == FeedItem.FeedType.EVENT_MY
                                                                        ? feed.getMyOpenDate()
                                                                        : feed.getCreateDate()
                                                        );
                                                        feed.setInProfile(true);
                                                        ServiceMethods.setProfileClick(getActivity(), feed.getUserInitiator());
                                                        feed.setOnItemClickListener(new ImageItem.OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(ImageItem item) {
                                                                // Remembered so onActivityResult can copy the like
                                                                // and comment counts from the content screen back
                                                                // into this list item.
                                                                mFeedSelected = feed;
                                                                startActivityForResult(ServiceMethods.getIntentFeedContent(getActivity(), feed), Constants.REQUEST_CODE_FEED_CONTENT);
                                                            }
                                                        });
                                                        mListCapsule.add(feed);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        mAdapterCapsule.notifyDataSetChanged();
                                    }
                                } finally {
                                    mLvCapsule.hideFooter();
                                }
                            }

                            private void combineFeedItemsByDate(List<FeedItem> listFeed){
                                Set<String> eventsMonths = new HashSet<String>();

                                for(FeedItem item : listFeed){
                                    String[] strArr = getCombineDateForItem(item, mRdbCapsuleAdd.isChecked()).split(",");
                                    String date = strArr[0].trim();
                                    String time = strArr[1].trim();
                                    item.setFeedItemTime(time);
                                    int ind     = eventsMonths.size();
                                    if     (ind == 0) item.setFeedItemTitleDate(getString(R.string.feed_time_today));
                                    else if(ind == 1) item.setFeedItemTitleDate(getString(R.string.feed_time_yesterday));
                                    else if(ind == 2) item.setFeedItemTitleDate(getString(R.string.feed_time_before_yesterday));
                                    else              item.setFeedItemTitleDate(date);
                                    eventsMonths.add(date);
                                    int sz      = eventsMonths.size();
                                    if(ind      == sz)  item.setOnSameDateAsPrevInFeed(true);
                                    else                item.setOnSameDateAsPrevInFeed(false);
                                }
                            }

                            private String getCombineDateForItem(FeedItem item, Boolean isInAddCapsuleList) {
                                String date = "";
                                if(isInAddCapsuleList){
                                    if(item.isGeo()) {
                                        date = ServiceMethods.formatDateFull(item.getCreateDate());
                                    }
                                } else {
                                    if(item.isGeo()) {
                                        date = ServiceMethods.formatDateFull(item.getMyOpenDate());
                                    } else {
                                        date = item.getActivateDate().getDateTime(FeedItem.FeedCalendar.FORMAT_FULL);
                                    }
                                }
                                return date;
                            }
                        }
                );
            }
        });
    }

    /**
     * Each call builds a SectionParcelable with the item_profile_menu layout and adds a new
     * FragmentSection to lout_profile_fragment. commit() schedules the transaction instead of
     * running it at once. The returned instance is kept so its image, value and click can be
     * changed later.
     */
    private FragmentSection addSection(String caption, String value, int image, int idColor, View.OnClickListener listener){
        FragmentSection.SectionParcelable    parce   = new FragmentSection.SectionParcelable(R.layout.item_profile_menu);
        parce.setCaption(caption);
        parce.setValue(value);
        parce.setImage(image);
        parce.setIdColor(idColor);
        parce.setListener(listener);
        FragmentSection res = FragmentSection.newInstance(parce);
        getChildFragmentManager().beginTransaction().add(R.id.lout_profile_fragment, res).commit();
        return res;
    }

    /**
     * Rebuilds the shared dialog for one favorite. Removing the favorite takes it out of the strip
     * only after the server confirms, then setFaveInfo updates the caption. On MINE, setFaveInfo
     * adds the "add friend" placeholder if the strip becomes empty.
     */
    private void showListMenuFave(final ProfileItem profile){
        mListMenu.clear();
        mListMenu.addItem(new ImageItem (R.drawable.ic_menu_del_fave,  getString(R.string.menu_del_fave ), new ActionMenuClick(profile, "friends/favorites.delete/", new ApiResult.ApiResultListener() {
            @Override
            public void onResult(ApiResult result) {
                if(!result.isError()){
                    mListFave.remove(profile);
                    mAdapterFave.notifyDataSetChanged();
                    setFaveInfo();
                }
            }
        })));
        mListMenu.addItem(new ImageItem (R.drawable.ic_menu_capsule, getString(R.string.menu_capsule), new AddCapsuleClick(profile.getUserID())));
        mListMenu.addItem(new ImageItem (R.drawable.ic_close, getString(R.string.menu_cancel)));
        mListMenu.show(getFragmentManager());
    }

    /**
     * The shared dialog is cleared and refilled from the current type each time it opens. Info
     * always comes first and cancel always last. Each ActionMenuClick is paired with a
     * MenuProfileClick that sets the type the profile should have after success. For example,
     * deleting a favorite turns FRIEND_FAVORITE into FRIEND.
     */
    private void showListMenu(){
        mListMenu.clear();
        mListMenu.addItem(new ImageItem (R.drawable.ic_menu_info,  getString(R.string.menu_info ), new ImageItem.OnItemClickListener() {
                    @Override
            public void onItemClick(ImageItem item) {
                // Request code 0 still goes through onActivityResult, which ends with load(true),
                // so returning from the info screen refreshes the profile.
                startActivityForResult(new Intent(getActivity(), ActivityProfileInfo.class).putExtra("PUT_EXTRA_PROFILE", mProfile), 0);
            }
        }));
        // MINE and the two pending types have no case here, so they get no friend or favorite
        // actions.
        switch (mProfile.getProfileType()){
            case OTHER:
                mListMenu.addItem(new ImageItem(R.drawable.ic_menu_add_friend, getString(R.string.menu_add_friend), new ActionMenuClick(mProfile, "friends.add/"               , new MenuProfileClick(ProfileItem.ProfileType.FRIEND_OUTGOING))));

                break;
            case FRIEND:
                mListMenu.addItem(new ImageItem (R.drawable.ic_menu_add_fave,  getString(R.string.menu_add_fave ), new ActionMenuClick(mProfile, "friends/favorites.add/"  , new MenuProfileClick(ProfileItem.ProfileType.FRIEND_FAVORITE))));
                mListMenu.addItem(new ImageItem (R.drawable.ic_menu_del_friend,getString(R.string.menu_del_friend), new ActionMenuClick(mProfile, "friends.delete/"              , new MenuProfileClick(ProfileItem.ProfileType.OTHER))));
                break;
            case FRIEND_FAVORITE:
                mListMenu.addItem(new ImageItem (R.drawable.ic_menu_del_fave,  getString(R.string.menu_del_fave ), new ActionMenuClick(mProfile, "friends/favorites.delete/", new MenuProfileClick(ProfileItem.ProfileType.FRIEND))));
                mListMenu.addItem(new ImageItem (R.drawable.ic_menu_del_friend,getString(R.string.menu_del_friend), new ActionMenuClick(mProfile, "friends.delete/"              , new MenuProfileClick(ProfileItem.ProfileType.OTHER))));
                break;
        }
        // Capsule, chat and abuse entries are offered only to friends and favorite friends.
        if (Arrays.asList(new ProfileItem.ProfileType[]{ProfileItem.ProfileType.FRIEND, ProfileItem.ProfileType.FRIEND_FAVORITE}).contains(mProfile.getProfileType())) {
            mListMenu.addItem(new ImageItem(R.drawable.ic_menu_capsule, getString(R.string.menu_capsule), new AddCapsuleClick(mProfile.getUserID())));
            if (mProfile.getProfileType() != ProfileItem.ProfileType.MINE) {
                mListMenu.addItem(new ImageItem(R.drawable.ic_menu_chat, getString(R.string.menu_chat), new ImageItem.OnItemClickListener() {
                    @Override
                    public void onItemClick(ImageItem item) {
                        new ClickChat().onClick(null);
                    }
                }));
            }
            mListMenu.addItem(new ImageItem (R.drawable.ic_menu_abuse,  getString(R.string.menu_profile_abus), ServiceMethods.getAbuseClick(getActivity(), ApiClient.AbuseType.USER, mProfile.getUserID())));
        }
        mListMenu.addItem(new ImageItem (R.drawable.ic_close, getString(R.string.menu_cancel)));
        mListMenu.show(getFragmentManager());
    }

    /**
     * The caption is written before any placeholder is added. An empty list therefore reads "- 0".
     */
    private void setFaveInfo(){
        mTxtFriend.setText(getString(R.string.profile_fave) + " - " + mListFave.size());
        if(mListFave.size() == 0) {
            // Other profiles hide the strip when it is empty. loadFave calls this right after
            // clearing the list for them, so their strip is always hidden.
            if (mProfile.getProfileType() != ProfileItem.ProfileType.MINE) {
                mLoutFave.setVisibility(View.GONE);
            } else {
                // On one's own profile the empty strip becomes a single placeholder entry whose
                // click opens the friends list.
                ProfileItem item = new ProfileItem("", "", getString(R.string.profile_fave_add), getString(R.string.profile_fave_add_friend));
                item.setOnItemClickListener(new ImageItem.OnItemClickListener() {
                    @Override
                    public void onItemClick(ImageItem item) {
                        new ClickFriends().onClick(null);
                    }
                });
                mListFave.add(item);
                mAdapterFave.notifyDataSetChanged();
            }
        }
    }

    /**
     * Favorites are fetched only for MINE. The request carries only PAGE and no user id, so the
     * list comes from the session's own user.
     */
    private void loadFave(){
        mListFave.clear();
        mAdapterFave.notifyDataSetChanged();
        mRvFave.reset();

        if(mProfile.getProfileType() != ProfileItem.ProfileType.MINE){
            setFaveInfo();
        } else {
            mRvFave.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener() {
                @Override
                public void onLoadNext(int curPage) {
                    mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "friends/favorites.list/"), new ApiClient.MapJSON().putMapJSON("PAGE", curPage + ""), new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(final ApiResult result) {
                            if(!result.isError()){
                                try {
                                    // Stops the loader from requesting more pages than the server
                                    // reports.
                                    mRvFave.setMaxPage(result.getInt("pages"));
                                    result.getValueFromArray(result.getJSONResult().getJSONArray("favorites"), new ApiResult.ApiJsonArrayListener() {
                                        @Override
                                        public void onGetValue(JSONObject obj) {
                                            ProfileItem profile = new ProfileItem();
                                            ApiLoader.loadProfileMinInfo(profile, result, obj);
                                            profile.setOnItemClickListener(new ImageItem.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(ImageItem item) {
                                                    // On one's own profile a tap opens the manage menu;
                                                    // otherwise it opens that friend's profile.
                                                    if(mProfile.getProfileType() == ProfileItem.ProfileType.MINE){
                                                        showListMenuFave((ProfileItem)item);
                                                    } else {
                                                        ServiceMethods.startActivityProfile(getActivity(), (ProfileItem) item);
                                                    }
                                                }
                                            });
                                            mListFave.add(profile);
                                        }
                                    });
                                    // Runs after every page, so the caption count includes all
                                    // pages loaded so far.
                                    setFaveInfo();
                                    mAdapterFave.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Carries the type the profile should switch to if the request succeeds. On error the type and
     * icons stay as they were.
     */
    private class MenuProfileClick implements ApiResult.ApiResultListener {
        private ProfileItem.ProfileType mType;

        public MenuProfileClick(ProfileItem.ProfileType type){
            mType = type;
        }

        @Override
        public void onResult(ApiResult result) {
            if(!result.isError()){
                mProfile.setProfileType(mType);
                updateInfoProfileExtra();
            }
        }
    }

    /**
     * initMenuFeed fills the shared dialog with entries for this post, then the dialog is shown.
     */
    private class MenuCapsuleClick implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) {
            ServiceMethods.initMenuFeed(getActivity(), mListMenu, (FeedItem)item, null);
            mListMenu.show(getFragmentManager());
        }
    }

    /**
     * With the header at position 0, tapping the first post gives position 1 and item 0. A tap on
     * the footer gives count + 1 and is ignored.
     */
    private class CapsuleClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list header takes position 0; the loading footer follows the items
            if (position > 0 && position <= mAdapterCapsule.getCount())
                mAdapterCapsule.getItem(position - 1).click();
        }
    }

    /**
     * Any tab change restarts the list for the newly checked mode. Responses still in flight for
     * the old mode are dropped by the mode check in loadCapsule.
     */
    private class CheckedCapsuleEventListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            loadCapsule();
        }
    }

    /**
     * Opens the action menu built from the profile type at the time of the tap.
     */
    private class ClickInfo implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showListMenu();
        }
    }

    /**
     * Sends the whole profile to the chat screen as a parcel.
     */
    private class ClickChat implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ActivityChat.class);
            intent.putExtra(ActivityChat.PUT_EXTRA_PROFILE, mProfile);
            startActivity(intent);
        }
    }

    /**
     * The gallery screen gets only the user id.
     */
    private class ClickGallery implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ActivityGalery.class);
            intent.putExtra("PUT_EXTRA_USER_ID", mProfile.getUserID());
            startActivity(intent);
        }
    }

    /**
     * Counts are sent as strings. The balance request code makes onActivityResult redraw the
     * header on return.
     */
    public class ClickBalance implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startActivityForResult(
                    new Intent(getActivity(), ActivityBalance.class)
                            .putExtra("PUT_EXTRA_COUN", "" + mProfile.getCountCoin())
                            .putExtra("PUT_EXTRA_ADD", "" + mProfile.getCountAllCreate())
                            .putExtra("PUT_EXTRA_OPEN", "" + mProfile.getCountAllOpen())
                    , Constants.REQUEST_CODE_ACTIVITY_BALANCE);
        }
    }

    private class ClickFriends implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startActivityForResult(ServiceMethods.getIntentFriends(getActivity(), mProfile.getUserID()), 0);
        }
    }

    /**
     * Registered for the photo view in the favorites adapter, so a photo tap runs the item's own
     * click, which may be the manage menu, the profile screen or the placeholder's friends list.
     */
    private class FaveClick implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) {
            item.click();
        }
    }

    /**
     * No user id is passed, so the children screen opens without being tied to the shown profile.
     */
    private class ClickChildren implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startActivity(new Intent(getActivity(), ActivityChildren.class));
        }

    }


    /**
     * Posts REL_USER_ID to the given endpoint under the user session. The listener is null when
     * the two-argument constructor is used, and then nothing reacts to the response here.
     */
    private class ActionMenuClick implements ImageItem.OnItemClickListener {
        private ProfileItem mUser;
        private String mPostfix;
        private ApiResult.ApiResultListener mListener;

        public ActionMenuClick(ProfileItem user, String postfix, ApiResult.ApiResultListener listener){
            mUser = user;
            mPostfix = postfix;
            mListener = listener;
        }

        public ActionMenuClick(ProfileItem user, String postfix){
            this(user, postfix, null);
        }

        @Override
        public void onItemClick(ImageItem item) {
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), mPostfix), new ApiClient.MapJSON().putMapJSON("REL_USER_ID", mUser.getUserID()), mListener);
        }
    }

    /**
     * Starts the add-capsule screen aimed at one user. The item argument is not used, which is why
     * callers can pass null.
     */
    private class AddCapsuleClick implements ImageItem.OnItemClickListener{
        String mUserId;

        public AddCapsuleClick(String userId){
            mUserId = userId;
        }

        @Override
        public void onItemClick(ImageItem item){
            ServiceMethods.startActivityAddCapsule(getActivity(), 1, mUserId, 0L, true);
        }
    }

    /**
     * The add tab gets the right-hand background and the open tab the left-hand one. Captions join
     * prefix and count; for example, 5 opened capsules give mOpen + " • 5".
     */
    private void initCapsuleRdg() {
        int idColor;
        int countOpen   = mProfile.getCountAllOpen();
        int countCreate = mProfile.getCountAllCreate();
        int rbtLeft = R.drawable.radio_btn_left_title;
        int rbtRight     = R.drawable.radio_btn_right_title;
        idColor = R.color.title_gray_dark;
        mRdbCapsuleAdd.setBackground (ContextCompat.getDrawable(getActivity(), rbtRight));
        mRdbCapsuleOpen.setBackground(ContextCompat.getDrawable(getActivity(), rbtLeft ));
        mPrgBarFooter.setColorBar(ContextCompat.getColor(getActivity(), idColor));
        mRdbCapsuleOpen.setText(mOpen + " • " + countOpen);
        mRdbCapsuleAdd.setText (mAdd  + " • " + countCreate);
    }

    /**
     * mProfile must be read before anything else, since initAppearance and load depend on it. The
     * header views must also be looked up before initAppearance, which hides the radio group and
     * shows the empty layout for other profiles.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Read before the rest of setup, because initAppearance, load and every click handler
        // depend on it.
        mProfile = (ProfileItem)getParcel();

        // One dialog instance serves every menu on this screen. Each show method clears it before
        // adding entries.
        mListMenu = new DialogMenuListView();

        mApiClient  = ApiClient.getInstance();

        mLvCapsule       = (ListViewLoader)view.findViewById(R.id.lv_profile);
        mListCapsule     = new ArrayList<FeedItem>();
        mAdapterCapsule  = new FeedAdapter(getActivity(), mListCapsule);
        mLvCapsule.setDivider(null);
        mLvCapsule.setAdapter(mAdapterCapsule);
        // Row clicks go through CapsuleClick, which shifts positions to account for the header.
        mLvCapsule.setOnItemClickListener(new CapsuleClick());

        mAdd             = getString(R.string.profile_add_capsule);
        mOpen            = getString(R.string.profile_received_capsules);

        mImgProfile      = (ImageView)view.findViewById(R.id.img_profile);

        // The header is inflated without a parent and added to the list at the end of setup, so it
        // scrolls with the capsule rows and takes list position 0.
        View header        = getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_header, null);
        mTxtName         = (TextView) header.findViewById(R.id.txt_profile_name);
        mTxtLastName     = (TextView) header.findViewById(R.id.txt_profile_lastname);
        mTxtFriend       = (TextView) header.findViewById(R.id.txt_profile_friend_fave);
        mRdgCapsuleEvent = (RadioGroup) header.findViewById(R.id.rdg_profile_capsule_event);
        mEmptyLout       = (LinearLayout) header.findViewById(R.id.empty_lout_frg_prf_hdr);
        mRdbCapsuleAdd   = (RadioButton) header.findViewById(R.id.rdb_profile_capsule_add);
        mRdbCapsuleOpen  = (RadioButton) header.findViewById(R.id.rdb_profile_capsule_open);


        mRvFave         = (RecyclerLoader) header.findViewById(R.id.rv_friend);
        mLoutFave       =                  header.findViewById(R.id.lout_profile_friend_fave);
        mListFave       = new LinkedList<ImageItem>();
        mAdapterFave    = new ImageItemRecyclerAdapter(getActivity(), R.layout.item_friend, mListFave);
        mAdapterFave.getAdapter().setImgViewId(R.id.img_friend_photo);
        mAdapterFave.getAdapter().setTxtViewNameId(R.id.txt_friend_name);
        mAdapterFave.getAdapter().setTxtViewLastnameId(R.id.txt_friend_lastname);
        mAdapterFave.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
        // Photo taps in the favorites strip go to FaveClick through the adapter's view-id click
        // map.
        mAdapterFave.getAdapter().getMapClick().put(R.id.img_friend_photo, new FaveClick());

        mRvFave.setAdapter(mAdapterFave);
        mRvFave.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Puts a fixed gap on the right side of each favorite in the horizontal strip.
        mRvFave.addItemDecoration(new DecoratorSpace(new Rect(0, 0, getResources().getDimensionPixelSize(R.dimen.slide_padding_gallery), 0)));


        // The footer's progress bar is shown and hidden by the loader during page loads, and
        // initCapsuleRdg colors it.
        View footer      = getActivity().getLayoutInflater().inflate(R.layout.feed_footer_list_view, null);
        mPrgBarFooter    = (ProgressBarMemster) footer.findViewById(R.id.prg_bar);

        mLvCapsule.addHeaderView(header);
        mLvCapsule.addFooterView(footer);
        // Set after both radio buttons are looked up, because loadCapsule reads the add button's
        // state.
        mRdgCapsuleEvent.setOnCheckedChangeListener(new CheckedCapsuleEventListener());

        // Sections must exist before load, because the profile response redraws them through the
        // section fields.
        initAppearance();
        load(false);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            loadCapsule();

            mApiClient.apiSend(
                    mApiClient.getUrlWithUserSession(getActivity(), "profile/counters.get/")
                    ,new ApiClient.MapJSON()
                            .putMapJSON("REL_USER_ID", mProfile.getUserID()),
                    new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if(!result.isError()){
                                try {
                                    ApiLoader.loadProfileCounter(mProfile, result, result.getJSONResult());
                                    updateInfoProfile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == Constants.REQUEST_CODE_ACTIVITY_BALANCE){
            updateInfoProfile();
        } else if((mFeedSelected != null) && (requestCode == Constants.REQUEST_CODE_FEED_CONTENT)){
            FeedItem feed = data.getParcelableExtra("PUT_EXTRA_FEED_ITEM");
            mFeedSelected.setLikeChecked (feed.isLikeChecked ());
            mFeedSelected.setLikeCount   (feed.getLikeCount  ());
            mFeedSelected.setCommentCount(feed.getCommentCount());
            mFeedSelected = null;
            mAdapterCapsule.notifyDataSetChanged();
        }
        load(true);
    }

    /**
     * Set by a capsule row click and read then cleared in onActivityResult. It stays null when
     * nothing is waiting for a result.
     */
    private FeedItem mFeedSelected;

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }
}
