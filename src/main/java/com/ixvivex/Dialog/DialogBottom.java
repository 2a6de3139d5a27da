/*
 * Base dialog fragment whose window is full width, as tall as its content, anchored at the bottom
 * of the screen and animated with the menu style; subclasses supply the content view.
 */
package com.ixvivex.Dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixvivex.R;

public class DialogBottom extends DialogFragment {

    /** Панель снизу кадрана*/
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(root);
        // Replacing the window background with a transparent one leaves all visible drawing to the
        // content view.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Gravity only matters because the height wraps the content; with a match-parent height
        // the window would fill the screen anyway.
        params.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setWindowAnimations(R.style.Theme_MenuAnimation);
        return dialog;
    }
}
