/*
 * Shows a profile's capsule history: a paged list of capsules the user opened or created, topped
 * by a header with the profile's favorite friends in a horizontal paged strip, plus profile action
 * menus. onCreateView wires the views and calls load(false), which resets both lists and installs
 * load-next listeners that page through the post.list and favorites.list API calls. The capsule
 * mode follows the activity's capsule tab (tab 0 opened, tab 1 created), and loadCounters fills
 * those tab titles with counts. mProfile, read from the fragment arguments, is shared state: its
 * user ID drives the requests, its profile type decides which menus and favorite behaviour appear,
 * and menu actions update that type once the server accepts them. Returning from a started
 * activity reloads favorites and, for a capsule opened from the list, copies its like and comment
 * counts back into the row.
 */
package com.ixvivex.Memster;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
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
import com.ixvivex.Capsule.ActivityCapsule;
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

public class FragmentHistory extends FragmentMemster
{   
    //Other
    private ApiClient mApiClient;
    private String mAdd, mOpen;
    /**
     * One dialog instance shared by the profile, favorite and capsule menus; showListMenu and
     * showListMenuFave clear and refill it before showing, so their items never mix.
     */
    private DialogMenuListView mListMenu;
    
    /**
     * Looked up in the host activity rather than this fragment's view, so it may be null; its
     * selected tab picks the capsule mode and its titles show the counters.
     */
    private TabLayout mTabLayoutCapsules;
    
    private ImageView mImgProfile;
    private TextView mTxtName, mTxtLastName;
    
    //Capsules
    private List<FeedItem> mListCapsule;
    FloatingActionButton fabCapsule;
    private FeedAdapter mAdapterCapsule;
    /**
     * Paging list view: loadCapsule resets it and installs the listener it calls with the next
     * page number, and the server's page count is handed back through setMaxPage after each
     * response.
     */
    private ListViewLoader mLvCapsule;
    private RadioGroup mRdgCapsuleEvent;
    private LinearLayout mEmptyLout;
    /**
     * Capsule whose content activity was started from the list; onActivityResult copies the
     * returned like and comment state into it and then clears it.
     */
    private FeedItem mFeedSelected;
    
    //Radio buttons
    private String mRbtClickedType;
    /**
     * mRdbCapsuleAdd is read only by the date grouping helper below; the page requests themselves
     * don't read either button.
     */
    private RadioButton mRdbCapsuleAdd, mRdbCapsuleOpen;
    
    //Friends
    private TextView mTxtFriend;
    /**
     * Backing list of the favorites strip; on an empty own profile setFaveInfo adds a placeholder
     * entry to it.
     */
    private List<ImageItem> mListFave;
    private ImageItemRecyclerAdapter mAdapterFave;
    /**
     * Horizontal recycler inside the list header; loadFave resets it before installing a new
     * load-next listener.
     */
    private RecyclerLoader mRvFave;
    private View mLoutFave;
    
    
    //ProfileItem MinInfo
    private ProfileItem mProfile;    
    
    //Menu
    private MenuItem mTmdbPersonItem;    
            
    private MenuItem mSearchItem;

    private ProgressBarMemster mPrgBarFooter;

    private FragmentSection
            mFrgFriendAction,
            mFrgInfo,
            mFrgFriends,
            mFrgGallery,
            mFrgCoin,
            mFrgChat;
    
    

    /**
     * Passing false reloads capsules and favorites, passing true reloads only favorites.
     * onCreateView passes false and onActivityResult passes true, so returning from another
     * activity keeps the capsule pages already loaded.
     */
    public void load(boolean loadCapsule)
    {
        //Capsule
        if (!loadCapsule)
            loadCapsule();
        
        //Fave
        loadFave();
    }

