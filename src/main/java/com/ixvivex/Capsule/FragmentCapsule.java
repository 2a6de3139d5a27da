/*
 * Builds one capsule, a time or a geo capsule, from arguments passed in a CapsuleParcelable, and
 * sends it to the server. newInstance stores the parcel, onCreate reads it back, and onCreateView
 * inflates the layout and runs init, which binds the views, sets the activation date, wires the
 * listeners, creates the five media slots and loads the recipient lists. After that, user edits to
 * the text, media, recipients, place and time flow into mFeedItem, mListMedia and the recipient
 * adapter, and most of them call change(isEmpty()) to refresh the title, the cost label and the
 * host's listener. Recipients travel to and from ChooseRecepientActivity through the static
 * Constants.recipientList. sendCapsule runs SendCapsule, which calls post.add, then files.add for
 * each upload, then post.activate, and reports through CallbackSendCapsule.
 */
package com.ixvivex.Capsule;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.internal.util.Predicate;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.ixvivex.Adapter.CapsuleMediaRecyclerAdapter;
import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemFilterRecyclerAdapter;
import com.ixvivex.Adapter.RecipientRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Api.Phone;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.RecyclerLoader;
import com.ixvivex.Dialog.DialogCalendar;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.GiftItem;
import com.ixvivex.ImageItem.Hint;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ImageItem.ItemType;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.CategoryCapsuleViewPager;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityRequestMedia;
import com.ixvivex.OtherActivity.ChooseRecepientActivity;
import com.ixvivex.R;
import com.ixvivex.ui.HintDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCapsule extends Fragment
{
    /**
     * Holds the arguments a capsule is built from. Only type, colour, millis and the other-day
     * flag go through the Parcel, so a copy rebuilt by the CREATOR has null listeners, a null user
     * id and a null privacy flag.
     */
    public static class CapsuleParcelable implements Parcelable {

        //region Creator

        public static final Parcelable.Creator<CapsuleParcelable> CREATOR = new Parcelable.Creator<CapsuleParcelable>() {
            public CapsuleParcelable createFromParcel(Parcel bp) {
                return new CapsuleParcelable(bp);
            }

            public CapsuleParcelable[] newArray(int size) {
                return new CapsuleParcelable[size];
            }
        };

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one order
         * without the other mixes up the values.
         */
        protected CapsuleParcelable(Parcel parcel) {
            // The type travels as its ordinal, so reordering the CapsuleType constants changes the
            // meaning of any value already parceled.
            mType = CapsuleType.values()[parcel.readInt()];
            mColorCapsule = parcel.readInt();
            mMillis = parcel.readLong();
            // writeValue stored a boxed Boolean, and it is unboxed here into the primitive field.
            mOtherDay = (Boolean) parcel.readValue(null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in the Parcel constructor.
            dest.writeInt(mType.ordinal());
            dest.writeInt(mColorCapsule);
            dest.writeLong(mMillis);
            dest.writeValue(mOtherDay);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        //endregion

        protected CapsuleType mType;
        /**
         * Holds a colour resource id rather than a colour value, because setAppearanceCapsule and
         * OtherDayClick resolve it through ContextCompat.getColor.
         */
        protected int mColorCapsule;
        /**
         * Epoch milliseconds of the chosen day. init keeps only the day, month and year from it.
         */
        protected long mMillis;
        /**
         * True only when the caller passed a positive millis value. It makes init check the
         * other-day radio button and makes setAppearanceCapsule label it with the date.
         */
        protected boolean mOtherDay;
        public View.OnClickListener mOnAddMedia;
        protected CapsuleChangeListener mOnChange;
        protected String mUserId;
        /**
         * Only Boolean.TRUE makes a geo capsule start private in loadTimeOrGeoFriends. A null
         * value, as after rebuilding from a Parcel, counts as public.
         */
        protected Boolean mPrivacy;

        /**
         * A millis value of zero or less means "today": the current time is stored and mOtherDay
         * stays false. Any positive value is kept as it is and marks another day. For example,
         * passing 0 gives the current moment with mOtherDay false.
         */
        public CapsuleParcelable(CapsuleType type, int colorCapsule, String userId, long millis, boolean privacy, CapsuleChangeListener mOnChange, View.OnClickListener onAddMedia) {
            mType = type;
            this.mOnAddMedia = onAddMedia;
            this.mOnChange = mOnChange;
            mColorCapsule = colorCapsule;
            mUserId = userId;
            mPrivacy = privacy;

            if (millis <= 0) {
                millis = Calendar.getInstance().getTimeInMillis();
            } else {
                mOtherDay = true;
            }

            mMillis = millis;
        }
    }

    /**
     * Selects the layout variant, the colours, the cost rule and the TYPE value sent to post.add,
     * which is the lowercase name "time" or "geo".
     */
    public static enum CapsuleType {
        TIME, GEO
    }

    /**
     * The flag reported is true while the capsule is empty or while mListPrepareVideo still holds
     * items, as computed in change.
     */
    public interface CapsuleChangeListener {
        void onChange(boolean isEmpty);
    }

    /**
     * Bundle key under which newInstance stores the parcel and onCreate reads it.
     */
    protected static final String ARG_PARCE = "ARG_PARCE";
    protected CapsuleParcelable mParce;

    protected TextView mTxtTitleFirst, mTxtTitleSecond, mTxtTitleCoin;
    protected ImageView mImgBackground;
    protected View mLoutColor, mLoutMap, mLoutFriends;
    protected RecyclerView mRvMedia;
    protected EditText mEdtAddTxt;
    protected TextView mTxtAddMedia, mTxtMapPlace, mTxtMapAddress, mTxtAddMap, mTxtTime;
    protected View mLoutFriendz;
    protected RecyclerView mRvRecipients;

    /**
     * A paging list of friends. Its load-next listener fetches friend pages in loadFriends.
     */
    protected RecyclerLoader mRvFriends;
    protected CapsuleMediaRecyclerAdapter mAdapterMedia;

    /**
     * Five GiftItem slots created in initMedia. getCost and doInBackground cast every element to
     * GiftItem, so only GiftItem objects may be stored here.
     */
    protected List<ImageItem> mListMedia;
    /**
     * The hint picture. addMedia sets it, deleteHintMedia resets it to a blank ImageItem, and
     * sendCapsuleMedia uploads it when it has an image url or text.
     */
    protected ImageItem mHintImage;
    /**
     * While this list is not empty, change reports the capsule as empty to the host's listener.
     */
    protected List<ImageItem> mListPrepareVideo;
    protected ApiClient mApiClient;
    protected FeedItem mFeedItem;
    protected SeekBar mSkbTime;
    protected RadioGroup mRdgDay;
    protected RecipientRecyclerAdapter mRvRecipientsAdapter;
    protected RadioButton mRdbOtherDay;
    /**
     * Id of the last day radio button that was actually applied. OtherDayClick checks it again
     * when the calendar dialog is cancelled.
     */
    protected int mPrevRdbDayId;
    protected ScrollView mScrView;

    protected CategoryCapsuleViewPager mCategoryPager;
    protected CategoryPagerAdapter mCategoryPagerAdapter;
    protected TabLayout mCategoryTabLayout;
    protected int mCurrentTabPos;

    /**
     * onActivityResult does not compare against this code; any request other than the recipient
     * chooser that returns RESULT_OK is handled as a place-picker result.
     */
    protected final int REQUEST_PLACE_PICKER = 100;

    /**
     * Hint-dialog callback whose parcel methods write nothing. Only a cancel does any work.
     */
    HintDialogFragment.HintDialogFragmentConfirm dialogCallback = new HintDialogFragment.HintDialogFragmentConfirm() {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        @Nullable
        public void doOkButtonClicked(boolean result, Hint hint) {

        }

        @Override
        @Nullable
        public void doNegativeButtonClicked(boolean result, Hint hint) {

        }

        @Override
        public void doCancelClicked() {
            // With the five slots from initMedia, lastIndex is 4, so the fifth slot is swapped for
            // a fresh GiftItem. This drops whatever cost, gift id and urls that slot held, instead
            // of clearing them in place.
            int lastIndex = mListMedia.size() - 1;

            // replace the last media slot with an empty one
            if (mListMedia.get(lastIndex) != null) {
                mListMedia.remove(lastIndex);
                mListMedia.add(lastIndex, new GiftItem());
                mAdapterMedia.notifyDataSetChanged();
            }
        }
    };

    public FeedItem getFeedItem() {
        return mFeedItem;
    }

    /**
     * init assigns a new FeedItem at its start, so a value set before onCreateView is replaced.
     */
    public void setFeedItem(FeedItem feedItem) {
        this.mFeedItem = feedItem;
    }

    /**
     * Chooses the title strings, background and map-label visibility by type. The defaults
     * describe a geo capsule, so the TIME case changes the background, the second title and the
     * map visibility, while the default case changes only the first title.
     */
    protected void setAppearanceCapsule() {
        int capsuleType = R.string.capsule;
        int capsuleMedia = R.string.capsule;
        int capsuleOtherDay = R.string.capsule_other_day;
        int background = R.drawable.img_capsule_geo;
        int visibilityAddMedia = View.VISIBLE;
        int visibilityMap = View.VISIBLE;

        try {
            switch (mParce.mType) {
                case TIME:
                    background = R.drawable.img_capsule_time;
                    capsuleMedia = R.string.capsule_time;
                    visibilityMap = View.GONE;
                    visibilityAddMedia = View.VISIBLE;
                    break;

                default:
                    capsuleType = R.string.capsule_geo;
                    break;
            }

            // These views may be missing from the layout. Then the colour, background and titles
            // are left as inflated, but the label text below is still set.
            if (mLoutColor != null && mImgBackground != null && mTxtTitleSecond != null && mTxtTitleFirst != null && mTxtAddMedia != null && mTxtAddMap != null) {

                mLoutColor.setBackgroundColor(ContextCompat.getColor(getActivity(), mParce.mColorCapsule));
                mImgBackground.setImageDrawable(ContextCompat.getDrawable(getActivity(), background));
                mTxtTitleSecond.setText(capsuleMedia);
                mTxtTitleFirst.setText(capsuleType);
                mTxtAddMedia.setVisibility(visibilityAddMedia);
                mTxtAddMap.setVisibility(visibilityMap);
            }

            if (mParce.mOtherDay) {
                // Month names come from R.array.month indexed by Calendar.MONTH, which is
                // zero-based. For example, day 5 of month index 2 of some year gives "5 " plus the
                // third array entry plus the year.
                mRdbOtherDay.setText(mFeedItem.getActivateDate().get(Calendar.DAY_OF_MONTH) + " " + getResources().getStringArray(R.array.month)[mFeedItem.getActivateDate().get(Calendar.MONTH)] + " " + mFeedItem.getActivateDate().get(Calendar.YEAR));
            } else {
                if (mRdbOtherDay != null)
                    mRdbOtherDay.setText(capsuleOtherDay);
            }

            // The media strip and the map card start hidden. addMedia shows the strip with the
            // first picture, and onActivityResult shows the card once a place is picked.
            mRvMedia.setVisibility(View.GONE);
            mLoutMap.setVisibility(View.GONE);

            scrollToBottom();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the alpha as a float from a dimen resource, resolving references. Once the capsule is
     * not empty, the background is dimmed to 0.3 so the entered content stands out.
     */
    protected void setAppearanceTitle() {
        TypedValue tv = new TypedValue();
        Resources r = getResources();
        r.getValue(R.dimen.alpha_image_for_text, tv, true);
        float alpha = tv.getFloat();

        if (!isEmpty()) {
            alpha = 0.3f;
        }

        if (mImgBackground != null)
            mImgBackground.setAlpha(alpha);
    }

    /**
     * Builds the private-recipient strip and a friend picker whose list is filled with server
     * friends and then phone contacts. init hides both lists right after this call and collapses
     * the friend list to zero height.
     */
    protected void loadFriends() {
        try {
            mRvRecipientsAdapter = new RecipientRecyclerAdapter(getActivity(), (mParce.mType == CapsuleType.GEO ? R.color.feed_geo : R.color.feed_time), true, true, 100);

            mRvRecipients.setAdapter(mRvRecipientsAdapter);
            mRvRecipients.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

            mRvRecipientsAdapter.setOnItemDel(new FriendClick());
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        // Shared by the filter adapter and the load callback. Friends are appended first, then
        // phone contacts from loadPhoneBook.
        final List<ImageItem> list = new ArrayList<>();
        final ImageItemFilterRecyclerAdapter adapter = new ImageItemFilterRecyclerAdapter (getActivity(), R.layout.item_friend, list, new ImageItemFilterRecyclerAdapter.FilterCondition<ImageItem, CharSequence>() {
            @Override
            public boolean onCondition(ImageItem item, CharSequence query) {
                // A case-insensitive substring test on the full name. The cast holds because both
                // sources add only ProfileItem objects.
                return ((ProfileItem) item).getFullName().toLowerCase().contains(query.toString().toLowerCase());
            };
        });



        // Forwards any query typed in the recipient strip to the friend adapter's filter. It
        // returns true whatever the query.
        mRvRecipientsAdapter.setOnFilter(new Predicate<CharSequence>() {
            @Override
            public boolean apply(CharSequence t) {
                adapter.getFilter().filter(t);

                return true;
            }
        });

        adapter.getAdapter().setImgViewId(R.id.img_friend_photo);
        adapter.getAdapter().setImgBtnId(R.id.img_friend_button);
        adapter.getAdapter().setTxtViewNameId(R.id.txt_friend_name);
        adapter.getAdapter().setTxtViewLastnameId(R.id.txt_friend_lastname);
        adapter.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
        // Tapping a friend's photo toggles that friend through FriendClick.
        adapter.getAdapter().getMapClick().put(R.id.img_friend_photo, new FriendClick());

        if (mRvFriends != null) {
            mRvFriends.setAdapter(adapter);
            mRvFriends.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            mRvFriends.addItemDecoration(new DecoratorSpace(new Rect(0, 0, getResources().getDimensionPixelSize(R.dimen.slide_padding_gallery), 0)));
            mRvFriends.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener() {
                @Override
                public void onLoadNext(int currentPage) {
                    ApiLoader.apiGetFriendList(getActivity(), ApiClient.getInstance().getUserId(), currentPage, true, new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (!result.isError()) {
                                try {
                                    JSONObject friend = result.getJSONResult().getJSONObject("FRIENDS");
                                    // The page count from the response bounds how far the loader
                                    // pages.
                                    mRvFriends.setMaxPage(friend.getInt("pages"));

                                    result.getValueFromArray(friend.getJSONArray("users"), new ApiResult.ApiJsonArrayListener() {
                                        @Override
                                        public void onGetValue(JSONObject jsonObject) {
                                            ProfileItem profile = new ProfileItem();
                                            ApiLoader.loadProfileMinInfo(profile, result, jsonObject);

                                            // The current user stays in the list but shows an
                                            // empty first name and the "yourself" string as the
                                            // last name.
                                            if (profile.getUserID().equals(mApiClient.getUserId())) {
                                                profile.setName("");
                                                profile.setLastName(getString(R.string.yourself));
                                            }

                                            list.add(profile);

                                            // A friend whose id equals the preset user id is
                                            // selected at once. list.size() - 1 is the position
                                            // just appended, so the list scrolls to that friend.
                                            if (profile.getUserID().equals(mParce.mUserId)) {
                                                new FriendClick().onItemClick(profile);
                                                mRvFriends.scrollToPosition(list.size() - 1);
                                            }
                                        }
                                    });

                                    // Reached only after a successful page. Clearing the listener
                                    // means no page after the first successful one is requested.
                                    mRvFriends.setOnLoadNextListener(null);

                                    loadPhoneBook(list);
                                    adapter.notifyDataSetChanged();
                                } catch (Exception error) {
                                    error.printStackTrace();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Prefix put in front of a contact id so that doInBackground can tell contact entries, which
     * are sent as phone numbers, from server user ids.
     */
    protected static final String PHONE_ID = "PHOHE_";

    /**
     * Requires the host to be ActivityCapsule, since the read is started through it. Each
     * mobile-type row with a normalized number becomes a ProfileItem. Its id is PHONE_ID plus the
     * contact id, its name is the display name, its image is the photo uri, and its last name
     * holds the normalized number. A contact with several mobile numbers gives several profiles
     * with the same id.
     */
    protected void loadPhoneBook(final List<ImageItem> list) {
        ((ActivityCapsule) getActivity()).startReadContacts(new ActivityRequestMedia.OnReadContactListener() {
            @Override
            public void onRead() {
                Cursor ph = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER}, ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE + " AND " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " IS NOT NULL", null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

                // A null cursor or one with no rows adds nothing.
                if (ph != null && ph.getCount() != 0) {
                    ph.moveToFirst();
                    do {
                        ProfileItem profile = new ProfileItem();
                        profile.setUserID(PHONE_ID + ph.getString(0));
                        profile.setName(ph.getString(1));
                        profile.setImageUrl(ph.getString(2));
                        // doInBackground later strips this value to digits to build a Phone.
                        profile.setLastName(ph.getString(3));
                        list.add(profile);
                    } while (ph.moveToNext());

                    ph.close();
                }
            }
        });
    }

    /**
     * Turns hint slots back into empty OTHER slots. If any slot still has an image, it returns
     * after the first hint. When no slot has one, the strip is hidden, the next addition is aimed
     * at slot 0, and the loop goes on. The hint image is forgotten too, so it is no longer sent.
     */
    protected void deleteHintMedia() {
        // Only fields of the slots change while iterating, never the list structure, so the
        // for-each loop does not hit a ConcurrentModificationException.
        for (ImageItem media : mListMedia) {
            if (media.getType() != ImageItem.ItemType.HINT) {
                continue;
            }

            int index = mListMedia.indexOf(media);

            media.setMediaUrl("");
            media.setImageUrl("");

            media.setType(ItemType.OTHER);
            mHintImage = new ImageItem();

            mAdapterMedia.notifyDataSetChanged();

            ServiceMethods.pressVibration(getActivity());

            // This emptiness is computed before the add-media label is shown again below, so a
            // time capsule still counts its strip as holding media at this point.
            change(isEmpty());

            boolean empty = true;

            for (ImageItem img : mListMedia) {
                // Slots are cleared with empty strings, never null, so isEmpty() is called on a
                // string for every slot.
                if ( img.getImageUrl().isEmpty() == false ) {
                    empty = false;
                    break;
                }
            }

            if (empty) {
                // Tag 0 makes the next non-hint addMedia fill the first slot.
                mRvMedia.setTag(0);
                mRvMedia.setVisibility(View.GONE);
                mTxtAddMedia.setVisibility(View.VISIBLE);
                continue;
            }

            return;
        }

        // Reached when the loop finds no hint, or when every hint cleared left the strip empty.
        mAdapterMedia.notifyDataSetChanged();
        mRvMedia.refreshDrawableState();
    }

    /**
     * Creates the slot list, the video-preparation list and a blank hint. A tap on a slot is
     * handled by MediaClick(false), which opens or picks media; its close button is handled by
     * MediaClick(true), which clears the slot.
     */
    protected void initMedia() {
        mListMedia = new LinkedList<ImageItem>();
        mListPrepareVideo = new LinkedList<ImageItem>();
        mHintImage = new ImageItem();

        mAdapterMedia = new CapsuleMediaRecyclerAdapter(getActivity(), mListMedia);


        mAdapterMedia.setOnClickItem(new MediaClick(false));
        mAdapterMedia.setOnClickClose(new MediaClick(true));

        // The capacity is five. Slots are cleared in place rather than removed, so indexes kept in
        // the strip's tag stay valid.
        for (int i = 0; i < 5; i++)
            mListMedia.add(new GiftItem());

        mRvMedia.setAdapter(mAdapterMedia);
        mRvMedia.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    protected void init(View view) {
        // A fresh FeedItem each time the view is built, so date, text, place and category always
        // start from defaults.
        mFeedItem = new FeedItem();
        mApiClient = ApiClient.getInstance();

        final FrameLayout fl = (FrameLayout)view.findViewById(R.id.cat_frm_id);

        if(fl != null) {
            fl.post(new Runnable() {
                @Override
                public void run() {
                    final int height = fl.getHeight();
                    final float scale = getActivity().getResources().getDisplayMetrics().density;
                    final int pixels = (int) (height * scale);
                }
            });
        }

        mScrView = (ScrollView) view.findViewById(R.id.src_view);

        mTxtTitleFirst = (TextView) view.findViewById(R.id.txt_capsule_title_first);
        mTxtTitleSecond = (TextView) view.findViewById(R.id.txt_capsule_title_second);
        mTxtTitleCoin = (TextView) view.findViewById(R.id.txt_capsule_value);

        mImgBackground = (ImageView) view.findViewById(R.id.img_capsule_background);

        mLoutColor = view.findViewById(R.id.lout_capsule_color);

        mTxtTime = (TextView) view.findViewById(R.id.txt_capsule_time);
        mRdgDay = (RadioGroup) view.findViewById(R.id.rdg_capsule_day);
        mRdbOtherDay = (RadioButton) view.findViewById(R.id.rdb_capsule_other_day);

        mLoutFriends = view.findViewById(R.id.lout_capsule_friends);

        mLoutFriendz = view.findViewById(R.id.lout_capsule_friendz);

        mRvRecipients = (RecyclerView) view.findViewById(R.id.rv_recipiets);
        // The only recipient list that isEmpty, getCost and doInBackground read.
        mRvTimeOrGeoRecipients = (RecyclerView) view.findViewById(R.id.rv_recipietz);

        mRvFriends = (RecyclerLoader) view.findViewById(R.id.rv_friend);
        mEdtAddTxt = (EditText) view.findViewById(R.id.edt_capsule_add_txt);
        mTxtAddMedia = (TextView) view.findViewById(R.id.txt_capsule_add_media);
        mRvMedia = (RecyclerView) view.findViewById(R.id.rv_media);
        mTxtAddMap = (TextView) view.findViewById(R.id.txt_capsule_add_map);
        mLoutMap = view.findViewById(R.id.lout_map);
        mTxtMapPlace = (TextView) view.findViewById(R.id.txt_map_place);
        mTxtMapAddress = (TextView) view.findViewById(R.id.txt_map_address);

        //recipients for time capsule placeholder
        mTimeRecipientPlaceHolder = (TextView) view.findViewById(R.id.txt_capsule_add_time_recipients);
        // The current recipients are copied into the static set before the chooser starts.
        // onActivityResult reads the chooser's answer back from the same set.
        mTimeRecipientPlaceHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.recipientList = new HashSet<>(mRvTimeOrGeoRecipientsAdapter.getList());
                startActivityForResult(new Intent(getActivity(), ChooseRecepientActivity.class), REQUEST_CHOOSE_RECEPIENT);
            }
        });

        // The passed millis contribute the month and day of month, and their year when it is later
        // than the current one, taken onto a UTC calendar holding the current moment. The
        // activation date therefore gets the current time of day.
        mFeedItem.getActivateDate().setTimeInMillis(mParce.mMillis);

        Calendar temp =  Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());

        // For example, a passed day and month from two years back land on that same day and month
        // of the current year, keeping the hour and minute of the present moment.
        temp.set(Calendar.DAY_OF_MONTH, mFeedItem.getActivateDate().get(Calendar.DAY_OF_MONTH));
        temp.set(Calendar.MONTH, mFeedItem.getActivateDate().get(Calendar.MONTH));
        temp.set(Calendar.YEAR, Math.max(temp.get(Calendar.YEAR), mFeedItem.getActivateDate().get(Calendar.YEAR)));

        mFeedItem.getActivateDate().setTimeInMillis(temp.getTimeInMillis());

        // The add-media click comes from the parcel, so whatever the host supplied decides how
        // media is picked.
        mTxtAddMedia.setOnClickListener(mParce.mOnAddMedia);
        // Both the "add place" label and the shown map card open the place picker.
        mTxtAddMap.setOnClickListener(new AddMapClickListener());

        mLoutMap.setOnClickListener(new AddMapClickListener());

        // The day handlers are wired only when both radio views exist in the layout.
        if (mRdgDay != null && mRdbOtherDay != null) {
            mRdgDay.setOnCheckedChangeListener(new DayChecked());
            mRdbOtherDay.setOnClickListener(new OtherDayClick());
        }

        // The watcher calls change only when the trimmed text switches between blank and
        // non-blank.
        mEdtAddTxt.addTextChangedListener(new TitleFullTextWatcher());

        view.findViewById(R.id.img_map_close).setOnClickListener(new MapCloseClick());

        // A time capsule shows a tap-to-choose label until recipients exist. A geo capsule shows
        // its list at once, normally holding the "everybody" placeholder.
        if (mParce.mType == CapsuleType.TIME) {
            mRvTimeOrGeoRecipients.setVisibility(View.GONE);
            mTimeRecipientPlaceHolder.setVisibility(View.VISIBLE);
        } else {
            mRvTimeOrGeoRecipients.setVisibility(View.VISIBLE);
            mTimeRecipientPlaceHolder.setVisibility(View.GONE);
        }

        // category selection for geo capsules
        if (mParce.mType == CapsuleType.GEO) {

            try {

                LinearLayout llcategory = (LinearLayout) view.findViewById(R.id.lout_cat_id);
                llcategory.setVisibility(View.VISIBLE);


                RelativeLayout loveLayout = (RelativeLayout) view.findViewById(R.id.rel_cat_love);

                // Each category click stores that category's id on the feed item, highlights
                // itself and greys out the other four through disableCategory.
                loveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFeedItem.setCategoryId(1);

                        ((TextView) view.findViewById(R.id.txt_cat_love)).setTextColor(Color.BLACK);

                        view.findViewById(R.id.divider_cat_love).setVisibility(View.VISIBLE);

                        ((ImageView) view.findViewById(R.id.img_cat_love)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_capsule_love_on_72));

                        disableCategory(view, R.id.txt_cat_mem, R.id.divider_cat_mem, R.id.img_cat_mem, R.drawable.ic_capsule_memo_off_72);
                        disableCategory(view, R.id.txt_cat_trav, R.id.divider_cat_trav, R.id.img_cat_trav, R.drawable.ic_capsule_travel_off_72);
                        disableCategory(view, R.id.txt_cat_quest, R.id.divider_cat_quest, R.id.img_cat_quest, R.drawable.ic_capsule_quest_off_72);
                        disableCategory(view, R.id.txt_cat_sale, R.id.divider_cat_sale, R.id.img_cat_sale, R.drawable.ic_capsule_celebration_off);
                    }
                });

                // Posted, so it runs after init returns, when the memo listener set just below is
                // attached. The memo category is therefore the one selected by default.
                view.post(new Runnable() {
                    @Override public void run() {
                        ((RelativeLayout) view.findViewById(R.id.rel_cat_mem)).performClick();
                    }
                });



                RelativeLayout memoLayout = (RelativeLayout) view.findViewById(R.id.rel_cat_mem);
                memoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFeedItem.setCategoryId(2);

                        ((TextView) view.findViewById(R.id.txt_cat_mem)).setTextColor(Color.BLACK);
                        view.findViewById(R.id.divider_cat_mem).setVisibility(View.VISIBLE);
                        ((ImageView) view.findViewById(R.id.img_cat_mem)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_capsule_memo_on_72));

                        disableCategory(view, R.id.txt_cat_love, R.id.divider_cat_love, R.id.img_cat_love, R.drawable.ic_capsule_love_off_72);
                        disableCategory(view, R.id.txt_cat_trav, R.id.divider_cat_trav, R.id.img_cat_trav, R.drawable.ic_capsule_travel_off_72);
                        disableCategory(view, R.id.txt_cat_quest, R.id.divider_cat_quest, R.id.img_cat_quest, R.drawable.ic_capsule_quest_off_72);
                        disableCategory(view, R.id.txt_cat_sale, R.id.divider_cat_sale, R.id.img_cat_sale, R.drawable.ic_capsule_celebration_off);
                    }
                });

                RelativeLayout travelLayout = (RelativeLayout) view.findViewById(R.id.rel_cat_trav);
                travelLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFeedItem.setCategoryId(3);

                        ((TextView) view.findViewById(R.id.txt_cat_trav)).setTextColor(Color.BLACK);
                        view.findViewById(R.id.divider_cat_trav).setVisibility(View.VISIBLE);
                        ((ImageView) view.findViewById(R.id.img_cat_trav)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_capsule_travel_on_72));

                        disableCategory(view, R.id.txt_cat_love, R.id.divider_cat_love, R.id.img_cat_love, R.drawable.ic_capsule_love_off_72);
                        disableCategory(view, R.id.txt_cat_mem, R.id.divider_cat_mem, R.id.img_cat_mem, R.drawable.ic_capsule_memo_off_72);
                        disableCategory(view, R.id.txt_cat_quest, R.id.divider_cat_quest, R.id.img_cat_quest, R.drawable.ic_capsule_quest_off_72);
                        disableCategory(view, R.id.txt_cat_sale, R.id.divider_cat_sale, R.id.img_cat_sale, R.drawable.ic_capsule_celebration_off);
                    }
                });

                RelativeLayout questLayout = (RelativeLayout) view.findViewById(R.id.rel_cat_quest);
                questLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFeedItem.setCategoryId(4);

                        ((TextView) view.findViewById(R.id.txt_cat_quest)).setTextColor(Color.BLACK);
                        view.findViewById(R.id.divider_cat_quest).setVisibility(View.VISIBLE);
                        ((ImageView) view.findViewById(R.id.img_cat_quest)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_capsule_quest_on_72));

                        disableCategory(view, R.id.txt_cat_love, R.id.divider_cat_love, R.id.img_cat_love, R.drawable.ic_capsule_love_off_72);
                        disableCategory(view, R.id.txt_cat_mem, R.id.divider_cat_mem, R.id.img_cat_mem, R.drawable.ic_capsule_memo_off_72);
                        disableCategory(view, R.id.txt_cat_trav, R.id.divider_cat_trav, R.id.img_cat_trav, R.drawable.ic_capsule_travel_off_72);
                        disableCategory(view, R.id.txt_cat_sale, R.id.divider_cat_sale, R.id.img_cat_sale, R.drawable.ic_capsule_celebration_off);
                    }
                });

                RelativeLayout celebLayout = (RelativeLayout) view.findViewById(R.id.rel_cat_sale);
                celebLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFeedItem.setCategoryId(6);

                        ((TextView) view.findViewById(R.id.txt_cat_sale)).setTextColor(Color.BLACK);
                        view.findViewById(R.id.divider_cat_sale).setVisibility(View.VISIBLE);
                        ((ImageView) view.findViewById(R.id.img_cat_sale)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_capsule_celebration_on));

                        disableCategory(view, R.id.txt_cat_love, R.id.divider_cat_love, R.id.img_cat_love, R.drawable.ic_capsule_love_off_72);
                        disableCategory(view, R.id.txt_cat_mem, R.id.divider_cat_mem, R.id.img_cat_mem, R.drawable.ic_capsule_memo_off_72);
                        disableCategory(view, R.id.txt_cat_trav, R.id.divider_cat_trav, R.id.img_cat_trav, R.drawable.ic_capsule_travel_off_72);
                        disableCategory(view, R.id.txt_cat_quest, R.id.divider_cat_quest, R.id.img_cat_quest, R.drawable.ic_capsule_quest_off_72);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Removes the "everybody" placeholder first so it is not handed to the chooser as a real
        // recipient, then copies the rest into the static set and starts the chooser.
        view.findViewById(R.id.open_recipients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (ProfileItem friend : mRvTimeOrGeoRecipientsAdapter.getList()) {
                    String uID = friend.getUserID();

                    if (uID != null && uID.contains(defaultProfileId)) {
                        mRvTimeOrGeoRecipientsAdapter.removeItem(friend);
                        break;
                    }
                }

                Constants.recipientList = new HashSet<>(mRvTimeOrGeoRecipientsAdapter.getList());
                startActivityForResult(new Intent(getActivity(), ChooseRecepientActivity.class), REQUEST_CHOOSE_RECEPIENT);
            }
        });


        // initMedia runs before loadFriends and any change call, because getCost and addMedia rely
        // on the slot list existing.
        initMedia();
        loadFriends();

        try {
            // Looked up again after loadFriends, then hidden with its height set to zero together
            // with the private strip. The screen works only with the time/geo recipient list.
            mRvFriends = (RecyclerLoader) view.findViewById(R.id.rv_friend);
            mRvFriends.getLayoutParams().height = 0;
            view.findViewById(R.id.rv_recipiets).setVisibility(View.GONE);
            view.findViewById(R.id.rv_friend).setVisibility(View.GONE);
            view.findViewById(R.id.txt_capsule_whom).setVisibility(View.GONE);
            view.findViewById(R.id.lout_capsule_friendz).setVisibility(View.VISIBLE);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Must run before anything calls isEmpty or getCost, because both read the adapter created
        // there.
        loadTimeOrGeoFriends(view);

        try {
            if (mParce.mOtherDay) {
                // Set before check so a cancelled calendar dialog has an id to restore. DayChecked
                // ignores the other-day id, so checking it keeps the date computed above.
                mPrevRdbDayId = R.id.rdb_capsule_other_day;

                mRdgDay.check(R.id.rdb_capsule_other_day);
            }
            else {
                // Checking "today" fires DayChecked, which moves the year, month and day to the
                // current date but leaves the time of day untouched.
                mRdgDay.check(R.id.rdb_capsule_today);
            }

            mTxtTime.setOnClickListener(new TimeClick());

            view.findViewById(R.id.txt_capsule_when).setOnClickListener(new TimeClick());

            mSkbTime = (SeekBar) view.findViewById(R.id.skb_capsule_time);
            // 1440 positions from 0 to 1439. Position p stands for minute p + 1 of the day, so the
            // range runs from 00:01 to 24:00.
            mSkbTime.setMax(1439);
            mSkbTime.setOnSeekBarChangeListener(new SeekBarChangeListener());

            // The inverse of the listener's p + 1 mapping. For example, 14:30 gives 14 * 60 + 30 -
            // 1 = 869, and the listener turns 869 back into 14:30. At 00:00 the value is -1, which
            // the SeekBar clamps to 0.
            mSkbTime.setProgress(mFeedItem.getActivateDate().get(Calendar.HOUR_OF_DAY) * MIN_IN_HOUR + mFeedItem.getActivateDate().get(Calendar.MINUTE) -1 );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE keeps the divider's space, so the category row does not shift when the selection
     * moves.
     */
    private void disableCategory(View view, int categoryResId, int dividerResId, int imgResId, int drawableResId) {
        ((TextView) view.findViewById(categoryResId)).setTextColor(Color.GRAY);
        view.findViewById(dividerResId).setVisibility(View.INVISIBLE);
        ((ImageView) view.findViewById(imgResId)).setImageDrawable(ContextCompat.getDrawable(getActivity(), drawableResId));
    }

    /**
     * Id of the "everybody" placeholder recipient. It is matched with contains, so any user id
     * containing this text counts as the placeholder.
     */
    final private static String defaultProfileId = "defaultID";

    protected void loadTimeOrGeoFriends(View view) {
        try {

            // A separate adapter from the private strip's. Its flags and zero limit differ from
            // those used in loadFriends.
            mRvTimeOrGeoRecipientsAdapter = new RecipientRecyclerAdapter(getActivity(), (mParce.mType == CapsuleType.GEO ? R.color.feed_geo : R.color.feed_time), true, false, 0);

            // A preset user is fetched asynchronously. When it arrives, it replaces any
            // "everybody" placeholder added below.
            if (mParce.mUserId != null && !mParce.mUserId.isEmpty()) {
                setBirthdayProfile(mParce.mUserId);
            }

            mRvTimeOrGeoRecipients.setAdapter(mRvTimeOrGeoRecipientsAdapter);
            mRvTimeOrGeoRecipients.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

            // Geo capsules start public with "everybody", unless chosen as private. The preset
            // user's profile, fetched asynchronously, removes it when it arrives.
            if (mParce.mType == CapsuleType.GEO && !Boolean.TRUE.equals(mParce.mPrivacy)) {
                setDefaultProfile();
            }

            // Tapping an entry in this list is handled by FriendGeoClick, which removes it, adds
            // it, or opens the chooser.
            mRvTimeOrGeoRecipientsAdapter.setOnItemDel(new FriendGeoClick());
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the placeholder that makes isPublic true. Nothing here checks for one already present,
     * so each call appends another.
     */
    protected void setDefaultProfile() {
        final ProfileItem defaultRecipient = new ProfileItem();
        defaultRecipient.setUserID(defaultProfileId);
        defaultRecipient.setName(getString(R.string.everybody_users));

        mRvTimeOrGeoRecipientsAdapter.addItem(defaultRecipient);
    }

    /**
     * A linear scan of the recipient list for an id containing defaultProfileId.
     */
    boolean containsDefaultProfile() {
        for (ProfileItem friend : mRvTimeOrGeoRecipientsAdapter.getList()) {
            String uID = friend.getUserID();

            if (uID != null && uID.contains(defaultProfileId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Posted so the scroll happens after the current layout pass has measured views that were just
     * made visible.
     */
    protected void scrollToBottom() {
        try {
            mScrView.post(new Runnable() {
                public void run() {
                    mScrView.fullScroll(View.FOCUS_DOWN);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is dimmed only when the capsule is not empty; becoming empty again does not call
     * setAppearanceTitle. The listener gets true while the capsule is empty or videos are being
     * prepared, and the cost label is refreshed in either case.
     */
    protected void change(boolean isEmpty) {
        try {
                if (!isEmpty)
                    setAppearanceTitle();

                if (mParce.mOnChange != null)
                    mParce.mOnChange.onChange(isEmpty || !mListPrepareVideo.isEmpty());

            ServiceMethods.setTextCost(mTxtTitleCoin, getCost());
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // public methods
    public boolean isEmpty() {
        // Before init has bound these views, the capsule counts as empty.
        if (mEdtAddTxt == null || mTxtAddMedia == null || mTxtAddMap == null) {
            return true;
        }

        // Applies to time capsules: empty when the text is blank and the add-media label is still
        // showing. A geo capsule overwrites this value below.
        boolean isEmpty = mEdtAddTxt.getText().toString().trim().isEmpty() && mTxtAddMedia.getVisibility() == View.VISIBLE;

        if (mParce.mType == CapsuleType.GEO) {
            // A geo capsule is empty when the text is blank or no place is chosen, whatever its
            // media. For example, text plus a picked place gives false.
            isEmpty = mEdtAddTxt.getText().toString().trim().isEmpty() || mTxtAddMap.getVisibility() == View.VISIBLE;
        } else {
            // A time capsule with no recipients counts as empty even when it has text and media.
            if (isTimeRecipientsEmpty()) {
                isEmpty = true;
            }
        }

        return isEmpty;
    }

    /**
     * True only while the "everybody" placeholder is among the recipients.
     */
    public boolean isPublic() {
        return containsDefaultProfile();
    }

    public boolean isTimeRecipientsEmpty() {
        return mRvTimeOrGeoRecipientsAdapter.getCount() == 0;
    }

    public boolean isGeoRecipientsEmpty() {
        return mRvTimeOrGeoRecipientsAdapter.getCount() == 0;
    }

    /**
     * A public geo capsule costs coin_public. A private one costs coin_private for each recipient
     * other than the current user. Each slot then adds its gift cost. For example, three
     * recipients including yourself cost 2 * coin_private, and a time capsule starts from 0.
     */
    public int getCost() {
        int cost = 0;

        if (mParce.mType == CapsuleType.GEO) {
            if (isPublic()) {
                cost = getResources().getInteger(R.integer.coin_public);
            } else {
                // Counted on the time/geo recipient list, the one the screen shows and sends.
                cost = mRvTimeOrGeoRecipientsAdapter.getCount();
                // The sender is not charged for sending to themselves.
                if (mRvTimeOrGeoRecipientsAdapter.containsUserId(mApiClient.getUserId()))
                    cost--;

                cost *= getResources().getInteger(R.integer.coin_private);
            }
        }

        if (mListMedia != null) {
            // Cleared slots have cost 0, so only filled or gifted slots add to the total.
            for (ImageItem item : mListMedia)
                cost += ((GiftItem) item).getCost();
        }

        return cost;
    }

    public CapsuleType getType() {
        return mParce.mType;
    }

    /**
     * The only supported way to create the fragment; onCreate throws without the argument set
     * here.
     */
    public static FragmentCapsule newInstance(CapsuleParcelable capsuleParcelable) {
        Bundle args = new Bundle();

        args.putParcelable(ARG_PARCE, capsuleParcelable);

        FragmentCapsule fragment = new FragmentCapsule();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws IllegalArgumentException when the parcel argument is absent, for example after a
        // plain constructor call.
        if (getArguments() != null && getArguments().containsKey(ARG_PARCE)) {
            mParce = getArguments().getParcelable(ARG_PARCE);
        } else {
            throw new IllegalArgumentException("Must be created through newInstance(...)");
        }

        new HintDialogFragment.HintDialogFragmentConfirm() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }

            @Override
            @Nullable
            public void doOkButtonClicked(boolean result, Hint hint) {

            }

            @Override
            @Nullable
            public void doNegativeButtonClicked(boolean result, Hint hint) {

            }

            @Override
            public void doCancelClicked() {
                deleteHintMedia();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init runs first because both appearance methods use the views it binds, mFeedItem's
        // activation date and the recipient adapter that isEmpty reads.
        View view = inflater.inflate(R.layout.fragment_capsule, container, false);

        init(view);
        setAppearanceCapsule();
        setAppearanceTitle();

        return view;
    }

    /**
     * An empty path is ignored. A hint goes into the last slot and is remembered as mHintImage,
     * without an adapter refresh or a change call. Any other gift fills the slot named by the
     * strip's tag, which defaults to 0, and takes over the gift's cost and id.
     */
    protected void addMedia(GiftItem gift) {
        String path = gift.getImageUrl();
        if (!path.equals("")) {

            if (gift.getType() == ItemType.HINT) {
                GiftItem hint = (GiftItem) mListMedia.get(mListMedia.size() - 1);

                hint.setMediaUrl("");
                hint.setImageBtnId(0);
                hint.setCost(gift.getCost());
                hint.setGiftId(gift.getGiftId());
                hint.setType(ItemType.HINT);
                hint.setImageUrl(path);

                mHintImage = gift;
            } else {
                int index = 0;

                // MediaClick sets the tag to the tapped empty slot, and emptying the strip resets
                // it to 0. It is not advanced after a fill, so further additions without tapping a
                // slot overwrite the same slot.
                if (mRvMedia.getTag() != null && mRvMedia.getTag() instanceof Integer)
                    index = (Integer) mRvMedia.getTag();

                GiftItem media = (GiftItem) mListMedia.get(index);

                media.setImageUrl(path);
                media.setMediaUrl("");
                media.setImageBtnId(0);
                media.setCost(gift.getCost());
                media.setGiftId(gift.getGiftId());
                media.setType(ItemType.IMAGE);

                mAdapterMedia.notifyItemChanged(index);

                // The first picture swaps the "add media" label for the strip and scrolls to show
                // it.
                if (mRvMedia.getVisibility() == View.GONE) {
                    mRvMedia.setVisibility(View.VISIBLE);
                    mTxtAddMedia.setVisibility(View.GONE);
                    scrollToBottom();
                }

                change(isEmpty());
            }
        }
    }

    public void addGift(GiftItem gift) {
        addMedia(gift);
    }

    /**
     * Request 0 marks an image, 1 a video and 2 a hint. Any other code leaves the GiftItem's own
     * default type.
     */
    public void addMedia(String path, int request) {
        GiftItem gift = new GiftItem();

        gift.setImageUrl(path);

        if (request == 1) {
            gift.setType(ItemType.VIDEO);
        }

        else if (request == 2) {
            gift.setType(ItemType.HINT);
        }

        else if (request == 0) {
            gift.setType(ItemType.IMAGE);
        }

        addMedia(gift);
    }

    /**
     * onNotMayCancel is called just before the post.activate request is sent.
     */
    public static interface CallbackSendCapsule {
        public void onError(String message);
        public void onSuccess();
        public void onNotMayCancel();
    }

    /**
     * The returned hook calls cancel(true), which interrupts the background work. As with any
     * cancelled AsyncTask, onPostExecute then does not run, so neither onError nor onSuccess is
     * called.
     */
    public OnCancelListener sendCapsule(@NonNull CallbackSendCapsule callback) {
        SendCapsule send = new SendCapsule(callback);

        send.execute();

        return new OnCancelListener() {
            @Override
            public void onCancel() {
                send.cancel(true);
            }
        };
    }

    /**
     * Runs post.add in the background, then the file uploads, then activation, all synchronously.
     * Any failure stores an error, and onPostExecute picks onError or onSuccess from that stored
     * error.
     */
    protected class SendCapsule extends AsyncTask<Void, Void, Void> {
        protected final int ERROR = 1;
        protected int mErrorRes = 0;
        protected String mErrorMes = "";

        protected CallbackSendCapsule mCallback;

        /**
         * The last message stored wins. The flag is never reset, so one error anywhere makes the
         * whole send report an error.
         */
        protected void setError(String message) {
            mErrorRes = ERROR;
            mErrorMes = message;
        }

        /**
         * Uploads the slots one by one, then either sends the hint, which activates the post, or
         * activates the post directly. An error result from the server keeps the loop going, but
         * an exception ends the method with nothing activated.
         */
        protected void sendCapsuleMedia(String postId) {
            //Отправка медиа части

            ApiClient.MapJSON map = new ApiClient.MapJSON();

            // The same map is reused for every slot, so each iteration overwrites NAME, DATA_FILE
            // and TYPE.
            map.put("POST_ID", postId);
            map.put("PUBLIC", "N");
            map.put("ACTIVE", "Y");

            for (ImageItem media : mListMedia) {
                // doInBackground has already blanked the image url of every slot carrying a gift
                // id, so gifts are skipped here and travel only as GIFTS_IDS.
                if (media.getImageUrl().equals("") || media.getType() == ItemType.HINT)
                    continue;

                try {

                    if (media.getType() == ItemType.IMAGE) {
                        map.put("NAME", "JPG");
                        map.put("DATA_FILE", Base64.encodeToString(ServiceMethods.getByteArray(media.getImageUrl()), Base64.DEFAULT));
                    }

                    if (media.getType() == ItemType.VIDEO) {
                        map.put("NAME", "MP4");
                        // A video uploads the file at its media url plus a preview taken from its
                        // image url.
                        map.put("DATA_FILE", Base64.encodeToString(ServiceMethods.getByteArray(media.getMediaUrl()), Base64.DEFAULT));

                        map.put("PREVIEW_PICTURE", Base64.encodeToString(ServiceMethods.getByteArray(media.getImageUrl()), Base64.DEFAULT));
                    }

                    // Sent as the lowercase enum name, such as "image" or "video".
                    map.put("TYPE", media.getType().toString().toLowerCase());

                    mApiClient.apiSendSync(mApiClient.getUrlWithUserSession(getActivity(), "post/files.add/"), map, new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (result.isError()) {
                                setError(result.getMessage());
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    setError(e.getMessage());
                    return;
                }
            }

            //Отправка подсказки

            ImageItem hintImage = mHintImage;

            // A hint counts when it has a picture or text.
            if (hintImage.getImageUrl().equals("") == false || hintImage.getText().equals("") == false) {
                sendCapsuleHintMedia(postId, hintImage);
            } else {
                // Activation is skipped when any earlier step stored an error, which leaves the
                // post inactive.
                if (mErrorRes != ERROR) {
                    mCallback.onNotMayCancel();

                    mApiClient.apiSendSync(mApiClient.getUrlWithUserSession(getActivity(), "post.activate/"), new ApiClient.MapJSON().putMapJSON("POST_ID", postId), new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (result.isError()) {
                                setError(result.getMessage());
                                // Views are touched on the UI thread; this runs in the background.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteHintMedia();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }

        /**
         * Uploads the hint picture as a public file flagged for the hint, then activates the post
         * if no error has been stored.
         */
        protected void sendCapsuleHintMedia(final String postId, final ImageItem hintImage) {
            ApiClient.MapJSON map = new ApiClient.MapJSON();

            map.put("POST_ID", postId);
            map.put("ACTIVE", "Y");
            map.put("PUBLIC", "Y");
            map.put("IS_FOR_HINT", "Y");

            if ( hintImage.getImageUrl() == null || hintImage.getImageUrl().equals("") == false ) {
                try {

                    map.put("NAME", "JPG");
                    map.put("DATA_FILE", Base64.encodeToString(ServiceMethods.getByteArray(hintImage.getImageUrl()), Base64.DEFAULT));

                    // The server receives the lowercase string "image".
                    map.put("TYPE", "IMAGE".toLowerCase());

                    mApiClient.apiSendSync(mApiClient.getUrlWithUserSession(getActivity(), "post/files.add/"), map, new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (result.isError()) {
                                setError(result.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    setError(e.getMessage());
                    return;
                }

                // Also covers errors from the media uploads that ran before this call.
                if (mErrorRes != ERROR) {
                    mCallback.onNotMayCancel();

                    mApiClient.apiSendSync(mApiClient.getUrlWithUserSession(getActivity(), "post.activate/"), new ApiClient.MapJSON().putMapJSON("POST_ID", postId), new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(ApiResult result) {
                            if (result.isError()) {
                                // Views are touched on the UI thread; this runs in the background.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteHintMedia();
                                    }
                                });
                                // Runs before doInBackground returns, so onPostExecute sees this
                                // error.
                                setError(result.getMessage());
                            }
                        }
                    });
                }
            }
        }

        /**
         * The callback must not be null; every outcome is reported through it.
         */
        public SendCapsule(@NonNull CallbackSendCapsule callback) {
            mCallback = callback;
        }

        /**
         * Runs on the UI thread, copying the trimmed text into mFeedItem before doInBackground
         * reads it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mFeedItem.setText(mEdtAddTxt.getText().toString().trim());
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient.MapJSON map = new ApiClient.MapJSON();

            // Starts private and inactive. Only a public geo capsule switches PUBLIC to Y, and the
            // post becomes active later through post.activate.
            map.put("PUBLIC", "N");

            map.put("ACTIVE", "N");

            map.put("TYPE", mParce.mType.name().toLowerCase());
            map.put("TEXT", mFeedItem.getText());
            map.put("HINT", mFeedItem.getHint().getText());

            if (mParce.mType == CapsuleType.GEO) {
                map.put("GEO_NAME", mFeedItem.getGeoPlace());
                map.put("GEO_ADDRESS", mFeedItem.getGeoAddress());
                map.put("CATEGORY_ID", new Integer(mFeedItem.getCategoryId()).toString());

                if (mFeedItem.getLatLng() != null) {
                    // Holds the place id that onActivityResult stored through setPostId.
                    map.put("GEO_PLACE_ID", mFeedItem.getPostId());
                    map.put("GEO_LATITUDE", "" + mFeedItem.getLatLng().latitude);
                    map.put("GEO_LONGITUDE", "" + mFeedItem.getLatLng().longitude);
                }

                if (isPublic()) {
                    map.put("PUBLIC", "Y");
                }
            }

            // The activation date is sent as text in the yyyy-MM-dd HH:mm pattern, together with
            // the client time zone.
            map.put("DATE_ACTIVATED", mFeedItem.getActivateDate().getDateTime("yyyy-MM-dd HH:mm"));
            map.put("TIME_ZONE", mApiClient.getTimeZone());

            JSONObject json = mApiClient.getJson(map);

            try {
                // Private capsules list their recipients: contact entries as phones, everyone else
                // by user id. A public capsule sends no recipient arrays.
                if (map.get("PUBLIC").equals("N")) {
                    JSONArray arrayR = new JSONArray();
                    JSONArray arrayP = new JSONArray();

                    for (int i = 0; i < mRvTimeOrGeoRecipientsAdapter.getCount(); i++) {
                        ProfileItem profile = mRvTimeOrGeoRecipientsAdapter.get(i);

                        if (profile.getUserID().contains(PHONE_ID)) {
                            // The last name of a contact entry holds its normalized number.
                            // Keeping the digits and splitting off the first one turns "+12345"
                            // into "1" and "2345". A number with no digits makes charAt throw,
                            // which the catch below turns into an error before post.add is called.
                            String phone = profile.getLastName().replaceAll("[^0-9]", "");

                            Phone p = new Phone("" + phone.charAt(0), phone.substring(1));

                            arrayP.put(p);

                        } else {
                            arrayR.put(profile.getUserID());
                        }
                    }

                    json.getJSONObject("data").put("RECIPIENTS_IDS", arrayR).put("RECIPIENTS_PHONES", arrayP);
                }

                JSONArray arrayG = new JSONArray();

                for (ImageItem m : mListMedia) {
                    GiftItem gift = (GiftItem) m;

                    // Every slot with a gift id, the hint slot included, contributes that id. Its
                    // image url is then blanked so sendCapsuleMedia does not upload it as a file.
                    if (gift.getGiftId() != 0) {
                        arrayG.put(gift.getGiftId());
                        gift.setImageUrl("");
                    }
                }

                json.getJSONObject("data").put("GIFTS_IDS", arrayG);
            } catch (Exception e) {
                e.printStackTrace();
                setError(e.getMessage());
                return null;
            }

            mApiClient.apiSendSync(mApiClient.getUrlWithUserSession(getActivity(), "post.add/"), json, new ApiResult.ApiResultListener() {
                @Override
                public void onResult(ApiResult result) {
                    if (result.isError()) {
                        setError(result.getMessage());
                    } else {
                        // The media step needs the POST_ID from this response, so it runs inside
                        // the success branch.
                        sendCapsuleMedia(result.getString("POST_ID"));
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mErrorRes == ERROR) {
                mCallback.onError(mErrorMes);
            }

            else {
                mCallback.onSuccess();
            }
        }
    }

    /**
     * Toggles a friend in the private strip. A non-zero button id marks the friend as selected, so
     * a tap removes them; otherwise they are added, scrolled to and marked with the check icon.
     */
    protected class FriendClick implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) {
            ProfileItem profile = (ProfileItem) item;


            int imgBtn = R.drawable.ic_check_friend;

            if (item.getImageButtonId() != 0) {
                imgBtn = 0;
                mRvRecipientsAdapter.removeItem(profile);
            }
            else {
                mRvRecipientsAdapter.addItem(profile);
                mRvRecipients.scrollToPosition(mRvRecipientsAdapter.getItemCount() - 1);
            }

            item.setImageBtnId(imgBtn);

            // The friend list is redrawn so the check icon follows the new state.
            mRvFriends.getAdapter().notifyDataSetChanged();

            change(isEmpty());
        }
    }

    /**
     * Handles taps in the time/geo recipient list. Tapping the placeholder removes it, empties the
     * static set and opens the chooser. Tapping a selected recipient removes it, and an emptied
     * list falls back to the label for time or to "everybody" for geo. Tapping an unselected one
     * adds it.
     */
    protected class FriendGeoClick implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) {
            ProfileItem profile = (ProfileItem) item;

            int imgBtn = R.drawable.ic_check_friend;

            if (profile.getUserID().contains(defaultProfileId)) {
                mRvTimeOrGeoRecipientsAdapter.removeItem(profile);
                Constants.recipientList = new HashSet<ProfileItem>();
                startActivityForResult(new Intent(getActivity(), ChooseRecepientActivity.class), REQUEST_CHOOSE_RECEPIENT);
            } else if (item.getImageButtonId() != 0) {
                imgBtn = 0;
                mRvTimeOrGeoRecipientsAdapter.removeItem(profile);

                if (mRvTimeOrGeoRecipientsAdapter.getList().size() == 0) {
                    if (mParce.mType == CapsuleType.TIME) {
                        mRvTimeOrGeoRecipients.setVisibility(View.GONE);
                        mTimeRecipientPlaceHolder.setVisibility(View.VISIBLE);
                    } else {
                        setDefaultProfile();
                    }
                }
            } else {
                mRvTimeOrGeoRecipientsAdapter.addItem(profile);
                mRvTimeOrGeoRecipients.scrollToPosition(mRvTimeOrGeoRecipientsAdapter.getItemCount() - 1);
            }

            item.setImageBtnId(imgBtn);
        }
    }

    /**
     * The same class serves both the slot tap and the close button, distinguished by the flag
     * given to the constructor.
     */
    protected class MediaClick implements ImageItem.OnItemClickListener {
        protected boolean mRemove;

        public MediaClick(boolean rem) {
            mRemove = rem;
        }

        @Override
        public void onItemClick(ImageItem item)
        {
            int itemIndex = mListMedia.indexOf(item);
            GiftItem gift = (GiftItem) item;

            // Clears the slot in place rather than removing it, so the list keeps its five slots
            // and their indexes.
            if (mRemove) {
                gift.setCost(0);
                gift.setGiftId(0);

                gift.setMediaUrl("");
                gift.setImageUrl("");

                gift.setType(ItemType.OTHER);

                mAdapterMedia.notifyDataSetChanged();

                ServiceMethods.pressVibration(getActivity());

                change(isEmpty());

                boolean empty = true;

                for (ImageItem img : mListMedia) {
                    if ( img.getImageUrl().isEmpty() == false ) {
                        empty = false;
                        break;
                    }
                }

                // With no picture left, the strip is hidden, the label comes back and the next
                // addition is aimed at slot 0.
                if( empty ) {
                    mRvMedia.setTag(0);
                    mRvMedia.setVisibility(View.GONE);
                    mTxtAddMedia.setVisibility(View.VISIBLE);
                }
            }

            else {
                if (gift.getImageUrl().isEmpty() && mParce.mOnAddMedia != null) {
                    // The tag is written after the listener returns, so the chosen slot applies to
                    // a result that arrives later through addMedia.
                    mParce.mOnAddMedia.onClick(null);
                    mRvMedia.setTag(itemIndex);
                } else {
                    // A filled slot opens the media viewer over the whole list, starting at this
                    // slot.
                    ServiceMethods.startActivityMedia(getActivity(), mListMedia, itemIndex, false, null);
                }
            }
        }
    }

    protected class AddMapClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Building the picker intent can fail when Google Play services is missing or needs an
            // update; the failure is only printed.
            try {
                Intent intent = new PlacePicker.IntentBuilder().build(FragmentCapsule.this.getActivity());

                startActivityForResult(intent, REQUEST_PLACE_PICKER);
            }

            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected class MapCloseClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the coordinates are cleared. The stored place name, address and place id stay
            // in mFeedItem, and doInBackground still sends GEO_NAME and GEO_ADDRESS.
            ServiceMethods.pressVibration(getActivity());

            mTxtAddMap.setVisibility(View.VISIBLE);
            mLoutMap.setVisibility(View.GONE);

            mFeedItem.setLatLng(null);

            change(isEmpty());
        }
    }

    protected class TitleFullTextWatcher implements TextWatcher {

        /**
         * Trimmed length from the previous call. It starts at 0, matching the initially empty
         * field.
         */
        int previousLength;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int currentLength = s.toString().trim().length();

            // For example, typing "a" into an empty field (0 to 1) calls change, "ab" (1 to 2)
            // does not, and a field of only spaces counts as length 0.
            if ((previousLength == 0 && currentLength > 0) || (currentLength == 0 && previousLength > 0))
                change(isEmpty());

            previousLength = currentLength;
        }
    }

    protected class CheckedPrivacyListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            if (checkedId != R.id.rdb_capsule_privacy_private) {
                mLoutFriends.setVisibility(View.GONE);
            }

            else {
                mLoutFriends.setVisibility(View.VISIBLE);
                scrollToBottom();
            }

            change(isEmpty());
        }
    }

    /**
     * Turns a seekbar position into a time of day and writes it to the activation date. fromUser
     * is ignored, so setProgress calls from init and TimeClick update the date as well.
     */
    protected class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            progress++;

            String format = "HH";

            // At 1440 the hour is 24. The kk pattern displays it as "24:00", whereas HH would show
            // "00:00".
            if (progress == MIN_ALL) {
                format = "kk";
            }

            SimpleDateFormat sm = new SimpleDateFormat(format + ":mm");

            try {
                // For example, position 869 becomes 870, giving hour 14 and minute 30. Position
                // 1439 gives hour 24, which a lenient Calendar rolls over to 00:00 of the next
                // day.
                int hour = progress / MIN_IN_HOUR;
                int min = progress % MIN_IN_HOUR;

                mTxtTime.setText(sm.format(sm.parse(hour + ":" + min)));

                mFeedItem.getActivateDate().set(Calendar.HOUR_OF_DAY, hour);
                mFeedItem.getActivateDate().set(Calendar.MINUTE, min);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Opens a 24-hour time dialog, themed by capsule type and preset to the current activation
     * time, and feeds the chosen time back through the seekbar.
     */
    protected class TimeClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ServiceMethods.pressVibration(getActivity());

            int theme = R.style.Theme_TimeDialogTime;

            if (mParce.mType == CapsuleType.GEO)
                theme = R.style.Theme_TimeDialogGeo;


            final TimePickerDialog time = new TimePickerDialog(getActivity(), theme, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hours, int minutes)
                {
                    int h = hours;

                    // Midnight is mapped to 24:00, the end of the seekbar. For example, 00:00
                    // gives 24 * 60 + 0 - 1 = 1439, and 08:15 gives 494.
                    if (hours == 0 && minutes == 0)
                        h = 24;

                    mSkbTime.setProgress( (h * MIN_IN_HOUR + minutes) - 1 );
                }

            }, mFeedItem.getActivateDate().get(Calendar.HOUR_OF_DAY), mFeedItem.getActivateDate().get(Calendar.MINUTE), true);
            time.show();
        }
    };

    /**
     * The other-day button is left to OtherDayClick. Any other id is treated as today unless it is
     * the tomorrow button, which adds one day. Only year, month and day change, so the chosen time
     * survives.
     */
    protected class DayChecked implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != mRdbOtherDay.getId()) {
                Calendar cal = Calendar.getInstance();

                if (checkedId == R.id.rdb_capsule_tomorrow_day) {
                    cal.add(Calendar.DATE, 1);
                }

                mPrevRdbDayId = checkedId;
                mFeedItem.getActivateDate().set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
        }
    }

    /**
     * Opens a calendar that starts at today. A selected date sets the activation day and the
     * button label. A cancel re-checks the previous radio button with the listener detached, so
     * DayChecked cannot change the date.
     */
    protected class OtherDayClick implements View.OnClickListener {
        @Override
        public void onClick(final View v)
        {
            DialogCalendar calendar = DialogCalendar.newInstance(new DialogCalendar.OnDateSelectListener() {
                @Override
                public void onDateSelect(int year, int monthOfYear, int dayOfMonth)
                {
                    // The other-day button becomes the one to restore if a later calendar dialog
                    // is cancelled.
                    mPrevRdbDayId = v.getId();

                    mFeedItem.getActivateDate().set(year, monthOfYear, dayOfMonth);

                    mRdbOtherDay.setText(dayOfMonth + " " + getResources().getStringArray(R.array.month)[monthOfYear] + " " + year);
                }
            });

            calendar.setMinDate(Calendar.getInstance());
            calendar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Detaching the listener during check keeps DayChecked from resetting the date
                    // to today or tomorrow.
                    mRdgDay.setOnCheckedChangeListener(null);
                    mRdgDay.check(mPrevRdbDayId);
                    mRdgDay.setOnCheckedChangeListener(new DayChecked());
                }
            });

            calendar.setAccentColor(ContextCompat.getColor(getActivity(), mParce.mColorCapsule));
            // Uses the activity's framework FragmentManager rather than a support one.
            calendar.show(getActivity().getFragmentManager(), "CalendarDialog");
        }
    }

    /**
     * Fetches a profile by id asynchronously and returns the still empty item at once. On success,
     * it removes an "everybody" placeholder, adds the user as selected and shows the list; an
     * error result adds nothing.
     */
    private ProfileItem setBirthdayProfile(final String userId) {
        final ProfileItem item = new ProfileItem();

        mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "profile/info.get/"), (new ApiClient.MapJSON()).putMapJSON("REL_USER_ID", userId), new ApiResult.ApiResultListener() {
            @Override
            public void onResult(ApiResult result) {
                if (result.isError()) {
                    return;
                }

                ApiLoader.loadProfileMinInfo(item, result, result.getJSONResult());

                for (ProfileItem friend : mRvTimeOrGeoRecipientsAdapter.getList()) {
                    String uID = friend.getUserID();

                    if (uID != null && uID.contains(defaultProfileId)) {
                        mRvTimeOrGeoRecipientsAdapter.removeItem(friend);
                        break;
                    }
                }
                // A non-zero button id makes FriendGeoClick treat this recipient as selected, so a
                // tap removes it.
                item.setImageBtnId(1);

                mRvTimeOrGeoRecipientsAdapter.addItem(item);
                mRvTimeOrGeoRecipientsAdapter.notifyDataSetChanged();
                mRvTimeOrGeoRecipients.setVisibility(View.VISIBLE);
                mTimeRecipientPlaceHolder.setVisibility(View.GONE);
            }
        });

        return item;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chooser's result arrives through the static Constants.recipientList, not through the
        // intent.
        if (requestCode == REQUEST_CHOOSE_RECEPIENT) {
            if (Constants.recipientList != null && !Constants.recipientList.isEmpty()) {

                mRvTimeOrGeoRecipientsAdapter.getList().clear();

                // The chooser's set is a HashSet, so recipients are added in no particular order.
                for (ProfileItem contact : Constants.recipientList) {
                    mRvTimeOrGeoRecipientsAdapter.addItem(contact);
                }

                if (mParce.mType == CapsuleType.TIME) {
                    mRvTimeOrGeoRecipients.setVisibility(View.VISIBLE);
                    mTimeRecipientPlaceHolder.setVisibility(View.GONE);
                }


            } else if (mParce.mType == CapsuleType.TIME) {
                mRvTimeOrGeoRecipients.setVisibility(View.GONE);
                mTimeRecipientPlaceHolder.setVisibility(View.VISIBLE);
            } else {
                // A geo capsule left with no chosen recipients falls back to the public
                // "everybody" placeholder.
                setDefaultProfile();
            }


            change(isEmpty());
        }

        else if (resultCode == android.app.Activity.RESULT_OK) {
            // The place picker's result; a cancelled picker leaves the capsule as it was. The map
            // card is shown before data is checked.
            mTxtAddMap.setVisibility(View.GONE);
            mLoutMap.setVisibility(View.VISIBLE);

            // Replaces the card's inflated background with white once a place is shown.
            mLoutMap.setBackground(ContextCompat.getDrawable(getActivity(), android.R.color.white));

            change(isEmpty());

            scrollToBottom();

            if (data != null) {


                Place place = PlacePicker.getPlace(getActivity(), data);

                try {
                    mTxtMapPlace.setText(place.getName());
                    mTxtMapAddress.setText(place.getAddress());

                    // These three place-type codes are compared as given. When every type of the
                    // picked place is among them, including when the type list is empty, the place
                    // name is cleared.
                    List<Integer> ignore = Arrays.asList(Integer.valueOf(1021), Integer.valueOf(1007), Integer.valueOf(1029));

                    if (ignore.containsAll(place.getPlaceTypes())) {
                        mTxtMapPlace.setText("");

                        // The return still runs the finally block below, so the coordinates are
                        // stored either way.
                        if (place.getPlaceTypes().contains(1021))

                            return;

                        try {
                            Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());

                            // Asks for a single result, whose address lines are joined with ", "
                            // and shown instead of the picker's address.
                            List<Address> address = geoCoder.getFromLocation(place.getLatLng().latitude, place.getLatLng().longitude, 1);

                            for (Address adres : address) {

                                String addressText = "";

                                for (int i = 0; i <= adres.getMaxAddressLineIndex(); i++) {

                                    if (i > 0)
                                        addressText += ", ";

                                    addressText += adres.getAddressLine(i);
                                }

                                mTxtMapAddress.setText(addressText);
                            }

                        }

                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                finally {
                    // small random offset applied to the chosen location
                    double min = -0.00001;
                    double max = 0.00001;

                    // Math.random() lies in [0, 1), so each offset lies in [-0.00001, 0.00001)
                    // degrees. In latitude that is about a metre either way.
                    double latRand = Math.random() * (max - min) + min;
                    double lonRand = Math.random() * (max - min) + min;

                    mFeedItem.setLatLng(new LatLng(place.getLatLng().latitude + latRand, place.getLatLng().longitude + lonRand));

                    mFeedItem.setPostId(place.getId());
                    // Name and address are read back from the views, so any blanking or geocoding
                    // above is what gets stored.
                    mFeedItem.setGeoPlace(mTxtMapPlace.getText().toString());
                    mFeedItem.setGeoAddress(mTxtMapAddress.getText().toString());
                }
            }
        }
    }

    //View for category tab and swipes below

    protected class CategoryPagerAdapter extends FragmentPagerAdapter {

        protected List<CategoryFragment> fragments = new ArrayList<CategoryFragment>();
        protected List<String> tabTitles = new ArrayList<String>();

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        protected void addFragment(CategoryFragment fragment, String title) {
            fragments.add(fragment);
            tabTitles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public CategoryFragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Used by the seekbar mapping, where position p means minute p + 1 of the day and MIN_ALL
     * marks 24:00.
     */
    protected final int MIN_IN_HOUR = 60;
    protected final int MIN_ALL = 1440;

    protected RecipientRecyclerAdapter mRvTimeOrGeoRecipientsAdapter;
    protected RecyclerView mRvTimeOrGeoRecipients;
    /**
     * Checked first in onActivityResult. It differs from REQUEST_PLACE_PICKER so the two results
     * can be told apart.
     */
    private final int REQUEST_CHOOSE_RECEPIENT = 101;
    /**
     * Shown in place of the recipient list while a time capsule has no recipients; tapping it
     * opens the chooser.
     */
    protected TextView mTimeRecipientPlaceHolder;
}
