/*
 * Holds one displayable item and makes it Parcelable: image URLs in three sizes, a media URL, two
 * integer ids, text, an ItemType and an optional click listener. The public constructors all route
 * through one private constructor. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them. The click listener is not parceled, so a rebuilt item has none until
 * one is set, and click() then does nothing.
 */
package com.ixvivex.ImageItem;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageItem implements Parcelable {

    //*************************************************************************************************
    // LISTENER
    //*************************************************************************************************
    public interface OnItemClickListener {
        /**
         * Called by click() with the clicked item as its argument, so one listener instance can
         * serve several items.
         */
        public void onItemClick(ImageItem item);
    }

    //*************************************************************************************************
    // ENUM
    //*************************************************************************************************
    public static enum ItemType {
        /**
         * writeToParcel stores the ordinal, so the order of these constants must match between
         * writer and reader.
         */
        IMAGE,
        VIDEO,
        AUDIO,
        HINT,
        OTHER
    }

    /**
     * Subclasses such as FeedItem declare their own CREATOR so that a parcel rebuilds them as
     * their own type.
     */
    public static final Parcelable.Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return new ImageItem(source);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };

    //*************************************************************************************************
    // variables
    //*************************************************************************************************
    private String mImageUrl;
    private String mImageUrlSmall;
    private String mImageUrlMedium;
    private String mMediaUrl;
    private int mImageId;
    /**
     * Set only through setImageBtnId; every constructor except the Parcel one leaves it 0.
     */
    private int mImageBtnId;
    private CharSequence mText;
    private ItemType mType;
    private OnItemClickListener mClickListener;

    //*************************************************************************************************
    // CONSTRUCT
    //*************************************************************************************************
    protected ImageItem(Parcel parcel) {
        // Must read exactly the eight values writeToParcel writes, in the same order, because
        // FeedItem's Parcel constructor continues reading right after this part.
        mImageUrl = parcel.readString();
        mImageUrlSmall = parcel.readString();
        mImageUrlMedium = parcel.readString();
        mMediaUrl = parcel.readString();
        mImageId = parcel.readInt();
        mImageBtnId = parcel.readInt();

        // Text comes back as a plain String, since writeToParcel writes mText.toString(); any
        // styling spans on the original CharSequence are dropped.
        mText = parcel.readString();
        mType = ItemType.values()[parcel.readInt()];
    }

    /**
     * All other non-Parcel constructors end here. It sets type IMAGE and empty small, medium and
     * media URLs, and leaves mImageBtnId at 0.
     */
    private ImageItem(String imageUrl, int imageId, String text, OnItemClickListener onItemClickListener) {
        super();
        mText = text;
        mImageId = imageId;
        mImageUrl = imageUrl;
        mClickListener = onItemClickListener;
        mType = ItemType.IMAGE;
        mImageUrlSmall = "";
        mImageUrlMedium = "";
        mMediaUrl = "";
    }

    public ImageItem() {
        // Empty URL and empty text, with image id 0 and no listener.
        this("", "");
    }

    public ImageItem(int imageId, String text) {
        this("", imageId, text, null);
    }

    public ImageItem(String imageUrl, String text) {
        this(imageUrl, 0, text, null);
    }

    public ImageItem(String imageUrl, String text, OnItemClickListener onItemClickListener) {
        this(imageUrl, 0, text, onItemClickListener);
    }

    public ImageItem(int imageId, String text, OnItemClickListener onItemClickListener) {
        this("", imageId, text, onItemClickListener);
    }


    //*************************************************************************************************
    // FIELDS
    //*************************************************************************************************

    public CharSequence getText() {
        return mText;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getImageUrlSmall() {
        return mImageUrlSmall;
    }

    public String getImageUrlMedium() {
        return mImageUrlMedium;
    }

    public int getImageId() {
        return mImageId;
    }

    public int getImageButtonId() {
        return mImageBtnId;
    }

    public String getMediaUrl() {
        return mMediaUrl;
    }

    public ItemType getType() {
        return mType;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mClickListener;
    }

    public void setText(CharSequence text) {
        this.mText = text;
    }

    public void setImageId(int imageId) {
        this.mImageId = imageId;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public void setImageUrlSmall(String mImageUrlSmall) {
        this.mImageUrlSmall = mImageUrlSmall;
    }

    public void setImageUrlMedium(String mImageUrlMedium) {
        this.mImageUrlMedium = mImageUrlMedium;
    }


    public void setType(ItemType type) {
        this.mType = type;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mClickListener = onItemClickListener;
    }

    public void setImageBtnId(int imageBtnId) {
        this.mImageBtnId = imageBtnId;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mMediaUrl = mediaUrl;
    }

    /**
     * Causes the Listener's onItemClick method to be called.
     */
    public void click() {
        // With no listener set, the call does nothing.
        if (mClickListener != null) {
            mClickListener.onItemClick(this);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mImageUrl);
        dest.writeString(mImageUrlSmall);
        dest.writeString(mImageUrlMedium);
        dest.writeString(mMediaUrl);
        dest.writeInt(mImageId);
        dest.writeInt(mImageBtnId);
        // toString() is called on mText, so the text must be set before the item is parceled.
        dest.writeString(mText.toString());
        // Only the ordinal of the type is written.
        dest.writeInt(mType.ordinal());
    }
}
