/*
 * Builds the body of a map capsule's sliding panel: the hint, category, place and address, the
 * reward value, a share button, a directions button and a reminder switch. The caller must call
 * init before the view is created, because onCreateView reads mItem, and the directions button
 * later reads mLatLng. onCreateView fills the views from the item and the flags. It then either
 * stops early when the item is locked to this user, or goes on to show the reward and the opened
 * state, and ends by calling initButton. Toggling the reminder switch flips mNotify, syncs the
 * switch with it and posts the new state to the geo reminder endpoint.
 */
package com.ixvivex.ui;

import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.Hint;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.List;

public class MapPanelContentFragment extends Fragment implements LocationSource.OnLocationChangedListener {
    private FeedItem mItem;
    private boolean mGpsOn;
    private boolean mNotify;
    private boolean mPrivacy;
    private Marker mMarker;
    private boolean mPointSystem;
    private boolean mCheckDate;
    private boolean mCheckRadius;
    /**
     * The user's position as passed to init; the directions button uses it as the start point of
     * the route.
     */
    private LatLng mLatLng;
    private ProgressBarMemster mPrgBar;
    private LinearLayout mNotifyLout;
    private Button mBtnOpen;
    private Switch mSwitchNotify;
    /**
     * Becomes false in onCreateView when a stock item is not accessible to the current user; it is
     * set back to true when access is granted.
     */
    private boolean mItemAccess = true;
    private RelativeLayout mHintContainer;
    private TextView mHintDescription;
    private ImageView mHintImage;
    private LinearLayout mCategoryContainer;
    private ImageButton mBtnDestination;

