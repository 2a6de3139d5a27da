/*
 * Bottom dialog that shows one feed capsule on the map and lets the user open it, share it or
 * toggle a reminder. The caller must call init with the item and its flags before the view is
 * created, because onCreateView reads mItem directly. onCreateView fills in the author,
 * recipients, place, category and value. It then either locks the dialog for stock items the user
 * may not access, or builds the open button through initButton. Location updates recompute the
 * radius flag and rebuild the button. Tapping an enabled button reports through OnCapsuleOpen with
 * opened true, and every dismissal reports with opened false.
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

public class ContentOpenCapsuleMap extends DialogBottom implements LocationListener {

	/**
	 * opened is true when the open button is tapped and false whenever the dialog is dismissed.
	 */
	public interface OnCapsuleOpen {
		void onOpen(FeedItem item, boolean opened);
	}

    private FeedItem mItem;
	private boolean mPrivacy;
	private boolean mPointSystem;
	/**
	 * mCheckDate and mCheckRadius must both be true before the open button gets a click listener.
	 */
	private boolean mCheckDate;
	private boolean mCheckRadius;
	private boolean mGpsOn;
	private boolean mNotify;

	private Button mBtnOpen;
	private ProgressBarMemster mPrgBar;
	private ImageView mImgNotify;

	private OnCapsuleOpen mOnOpen;

	/**
	 * Loads the small rounded photo, and a tap on the photo opens the profile. The null check
	 * guards only the listener; the load call receives the view as it is.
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

	private void loadHint(ImageView imageView, ImageItem img) {
		ServiceMethods.loadRoundedImage(getActivity(), imageView, img.getImageUrlSmall(), false);
		if (imageView != null) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	/**
	 * The time color is used for private capsules and the geo color otherwise. It tints the button
	 * and the notify icon.
	 */
	@ColorInt
	private int getColor() {
		return ContextCompat.getColor(getActivity(), mPrivacy ? R.color.time : R.color.geo);
	}

	/**
	 * Produces "author ▶ recipients". For example, author A with recipients B and C gives "A ▶ B,
	 * C", and no recipients gives the everybody string.
	 */
	private void setAuthorAndRecipientsText(TextView view, String txt, FeedItem item) {
		final StringBuffer sb = new StringBuffer(txt);
		sb.append(" \u25b6 ");
		sb.append( getRecipients( item ));
		view.setText(sb.toString());
		view.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
	}

	private void setCreateDateText(TextView view, String txt) {
		view.setText(txt);
	}

	/**
	 * Lists only the recipients whose didOpenCapsule is true. An empty recipient list leaves the
	 * view untouched, while recipients with no opener set an empty string.
	 */
	private void setUsersThatOpenedText( TextView view, FeedItem mItem ) {
		if ( mItem.getRecipients().size() != 0) {
			final StringBuffer sb = new StringBuffer();
			List<String> openedUsers = new ArrayList<>();
			for( int i = 0; i < mItem.getRecipients().size(); i++ ){
				if( mItem.getRecipients().get(i).didOpenCapsule() ){
					openedUsers.add(mItem.getRecipients().get(i).getName());
				}
			}
			for (int i = 0; i < openedUsers.size(); i++) {
				sb.append(openedUsers.get(i));
				// Breaking before the separator keeps a trailing comma off, so [X, Y] gives "X,
				// Y".
				if (i == openedUsers.size() - 1) {
					break;
				}
				sb.append(", ");
			}
			view.setText(sb.toString());
			view.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
		}
	}

	/**
	 * An empty recipient list means the capsule is for everyone, so the localized everybody string
	 * is returned instead of names.
	 */
	private String getRecipients( FeedItem item ) {
		if (item.getRecipients().size() != 0) {
			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < item.getRecipients().size(); i++) {
				sb.append(item.getRecipients().get(i).getName());
				if (i == item.getRecipients().size() - 1) {
					break;
				}
				sb.append(", ");
			}
			return sb.toString();
		}else {
			return getString(R.string.everybody);
		}
	}

	/**
	 * When on, the icon gets the solid capsule color and the on icon. When off, it gets an
	 * inactive drawable and an icon, each chosen by privacy.
	 */
	private void setImageNotify() {
		int icon;
		if (mNotify) {
			mImgNotify.setBackgroundColor(getColor());
			icon = R.drawable.ic_geo_notify_on;
		} else {
			mImgNotify.setBackground(ContextCompat.getDrawable(getActivity(), mPrivacy ? R.drawable.btn_time_not_active : R.drawable.btn_blue_not_active));
			icon = mPrivacy ? R.drawable.ic_time_notify : R.drawable.ic_geo_notify;
		}
		mImgNotify.setImageResource(icon);
	}

	/**
	 * Starts true. onCreateView sets it false for stock items the user cannot access, and
	 * initButton then shows the no-access state.
	 */
	private boolean mItemAccess = true;

	/**
	 * Rebuilds the button from the current flags. It resets the listener, alpha and notify
	 * visibility first, so repeated calls from location updates start clean. Later checks
	 * overwrite earlier text: GPS off beats the date text, which beats the far text. For example,
	 * out of range and before the date shows the date text at half alpha.
	 */
	private void initButton() {
		final int color = getColor();
		// Clearing the old listener means that moving out of range disables opening again.
		mBtnOpen.setOnClickListener( null );
		mBtnOpen.setAlpha( 1f);
		int drawableDate = R.drawable.btn_blue_not_active;
		String text = getString(R.string.map_open_capsule);
		mImgNotify.setVisibility(View.GONE);
		if ( !mItemAccess ) {
			mBtnOpen.setEnabled(false);
			mBtnOpen.setAlpha( 0.5f );
			mBtnOpen.setText( R.string.capsule_no_access );
			setCancelable(true);
		} else {
			if ( mPrivacy ) {
				drawableDate = R.drawable.btn_time_not_active;
			}

			if ( !mCheckRadius ) {
				mBtnOpen.setAlpha(0.5f);
				text = getString(R.string.map_open_capsule_far);
			}

			// Before the activation date, the button shows the date, uses an inactive background
			// and reveals the notify icon.
			if ( mCheckDate ){
				mBtnOpen.setBackgroundColor( color );
			} else {
				text = getString(R.string.map_open_capsule_date) + ' ' + mItem.getActivateDate().getDateTime();
				mBtnOpen.setTextColor( color );
				mBtnOpen.setBackground( ContextCompat.getDrawable(getActivity(), drawableDate));
				mImgNotify.setVisibility(View.VISIBLE);
				mImgNotify.setBackground( ContextCompat.getDrawable(getActivity(), drawableDate));
			}

			if ( mCheckRadius && mCheckDate ) {
				mBtnOpen.setOnClickListener( new OpenClick() );
			}

			// Only the text changes here. With GPS off, a button whose checks pass still keeps its
			// listener.
			if( ! mGpsOn ){
				text = getString( R.string.gps_location );
			}
			mBtnOpen.setText( text );
			setImageNotify();
		}
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public ContentOpenCapsuleMap() {

	}

	public void setOnCapsuleOpen(final OnCapsuleOpen onOpen) {
		mOnOpen = onOpen;
	}

	/**
	 * Stores the item and flags only and touches no views. It must be called before onCreateView.
	 */
	public void init(final FeedItem item,
					 final boolean privacy,
					 final boolean pointSystem,
					 final boolean checkDate,
					 final boolean checkRadius,
					 final boolean gpsOn,
					 final boolean notify ) {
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

		final View view = inflater.inflate(R.layout.dialog_map_capsule, null, false);
		mBtnOpen = (Button) view.findViewById(R.id.btn_map_open);
		mImgNotify = (ImageView) view.findViewById(R.id.img_notify);
		mPrgBar = (ProgressBarMemster) view.findViewById( R.id.prg_bar);

		mImgNotify.setOnClickListener(new NotifyClick());

		loadProfile((ImageView) view.findViewById(R.id.img_friend_photo), mItem.getUserAuthor());
		loadHint((ImageView) view.findViewById(R.id.img_map_panel_hint_image), mItem.getHint().getImageItem());
		view.findViewById(R.id.lout_friend_color);

		setAuthorAndRecipientsText((TextView) view.findViewById(R.id.txt_friend_name), mItem.getUserAuthor().getFullName(), mItem);
		setCreateDateText((TextView) view.findViewById(R.id.map_dialog_create_date), mItem.getCreateDate());

		final ImageButton shareButton = (ImageButton) view.findViewById(R.id.img_friend_button);
		shareButton.setImageResource(R.drawable.ic_share_capsule_72);
		shareButton.setOnClickListener(new AddNewClick());

		ServiceMethods.checkEmptyGeoPlace(mItem);
		((TextView) view.findViewById(R.id.txt_map_place)).setText(mItem.getGeoPlace());
		((TextView) view.findViewById(R.id.txt_map_address)).setText(mItem.getGeoAddress());

		((ImageView) view.findViewById(R.id.img_cat_dmap_back)).setImageResource(R.drawable.category_circled);
		ImageView catFront = (ImageView) view.findViewById(R.id.img_cat_dmap_front);

		// Converts 8 dp to pixels, rounding by adding 0.5. At density 2.0 this gives (int) 16.5 =
		// 16, and at 1.5 it gives 12.
		final float scale = getResources().getDisplayMetrics().density;
		int dpAsPixels = (int) (8 * scale + 0.5f);
		TextView catTxt = (TextView) view.findViewById( R.id.txt_cat_feed );

		ServiceMethods.resolveCategory( mItem, catFront, catTxt );

		// The value starts at the public coin count. Private capsules use the private count, and
		// the author sees 0. With the point system, the item's post points and the points label
		// replace both.
		int capsuleValue = getResources().getInteger(R.integer.coin_public);
		String stringCoinName = getString( R.string.coins );
		final TextView txtMapInfo = (TextView) view.findViewById(R.id.txt_map_info);
		if( mPrivacy ){
			mPrgBar.setColorBar( ContextCompat.getColor( getActivity(), R.color.time ));
			((ImageView) view.findViewById(R.id.img_map_pin)).setImageResource( R.drawable.ic_map_pin_private_off ) ;
			txtMapInfo.setText(R.string.map_info_open_private);

			capsuleValue = getResources().getInteger(R.integer.coin_private);
			if( mItem.getUserAuthor().getUserID().equals(
					ApiClient.getInstance().getUserId() )){
				capsuleValue = 0;
			}
		}

        if ( mPointSystem ){
            // parseInt throws NumberFormatException if the post point string is not an integer,
            // which aborts view creation.
            capsuleValue = Integer.parseInt( mItem.getPostPoint() );
			stringCoinName = getString( R.string.points );
			txtMapInfo.setText( mItem.getHint().getText() );
        }

		// A stock item is inaccessible when isSelf is true on a public capsule, or when the user
		// is not a recipient of a private one. In that case the view returns early without
		// initButton, so the open button never gets a listener.
		if ( mItem.isStock() && ( ( mItem.isSelf() && !mPrivacy ) || ( mPrivacy && !mItem.isCurrentUserIsRecipientOfThisItem() ) ) ) {

		    mItemAccess = false;

			view.findViewById(R.id.dialog_map_coins_lout).setVisibility(View.GONE);

			mBtnOpen.setEnabled(false);
			mBtnOpen.setAlpha(0.5f);
			mBtnOpen.setText( R.string.capsule_no_access );
			setCancelable(true);
			mPrgBar.setVisibility( View.GONE );
			mImgNotify.setVisibility( View.GONE );
			if ( mItem.isOpenedByAnyBody() ) {
				view.findViewById(R.id.lout_map_opened).setVisibility(View.VISIBLE);
				setUsersThatOpenedText((TextView) view.findViewById(R.id.img_map_opened_name), mItem);
				((TextView) view.findViewById(R.id.img_map_opened_text)).setText( R.string.feed_type_he_open_geo_public );
				// When the opened-by panel is shown, the category padding shrinks from 8 dp to 1
				// dp.
				final float dp = 1;
				dpAsPixels = (int) (dp * scale + 0.5f);
			}
            catTxt.setPadding( 0, 0, 0, dpAsPixels );
			return view;
		} else if ( mItem.isStock() ) {
			mItemAccess = true;
            mBtnOpen.setAlpha(1f);
			mBtnOpen.setEnabled(true);
		}

		((TextView) view.findViewById(R.id.txt_capsule_value)).setText( capsuleValue + " " + stringCoinName );
		setCancelable(true);
		mPrgBar.setVisibility( View.GONE );
		// An already opened capsule shows the scored text and the opener's panel, and its
		// background image opens the feed content for a result.
		if ( mItem.isOpened() ) {
			((TextView) view.findViewById(R.id.txt_map_coin_info)).setText(R.string.map_scored);
			view.findViewById(R.id.lout_map_add).setVisibility(View.GONE);
			view.findViewById(R.id.lout_map_opened).setVisibility(View.VISIBLE);

			ImageView imv = (ImageView) view.findViewById(R.id.img_capsule_background);
			imv.setVisibility(View.VISIBLE);
			imv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivityForResult(ServiceMethods.getIntentFeedContent(getActivity(), mItem), Constants.REQUEST_CODE_FEED_CONTENT);
				}
			});

			loadProfile((ImageView) view.findViewById(R.id.img_map_opened_photo), mItem.getUserOpened());
			setUsersThatOpenedText((TextView) view.findViewById(R.id.img_map_opened_name), mItem);
			((TextView) view.findViewById(R.id.img_map_opened_text)).setText(R.string.feed_type_he_open_geo_public);
		}
		// Called last, so that mItemAccess and every flag already hold their final values.
		initButton( );

        catTxt.setPadding( 0, 0, 0, dpAsPixels );

		return view;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Ignored unless the dialog is visible and the item has coordinates. distanceTo returns
		// meters, so a distance of 59.9 counts as in range and 60 does not. Any exception is
		// printed and the button stays unchanged.
		if (isVisible() && location != null && mItem != null && mItem.getLatLng() != null) {
			try {
				Location loc = new Location("DialogOpenCapsuleMap");
				loc.setLatitude(mItem.getLatLng().latitude);
				loc.setLongitude(mItem.getLatLng().longitude);
				float distance = location.distanceTo(loc);
				mCheckRadius = distance < 60 ;
				initButton( );
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This also fires after an open tap, so listeners receive opened false after having
		// received true.
		super.onDismiss(dialog);
		if (mOnOpen != null) {
			mOnOpen.onOpen(mItem, false);
		}
	}

	/**
	 * Shares the item's short link as plain text through the system chooser.
	 */
	private class AddNewClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, mItem.getShortLink());
			intent.putExtra(Intent.EXTRA_SUBJECT, "Hello from " + getActivity().getString(R.string.app_name) + "!");
			getActivity().startActivity(Intent.createChooser(intent, getActivity().getString(R.string.menu_share)));
		}
	}

	/**
	 * Flips the reminder locally, vibrates, and shows a toast only when turning it on. It redraws
	 * the icon before posting POST_ID and ACTIVE Y or N to the reminder endpoint.
	 */
	private class NotifyClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			ServiceMethods.pressVibration( getActivity() );
			mNotify = !mNotify;
			if (mNotify) {
				Toast.makeText(getActivity(), getString(R.string.map_open_capsule_notify), Toast.LENGTH_SHORT).show();
			}
			final ApiClient apiClient = ApiClient.getInstance();
			final String reminder = mNotify ? "Y" : "N";
			setImageNotify();
			apiClient.apiSend(apiClient.getUrlWithUserSession(getActivity(), "post/geo.reminder/"),
					new ApiClient.MapJSON( ).putMapJSON("POST_ID", mItem.getPostId()).putMapJSON("ACTIVE", reminder), null);
		}
	}

	/**
	 * Blocks cancelling and swaps the button for the progress bar. The opening itself is left
	 * entirely to the OnCapsuleOpen callback.
	 */
	private class OpenClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			setCancelable(false);
			mPrgBar.setVisibility(View.VISIBLE);
			mBtnOpen.setVisibility( View.GONE );
			if ( mOnOpen != null ) {
				mOnOpen.onOpen( mItem, true );
			}
		}
	}
}
