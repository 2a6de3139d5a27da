/*
 * ViewPager with no behaviour of its own. The two constructors cover creating it from code and
 * inflating it from XML, where the attribute set carries the layout's attributes.
 */
package com.ixvivex.Other;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of capsule categories.
 */
public class CategoryCapsuleViewPager extends ViewPager {

    public CategoryCapsuleViewPager(Context context) {
        super(context);
    }

    public CategoryCapsuleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
