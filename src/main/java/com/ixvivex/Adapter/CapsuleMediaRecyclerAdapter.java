/*
 * Binds a list of image items to capsule media tiles in a RecyclerView, each with a picture, a
 * play button, a plus marker, a close marker and a progress bar. Callers register listeners with
 * setOnClickItem and setOnClickClose, which store them in a MapClick keyed by view id. At bind
 * time each holder wires those listeners to its views for the current item. onBindViewHolder then
 * picks which markers show from the item type, its image URL and, for video, its media URL.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

import java.util.Arrays;
import java.util.List;

public class CapsuleMediaRecyclerAdapter extends RecyclerView.Adapter<CapsuleMediaRecyclerAdapter.MediaRecyclerHolder> {

	/**
	 * Backing list, held by reference and read by position on every bind and for the count.
	 */
	private List<ImageItem> mList;

	private Context mContext;

	private ImageItemAdapter.MapClick mMapClick;

	public class MediaRecyclerHolder extends RecyclerView.ViewHolder {

		private ImageView mImgView;

		private ImageView mImgPlus;

		private ImageView mImgClose;

		private ImageButton mImgPlay;

		private ProgressBarMemster mPrgBar;

		private List<ImageView> getList() {
			return Arrays.asList(mImgView, mImgPlay, mImgPlus, mImgClose);
		}

		private void setClick(View.OnClickListener click) {
			for (View view : getList()) {
				view.setOnClickListener(click);
			}
		}

		/**
		 * Binds each of the four views to the listener registered for its id; a view whose id has
		 * no entry is left as it is.
		 */
		private void setMapClick(ImageItem item) {
			for (View view : getList()) {
				mMapClick.setOnClick(item, view);
			}
		}

		public MediaRecyclerHolder(View v) {
			super(v);
			mImgView = (ImageView) v
					.findViewById(getImageId());
			mImgPlus = (ImageView) v
					.findViewById(getImagePlusId());
			mImgClose = (ImageView) v
					.findViewById(getImageCloseId());
			mImgPlay = (ImageButton) v
					.findViewById(getImagePlayId());
			mPrgBar = (ProgressBarMemster) v
					.findViewById(R.id.prg_bar);
		}
	}

	private int getImageId() {
		return R.id.img_galery;
	}

	private int getImagePlayId() {
		return R.id.img_galery_play;
	}

	private int getImagePlusId() {
		return R.id.img_media_plus;
	}

	private int getImageCloseId() {
		return R.id.img_media_close;
	}

	public CapsuleMediaRecyclerAdapter(Context context,
									   List<ImageItem> objects) {

		mList = objects;
		mContext = context;
		mMapClick = new ImageItemAdapter.MapClick();
	}

	/**
	 * The picture, play button and plus marker all lead to the same listener, so a tap anywhere
	 * but the close marker counts as an item click.
	 */
	public void setOnClickItem(ImageItem.OnItemClickListener click) {
		mMapClick.put(getImageId(), click);
		mMapClick.put(getImagePlayId(), click);
		mMapClick.put(getImagePlusId(), click);
	}

	public void setOnClickClose(ImageItem.OnItemClickListener click) {
		mMapClick.put(getImageCloseId(), click);
	}

	@Override
	public MediaRecyclerHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.item_media_capsule, viewGroup, false);
		return new MediaRecyclerHolder(v);
	}

	@Override
	public void onBindViewHolder(MediaRecyclerHolder viewHolder, int i) {

		ImageItem currentItem = mList.get(i);

		// HINT items show no media: their holder is emptied below, so a recycled one keeps
		// nothing of the item it showed before.
		if (currentItem.getType() != ImageItem.ItemType.HINT) {

			// Wired before the video check below, which may remove these listeners again.
			viewHolder.setMapClick(currentItem);

			// True when the item has no picture; a null or empty URL shows the plus marker and
			// hides the close marker.
			boolean hintImage = currentItem.getImageUrl()==null || currentItem
					.getImageUrl().isEmpty();

			viewHolder.mImgPlay.setImageResource(currentItem.getImageButtonId());

			// Clears the old picture first, so a recycled holder does not show the previous item
			// while the new one loads.
			viewHolder.mImgView.setImageResource(0);
			ServiceMethods.loadImage(mContext, viewHolder.mImgView,
					currentItem.getImageUrl(), true);

			viewHolder.mImgPlus.setVisibility(
					hintImage ? View.VISIBLE : View.GONE);
			viewHolder.mImgClose.setVisibility(
					hintImage ? View.GONE : View.VISIBLE);
			viewHolder.mPrgBar.setVisibility(View.GONE);
			viewHolder.mImgPlay.setVisibility(View.GONE);

			if (currentItem.getType() == ImageItem.ItemType.VIDEO) {

				// Only the exact empty string counts as no media, and "".equals also takes null,
				// which goes to the else branch and shows play. Example: a video with mediaUrl ""
				// loses its clicks, hides close and shows the progress bar.
				if ("".equals(currentItem.getMediaUrl())) {
					viewHolder.setClick(null);
					viewHolder.mImgClose.setVisibility(View.GONE);
					viewHolder.mPrgBar.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mImgPlay.setVisibility(View.VISIBLE);
				}
			}
		} else {
			viewHolder.setClick(null);
			viewHolder.mImgView.setImageResource(0);
			viewHolder.mImgPlus.setVisibility(View.GONE);
			viewHolder.mImgClose.setVisibility(View.GONE);
			viewHolder.mImgPlay.setVisibility(View.GONE);
			viewHolder.mPrgBar.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

}
