/*
 * Shows a bottom dialog for one map capsule: its author and recipients, place, category, coin or
 * point value, and a button that opens the capsule only when access, date and distance allow it.
 * `init` must be called before the view is created, because `onCreateView` reads `mItem` and the
 * flags it stores. `onCreateView` builds the layout once, and `initButton` sets the button state
 * from the flags. `onLocationChanged` recomputes the 60 meter radius check and calls `initButton`
 * again. Pressing open reports `true` through `OnCapsuleOpen`, and any dismissal reports `false`.
 * The notify icon toggles a reminder and posts its state to the server.
 */
package com.ixvivex.Dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.List;

public class DialogOpenCapsuleMap extends DialogBottom implements LocationListener {
    /**
     * Callback for the host: `open` is `true` when the open button is pressed and `false` whenever
     * the dialog is dismissed.
     */
    public interface OnCapsuleOpen {
        void onOpen(FeedItem item, boolean open);
    }
    private ProgressBarMemster mPrgBar;
    private ImageView mImgNotify;
    private Button mBtnOpen;

    /**
     * Set by `init`; it must be non-null before `onCreateView`, which dereferences it without a
     * check.
     */
    private FeedItem mItem;
    private boolean mGpsOn;
    private boolean mNotify;
    /**
     * When false, the button shows the activation date instead of opening, and the notify icon is
     * shown.
     */
    private boolean mCheckDate;
    /**
     * Starts from `init` and is then recomputed by `onLocationChanged`: true only within 60 meters
     * of the capsule.
     */
    private boolean mCheckRadius;
    private boolean mPrivacy;
    private boolean mPointSystem;
    /**
     * Starts true. `onCreateView` sets it false for stock capsules the user may not open, and
     * `initButton` then keeps the button disabled with the no-access text.
     */
    private boolean mItemAccess = true;
    private OnCapsuleOpen mOnOpen;

