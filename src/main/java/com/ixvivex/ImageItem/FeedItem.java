/*
 * Models one entry of an activity feed as an ImageItem subclass. It holds the people involved,
 * post identifiers, counters, geo data, open and share flags, a media list and an activation time
 * kept in the nested FeedCalendar. Objects are built either by the public constructors or from a
 * Parcel. The public constructors call init() to give the media list, the three profiles, the
 * calendar and the hint non-null defaults. The Parcel path reads ImageItem's fields first through
 * super, then this class's fields in exactly the order writeToParcel writes them. The hint,
 * recipients, menu listener, checked flag, full feed date and both recipient/opened-by flags are
 * not written to the parcel, so they come back as defaults. FeedCalendar parses text as UTC and
 * formats it in the device's time zone.
 */
package com.ixvivex.ImageItem;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FeedItem extends ImageItem {

    /**
     * Numeric feed codes grouped by hundreds (FRIEND_ codes in the 100s, POST_ codes in the 200s).
     * Nothing in this class checks mFeedId against them, and setFeedId accepts any int.
     */
    public static final int FEED_ID_SYSTEM_MESSAGE = 0;
    public final static int FEED_ID_NEW_USER = 50;
    public final static int FEED_ID_FRIEND_ADD = 100;
    public final static int FEED_ID_FRIEND_CONFIRM = 101;
    public final static int FEED_ID_POST_TIME_SEND = 200;
    public final static int FEED_ID_POST_GEO_SET = 201;
    public final static int FEED_ID_POST_RECEIVED = 202;
    public final static int FEED_ID_POST_OPENED = 203;
    public final static int FEED_ID_POST_DID_PUBLIC = 204;
    public final static int FEED_ID_POST_DID_OPEN_PUBLIC  = 205;
    public final static int FEED_ID_POST_COMMENT  = 206;
    public final static int FEED_ID_POST_COMMENT_REPLY  = 207;
    public final static int FEED_ID_POST_LIKE_ADD  = 208;
    public final static int FEED_ID_POST_GEO_SET_PUBLIC = 209;
    public final static int FEED_ID_USER_BIRTHDAY  = 300;

    /**
     * Android looks up the static CREATOR on the concrete class named in a parcel. So a FeedItem
     * written with writeParcelable or inside a list comes back as a FeedItem rather than through
     * ImageItem's creator.
     */
    public static final Parcelable.Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel source) {
            return new FeedItem(source);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    private ProfileItem mUserAuthor;
    private ProfileItem mUserOpened;
    private ProfileItem mUserInitiator;
    /**
     * There is no setter. It is set only by init() and the Parcel constructor, and callers change
     * it in place through getActivateDate(), for example with setDateTime.
     */
    private FeedCalendar mActivateDate;
    private String mFeedDate;
    private String mCreateDate;
    private String mMyOpenDate;
    private String mName;
    private String mBrandId;
    private String mPostId;
    private String mPostPoint;
    private String mStockId;
    private String mFeedItemTitleDate;
    private String mFullFeedDate;
    /**
     * Not written to the parcel, so a rebuilt item has it false. The same holds for
     * isOpenedByAnyBody and mChecked.
     */
    private boolean currentUserIsRecipientOfThisItem;
    private String mFeedItemTime;
    private String mAction;
    private String mGeoPlace;
    private String mGeoAddress;
    private String mWhom;
    private String mShortLink;
    private LatLng mLatLng;
    private int mFeedId;
    private int mCategoryId;
    private int mLikeCount;
    private int mCommentCount;
    private boolean mLikeChecked;
    private boolean mOpenView;
    private boolean mOpened;
    private boolean mOpenToAll;
    private boolean mMayShare;
    private boolean mShared;
    private boolean mChecked;
    private boolean mOnSameDateAsPrevInFeed;
    private boolean mSelf;
    private boolean mInProfile;
    private boolean isOpenedByAnyBody;
    private Hint mHint;
    private long mFeedUUId;
    /**
     * Created empty by init() and filled in place by readList when unparcelling. The getter
     * returns this live list, so callers add media to it directly.
     */
    private List<ImageItem> mListMedia;
    /**
     * Separate from the inherited click listener that click() uses. This one is only stored and
     * returned here.
     */
    private OnItemClickListener mMenuClick;
    /**
     * Not created by init() and not parceled, so it stays null until setRecipients is called,
     * including after unparcelling.
     */
    private List<Recipient> mRecipients;
    private FeedType mFeedType;


    public String getFullFeedDate() {
        return mFullFeedDate;
    }

    public void setFullFeedDate(String mFullFeedDate) {
        this.mFullFeedDate = mFullFeedDate;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int categoryId) {
        this.mCategoryId = categoryId;
    }
    //*************************************************************************************************
    // FLAGS return
    //*************************************************************************************************


    public boolean isOpenedByAnyBody() {
        return isOpenedByAnyBody;
    }

    public void setIsOpenedByAnyBody(boolean isOpenedByAnyBody) {
        this.isOpenedByAnyBody = isOpenedByAnyBody;
    }

    public boolean isInProfile() {
        return mInProfile;
    }

    public void setInProfile(boolean inProfile) {
        this.mInProfile = inProfile;
    }

    public List<Recipient> getRecipients() {
        return mRecipients;
    }

    public void setRecipients(List<Recipient> mRecipients) {
        this.mRecipients = mRecipients;
    }

    //*************************************************************************************************
    // Private INIT
    //*************************************************************************************************
    private void init() {
        // Gives the nested objects non-null defaults. The Parcel constructor calls it too, because
        // readList needs an existing list and the hint is never read from the parcel.
        mListMedia = new ArrayList<>();
        mUserAuthor = new ProfileItem();
        mUserInitiator = new ProfileItem();
        mUserOpened = new ProfileItem();
        mActivateDate = new FeedCalendar();
        mHint = new Hint();
    }

    /**
     * Must read in exactly the order writeToParcel writes: the ImageItem fields first via super,
     * then each field below. Any mismatch shifts every later read.
     */
    protected FeedItem(Parcel parcel) {
        super(parcel);
        init();

        // Booleans travel as boxed values through writeValue, so the cast unboxes the Boolean that
        // readValue returns.
        mOnSameDateAsPrevInFeed = (Boolean) parcel.readValue(null);
        mFeedItemTitleDate = parcel.readString();

        mFeedItemTime = parcel.readString();
        // Replaces the default profile from init(). The ProfileItem class loader lets
        // readParcelable find that class's creator.
        mUserAuthor = parcel.readParcelable(ProfileItem.class.getClassLoader());

        mUserInitiator = parcel.readParcelable(ProfileItem.class.getClassLoader());
        mUserOpened = parcel.readParcelable(ProfileItem.class.getClassLoader());

        mFeedDate = parcel.readString();
        mCreateDate = parcel.readString();
        mMyOpenDate = parcel.readString();
        mName = parcel.readString();
        mPostId = parcel.readString();
        mPostPoint = parcel.readString();
        mStockId = parcel.readString();
        mBrandId = parcel.readString();
        mFeedId = parcel.readInt();
        mAction = parcel.readString();
        // GregorianCalendar is Serializable, so writeValue stores the FeedCalendar by Java
        // serialization and readValue restores it, which is what this cast relies on.
        mActivateDate = (FeedCalendar)parcel.readValue(null);

        mLikeCount = parcel.readInt();
        mCommentCount = parcel.readInt();
        mLikeChecked = (Boolean)parcel.readValue(null);

        mGeoPlace = parcel.readString();
        mGeoAddress = parcel.readString();
        // May be null, which isGeo treats as having no location.
        mLatLng = parcel.readParcelable(LatLng.class.getClassLoader());
        mOpenView = (Boolean)parcel.readValue(null);

        mOpened = (Boolean)parcel.readValue(null);
        mOpenToAll = (Boolean)parcel.readValue(null);

        mMayShare = (Boolean)parcel.readValue(null);
        mShared = (Boolean)parcel.readValue(null);

        mWhom = parcel.readString();
        mShortLink = parcel.readString();

        // Relies on FeedType's constant order being the same for writer and reader; for example
        // ordinal 2 reads back as EVENT_STOCK.
        mFeedType = FeedType.values()[parcel.readInt()];
        mSelf = (Boolean)parcel.readValue(null);
        mInProfile = (Boolean)parcel.readValue(null);
        mFeedUUId = parcel.readLong();
        mCategoryId = parcel.readInt();

        // Fills the list init() created. Each element was written with its class name, so FeedItem
        // elements come back as FeedItem.
        parcel.readList(mListMedia, ImageItem.class.getClassLoader());
    }


    public FeedItem() {
        // Defaults the type to OTHER.
        this(FeedType.OTHER);
    }

    public FeedItem(FeedType type) {
        // ImageItem gets an empty URL, empty text and type IMAGE. Numeric fields here stay 0 and
        // flags false.
        super("", "");
        init();
        mFeedType = type;
    }


    //*************************************************************************************************
    // Get and SET
    //*************************************************************************************************
    public boolean isOnSameDateAsPrevInFeed() {
        return mOnSameDateAsPrevInFeed;
    }

    public void setOnSameDateAsPrevInFeed(boolean mOnSameDateAsPrevInFeed) {
        this.mOnSameDateAsPrevInFeed = mOnSameDateAsPrevInFeed;
    }

    public Hint getHint() {
        return mHint;
    }

    public ProfileItem getUserAuthor() {
        return mUserAuthor;
    }


    public ProfileItem getUserOpened() {
        return mUserOpened;
    }

    public boolean isCurrentUserIsRecipientOfThisItem() {
        return currentUserIsRecipientOfThisItem;
    }

    public void setCurrentUserIsRecipientOfThisItem(boolean currentUserIsRecipientOfThisItem) {
        this.currentUserIsRecipientOfThisItem = currentUserIsRecipientOfThisItem;
    }

    public ProfileItem getUserInitiator() {
        return mUserInitiator;
    }

    public String getFeedDate() {
        return mFeedDate;
    }

    public long getFeedUUId() {
        return mFeedUUId;
    }

    public void setFeedUUId(long mFeedUUId) {
        this.mFeedUUId = mFeedUUId;
    }



    public String getCreateDate() {
        return mCreateDate;
    }

    public String getMyOpenDate() {
        return mMyOpenDate;
    }

    public FeedType getFeedType() {
        return mFeedType;
    }

    public String getName() {
        return mName;
    }

    public String getPostId() {
        return mPostId;
    }

    public String getPostPoint() {
        return mPostPoint;
    }

    public String getStockId() {
        return mStockId;
    }

    public String getBrandId() {
        return mBrandId;
    }

    public int getFeedId() {
        return mFeedId;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean mChecked) {
        this.mChecked = mChecked;
    }

    public String getAction() {
        return mAction;
    }

    public FeedCalendar getActivateDate() {
        return mActivateDate;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public boolean isLikeChecked() {
        return mLikeChecked;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public String getGeoPlace() {
        return mGeoPlace;
    }

    public String getGeoAddress() {
        return mGeoAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public boolean isOpenView() {
        return mOpenView;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public boolean isOpenToAll() {
        return mOpenToAll;
    }

    /**
     * True whenever coordinates are set, whatever mGeoPlace or mGeoAddress hold.
     */
    public boolean isGeo() {
        return (mLatLng != null) ? true : false;
    }

    /**
     * Like hasBrandId, this tests only for null, not for the id's content.
     */
    public boolean isStock() {
        return (mStockId != null) ? true : false;
    }

    public boolean hasBrandId() {
        return (mBrandId != null) ? true : false;
    }

    public boolean isMayShare() {
        return mMayShare;
    }

    public boolean isShared() {
        return mShared;
    }

    public void setFeedDate(String feedDate) {
        this.mFeedDate = feedDate;
    }

    public void setCreateDate(String mCreateDate) {
        this.mCreateDate = mCreateDate;
    }

    public void setMyOpenDate(String mMyOpenDate) {
        this.mMyOpenDate = mMyOpenDate;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setPostId(String postId) {
        this.mPostId = postId;
    }

    public void setPostPoint(String postPoint) {
        this.mPostPoint = postPoint;
    }

    public void setStockId(String stockId) {
        this.mStockId = stockId;
    }

    public void setBrandId(String brandId) {
        this.mBrandId = brandId;
    }

    public void setFeedId(int feedId) {
        this.mFeedId = feedId;
    }

    public void setAction(String action) {
        this.mAction = action;
    }

    public void setFeedType(FeedType mFeedType) {
        this.mFeedType = mFeedType;
    }

    public void setLikeCount(int likeCount) {
        this.mLikeCount = likeCount;
    }

    public void setLikeChecked(boolean mLikeChecked) {
        this.mLikeChecked = mLikeChecked;
    }

    public void setCommentCount(int commentCount) {
        this.mCommentCount = commentCount;
    }

    public void setGeoPlace(String geoPlace) {
        this.mGeoPlace = geoPlace;
    }

    public void setGeoAddress(String geoAddress) {
        this.mGeoAddress = geoAddress;
    }

    public void setLatLng(LatLng latLng) {
        this.mLatLng = latLng;
    }

    public void setOpenView(boolean openView) {
        this.mOpenView = openView;
    }

    public void setOpened(boolean opened) {
        this.mOpened = opened;
    }

    public void setOpenToAll(boolean openToAll) {
        this.mOpenToAll = openToAll;
    }

    public void setMayShare(boolean mayShare) {
        this.mMayShare = mayShare;
    }

    public void setShared(boolean shared) {
        this.mShared = shared;
    }

    public String getWhom() {
        return mWhom;
    }

    public String getShortLink() {
        return mShortLink;
    }

    public List<ImageItem> getListMedia() {
        return mListMedia;
    }

    public OnItemClickListener getMenuClickListener() {
        return mMenuClick;
    }

    public void setWhom(String whom) {
        mWhom = whom;
    }

    public String getFeedItemTitleDate() {
        return mFeedItemTitleDate;
    }

    public void setFeedItemTitleDate(String mFeedItemTitleDate) {
        this.mFeedItemTitleDate = mFeedItemTitleDate;
    }

    public String getFeedItemTime() {
        return mFeedItemTime;
    }

    public void setFeedItemTime(String mFeedItemTime) {
        this.mFeedItemTime = mFeedItemTime;
    }

    public void setShortLink(String shortLink) {
        mShortLink = shortLink;
    }

    public void setMenuClickListener(OnItemClickListener menuClick) {
        mMenuClick = menuClick;
    }

    public void setUserOpened(ProfileItem mUserOpened) {
        this.mUserOpened = mUserOpened;
    }

    public void setHint(Hint hint) {
        this.mHint = hint;
    }



    /**
     * Parceled by ordinal, so changing the order of these constants changes how already written
     * parcels decode.
     */
    public enum FeedType {
        EVENT_PUBLIC,
        EVENT_CELEBRATION,
        EVENT_STOCK,
        EVENT_MY,
        EVENT_MY_ADD,
        OTHER }




    /**
     * A GregorianCalendar that reads times from UTC text and formats them in the device's default
     * time zone and locale. Each call builds its own SimpleDateFormat.
     */
    public static class FeedCalendar extends GregorianCalendar {
        public static String FORMAT_SHORT = "dd MMM, HH:mm";
        public static String FORMAT_FULL = "dd MMM yyyy, HH:mm";
        public static String FORMAT_WEEK = "EE dd, MMM yyyy, HH:mm";

        public String getDateTime(String format) {
            // Month and weekday names follow the default locale, so the MMM and EE parts produce
            // localized text.
            SimpleDateFormat simpleDate =  new SimpleDateFormat(format, Locale.getDefault());
            // Shows the stored instant in the device's zone. An instant parsed from 12:00 as UTC
            // displays as 15:00 on a device at UTC+3.
            simpleDate.setTimeZone(TimeZone.getDefault());
            return simpleDate.format(this.getTime());
        }

        public String getDateTime() {
            return getDateTime(FORMAT_FULL);
        }

        public void setDateTime(String dateTimeAsString, String format) throws ParseException {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
            // Input text is taken as UTC, the counterpart of getDateTime's local-zone output.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Empty input skips parsing and keeps the calendar's current time. Text whose start
            // does not match the pattern makes parse throw ParseException.
            if (!dateTimeAsString.equals("")) {
                this.setTime(simpleDateFormat.parse(dateTimeAsString));
            }
        }

        public void setDateTime(String dateTimeAsString) throws ParseException {
            // The default input pattern is day, month and four-digit year separated by dots, then
            // 24-hour hours and minutes.
            setDateTime(dateTimeAsString, "dd.MM.yyyy HH:mm");
        }
    }



    public boolean isSelf() {
        return mSelf;
    }

    public void setSelf(boolean mSelf) {
        this.mSelf = mSelf;
    }


    //*************************************************************************************************
    // Parcelable methods
    //*************************************************************************************************

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ImageItem's fields first, matching the super(parcel) read, then this class's
        // fields in the order the Parcel constructor reads them. A new field must go in at the
        // same position in both.
        super.writeToParcel(dest, flags);
        dest.writeValue(mOnSameDateAsPrevInFeed);
        dest.writeString(mFeedItemTitleDate);
        dest.writeString(mFeedItemTime);
        dest.writeParcelable(mUserAuthor, flags);
        dest.writeParcelable(mUserInitiator, flags);
        dest.writeParcelable(mUserOpened, flags);
        dest.writeString(mFeedDate);
        dest.writeString(mCreateDate);
        dest.writeString(mMyOpenDate);
        dest.writeString(mName);
        dest.writeString(mPostId);
        dest.writeString(mPostPoint);
        dest.writeString(mStockId);
        dest.writeString(mBrandId);
        dest.writeInt(mFeedId);
        dest.writeString(mAction);
        // Written whole through Java serialization, not as separate fields.
        dest.writeValue(mActivateDate);
        dest.writeInt(mLikeCount);
        dest.writeInt(mCommentCount);
        dest.writeValue(mLikeChecked);
        dest.writeString(mGeoPlace);
        dest.writeString(mGeoAddress);
        dest.writeParcelable(mLatLng, flags);
        dest.writeValue(mOpenView);
        dest.writeValue(mOpened);
        dest.writeValue(mOpenToAll);
        dest.writeValue(mMayShare);
        dest.writeValue(mShared);
        dest.writeString(mWhom);
        dest.writeString(mShortLink);
        // Only the ordinal goes into the parcel.
        dest.writeInt(mFeedType.ordinal());
        dest.writeValue(mSelf);
        dest.writeValue(mInProfile);
        dest.writeLong(mFeedUUId);
        dest.writeInt(mCategoryId);

        // Each element is written with its class name, so subclasses such as FeedItem survive the
        // round trip.
        dest.writeList(mListMedia);
    }
}
