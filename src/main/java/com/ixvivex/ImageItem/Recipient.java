/*
 * Mutable record of one capsule recipient: an id, a name and whether the capsule was opened. The
 * id and name start as empty strings and the flag as false. Setters store any value as given, null
 * included.
 */
package com.ixvivex.ImageItem;

/**
 * A recipient of a capsule and whether that recipient has opened it.
 */
public class Recipient {

    private String mId;
    private String mName;
    private boolean mDidOpenCapsule;

    public Recipient() {
        mId = "";
        mName = "";
    }

    public void setId(String id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setDidOpenCapsule(boolean didOpenCapsule) {
        mDidOpenCapsule = didOpenCapsule;
    }

    public boolean didOpenCapsule() {
        return mDidOpenCapsule;
    }
}
