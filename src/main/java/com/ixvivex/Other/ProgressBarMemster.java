/*
 * Progress bar whose indeterminate animation is tinted with one color, taken from the colorBar XML
 * attribute when present and from title_gray_dark otherwise. Each constructor calls init after the
 * base constructor, and setColorBar can retint the bar later.
 */
package com.ixvivex.Other;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.ixvivex.R;

public class ProgressBarMemster extends ProgressBar
{
    private void init(Context context, AttributeSet attrs)
    {
        // Fallback color, kept when no attributes are given or the attribute is absent.
        int colorBar = ContextCompat.getColor(context, R.color.title_gray_dark);


        if(attrs != null)
        {
            final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.ProgressBarAttributes, 0, 0);
            try
            {
                colorBar = typedArray.getColor(R.styleable.ProgressBarAttributes_colorBar, colorBar);
            } finally
            {
                // Recycled in finally so the TypedArray is released even if reading the color
                // throws.
                typedArray.recycle();
            }
        }   //of style attribute

        setColorBar(colorBar);
    }   //of init()

    public void setColorBar(@ColorInt int colorBar)
    {
        // SRC_IN keeps the drawable's shape and alpha but replaces its color with colorBar.
        getIndeterminateDrawable().setColorFilter(colorBar, PorterDuff.Mode.SRC_IN);
    }

    public ProgressBarMemster(Context context)
    {
        super(context);
        // The tint is applied only after the base constructor has built the indeterminate
        // drawable.
        init(context, null);
    }

    public ProgressBarMemster(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public ProgressBarMemster(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * This base constructor exists only from API level 21.
     */
    public ProgressBarMemster(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }



}
