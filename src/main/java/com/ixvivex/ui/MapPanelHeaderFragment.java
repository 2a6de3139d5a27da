/*
 * Shows a capsule's header in a bottom dialog: the author and recipients, the creation date, the
 * opened state, and an open button whose look and action depend on access, distance, activation
 * date and GPS. The caller calls init and usually setOnCapsuleOpen before the view is created.
 * onCreateView then builds the views and, unless the item is locked, calls initButton. Each
 * location update recomputes mCheckRadius and mRadiusDistance and calls initButton again to redraw
 * the button. Tapping open reports true through OnCapsuleOpen, while dismissing or cancelling
 * reports false.
 */
package com.ixvivex.ui;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.ixvivex.Dialog.DialogBottom;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.List;

public class MapPanelHeaderFragment extends DialogBottom implements LocationListener {
    private FeedItem mItem;
    private boolean mGpsOn;
    private boolean mNotify;
    private boolean mPrivacy;
    private boolean mPointSystem;
    private boolean mCheckDate;
    private boolean mCheckRadius;
    /**
     * Approximate metres left to the opening radius; it goes negative once the user is inside the
     * radius.
     */
    private int mRadiusDistance;
    private ProgressBarMemster mPrgBar;
    private Button mBtnOpen;
    private boolean mItemAccess = true;

    /**
     * Receives open=true when the user taps the open button, and open=false when the dialog is
     * dismissed or onCancel is called.
     */
    public interface OnCapsuleOpen {
        void onOpen(FeedItem item, boolean open);
    }

    private OnCapsuleOpen mOnOpen;

    public OnCapsuleOpen getOnOpen() {
        return mOnOpen;
    }

