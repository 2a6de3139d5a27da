/*
 * Confirmation dialog that shows a capsule's coin cost and is tinted with the geo or time color.
 * newInstance sets the cost and type directly on the instance. Pressing the add button makes the
 * dialog non-cancelable, swaps the button for a progress bar and then forwards the click to the
 * listener given by setOnClickListener.
 */
package com.ixvivex.Dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.R;

public class DialogAddCapsule extends DialogFragment {

    private View.OnClickListener mBtnClick;
    private int mCost;
    private boolean mGeo;

    /**
     * Cost and type live only in fields, not in arguments, so an instance that the framework
     * recreates gets 0 and false.
     */
    public static DialogAddCapsule newInstance(int cost, boolean geo) {
        DialogAddCapsule result = new DialogAddCapsule();
        result.mCost = cost;
        result.mGeo = geo;
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_add_capsule, null);
        final Button btnAdd = (Button) view.findViewById(R.id.btn_capsule_dialog);
        final ProgressBarMemster prgBar = (ProgressBarMemster) view.findViewById(R.id.prg_bar);
        ((TextView) view.findViewById(R.id.txt_capsule_value))
                .setText(mCost + " " + getString(R.string.coins));
        int color = ContextCompat.getColor(getActivity(), mGeo ? R.color.geo : R.color.time);
        prgBar.setColorBar(color);
        btnAdd.setBackgroundColor(color);
        btnAdd.setText(mGeo ? R.string.add_capsule_geo : R.string.add_capsule_time);
        setCancelable(true);
        prgBar.setVisibility(View.INVISIBLE);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing in this class restores the button or cancelability after this click.
                setCancelable(false);
                prgBar.setVisibility(View.VISIBLE);
                btnAdd.setVisibility(View.INVISIBLE);
                if(mBtnClick != null) {
                    mBtnClick.onClick(v);
                }
            }
        });
        return view;
    }

    /**
     * This may be called before or after the view exists, since the click handler reads the field
     * at click time.
     */
    public void setOnClickListener(View.OnClickListener onClick) {
        mBtnClick = onClick;
    }
}
