/*
 * Collects a hint for a capsule: a description of at most 120 characters and an optional image,
 * either passed in through newInstance or picked later through the media activity. The caller, the
 * media activity and the starting uri are stored in the fragment arguments and read back from
 * there when needed. The camera and gallery buttons hand off to ActivityRequestMedia. Their
 * results come back over the ActivityResultBus, which the fragment joins only between onStart and
 * onStop, and are passed to onActivityResult to replace the image. Confirming gives the caller a
 * Hint with text and image; cancelling or the negative button gives it a hint with only the type
 * set.
 */
package com.ixvivex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.ixvivex.ActivityResultLoader.ActivityResultBus;
import com.ixvivex.ActivityResultLoader.ActivityResultEvent;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.Hint;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityRequestMedia;
import com.ixvivex.R;

public class HintDialogFragment extends DialogFragment {

    public static final String CODE_ARGUMENT_DIALOG_HINT_CONFIRM = "CODE_DIALOG_HINT_CONFIRM";
    public static final String CODE_ARGUMENT_DIALOG_HINT_ACTIVITY = "CODE_ARGUMENT_DIALOG_HINT_ACTIVITY";
    public static final String CODE_ARGUMENT_DIALOG_HINT_URI = "CODE_ARGUMENT_DIALOG_HINT_URI";

    private DialogMenuListView mListMenu;
    private Button btnPositive, btnNegative;
    private Bundle outState;
    private ImageView mImageThumb;
    private String mUri;
    private String message;
    private TextView mTitle;
    private TextView mDescription;
    /**
     * Re-read from the arguments before each callback rather than kept from newInstance.
     */
    HintDialogFragmentConfirm caller;
    private ImageButton btnTakePicture, btnAttachFile;
    private EditText txtHintDescription;
    private ActivityRequestMedia mActivityRequestMedia;

    /**
     * Extends Parcelable so the caller can be stored in the arguments bundle.
     */
    public interface HintDialogFragmentConfirm extends Parcelable {

        /**
         * при нажатии правой кнопки.
         */
        @Nullable
        void doOkButtonClicked(boolean decision, Hint hint);

        /**
         * при нажатии левой кнопки.
         */
        @Nullable
        void doNegativeButtonClicked(boolean decision, Hint hint);

        @Nullable
        void doCancelClicked();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the subscriber is on the bus only while the fragment is started.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    /**
     * The caller, the media activity and the image uri (null for none) travel in the arguments.
     * Each use reads them back from there.
     */
    public static HintDialogFragment newInstance (
            ActivityRequestMedia act
            ,HintDialogFragmentConfirm caller
            ,String uri
    ) {
        HintDialogFragment hintDialogFragment = new HintDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(CODE_ARGUMENT_DIALOG_HINT_CONFIRM, caller);
        bundle.putParcelable(CODE_ARGUMENT_DIALOG_HINT_ACTIVITY, act);
        bundle.putString(CODE_ARGUMENT_DIALOG_HINT_URI, uri);
        hintDialogFragment.setArguments(bundle);


        return hintDialogFragment;
    }

    //hide title
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the window title; requestFeature has to come before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_dialog_hint, container);
    }

    /**
     * Back press or an outside tap reports the same as the negative button: false and a hint
     * carrying only the HINT type. No dismiss call is needed, since the dialog is already closing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Hint hint = new Hint();
        hint.getImageItem().setType(ImageItem.ItemType.HINT);
        caller = getArguments().getParcelable(CODE_ARGUMENT_DIALOG_HINT_CONFIRM);
        if (caller != null) caller.doNegativeButtonClicked(false, hint);
        super.onCancel(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListMenu = new DialogMenuListView();
        mActivityRequestMedia = getArguments().getParcelable(CODE_ARGUMENT_DIALOG_HINT_ACTIVITY);
        mTitle = (TextView) view.findViewById(R.id.txt_discount_info_title);
        mDescription = (TextView) view.findViewById(R.id.txt_discount_info_description);
        mImageThumb = (ImageView) view.findViewById(R.id.img_hint_thumb);
        btnNegative = (Button) view.findViewById(R.id.btn_negative);
        btnPositive = (Button) view.findViewById(R.id.btn_positive);
        btnTakePicture = (ImageButton) view.findViewById(R.id.btn_take_picture);
        btnAttachFile = (ImageButton) view.findViewById(R.id.btn_attach_file);
        txtHintDescription = (EditText) view.findViewById(R.id.txt_post_hint_description);
        // The empty default also covers a null uri from newInstance, because Bundle.getString
        // returns the default when the key holds null; an empty uri skips the thumbnail.
        mUri = getArguments().getString(CODE_ARGUMENT_DIALOG_HINT_URI, "");
        if (!mUri.isEmpty())
            ServiceMethods.loadDarkImage(getActivity(), mImageThumb, mUri, null, true, true);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Negative button: reports false with a hint carrying only its type, then closes
                // the dialog.
                Hint hint = new Hint();
                hint.getImageItem().setType(ImageItem.ItemType.HINT);
                caller = getArguments().getParcelable(CODE_ARGUMENT_DIALOG_HINT_CONFIRM);
                if (caller != null) caller.doNegativeButtonClicked(false, hint);
                dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Within the limit, builds the hint from the typed text and the current mUri,
                // which a picked image may have replaced, then closes. Over the limit, it shows a
                // toast and keeps the dialog open.
                if(checkTextSize()) {
                    Hint hint = new Hint();
                    String hintDescription = String.valueOf(txtHintDescription.getText());
                    hint.setText(hintDescription);
                    // mUri is "" when no image was given or picked.
                    hint.getImageItem().setImageUrl(mUri);
                    hint.getImageItem().setType(ImageItem.ItemType.HINT);
                    caller = getArguments().getParcelable(CODE_ARGUMENT_DIALOG_HINT_CONFIRM);
                    if (caller != null) {
                        caller.doOkButtonClicked(true, hint);
                    }
                    dismiss();
                } else {
                    Toast.makeText(mActivityRequestMedia, "Слишком большое описание", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The media activity starts the capture; its result reaches this fragment through
                // the result bus subscriber.
                mActivityRequestMedia.startActivityPhotoHint();
            }
        });

        btnAttachFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivityRequestMedia.startActivityGalleryHint();
            }
        });

    }

    private boolean checkTextSize () {
        Log.e("myTag", String.valueOf(txtHintDescription.getText().length()));
        // Counts characters of the current text: 120 passes, 121 fails.
        return txtHintDescription.getText().length() <= 120;
    }

    /**
     * Forwards each ActivityResultEvent from the bus to onActivityResult. It is kept in a field so
     * the same instance is registered in onStart and unregistered in onStop.
     */
    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            HintDialogFragment.this.onActivityResult(requestCode, resultCode, data);
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK keeps the "uri" extra as the hint's image and loads its thumbnail. Any
        // other result leaves the current image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            mUri = data.getStringExtra("uri");
            ServiceMethods.loadDarkImage(getActivity(),  mImageThumb, mUri, null, true, true);
        }
    }
}
