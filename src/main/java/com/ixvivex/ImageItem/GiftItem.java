package com.ixvivex.ImageItem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media entry that is a gift: it carries the gift's id and its cost in coins. Both are 0 for a
 * plain media slot.
 */
public class GiftItem extends ImageItem {

    /**
     * Its own CREATOR, so a GiftItem read back from a parcel (FeedItem media lists, the result of
     * ActivityGift) is a GiftItem again.
     */
    public static final Parcelable.Creator<GiftItem> CREATOR = new Creator<GiftItem>() {
        @Override
        public GiftItem createFromParcel(Parcel source) {
            return new GiftItem(source);
        }

        @Override
        public GiftItem[] newArray(int size) {
            return new GiftItem[size];
        }
    };

    private int mCost;
    private int mGiftId;

    /**
     * Texts and URLs are "", cost and gift id 0.
     */
    public GiftItem() {
        super();
    }

    protected GiftItem(Parcel parcel) {
        // The ImageItem fields come first, in the order ImageItem writes them.
        super(parcel);
        mCost = parcel.readInt();
        mGiftId = parcel.readInt();
    }

    public int getCost() {
        return mCost;
    }

    public void setCost(int cost) {
        mCost = cost;
    }

    public int getGiftId() {
        return mGiftId;
    }

    public void setGiftId(int giftId) {
        mGiftId = giftId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mCost);
        dest.writeInt(mGiftId);
    }
}
