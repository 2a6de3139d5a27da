/*
 * ViewPager with no behaviour of its own. The two constructors cover creating it from code and
 * inflating it from XML, where the attribute set carries the layout's attributes.
 */
package com.ixvivex.Other;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the capsule screen (R.id.pager_capsule).
 */
public class CapsuleViewPager extends ViewPager {

    public CapsuleViewPager(Context context) {
        super(context);
    }

    public CapsuleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
