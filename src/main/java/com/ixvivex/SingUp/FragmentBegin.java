package com.ixvivex.SingUp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvivex.R;

/**
 * The first page under the slider. Its button calls the activity's onClickBegin (android:onClick
 * in the layout), so any activity that has that method can host it.
 */
public class FragmentBegin extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_begin, container, false);
    }
}
