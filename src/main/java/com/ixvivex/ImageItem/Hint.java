/*
 * Pairs a hint text with an ImageItem. The constructor supplies an empty ImageItem, so
 * getImageItem returns non-null until setImageItem replaces it.
 */
package com.ixvivex.ImageItem;

/**
 * Подсказка
 */
public class Hint {

    private String mText;
    private ImageItem mImageItem;

    public Hint() {
        mImageItem = new ImageItem();
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public ImageItem getImageItem() {
        return mImageItem;
    }

    public void setImageItem(ImageItem imageItem) {
        mImageItem = imageItem;
    }
}
