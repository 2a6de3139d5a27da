/*
 * Shows a bottom dialog for a capsule on the map: onCreateView fills in the author, recipients,
 * place, category and a coin or point value from the FeedItem given to init, then decides whether
 * the open button can be used. init must run before the view is created, because onCreateView
 * reads mItem and the flags directly. initButton sets the open button's look and click handler
 * from the shared flags mItemAccess, mPrivacy, mCheckDate, mCheckRadius and mGpsOn. It runs again
 * from onLocationChanged each time a new position arrives. Both opening and dismissing report to
 * the OnCapsuleOpen listener: true from the open click and false on dismiss.
 */
package com.ixvivex.ui;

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
import com.ixvivex.Dialog.DialogBottom;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for location updates so the open button can follow the user's distance to the capsule
 * while the dialog is shown.
 */
public class HeaderFragmentOpenCapsuleMap extends DialogBottom implements LocationListener {

    private FeedItem mItem;
    private boolean mNotify;
    /**
     * mPrivacy picks the time-styled colors, drawables and private coin value over the geo ones;
     * mPointSystem replaces coins with the item's post points.
     */
    private boolean mPrivacy, mPointSystem;
    /**
     * The open button gets a click handler only when mCheckDate and mCheckRadius are both true;
     * mCheckRadius is recomputed on every location update.
     */
    private boolean mCheckDate, mCheckRadius, mGpsOn;

    private Button mBtnOpen;
    private ImageView mImgNotify;
    private ProgressBarMemster mPrgBar;

    private OnCapsuleOpen mOnOpen;
    /**
     * Starts true and is cleared in onCreateView for a stock item the user may not open;
     * initButton then shows the no-access state and stops there, including on later location
     * updates.
     */
    private boolean mItemAccess = true;

