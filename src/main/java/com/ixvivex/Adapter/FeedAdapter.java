/*
 * Binds a list of feed items to list rows, inflating one of four row layouts by feed type and
 * caching the row's child views in a FeedHolder stored as the view tag. getView inflates a row or
 * reuses one, and fillingItem fills it. fillingItem sets the title, avatar, geo and category
 * fields, then runs initText, initLike, initGallery and initHint, then tints the card and attaches
 * click listeners. After fillingItem returns, getView hides more parts for own-event and profile
 * rows. Each row holds a horizontal RecyclerView of media. For single-media rows the strip width
 * is measured once into a field that all rows share. Like toggles and that measurement both call
 * notifyDataSetChanged to rebind every row.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvivex.Api.ApiClient;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.Hint;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeedAdapter extends BaseAdapter {

    /**
     * Kept as the caller's list reference, not copied; getCount and getItem read it directly, so
     * the caller's changes show after notifyDataSetChanged.
     */
    private List<FeedItem> mList;
    private LayoutInflater mInflater;
    /**
     * Pixel gap from feed_media_divide. createHolder uses it as the right inset between media
     * cells, and initGallery subtracts it from the measured strip width.
     */
    private int mRecyclerPadding;
    private Context mContext;
    private Set<String> eventsMonths;
    /**
     * Zero until the first single-media row is laid out. It is then set once in initGallery's
     * layout listener and reused by every later row.
     */
    private int mRecyclerWidth;

    /**
     * The initiator is the profile shown as the row's title, avatar and avatar click target.
     */
    private ProfileItem getProfileTitle(FeedItem item) {
        return item.getUserInitiator();
    }

    public FeedAdapter(Context context, List<FeedItem> objects) {
        this.mList = objects;
        this.mInflater = LayoutInflater.from(context);
        this.mRecyclerPadding = context.getResources().getDimensionPixelSize(R.dimen.feed_media_divide);
        this.eventsMonths = new HashSet<>();
        this.mContext = context;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public FeedItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Pairs with getItemViewType: each enum constant is its own view type, so a recycled row
        // only ever comes from an item of the same type. That is why getView can cast the tag and
        // trust the per-type setup done in createHolder.
        return FeedItem.FeedType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal always lies in 0..values().length-1, the range BaseAdapter requires for the
        // count above.
        return getItem(position).getFeedType().ordinal();
    }

    /**
     * Hides the view when text is null, equals "" or openView is false. A hidden view keeps its
     * old text. A null view is ignored, so the same binding code works on layouts that lack some
     * views.
     */
    private void setText(TextView tv, CharSequence text, boolean openView) {
        if (tv == null) return;
        if (text != null && !text.equals("") && openView) {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    private void setText(TextView tv, CharSequence text) {
        // Visibility here depends only on whether the text is non-empty.
        setText(tv, text, true);
    }

    /**
     * Calls getImageUrlSmall().equals, so the profile and its URL must both be non-null. Setting
     * resource 0 on an empty URL clears the picture a recycled row may still show.
     */
    private void setImage(ImageView iv, ProfileItem profileItem) {
        if (iv == null) return;
        if (!profileItem.getImageUrlSmall().equals("")) {
            ServiceMethods.loadRoundedImage(mInflater.getContext(), iv, profileItem.getImageUrlSmall(), true);
        } else {
            iv.setImageResource(0);
        }
    }

    /**
     * Binds the body text and its line limit, the item time and the geo map row. For items with an
     * activation date, it also binds the profile month or applies the closed-item hiding rules.
     */
    private void initText(FeedHolder holder, final FeedItem item) {
        CharSequence text = item.getText();
        // Consecutive items from the same day show one date header. fillingItem sets this view
        // before calling initText, so this hiding overrides that earlier setText.
        if (item.isOnSameDateAsPrevInFeed()) {
            if (holder.mTxtViewTitleTime != null) {
                holder.mTxtViewTitleTime.setVisibility(View.GONE);
            }
        }
        setText(holder.mTVFeedItemTime, item.getFeedItemTime());
        // Celebration rows prepend a bold header and show the whole text. With initiator name N
        // and birthday string S, the text becomes bold "N S" plus a newline, then the original
        // text.
        if (item.getFeedType() == FeedItem.FeedType.EVENT_CELEBRATION) {
            text = TextUtils.concat(ServiceMethods.getBoldText(item.getUserInitiator().getName() + " " + mInflater.getContext().getString(R.string.feed_birthday_title) + "\n"), text);
            holder.mTxtViewText.setMaxLines(Integer.MAX_VALUE);
            holder.mTxtViewText.setEllipsize(null);
        }else {
            // Other rows are clamped to two lines with a trailing ellipsis. Both branches set the
            // limit because a recycled row keeps whatever the previous item set.
            holder.mTxtViewText.setMaxLines(2);
            holder.mTxtViewText.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Public opened posts always show their text. Other items show it only when isOpenView is
        // true.
        if (item.getFeedId() == FeedItem.FEED_ID_POST_DID_OPEN_PUBLIC){
			setText(holder.mTxtViewText, text, true);
		}else {
			setText(holder.mTxtViewText, text, item.isOpenView());
		}
        // Rows shown inside a profile override the choice above and always show the text.
        if (item.isInProfile()) setText(holder.mTxtViewText, text, true);

        handleGeoMapLout(holder, item);

        if (item.getActivateDate() != null) {
            if (item.isInProfile()) {
                // Calendar.MONTH is zero-based, so it indexes R.array.month directly; month 0
                // picks the first entry, and the array needs at least 12 entries.
                setText(holder.mTxtViewMonth, mInflater.getContext().getResources().getStringArray(R.array.month)[item.getActivateDate().get(Calendar.MONTH)]);
            } else {
                if (item.getFeedType().equals(FeedItem.FeedType.EVENT_MY) || item.getFeedType().equals(FeedItem.FeedType.EVENT_MY_ADD)) {
                    // Own-event rows outside a profile hide the creation date. Their layout is
                    // assumed to contain that view, as it is not null-checked.
                    holder.mTxtViewCreateDate.setVisibility(View.GONE);
                } else {
                    // Repeats the hiding of closed items' text; it applies only when an activation
                    // date is present.
                    if (!item.isOpenView()) {
						if (item.getFeedId() != FeedItem.FEED_ID_POST_DID_OPEN_PUBLIC){
							holder.mTxtViewText.setVisibility(View.GONE);
						}
					}
                }
            }
        }
    }

    /**
     * The hint must not be null. The row is shown only when its image URL or text is not empty;
     * with text but no image, the bundled hint_gradient drawable is loaded instead.
     */
    private void initHint(FeedHolder holder, Hint hint) {
        if (holder.mHintContainer != null)
            holder.mHintContainer.setVisibility(View.GONE);
        if (hint.getImageItem() != null) {
            if (hint.getText() != null && holder.mImgHintMedia != null) {
                if (hint.getImageItem().getImageUrl().equals("") && hint.getText().equals("")) {
                    holder.mImgHintMedia.setImageResource(0);
                    holder.mHintContainer.setVisibility(View.GONE);
                } else {
                    holder.mHintContainer.setVisibility(View.VISIBLE);
                    if (hint.getImageItem().getImageUrl().equals("")) {
                        Uri uri = Uri.parse("android.resource://com.ixvivex/drawable/hint_gradient");
                        ServiceMethods.loadDarkImage(mInflater.getContext(), holder.mImgHintMedia, uri.toString(), null, true, true);
                    } else {
                        ServiceMethods.loadDarkImage(mInflater.getContext(), holder.mImgHintMedia, hint.getImageItem().getImageUrl(), null, true, true);
                    }
                    holder.mTxtHintName.setText(hint.getText());
                }
            }
        }
    }

    /**
     * The second check decides the final state. The map row is visible only when the item is geo
     * and its feed id is one of the four listed, and it is GONE in every other case.
     */
    private void handleGeoMapLout(FeedHolder holder, FeedItem item) {
        if (item.isGeo()) {
            if (holder.mFiGeoMapLout != null) {
                holder.mFiGeoMapLout.setVisibility(View.VISIBLE);
            }
        } else if (holder.mFiGeoMapLout != null) {
            holder.mFiGeoMapLout.setVisibility(View.GONE);
        }
        if (item.isGeo() && (item.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET || item.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET_PUBLIC
                || item.getFeedId() == FeedItem.FEED_ID_POST_DID_OPEN_PUBLIC || item.getFeedId() == FeedItem.FEED_ID_POST_DID_PUBLIC)) {
            if (holder.mFiGeoMapLout != null) {
                holder.mFiGeoMapLout.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.mFiGeoMapLout != null) {
                holder.mFiGeoMapLout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the activation date and time, the like count and state, the comment count and the like
     * listener. The activation date is read before any null check, so every item reaching this
     * method needs one.
     */
    private void initLike(final FeedHolder holder, final FeedItem item) {
        if (holder.mViewLike == null) return;

        // Builds "day month year" from the calendar fields, with the month name from
        // ServiceMethods.getMonthForInt, and adds a trailing comma below. Day 5 gives "5 <month>
        // <year>,".
        String actDate = (new Integer(item.getActivateDate().get(Calendar.DAY_OF_MONTH))).toString() + " " + ServiceMethods.getMonthForInt(item.getActivateDate().get(Calendar.MONTH))
                + " " + (new Integer(item.getActivateDate().get(Calendar.YEAR))).toString();
        setText(holder.mActivateDate, actDate + ",");
        // Hour and minute are joined as plain integers, so 09:05 is shown as "9:5".
        setText(holder.mActivateTime, item.getActivateDate().get(Calendar.HOUR_OF_DAY) + ":" + item.getActivateDate().get(Calendar.MINUTE));

        // Profile rows always get like and comment data here, but getView hides this row
        // afterwards for profile items. For them only the counts and the listener change.
        if (item.isInProfile()) {
            holder.mViewLike.setVisibility(View.VISIBLE);
            setText(holder.mBtnLike, "" + item.getLikeCount());
            setText(holder.mTxtComment, "" + item.getCommentCount());
            // The old listener is removed before setChecked. Otherwise restoring the checked state
            // on a recycled row would fire the previous item's listener and send a like request.
            holder.mBtnLike.setOnCheckedChangeListener(null);
            holder.mBtnLike.setChecked((item.isLikeChecked()));
            holder.mBtnLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Sends the like change, then rebinds all rows so counts and checked state are
                    // read from the items again.
                    ApiLoader.setLike(mInflater.getContext(), item, isChecked);
                    notifyDataSetChanged();
                }
            });
        } else {
            // Own-event rows outside a profile show likes regardless of open state.
            if (item.getFeedType().equals(FeedItem.FeedType.EVENT_MY) || item.getFeedType().equals(FeedItem.FeedType.EVENT_MY_ADD)) {
                holder.mViewLike.setVisibility(View.VISIBLE);
                setText(holder.mBtnLike, "" + item.getLikeCount());
                setText(holder.mTxtComment, "" + item.getCommentCount());
                holder.mBtnLike.setOnCheckedChangeListener(null);
                holder.mBtnLike.setChecked((item.isLikeChecked()));
                holder.mBtnLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ApiLoader.setLike(mInflater.getContext(), item, isChecked);
                        notifyDataSetChanged();
                    }
                });
            } else {
                // Other rows show the like row only once the item is open to view.
                if (!item.isOpenView()) {
                    holder.mViewLike.setVisibility(View.GONE);
                } else {
                    holder.mViewLike.setVisibility(View.VISIBLE);
                    setText(holder.mBtnLike, "" + item.getLikeCount());
                    setText(holder.mTxtComment, "" + item.getCommentCount());
                    holder.mBtnLike.setOnCheckedChangeListener(null);
                    holder.mBtnLike.setChecked((item.isLikeChecked()));
                    holder.mBtnLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ApiLoader.setLike(mInflater.getContext(), item, isChecked);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * Decides whether the media strip is visible, then builds a fresh ImageItemRecyclerAdapter for
     * the item's media on every bind, with per-type cell size, ids, progress bar and click
     * handling.
     */
    private void initGallery(final FeedHolder holder, final FeedItem item) {
        if (holder.mRecyclerMedia == null) return;

        // Four post ids are handled together. DID and DID_OPEN public posts show the strip only
        // when they have media. The two GEO_SET ids always hide it.
        if (item.getFeedId() == FeedItem.FEED_ID_POST_DID_OPEN_PUBLIC || item.getFeedId() == FeedItem.FEED_ID_POST_DID_PUBLIC
                || item.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET_PUBLIC || item.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET) {
            if (item.getFeedId() == FeedItem.FEED_ID_POST_DID_OPEN_PUBLIC || item.getFeedId() == FeedItem.FEED_ID_POST_DID_PUBLIC) {
                if (item.getListMedia().size() == 0) {
                    holder.mRecyclerMedia.setVisibility(View.GONE);
                } else {
                    holder.mRecyclerMedia.setVisibility(View.VISIBLE);
                }
            } else {
                holder.mRecyclerMedia.setVisibility(View.GONE);
            }
        } else {
            // All other ids show the strip only when the media list is non-empty and the item is
            // opened. The inner size check always passes here.
            if (item.getListMedia().size() == 0 || !item.isOpened()) {
                holder.mRecyclerMedia.setVisibility(View.GONE);
            } else {
                if (item.getListMedia().size() != 0) {
                    holder.mRecyclerMedia.setVisibility(View.VISIBLE);
                } else {
                    holder.mRecyclerMedia.setVisibility(View.GONE);
                }
            }
        }
        // Birthday items override the result above. With no media or not open to view, the method
        // returns before any adapter is built, so the strip keeps its previous adapter while
        // hidden.
        if (item.getFeedId() == FeedItem.FEED_ID_USER_BIRTHDAY){
            if (item.getListMedia().size() == 0 || !item.isOpenView()){
                holder.mRecyclerMedia.setVisibility(View.GONE);
                return;
            }else {
                holder.mRecyclerMedia.setVisibility(View.VISIBLE);
            }
        }

        List<FeedItem.FeedType> myTypes = new ArrayList<FeedItem.FeedType>() {{
            add(FeedItem.FeedType.EVENT_MY);
            add(FeedItem.FeedType.EVENT_MY_ADD);
        }};
        boolean myType = myTypes.contains(item.getFeedType());

        ImageItemRecyclerAdapter adapter = new ImageItemRecyclerAdapter(mInflater.getContext(), R.layout.item_media, item.getListMedia());
        adapter.getAdapter().setImgViewId(R.id.img_galery);
        adapter.getAdapter().setImgBtnId(R.id.img_galery_play);
        // Own-event rows outside a profile hide the strip. Their play button is fixed at 80 by 80
        // pixels, centred, and they use the SMALL show type.
        if (myType) {
            if (!item.isInProfile()) {
                holder.mRecyclerMedia.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(80, 80);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            adapter.getAdapter().getMapParam().put(R.id.img_galery_play, param);
            adapter.getAdapter().setShowType(ImageItemAdapter.ImageShowType.SMALL);
        }
        if (item.getFeedType() == FeedItem.FeedType.EVENT_PUBLIC) {
            adapter.getAdapter().setPrgBarId(R.id.prg_bar);
        }
        // Celebration media get no click handler. For every other type the same listener serves
        // both the image and the play button.
        if (item.getFeedType() != FeedItem.FeedType.EVENT_CELEBRATION) {
            ImageItem.OnItemClickListener click = ServiceMethods.getImageFeedClick(mInflater.getContext(), item);
            adapter.getAdapter().getMapClick().put(R.id.img_galery, click);
            adapter.getAdapter().getMapClick().put(R.id.img_galery_play, click);
        }

        // Own-event rows and rows with zero or several media use square cells mRecyclerHeight
        // pixels wide. That height stays 0 for feed types createHolder does not set.
        if (myType || item.getListMedia().size() != 1) {
            adapter.setLayoutParams(new ViewGroup.LayoutParams(holder.mRecyclerHeight, holder.mRecyclerHeight));
        } else {
            // The width is unknown before the first layout, so the first single-media rows get
            // width 0. After layout the listener stores strip width minus padding; a 1080 px strip
            // with a 16 px gap gives 1064 px. It removes itself, since each notify triggers
            // another layout, and rebinds all rows.
            if (mRecyclerWidth == 0) {
                ViewTreeObserver vto = holder.mRecyclerMedia.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mRecyclerWidth = holder.mRecyclerMedia.getWidth() - mRecyclerPadding;
                        holder.mRecyclerMedia.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        notifyDataSetChanged();
                    }
                });
            }
            adapter.setLayoutParams(new ViewGroup.LayoutParams(mRecyclerWidth, holder.mRecyclerHeight));
        }
        holder.mRecyclerMedia.setAdapter(adapter);
    }

    /**
     * Starts from an empty suffix and appends a space plus the action when one exists, so action
     * "opened" gives " opened". getFeedName then combines that suffix with the initiator.
     */
    private CharSequence getTitle(FeedItem item) {
        String title = "";

        if (item.getAction() != null && !item.getAction().isEmpty()) {
            title += " " + item.getAction();
        }

        CharSequence res = ServiceMethods.getFeedName(mInflater.getContext(), getProfileTitle(item), title);
        // Public DID posts also get " <from> " and the author's name. This call to getFeedName
        // also receives R.string.from_you.
        if (item.getFeedId() == FeedItem.FEED_ID_POST_DID_PUBLIC || item.getFeedId() == FeedItem.FEED_ID_POST_DID_OPEN_PUBLIC) {
            res = TextUtils.concat(res, " " + mInflater.getContext().getString(R.string.from) + " ");
            res = TextUtils.concat(res, ServiceMethods.getFeedName(mInflater.getContext(), item.getUserAuthor(), R.string.from_you, ""));
        }

        return res;
    }

    /**
     * Public so the avatar view id can be looked up from outside. createHolder uses it to find the
     * avatar.
     */
    public int getImageProfileId() {
        return R.id.img_feed_profile;
    }

    /**
     * Called once per inflated row. findViewById returns null for views the chosen layout lacks,
     * so those holder fields stay null, and later binding code checks many of them.
     */
    private FeedHolder createHolder(View v, FeedItem item) {
        FeedHolder h = new FeedHolder();

        h.mFiGeoMapLout = (RelativeLayout) v.findViewById(R.id.fi_geo_map_lout);

        h.mViewWhom = v.findViewById(R.id.lout_feed_whom);
        h.mViewProfile = v.findViewById(R.id.lout_feed_profile);
        h.mViewAuthor = v.findViewById(R.id.lout_feed_profile_author);
        h.mViewColor = v.findViewById(R.id.lout_color);

        h.mTxtViewWhom = (TextView) v.findViewById(R.id.txt_feed_whom);
        h.mImgViewProfile = (ImageView) v.findViewById(getImageProfileId());
        h.mImgViewAuthor = (ImageView) v.findViewById(R.id.img_feed_profile_author);
        h.mTxtViewTitleTime = (TextView) v.findViewById(R.id.txt_feed_title_time);
        h.mTVFeedItemTime = (TextView) v.findViewById(R.id.txt_feed_item_time);
        h.mTxtViewTitle = (TextView) v.findViewById(R.id.txt_feed_title);
        h.mTxtViewAuthor = (TextView) v.findViewById(R.id.txt_feed_profile_author);
        h.mRecyclerMedia = (RecyclerView) v.findViewById(R.id.rv_media);

        h.mHintContainer = (RelativeLayout) v.findViewById(R.id.feed_post_hint_container);
        h.mImgHintMedia = (ImageView) v.findViewById(R.id.img_feed_post_hint);
        h.mTxtHintName = (TextView) v.findViewById(R.id.txt_feed_post_hint);
        h.mTxtHintTitle = (TextView) v.findViewById(R.id.txt_feed_post_hint_title);

        h.mTxtViewMonth = (TextView) v.findViewById(R.id.txt_feed_month);
        h.mTxtViewCreateDate = (TextView) v.findViewById(R.id.txt_feed_create_date);
        h.mTxtViewDate = (TextView) v.findViewById(R.id.txt_date);
        h.mTxtViewYear = (TextView) v.findViewById(R.id.txt_feed_year);

        h.mTxtViewText = (TextView) v.findViewById(R.id.txt_feed_text);
        h.mTxtViewMap = (TextView) v.findViewById(R.id.txt_feed_map);
        h.mTxtViewMapPlace = (TextView) v.findViewById(R.id.txt_map_place);

        h.mViewLike = v.findViewById(R.id.lout_feed_like);
        h.mActivateDate = (TextView) v.findViewById(R.id.txt_feed_activate_date);
        h.mActivateTime = (TextView) v.findViewById(R.id.txt_feed_activate_time);
        h.mBtnLike = (CheckBox) v.findViewById(R.id.btn_feed_like);
        h.mTxtComment = (TextView) v.findViewById(R.id.txt_feed_comment);
        h.mImgViewMenu = (ImageView) v.findViewById(R.id.btn_feed_menu);
        h.mBtnAddCapsule = (Button) v.findViewById(R.id.btn_feed_add_capsule);

        h.mCategoryLout = (LinearLayout) v.findViewById(R.id.lout_cat_feed);
        h.mCatImg = (ImageView) v.findViewById(R.id.img_cat_feed);
        h.mCatTxt = (TextView) v.findViewById(R.id.txt_cat_feed);

        h.mBeautyActDateLout = (LinearLayout) v.findViewById(R.id.lout_beauty_act_date);

        // Decoration and layout manager are added only here. Adding the decoration on every bind
        // would stack one more inset each time a row is reused.
        if (h.mRecyclerMedia != null) {
            h.mRecyclerMedia.addItemDecoration(new DecoratorSpace(new Rect(0, 0, mRecyclerPadding, 0)));
            h.mRecyclerMedia.setLayoutManager(new LinearLayoutManager(mInflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }

        // Setup that depends only on the type is done once per row, since recycling keeps types
        // apart. EVENT_MY shows the profile block and EVENT_MY_ADD shows the recipients block. The
        // types listed set the media height in pixels, and all others leave it 0.
        switch (item.getFeedType()) {
            case EVENT_PUBLIC:
                if (h.mRecyclerMedia != null)
                    h.mRecyclerHeight = mInflater.getContext().getResources().getDimensionPixelSize(R.dimen.feed_event_media_height);
                break;
            case EVENT_MY:
                // Own-event layouts are assumed to contain both the recipients and the profile
                // views, as neither is null-checked.
                h.mViewWhom.setVisibility(View.GONE);
                h.mViewProfile.setVisibility(View.VISIBLE);
                if (h.mRecyclerMedia != null)
                    h.mRecyclerHeight = mInflater.getContext().getResources().getDimensionPixelSize(R.dimen.feed_event_my_media_height);
                break;
            case EVENT_MY_ADD:
                h.mViewWhom.setVisibility(View.VISIBLE);
                h.mViewProfile.setVisibility(View.GONE);
                if (h.mRecyclerMedia != null)
                    h.mRecyclerHeight = mInflater.getContext().getResources().getDimensionPixelSize(R.dimen.feed_event_my_media_height);
                break;
            case EVENT_CELEBRATION:
                if (h.mRecyclerMedia != null)
                    h.mRecyclerHeight = mInflater.getContext().getResources().getDimensionPixelSize(R.dimen.feed_event_celebration_media_height);
                break;
            default:
                break;
        }

        return h;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final FeedItem item = getItem(position);
        FeedHolder h;
        // EVENT_STOCK gets its own layout, and every unlisted type, including EVENT_CELEBRATION,
        // falls to the celebration layout.
        if (view == null) {
            switch (item.getFeedType()) {
                case EVENT_PUBLIC:
                    view = mInflater.inflate(R.layout.item_feed_event, parent, false);
                    break;
                case EVENT_MY:
                case EVENT_MY_ADD:
                    view = mInflater.inflate(R.layout.item_feed_event_my, parent, false);
                    break;
                case EVENT_STOCK:
                    view = mInflater.inflate(R.layout.item_feed_event_juridical, parent, false);
                    break;
                default:
                    view = mInflater.inflate(R.layout.item_feed_event_celebration, parent, false);
                    break;
            }
            h = createHolder(view, item);
            view.setTag(h);
        } else {
            h = (FeedHolder) view.getTag();
        }

        // fillingItem runs before the overrides below, so they have the last word on visibility.
        fillingItem(h, item);

        List<FeedItem.FeedType> myTypes = new ArrayList<FeedItem.FeedType>() {{
            add(FeedItem.FeedType.EVENT_MY);
            add(FeedItem.FeedType.EVENT_MY_ADD);
        }};
        boolean myType = myTypes.contains(item.getFeedType());
        // Own-event rows outside a profile collapse to their header. Media, text and likes are
        // hidden after fillingItem may have shown them.
        if (myType && !item.isInProfile()) {
            closeMyType(h);
        }

        // Profile rows never show the like row, whatever initLike set.
        if (item.isInProfile()) h.mViewLike.setVisibility(View.GONE);

        return view;
    }

    /**
     * Needs all three views present in the row, as none is null-checked.
     */
    private void closeMyType(FeedHolder h) {
        h.mRecyclerMedia.setVisibility(View.GONE);
        h.mTxtViewText.setVisibility(View.GONE);
        h.mViewLike.setVisibility(View.GONE);
    }

    /**
     * Binds every holder view from the item. Order matters: fields set early may be hidden later
     * by initText, the author block or getView.
     */
    private void fillingItem(FeedHolder h, final FeedItem item) {
        if (item.isInProfile()) {
            // The title is black in both branches. Only the profile branch relies on the title
            // view existing.
            h.mTxtViewTitle.setTextColor(Color.BLACK);
        } else {
            if (h.mTxtViewTitle != null)
                h.mTxtViewTitle.setTextColor(Color.BLACK);
        }
        setText(h.mTxtViewTitle, getTitle(item));
        if (h.mTxtViewTitle != null) {
            // LinkMovementMethod lets any clickable spans in the title receive taps. The view
            // click also forwards to the item itself.
            h.mTxtViewTitle.setMovementMethod(LinkMovementMethod.getInstance());
            h.mTxtViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.click();
                }
            });
        }
        setImage(h.mImgViewProfile, getProfileTitle(item));

        setText(h.mTxtViewWhom, ServiceMethods.getBoldText(item.getWhom()));

        setText(h.mTxtViewTitleTime, item.getFeedItemTitleDate());

        // Runs before the geo place and address are read, so those reads see any change it makes
        // to the item.
        ServiceMethods.checkEmptyGeoPlace(item);
        setText(h.mTxtViewMapPlace, item.getGeoPlace());
        setText(h.mTxtViewMap, item.getGeoAddress());
        if (h.mTxtViewCreateDate != null)
            h.mTxtViewCreateDate.setText(item.getCreateDate());

        if (h.mCatImg != null && h.mCatTxt != null) {
            ServiceMethods.resolveCategory(item, h.mCatImg, h.mCatTxt);
        }

        // initText runs after the title date is set above, so its same-day hiding sticks.
        // initGallery runs before getView's closeMyType.
        initText(h, item);
        initLike(h, item);
        initGallery(h, item);
        initHint(h, item.getHint());
        if (h.mBeautyActDateLout != null) {
            // Birthday rows show a separate date block. Calendar.MONTH 2 picks entry 2 of
            // R.array.month, and day of month 3 shows "3".
            if (item.getFeedId() == FeedItem.FEED_ID_USER_BIRTHDAY) {
                h.mBeautyActDateLout.setVisibility(View.VISIBLE);
                setText(h.mTxtViewMonth, mInflater.getContext().getResources().getStringArray(R.array.month)[item.getActivateDate().get(Calendar.MONTH)]);
                setText(h.mTxtViewDate, "" + item.getActivateDate().get(Calendar.DAY_OF_MONTH));
                setText(h.mTxtViewYear, "" + item.getActivateDate().get(Calendar.YEAR));
            } else {
                h.mBeautyActDateLout.setVisibility(View.GONE);
            }
        }
        // The category row shows for geo-set and opened-public posts, for DID public, opened,
        // comment and like-add posts that are geo, and for any geo item in a profile. The first
        // branch assumes the layout has that row.
        if (item.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET_PUBLIC
                || (item.getFeedId() == FeedItem.FEED_ID_POST_DID_PUBLIC && item.isGeo())
                || item.getFeedId() == FeedItem.FEED_ID_POST_DID_OPEN_PUBLIC
                || item.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET
                || (item.getFeedId() == FeedItem.FEED_ID_POST_OPENED && item.isGeo())
                || (item.getFeedId() == FeedItem.FEED_ID_POST_COMMENT && item.isGeo())
                || (item.getFeedId() == FeedItem.FEED_ID_POST_LIKE_ADD && item.isGeo())
                || (item.isInProfile() && item.isGeo())) {
            h.mCategoryLout.setVisibility(View.VISIBLE);
        } else {
            if (h.mCategoryLout != null) {
                h.mCategoryLout.setVisibility(View.GONE);
            }
        }

        if (h.mViewAuthor != null) {
            // The author block shows only for public DID posts, where the title already names both
            // initiator and author.
            if (item.getFeedId() == FeedItem.FEED_ID_POST_DID_PUBLIC || item.getFeedId() == FeedItem.FEED_ID_POST_DID_OPEN_PUBLIC) {
                h.mViewAuthor.setVisibility(View.VISIBLE);
            } else {
                h.mViewAuthor.setVisibility(View.GONE);
            }
            // For EVENT_MY the profile block and author block take turns, so only one avatar area
            // is visible.
            if (item.getFeedType() == FeedItem.FeedType.EVENT_MY) {
                if (h.mViewAuthor.getVisibility() == View.VISIBLE) {
                    h.mViewProfile.setVisibility(View.GONE);
                } else {
                    h.mViewProfile.setVisibility(View.VISIBLE);
                }
            }
            // EVENT_MY_ADD rows show their recipients in place of the sender and its title.
            if (item.getFeedType() == FeedItem.FeedType.EVENT_MY_ADD)
                h.mTxtViewTitle.setVisibility(View.GONE);
            setImage(h.mImgViewAuthor, item.getUserAuthor());
            setText(h.mTxtViewCreateDate, item.getCreateDate());
            h.mTxtViewAuthor.setMovementMethod(LinkMovementMethod.getInstance());
            setText(h.mTxtViewAuthor, ServiceMethods.getFeedName(mInflater.getContext(), item.getUserAuthor(), ""));
            h.mTxtViewAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.click();
                }
            });

            // The author avatar opens the author, while the author name forwards to the item.
            h.mImgViewAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.getUserAuthor().click();
                }
            });
        }

        // Default card colour is white. Closed items with one of the listed post ids are tinted.
        // Public geo posts are tinted when written by another user and not open to all. Checked
        // items stay white, and of the rest, geo items get feed_geo and others feed_time.
        int color = android.R.color.white;
        if ((!item.isOpenView() && (item.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET
                || item.getFeedId() == FeedItem.FEED_ID_POST_TIME_SEND
                || item.getFeedId() == FeedItem.FEED_ID_POST_COMMENT
                || item.getFeedId() == FeedItem.FEED_ID_POST_COMMENT_REPLY
                || item.getFeedId() == FeedItem.FEED_ID_POST_COMMENT_REPLY
                || item.getFeedId() == FeedItem.FEED_ID_POST_LIKE_ADD))
                || (!item.getUserAuthor().getUserID().equals(ApiClient.getInstance().getUserId()) && !item.isOpenToAll() && item.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET_PUBLIC)) {
            if (item.isChecked()) {
                color = android.R.color.white;
            } else {
                if (item.isGeo()) {
                    color = R.color.feed_geo;
                } else {
                    color = R.color.feed_time;
                }
            }
        }
        // Outside a profile the card shape is tinted with SRC_ATOP, which keeps its outline and
        // paints it in the chosen colour.
        if (h.mViewColor != null && !item.isInProfile()) {
            Drawable drw = ContextCompat.getDrawable(mInflater.getContext(), R.drawable.item_shape_feed);
            drw.setColorFilter(ContextCompat.getColor(mInflater.getContext(), color),
                    PorterDuff.Mode.SRC_ATOP);
            h.mViewColor.setBackground(drw);
        }
        if (item.isInProfile()) {
            // Inside a profile the colour resource itself becomes the profile block background.
            h.mViewProfile.setBackground(ContextCompat.getDrawable(mInflater.getContext(), color));
        }

        // Every layout is assumed to have the avatar view, as it is not null-checked.
        h.mImgViewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getProfileTitle(item).click();
            }
        });

        if (h.mImgViewMenu != null) {
            // EVENT_MY/EVENT_MY_ADD rows show the menu only in the profile and only when a menu
            // listener exists. A row without one keeps it hidden, whatever it showed before.
            h.mImgViewMenu.setVisibility(View.GONE);
            if (item.getFeedType().equals(FeedItem.FeedType.EVENT_MY) || item.getFeedType().equals(FeedItem.FeedType.EVENT_MY_ADD)) {
                if (item.isInProfile()) {
                    if (item.getMenuClickListener() != null) {
                        h.mImgViewMenu.setVisibility(View.VISIBLE);
                        h.mImgViewMenu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                item.getMenuClickListener().onItemClick(item);
                            }
                        });
                    }
                } else {
                    h.mImgViewMenu.setVisibility(View.GONE);
                }
            } else {
                if (item.getMenuClickListener() != null) {
                    h.mImgViewMenu.setVisibility(View.VISIBLE);
                    h.mImgViewMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.getMenuClickListener().onItemClick(item);
                        }
                    });
                }
            }
        }
        // Starts the add-capsule screen with the initiator's user id and the activation time in
        // milliseconds, so that time must be non-null by click time.
        if (h.mBtnAddCapsule != null) {
            h.mBtnAddCapsule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceMethods.startActivityAddCapsule(mInflater.getContext(), 0,
                            item.getUserInitiator().getUserID(), item.getActivateDate().getTimeInMillis(), true);
                }
            });
        }
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row. A field is null when
     * the row's layout lacks that view, and mRecyclerHeight is the media cell height in pixels.
     */
    public class FeedHolder {
        private View mViewWhom;
        private View mViewProfile;
        private View mViewAuthor;
        public ImageView mCatImg;
        public LinearLayout mCategoryLout;
        public TextView mCatTxt;

        private TextView mTxtViewWhom;
        private TextView mTxtViewAuthor;
        private TextView mTxtViewTitle;
        private TextView mTxtViewText;
        private TextView mTVFeedItemTime;
        private TextView mTxtViewMap;
        private TextView mTxtViewMapPlace;
        private RelativeLayout mFiGeoMapLout;
        private ImageView mImgViewProfile;
        private ImageView mImgViewAuthor;
        private RecyclerView mRecyclerMedia;
        private LinearLayout mBeautyActDateLout;
        private RelativeLayout mHintContainer;
        private ImageView mImgHintMedia;
        private TextView mTxtHintName;
        private TextView mTxtHintTitle;

        private TextView mTxtViewTitleTime;
        private TextView mMyOpenDateTV;

        private TextView mActivateDate;
        private TextView mActivateTime;
        private View mViewLike;
        private CheckBox mBtnLike;
        private TextView mTxtComment;
        private ImageView mImgViewMenu;
        private Button mBtnAddCapsule;

        private int mRecyclerHeight;

        private View mViewColor;
        private TextView mTxtViewMonth;
        private TextView mTxtViewCreateDate;
        private TextView mTxtViewDate;
        private TextView mTxtViewYear;
    }
}
