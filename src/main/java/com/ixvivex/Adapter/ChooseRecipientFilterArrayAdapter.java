/*
 * Shows profiles in a filterable list where each row's checkbox marks a profile as a recipient and
 * mirrors the choice into a separate recipient RecyclerView adapter. Filtering runs a
 * caller-supplied condition over the full profile list and replaces the shown list with the
 * matches. Rows are built through the inherited mAdapter helper. Each checkbox carries its row
 * position as a tag, so one shared listener can find the profile.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseRecipientFilterArrayAdapter extends ImageItemArrayAdapter
		implements Filterable {

	/**
	 * Decides for one item whether it matches the typed filter text.
	 */
	public interface FilterCondition<T1, T2> {
		boolean onCondition(T1 item, T2 filter);
	}

	CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton
			.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			ProfileItem profile = getProfile((Integer) buttonView.getTag());

			profile.setImageBtnId(1);

			// Only a pressed button counts, so the setChecked calls in getView that restore a
			// row's state never add or remove recipients.
			if (buttonView.isPressed()) {
				if (isChecked) {
					// adding to Geo Recipients in Adapter
					mRvGeoRecipientsAdapter.addItem(profile);
					// marking as recipient in List
					profile.setIsRecipient(true);
				} else {
					mRvGeoRecipientsAdapter.removeItem(profile);
					// removing recipient mark in List
					profile.setIsRecipient(false);
				}
			}
		}
	};

	private class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<ProfileItem> res = new ArrayList<ProfileItem>();
			// Filters from the full list each time, so narrowing and then widening the text brings
			// hidden profiles back; no matches gives an empty list.
			for (ProfileItem item : mOriginalList) {
				if (mOnCondition.onCondition(item, constraint)) {
					res.add(item);
				}
			}
			results.values = res;
			results.count = res.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
									  FilterResults results) {

			// The matches are the same profile objects, so recipient marks survive filtering.
			setList((List) results.values);
			notifyDataSetChanged();
		}
	}

	private List<ProfileItem> mOriginalList;

	private FilterCondition<ProfileItem, CharSequence> mOnCondition;

	private ItemFilter mFilter;

	private RecipientRecyclerAdapter mRvGeoRecipientsAdapter;

	public <T extends ImageItem> ChooseRecipientFilterArrayAdapter(
			Context context,
			int resource, List<ProfileItem> objects,
			RecipientRecyclerAdapter rvGeoRecipientsAdapter,
			FilterCondition<ProfileItem, CharSequence> onCondition) {

		super(context, resource, objects);

		mOriginalList = objects;

		mRvGeoRecipientsAdapter = rvGeoRecipientsAdapter;

		mFilter = new ItemFilter();

		mOnCondition = onCondition;
	}

	@Override
	public Filter getFilter() {

		return mFilter;
	}

	@Override
	public View getView(int position, View view,
			android.view.ViewGroup parent) {

		ImageItemAdapter.ImageItemHolder holder;
		if (view == null) {

			view = LayoutInflater.from(mAdapter.getContext())
					.inflate(mAdapter.getLayoutId(), null);

			// The checkbox id has to be set before fillingHolder, which looks the checkbox up by
			// that id.
			mAdapter.setCheckBoxId(R.id.cbBox);

			holder = new ImageItemAdapter.ImageItemHolder();

			mAdapter.fillingHolder(holder, view);

			holder.mCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
			holder.mCheckBox.setTag(position);

			view.setTag(holder);

		} else {
			holder = (ImageItemAdapter.ImageItemHolder) view.getTag();
			// Reset on recycled rows too, since the tag must match the row's current position.
			holder.mCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
			holder.mCheckBox.setTag(position);
		}

		ProfileItem profile = getProfile(position);

		if (profile.isRecipient()) {
			holder.mCheckBox.setChecked(true);
		} else {
			holder.mCheckBox.setChecked(false);
		}

		mAdapter.fillingItem(holder, getItem(position), false);

		return view;
	}

	ProfileItem getProfile(int position) {
		return (ProfileItem) getItem(position);
	}
}