    /**
     * Shares the item's short link as plain text through the system chooser, with a subject built
     * from the app name.
     */
    private class AddNewClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, mItem.getShortLink());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hello from " + getActivity().getString(R.string.app_name) + "!");
            getActivity().startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.menu_share)));
        }
    }

    /**
     * Starts loading the small avatar into the view as a rounded image, and makes a tap open that
     * profile; the listener is attached only when the view exists.
     */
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

    /**
     * The description and image views are made visible when either the image URL or the text is
     * non-empty; when both are empty they keep their layout visibility. The text is always
     * assigned, so mHintDescription must exist in the layout.
     */
    private void loadHint (final Hint hint) {
        if (!hint.getImageItem().getImageUrl().equals("") || !hint.getText().equals("")) {
            mHintDescription.setVisibility(View.VISIBLE);
            mHintImage.setVisibility(View.VISIBLE);
        }
        if (!hint.getImageItem().getImageUrl().equals("")) {
            ServiceMethods.loadDarkImage(getActivity(), mHintImage, hint.getImageItem().getImageUrl(), null, true, true);
        }
        // The tap opens the media viewer with a one-element list that starts at index 0, so only
        // the hint image is shown.
        if (mHintImage != null && !hint.getImageItem().getImageUrl().equals("")) {
            mHintImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<ImageItem> items = new ArrayList<>();
                    items.add(hint.getImageItem());
                    ServiceMethods.startActivityMedia(getActivity(), items, 0, true, null);
                }
            });
        }
        mHintDescription.setText(hint.getText());
    }

    /**
     * Lists, comma-separated, the names of recipients whose didOpenCapsule is true. For recipients
     * Ann (opened), Bob (not) and Cid (opened) the text is "Ann, Cid". With no recipients the view
     * is left untouched; with recipients but no openers the text becomes empty.
     */
    private void setUsersThatOpenedText (TextView view, FeedItem mItem) {
        if (!(mItem.getRecipients().size() == 0)) {
            final StringBuilder sb = new StringBuilder();
            List<String> openedUsers = new ArrayList<>();
            int i = 0;
            for (i = 0; i < mItem.getRecipients().size(); i++) {
                if (mItem.getRecipients().get(i).didOpenCapsule()) {
                    openedUsers.add(mItem.getRecipients().get(i).getName());
                }
            }
            for (i = 0; i < openedUsers.size(); i++) {
                sb.append(openedUsers.get(i));
                // The break after the last name keeps the separator from trailing the list.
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
     * Keeps the switch in step with mNotify; it is called after every change of that flag.
     */
    private void setImageNotify() {
        mSwitchNotify.setChecked(mNotify);
    }

    /**
     * The reminder row is shown only when mCheckDate is false, that is, while the activation date
     * has not been reached.
     */
    private void initButton() {
        mNotifyLout.setVisibility(View.GONE);

        if (!mCheckDate) {
            mNotifyLout.setVisibility(View.VISIBLE);
        }
        setImageNotify();
    }

    private ImageView mImgNotify;

    /**
     * Only stores the state; it must run before the fragment's view is created.
     */
    public void init(final FeedItem item, final boolean privacy, final boolean pointSystem, final boolean checkDate, final boolean checkRadius, final boolean gpsOn, final boolean notify, LatLng latLng, final Marker marker) {
        mItem = item;
        mGpsOn = gpsOn;
        mNotify = notify;
        mPrivacy = privacy;
        mPointSystem = pointSystem;
        mCheckDate = checkDate;
        mCheckRadius = checkRadius;
        mLatLng = latLng;
        mMarker = marker;
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sliding_up_panel_content, null);
        mHintContainer = view.findViewById(R.id.map_panel_hint_container);
        mHintDescription = view.findViewById(R.id.txt_map_panel_hint_description);
        mHintImage = view.findViewById(R.id.img_map_panel_hint_image);
        // Runs before any null check of mItem, so init must already have supplied the item.
        loadHint(mItem.getHint());


        mCategoryContainer = view.findViewById(R.id.map_panel_category_container);

        // The author's avatar is loaded only when the author has a non-empty user ID.
        if (!mItem.getUserAuthor().getUserID().equals("")) {
            loadProfile((ImageView) view.findViewById(R.id.img_friend_photo), mItem.getUserAuthor());
        }
        View vLoutColor = view.findViewById(R.id.lout_friend_color);
        mSwitchNotify = view.findViewById(R.id.btn_map_panel_notify);
        mSwitchNotify.setOnClickListener(new NotifyClick());
        mNotifyLout = view.findViewById(R.id.dialog_map_notify_lout);
        mBtnDestination = view.findViewById(R.id.btn_map_panel_destination);
        // Opens a maps directions URI from the stored user position (mLatLng) to the item's
        // coordinates, handled by whatever app answers ACTION_VIEW.
        mBtnDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr="+mLatLng.latitude+","+mLatLng.longitude+"&daddr="+mItem.getLatLng().latitude+","+mItem.getLatLng().longitude));
                startActivity(intent);
            }
        });

        ImageView catFront = view.findViewById(R.id.img_map_panel_category_icon);
        TextView catTxt = view.findViewById(R.id.txt_map_panel_category_name);

        ServiceMethods.resolveCategory(mItem, catFront, catTxt);

        ImageButton btnFriendAddNew = (ImageButton) view.findViewById(R.id.img_friend_button);
        btnFriendAddNew.setOnClickListener(new AddNewClick());

        if (mItem != null) {
            // Called before the place and address are read, so that those fields are prepared
            // first.
            ServiceMethods.checkEmptyGeoPlace(mItem);
        }
        TextView place = (TextView) view.findViewById(R.id.txt_map_place);
        place.setText(mItem.getGeoPlace());
        TextView address = (TextView) view.findViewById(R.id.txt_map_address);
        address.setText(mItem.getGeoAddress());

        // The shown value is chosen in order. The public coin value is the start. Privacy switches
        // it to the private coin value, or to 0 when the current user is the author. The point
        // system then overrides both with the item's post point and shows "points" instead of
        // "coins". Integer.parseInt throws NumberFormatException when the post point is not a
        // decimal integer.
        int coin = getResources().getInteger(R.integer.coin_public);
        String capsuleValueType = getString(R.string.coins);

        if (mPrivacy) {
            coin = getResources().getInteger(R.integer.coin_private);
            if (mItem.getUserAuthor().getUserID().equals(ApiClient.getInstance().getUserId())) {
                coin = 0;
            }
        }
        if (mPointSystem) {
            coin = Integer.parseInt(mItem.getPostPoint());
            capsuleValueType = getString(R.string.points);
        }

        if (mItem.isStock()) {
            // Because && binds tighter than ||, access is denied when the item is the user's own
            // public item, or when it is private and the user is not a recipient.
            if (mItem.isSelf() && !mPrivacy || mPrivacy && !mItem.isCurrentUserIsRecipientOfThisItem()) {
                mItemAccess = false;
                (view.findViewById(R.id.dialog_map_coins_lout)).setVisibility(View.GONE);
                mNotifyLout.setVisibility(View.GONE);
                if (mItem.isOpenedByAnyBody()) {
                    view.findViewById(R.id.lout_map_opened).setVisibility(View.VISIBLE);
                    setUsersThatOpenedText((TextView) view.findViewById(R.id.img_map_opened_name), mItem);
                    ((TextView) view.findViewById(R.id.img_map_opened_text)).setText(R.string.feed_type_he_open_geo_public);
                }
                // The early return skips the value labels and initButton, so the reminder row
                // stays hidden for a locked item.
                return view;
            }
            mItemAccess = true;
        }

        TextView txtCapsuleType = view.findViewById(R.id.txt_capsule_value_type);
        txtCapsuleType.setText(" " + capsuleValueType);
        TextView txtCapsulePoints = view.findViewById(R.id.txt_capsule_value);
        txtCapsulePoints.setText(String.valueOf(coin));

        // For an opened item, the add section is swapped for the opened section, and the capsule
        // background becomes a button that opens the feed content for a result.
        if (mItem.isOpened()) {
            TextView txtCoinInfo = view.findViewById(R.id.txt_map_coin_info);
            txtCoinInfo.setText(R.string.map_scored);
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
        // Acts only while the fragment is visible and both the new fix and the item's coordinates
        // exist.
        if (isVisible() && location != null && mItem != null && mItem.getLatLng() != null) {
            Location loc = new Location("DialogOpenCapsuleMap");
            {
                loc.setLatitude(mItem.getLatLng().latitude);
                loc.setLongitude(mItem.getLatLng().longitude);
            }
        }
    }

    /**
     * Toggles the reminder. It vibrates, flips mNotify, shows a toast only when the reminder is
     * switched on, and sends ACTIVE "Y" or "N" with the post ID to the reminder endpoint. No
     * response callback is passed.
     */
    private class NotifyClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ServiceMethods.pressVibration(getActivity());
            mNotify = !mNotify;

            if(mNotify)
                Toast.makeText(getActivity(), getString(R.string.map_open_capsule_notify), Toast.LENGTH_SHORT).show();
            ApiClient api = ApiClient.getInstance();
            String active = "N";
            if (mNotify) {
                active = "Y";
            }

            // The switch is synced before the request is sent, so the UI shows the new state even
            // if the request later fails.
            setImageNotify();

            api.apiSend(api.getUrlWithUserSession(getActivity(), "post/geo.reminder/"), new ApiClient.MapJSON().
                    putMapJSON("POST_ID", mItem.getPostId()).
                    putMapJSON("ACTIVE", active), null);
        }
    }

}
