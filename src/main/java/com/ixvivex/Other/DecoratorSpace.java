package com.ixvivex.Other;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every item of a RecyclerView the same offsets, taken from the Rect.
 */
public class DecoratorSpace extends RecyclerView.ItemDecoration {

    private Rect mSpace;

    public DecoratorSpace(Rect space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mSpace);
    }
}