    /**
     * The image is loaded before the null check, so only the click listener depends on the view
     * being present. A tap opens the profile.
     */
    private void loadProfile(ImageView image, final ProfileItem profile) {
        ServiceMethods.loadRoundedImage(getActivity(), image, profile.getImageUrlSmall(), false);

        if(image != null) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceMethods.startActivityProfile(getActivity(), profile);
                }
            });
        }
    }

    /**
     * Loads the hint's small image into the panel as a rounded image.
     */
    private void loadHint(ImageView image, final ImageItem img) {
        ServiceMethods.loadRoundedImage(getActivity(), image, img.getImageUrlSmall(), false);

        if(image != null) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    /**
     * One accent colour for the whole dialog: the time colour for private capsules, the geo colour
     * otherwise.
     */
    @ColorInt
    private int getColor() {
        return ContextCompat.getColor(getActivity(), mPrivacy? R.color.time : R.color.geo);
    }

    /**
     * Produces "Author ▶ A, B", or "Author ▶ " followed by the everybody string when there are no
     * recipients.
     */
    private void setAuthorAndRecipientsText(TextView txt, String authorName, FeedItem item) {
        StringBuffer sb = new StringBuffer(authorName);
        sb.append(" ▶ ");
        sb.append(getRecipients(item));
        txt.setText(sb.toString());
        txt.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
    }

    private void setCreateDateText(TextView txt, String date) {
        txt.setText(date);
    }

    /**
     * Joins only the recipients who opened the capsule. For A (opened), B (not) and C (opened) the
     * text is "A, C". With no recipients the text view is left untouched, and with none opened it
     * is set to an empty string.
     */
    private void setUsersThatOpenedText(TextView txt, FeedItem item) {
        if(item.getRecipients().size() != 0) {
            int i;
            StringBuffer sb = new StringBuffer();
            List<String> openedUsers = new ArrayList<>();

            for (i = 0; i < item.getRecipients().size(); i++) {
                if(item.getRecipients().get(i).didOpenCapsule()) {
                    openedUsers.add(item.getRecipients().get(i).getName());
                }
            }

            for (i=0; i<openedUsers.size(); i++) {
                sb.append(openedUsers.get(i));
                // Stopping at the last name keeps a trailing ", " off the result.
                if (i == openedUsers.size() - 1) {
                    break;
                }
                sb.append(", ");
            }

            txt.setText(sb.toString());
            txt.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
        }
    }

    /**
     * Returns the comma-joined recipient names, or the everybody string for an empty list.
     */
    private String getRecipients(FeedItem item) {
        if(item.getRecipients().size() != 0) {
            StringBuffer sb = new StringBuffer();

            for (int i=0; i<item.getRecipients().size(); i++) {
                sb.append(item.getRecipients().get(i).getName());
                if (i == item.getRecipients().size() - 1) {
                    break;
                }
                sb.append(", ");
            }

            return sb.toString();
        }
        else return getString(R.string.everybody);
    }

    /**
     * When the reminder is on, the icon is filled with the accent colour. When off, it gets an
     * outlined background and the off icon matching the privacy mode.
     */
    private void setImageNotify() {
        int icon = R.drawable.ic_geo_notify_on;
        if(mNotify) {
            mImgNotify.setBackgroundColor(getColor());
        }
        else {
            mImgNotify.setBackground(ContextCompat.getDrawable(getActivity(), mPrivacy? R.drawable.btn_time_not_active : R.drawable.btn_blue_not_active));
            icon = mPrivacy? R.drawable.ic_time_notify : R.drawable.ic_geo_notify;
        }
        mImgNotify.setImageResource(icon);
    }

    /**
     * Rebuilds the button from scratch each call, so clearing the listener first means a capsule
     * that moves out of range loses its open action. Later steps override the text in order: far,
     * then not-yet-active date, then GPS off. Example: GPS on, out of range, date passed gives
     * half alpha, the "far" text, a coloured background and no listener.
     */
    private void initButton() {
        @ColorInt final int color = getColor();
        // reset listener and alpha first, then apply the current state
        mBtnOpen.setOnClickListener(null);
        mBtnOpen.setAlpha(1f);
        int drawableDate = R.drawable.btn_blue_not_active;
        String text =getString(R.string.map_open_capsule);

        // Hidden by default; only the not-yet-active date branch shows the notify icon.
        mImgNotify.setVisibility(View.GONE);
        // The early return means none of the radius, date or GPS states apply to a capsule without
        // access.
        if(mItemAccess == false) {
            mBtnOpen.setEnabled(false);
            mBtnOpen.setAlpha(0.5f);
            mBtnOpen.setText(R.string.capsule_no_access);
            setCancelable(true);
            return;
        }
        drawableDate = mPrivacy? R.drawable.btn_time_not_active : drawableDate;
        if(!mCheckRadius) {
            mBtnOpen.setAlpha(0.5f);
            text = getString(R.string.map_open_capsule_far);
        }

        if(mCheckDate) {
            mBtnOpen.setBackgroundColor(color);
        }
        else {
            text = getString(R.string.map_open_capsule_date) + " " + mItem.getActivateDate().getDateTime();
            mBtnOpen.setTextColor(color);
            mBtnOpen.setBackground(ContextCompat.getDrawable(getActivity(), drawableDate));
            mImgNotify.setVisibility(View.VISIBLE);
            mImgNotify.setBackground(ContextCompat.getDrawable(getActivity(), drawableDate));
        }

        // Opening needs both checks; either failing leaves the listener cleared above.
        if(mCheckRadius && mCheckDate) {
            mBtnOpen.setOnClickListener(new OpenClick());
        }

        // GPS off replaces whatever text was chosen, though alpha and background from the earlier
        // steps remain.
        if(!mGpsOn) {
            text = getString(R.string.gps_location);
        }
        mBtnOpen.setText(text);
        // Only background and icon change here; visibility stays as set above.
        setImageNotify();
    }

    public void setOnCapsuleOpen(OnCapsuleOpen onOpen) {
        mOnOpen = onOpen;
    }


    /**
     * Only stores state and does not redraw, so calls after the view exists have no visible effect
     * until `initButton` runs.
     */
    public void init(FeedItem item, boolean isPrivate, boolean isPointAd, boolean checkDate, boolean checkRadius, boolean isGpsOn, boolean isNotifyOn) {
        mItem = item;
        mGpsOn = isGpsOn;
        mNotify = isNotifyOn;
        mPrivacy = isPrivate;
        mPointSystem = isPointAd;
        mCheckDate = checkDate;
        mCheckRadius = checkRadius;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_map_capsule, null);
        mBtnOpen = (Button) root.findViewById(R.id.btn_map_open);
        mImgNotify = (ImageView) root.findViewById(R.id.img_notify);
        mPrgBar = (ProgressBarMemster) root.findViewById(R.id.prg_bar);

        mImgNotify.setOnClickListener(new NotifyClick());

        loadProfile((ImageView) root.findViewById(R.id.img_friend_photo), mItem.getUserAuthor());
        loadHint((ImageView) root.findViewById(R.id.img_map_panel_hint_image), mItem.getHint().getImageItem());

        root.findViewById(R.id.lout_friend_color);

        setAuthorAndRecipientsText((TextView) root.findViewById(R.id.txt_friend_name), mItem.getUserAuthor().getFullName(), mItem);
        setCreateDateText((TextView) root.findViewById(R.id.map_dialog_create_date), mItem.getCreateDate());

        ImageButton btnNew = (ImageButton) root.findViewById(R.id.img_friend_button);
        btnNew.setImageResource(R.drawable.ic_share_capsule_72);
        btnNew.setOnClickListener(new AddNewClick());

        // Called on the item before its place and address are read into the text views.
        ServiceMethods.checkEmptyGeoPlace(mItem);
        ((TextView) root.findViewById(R.id.txt_map_place)).setText(mItem.getGeoPlace());
        ((TextView) root.findViewById(R.id.txt_map_address)).setText(mItem.getGeoAddress());

        ((ImageView) root.findViewById(R.id.img_cat_dmap_back)).setImageResource(R.drawable.category_circled);

        final ImageView catFront = (ImageView) root.findViewById(R.id.img_cat_dmap_front);
        // 8dp converted to pixels. At density 2.0 this is 8 × 2 + 0.5 = 16.5, truncated to 16. The
        // opened-stock case below uses 1dp instead.
        float scale = this.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * scale + 0.5f);
        TextView catTxt = (TextView) root.findViewById(R.id.txt_cat_feed);
        ServiceMethods.resolveCategory(mItem, catFront, catTxt);

        // Value precedence: the public coin amount, then the private amount for private capsules
        // (0 when the current user is the author), then post points with the points label when the
        // point system applies. `parseInt` throws on a non-numeric post point.
        int value = getResources().getInteger(R.integer.coin_public);
        String info = getString(R.string.coins);

        TextView txtMapInfo = (TextView) root.findViewById(R.id.txt_map_info);
        if(mPrivacy) {
            mPrgBar.setColorBar(ContextCompat.getColor(getActivity(), R.color.time));
            ((ImageView) root.findViewById(R.id.img_map_pin)).setImageResource(R.drawable.ic_map_pin_private_off);
            txtMapInfo.setText(R.string.map_info_open_private);
            value = getResources().getInteger(R.integer.coin_private);
            if(mItem.getUserAuthor().getUserID().equals(ApiClient.getInstance().getUserId())) {
                value = 0;
            }
        }
        if(mPointSystem) {
            txtMapInfo.setText(mItem.getHint().getText());
            value = Integer.parseInt(mItem.getPostPoint());
            info = getString(R.string.points);
        }

        // `&&` binds tighter than `||`: access is denied for the user's own public stock capsule,
        // or for a private one where the user is not a recipient.
        if(mItem.isStock()) {
            if(mItem.isSelf() && !mPrivacy || mPrivacy && !mItem.isCurrentUserIsRecipientOfThisItem()) {
                mItemAccess = false;
                root.findViewById(R.id.dialog_map_coins_lout).setVisibility(View.GONE);
                mBtnOpen.setEnabled(false);
                mBtnOpen.setAlpha(0.5f);
                mBtnOpen.setText(R.string.capsule_no_access);
                setCancelable(true);
                mPrgBar.setVisibility(View.GONE);
                mImgNotify.setVisibility(View.GONE);
                if(mItem.isOpenedByAnyBody()) {
                    root.findViewById(R.id.lout_map_opened).setVisibility(View.VISIBLE);
                    setUsersThatOpenedText((TextView) root.findViewById(R.id.img_map_opened_name), mItem);
                    ((TextView) root.findViewById(R.id.img_map_opened_text)).setText(R.string.feed_type_he_open_geo_public);
                    padding = (int) (1 * scale + 0.5f);
                }
                catTxt.setPadding(0 ,0, 0, padding);
                // Returning here skips the value text, the opened panel and `initButton`, so the
                // button keeps the disabled state set just above.
                return root;
            }
            else {
                // Undoes any disabled look so a permitted stock capsule follows the normal flow.
                mItemAccess = true;
                mBtnOpen.setAlpha(1f);
                mBtnOpen.setEnabled(true);
            }
        }

        ((TextView) root.findViewById(R.id.txt_capsule_value)).setText(value + " " + info);

        setCancelable(true);
        mPrgBar.setVisibility(View.GONE);
        // For an opened capsule, the "add" section is swapped for the opened panel. Tapping the
        // background starts the feed content screen for a result.
        if(mItem.isOpened()) {
            ((TextView) root.findViewById(R.id.txt_map_coin_info)).setText(R.string.map_scored);
            root.findViewById(R.id.lout_map_add).setVisibility(View.GONE);
            root.findViewById(R.id.lout_map_opened).setVisibility(View.VISIBLE);
            ImageView imv = (ImageView) root.findViewById(R.id.img_capsule_background);
            imv.setVisibility(View.VISIBLE);
            imv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(ServiceMethods.getIntentFeedContent(getActivity(), mItem), Constants.REQUEST_CODE_FEED_CONTENT);
                }
            });
            loadProfile((ImageView) root.findViewById(R.id.img_map_opened_photo), mItem.getUserOpened());
            setUsersThatOpenedText((TextView) root.findViewById(R.id.img_map_opened_name), mItem);

            ((TextView) root.findViewById(R.id.img_map_opened_text)).setText(R.string.feed_type_he_open_geo_public);
        }

        // Runs last so the button reflects the flags and `mItemAccess` after the stock check
        // above.
        initButton();
        catTxt.setPadding(0 ,0, 0, padding);
        return root;
    }

    /**
     * Ignores updates while hidden or when either location is missing. `distanceTo` gives metres,
     * so 45 m enables opening and 75 m does not. Any exception is only printed, and the button is
     * then left as it was.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(!isVisible() || location == null || mItem == null || mItem.getLatLng() == null) {
            return;
        }

        try {
            Location to = new Location("DialogOpenCapsuleMap");
            to.setLatitude(mItem.getLatLng().latitude);
            to.setLongitude(mItem.getLatLng().longitude);
            // capsule can be opened within 60 meters
            mCheckRadius = location.distanceTo(to) < 60.0f;
            initButton();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the capsule's short link as plain text through the system chooser.
     */
    private class AddNewClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mItem.getShortLink());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hello from " + getActivity().getString(R.string.app_name) +"!");
            getActivity().startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.menu_share)));
        }
    }

    /**
     * Toggles the reminder locally and redraws the icon before the request is sent. It shows a
     * toast only when the reminder is being turned on. It then posts the post id with `ACTIVE` as
     * "Y" or "N".
     */
    private class NotifyClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ServiceMethods.pressVibration(getActivity());
            mNotify = !mNotify;
            if(mNotify) {
                Toast.makeText(getActivity(), getString(R.string.map_open_capsule_notify), Toast.LENGTH_SHORT).show();
            }

            ApiClient apiClient = ApiClient.getInstance();
            String active = mNotify? "Y" : "N";
            setImageNotify();
            apiClient.apiSend(apiClient.getUrlWithUserSession(getActivity(), "post/geo.reminder/"),
                    new ApiClient.MapJSON()
                            .putMapJSON("POST_ID", mItem.getPostId())
                            .putMapJSON("ACTIVE", active),
                    null);
        }
    }

    /**
     * Locks the dialog against cancelling and swaps the button for the progress bar before
     * reporting the open. The dialog itself stays open.
     */
    private class OpenClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setCancelable(false);
            mPrgBar.setVisibility(View.VISIBLE);
            mBtnOpen.setVisibility(View.GONE);
            if(mOnOpen != null) {
                mOnOpen.onOpen(mItem, true);
            }
        }
    }

    /**
     * Reports `false` on every dismissal, including one that follows an open click, so the host
     * receives both calls in that case.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mOnOpen != null) {
            mOnOpen.onOpen(mItem, false);
        }
    }
}
