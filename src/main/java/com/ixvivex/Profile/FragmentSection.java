package com.ixvivex.Profile;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivex.R;
import com.ixvivex.Slide.FragmentMemster;

/**
 * One section of a profile or balance: an image, a value and a caption in the row layout given by
 * the SectionParcelable (item_profile_menu or item_profile_balance). setImage, setValue and
 * setOnClick may be called before the view exists; the view shows the latest values.
 */
public class FragmentSection extends FragmentMemster<FragmentSection.SectionParcelable> {

    /**
     * Told when the section's view is ready. Called only when the host (the parent fragment, or
     * the activity when there is none) implements it.
     */
    public interface OnCompleteListener {
        void onComplete(FragmentSection frs);
    }

    private SectionParcelable mParce;
    private View mView;
    private ImageView mImg;
    private TextView mTxtValue;
    private TextView mTxtCaption;

    public static FragmentSection newInstance(SectionParcelable parce) {
        FragmentSection frg = new FragmentSection();
        frg.setArguments(getBundle(parce));
        return frg;
    }

    /**
     * The parcelable from the arguments. Until the arguments are parcelled it is the caller's own
     * object, listener included.
     */
    private SectionParcelable getParce() {
        if (mParce == null)
            mParce = getParcel();
        return mParce;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SectionParcelable parce = getParce();
        mView = inflater.inflate(parce.mLayout, container, false);
        mImg = (ImageView) mView.findViewById(R.id.img_item_menu);
        mTxtValue = (TextView) mView.findViewById(R.id.txt_counter);
        mTxtCaption = (TextView) mView.findViewById(R.id.txt_title);

        mTxtCaption.setText(parce.mCaption);
        // A size of 0 keeps the layout's caption size.
        if (parce.mCaptionSize > 0)
            mTxtCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, parce.mCaptionSize);
        if (parce.mIdColor != 0)
            mView.setBackgroundColor(ContextCompat.getColor(getActivity(), parce.mIdColor));

        showImage();
        showValue();
        showOnClick();
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Object host = getParentFragment() != null ? getParentFragment() : getActivity();
        if (host instanceof OnCompleteListener)
            ((OnCompleteListener) host).onComplete(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    private void showImage() {
        if (mView == null)
            return;
        // Image 0 hides the image.
        if (getParce().mImage != 0) {
            mImg.setImageResource(getParce().mImage);
            mImg.setVisibility(View.VISIBLE);
        } else {
            mImg.setImageDrawable(null);
            mImg.setVisibility(View.GONE);
        }
    }

    private void showValue() {
        if (mView == null)
            return;
        mTxtValue.setText(getParce().mValue);
    }

    private void showOnClick() {
        if (mView == null)
            return;
        // A null listener leaves the section not clickable.
        mView.setOnClickListener(getParce().mListener);
        mView.setClickable(getParce().mListener != null);
    }

    public void setImage(int image) {
        getParce().setImage(image);
        showImage();
    }

    public void setValue(String value) {
        getParce().setValue(value);
        showValue();
    }

    public void setOnClick(View.OnClickListener listener) {
        getParce().setListener(listener);
        showOnClick();
    }

    /**
     * What a section shows. The click listener is not parcelled: a section re-created from a
     * parcel has none until setOnClick is called.
     */
    public static class SectionParcelable implements Parcelable {

        private int mLayout;
        private String mCaption;
        private String mValue;
        private int mCaptionSize;
        private int mImage;
        private int mIdColor;
        private View.OnClickListener mListener;

        /**
         * layout is the row's layout: R.layout.item_profile_menu or R.layout.item_profile_balance.
         */
        public SectionParcelable(int layout) {
            mLayout = layout;
            mCaption = "";
            mValue = "";
        }

        /**
         * The read order must match writeToParcel.
         */
        private SectionParcelable(Parcel parcel) {
            mLayout = parcel.readInt();
            mCaption = parcel.readString();
            mValue = parcel.readString();
            mCaptionSize = parcel.readInt();
            mImage = parcel.readInt();
            mIdColor = parcel.readInt();
        }

        public void setCaption(String caption) {
            mCaption = caption;
        }

        public void setValue(String value) {
            mValue = value;
        }

        /**
         * In sp; 0 keeps the layout's size.
         */
        public void setCaptionSize(int captionSize) {
            mCaptionSize = captionSize;
        }

        /**
         * A drawable id; 0 shows no image.
         */
        public void setImage(int image) {
            mImage = image;
        }

        /**
         * A colour id for the section's background; 0 keeps the layout's background.
         */
        public void setIdColor(int idColor) {
            mIdColor = idColor;
        }

        public void setListener(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mLayout);
            dest.writeString(mCaption);
            dest.writeString(mValue);
            dest.writeInt(mCaptionSize);
            dest.writeInt(mImage);
            dest.writeInt(mIdColor);
        }

        public static final Parcelable.Creator<SectionParcelable> CREATOR = new Parcelable.Creator<SectionParcelable>() {
            @Override
            public SectionParcelable createFromParcel(Parcel source) {
                return new SectionParcelable(source);
            }

            @Override
            public SectionParcelable[] newArray(int size) {
                return new SectionParcelable[size];
            }
        };
    }
}