    /**
     * Loads the profile's small image rounded and makes a tap open that profile; the listener is
     * attached only when the image view was found.
     */
    private void loadProfile(ImageView imageView, final ProfileItem profile) {
        ServiceMethods.loadRoundedImage(getActivity(), imageView, profile.getImageUrlSmall(), false);
        if (imageView != null)
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceMethods.startActivityProfile(getActivity(), profile);
                }
            });
    }

    private void loadHint(ImageView imageView, final ImageItem img) {
        ServiceMethods.loadRoundedImage(getActivity(), imageView, img.getImageUrlSmall(), false);
        if (imageView != null)
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
    }

    @ColorInt
    private int getColor() {
        // Gives the time color for private capsules and the geo color otherwise; the button
        // background, button text and notify icon all use it.
        return ContextCompat.getColor(getActivity(), mPrivacy ? R.color.time : R.color.geo);
    }

    /**
     * Builds "author ▶ recipients", for example "Ann ▶ Bob, Cy", taking the recipient part from
     * getRecipients.
     */
    private void setAuthorAndRecipientsText(TextView txtView, String value, FeedItem mItem) {
        StringBuffer sb = new StringBuffer(value);
        sb.append(" ▶ ");
        sb.append(getRecipients(mItem));

        txtView.setText(sb.toString());
        txtView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
    }

    private void setCreateDateText(TextView txtView, String value) {
        txtView.setText(value);
    }

    /**
     * Joins only the recipients whose didOpenCapsule is true. For recipients Ann (opened), Bob
     * (not opened) and Cy (opened) the text is "Ann, Cy". With no recipients at all, the text view
     * is left untouched.
     */
    private void setUsersThatOpenedText(TextView txtView, FeedItem mItem) {

        if(mItem.getRecipients().size() == 0)
            return;

        StringBuffer sb = new StringBuffer();
        List<String> openedUsers = new ArrayList<>();

        int i = 0;
        for(i = 0; i < mItem.getRecipients().size(); i++) {
            if(mItem.getRecipients().get(i).didOpenCapsule()){
                openedUsers.add(mItem.getRecipients().get(i).getName());
            }
        }

        for(i = 0; i < openedUsers.size(); i++){
            sb.append(openedUsers.get(i));
            // Breaking at the last name keeps a trailing ", " out of the text.
            if(i == openedUsers.size() - 1)
                break;
            sb.append(", ");
        }

        txtView.setText(sb.toString());
        txtView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
    }

    /**
     * An empty recipient list reads as the "everybody" string; otherwise the names are joined by
     * ", " in list order.
     */
    private String getRecipients(FeedItem mItem) {
        if(mItem.getRecipients().size() == 0)
            return getString(R.string.everybody);

        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < mItem.getRecipients().size(); i++) {
            sb.append(mItem.getRecipients().get(i).getName());
            if(i == mItem.getRecipients().size() - 1)
                break;
            sb.append(", ");
        }

        return sb.toString();
    }

    /**
     * When notify is on, the icon gets a plain color background and the geo notify-on icon. When
     * it is off, it gets the inactive drawable and the time or geo notify icon, chosen by
     * mPrivacy.
     */
    private void setImageNotify () {
        int icon = R.drawable.ic_geo_notify_on;
        if(mNotify) {
            mImgNotify.setBackgroundColor(getColor());
        } else {
            mImgNotify.setBackground(ContextCompat.getDrawable(getActivity(), mPrivacy ?
                    R.drawable.btn_time_not_active : R.drawable.btn_blue_not_active));
            icon = mPrivacy ? R.drawable.ic_time_notify : R.drawable.ic_geo_notify;
        }
        mImgNotify.setImageResource(icon);
    }

    /**
     * Every call resets the button, because it also runs on location updates: the old listener is
     * removed, alpha is restored and the notify toggle is hidden before the checks below apply.
     */
    private void initButton() {

        int color = getColor();
        mBtnOpen.setOnClickListener(null);
        mBtnOpen.setAlpha(1);

        int resDate = R.drawable.btn_blue_not_active;
        String text = getString(R.string.map_open_capsule);

        mImgNotify.setVisibility(View.GONE);

        // Without access the button stays disabled at half alpha with the no-access text, and none
        // of the later styling is applied.
        if(!mItemAccess){
            mBtnOpen.setEnabled(false);
            mBtnOpen.setAlpha(0.5f);
            mBtnOpen.setText(R.string.capsule_no_access);
            setCancelable(true);
            return;
        }

        if(mPrivacy) {
            resDate = R.drawable.btn_time_not_active;
        }

        // Out of range dims the button and shows the "too far" text; the date and GPS checks below
        // can still replace that text.
        if (!mCheckRadius) {
            mBtnOpen.setAlpha(0.5f);
            text = getString(R.string.map_open_capsule_far);
        }

        // A capsule that is not yet active shows the date label followed by the activation
        // date-time, uses the inactive drawable, and reveals the notify toggle.
        if(!mCheckDate) {
            text = getString(R.string.map_open_capsule_date) + " " + mItem.getActivateDate().getDateTime();

            mBtnOpen.setTextColor(color);
            mBtnOpen.setBackground(ContextCompat.getDrawable(getActivity(), resDate));
            mImgNotify.setVisibility(View.VISIBLE);
            mImgNotify.setBackground(ContextCompat.getDrawable(getActivity(), resDate));
        } else {
            mBtnOpen.setBackgroundColor(color);
        }

        // The click handler is set only when the user is in range and the date has passed; in
        // every other case the button stays visible but does nothing on tap.
        if (mCheckRadius && mCheckDate) {
            mBtnOpen.setOnClickListener(new OpenClick());
        }

        // The GPS message replaces any text chosen above, but the styling and listener decided
        // above stay.
        if(!mGpsOn) text = getString(R.string.gps_location);

        mBtnOpen.setText(text);
        // Runs after the date branch, so its background and icon replace the ones that branch gave
        // mImgNotify.
        setImageNotify();
    }

    public void setOnCapsuleOpen(OnCapsuleOpen onOpen) {
        this.mOnOpen = onOpen;
    }

    /**
     * Stores the item and the flags that onCreateView and initButton read; it must be called
     * before the dialog's view is created.
     */
    public void init(FeedItem item,
                     boolean privacy, boolean pointSystem, boolean checkDate, boolean checkRadius,
                     boolean gpsOn, boolean notify) {
        mItem = item;
        mGpsOn = gpsOn;
        mNotify = notify;
        mPrivacy = privacy;
        mPointSystem = pointSystem;

        mCheckDate = checkDate;
        mCheckRadius = checkRadius;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_map_capsule, null);

        mBtnOpen = (Button) v.findViewById(R.id.btn_map_open);
        mImgNotify = (ImageView) v.findViewById(R.id.img_notify);
        mPrgBar = (ProgressBarMemster) v.findViewById(R.id.prg_bar);
        mImgNotify.setOnClickListener(new NotifyClick());

        loadProfile((ImageView) v.findViewById(R.id.img_friend_photo),
                mItem.getUserAuthor());

        loadHint((ImageView) v.findViewById(R.id.img_map_panel_hint_image),
                mItem.getHint().getImageItem());

        View loutColor = v.findViewById(R.id.lout_friend_color);
        TextView txtName = (TextView)v.findViewById(R.id.txt_friend_name);
        setAuthorAndRecipientsText(txtName, mItem.getUserAuthor().getFullName(), mItem);

        TextView txtCreateDate = (TextView)v.findViewById(R.id.map_dialog_create_date);
        setCreateDateText(txtCreateDate, mItem.getCreateDate());

        ImageButton imgShare = (ImageButton) v.findViewById(R.id.img_friend_button);
        imgShare.setImageResource(R.drawable.ic_share_capsule_72);

        imgShare.setOnClickListener(new AddNewClick());
        ServiceMethods.checkEmptyGeoPlace(mItem);

        TextView txtPlace = (TextView) v.findViewById(R.id.txt_map_place);
        txtPlace.setText(mItem.getGeoPlace());

        TextView txtAddress = (TextView) v.findViewById(R.id.txt_map_address);
        txtAddress.setText(mItem.getGeoAddress());

        ((ImageView) v.findViewById(R.id.img_cat_dmap_back))
                .setImageResource(R.drawable.category_circled);

        ImageView imgCatFront = (ImageView)v.findViewById(R.id.img_cat_dmap_front);

        // Converts 8 dp to pixels with rounding; for example, density 1.5 gives (int)(12 + 0.5) =
        // 12.
        float scale = getResources().getDisplayMetrics().density;
        int paddingCat = (int) (8 * scale + 0.5f);

        TextView catTxt = (TextView) v.findViewById(R.id.txt_cat_feed);
        ServiceMethods.resolveCategory(mItem, imgCatFront, catTxt);

        // The value defaults to the public coin count. Private capsules switch to the private
        // count, or 0 when the current user is the author. Point-system capsules then replace it
        // with the post's points and the points title.
        int value = getResources().getInteger(R.integer.coin_public);
        String title = getString(R.string.coins);
        TextView txtMapInfo = (TextView) v.findViewById(R.id.txt_map_info);

        if(mPrivacy) {
            mPrgBar.setColorBar(ContextCompat.getColor(getActivity(), R.color.time));
            ((ImageView) v.findViewById(R.id.img_map_pin))
                    .setImageResource(R.drawable.ic_map_pin_private_off);

            txtMapInfo.setText(R.string.map_info_open_private);
            value = getResources().getInteger(R.integer.coin_private);
            if(mItem.getUserAuthor().getUserID().equals(ApiClient.getInstance().getUserId()))
                value = 0;
        }

        // Runs after the privacy branch, so the hint text and point value take the place of the
        // private info text and coins.
        if(mPointSystem) {
            txtMapInfo.setText(mItem.getHint().getText());
            // Parses the post points as an int for display.
            value = Integer.parseInt(mItem.getPostPoint());
            title = getString(R.string.points);
        }

        // A stock item is blocked when it is the user's own public item, or when it is private and
        // the user is not a recipient; && binds tighter than ||, which gives that grouping.
        if (mItem.isStock()) {
            if (mItem.isSelf() && !mPrivacy || mPrivacy && !mItem.isCurrentUserIsRecipientOfThisItem()) {
                // Returns before initButton runs, so this branch alone sets up the disabled
                // button. mItemAccess = false keeps later initButton calls from onLocationChanged
                // in the no-access state.
                mItemAccess = false;

                v.findViewById(R.id.dialog_map_coins_lout).setVisibility(View.GONE);

                mBtnOpen.setEnabled(false);
                mBtnOpen.setAlpha(0.5f);
                mBtnOpen.setText(R.string.capsule_no_access);
                setCancelable(true);
                mPrgBar.setVisibility(View.GONE);

                mImgNotify.setVisibility(View.GONE);

                if (mItem.isOpenedByAnyBody()) {
                    v.findViewById(R.id.lout_map_opened).setVisibility(View.VISIBLE);
                    TextView txt = (TextView) v.findViewById(R.id.img_map_opened_name);
                    setUsersThatOpenedText(txt, mItem);
                    TextView txt2 = (TextView) v.findViewById(R.id.img_map_opened_text);
                    txt2.setText(R.string.feed_type_he_open_geo_public);

                    // Shrinks the category padding to 1 dp when the opened-by row is shown.
                    paddingCat = (int) (1 * scale + 0.5f);
                }

                catTxt.setPadding(0, 0, 0, paddingCat);
                return v;
            }

            // An accessible stock item gets access restored and the button re-enabled before the
            // normal setup continues.
            mItemAccess = true;
            mBtnOpen.setAlpha(1);
            mBtnOpen.setEnabled(true);
        }

        TextView txtCoins = (TextView) v.findViewById(R.id.txt_capsule_value);
        txtCoins.setText(value + " " + title);

        setCancelable(true);

        mPrgBar.setVisibility(View.GONE);

        // For an already-opened capsule, the coin label becomes "scored" and the add layout is
        // hidden. The opened-by row shows the opener's photo and names, and the background image
        // opens the content screen with the feed-content request code.
        if (mItem.isOpened()) {

            ((TextView) v.findViewById(R.id.txt_map_coin_info)).setText(R.string.map_scored);
            v.findViewById(R.id.lout_map_add).setVisibility(View.GONE);

            v.findViewById(R.id.lout_map_opened).setVisibility(View.VISIBLE);

            ImageView imv = (ImageView) v.findViewById(R.id.img_capsule_background);
            imv.setVisibility(View.VISIBLE);
            imv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(ServiceMethods.getIntentFeedContent(getActivity(), mItem), Constants.REQUEST_CODE_FEED_CONTENT);
                }
            });

            loadProfile((ImageView) v.findViewById(R.id.img_map_opened_photo), mItem.getUserOpened());

            TextView txt = (TextView) v.findViewById(R.id.img_map_opened_name);
            setUsersThatOpenedText(txt, mItem);

            TextView txt2 = (TextView) v.findViewById(R.id.img_map_opened_text);
            txt2.setText(R.string.feed_type_he_open_geo_public);
        }

        // Runs last, after every view it touches has been looked up.
        initButton();
        catTxt.setPadding(0, 0, 0, paddingCat);

        return v;
    }

    /**
     * Ignores updates while the dialog is hidden, when there is no fix, or when the item has no
     * coordinates. Otherwise it recomputes the radius check and restyles the button.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (!isVisible() || location == null) {
            return;
        }

        if(mItem == null || mItem.getLatLng() == null)
            return;

        try {
            Location capsule = new Location("DialogOpenCapsuleMap");
            capsule.setLatitude(mItem.getLatLng().latitude);
            capsule.setLongitude(mItem.getLatLng().longitude);

            // distanceTo returns meters, so 45.2 counts as in range while 60.0 does not.
            float dis = location.distanceTo(capsule);
            mCheckRadius = dis < 60;

            initButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each dismissal reports the item with false to the listener, whether or not the open click
     * already reported true.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mOnOpen != null) {
            mOnOpen.onOpen(mItem, false);
        }
    }

    /**
     * Flips the reminder flag, shows a toast only when it turns on, and redraws the icon. It then
     * posts POST_ID and ACTIVE as "Y" or "N" to the geo.reminder endpoint of the user session.
     */
    private class NotifyClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            ServiceMethods.pressVibration(getActivity());
            mNotify = !mNotify;

            if(mNotify)
                Toast.makeText(getActivity(), getString(R.string.map_open_capsule_notify),
                        Toast.LENGTH_SHORT).show();

            ApiClient apiClient = ApiClient.getInstance();
            String active = mNotify ? "Y" : "N";
            setImageNotify();
            apiClient.apiSend(apiClient.getUrlWithUserSession(getActivity(), "post/geo.reminder/"),
                    new ApiClient.MapJSON()
                            .putMapJSON("POST_ID", mItem.getPostId())
                            .putMapJSON("ACTIVE", active), null);
        }
    }

    /**
     * Shares the item's short link as plain text through a system chooser, with the app name in
     * the subject.
     */
    private class AddNewClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mItem.getShortLink());
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hello from " +
                    getActivity().getString(R.string.app_name) + "!");

            getActivity().startActivity(Intent.createChooser(sharingIntent,
                    getActivity().getString(R.string.menu_share)));
        }
    }

    /**
     * Makes the dialog non-cancelable and swaps the button for the progress bar before asking the
     * listener to open the capsule; nothing here restores the button afterward.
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
     * decision is true when the user pressed open and false when the dialog was dismissed.
     */
    public interface OnCapsuleOpen{
        void onOpen(FeedItem item, boolean decision);
    }

}
