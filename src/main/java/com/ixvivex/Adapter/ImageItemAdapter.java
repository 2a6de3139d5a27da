/*
 * Binds image items into list rows through a configurable set of view ids, so one binder serves
 * many row layouts. Callers first set the ids, layout, show type and options. fillingHolder then
 * looks each view up once per inflated row, and fillingItem fills those views for an item on every
 * bind. Two maps keyed by view id add per-view layout params and click listeners. The binding
 * helpers skip null views, so a layout may lack any of these views.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ImageItemAdapter {

	/**
	 * Map for @id field (key) and @ImageItem.OnItemClickListener
	 * (value)
	 */
	public static class MapClick extends HashMap<Integer, ImageItem.OnItemClickListener> {

		/**
		 * Wraps the listener registered for the view's id so a click passes the bound item; a view
		 * whose id has no entry keeps the listener it had.
		 */
		public void setOnClick(final ImageItem item, View view) {

			if (view != null) {
				final ImageItem.OnItemClickListener click = get(view.getId());
				if (click != null) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							click.onItemClick(item);
						}
					});
				}
			}
		}
	}

	/**
	 * Map for @id field (key) and @ViewGroup.LayoutParams
	 * (value)
	 */
	public class MapParam extends HashMap<Integer, ViewGroup.LayoutParams> {

		/**
		 * Applies the params stored for the view's id, if any; every view with that id gets the
		 * same params object.
		 */
		public void setParam(View view) {
			if (view != null) {
				ViewGroup.LayoutParams params = get(view.getId());
				if (params != null) {
					view.setLayoutParams(params);
				}
			}
		}
	}

	/**
	 * Holder for @ImageItemAdapter.
	 */
	public static class ImageItemHolder {

		private ImageView mImgView;

		private ImageButton mImgBtn;

		private TextView mTxtView;

		private ProgressBarMemster mPrgBar;

		private TextView mTxtViewName;

		private TextView mTxtViewLastName;
		
		private TextView mTxtViewFullName;

		private TextView mTxtViewNotes;

		private View mBackgroundView;

		private View mViewAccept;

		private Button mBtnAccept;

		private Button mBtnRefus;
		
		protected CheckBox mCheckBox;

		/**
		 * The views fillingItem walks to apply params and clicks; the background view and checkbox
		 * are not among them.
		 */
		private List<View> getListView() {
			return Arrays.asList(mImgView, mPrgBar, mImgBtn, mTxtView, mTxtViewName,
					mTxtViewLastName, mTxtViewFullName, mTxtViewNotes, mViewAccept, mBtnAccept,
					mBtnRefus);
		}
	}

	/**
	 * Chooses which image URL fillingItem loads and whether the item's resource image is set as
	 * well.
	 */
	public enum ImageShowType {
		SMALL, MEDIUM, FULL
	}

	/**
	 * Background color change condition
	 * 
	 * @item ImageItem
	 */
	public interface OnChangeBackgroundColor {
		int onChangeColor(ImageItem item);
	}

	/** Context in which is @ImageItemAdapter */
	Context mContext;
	/** Map for View's clicks events */
	private MapClick mMapClick;
	/** Map for View's layout */
	private MapParam mMapParam;
	/** On change background color */
	private OnChangeBackgroundColor mOnChangeBackground;
	/** Show type image size */
	private ImageShowType mShowType;
	/** ImageView id in item layout */
	private int mImgViewId;
	/** TextView id in item layout */
	private int mTxtViewId;
	/** ProgressBar id in item layout */
	private int mPrgBarId;
	/** ProgressBar color */
	private int mColorPrgBar;
	/** ImageButton id in item layout */
	private int mImgBtnId;
	/** TextView name id in item layout */
	private int mTxtViewNameId;
	/** TextView lastName id in item layout */
	private int mTxtViewLastnameId;
	/** TextView fullName id in item layout */
	private int mTxtViewFullNameId;
	/** TextView notes id in item layout */
	private int mTxtViewNotesId;
	/** View: All Button Group id in item layout */
	private int mViewAcceptId;
	/** Accept Button id in item layout */
	private int mBtnAcceptId;
	/** Refuse Button id in item layout */
	private int mBtnRefusId;
	/** Background View id in item layout */
	private int mBackgroundId;
	/** Layout id */
	private int mLayoutId;
	/** isRound */
	private boolean mIsRounded;
	/** CheckBox id */
	private int mCheckBoxId;
	/** Text in one line */
	private boolean mTxtSingleLine;

	private boolean mFitAndCrop;

	public Context getContext() {
		return mContext;
	}

	public int getLayoutId() {
		return mLayoutId;
	}

	public MapClick getMapClick() {
		return mMapClick;
	}

	public MapParam getMapParam() {
		return mMapParam;
	}

	public void setLayoutId(int layoutId) {
		mLayoutId = layoutId;
	}

	public void setTxtViewId(int txtViewId) {
		setTxtViewId(txtViewId, false);
	}

	public void setTxtViewId(int txtViewId, boolean singleLine) {
		mTxtViewId = txtViewId;
		mTxtSingleLine = singleLine;
	}

	public void setImgViewId(int imgViewId) {
		mImgViewId = imgViewId;
	}

	/**
	 * Colour 0 keeps the progress bar's own colour, since fillingHolder applies only a non-zero
	 * colour.
	 */
	public void setPrgBarId(int prgBarId) {
		setPrgBarId(prgBarId, 0);
	}

	public void setPrgBarId(int prgBarId, int colorPrgBar) {
		mPrgBarId = prgBarId;
		mColorPrgBar = colorPrgBar;
	}

	public void setImgBtnId(int imgBtnId) {
		mImgBtnId = imgBtnId;
	}

	public void setTxtViewNameId(int txtViewNameId) {
		mTxtViewNameId = txtViewNameId;
	}

	public void setTxtViewLastnameId(int txtViewLastnameId) {
		mTxtViewLastnameId = txtViewLastnameId;
	}

	public void setTxtViewFullNameId(int txtViewFullNameId) {
		mTxtViewFullNameId = txtViewFullNameId;
	}

	public void setTxtViewNotes(int txtViewNotes) {
		mTxtViewNotesId = txtViewNotes;
	}

	public void setViewAcceptId(int viewAcceptId) {
		mViewAcceptId = viewAcceptId;
	}

	public void setBtnAcceptId(int btnAcceptId) {
		mBtnAcceptId = btnAcceptId;
	}

	public void setBtnRefusId(int btnRefusId) {
		mBtnRefusId = btnRefusId;
	}

	/**
	 * The colour callback is asked on each fillingItem; fillingHolder resets the view to white
	 * once per inflated row.
	 */
	public void setBackgroundId(int backgroundId,
			OnChangeBackgroundColor onChangeColorCondition) {
		mBackgroundId = backgroundId;
		mOnChangeBackground = onChangeColorCondition;
	}

	public int getCheckBoxId() {
		return mCheckBoxId;
	}

	public void setCheckBoxId(int checkBoxId) {
		mCheckBoxId = checkBoxId;
	}

	public void setFitAndCrop(boolean fitAndCrop) {
		this.mFitAndCrop = fitAndCrop;
	}

	/**
	 * Set is Image Rounded
	 * 
	 * @flag boolean
	 */
	public void setIsRounded(boolean flag) {
		mIsRounded = flag;
	}

	private void setText(TextView txtView, CharSequence text) {
		if (txtView != null) {
			txtView.setText(text);
		}
	}

	/**
	 * Sets a resource image and hides the progress bar, so the resource image is in place before
	 * any URL load starts.
	 */
	private void setImage(ImageView imgView, final ProgressBar prgBar,
			int imageId) {
		setImage(imgView, imageId, false);
		if (prgBar != null) {
			prgBar.setVisibility(View.GONE);
		}
	}

	/** Loads the image from a URL, showing the progress bar while loading */
	private void setImage(ImageView imgView, final ProgressBar prgBar,
			String imageUrl, boolean isRounded) {

		// imageUrl must not be null, since isEmpty is called on it. An empty URL hides the bar and
		// loads nothing; otherwise the bar stays visible until the loader reports success or
		// error.
		Callback callback = null;

		if (prgBar != null) {
			prgBar.setVisibility(imageUrl.isEmpty() ? View.GONE : View.VISIBLE);
			callback = new Callback() {

				@Override
				public void onSuccess() {
					prgBar.setVisibility(View.GONE);
				}

				@Override
				public void onError() {
					prgBar.setVisibility(View.GONE);
				};
			};
		}

		if (imgView != null && !imageUrl.isEmpty()) {

			// The adapter-wide flag rounds the image even when the caller passes false.
			if (isRounded || mIsRounded) {
				ServiceMethods.loadRoundedImage(mContext, imgView, imageUrl,
						callback, mFitAndCrop);
			} else {
				ServiceMethods.loadImage(mContext, imgView, imageUrl, callback,
						mFitAndCrop);
			}
		}
	}

	/**
	 * With visible true, an id of 0 hides the view; example: an item whose button id is 0 gets no
	 * button shown.
	 */
	protected void setImage(ImageView imgView, int imageId, boolean visible) {
		if (imgView != null) {
			imgView.setImageResource(imageId);

			if (visible) {
				imgView.setVisibility(imageId == 0 ? View.GONE : View.VISIBLE);
			}
		}
	}

	public void setShowType(ImageShowType showType) {
		this.mShowType = showType;
	}

	/**
	 * Show type stays FULL until setShowType changes it.
	 */
	public ImageItemAdapter(Context context) {
		mContext = context;
		mMapClick = new MapClick();
		mMapParam = new MapParam();
		mShowType = ImageShowType.FULL;
	}

	/**
	 * Must run after the id setters, since it reads them; a setter called later does not change
	 * holders already filled.
	 */
	public void fillingHolder(ImageItemHolder holder, View view) {
		holder.mImgView = (ImageView) view.findViewById(mImgViewId);
		holder.mPrgBar = (ProgressBarMemster) view.findViewById(mPrgBarId);
		holder.mTxtView = (TextView) view.findViewById(mTxtViewId);
		holder.mImgBtn = (ImageButton) view.findViewById(mImgBtnId);
		holder.mTxtViewName = (TextView) view.findViewById(mTxtViewNameId);
		holder.mTxtViewLastName = (TextView) view.findViewById(
				mTxtViewLastnameId);
		holder.mTxtViewFullName = (TextView) view.findViewById(mTxtViewFullNameId);
		holder.mTxtViewNotes = (TextView) view.findViewById(mTxtViewNotesId);
		holder.mViewAccept = view.findViewById(mViewAcceptId);
		holder.mBtnAccept = (Button) view.findViewById(mBtnAcceptId);
		holder.mBtnRefus = (Button) view.findViewById(mBtnRefusId);
		holder.mBackgroundView = view.findViewById(mBackgroundId);
		holder.mCheckBox = (CheckBox) view.findViewById(mCheckBoxId);
		
		if (holder.mBackgroundView != null) {
			// Reset to white here; fillingItem recolours only when a colour callback is set.
			holder.mBackgroundView.setBackgroundResource(android.R.color.white);
		}

		if (holder.mTxtView != null) {
			holder.mTxtView.setSingleLine(mTxtSingleLine);
			holder.mTxtView.setEllipsize(TextUtils.TruncateAt.END);
		}

		if (holder.mPrgBar != null && mColorPrgBar != 0) {
			holder.mPrgBar.setColorBar(mColorPrgBar);
		}
	}

	public void fillingItem(ImageItemHolder holder, ImageItem item,
			boolean imageRoundedValue) {

		// Params and click listeners are applied again on each bind, so a recycled row gets the
		// current item's listeners.
		for (View view : holder.getListView()) {

			mMapParam.setParam(view);

			mMapClick.setOnClick(item, view);
		}

		String imageUrl = item.getImageUrl();

		switch (mShowType) {
		case FULL:

			setText(holder.mTxtView, item.getText());
			// The resource image is set and the bar hidden first; the URL load then shows the bar
			// again if the URL is not empty.
			setImage(holder.mImgView, holder.mPrgBar, item.getImageId());
			setImage(holder.mImgView, holder.mPrgBar, imageUrl, false);
			setImage(holder.mImgBtn, item.getImageButtonId(), true);

			break;
		case MEDIUM:

			// MEDIUM matches FULL except that it loads the medium URL.
			imageUrl = item.getImageUrlMedium();
			setText(holder.mTxtView, item.getText());
			setImage(holder.mImgView, holder.mPrgBar, item.getImageId());
			setImage(holder.mImgView, holder.mPrgBar, imageUrl, false);
			setImage(holder.mImgBtn, item.getImageButtonId(), true);

			break;
		// SMALL sets text, the URL image and the button. The image is rounded unless
		// imageRoundedValue is true and adapter rounding is off.
		case SMALL:

			imageUrl = item.getImageUrlSmall();

			setText(holder.mTxtView, item.getText());
			setImage(holder.mImgView, holder.mPrgBar, imageUrl,
					!imageRoundedValue);
			setImage(holder.mImgBtn, item.getImageButtonId(), true);
		}

		if (holder.mBackgroundView != null && mOnChangeBackground != null) {
			holder.mBackgroundView.setBackgroundColor(mOnChangeBackground
					.onChangeColor(item));
		}

		if (item instanceof ProfileItem) {

			ProfileItem profile = (ProfileItem) item;
			setText(holder.mTxtViewName, profile.getName());
			setText(holder.mTxtViewLastName, profile.getLastName());
			setText(holder.mTxtViewFullName, profile.getFullName());
			setText(holder.mTxtViewNotes, profile.getNotes());

			if (holder.mViewAccept != null) {

				// The accept group shows only when both buttons exist and the profile type is
				// FRIEND_INCOMING; otherwise it is hidden.
				boolean isVisible = (holder.mBtnAccept != null
						&& holder.mBtnRefus != null && profile
							.getProfileType() == ProfileItem.ProfileType.FRIEND_INCOMING);

				holder.mViewAccept.setVisibility(!isVisible ? View.GONE
						: View.VISIBLE);
			}
		}
		
		// Runs after the profile branch, so an item of both kinds ends with the feed values. The
		// notes view shows the points with a plus; for example, 5 becomes "+5".
		if (item instanceof FeedItem) {

			FeedItem feed = (FeedItem) item;
			setText(holder.mTxtViewName, feed.getText());
			setText(holder.mTxtViewLastName, feed.getCreateDate());
			setText(holder.mTxtViewNotes, "+" + feed.getPostPoint());
		}
	}
}
