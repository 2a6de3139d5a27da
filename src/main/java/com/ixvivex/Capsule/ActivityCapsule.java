/*
 * Runs the screen for composing a capsule, with two pages in a tabbed pager: a time capsule at
 * index 0 and a geo capsule at index 1. PagerAdapter builds one Capsule record per page, and
 * TabSelected and ChangeListener keep the tab colours, the title bar and mCapsuleType in step with
 * the page that is shown. Media and gift results from child activities go to the current page's
 * FragmentCapsule. Sending first checks the recipients and the activation date, then opens
 * DialogAddCapsuleNew, whose cancel listener is whatever the fragment's sendCapsule returns.
 */
package com.ixvivex.Capsule;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvivex.ActivityResultLoader.ActivityResultBus;
import com.ixvivex.ActivityResultLoader.ActivityResultEvent;
import com.ixvivex.Dialog.DialogAddCapsuleNew;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.Hint;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.Other.CapsuleViewPager;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityRequestMedia;
import com.ixvivex.R;
import com.ixvivex.ui.HintDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityCapsule extends ActivityRequestMedia {

    public static final String PUT_EXTRA_TAB_INDEX = "PUT_EXTRA_TAB_INDEX";
    public static final String PUT_EXTRA_CALENDAR_MILLIS = "PUT_EXTRA_CALENDAR_MILLIS";
    public static final String PUT_EXTRA_USER_ID = "PUT_EXTRA_USER_ID";
    public static final String PUT_EXTRA_PRIVACY = "PUT_EXTRA_PRIVACY";
    private Hint hint;

    /**
     * Per-page state kept by the adapter: mColor is a colour resource id, mTitle is the tab label,
     * mCaption is the title-bar text, and mIsEmpty controls whether the title bar is shown.
     */
    private class Capsule {
        private int mColor;
        private String mTitle;
        private String mCaption;
        private FragmentCapsule mFragment;
        private boolean mIsEmpty;
    }

    private DialogMenuListView mLvMenu;
    private Animation mAnimHide;
    private Animation mAnimShow;
    private TabLayout mTabLayout;
    private CapsuleViewPager mPager;
    private PagerAdapter mAdapter;
    /**
     * Set to the added type while the adapter is built, and afterwards by TabSelected (TIME only
     * for position 0); clickReady reads it to decide whether the hint dialog comes first.
     */
    private FragmentCapsule.CapsuleType mCapsuleType;
    private View mLoutTitle;
    private TextView mTxtTitle;
    private TextView mTxtTitleCoin;

    /**
     * The "Yes" item clears the cache and closes the screen, while "No" has no listener and only
     * dismisses the menu.
     */
    private void showMenuClose() {
        mLvMenu.clear();
        mLvMenu.addHeader(getString(R.string.menu_question_close),
                getString(R.string.menu_question_dont_save));
        mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_yes, getString(R.string.menu_yes),
                new ImageItem.OnItemClickListener() {
                    @Override
                    public void onItemClick(ImageItem item) {
                        clearCache();
                        finish();
                    }
                }));
        mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_no, getString(R.string.menu_no)));
        mLvMenu.show(getFragmentManager());
    }

    /**
     * Each item starts a child activity; its result comes back through onActivityResult and is
     * added to the current page.
     */
    private void showMenuMedia() {
        mLvMenu.clear();
        mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_gift, getString(R.string.menu_gift),
                new ImageItem.OnItemClickListener() {
                    @Override
                    public void onItemClick(ImageItem item) {
                        startActivityGift();
                    }
                }));
        mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_photo, getString(R.string.menu_photo),
                new ImageItem.OnItemClickListener() {
                    @Override
                    public void onItemClick(ImageItem item) {
                        startActivityPhoto();
                    }
                }));
        mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_add_photo,
                getString(R.string.menu_galery_photo), new ImageItem.OnItemClickListener() {
            @Override
            public void onItemClick(ImageItem item) {
                startActivityGallery();
            }
        }));

        mLvMenu.addItem(new ImageItem(R.drawable.ic_close, getString(R.string.menu_cancel)));
        mLvMenu.show(getFragmentManager());
    }

    /**
     * Hides the title bar for an empty page and shows it for a non-empty one. The animation runs
     * only when the visibility actually changes, so switching between two non-empty pages updates
     * just the caption text.
     */
    private void showTab(int pos) {
        int vis = View.GONE;
        Animation anim = mAnimHide;
        if (!mAdapter.mList.get(pos).mIsEmpty) {
            vis = View.VISIBLE;
            anim = mAnimShow;
        }
        if (mLoutTitle.getVisibility() != vis) {
            mLoutTitle.setVisibility(vis);
            mLoutTitle.startAnimation(anim);
        }
        if (vis != View.GONE)
            mTxtTitle.setText(mAdapter.mList.get(pos).mCaption);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capsule);

        mLvMenu = new DialogMenuListView();
        mLoutTitle = findViewById(R.id.lout_capsule_titile);
        mTxtTitle = (TextView) findViewById(R.id.txt_capsule_title);
        mTxtTitleCoin = (TextView) findViewById(R.id.txt_capsule_value);
        mAnimHide = AnimationUtils.loadAnimation(this, R.anim.to_up);
        mAnimShow = AnimationUtils.loadAnimation(this, R.anim.from_up);
        mTabLayout = (TabLayout) findViewById(R.id.tab_capsule);
        mPager = (CapsuleViewPager) findViewById(R.id.pager_capsule);
        // The user id, calendar millis and privacy flag from the intent go to both pages. A
        // missing millis extra becomes 0 and a missing privacy flag becomes false.
        mAdapter = new PagerAdapter(getSupportFragmentManager(),
                getIntent().getStringExtra(PUT_EXTRA_USER_ID),
                getIntent().getLongExtra(PUT_EXTRA_CALENDAR_MILLIS, 0),
                getIntent().getBooleanExtra(PUT_EXTRA_PRIVACY, false));
        mPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mPager);

        TabSelected tab = new TabSelected();
        mTabLayout.setOnTabSelectedListener(tab);
        // The title bar starts hidden, so the first showTab call animates it only if the starting
        // page is not empty.
        mLoutTitle.setVisibility(View.GONE);
        // The listener is called by hand because setting a listener does not fire it. This applies
        // the colours, title and pager position for the requested tab, which is GEO (index 1) when
        // no extra is given.
        tab.onTabSelected(mTabLayout
                .getTabAt(getIntent().getIntExtra(PUT_EXTRA_TAB_INDEX, 1)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. Gift results add a gift, hint requests are also posted on
        // ActivityResultBus with the uri and added as media kind 2, and any other request adds
        // media of kind 1 for video or kind 0 otherwise.
        if (resultCode == RESULT_OK) {
            // getItem returns the fragment the pager shows (recorded by instantiateItem), so this
            // is the live page, not a new instance.
            FragmentCapsule frg = mAdapter.getItem(mPager.getCurrentItem());
            if (requestCode == REQUEST_GIFT) {
                frg.addGift(getGift());
            } else if (requestCode == REQUEST_HINT_PHOTO ||
                    requestCode == REQUEST_HINT_GALLERY ||
                    requestCode == REQUEST_HINT_CROP_PHOTO ||
                    requestCode == REQUEST_HINT_CROP_GALLERY) {
                data.putExtra("uri", getUriFromActivityResult());
                ActivityResultBus.getInstance().postQueue(
                        new ActivityResultEvent(requestCode, resultCode, data));
                frg.addMedia(getUriFromActivityResult(), 2);
            } else {
                frg.addMedia(getUriFromActivityResult(), requestCode == REQUEST_VIDEO
                        || requestCode == REQUEST_VIDEO_GALLERY ? 1 : 0);
            }
        }
    }

    public void clickClose(View view) {
        showMenuClose();
    }

    /**
     * result is true when a hint from the hint dialog should be attached to the feed item. The
     * checks run in order, and the first failing check shows a toast and stops.
     */
    public void showDialogAddCapsule(boolean result, Hint hint) {
        ServiceMethods.pressVibration(this);
        final FragmentCapsule frgCapsule = mAdapter.getItem(mPager.getCurrentItem());
        if (result) {
            frgCapsule.getFeedItem().setHint(hint);
        }
        // A private time capsule needs at least one time recipient, and a public one skips this
        // check.
        if (frgCapsule.getType() == FragmentCapsule.CapsuleType.TIME
                && !frgCapsule.isPublic() && frgCapsule.isTimeRecipientsEmpty()) {
            Toast.makeText(ActivityCapsule.this,
                    getString(R.string.capsule_not_recipient),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (frgCapsule.getType() == FragmentCapsule.CapsuleType.GEO
                && !frgCapsule.isPublic() && frgCapsule.isGeoRecipientsEmpty()) {
            Toast.makeText(ActivityCapsule.this,
                    getString(R.string.capsule_not_recipient),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The activation time may be at most three minutes in the past. For example, at 12:00 the
        // cutoff is 11:57, so 11:58 passes and 11:56 is rejected.
        FeedItem.FeedCalendar activateDate = frgCapsule.getFeedItem().getActivateDate();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -3);
        if (activateDate.getTime().before(calendar.getTime())) {
            Toast.makeText(ActivityCapsule.this,
                    getString(R.string.capsule_in_past),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog gets the capsule cost and whether the capsule is geo.
        final DialogAddCapsuleNew dialog = DialogAddCapsuleNew
                .newInstance(
                        frgCapsule.getCost(),
                        frgCapsule.getType() == FragmentCapsule.CapsuleType.GEO);
        // Shown before the send starts, so its view is made before any report of the send.
        dialog.show(getFragmentManager(), "DialogAddCapsuleNew");
        // On success the screen records a tracking event, clears the cache and finishes with
        // RESULT_OK. On error the dialog is dismissed and the message is shown.
        dialog.setOnCancelListener(frgCapsule.sendCapsule(new FragmentCapsule.CallbackSendCapsule() {
            @Override
            public void onSuccess() {
                setTrackingEvent(getString(R.string.app_tracker_event_capsule_created));
                clearCache();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String errorText) {
                // A host lookup failure is shown as the "enable internet" string instead of the
                // raw error text.
                if (errorText.contains("UnknownHostException"))
                    errorText = getString(R.string.enable_internet);
                new AlertDialog.Builder(ActivityCapsule.this)
                        .setMessage(errorText).show();
                dialog.dismiss();
            }

            @Override
            public void onNotMayCancel() {
                // Hiding the cancel button is posted to a Handler on the main looper, so the view
                // change runs on the main thread whichever thread calls this back.
                Message message = new Message();
                message.obj = dialog;
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        ((DialogAddCapsuleNew) msg.obj).hideCancelButton();
                    }
                };
                handler.sendMessage(message);

            }

            // The event name is the description plus the capsule type, for example the
            // created-event text followed by TIME or GEO.
            private void setTrackingEvent(String eventDesc) {
                Map<String, Object> eventValue = new HashMap<>();
                eventValue.put("af_class", frgCapsule);

                ServiceMethods.setTrackingEvent(ActivityCapsule.this, eventDesc + frgCapsule.getType(), eventValue);
            }
        }));
    }

    /**
     * A time capsule goes straight to sending. For any other type, the hint dialog is shown first,
     * and both its OK and negative buttons continue to showDialogAddCapsule with their flag, while
     * cancel does nothing.
     */
    public void clickReady(View view) {
        if (mCapsuleType == FragmentCapsule.CapsuleType.TIME) {
            showDialogAddCapsule(false, null);
        } else {
            // The callback must be Parcelable for HintDialogFragment, and it writes nothing to the
            // parcel.
            HintDialogFragment.HintDialogFragmentConfirm dialogCallback = new HintDialogFragment.HintDialogFragmentConfirm() {
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                }

                @Nullable
                @Override
                public void doOkButtonClicked(boolean ok, @Nullable Hint hint) {
                    showDialogAddCapsule(ok, hint);
                }

                @Nullable
                @Override
                public void doNegativeButtonClicked(boolean negative, @Nullable Hint hint) {
                    showDialogAddCapsule(negative, hint);
                }

                @Override
                public void doCancelClicked() {

                }

            };
            final HintDialogFragment hintDialog = HintDialogFragment.newInstance(this, dialogCallback, null);
            hintDialog.show(getFragmentManager(), "DialogAddHint");
        }
    }

    @Override
    public void onBackPressed() {
        // If any page holds content, the close confirmation is shown instead of leaving the
        // screen, and only when every page is empty does back act normally.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (!mAdapter.getItem(i).isEmpty()) {
                clickClose(mLoutTitle);
                return;
            }
        }
        super.onBackPressed();
    }

    private class PagerAdapter extends FragmentPagerAdapter {

        private List<Capsule> mList = new ArrayList<Capsule>();

        /**
         * Records the type in mCapsuleType and picks the colour and string for the page. TIME gets
         * the time resources, while GEO and any other type fall to the default branch with the geo
         * resources. The page starts empty, and its fragment reports content changes to
         * ChangeListener and opens the media menu on click.
         */
        private void addFragment(FragmentCapsule.CapsuleType type, String senderId, long millis, boolean privacy) {
            int res = R.color.geo, id = R.string.capsule_geo_full;
            mCapsuleType = type;
            switch (type) {
                default:
                    res = R.color.geo;
                    id = R.string.capsule_geo_full;
                    break;
                case TIME:
                    res = R.color.time;
                    id = R.string.capsule_time_full;
                    break;
            }
            Capsule capsule = new Capsule();
            capsule.mColor = res;
            capsule.mIsEmpty = true;
            capsule.mTitle = getString(id);
            capsule.mCaption = getString(id);
            capsule.mFragment = FragmentCapsule.newInstance(
                    new FragmentCapsule.CapsuleParcelable(type, res, senderId, millis, privacy,
                            new ChangeListener(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMenuMedia();
                                }
                            }));
            mList.add(capsule);
        }

        public PagerAdapter(FragmentManager fm, String receiverId, long time, boolean isPrivate) {
            super(fm);

            // The order matters: TabSelected treats position 0 as TIME, so TIME must be added
            // first.
            addFragment(FragmentCapsule.CapsuleType.TIME, receiverId, time, isPrivate);
            addFragment(FragmentCapsule.CapsuleType.GEO, receiverId, time, isPrivate);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mList.get(position).mTitle;
        }

        @Override
        public FragmentCapsule getItem(int position) {
            return mList.get(position).mFragment;
        }

        /**
         * A recreated activity's pager shows the fragments restored with it, not the ones made in
         * addFragment, so the list keeps the one shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            mList.get(position).mFragment = (FragmentCapsule) super.instantiateItem(container, position);
            return mList.get(position).mFragment;
        }
    }

    /**
     * Picks the type from the position, recolours the tab indicator and the selected tab text with
     * the page colour, updates the title bar and moves the pager.
     */
    private class TabSelected implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            mCapsuleType = FragmentCapsule.CapsuleType.GEO;
            int pos = tab.getPosition();
            int color = ContextCompat.getColor(ActivityCapsule.this,
                    mAdapter.mList.get(pos).mColor);
            ServiceMethods.hideKeyboard(ActivityCapsule.this);
            if (pos == 0)
                mCapsuleType = FragmentCapsule.CapsuleType.TIME;
            mTabLayout.setSelectedTabIndicatorColor(color);
            mTabLayout.setTabTextColors(
                    ContextCompat.getColor(ActivityCapsule.this, R.color.gray_dark),
                    color);
            showTab(pos);
            mPager.setCurrentItem(pos);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    /**
     * The empty flag is stored on the pager's current page rather than on the fragment that
     * reported the change. The cost text is then refreshed, and any exception from that is printed
     * rather than thrown.
     */
    private class ChangeListener implements FragmentCapsule.CapsuleChangeListener {
        @Override
        public void onChange(boolean isEmpty) {
            int pos = mPager.getCurrentItem();
            mAdapter.mList.get(pos).mIsEmpty = isEmpty;
            showTab(pos);
            try {
                ServiceMethods.setTextCost(mTxtTitleCoin,
                        mAdapter.getItem(pos).getCost());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
