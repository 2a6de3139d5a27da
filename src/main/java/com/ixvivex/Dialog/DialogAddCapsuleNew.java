/*
 * Full-screen, non-cancelable dialog that shows a capsule's cost with a progress bar tinted for
 * geo or time. onCreateDialog supplies a transparent match-parent window, and onCreateView fills
 * it with the layout. The close image notifies the optional OnCancelListener before dismissing.
 * hideCancelButton depends on the view already being created, because it touches mImgCancel.
 */
package com.ixvivex.Dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvivex.Capsule.OnCancelListener;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

public class DialogAddCapsuleNew extends DialogFragment {

    private int mCost;
    private boolean mGeo;
    private View mImgCancel;
    private OnCancelListener mOnCancelListener;

    /**
     * Cost and type are held only in fields, so they are lost if the framework recreates the
     * fragment.
     */
    public static DialogAddCapsuleNew newInstance(int cost, boolean geo) {
        DialogAddCapsuleNew result = new DialogAddCapsuleNew();
        result.mCost = cost;
        result.mGeo = geo;
        return result;
    }

    public void setOnCancelListener(OnCancelListener cancelListener) {
        this.mOnCancelListener = cancelListener;
    }

    /**
     * Calling this before onCreateView has run throws NullPointerException, since mImgCancel is
     * assigned there.
     */
    public void hideCancelButton() {
        mImgCancel.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_add_capsule_new, null);
        // Back presses and outside taps are ignored, so leaving goes through the close image or an
        // explicit dismiss by the owner.
        setCancelable(false);
        final ProgressBarMemster prgBar = (ProgressBarMemster) view.findViewById(R.id.prg_bar);
        int color = ContextCompat.getColor(getActivity(), mGeo ? R.color.geo : R.color.time);
        prgBar.setColorBar(color);
        ServiceMethods.setTextCost(((TextView)view.findViewById(R.id.txt_capsule_value)), mCost);
        mImgCancel = view.findViewById(R.id.img_close);
        mImgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it still sees the dialog attached.
                if(mOnCancelListener != null) {
                    mOnCancelListener.onCancel();
                }
                dismiss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(root);
        // A transparent window background plus match-parent width and height lets the layout
        // itself draw across the whole screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(params);
        return dialog;
    }
}
