/*
 * A welcome pager that seems to have no end. getCount reports Integer.MAX_VALUE, and each position
 * is folded by modulo onto four drawable images, so swiping wraps around them. getText returns the
 * matching caption from a string-array resource, folded the same way. Each page is inflated fresh
 * in instantiateItem and removed in destroyItem, and the page view itself is the key object that
 * isViewFromObject compares.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvivex.R;

import java.util.ArrayList;
import java.util.List;

public class SliderAdapter extends PagerAdapter {

    private LayoutInflater mLayoutInflater;
    private String[]       mTxtArray;
    private List<Integer>  mImgList = new ArrayList<>();

    /**
     * For example, position 9 gives 9 % 4 = 1, which maps to img_capsule_time.
     */
    private int getPosition(int position) {
        return position % mImgList.size();
    }

    public SliderAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
        mTxtArray       = context.getResources().getStringArray(R.array.slider_message);

        mImgList.add(R.drawable.img_welcom);
        mImgList.add(R.drawable.img_capsule_time);
        mImgList.add(R.drawable.img_capsule_geo);
        mImgList.add(R.drawable.img_children);
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * The caption index uses the image count as its modulus, so slider_message needs at least four
     * entries, or this throws ArrayIndexOutOfBoundsException.
     */
    public String getText(int pos) {
        return mTxtArray[getPosition(pos)];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mLayoutInflater.inflate(R.layout.item_media, container, false);

        ImageView img = (ImageView) view.findViewById(R.id.img_galery);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageResource(mImgList.get(getPosition(position)));
        img.setAlpha(0.8f);

        // The adapter must add the page to the container itself; destroyItem later removes this
        // same view object.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
