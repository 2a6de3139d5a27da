package com.ixvivex.Slide;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Base fragment whose arguments may carry one Parcelable under "ARG_PARCE". Subclasses build
 * their arguments with getBundle and read the object back with getParcel.
 */
public class FragmentMemster<T extends Parcelable> extends Fragment {

    private static final String ARG_PARCE = "ARG_PARCE";

    /**
     * Arguments with nothing in them.
     */
    public static Bundle getBundle() {
        return new Bundle();
    }

    public static Bundle getBundle(Parcelable parcel) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARCE, parcel);
        return args;
    }

    /**
     * The object stored by getBundle(Parcelable), or null when the arguments hold none.
     */
    public T getParcel() {
        if (getArguments() == null)
            return null;
        return getArguments().getParcelable(ARG_PARCE);
    }
}