    /**
     * Clears the list and installs a fresh load-next listener instead of fetching directly; the
     * loader then asks for pages through it from its reset state. Runs on first load, on every
     * radio group change and whenever the fragment is shown again.
     */
    private void loadCapsule()
    {
        mListCapsule.clear();
        mAdapterCapsule.notifyDataSetChanged();
        mLvCapsule.reset();
        mLvCapsule.setOnLoadNextListener(new ListViewLoader.OnLoadNextListener()
        {
            @Override
            public void onLoadNext(int curPage)
            {                
                // The finally block below hides this footer on every path, including error
                // responses and parse failures.
                mLvCapsule.showFooter();
                
                mRbtClickedType = "all";
                
                // Tab 0 maps to "opened" and any other tab to "created", the same order
                // loadCounters uses for the tab titles; without a tab layout the mode falls back
                // to "opened".
                final String mode =  (mTabLayoutCapsules != null) ? ((mTabLayoutCapsules.getSelectedTabPosition() == 0) ? "opened":"created") : "opened";
                
                // REL_USER_ID is the shown profile, so the same call lists either the own or
                // another user's capsules; PAGE is the loader's page number sent as a string.
                mApiClient.apiSend(mApiClient.getUrlWithUserSession(
                        getActivity(),
                        "post.list/"
                        ),
                        new ApiClient.MapJSON()
                            .putMapJSON("TYPE", mRbtClickedType)
                            .putMapJSON("MODE", mode)
                            .putMapJSON("REL_USER_ID", mProfile.getUserID())
                            .putMapJSON("PAGE", curPage + ""),
                            
                    new ApiResult.ApiResultListener()
                    {
                        @Override
                        public void onResult(ApiResult result)
                        {
                            try
                            {
                                // An error response adds nothing; the return still runs the
                                // finally, so the footer is hidden.
                                if (result.isError())
                                    return;

                                mLvCapsule

                                        .setMaxPage(result.getInt("pages"));

                                // A missing or malformed posts array is printed and skipped, but
                                // the adapter is still notified below.
                                try {
                                    result.getValueFromArray(result.getJSONResult().getJSONArray("posts"), new ApiResult.ApiJsonArrayListener() {

                                        @Override
                                        public void onGetValue(final JSONObject obj) {
                                            // A failure while building one item drops only that
                                            // item; the rest of the page still loads.
                                            try {
                                                // The feed type follows the mode this page was
                                                // requested with.
                                                final FeedItem feed = new
                                                        FeedItem(
                                                        (mode.equals("created"))
                                                                ? FeedItem.FeedType.EVENT_MY_ADD
                                                                : FeedItem.FeedType.EVENT_MY);
                                                ApiLoader.loadPost(getActivity(), feed, result, obj);
                                                
                                                // The nested USER object fills the initiator
                                                // profile, which setProfileClick then makes
                                                // clickable.
                                                ApiLoader.loadProfileMinInfo(feed.getUserInitiator(), result, obj.getJSONObject("USER"));
                                                
                                                // Only the exact string "Y" counts as opened; any
                                                // other value marks the capsule as not opened.
                                                feed.setOpened(result.getString(obj, "OPENED").equals("Y"));
                                                feed.setOpenView(feed.isOpened());

                                                feed.setMenuClickListener(new
                                                                                  MenuCapsuleClick());
                                                
                                                // Sharing is offered only on the viewer's own
                                                // profile in the opened mode: the shown user's ID
                                                // must equal the session user's ID.
                                                feed.setMayShare(mProfile.getUserID().equals(mApiClient.getUserId()) && mode.equals("opened"));

                                                // Opened capsules are dated by when this user opened
                                                // them, created ones by their creation date.
                                                feed.setFeedDate((feed.getFeedType() == FeedItem.FeedType.EVENT_MY ? feed.getMyOpenDate() : feed.getCreateDate()));

                                                feed.setInProfile(true);

                                                ServiceMethods.setProfileClick(getActivity(), feed.getUserInitiator());                                                

                                                feed.setOnItemClickListener(new ImageItem.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(ImageItem item) {
                                                        // Remembered so the result of the content activity
                                                        // can be written back into this row.
                                                        mFeedSelected = feed;
	                                                    startActivityForResult(
                                                            ServiceMethods.getIntentFeedContent(getActivity(), feed), Constants.REQUEST_CODE_FEED_CONTENT);
                                                    }
                                                });

                                                // Items go into the shared list one by one; the
                                                // adapter is notified once after the whole page.
                                                mListCapsule.add(feed);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                mAdapterCapsule.notifyDataSetChanged();
                            } finally
                            {
                                mLvCapsule.hideFooter();
                            }
                        }

	                    // Splits each item's date string at commas, taking the first part as the
	                    // day and the second as the time, and labels items in list order by how
	                    // many distinct days appeared before them.
	                    private void combineFeedItemsByDate(List<FeedItem> listFeed)
	                    {
		                    Set<String> eventsMonths = new HashSet<>();

		                    for (FeedItem item : listFeed)
		                    {
			                    int sizeBefore = 0;
			                    int sizeAfter = 0;

			                    String[] strArr = getCombineDateForItem(item,
                                        mRdbCapsuleAdd.isChecked()).split(",");

			                    String day = strArr[0].trim();
			                    String time = strArr[1].trim();

			                    item.setFeedItemTime(time);

			                    sizeBefore = eventsMonths.size();

			                    // The label depends only on the count of distinct days seen before
			                    // this item: zero gives today, one yesterday, two before
			                    // yesterday, and more the day text itself.
			                    if (sizeBefore == 0)
				                    item.setFeedItemTitleDate(getString(R.string.feed_time_today));
			                    else if (sizeBefore == 1)
				                    item.setFeedItemTitleDate(getString(R.string.feed_time_yesterday));
			                    else if (sizeBefore == 2)
				                    item.setFeedItemTitleDate(getString(R.string.feed_time_before_yesterday));
			                    else
			                        item.setFeedItemTitleDate(day);

			                    eventsMonths.add(day);

			                    sizeAfter = eventsMonths.size();

			                    // Days A, A, B: the second A leaves the set at size 1, so it is
			                    // flagged as sharing the previous item's date; B grows the set to
			                    // 2 and is not flagged.
			                    if (sizeBefore == sizeAfter)
			                        item.setOnSameDateAsPrevInFeed(true);
			                    else
			                        item.setOnSameDateAsPrevInFeed(false);
		                    }
	                    }

	                    // In the created list only geo items get a date, taken from the creation
	                    // date. In the opened list geo items use this user's open date and all
	                    // others the activation date in its full format.
	                    private String getCombineDateForItem(FeedItem item,
	                                                         Boolean isInAddCapsuleList)
	                    {
		                    String date = "";

		                    if (isInAddCapsuleList)
		                    {
			                    if (item.isGeo())
			                        date = ServiceMethods.formatDateFull(item.getCreateDate());
		                    }
		                    else
		                    {
			                    if (item.isGeo())
			                        date = ServiceMethods.formatDateFull(item.getMyOpenDate());
			                    else
			                        date = item.getActivateDate().getDateTime(FeedItem.FeedCalendar.FORMAT_FULL);
		                    }

		                    return date;
	                    }
                    });
            }
        });
    }
    
    /**
     * Menu for one favorite on the own profile: remove it from favorites, create a capsule for
     * that user, or cancel. The strip changes only after the server reports that the removal
     * succeeded.
     */
    private void showListMenuFave(final ProfileItem profile)
    {
        mListMenu.clear();
        
        mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_fave, getString(R.string.menu_del_fave), new ActionMenuClick(profile, "friends/favorites.delete/", new ApiResult.ApiResultListener()
        {
            @Override
            public void onResult(ApiResult result)
            {
                if (!result.isError())
                {
                    // setFaveInfo then updates the count and, if this was the last favorite, adds
                    // the placeholder entry.
                    mListFave.remove(profile);
                    mAdapterFave.notifyDataSetChanged();

                    setFaveInfo();
                }
            }
        })));

        mListMenu.addItem(new ImageItem(R.drawable.ic_menu_capsule, getString(R.string.menu_capsule), new AddCapsuleClick(profile.getUserID())));
        
        mListMenu.addItem(new ImageItem(R.drawable.ic_close, getString(R.string.menu_cancel)));
        mListMenu.show(getFragmentManager());
    }
    
    
    /**
     * Builds the profile menu from mProfile's current type. FRIEND and FRIEND_FAVORITE get
     * favorite and unfriend actions, OTHER gets add-friend, and any other type gets only info and
     * cancel. Each action's MenuProfileClick stores the resulting type after success, so the next
     * build shows the matching items.
     */
    private void showListMenu()
    {
        mListMenu.clear();
        
        mListMenu.addItem(new ImageItem(R.drawable.ic_menu_info, getString(R.string.menu_info), new ImageItem.OnItemClickListener()
        {
            @Override
            public void onItemClick(ImageItem item)
            {
                // Request code 0 has no branch in onActivityResult; returning from it only reloads
                // favorites.
                startActivityForResult(new Intent(getActivity(), ActivityProfileInfo.class).putExtra("PUT_EXTRA_PROFILE", mProfile), 0);
            }
        }));
        
        switch (mProfile.getProfileType())
        {
            case FRIEND:
                mListMenu.addItem(new ImageItem(R.drawable.ic_menu_add_fave, getString(R.string.menu_add_fave), new ActionMenuClick(mProfile, "friends/favorites.add/", new MenuProfileClick(ProfileItem.ProfileType.FRIEND_FAVORITE))));
                mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_friend, getString(R.string.menu_del_friend), new ActionMenuClick(mProfile, "friends.delete/", new MenuProfileClick(ProfileItem.ProfileType.OTHER))));
                break;
                
            case FRIEND_FAVORITE:
                mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_fave, getString(R.string.menu_del_fave), new ActionMenuClick(mProfile, "friends/favorites.delete/", new MenuProfileClick(ProfileItem.ProfileType.FRIEND))));
                mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_friend, getString(R.string.menu_del_friend), new ActionMenuClick(mProfile, "friends.delete/", new MenuProfileClick(ProfileItem.ProfileType.OTHER))));
                break;
                
            case OTHER:
                mListMenu.addItem(new ImageItem(R.drawable.ic_menu_add_friend, getString(R.string.menu_add_friend), new ActionMenuClick(mProfile, "friends.add/", new MenuProfileClick(ProfileItem.ProfileType.FRIEND_OUTGOING))));
                break;
        }
        
        // Capsule, chat and abuse entries are added only for friends and favorite friends.
        if (Arrays.asList(ProfileItem.ProfileType.FRIEND, ProfileItem.ProfileType.FRIEND_FAVORITE).contains(mProfile.getProfileType()))
        {
            mListMenu.addItem(new ImageItem(R.drawable.ic_menu_capsule, getString(R.string.menu_capsule), new AddCapsuleClick(mProfile.getUserID())));
            
            if (mProfile.getProfileType() != ProfileItem.ProfileType.MINE)
                mListMenu.addItem(new ImageItem(R.drawable.ic_menu_chat, getString(R.string.menu_chat), new ImageItem.OnItemClickListener()
                                                {
                                                    @Override
                                                    public void onItemClick(ImageItem item)
                                                    {
                                                        new ClickChat().onClick(null);
                                                    }
                                                }
                ));
            mListMenu.addItem(new ImageItem(R.drawable.ic_menu_abuse, getString(R.string.menu_profile_abus), 
                ServiceMethods.getAbuseClick(getActivity(), ApiClient.AbuseType.USER, mProfile.getUserID())));                                                    
        }

        mListMenu.addItem(new ImageItem(R.drawable.ic_close, getString(R.string.menu_cancel)));
        mListMenu.show(getFragmentManager());
    }
    
    /**
     * The label is written before any placeholder is added, so an empty own list reads 0 even
     * though the strip then shows one entry.
     */
    private void setFaveInfo()
    {
        mTxtFriend.setText(getString(R.string.profile_fave) + " - " + mListFave.size());
        //Когда избранное пусто: на чужой странице прячем блок, на своей добавляем элемент "добавить"
        if (mListFave.size() == 0 )
        {
            if (mProfile.getProfileType() != ProfileItem.ProfileType.MINE){
                mLoutFave.setVisibility(View.GONE);
            }
            else {
                ProfileItem profile = new ProfileItem("", "", getString(R.string.profile_fave_add), getString(R.string.profile_fave_add_friend));
                // The placeholder's click goes to ClickFriends, which opens the friends screen for
                // this profile's user.
                profile.setOnItemClickListener(new ImageItem.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(ImageItem item)
                            {
                                new ClickFriends().onClick(null);
                            }
                        }
                );

                mListFave.add(profile);
                mAdapterFave.notifyDataSetChanged();
            }
        }
    }
    
    private void loadFave()
    {
        mListFave.clear();
        mAdapterFave.notifyDataSetChanged();
        mRvFave.reset();
        
        //Если чужая страничка, то только обновляем информацию об избранном
        if (mProfile.getProfileType() != ProfileItem.ProfileType.MINE){
            setFaveInfo();
        }
        else {
            mRvFave.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener()
            {
                @Override
                public void onLoadNext(int curPage) {
                    // No REL_USER_ID is sent, so the server answers for the session user; this
                    // branch runs only while the shown profile is the own one.
                    mApiClient.apiSend(
                            mApiClient.getUrlWithUserSession(getActivity(), "friends/favorites.list/"),
                            new ApiClient.MapJSON().putMapJSON("PAGE", curPage + ""),

                            new ApiResult.ApiResultListener() {
                                @Override
                                public void onResult(final ApiResult result) {
                                    if (!result.isError()) {
                                        try {
                                            mRvFave.setMaxPage(result.getInt("pages"));

                                            result.getValueFromArray(result.getJSONResult().getJSONArray("favorites"), new ApiResult.ApiJsonArrayListener() {
                                                @Override
                                                public void onGetValue(JSONObject obj) {
                                                    ProfileItem profile = new ProfileItem();
                                                    ApiLoader.loadProfileMinInfo(profile, result, obj);
                                                    profile.setOnItemClickListener(new ImageItem.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(ImageItem item) {
                                                            // The type is checked at click time, since a menu
                                                            // action may have changed it after loading: the own
                                                            // profile opens the favorite menu, any other type
                                                            // opens the profile screen.
                                                            if (mProfile.getProfileType() == ProfileItem.ProfileType.MINE)
                                                                showListMenuFave((ProfileItem) item);
                                                            else
                                                                ServiceMethods.startActivityProfile(getActivity(), (ProfileItem) item);
                                                        }
                                                    });

                                                    mListFave.add(profile);
                                                }
                                            });

                                            // Called after every page; on an own profile whose
                                            // first page is empty it adds the placeholder.
                                            setFaveInfo();

                                            mAdapterFave.notifyDataSetChanged();
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                    );
                }
            });
        }
    }

    /**
     * Stores the profile in the arguments through the base class; onCreateView reads it back with
     * getParcel.
     */
    public static FragmentHistory    newInstance(ProfileItem profile)
    {        
        FragmentHistory frg = new FragmentHistory();
        frg.setArguments(getBundle(profile));
        return frg;
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Указываем layout фрагмента
        View view = inflater.inflate(R.layout.fragment_account_capsules, container, false);

        //Получаем профиль, переданный как Parcelable
        mProfile = (ProfileItem)getParcel();
        
        //Подготавливаем клиент API и лист меню
        mListMenu = new DialogMenuListView();
        mApiClient = ApiClient.getInstance();
        
        //Список капсул
        //FeedItem наследуется от ImageItem

        mLvCapsule = (ListViewLoader)view.findViewById(R.id.lv_profile);
        mListCapsule = new ArrayList<>();
        
        //Адаптация
        mAdapterCapsule = new FeedAdapter(getActivity(), mListCapsule);
        
        mLvCapsule.setDivider(null);
        mLvCapsule.setAdapter(mAdapterCapsule);
        mLvCapsule.setOnItemClickListener(new CapsuleClick());
        
        // Runs after mProfile and mApiClient are set; its response writes into mTabLayoutCapsules,
        // which is assigned a few lines further down.
        loadCounters();

        mAdd = getString(R.string.profile_add_capsule);
        mOpen = getString(R.string.profile_received_capsules);
        
        // Found in the host activity, not in this fragment's layout; loadCapsule falls back to the
        // opened mode when it is null.
        mTabLayoutCapsules = (TabLayout) getActivity().findViewById(R.id.tabs_capsules_fragment);

        //Header
        View header = getActivity().getLayoutInflater().inflate(R.layout.fragment_account_capsules_header, null);

        mTxtName = (TextView)header.findViewById(R.id.txt_profile_name);
        mTxtLastName = (TextView)header.findViewById(R.id.txt_profile_lastname);
        
        mTxtFriend = (TextView)header.findViewById(R.id.txt_profile_friend_fave);

        mRdgCapsuleEvent = (RadioGroup)header.findViewById(R.id.rdg_profile_capsule_event);
        
        mEmptyLout = (LinearLayout)header.findViewById(R.id.empty_lout_frg_prf_hdr);


        
        mRdbCapsuleAdd = (RadioButton)header.findViewById(R.id.rdb_profile_capsule_add);
        mRdbCapsuleOpen = (RadioButton)header.findViewById(R.id.rdb_profile_capsule_open);        

        mRvFave = (RecyclerLoader)header.findViewById(R.id.rv_friend);
        mLoutFave = header.findViewById(R.id.lout_profile_friend_fave);
        
        mListFave = new LinkedList<>();
        mAdapterFave = new ImageItemRecyclerAdapter(getActivity(), R.layout.item_friend, mListFave);
        mAdapterFave.getAdapter().setImgViewId(R.id.img_friend_photo);
        mAdapterFave.getAdapter().setTxtViewNameId(R.id.txt_friend_name);
        mAdapterFave.getAdapter().setTxtViewLastnameId(R.id.txt_friend_lastname);
        mAdapterFave.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
        // Taps on a favorite's photo are passed on to the item's own click through FaveClick.
        mAdapterFave.getAdapter().getMapClick().put(R.id.img_friend_photo, new FaveClick());
        mRvFave.setAdapter(mAdapterFave);
        mRvFave.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The rect sets only a right inset, equal to the gallery padding, between favorites.
        mRvFave.addItemDecoration(new DecoratorSpace(new Rect(0, 0,
        getResources().getDimensionPixelSize(R.dimen.slide_padding_gallery), 0)));

        fabCapsule = (FloatingActionButton) view.findViewById(R.id.add_capsule_fab_history);

        fabCapsule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 100 has no branch in onActivityResult, so coming back from capsule
                // creation only reloads favorites.
                startActivityForResult(new Intent(getActivity(), ActivityCapsule.class), 100);
            }
        });

        //Footer

        View footer = getActivity().getLayoutInflater().inflate(R.layout.feed_footer_list_view, null);
        mPrgBarFooter = (ProgressBarMemster) footer.findViewById(R.id.prg_bar);

        //Adapters
        mLvCapsule.addHeaderView(header);
        mLvCapsule.addFooterView(footer);
 
        // Any check change reloads the capsule list from its first page.
        mRdgCapsuleEvent.setOnCheckedChangeListener(new CheckedCapsuleEventListener());

        // Must run last: loadCapsule and loadFave use the adapters, header views and loaders
        // created above.
        load(false);
        
        //Возвращаем вью, в который уже встроено все
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    // Showing the fragment again reloads capsules only; the favorites keep their loaded pages.
    if (!hidden)
        loadCapsule();
    }

    /**
     * Fetches the shown profile's counters into mProfile and writes them into the tab titles.
     */
    private void loadCounters()
    {
        //Получаем счетчики для профиля
        mApiClient.apiSend(
                mApiClient.getUrlWithUserSession(getActivity(), "profile/counters.get/"),
                new ApiClient.MapJSON().putMapJSON("REL_USER_ID", mProfile.getUserID()),
                new ApiResult.ApiResultListener()
                {
                    @Override
                    public void onResult(ApiResult result)
                    {
                        if (!result.isError())
                        {           
                            try {
                                ApiLoader.loadProfileCounter(mProfile, result, result.getJSONResult());
                                // Tab 0 shows the opened count and tab 1 the created count,
                                // matching the mode order in loadCapsule; if the tab layout is
                                // missing the exception is caught and printed.
                                mTabLayoutCapsules.getTabAt(0).setText(getResources().getString(R.string.profile_open_capsule)
                                        +" " + Integer.valueOf(mProfile.getCountAllOpen()).toString());
                                mTabLayoutCapsules.getTabAt(1).setText(getResources().getString(R.string.profile_add_capsule)
                                        +" " + Integer.valueOf(mProfile.getCountAllCreate()).toString());
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a feed-content result with a pending selection updates a row; every result,
        // whatever its request code, then ends with load(true).
        if (requestCode != Constants.REQUEST_CODE_ACTIVITY_BALANCE && mFeedSelected != null && requestCode == Constants.REQUEST_CODE_FEED_CONTENT)
        {
            // The content screen returns the updated item under PUT_EXTRA_FEED_ITEM; only its like
            // flag, like count and comment count are copied.
            FeedItem feed = data.getParcelableExtra("PUT_EXTRA_FEED_ITEM");

            mFeedSelected.setLikeChecked(feed.isLikeChecked());
            mFeedSelected.setLikeCount(feed.getLikeCount());
            mFeedSelected.setCommentCount(feed.getCommentCount());

            // Cleared so that a later result can't write into a row that was already updated.
            mFeedSelected = null;

            mAdapterCapsule.notifyDataSetChanged();
        }

        // Reloads favorites only; capsule pages stay as they are.
        load(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The activity's capsule tabs are shown while this fragment is resumed and hidden again in
        // onDetach, unless a new capsules list (resumed first) has taken its place. The null check
        // covers activities without them.
        TabLayout layoutCapsules = (TabLayout) getActivity().findViewById(R.id.tabs_capsules_fragment);
        if (layoutCapsules != null)
            layoutCapsules.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
	public void onDetach()
    {
		super.onDetach();

        TabLayout layoutCapsules = (TabLayout)(getActivity().findViewById(R.id.tabs_capsules_fragment));
        // findFragmentById with this fragment's container id returns whichever fragment sits there
        // now; if that is another history fragment, the tabs stay visible for it.
        if (layoutCapsules != null && !(getFragmentManager().findFragmentById(getId()) instanceof FragmentHistory))
            layoutCapsules.setVisibility(View.GONE);
	}

    /**
     * Result listener for friend actions: on success it sets mProfile's type to the one given at
     * construction, for example FRIEND_OUTGOING after add-friend on an OTHER profile. An error
     * leaves the type unchanged.
     */
    private class MenuProfileClick implements ApiResult.ApiResultListener
    {
        private ProfileItem.ProfileType mType;
        
        public MenuProfileClick(final ProfileItem.ProfileType type)
        {
            mType = type;
        }
        
        @Override
        public void onResult(ApiResult result)
        {
            if (!result.isError())
                mProfile.setProfileType(mType);
        }
    }
    
    private class MenuCapsuleClick implements ImageItem.OnItemClickListener {


        @Override
        public void onItemClick(ImageItem item) {

            final FeedItem feed = (FeedItem) item;
            // initMenuFeed fills the shared menu for the clicked capsule; a successful share call
            // flips the item's shared flag locally.
            ServiceMethods.initMenuFeed(getActivity(), mListMenu, feed, new ApiResult.ApiResultListener() {
                @Override
                public void onResult(ApiResult result) {
                    if (!result.isError())
                        feed.setShared(!feed.isShared());
                }
            });
            FragmentHistory.this.mListMenu.show(FragmentHistory.this.getFragmentManager());
        }
    }
    
    private class  CheckedCapsuleEventListener implements RadioGroup.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {            
            // The request reads its mode from the tab, not from these radio buttons; the change
            // only triggers a fresh load.
            loadCapsule();
        }
    }
    
    //Открывает создание капсулы для указанного пользователя
    private class AddCapsuleClick implements ImageItem.OnItemClickListener
    {
        String mUserId;
        
        public AddCapsuleClick(final String userId)
        {
            mUserId = userId;
        }
        
        @Override
        public void onItemClick(ImageItem item)
        {
            ServiceMethods.startActivityAddCapsule(getActivity(), 1, mUserId, 0, true);
        }
    }
    
    //Sends a profile action request to the API
    private class ActionMenuClick implements ImageItem.OnItemClickListener
    {
        private ProfileItem mUser;
        private String mPostfix;
        private ApiResult.ApiResultListener mListener;
        
        public ActionMenuClick(final ProfileItem user, final String postfix, final ApiResult.ApiResultListener listener)
        {
            mUser = user;
            mPostfix = postfix;
            mListener = listener;
        }
        
        //Без обработчика результата
        public ActionMenuClick(final ProfileItem user, final String postfix)
        {
            this(user, postfix, null);
        }
        
        @Override
        public void onItemClick(ImageItem item)
        {
            // Sends only REL_USER_ID to the session URL built from the postfix; the listener
            // passed to the constructor receives the result.
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), mPostfix), new ApiClient.MapJSON().putMapJSON("REL_USER_ID", mUser.getUserID()), mListener);
        }
    }
    
    //If pressed Chat
    private class ClickChat implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // onClick never reads its view, so the profile menu can call it with null.
            Intent intent = new Intent(getActivity(), ActivityChat.class);
            intent.putExtra(ActivityChat.PUT_EXTRA_PROFILE, mProfile);
            startActivity(intent);
        }
    }    
    
    //Clicked friend
    private class FaveClick implements ImageItem.OnItemClickListener
    {
        @Override
        public void onItemClick(ImageItem item)
        {
            item.click();
        }
    }
    
    //Капсула
    private class CapsuleClick implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            //Позиция 0 занята header-ом
            if (position > 0 && position <= mAdapterCapsule.getCount())
                mAdapterCapsule.getItem(position - 1).click();
        }
    }
                    
    private class ClickChildren implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startActivity(new Intent(getActivity(), ActivityChildren.class));
        }
    }
    
    private class ClickFriends implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Request code 0; when this screen returns, onActivityResult reloads favorites.
            startActivityForResult(ServiceMethods.getIntentFriends(getActivity(), mProfile.getUserID()), 0);
        }
    }
    
    public class ClickBalance implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The counts are sent as strings; this request code skips the feed branch in
            // onActivityResult but still reloads favorites.
            startActivityForResult(new Intent(getActivity(), ActivityBalance.class).
                            putExtra("PUT_EXTRA_COUN", "" + mProfile.getCountCoin()).
                            putExtra("PUT_EXTRA_ADD", "" + mProfile.getCountAllCreate()).
                            putExtra("PUT_EXTRA_OPEN", "" + mProfile.getCountAllOpen()),
                    Constants.REQUEST_CODE_ACTIVITY_BALANCE);
        }
    }
}
