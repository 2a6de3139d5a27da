/*
 * Fragment form of the slide screen, configured by a parcelable that carries three resource ids
 * instead of abstract methods. onCreateView inflates the slide layout, finds its title and content
 * frames, and keeps the inflater. It then runs init, which colors both frames and inflates the
 * title and content layouts named by the parcel that getParcel returns. SlideParcelable writes and
 * reads its ints in the fixed order title, content, color.
 */
package com.ixvivex.Slide;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvivex.R;

public class FragmentSlide extends FragmentMemster< FragmentSlide.SlideParcelable> {

    private FrameLayout mFrmTitle;
    private FrameLayout mFrmContent;
    private LayoutInflater mInflater;

    /**
     * Must run only after onCreateView has set both frames and mInflater. mColorID is a color
     * resource id, not a color value, so it is resolved through ContextCompat first.
     */
    private void init(){
        final int color = ContextCompat.getColor(getActivity(), getParcel().mColorID );

        mFrmTitle.setBackgroundColor(color);
        mFrmContent.setBackgroundColor(color);

        mInflater.inflate(getParcel().mTitleID, mFrmTitle);
        mInflater.inflate(getParcel().mContentID, mFrmContent );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        final View view = mInflater.inflate(R.layout.fragment_slide, container, false);

        mFrmTitle = (FrameLayout) view.findViewById(R.id.frm_slide_title);
        mFrmContent = (FrameLayout) view.findViewById(R.id.frm_slide_content );

        init();

        return view;
    }

    public static class SlideParcelable implements Parcelable {

        private int mTitleID;
        private int mContentID;
        private int mColorID;

        /**
         * Reads the ints in the same order writeToParcel writes them. Changing one order without
         * the other would swap the title, content and color ids.
         */
        private SlideParcelable(Parcel parcel) {
            mTitleID = parcel.readInt();
            mContentID = parcel.readInt();
            mColorID = parcel.readInt();
        }

        public SlideParcelable( int titleID, int contentID, int colorID ) {
            mTitleID = titleID;
            mContentID = contentID;
            mColorID = colorID;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mTitleID);
            dest.writeInt(mContentID);
            dest.writeInt(mColorID);
        }

        /**
         * The static CREATOR field lets the Android framework rebuild instances from a Parcel
         * through the private Parcel constructor.
         */
        public static final Parcelable.Creator<SlideParcelable> CREATOR = new Parcelable.Creator<SlideParcelable>() {
            @Override
            public SlideParcelable createFromParcel(Parcel source) {
                return new SlideParcelable(source);
            }

            @Override
            public SlideParcelable[] newArray(int size) {
                return new SlideParcelable[size];
            }
        } ;
    }

}
