/*
 * Lists comments as profile rows and indents replies so they sit under the comment they answer.
 * Each comment item is a profile that also holds a comment id and the id of the comment it replies
 * to.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.R;

import java.util.List;

public class CommentAdapter extends ImageItemArrayAdapter {

	public static class CommentItem extends ProfileItem {

		private int mCommentId;

		private int mReplyToId;

		private CommentItem(Parcel parcel) {
			super(parcel);
		}

		public CommentItem(int commentId, int replyToId) {
			mCommentId = commentId;
			mReplyToId = replyToId;
		}

		public int getCommentId() {
			return mCommentId;
		}

		public int getReplyToId() {
			return mReplyToId;
		}

		public void setReplyToId(int replyToId) {
			mReplyToId = replyToId;
		}

		public void setCommentId(int commentId) {
			mCommentId = commentId;
		}

		/**
		 * Copies a profile by writing it to a Parcel, rewinding and reading it back through the
		 * parcel constructor; that constructor does not set the comment and reply ids, so they
		 * stay 0.
		 */
		public static CommentItem copyFrom(ProfileItem src) {

			Parcel parcel = Parcel.obtain();
			src.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			CommentItem item = new CommentItem(parcel);
			parcel.recycle();
			return item;
		}
	}

	public CommentAdapter(Context context, List<CommentAdapter.CommentItem> objects) {
		super(context, R.layout.item_friend_chat, objects);
	}

	@Override
	public CommentAdapter.CommentItem getItem(int position) {
		return (CommentAdapter.CommentItem) super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		int padding = getContext().getResources()
				.getDimensionPixelSize(R.dimen.slide_padding);
		int left = padding;
		CommentAdapter.CommentItem item = getItem(position);
		// A reply id of 0 marks a top-level comment; any other value replaces the slide_padding
		// left padding with a fixed 180 pixels.
		if (item.mReplyToId != 0) {
			left = 180;
		}

		view.setPadding(left, padding, padding, padding);
		return view;
	}
}