    private class OpenClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The dialog is made non-cancelable and the button is replaced by the progress bar
            // while the listener handles the open request.
            setCancelable(false);
            mPrgBar.setVisibility(View.VISIBLE);
            mBtnOpen.setVisibility(View.GONE);
            if (mOnOpen != null) {
                mOnOpen.onOpen(mItem, true);
            }
        }
    }

    private void loadProfile(ImageView imageView, final ProfileItem profile) {
        ServiceMethods.loadRoundedImage(getActivity(), imageView, profile.getImageUrlSmall(), false);
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceMethods.startActivityProfile(getActivity(), profile);
                }
            });
        }
    }

    @ColorInt
    private int getColor() {
        return ContextCompat.getColor(getActivity(), R.color.geo);
    }

    /**
     * Formats "author ▶ recipients", for example "Ann ▶ Bob, Cid", or "Ann ▶ " followed by the
     * everybody string when there are no recipients.
     */
    private void setAuthorAndRecipientsText (TextView view, String author, FeedItem mItem) {
        StringBuffer sb = new StringBuffer(author);
        sb.append(" ▶ ");
        sb.append(getRecipients(mItem));
        view.setText(sb.toString());

        view.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));

    }

    private void setCreateDateText (TextView view, String date) {
        view.setText(date);
    }

    /**
     * Same logic as the content panel: the names of recipients who opened, joined with ", "; the
     * view is untouched when there are no recipients.
     */
    private void setUsersThatOpenedText (TextView view, FeedItem mItem) {
        if (!(mItem.getRecipients().size() == 0)) {
            final StringBuffer sb = new StringBuffer();
            List<String> openedUsers = new ArrayList<>();
            int i = 0;
            for (i = 0; i < mItem.getRecipients().size(); i++) {
                if (mItem.getRecipients().get(i).didOpenCapsule()) {
                    openedUsers.add(mItem.getRecipients().get(i).getName());
                }
            }
            for (i = 0; i < openedUsers.size(); i++) {
                sb.append(openedUsers.get(i));
                if (i == openedUsers.size()- 1) {
                    break;
                }
                sb.append(", ");
            }
            view.setText(sb.toString());
            view.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
        }
    }

    /**
     * Joins all recipient names with ", ". An empty list yields the everybody string resource.
     */
    private String getRecipients(FeedItem mItem) {
        if (!(mItem.getRecipients().size() == 0)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mItem.getRecipients().size(); i++) {
                sb.append(mItem.getRecipients().get(i).getName());
                if (i == mItem.getRecipients().size() - 1) {
                    break;
                }
                sb.append(", ");
            }
            return sb.toString();
        } else
            return getString(R.string.everybody);
    }


    private void initButton() {
        final int cl = getColor();
        // The listener and alpha are reset first, because this method runs again on every location
        // update and a button that was enabled earlier must lose its click action.
        mBtnOpen.setOnClickListener(null);
        mBtnOpen.setAlpha(1.0f);

        int drawableDate = R.drawable.btn_blue_not_active;
        String text = getString(R.string.map_open_capsule);

        if (!mItemAccess) {
            mBtnOpen.setEnabled(false);
            mBtnOpen.setAlpha(0.5f);
            mBtnOpen.setText(R.string.capsule_no_access);
            setCancelable(true);

        } else {
            // A private item uses the time-style drawable and a public one the blue drawable; the
            // rounded drawable replaces either once the date check passes.
            drawableDate = mPrivacy ? R.drawable.btn_time_not_active : R.drawable.btn_blue_not_active;

            // Out of range, the button is dimmed and shows the far text plus the distance. For
            // mRadiusDistance 90 the second line is "~90 m"; for 0 or less it is just " m".
            if (!mCheckRadius) {
                mBtnOpen.setAlpha(0.5f);
                String dist = "";
                if (mRadiusDistance > 0) {
                    dist = "~" + String.valueOf(mRadiusDistance);
                }
                text = getString(R.string.map_open_capsule_far) + "\n" + dist + " m";
            }

            // When the date has not been reached, the date text replaces the far text, so the
            // activation date takes priority over distance.
            if (mCheckDate) {
                drawableDate = R.drawable.rounded_button;
                mBtnOpen.setBackground(ContextCompat.getDrawable(getActivity(), drawableDate));

            } else {
                text = getString(R.string.map_open_capsule_date) + " " + mItem.getActivateDate().getDateTime();
                mBtnOpen.setTextColor(cl);
                mBtnOpen.setBackground(ContextCompat.getDrawable(getActivity(), drawableDate));

            }

            // Only when both radius and date are satisfied does the button get its open action.
            if (mCheckRadius && mCheckDate) {
                drawableDate = R.drawable.rounded_button;
                mBtnOpen.setBackground(ContextCompat.getDrawable(getActivity(), drawableDate));
                mBtnOpen.setOnClickListener(new OpenClick());
            }

            // GPS off overrides every other text, although the background and click action set
            // above stay as they are.
            if (!mGpsOn) {
                text = getString(R.string.gps_location);
            }
            mBtnOpen.setText(text);
        }
    }

    public void setOnCapsuleOpen(OnCapsuleOpen onOpen) {
        mOnOpen = onOpen;
    }

    /**
     * Only stores the state; mItem must be set before the view is created.
     */
    public void init(final FeedItem item, final boolean privacy, final boolean pointSystem, final boolean checkDate, final boolean checkRadius, final boolean gpsOn, final boolean notify, int radiusDistance) {
        mItem = item;
        mGpsOn = gpsOn;
        mNotify = notify;
        mPrivacy = privacy;
        mPointSystem = pointSystem;
        mCheckDate = checkDate;
        mCheckRadius = checkRadius;
        mRadiusDistance = radiusDistance;
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sliding_up_panel_header, null);
        mBtnOpen = (Button) view.findViewById(R.id.btn_map_open);
        mPrgBar = (ProgressBarMemster) view.findViewById(R.id.prg_bar);

        if (!mItem.getUserAuthor().getUserID().equals("")) {
            loadProfile((ImageView) view.findViewById(R.id.img_friend_photo), mItem.getUserAuthor());
        }
        View vLoutColor = view.findViewById(R.id.lout_friend_color);

        setAuthorAndRecipientsText((TextView) view.findViewById(R.id.txt_friend_name), mItem.getUserAuthor().getFullName(), mItem);
        setCreateDateText((TextView) view.findViewById(R.id.map_dialog_create_date), mItem.getCreateDate());

        // Private capsules tint the progress bar with the time color.
        if (mPrivacy) {
            mPrgBar.setColorBar(ContextCompat.getColor(getActivity(), R.color.time));
        }

        if (mItem.isStock()) {
            // Since && binds tighter than ||, the open button is disabled for the user's own
            // public item, or for a private item the user does not receive.
            if (mItem.isSelf() && !mPrivacy || mPrivacy && !mItem.isCurrentUserIsRecipientOfThisItem()) {
                mItemAccess = false;
                (view.findViewById(R.id.dialog_map_coins_lout)).setVisibility(View.GONE);
                mBtnOpen.setEnabled(false);
                mBtnOpen.setAlpha(0.5f);
                mBtnOpen.setText(R.string.capsule_no_access);
                setCancelable(true);
                mPrgBar.setVisibility(View.GONE);
                if (mItem.isOpenedByAnyBody()) {
                    view.findViewById(R.id.lout_map_opened).setVisibility(View.VISIBLE);
                    setUsersThatOpenedText((TextView) view.findViewById(R.id.img_map_opened_name), mItem);
                    ((TextView) view.findViewById(R.id.img_map_opened_text)).setText(R.string.feed_type_he_open_geo_public);
                }
                // The early return skips initButton, but a later location update still calls it,
                // and its no-access branch keeps the button disabled.
                return view;
            }
            mItemAccess = true;
            mBtnOpen.setAlpha(1.0f);
            mBtnOpen.setEnabled(true);
        }
        // An accessible item keeps the dialog cancelable and hides the progress bar until the open
        // button is tapped.
        setCancelable(true);
        mPrgBar.setVisibility(View.GONE);

        if (mItem.isOpened()) {
            ((TextView) view.findViewById(R.id.txt_map_coin_info)).setText(R.string.map_scored);
            view.findViewById(R.id.lout_map_add).setVisibility(View.GONE);
            view.findViewById(R.id.lout_map_opened).setVisibility(View.VISIBLE);
            ImageView imv = ((ImageView) view.findViewById(R.id.img_capsule_background));
            imv.setVisibility(View.VISIBLE);
            imv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(ServiceMethods.getIntentFeedContent(getActivity(), mItem), Constants.REQUEST_CODE_FEED_CONTENT);
                }
            });
            loadProfile((ImageView) view.findViewById(R.id.img_map_opened_photo), mItem.getUserOpened());
            setUsersThatOpenedText((TextView) view.findViewById(R.id.img_map_opened_name), mItem);
            ((TextView) view.findViewById(R.id.img_map_opened_text)).setText(R.string.feed_type_he_open_geo_public);
        }

        initButton();
        return view;
    }

    @Override
    public void onLocationChanged (Location location) {
        // Runs only while the dialog is visible and both the fix and the item's coordinates exist;
        // any exception thrown during the update is printed and ignored.
        if (isVisible() && location != null && mItem != null && mItem.getLatLng() != null) {
            try {
                Location loc = new Location("DialogOpenCapsuleMap");
                {
                    loc.setLatitude(mItem.getLatLng().latitude);
                    loc.setLongitude(mItem.getLatLng().longitude);
                }
                // The capsule can be opened within 60 m; the shown distance is measured to that radius
                mCheckRadius = location.distanceTo(loc) < 60;
                // The shown distance is refreshed only on a jump of more than 60 m, or while
                // inside the radius, which avoids small flickers. For example, from 90 a fix 170 m
                // away gives 110; the difference is 20, so 90 stays. A fix 250 m away gives 190
                // and replaces it.
                if (Math.abs(mRadiusDistance - (location.distanceTo(loc) - 60)) > 60 || mCheckRadius)
                    mRadiusDistance = (int) (location.distanceTo(loc) - 60);
                // Any fix means location works, so the GPS prompt is cleared before the button is
                // redrawn.
                mGpsOn = true;
                initButton();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnOpen != null)
            mOnOpen.onOpen(mItem, false);
    }

    /**
     * Lets callers report a cancel the same way as a dismissal, with open=false.
     */
    public void onCancel() {
        if (mOnOpen != null)
            mOnOpen.onOpen(mItem, false);
    }

}
