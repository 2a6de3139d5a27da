/*
 * A dialog without a title bar that shows a brand name, a discount text and an image loaded from a
 * URL. newInstance packs the three values into the fragment's arguments, onCreateDialog removes
 * the title, and onCreateView inflates the layout and fills it from those arguments. The fragment
 * must therefore be built through newInstance, since onCreateView reads getArguments() without a
 * null check.
 */
package com.ixvivex.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

/**
 * Shows a discount: the brand's name, the discount's text and its image.
 */
public class DiscountInfoDialogFragment extends DialogFragment {

    private static final String ARG_BRAND_NAME = "ARG_BRAND_NAME";
    private static final String ARG_TEXT = "ARG_TEXT";
    private static final String ARG_IMAGE_URL = "ARG_IMAGE_URL";

    /**
     * The three values travel in the arguments, so they survive the dialog being re-created.
     */
    public static DiscountInfoDialogFragment newInstance(String brandName, String text, String imageUrl) {
        DiscountInfoDialogFragment frg = new DiscountInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BRAND_NAME, brandName);
        args.putString(ARG_TEXT, text);
        args.putString(ARG_IMAGE_URL, imageUrl);
        frg.setArguments(args);
        return frg;
    }

    //hide title
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog gets content; the fragment's view
        // becomes that content only after onCreateDialog returns, so this is the point to do it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false), because the dialog takes the view as its content
        // itself.
        View view = inflater.inflate(R.layout.fragment_discount_info, container, false);
        ((TextView) view.findViewById(R.id.txt_discount_info_title)).setText(getArguments().getString(ARG_BRAND_NAME));
        ((TextView) view.findViewById(R.id.txt_discount_info_description)).setText(getArguments().getString(ARG_TEXT));
        ServiceMethods.loadImage(getActivity(), (ImageView) view.findViewById(R.id.img_discount_info),
                getArguments().getString(ARG_IMAGE_URL), false);
        return view;
    }
}
