/*
 * Shows a capsule's recipients as a horizontal list. newInstance stores a CapsuleParcelable in the
 * arguments, onCreate restores it into mParce, and onCreateView inflates the layout, runs the
 * inherited setup steps and then builds the recipient adapter. For GEO capsules the list starts
 * with a "To everyone" entry; tapping that entry opens the recipient chooser, while tapping any
 * other entry adds or removes it.
 */
package com.ixvivex.Capsule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvivex.Adapter.RecipientRecyclerAdapter;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.OtherActivity.ChooseRecepientActivity;
import com.ixvivex.R;

public class CategoryFragment extends FragmentCapsule {

	/**
	 * Bundle key that newInstance writes and onCreate reads back.
	 */
	private final static String ARG_PARCE = "ARG_PARCE";

    /**
     * Request code for the recipient chooser that FriendGeoClick starts.
     */
    private final int REQUEST_CHOOSE_RECEPIENT = 101;

    protected RecipientRecyclerAdapter mRvGeoRecipientsAdapter;

    private FragmentCapsule mCapsuleFrg;

    public static CategoryFragment newInstance(CapsuleParcelable parce) {
        CategoryFragment result = new CategoryFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARCE, parce);
        result.setArguments(args);
        return result;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the plain constructor has no arguments, so it fails here instead
        // of later on a null mParce.
        if (getArguments() == null || !getArguments().containsKey(ARG_PARCE)) {
            throw new IllegalArgumentException("Must be created through newInstance(...)");
        }
        mParce = getArguments().getParcelable(ARG_PARCE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        init(view);
        setAppearanceCapsule();
        setAppearanceTitle();
        loadTimeOrGeoFriends();
        return view;

    }

    protected void loadTimeOrGeoFriends() {
        try {
            mRvGeoRecipientsAdapter = new RecipientRecyclerAdapter(getActivity(),
                    R.color.feed_geo, true, true, 0);
            mRvTimeOrGeoRecipients.setAdapter(mRvGeoRecipientsAdapter);
            mRvTimeOrGeoRecipients.setLayoutManager(
                    new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            // Only GEO capsules get the "To everyone" placeholder; other types start with an empty
            // list.
            if(mParce.mType == CapsuleType.GEO) {
                setDefaultProfile();
            }
            mRvGeoRecipientsAdapter.setOnItemDel(new FriendGeoClick());
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    protected class FriendGeoClick implements ImageItem.OnItemClickListener {

        @Override
        public void onItemClick(ImageItem item) {
            ProfileItem pItem = (ProfileItem) item;
            int imgId = R.drawable.ic_check_friend;
            // This is a substring test, so the default "To everyone" entry, or any name containing
            // "everyone", takes this branch; its check image is still set below.
            if (pItem.getName().contains("everyone")) {
                mRvGeoRecipientsAdapter.removeItem(pItem);
                startActivityForResult(new Intent(getActivity(), ChooseRecepientActivity.class),
                        REQUEST_CHOOSE_RECEPIENT);
            } else if (item.getImageButtonId() != 0) {
                imgId = 0;
                mRvGeoRecipientsAdapter.removeItem(pItem);
                // Removing the last recipient puts the default entry back.
                if(mRvGeoRecipientsAdapter.getList().size() == 0) {
                    setDefaultProfile();
                }
            } else {
                mRvGeoRecipientsAdapter.addItem(pItem);
                mRvTimeOrGeoRecipients
                        .scrollToPosition(mRvGeoRecipientsAdapter.getItemCount() - 1);
            }
            item.setImageBtnId(imgId);
        }
    }

    @Override
    protected void setDefaultProfile() {
        ProfileItem defaultProfile = new ProfileItem();
        defaultProfile.setName("To everyone");
        mRvGeoRecipientsAdapter.addItem(defaultProfile);
    }
}
