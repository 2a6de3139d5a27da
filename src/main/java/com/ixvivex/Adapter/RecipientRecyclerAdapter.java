/*
 * A recyclerview of recipient chips built on HFRecyclerView, with an optional header and footer.
 * The constructor reaches the superclass's private "data" list by reflection, so addItem and
 * removeItem edit the same list the superclass reads for counting and binding. The header is a
 * transparent spacer mStartX wide. Each item is a tinted capsule with a name and a close image
 * that reports the tap through mOnItemDel, without removing anything itself. The footer holds an
 * EditText whose text changes go to mOnFilter.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.mikhaellopez.hfrecyclerview.HFRecyclerView;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.R;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

public class RecipientRecyclerAdapter extends HFRecyclerView<ProfileItem> {

    /**
     * A color resource id, not a color value; it is resolved through ContextCompat.getColor on
     * each bind.
     */
    private int                    mBgColor;
    private Context                mContext;
    private ImageItem.OnItemClickListener mOnItemDel;
    private Predicate<CharSequence> mOnFilter;
    private List<ProfileItem>      mList;
    /**
     * Width in pixels of the transparent header spacer.
     */
    private int                    mStartX;

    public List<ProfileItem> getList() {
        return mList;
    }

    @Override
    protected RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
        View v = new View(mContext);
        v.setAlpha(0);
        v.setLayoutParams(new LinearLayout.LayoutParams(mStartX, ViewGroup.LayoutParams.MATCH_PARENT));
        return new HeaderViewHolder(v);
    }

    @Override
    protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
        return new ItemViewHolder(inflater.inflate(R.layout.item_capsule_recipient, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent) {
        return new FooterViewHolder(inflater.inflate(R.layout.item_capsule_recipient_footer, parent, false));
    }

    public RecipientRecyclerAdapter(Context context, int bgColor, boolean header, boolean footer, int startX) throws NoSuchFieldException, IllegalAccessException {
        // A fresh LinkedList goes to the superclass, and the reflection below fetches that same
        // instance.
        super(new LinkedList<ProfileItem>(), header, footer);

        mStartX = startX;
        // share the superclass's private item list
        Field fd = getClass().getSuperclass().getDeclaredField("data");
        fd.setAccessible(true);
        // Reads the field on this instance, so mList and the superclass's data are one object. If
        // the superclass has no field named data, the constructor throws NoSuchFieldException to
        // its caller.
        mList = (List<ProfileItem>) fd.get(this);
        mBgColor = bgColor;
        mContext = context;
    }

    public void setOnFilter(Predicate<CharSequence> onFilter) {
        mOnFilter = onFilter;
    }

    public void setOnItemDel(ImageItem.OnItemClickListener onItemDel) {
        mOnItemDel = onItemDel;
    }

    public void addItem(ProfileItem item) {
        mList.add(item);
        // The full refresh also rebinds the footer, which swaps in a new text watcher (see below).
        notifyDataSetChanged();
    }

    public void removeItem(ProfileItem item) {
        // Removes the first element equal to item; if no element matches, the list stays unchanged
        // but the view is still refreshed.
        mList.remove(item);
        notifyDataSetChanged();
    }

    public ProfileItem get(int pos) {
        return mList.get(pos);
    }

    public int getCount() {
        return mList.size();
    }

    /**
     * Linear scan matching the user id as an exact string; an empty list gives false.
     */
    public boolean containsUserId(String userId) {
        for (ProfileItem pi : mList)
            if (pi.getUserID().equals(userId))
                return true;
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder hld = (ItemViewHolder) holder;
            final ProfileItem item = getItem(position);

            Drawable drw = ContextCompat.getDrawable(mContext, R.drawable.item_shape_feed);
            // SRC_ATOP paints the color only where the shape is already drawn, so the capsule
            // keeps its outline and takes the mBgColor tint.
            drw.setColorFilter(ContextCompat.getColor(mContext, mBgColor), PorterDuff.Mode.SRC_ATOP);
            hld.mView.setBackground(drw);

            // INVISIBLE, not GONE, so the row at position 0 still takes its space in the layout.
            hld.mView.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            hld.mTxtView.setText(item.getFullName());
            // A new listener on every bind captures this row's current item, so a recycled view
            // reports the item it now shows.
            hld.mImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemDel != null) mOnItemDel.onItemClick(item);
                }
            });
        }

        if (holder instanceof FooterViewHolder) {
            FooterViewHolder hld = (FooterViewHolder) holder;
            // The footer is bound again on every change of the list: its earlier watcher goes.
            hld.mEdtTxt.removeTextChangedListener(hld.mWatcher);
            // The watcher is kept in the holder so the next bind can remove it. Without that, each
            // rebind would add another watcher, and one edit would call mOnFilter several times.
            hld.mEdtTxt.addTextChangedListener(hld.mWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // The whole current text is passed on every edit, and the predicate's result
                    // is ignored.
                    if (mOnFilter != null) mOnFilter.apply(s);
                }
            });
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView  mTxtView;
        private ImageView mImgView;
        private View      mView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mView    = itemView.findViewById(R.id.lout_color);
            mTxtView = (TextView) itemView.findViewById(R.id.txt_friend_name);
            mImgView = (ImageView) itemView.findViewById(R.id.img_close);
        }
    }

    /**
     * Needs no fields: onBindViewHolder binds only item and footer holders and leaves the header
     * spacer as created.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        private EditText mEdtTxt;
        private TextWatcher mWatcher;

        public FooterViewHolder(View itemView) {
            super(itemView);
            mEdtTxt = (EditText) itemView.findViewById(R.id.edt_capsule_friends);
        }
    }
}
