/*
 * Static helpers shared across screens, grouped by job. They load images through Picasso, with
 * optional fit, circle crop, blur and darkening. They hide the keyboard, vibrate, cancel
 * notifications and swap fragments. They build bold, clickable name spans for feed text and fill
 * popup menus for feeds and photo sources. They also create Intents that open the media, capsule,
 * profile and friends screens with named extras. The class holds no state beyond one constant, and
 * helpers that must tell the viewer's own content apart read the current user id from the
 * ApiClient singleton.
 */
package com.ixvivex.Other;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Capsule.ActivityCapsule;
import com.ixvivex.Dialog.DialogCalendar;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Memster.FragmentRequestMedia;
import com.ixvivex.OtherActivity.ActivityFeedContent;
import com.ixvivex.OtherActivity.ActivityMedia;
import com.ixvivex.OtherActivity.ActivityRequestMedia;
import com.ixvivex.Profile.ActivityFriends;
import com.ixvivex.Profile.ActivityProfileFriend;
import com.ixvivex.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.ColorFilterTransformation;
import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public abstract class ServiceMethods {

	/**
	 * Sentinel for changeFragment: if either animation id equals it, no custom animations are set
	 * on the transaction.
	 */
	private static final int NO_ANIM = -1;

	/**
	 * Delegates to the five-argument version with a null Callback.
	 */
	public static void loadImage(final Context mActivity, final ImageView destImg, final String url, boolean isImageMatrixFit) {
		loadImage(mActivity, destImg, url, null, isImageMatrixFit);
	}

	/**
	 * Delegates with a null Callback; the filter flag is passed through unchanged.
	 */
	public static void loadBackgroundImage(final Context mActivity, final ImageView destImg, final String url, boolean isImageMatrixFit, boolean hasBackgroundFilter) {
		loadBackgroundImage(mActivity, destImg, url, null, isImageMatrixFit, hasBackgroundFilter);
	}

	public static void loadRoundedImage(final Context mActivity, final ImageView destImg, final String url, boolean isImageMatrixFit) {
		loadRoundedImage(mActivity, destImg, url, null, isImageMatrixFit);
	}

	public static void loadProfileImage(final Context mActivity, final ImageView destImg, final String url, boolean isImageMatrixFit) {
		loadProfileImage(mActivity, destImg, url, null, isImageMatrixFit);
	}

	/**
	 * Loads url cropped to a circle. When isImageMatrixFit is set, the request also scales to the
	 * view's size and centre-crops. Any exception while building or starting the request is
	 * printed and not rethrown.
	 */
	public static void loadRoundedImage(final Context mActivity, final ImageView destImg, final String url, final Callback callback, boolean isImageMatrixFit) {
		try {
			RequestCreator rc = Picasso.with(mActivity).load(url).transform(new CropCircleTransformation());

			if (isImageMatrixFit) {
				rc = rc.fit().centerCrop();
			}

			// With a null destImg the request is built but never started, so nothing is loaded.
			if (destImg != null) {
				// The null check picks the into() overload without a callback.
				if (callback == null) {
					rc.into(destImg);
				} else {
					rc.into(destImg, callback);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * Darkens the image with a colour filter of black_alpha_10. The fit and crop flags are applied
     * independently of each other, and any exception is printed and swallowed.
     */
    public static void loadDarkImage(final Context mActivity, final ImageView destImg, final String url, final Callback callback, boolean fit,boolean crop) {
        try {
            RequestCreator rc = (Picasso.with(mActivity).load(url)).transform(new ColorFilterTransformation(ContextCompat.getColor(mActivity, R.color.black_alpha_10)));
            if(fit){
                rc= rc.fit();
            }
            if(crop){
                rc= rc.centerCrop();
            }
            rc.into(destImg, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Plain load with no transformation; the same steps as loadImage.
	 */
	public static void loadProfileImage(final Context mActivity, final ImageView destImg, final String url, final Callback callback,  boolean isImageMatrixFit) {
		try {
			RequestCreator rc = Picasso.with(mActivity).load(url);

			if (isImageMatrixFit) {
				rc = rc.fit().centerCrop();
			}

			rc.into(destImg, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadImage(final Context mActivity, final ImageView destImg, final String url, final Callback callback, boolean isImageMatrixFit) {
		try {
			RequestCreator rc = Picasso.with(mActivity).load(url);

			if (isImageMatrixFit) {
				rc = rc.fit().centerCrop();
			}

			rc.into(destImg, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * hasBackgroundFilter forces fit().centerCrop() even when isImageMatrixFit is false. It then
	 * blurs with radius 15 and sampling 15, and darkens with the black_alpha_10 colour filter.
	 */
	public static void loadBackgroundImage(final Context mActivity, final ImageView destImg, final String url, final Callback callback, boolean isImageMatrixFit, boolean hasBackgroundFilter) {
		try {
			RequestCreator rc = Picasso.with(mActivity).load(url);

			if (isImageMatrixFit) {
				rc = rc.fit().centerCrop();
			}
			if (hasBackgroundFilter) {
				rc = rc.fit().centerCrop().transform(new BlurTransformation(mActivity, 15, 15)).transform(new ColorFilterTransformation(ContextCompat.getColor(mActivity, R.color.black_alpha_10)));
			}
			rc.into(destImg, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Получить фото из галереии, камеры в массив 
	 * @param imageUri - строка пути к фото
	 * @return byte[]
	 */
	public static byte[] getByteArray(String imageUri){

		File f = new File(Uri.parse(imageUri).getPath());
		// The array is sized from the file length; a file that does not exist reports length 0,
		// giving an empty array.
		int size = (int) f.length();
		byte[] bytes = new byte[size];
		try (FileInputStream fis = new FileInputStream(f)) {
			// A single read call fills the array; if opening or reading throws, the exception is
			// printed and the array is returned as it stands.
			fis.read(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bytes;
	}

	public static void hideKeyboard(Activity activity, View currentFocus) {
		// A null view means nothing holds input focus, so there is no window token to hide the
		// keyboard from.
		if (currentFocus != null) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	public static void hideKeyboard(Activity activity) {
		// Uses whichever view currently has focus in the activity, which may be null.
		hideKeyboard(activity, activity.getCurrentFocus());
	}

	/**
	 * Vibrates for 1 ms as touch feedback; any exception, such as a missing vibrator service, is
	 * silently ignored.
	 */
	public static void pressVibration(Context activity) {
		try {
			((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1);
		} catch (Exception e) {}
	}

	/**
	 * Replaces whatever fragment occupies containerId. Both animation ids must be given for either
	 * to apply. commit() schedules the change rather than running it at once.
	 */
	public static void changeFragment(Activity context, int containerId, Fragment fragment, int enterAnim, int exitAnim) {
		FragmentTransaction tr = context.getFragmentManager().beginTransaction();

		if (enterAnim != NO_ANIM && exitAnim != NO_ANIM) {
			tr.setCustomAnimations(enterAnim, exitAnim);
		}

		tr.replace(containerId, fragment);
		tr.commit();
	}

	public static void changeFragment(Activity context, int containerId, Fragment fragment) {
		changeFragment(context, containerId, fragment, NO_ANIM, NO_ANIM);
	}

	public static void setProfileClick(final Context context, final ProfileItem profile) {
		profile.setOnItemClickListener(new ImageItem.OnItemClickListener() {
			@Override
			public void onItemClick(ImageItem item) {
				// The cast assumes the listener only fires for the ProfileItem it was set on.
				startActivityProfile(context, (ProfileItem) item);
			}
		});
	}

	/**
	 * Makes the whole text bold and, when onClick is given, clickable across the same range. Null
	 * text becomes an empty string, so both spans cover 0..0.
	 */
	public static SpannableString getBoldText(CharSequence text, final View.OnClickListener onClick) {
		if (text == null) {
			text = "";
		}

		SpannableString span = new SpannableString(text);
		span.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (onClick != null) {
			span.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					onClick.onClick(widget);
				}

				// The empty override stops ClickableSpan's default underline and link colour, so
				// the name stays plain bold.
				@Override
				public void updateDrawState(TextPaint ds) {
				}
			}, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return span;
	}

	public static SpannableString getBoldText(CharSequence text) {
		return getBoldText(text, null);
	}

	/**
	 * Shows the idYou string instead of the full name when the profile is the current user. Either
	 * way, tapping the bold name calls profile.click(), and the suffix follows it unstyled.
	 */
	public static CharSequence getFeedName(Context context, final ProfileItem profile, int idYou, String suffix) {
		CharSequence name = profile.getFullName();
		if (profile.getUserID().equals(ApiClient.getInstance().getUserId())) {
			name = context.getString(idYou);
		}

		SpannableString span = getBoldText(name, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profile.click();
			}
		});

		// A null suffix becomes empty so that concat never receives null.
		suffix = (suffix == null ? "" : suffix);
		return TextUtils.concat(span, suffix);
	}

	public static CharSequence getFeedName(Context context, final ProfileItem profile, String suffix) {
		return getFeedName(context, profile, R.string.you, suffix);
	}

	/**
	 * Opens the media viewer at the clicked item's position in the feed's media list, with the
	 * menu shown and no post id.
	 */
	public static ImageItem.OnItemClickListener getImageFeedClick(final Context activity, final FeedItem feedItem) {
		return new ImageItem.OnItemClickListener() {
			@Override
			public void onItemClick(ImageItem item) {
				startActivityMedia(activity, feedItem.getListMedia(), feedItem.getListMedia().indexOf(item), true, null);
			}
		};
	}

	/**
	 * Sends a complaint with the lower-cased enum name (POST becomes "post") and the entity id,
	 * with no result listener. The toast appears right away, without waiting for the server's
	 * reply.
	 */
	public static ImageItem.OnItemClickListener getAbuseClick(final Activity activity, final ApiClient.AbuseType type, final String id) {
		return new ImageItem.OnItemClickListener() {
			@Override
			public void onItemClick(ImageItem item) {
				ApiClient api = ApiClient.getInstance();
				api.apiSend(api.getUrlWithUserSession(activity, "complaints.send/"), new ApiClient.MapJSON().putMapJSON("TYPE", type.toString().toLowerCase()).putMapJSON("ENTITY_ID", id), null);
				Toast.makeText(activity, activity.getString(R.string.abus_text), Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Rebuilds the menu from empty: an abuse entry only for other users' posts, a public/private
	 * toggle when the feed may be shared, a share entry when it is shareable or the viewer's own,
	 * and a cancel entry last.
	 */
	public static void initMenuFeed(final Activity activity, DialogMenuListView list, final FeedItem feed, final ApiResult.ApiResultListener listenerSetPublic) {
		list.clear();

		final ApiClient api = ApiClient.getInstance();

		if (!feed.getUserAuthor().getUserID().equals(ApiClient.getInstance().getUserId())) {
			list.addItem(new ImageItem(R.drawable.ic_menu_abuse, activity.getString(R.string.menu_feed_abus), getAbuseClick(activity, ApiClient.AbuseType.POST, feed.getPostId())));
		}

		if (feed.isMayShare()) {
			// The label names the action a tap will take, so a post that is already shared shows
			// the private option.
			list.addItem(new ImageItem(R.drawable.ic_menu_public, feed.isShared() ? activity.getString(R.string.menu_private) : activity.getString(R.string.menu_public), new ImageItem.OnItemClickListener() {
				@Override
				public void onItemClick(ImageItem item) {
					// Sends "N" to unshare a shared post and "Y" otherwise; listenerSetPublic
					// receives the response.
					api.apiSend(api.getUrlWithUserSession(activity, "post.public/"), new ApiClient.MapJSON().putMapJSON("POST_ID", feed.getPostId()).putMapJSON("PUBLIC", feed.isShared() ? "N" : "Y"), listenerSetPublic);
				}
			}));
		}

		if (feed.isMayShare() || feed.getUserAuthor().getUserID().equals(api.getUserId())) {
			list.addItem(new ImageItem(R.drawable.ic_menu_share, activity.getString(R.string.menu_share), new ImageItem.OnItemClickListener() {
				@Override
				public void onItemClick(ImageItem item) {
					// Offers the post's short link as plain text through the system chooser.
					Intent intent=new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, feed.getShortLink());
					intent.putExtra(Intent.EXTRA_SUBJECT, "Hello from " + activity.getString(R.string.app_name) + "!");
					activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_share)));
				}
			}));
		}

		// The cancel entry carries no click listener.
		list.addItem(new ImageItem(R.drawable.ic_close, activity.getString(R.string.menu_cancel)));
	}

	/**
	 * Fills the photo-source menu for an activity with camera, gallery and cancel entries.
	 */
	public static void initMenuPhoto(final ActivityRequestMedia activity, DialogMenuListView list) {
		list.clear();

		list.addItem(new ImageItem(R.drawable.ic_menu_photo, activity.getString(R.string.menu_photo), new ImageItem.OnItemClickListener() {
			@Override
			public void onItemClick(ImageItem item) {
				activity.startActivityPhoto();
			}
		}));

		list.addItem(new ImageItem(R.drawable.ic_menu_galery, activity.getString(R.string.menu_galery_photo), new ImageItem.OnItemClickListener() {
			@Override
			public void onItemClick(ImageItem item) {
				activity.startActivityGallery();
			}
		}));

		list.addItem(new ImageItem(R.drawable.ic_close, activity.getString(R.string.menu_cancel)));
	}

	/**
	 * The same menu as the activity version, with strings and actions taken from the fragment.
	 */
	public static void initMenuPhoto(final FragmentRequestMedia fragment, DialogMenuListView list) {
		list.clear();

		list.addItem(new ImageItem(R.drawable.ic_menu_photo, fragment.getString(R.string.menu_photo), new ImageItem.OnItemClickListener() {
			@Override
			public void onItemClick(ImageItem item) {
				fragment.startActivityPhoto();
			}
		}));

		list.addItem(new ImageItem(R.drawable.ic_menu_galery, fragment.getString(R.string.menu_galery_photo), new ImageItem.OnItemClickListener() {
			@Override
			public void onItemClick(ImageItem item) {
				fragment.startActivityGallery();
			}
		}));

		list.addItem(new ImageItem(R.drawable.ic_close, fragment.getString(R.string.menu_cancel)));
	}

	public static void setOnClickBirthday(final Activity activity, final TextView view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DialogCalendar calendar = DialogCalendar.newInstance(new DialogCalendar.OnDateSelectListener() {
					@Override
					public void onDateSelect(int year, int monthOfYear, int dayOfMonth) {
						// The selected month is incremented before display: day 5 with month 2 is
						// shown as "05.03." followed by the year.
						++monthOfYear;
						view.setText((dayOfMonth < 10 ? "0" : "") + dayOfMonth + "." + (monthOfYear < 10 ? "0" : "") + monthOfYear + "." + year);
					}
				});

				calendar.setAccentColor(ContextCompat.getColor(activity, R.color.title_gray_dark));
				// Shown through the activity's fragment manager under the tag "CalendarDialog".
				calendar.show(activity.getFragmentManager(), "CalendarDialog");
			}
		});
	}

	public static Intent getIntentFeedContent(Context context, FeedItem item) {
		return new Intent(context, ActivityFeedContent.class).putExtra("PUT_EXTRA_FEED_ITEM", item);
	}

	public static Intent getIntentFriends(Context context, String user_id) {
		Intent intent = new Intent(context, ActivityFriends.class);
		intent.putExtra("PUT_EXTRA_USER_ID", user_id);
		return intent;
	}

	public static void setTextCost(TextView view, int cost) {
		// Text reads label, cost and coins label, for example "<label> 30 <coins>". It is set even
		// when cost is 0; the view is then only hidden.
		view.setText(view.getContext().getString(R.string.capsule_dialog_coin) + " " + cost+" " + view.getContext().getString(R.string.coins));
		view.setVisibility(cost != 0 ? View.VISIBLE : View.GONE);
	}

	public static void startActivityMedia(Context activity, List<ImageItem> listMedia, int index, boolean showMenu, String postId) {
		ArrayList<ImageItem> list = new ArrayList<>();
		// The clicked item is read with the original index before any adjustment.
		ImageItem item = listMedia.get(index);
		// A video or audio item is sent alone; other items are left out.
		if (item.getType() == ImageItem.ItemType.VIDEO || item.getType() == ImageItem.ItemType.AUDIO) {
			list.add(item);
		} else {
			for (int i = 0; i < listMedia.size(); ++i) {
				ImageItem image = listMedia.get(i);
				// Only IMAGE items with a non-empty URL are kept, and index is decremented when a
				// dropped item lies before its current value. Example: [image, video, image] with
				// index 2 drops the video at i=1, so index becomes 1 and still points at the
				// clicked image.
				if (image.getType() == ImageItem.ItemType.IMAGE && !image.getImageUrl().equals("")) {
					list.add(image);
				} else if (i < index) {
					--index;
				}
			}
		}

		Intent intent = new Intent(activity, ActivityMedia.class);
		intent.putExtra("PUT_EXTRA_INDEX", index);
		intent.putExtra("PUT_EXTRA_POST_ID", postId);
		intent.putExtra("PUT_EXTRA_SHOW_MENU", showMenu);
		intent.putParcelableArrayListExtra("PUT_EXTRA_ARRAY", list);
		activity.startActivity(intent);
	}

	/**
	 * Starts the capsule screen with the tab, the target user, the privacy flag and the time in
	 * millis as extras.
	 */
	public static void startActivityAddCapsule(Context activity, int tabCapsule, String userTo, long calendarTime, boolean isPrivate) {
		Intent intent = new Intent(activity, ActivityCapsule.class);
		intent.putExtra("PUT_EXTRA_TAB_INDEX", tabCapsule);
		intent.putExtra("PUT_EXTRA_USER_ID", userTo);
		intent.putExtra("PUT_EXTRA_PRIVACY", isPrivate);
		intent.putExtra("PUT_EXTRA_CALENDAR_MILLIS", calendarTime);
		activity.startActivity(intent);
	}

	public static void startActivityProfile(Context activity, ProfileItem profile) {
		Intent intent = new Intent(activity, ActivityProfileFriend.class);
		intent.putExtra("PUT_EXTRA_PROFILE", profile);
		activity.startActivity(intent);
	}

	public static void setTrackingEvent(Context ctx, String eventName, Map<String, Object> eventValue) {

		// Forwards the event name and values to the analytics library's tracker.
		AppsFlyerLib.getInstance().trackEvent(ctx, eventName, eventValue);
	}

	public static String formatDateFull(String date) {
		FeedItem.FeedCalendar customCalendar = new FeedItem.FeedCalendar();
		// A parse failure is printed, and formatting still runs on whatever the calendar holds.
		try {
			customCalendar.setDateTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return customCalendar.getDateTime(FeedItem.FeedCalendar.FORMAT_FULL);
	}

	/**
	 * Fills in a missing address and place. An empty address is built from coordinates as "lat,
	 * lng", and with neither an address nor coordinates the method returns early.
	 */
	public static void checkEmptyGeoPlace(FeedItem item) {
		if ((item.getGeoAddress() == null || item.getGeoAddress().isEmpty()) && item.getLatLng() != null) {
			item.setGeoAddress(item.getLatLng().latitude + ", " + item.getLatLng().longitude);
		} else if (item.getGeoAddress() == null || item.getGeoAddress().isEmpty()) {
			return;
		}

		if (item.getGeoPlace() == null || item.getGeoPlace().isEmpty()) {
			// An empty place is built from the first two comma parts joined without a separator.
			// "Main St, 5, Town" gives "Main St 5", where the space is the one kept from " 5". An
			// address without a comma falls back to the coordinates.
			String[] parts = item.getGeoAddress().split(",");
			if (parts != null && parts.length >= 2) {
				item.setGeoPlace(parts[0] + parts[1]);
			} else if (item.getLatLng() != null) {
				item.setGeoPlace(item.getLatLng().latitude + ", " + item.getLatLng().longitude);
			}
		}
	}

	/**
	 * Сброс оповищения
	 * @param ctx
	 * @param notificationId
	 */
	public static void clearNotifications(Context ctx, int notificationId) {
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the notification posted with this id.
		notificationManager.cancel(notificationId);
	}

	public static String getMonthForInt(int num) {
		String month = "wrong";
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] months = dfs.getMonths();
		// Takes a 0-based month, so 0 gives the first month name in the default locale.
		// getMonths() can return a thirteenth empty entry, and the range check excludes it, so 12
		// or -1 returns "wrong".
		if (num >= 0 && num <= 11 ) {
			month = months[num];
		}
		return month;
	}

	public static void getCategory(FeedItem item, ApiResult result) {
		try {
			// Reads CATEGORY.ID as a string and parses it as an integer. A missing key or a
			// non-numeric id throws, and the exception is printed with the category left
			// unchanged.
			String id = result.getJSONResult().getJSONObject("CATEGORY").getString("ID");
			item.setCategoryId(new Integer(id));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void resolveCategory(FeedItem item, ImageView mCatImg, TextView mCatTxt) {
		// Ids 1 to 6 each select an icon and a label; any other id falls back to the same pair as
		// id 2.
		switch (item.getCategoryId()) {
			case 1:
				mCatImg.setImageResource(R.drawable.ic_capsule_love_on_72);
				mCatTxt.setText(R.string.capsule_category_meeting_syn);
				break;
			case 2:
				mCatImg.setImageResource(R.drawable.ic_capsule_memo_on_72);
				mCatTxt.setText(R.string.capsule_category_benefit_syn);
				break;
			case 3:
				mCatImg.setImageResource(R.drawable.ic_capsule_travel_on_72);
				mCatTxt.setText(R.string.capsule_category_travel_syn);
				break;
			case 4:
				mCatImg.setImageResource(R.drawable.ic_capsule_quest_on_72);
				mCatTxt.setText(R.string.capsule_category_quest_syn);
				break;
			case 5:
				mCatImg.setImageResource(R.drawable.ic_capsule_sale_on_72);
				mCatTxt.setText(R.string.capsule_category_sale_syn);
				break;
			case 6:
				mCatImg.setImageResource(R.drawable.ic_capsule_celebration_on);
				mCatTxt.setText(R.string.capsule_category_celebrate_syn);
				break;
			default:
				mCatImg.setImageResource(R.drawable.ic_capsule_memo_on_72);
				mCatTxt.setText(R.string.capsule_category_benefit_syn);
				break;
		}
	}
}
