/*
 * Main screen activity: it hosts a navigation drawer, a toolbar, three tab strips, a spinner and a
 * calendar label, and it swaps fragments into the single frame R.id.lout_memster_frame when the
 * user picks a drawer item or switches tabs. onCreate runs the setup in a fixed order: crash
 * reporting and the FFmpeg binary load, the layout, a ProfileItem for the current user, a counters
 * request that fills the drawer badges, then toolbar, drawer, spinner and tabs, and finally the
 * feed fragment as the first content. The shared mProfile object is filled by the API callbacks
 * and read by drawer actions for counts and the user id. Static flags in Constants are read in
 * onResume and reset after use, to toggle the chat badge and refresh the feed. Picking a date in
 * the calendar dialog opens a small menu whose items depend on whether that date is before, on or
 * after today.
 */
package com.ixvivex.Memster;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.borax12.materialdaterangepicker.date.MonthAdapter;
import com.crashlytics.android.Crashlytics;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.ixvivex.ActivityResultLoader.ActivityResultBus;
import com.ixvivex.ActivityResultLoader.ActivityResultEvent;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Api.ApiSharedPreferences;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApplicationMemster;
import com.ixvivex.Dialog.DialogCalendar;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityPrivacyInfo;
import com.ixvivex.OtherActivity.ActivityTutorial;
import com.ixvivex.Push.CounterHandler;
import com.ixvivex.R;
import com.ixvivex.SingUp.ActivitySingUp;
import com.ixvivex.billing.inapp.util.IabHelper;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMemster extends AppCompatActivity{
    private static final String TAG = ActivityMemster.class.getName();

    private Toolbar mToolbar;
    private TabLayout mTabLayoutFeed;
    private TabLayout mTabLayoutCapsules;
    private TabLayout mTabLayoutGallery;
    private IabHelper mHelper;
    private ApiClient mApiClient;
    /**
     * Set to true in onResume and false in onPause, so it reflects whether this activity is
     * currently resumed.
     */
    public static boolean activityStatus;
    private DrawerLayout mDrawerLayout;
    /**
     * Compared with the clicked view in onClickMemster, where a click on this same view skips the
     * vibration.
     */
    private View mImgPrev;
    private FloatingActionButton mFabButton;
    public NavigationView navigationView;
    /**
     * Reassigned each time a feed fragment is created: in onCreate, in the drawer's feed item and
     * when the feed tab strip switches. onResume therefore always checks the most recent feed
     * instance, and it casts that instance to FragmentSlideFeed.
     */
    public Fragment mFragmentFeed;
    private Fragment mFragmentFeedMy;
    private Fragment mFragmentMap;
    /**
     * Reassigned to the new chat fragment whenever the drawer opens chat, so the visibility check
     * in onResume looks at the one currently shown.
     */
    public Fragment mFragmentChat;
    private Fragment mFragmentCapsules;
    private Fragment mFragmentGallery;
    private ActionBarDrawerToggle toggle;
    private Spinner mSpinner;
    private ImageView mNavigationDrawerAccountBackground;
    private ImageView mNavigationDrawerAccountImage;
    private ImageView mProfileImageBackground;
    private TextView mNavigationDrawerAccountName;
    private TextView mNavigationDrawerAccountInfo;
    /**
     * Profile of the current user. It is taken from FragmentProfile's arguments in onCreate and
     * filled in place by the profile and counters API callbacks. Drawer actions read the user id
     * and counts from it, so those values are only current once a response has arrived.
     */
    ProfileItem mProfile;
    /**
     * Action view of the chat drawer item, used as an unread badge. It is assigned at the end of
     * onCreate and toggled in onResume and by the chat drawer item.
     */
    public LinearLayout circleAlertNavigation;
    FrameLayout mFrameLayout;
    private TextView mTxtCalendar;
    private int lastUseMenuItemId;
    /**
     * Date picker dialog whose selection drives DateSelect and both calendar menu listeners; they
     * all read the day through getSelectedDay.
     */
    private DialogCalendar mCalendar;
    /**
     * Reusable menu dialog that showMenuCalendar clears and refills on every date selection.
     */
    private DialogMenuListView mLvMenu;
    /**
     * Built in onCreate only so that its "ARG_PARCE" argument can supply the ProfileItem held in
     * mProfile.
     */
    FragmentProfile fragmentProfile;


    /**
     * Installs the toolbar as the support action bar and sets the title text to empty; callers set
     * a real title later through getSupportActionBar.
     */
    private void initToolbar(int toolbar){
        mToolbar = (Toolbar) findViewById(toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("");

        // Returning false marks toolbar menu clicks as not consumed by this listener.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });


    }
    /**********************************************GALLERY TAB*********************************************/

    private void initTabsGallery() {
        // Photo, video and gift tabs. The swap happens in onTabUnselected rather than
        // onTabSelected, so choosing any other tab replaces the frame with a fresh gallery
        // fragment for mProfile's user.
        mTabLayoutGallery.addTab(mTabLayoutGallery.newTab().setText(R.string.galery_photo));
        mTabLayoutGallery.addTab(mTabLayoutGallery.newTab().setText(R.string.galery_video));
        mTabLayoutGallery.addTab(mTabLayoutGallery.newTab().setText(R.string.galery_gift));

        mTabLayoutGallery.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // When the previously selected tab loses selection, a new FragmentSlideGallery for
                // mProfile's user id replaces the frame content. Because the same fragment type is
                // loaded whichever tab is chosen, every switch reloads the gallery.
                FragmentSlideGallery fragmentSlideGallery = FragmentSlideGallery.newInstance(mProfile.getUserID());
                getFragmentManager().beginTransaction().replace(R.id.lout_memster_frame,fragmentSlideGallery).commit();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }
    /**********************************************FEED TAB*********************************************/
    public void initTabsFeed() {
        // Existing tabs are removed first so that another call to this public method does not add
        // the "all" and "my" tabs a second time.
        mTabLayoutFeed.removeAllTabs();
        mTabLayoutFeed.addTab(mTabLayoutFeed.newTab().setText(R.string.feed_event_all));
        mTabLayoutFeed.addTab(mTabLayoutFeed.newTab().setText(R.string.feed_event_my));
        mTabLayoutFeed.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Switching tabs in either direction installs a new FragmentSlideFeed and records
                // it in mFragmentFeed, which keeps the onResume checks pointed at the instance
                // being shown.
                FragmentSlideFeed fragmentSlideFeed = FragmentSlideFeed.newInstance();
                mFragmentFeed = fragmentSlideFeed;
                getFragmentManager().beginTransaction().replace(R.id.lout_memster_frame,fragmentSlideFeed).commit();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }

    /**********************************************CAPSULES TAB********************************************/
    private void initTabsCapsules() {
        // Cleared before adding, so repeated initialisation leaves exactly the two capsule tabs.
        mTabLayoutCapsules.removeAllTabs();
        mTabLayoutCapsules.addTab(mTabLayoutCapsules.newTab().setText(R.string.profile_open_capsule));
        mTabLayoutCapsules.addTab(mTabLayoutCapsules.newTab().setText(R.string.profile_add_capsule));


        mTabLayoutCapsules.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Any tab switch loads FragmentHistory for a ProfileItem built from ApiClient's
                // current user id with empty text fields, not from mProfile.
                FragmentHistory fragmentHistory = FragmentHistory.newInstance(new ProfileItem(ApiClient.getInstance().getUserId(), "", "", ""));
                getFragmentManager().beginTransaction().replace(R.id.lout_memster_frame, fragmentHistory).commit();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**********************************************TOP SPINNER************************************************/

    private void initSpinner() {


        mSpinner = (Spinner)findViewById(R.id.main_snipper);
        // Binds the R.array.spinner_maps entries to the toolbar spinner. The adapter is rebuilt on
        // each call, and the spinner's visibility is left unchanged.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_maps, android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
    }

    private void loadProfile(){
        // Requests profile/info.get for mProfile's user. On success, ApiLoader fills mProfile and
        // the drawer header shows its background, rounded avatar, full name and phone. On an error
        // result nothing in the header changes.
        mApiClient.apiSend(mApiClient.getUrlWithUserSession(ActivityMemster.this,
                        "profile/info.get/"),
                new ApiClient.MapJSON()
                        .putMapJSON("REL_USER_ID", mProfile.getUserID()),
                new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (!result.isError()) {
                            ApiLoader.loadProfileFull(mProfile, result, result.getJSONResult());
                            // The header views are looked up inside the callback, after the drawer
                            // layout is in place, and are stored in fields on each successful
                            // response.
                            mNavigationDrawerAccountBackground = (ImageView) findViewById(R.id.navigation_drawer_user_account_picture_profile_background);
                            mNavigationDrawerAccountName = (TextView) findViewById(R.id.navigation_drawer_user_account_name_profile);
                            mNavigationDrawerAccountInfo = (TextView) findViewById(R.id.navigation_drawer_user_account_information_profile);
                            mNavigationDrawerAccountImage = (ImageView) findViewById(R.id.navigation_drawer_user_account_picture_profile);
                            ServiceMethods.loadBackgroundImage(ActivityMemster.this, mNavigationDrawerAccountBackground,mProfile.getImageUrlMedium(),true,true);
                            ServiceMethods.loadRoundedImage(ActivityMemster.this, mNavigationDrawerAccountImage, mProfile.getImageUrlSmall(), false);
                            mNavigationDrawerAccountName.setText(mProfile.getFullName());
                            // getPhone() is converted with toString() before it is set as the
                            // header's second line.
                            mNavigationDrawerAccountInfo.setText(mProfile.getPhone().toString());
                        }
                    }
                });
    }


    /*********************************************NAVIGATION****************************************************/
    private void initNavigationView() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation button. syncState then sets the toggle icon
        // to match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(ActivityMemster.this,
                mDrawerLayout,
                mToolbar,
                R.string.view_navigation_open,
                R.string.view_navigation_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // The profile request is sent from here, so the drawer header is only filled after
        // initNavigationView has run.
        loadProfile();
        navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    @SuppressWarnings("StatementWithEmptyBody")
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Every drawer choice first closes the drawer and hides all three tab
                        // strips, the calendar label and the spinner. Each case then only sets a
                        // title and replaces the frame. Nothing in this listener shows a tab strip
                        // again; onResume can show one later.
                        mDrawerLayout.closeDrawers();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        mTabLayoutCapsules.setVisibility(View.GONE);
                        mTabLayoutFeed.setVisibility(View.GONE);
                        mTabLayoutGallery.setVisibility(View.GONE);
                        mTxtCalendar.setVisibility(View.GONE);
                        mSpinner.setVisibility(View.GONE);
                        // Fragment cases each commit their own transaction with a tag, such as
                        // "feedFragment" or "mapFragment". The license, help and exit cases leave
                        // ft uncommitted and start another activity or a logout request instead.
                        switch (item.getItemId()) {
                            case R.id.nav_ixvivex_feed:
                                getSupportActionBar().setTitle(R.string.feed_toolbar_title);
                                FragmentSlideFeed fragmentSlideFeed = FragmentSlideFeed.newInstance();
                                mFragmentFeed = fragmentSlideFeed;
                                ft.replace(R.id.lout_memster_frame,fragmentSlideFeed,"feedFragment");
                                ft.commit();
                                break;
                            case R.id.nav_ixvivex_map:

                                // The map fragment gets a null argument, and the title is cleared
                                // instead of set.
                                FragmentSlideMap fsm = FragmentSlideMap.newInstance(null);
                                ft.replace(R.id.lout_memster_frame, fsm,"mapFragment");
                                ft.commit();
                                getSupportActionBar().setTitle("");
                                // Rebinds the spinner adapter. The spinner itself stays hidden,
                                // because the code above set it to GONE.
                                initSpinner();

                                break;
                            case R.id.nav_ixvivex_chat:
                                getSupportActionBar().setTitle(R.string.navigation_chat);
                                circleAlertNavigation.setVisibility(View.GONE);
                                // Besides hiding the badge right away, this flag makes the next
                                // onResume hide it again and then reset the flag. If a chat push
                                // is also pending at that point, the badge ends hidden, because
                                // that check runs after the push check.
                                Constants.backPressedFromActivityChatOpenedByPush = true;
                                FragmentSlideChat fragmentSlideChat = FragmentSlideChat.newInstance();
                                mFragmentChat = fragmentSlideChat;
                                ft.replace(R.id.lout_memster_frame, fragmentSlideChat,"chatFragment");
                                ft.commit();
                                break;
                            case R.id.nav_ixvivex_capsules:
                                getSupportActionBar().setTitle(R.string.navigation_capsules);
                                FragmentHistory fragmentHistory = FragmentHistory.newInstance(new ProfileItem(ApiClient.getInstance().getUserId(), "", "", ""));
                                ft.replace(R.id.lout_memster_frame, fragmentHistory,"capsulesFragment");
                                ft.commit();

                                break;
                            case R.id.nav_ixvivex_balance_coins:
                                getSupportActionBar().setTitle(R.string.profile_balance_coins);
                                // The three counts from mProfile are turned into strings by
                                // concatenation. Until the counters request succeeds, these are
                                // whatever values the ProfileItem held when it was created.
                                FragmentBalanceCoin fragmentBalanceCoin = FragmentBalanceCoin.newInstance(mProfile.getCountCoin() + "", mProfile.getCountAllCreate() + "", mProfile.getCountAllOpen() + "");
                                ft.replace(R.id.lout_memster_frame,fragmentBalanceCoin,"balanceFragment");
                                ft.commit();

                                break;

                            case R.id.nav_ixvivex_balance_point:
                                getSupportActionBar().setTitle(R.string.profile_balance_points);
                                FragmentBalancePoint fragmentBalancePoint = FragmentBalancePoint.newInstance(new ProfileItem(ApiClient.getInstance().getUserId(), "", "", ""));
                                ft.replace(R.id.lout_memster_frame,fragmentBalancePoint,"");
                                ft.commit();
                                break;
                            case R.id.nav_ixvivex_gallery:
                                getSupportActionBar().setTitle(R.string.profile_galery);
                                FragmentSlideGallery fragmentSlideGallery = FragmentSlideGallery.newInstance(mProfile.getUserID());
                                ft.replace(R.id.lout_memster_frame,fragmentSlideGallery ,"galleryFragment");
                                ft.commit();
                                break;

                            case R.id.nav_ixvivex_friends:
                                getSupportActionBar().setTitle(R.string.profile_friends);
                                FragmentSlideFriends fragmentSlideFriends = FragmentSlideFriends.newInstance();
                                ft.replace(R.id.lout_memster_frame,fragmentSlideFriends ,"friendsFragment");
                                ft.commit();
                                break;
                            case R.id.nav_ixvivex_subscriptions:

                                getSupportActionBar().setTitle(R.string.profile_subscriptions);
                                FragmentSlideSubsriptions fragmentSlideSubsriptions = FragmentSlideSubsriptions.newInstance();
                                ft.replace(R.id.lout_memster_frame,fragmentSlideSubsriptions ,"subscriptionsFragment");
                                ft.commit();
                                break;
                            case R.id.nav_ixvivex_info:
                                getSupportActionBar().setTitle(R.string.navigation_info);
                                FragmentProfileInfoNew fragmentProfileInfoNew = FragmentProfileInfoNew.newInstance(new ProfileItem(ApiClient.getInstance().getUserId(), "", "", ""));
                                ft.replace(R.id.lout_memster_frame, fragmentProfileInfoNew,"infoFragment");
                                ft.commit();
                                break;
                            case R.id.nav_ixvivex_license:
                                // The privacy and terms items both open ActivityPrivacyInfo and
                                // differ only in the URL placed in the "PUT_EXTRA_URL" extra.
                                startActivity(new Intent(ActivityMemster.this,
                                        ActivityPrivacyInfo.class)
                                        .putExtra("PUT_EXTRA_URL",
                                                "https://app.example/privacy/"));
                                break;
                            case R.id.nav_ixvivex_license_info:
                                startActivity(new Intent(ActivityMemster.this,
                                        ActivityPrivacyInfo.class)
                                        .putExtra("PUT_EXTRA_URL",
                                                "https://app.example/terms/"));
                                break;
                            case R.id.nav_ixvivex_help:
                                // NEW_TASK together with CLEAR_TASK starts the tutorial in a fresh
                                // task and removes the existing task, this activity included.
                                startActivity(new Intent(ActivityMemster.this,
                                        ActivityTutorial.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                break;
                            case R.id.nav_ixvivex_exit:
                                // Logout sends auth.logout with the token map from ApiClient.
                                // Local session data is cleared only after the server replies.
                                mApiClient.apiSend(mApiClient.getUrlWithUserSession(ActivityMemster.this,
                                                "auth.logout/"),
                                        mApiClient.getMapJsonWithToken(),
                                        new ApiResult.ApiResultListener() {
                                            @Override
                                            public void onResult(ApiResult result) {
                                                // Only when showErrorAlertDialog returns false are
                                                // the stored ApiSharedPreferences cleared and the
                                                // sign-up screen started as a new task, which clears
                                                // this one. Otherwise the user stays on this screen.
                                                if (!result.showErrorAlertDialog(ActivityMemster.this)) {
                                                    ApiSharedPreferences.clear(ActivityMemster.this);
                                                    startActivity(new Intent(ActivityMemster.this,
                                                            ActivitySingUp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                                }
                                            }
                                        });
                                break;
                        }
                        // Returning true tells NavigationView to show the tapped item as the
                        // selected one, for every item including those that start another
                        // activity.
                        return true;
                    }

                });

    }

    private void setMenuCounter(@IdRes int itemId, int count) {
        // The item's action view must be a TextView. A positive count is shown as its number, so 3
        // shows "3", while 0 or a negative count shows an empty badge.
        TextView view = (TextView) navigationView.getMenu().findItem(itemId).getActionView();
        view.setText(count > 0 ? String.valueOf(count) : "");
    }

    private void loadApi(){
        // A local variable that hides the field of the same name. Both refer to
        // ApiClient.getInstance().
        final ApiClient mApiClient = ApiClient.getInstance();
        mApiClient.apiSend(mApiClient.getUrlWithUserSession(ActivityMemster.this,
                "profile/counters.get/"),
                new ApiClient.MapJSON()
                        .putMapJSON("REL_USER_ID",mProfile.getUserID()),
                new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (!result.isError()) {
                            // A failure while parsing the counters is only printed. The finally
                            // block still pushes whatever counts mProfile holds into the drawer
                            // badges, as long as the response was not an error.
                            try {
                                ApiLoader.loadProfileCounter(mProfile, result,
                                        result.getJSONResult());
                            } catch (Exception e) {
                            e.printStackTrace();
                        }  finally {
                            setMenuCounters();
                        }

                        }

                    }

                    // The badges read navigationView, which onCreate assigns in initNavigationView
                    // after loadApi is called. The subscriptions badge shows mProfile's follower
                    // count.
                    private void setMenuCounters(){
                        setMenuCounter(R.id.nav_ixvivex_balance_coins, mProfile.getCountCoin());
                        setMenuCounter(R.id.nav_ixvivex_balance_point, mProfile.getCountPoint());
                        setMenuCounter(R.id.nav_ixvivex_friends, mProfile.getCountFriends());
                        setMenuCounter(R.id.nav_ixvivex_gallery, mProfile.getCountGallery());
                        setMenuCounter(R.id.nav_ixvivex_subscriptions, mProfile.getCountFollowers());
                    }
                });
    }

    /**************************************************ON_CREATE***************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps that follow depend on their order: views must be looked up before the init
        // methods use them, and navigationView must exist before circleAlertNavigation is read
        // from its menu.
        super.onCreate(savedInstanceState);
        new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)
                .build();
        // Crashlytics is registered through Fabric before any view work, so later failures in
        // onCreate can be reported.
        Fabric.with(this, new Crashlytics());
        // The FFmpeg binary load is started before the layout is set; its callbacks do nothing.
        initFFMPEG(ActivityMemster.this);
        setContentView(R.layout.activity_memster);
        lastUseMenuItemId = 0;

        mApiClient = ApiClient.getInstance();
        fragmentProfile = FragmentProfile.newInstance(new ProfileItem(ApiClient.getInstance().getUserId(), "", "", ""));
        // mProfile is read back from the fragment's arguments under "ARG_PARCE" rather than built
        // directly, so it starts as the ProfileItem holding the current user id.
        mProfile = (ProfileItem) fragmentProfile.getArguments().getParcelable("ARG_PARCE");
        try {
            // Sends the counters request. Any exception thrown while sending is logged, and the
            // rest of onCreate continues.
            loadApi();
        }
        catch (Exception e){
            Log.e(this.getClass().getName(), "loadApi", e);
      }
        // These three lookups must come before initNavigationView and the initTabs calls, because
        // those store listeners or add tabs using the fields.
        mTabLayoutFeed = (TabLayout) findViewById(R.id.tabs_feed_fragment);
        mTabLayoutCapsules = (TabLayout) findViewById(R.id.tabs_capsules_fragment);
        mTabLayoutGallery = (TabLayout) findViewById(R.id.tabs_gallery_fragment);
        initToolbar(R.id.toolbar);
        getSupportActionBar().setTitle(R.string.navigation_feed);
        initNavigationView();
        initSpinner();
        initTabsFeed();
        initTabsCapsules();
        initTabsGallery();
        // The feed tab strip starts visible and the capsules strip hidden, matching the feed
        // fragment that is put in the frame below. The gallery strip is not changed here.
        mTabLayoutFeed.setVisibility(View.VISIBLE);
        mTabLayoutCapsules.setVisibility(View.GONE);
        mFragmentFeed = FragmentSlideFeed.newInstance();
        mFragmentMap = FragmentSlideMap.newInstance(null);
        mFragmentChat = FragmentSlideChat.newInstance();
        mFragmentCapsules = FragmentHistory.newInstance(new ProfileItem(ApiClient.getInstance().getUserId(), "", "", ""));
        // These instances are kept for the checks in onResume. mFragmentFeed and mFragmentChat
        // are replaced by the feed and chat fragments each time one is shown.
        mFragmentGallery = FragmentSlideGallery.newInstance(mProfile.getUserID());

        // A new feed fragment, not the one created a few lines above, is put in the frame and
        // recorded in mFragmentFeed.
        FragmentSlideFeed fragmentSlideFeed = FragmentSlideFeed.newInstance();
        mFragmentFeed = fragmentSlideFeed;
        getFragmentManager().beginTransaction().replace(R.id.lout_memster_frame, fragmentSlideFeed).commit();

        // The flag defaults to true when it has never been written. The "User registered" tracking
        // event, with an empty value map, is therefore sent once, and the stored false stops it on
        // later launches.
        boolean firstRegistration = getSharedPreferences("FIRST_REG", Context.MODE_PRIVATE).getBoolean("firstRegistration", true);

        if (firstRegistration) {
            Map<String, Object> eventValue = new HashMap<>();
            ServiceMethods.setTrackingEvent(ActivityMemster.this, "User registered", eventValue);
            getSharedPreferences("FIRST_REG", Context.MODE_PRIVATE).edit().putBoolean("firstRegistration", false).apply();
        }
        // Runs the same handler as a tap on the feed icon, which vibrates unless that view is
        // mImgPrev.
        onClickMemster(findViewById(R.id.img_memster_feed));
        mFrameLayout = (FrameLayout) findViewById(R.id.lout_memster_frame);
        // The calendar label is assigned here, after initNavigationView, whose drawer listener
        // hides it. The listener only uses it when an item is tapped, after onCreate has finished.
        mTxtCalendar = (TextView) findViewById(R.id.txt_feed_calendar);
        mLvMenu = new DialogMenuListView();
        mTxtCalendar.setOnClickListener(new CalendarClick());
        // Date choices go to DateSelect. The OK button is hidden, and the accent colour is taken
        // from R.color.title_gray_dark.
        mCalendar = DialogCalendar.newInstance(new DateSelect());
        mCalendar.setVisibilityBtnOk(View.GONE);
        mCalendar.setAccentColor(ContextCompat.getColor(this, R.color.title_gray_dark));
        // The chat item's action view becomes the unread badge, cast to LinearLayout, and onResume
        // reads it.
        circleAlertNavigation = (LinearLayout) navigationView.getMenu().findItem(R.id.nav_ixvivex_chat).getActionView();
    }

    /**
     * Asks FFmpeg to load its binary for this context. Progress, success and failure are all
     * ignored, so nothing here reports whether the load worked.
     */
    private void initFFMPEG(Context context) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException ignored) {
            // FFmpeg is not supported by this device; ignored
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the framework's own dispatch, every result is also posted to ActivityResultBus's
        // queue as an ActivityResultEvent with the same request code, result code and data.
        ActivityResultBus.getInstance().postQueue(new ActivityResultEvent(requestCode, resultCode, data));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the R.menu.menu items and then returns whatever the superclass returns.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as current while it is in the foreground; onPause clears it to
        // null.
        ApplicationMemster.setCurrentActivity(this);
        activityStatus = true;
        // A pending chat push shows the badge only when the chat fragment is not visible. The flag
        // is reset whether or not a badge was shown.
        if (Constants.chatPushArrived == true) {
            if (mFragmentChat != null) {
                if (!mFragmentChat.isVisible()) {
                    circleAlertNavigation.setVisibility(View.VISIBLE);
                } else {
                    circleAlertNavigation.setVisibility(View.GONE);
                }
            }

            Constants.chatPushArrived = false;
        }

        // Set by the chat drawer item; it forces the badge hidden once and is then reset.
        if (Constants.backPressedFromActivityChatOpenedByPush == true) {
            circleAlertNavigation.setVisibility(View.GONE);
            Constants.backPressedFromActivityChatOpenedByPush = false;
        }

        if (Constants.commentOrLikePushArrived) {
            if (mFragmentFeed != null && mFragmentFeed.isHidden() == true) {
            }

            // The like or comment flag is consumed here by resetting it.
            Constants.commentOrLikePushArrived = false;
        }

        // After returning from a feed item opened by a push, the feed fragment is updated only if
        // it is attached. Whether or not a matching item is found, the push counter is saved as 0
        // and the feed status is reloaded.
        if (Constants.backPressedFromActivityFeedContentOpenedByPush) {
            if (mFragmentFeed != null && mFragmentFeed.isAdded()) {
                FragmentSlideFeed fsf = (FragmentSlideFeed) mFragmentFeed;
                if (!mFragmentFeed.isHidden()) {
                    List<FeedItem> listFeed = fsf.getListFeed();
                    // An id of 0 is treated as no item. Otherwise the first FeedItem whose UUID
                    // matches is marked opened and viewed, and the adapter is told to redraw; the
                    // loop stops at that match.
                    if (Constants.activityFeedContentFeedId != 0) {
                        for (FeedItem fi : listFeed) {

                            if (Constants.activityFeedContentFeedId == fi.getFeedUUId()) {
                                fi.setOpened(true);
                                fi.setOpenView(true);
                                fsf.getAdapterFeed().notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
                CounterHandler counterHandler = new CounterHandler(this);
                counterHandler.saveCounter(new Integer(0));
                fsf.loadFeedStatus();
            }
            Constants.backPressedFromActivityFeedContentOpenedByPush = false;
        }

        // Only one tab strip is made visible, in priority order feed, capsules, gallery, based on
        // which tracked fragment is resumed. Strips that are already visible are not hidden here.
        if (mFragmentFeed.isResumed() == true) {
            mTabLayoutFeed.setVisibility(View.VISIBLE);
        } else {
            if (mFragmentCapsules.isResumed() == true) {
                mTabLayoutCapsules.setVisibility(View.VISIBLE);
            } else {
                if (mFragmentGallery.isResumed() == true) {
                   mTabLayoutGallery.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared together with the current-activity reference, so both show this screen as
        // inactive while it is paused.
        activityStatus = false;
        ApplicationMemster.setCurrentActivity(null);
    }

    public void onClickMemster(View view) {
        // The vibration is skipped when the tapped view is the one held in mImgPrev.
        if (mImgPrev != view) {
            ServiceMethods.pressVibration(this);
        }
    }
    private void showMenuCalendar(boolean showCapsule, boolean showFeed) {
        // The menu is rebuilt from scratch each time. Index 0 of MenuAddCapsuleClick means the
        // time capsule and index 1 the geo capsule, and a cancel item without a listener is always
        // added last.
        mLvMenu.clear();
        if (showCapsule) {
            mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_time, getString(R.string.capsule_time_full),
                    new MenuAddCapsuleClick(0)));
            mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_geo, getString(R.string.capsule_geo_full),
                    new MenuAddCapsuleClick(1)));
        }
        if (showFeed) {
            mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_feed, getString(R.string.menu_calendar_to_feed),
                    new MenuLoadOnDateClick()));
        }
        mLvMenu.addItem(new ImageItem(R.drawable.ic_close, getString(R.string.menu_cancel)));
        mLvMenu.show(getFragmentManager());
    }

    /**
     * Starts the add-capsule screen for the date picked in mCalendar, passing its index, an empty
     * string and false along with the time.
     */
    private class MenuAddCapsuleClick implements ImageItem.OnItemClickListener {
        private int mIndex;

        public MenuAddCapsuleClick(int index) {
            mIndex = index;
        }

        @Override
        public void onItemClick(ImageItem imageItem) {
            MonthAdapter.CalendarDay day = mCalendar.getSelectedDay();
            Calendar cal = Calendar.getInstance();
            // Calendar.getInstance starts at the current moment, and set changes only year, month
            // and day. The millis passed on are the picked date at the current clock time; for
            // example, picking the 12th at 15:40 gives the 12th at 15:40.
            cal.set(day.getYear(), day.getMonth(), day.getDay());
            cal.set(day.getYear(), day.getMonth(), day.getDay());
            ServiceMethods.startActivityAddCapsule(ActivityMemster.this,
                    mIndex, "", cal.getTimeInMillis(), false);
            mCalendar.dismiss();
        }
    }

    private class MenuLoadOnDateClick implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem imageItem) {
            // Builds a FeedCalendar from the picked day, reading the day from mCalendar before the
            // dialog is dismissed.
            FeedItem.FeedCalendar cal = new FeedItem.FeedCalendar();
            MonthAdapter.CalendarDay day = mCalendar.getSelectedDay();
            mCalendar.dismiss();
            cal.set(day.getYear(), day.getMonth(), day.getDay());
        }

    }

    private class CalendarClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The isAdded check keeps a second tap from showing the dialog again while it is
            // already attached. Any exception from show is logged instead of thrown.
            if (!mCalendar.isAdded()) {

                try {
                    ServiceMethods.pressVibration(ActivityMemster.this);
                    mCalendar.show(getFragmentManager(), "CalendarDialog");
                } catch (Exception ex) {
                    Log.e(ActivityMemster.this.getClass().getName(), "fragmentSlideFeed bug: error calendar");
                }
            }
        }
    }

    private class DateSelect implements DialogCalendar.OnDateSelectListener {
        @Override
        public void onDateSelect(int yearStart, int monthStart, int dayStart) {
            // Today's midnight is built by zeroing both hour fields and the smaller fields. The
            // picked date, also at midnight, is then compared with it.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR, 0);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            // A future date offers only the capsule items, a past date only the feed item, and
            // today passes both checks, so it offers all three. monthStart goes straight to
            // GregorianCalendar, which counts months from 0.
            showMenuCalendar(
                    new GregorianCalendar(yearStart, monthStart, dayStart, 0, 0, 0).compareTo(now) >= 0,
                    new GregorianCalendar(yearStart, monthStart, dayStart, 0, 0, 0).compareTo(now) <= 0);
        }
    }
}
