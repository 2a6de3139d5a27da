/*
 * Shows one feed post in detail (author, text, media, an optional map and category, a paged
 * horizontal strip of likers and a comment list with replies) and lets the user like, comment,
 * reply, report a comment and open the feed menu. onCreate reads the FeedItem from the intent,
 * inflates a header with the post views and attaches it to the comment ListView; init,
 * initCategory, initListComment and initLikes then fill it and send the comment and like requests
 * through ApiClient. The reply menu, the text watcher and addComment share the reply state, and
 * addComment's response callback inserts the new comment and resets that state. Changes to the
 * post, such as like, opened flag, share flag or comment count, are made on mFeedItem, which
 * onBackPressed returns to the caller as the activity result.
 */
package com.ixvivex.OtherActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.ixvivex.Adapter.CommentAdapter;
import com.ixvivex.Adapter.CommentAdapter.CommentItem;
import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiClient.AbuseType;
import com.ixvivex.Api.ApiClient.MapJSON;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Api.ApiResult.ApiJsonArrayListener;
import com.ixvivex.Api.ApiResult.ApiResultListener;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.RecyclerLoader;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.FeedItem.FeedCalendar;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;
import com.ixvivex.Slide.ActivitySlide;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityFeedContent extends ActivitySlide implements OnMapReadyCallback {
    public static final String PUT_EXTRA_FEED_ITEM = "PUT_EXTRA_FEED_ITEM";
    public static String TRANSITION_FROM_NOTIFICATION_BAR = "TRANSITION_FROM_NOTIFICATION_BAR";
    private ApiClient mApiClient;
    private ImageItemRecyclerAdapter mAdapterLikes;
    private CommentAdapter mAdapterComment;
    private FeedItem mFeedItem;
    private RecyclerView mRvMedia;
    private RecyclerLoader mRvLikes;
    private List<ImageItem> mListLikes;
    private List<CommentItem> mListComment;
    private ProfileItem mUser;
    private ListView mLvComment;
    private EditText mTxtComment;
    private CheckBox mBtnLike;
    private DialogMenuListView mLvMenu;
    /**
     * Id of the comment being replied to; 0 means the next comment is top-level.
     */
    private int mCommentReplyToId;
    /**
     * Styled prefix put into the editor for a reply, the addressee's name plus the separator. The
     * watcher compares the editor text against it.
     */
    private CharSequence mCommentReplyText;
    private final String SEPARATOR_SUB_COMMENT = ",";
    /**
     * Index in mListComment where the next posted comment is inserted: the list size for a
     * top-level comment, or the slot after a thread for a reply.
     */
    private int mCommentAddPos;
    private View mMapView;
    private Boolean mTransitionFromNotificationBar = false;

    /**
     * With a null view the id is looked up in the activity layout (title area), otherwise inside
     * the given header. Empty text hides the view instead of leaving a blank line.
     */
    private TextView setText(View view, int id, CharSequence text) {
        TextView txtView;
        if (view == null)
            txtView = findViewById(id); else
            txtView = view.findViewById(id);

        if (text == null || text.equals("")) {
            txtView.setVisibility(View.GONE);
        } else {
            txtView.setVisibility(View.VISIBLE);
            // Resets any line limit and ellipsizing from the layout so the whole text shows.
            txtView.setMaxLines(Integer.MAX_VALUE);
            txtView.setEllipsize(null);
            txtView.setText(text);
        }
        return txtView;
    }

    private void clearReplyTo() {
        mCommentReplyToId = 0;
        mCommentReplyText = "";
        // Pointing the insert position at the end makes the next comment an appended top-level
        // one.
        mCommentAddPos = mListComment.size();
    }

    /**
     * Sends the trimmed editor text as a comment. Blank input does nothing. The comment is added
     * locally only when the server answers without error.
     */
    private void addComment() {
        String text = mTxtComment.getText().toString().trim();
        if (!text.isEmpty()) {
            MapJSON params = new MapJSON()
                    .putMapJSON("POST_ID", mFeedItem.getPostId())
                    .putMapJSON("TEXT", text);
            // A reply keeps the insert position chosen from the menu. A top-level comment goes to
            // the end of the list.
            if (mCommentReplyToId != 0) {
                params.putMapJSON("REPLY_TO", mCommentReplyToId + "");
            } else
                mCommentAddPos = mListComment.size();

            // The request is asynchronous. The callback reads mCommentReplyToId and mCommentAddPos
            // when the response arrives, so these fields must still hold the values set for this
            // comment.
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(this, "post/comments.add/"), params, new ApiResultListener() {
                @Override
                public void onResult(ApiResult result) {
                    try {
                        if (result.isError()) { return; }

                        // Author name and photo come from mUser, which the profile load started in
                        // onCreate fills.
                        CommentItem item = CommentItem.copyFrom(mUser);
                        item.setReplyToId(mCommentReplyToId);
                        item.setCommentId(result.getInt("COMMENT_ID"));
                        // The timestamp is the current local time, not a server value.
                        initComment(item, text, new FeedCalendar());
                        mListComment.add(mCommentAddPos, item);
                        mAdapterComment.notifyDataSetChanged();
                        mLvComment.setSelection(mCommentAddPos);
                        // The raised count travels back to the caller inside mFeedItem when the
                        // activity finishes.
                        mFeedItem.setCommentCount(mFeedItem.getCommentCount() + 1);
                    } finally {
                        // Runs on error and on exceptions as well, so the next comment never
                        // inherits a stale reply target.
                        clearReplyTo();
                    }
                }
            });

            // The editor is cleared before the response arrives. The watcher ignores empty text,
            // so clearing does not reset the reply state; the callback's finally block does.
            mTxtComment.getText().clear();
            ServiceMethods.hideKeyboard(this, mTxtComment);
        }
    }

    /**
     * Builds the per-comment dialog: reply, report abuse and cancel. addPos is the list index
     * where a reply to this comment will be inserted.
     */
    private void showMenuComment(final int addPos, final CommentItem comment) {
        mLvMenu.clear();

        mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_chat, getString(R.string.menu_comment_add), new ImageItem.OnItemClickListener() {
            @Override
            public void onItemClick(ImageItem item) {
                mCommentAddPos = addPos;
                mCommentReplyToId = comment.getCommentId();
                // With the name "Ann" the prefix becomes "Ann,". initComment later splits on this
                // same separator to bold the name.
                mCommentReplyText = comment.getFullName() + SEPARATOR_SUB_COMMENT;
                SpannableString span = ServiceMethods.getBoldText(mCommentReplyText);
                // The colour span covers the whole prefix, separator included. The watcher removes
                // it if the prefix is edited.
                span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ActivityFeedContent.this, R.color.purple)),
                        0, mCommentReplyText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mCommentReplyText = span;
                // A trailing space follows the prefix, and the cursor moves to the end so typing
                // continues after it.
                mTxtComment.setText(TextUtils.concat(mCommentReplyText, " "));
                mTxtComment.setSelection(mTxtComment.getText().length());
                mTxtComment.requestFocus();
            }
        }));

        mLvMenu.addItem(new ImageItem(R.drawable.ic_menu_abuse, getString(R.string.menu_comment_abus),
                ServiceMethods.getAbuseClick(this, AbuseType.COMMENT, comment.getCommentId() + "")));

        // The cancel entry has no listener and only closes the dialog.
        mLvMenu.addItem(new ImageItem(R.drawable.ic_close, getString(R.string.menu_cancel)));
        mLvMenu.show(getFragmentManager());
    }

    /**
     * Sets the display text, short date notes and profile click of a comment. Used both for loaded
     * comments and for ones just posted.
     */
    private void initComment(CommentItem item, String strComment, FeedCalendar datetime) {
        CharSequence comment = strComment;
        try {
            // Replies start with the addressee's name: show it in bold
            if (item.getReplyToId() != 0) {
                // If the text has no separator, indexOf gives -1 and substring throws. The catch
                // then falls back to the plain text.
                int i = strComment.indexOf(SEPARATOR_SUB_COMMENT);
                comment = ServiceMethods.getBoldText(strComment.substring(0, i));
                // Removes the bolded name from the raw string and appends the remainder. "Ann, hi"
                // becomes bold "Ann" followed by ", hi".
                comment = TextUtils.concat(comment, strComment.replace(comment, ""));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            comment = strComment;
        }

        item.setText(comment);
        item.setNotes(datetime.getDateTime(FeedCalendar.FORMAT_SHORT));

        ServiceMethods.setProfileClick(this, item);
    }

    /**
     * Binds the comment adapter to its row views, loads all comments of the post in one request,
     * and installs the tap handler that opens the per-comment menu.
     */
    private void initListComment() {
        mLvComment.setAdapter(mAdapterComment);
        mAdapterComment.getAdapter().setImgViewId(R.id.img_friend_photo);
        mAdapterComment.getAdapter().setTxtViewId(R.id.txt_friend_text);

        mAdapterComment.getAdapter().setTxtViewNotes(R.id.txt_friend_notes);
        mAdapterComment.getAdapter().setTxtViewFullNameId(R.id.txt_friend_fullname);

        mAdapterComment.getAdapter().setShowType(ImageItemAdapter.ImageShowType.SMALL);
        mAdapterComment.getAdapter().setFitAndCrop(true);
        // Tapping a commenter's photo runs that item's own click action.
        mAdapterComment.getAdapter().getMapClick().put(R.id.img_friend_photo, new PhotoClick());

        // Comments are appended in the order the server returns them. The tap handler treats
        // consecutive entries with a nonzero reply id after a comment as that comment's replies.
        mApiClient.apiSend(mApiClient.getUrlWithUserSession(this, "post/comments.get/"),
                new MapJSON().putMapJSON("POST_ID", mFeedItem.getPostId()), new ApiResultListener() {
            @Override
            public void onResult(final ApiResult result) {
                if (!result.isError()) {
                    try {
                        result.getValueFromArray(result.getJSONResult().getJSONArray("comments"), new ApiJsonArrayListener() {
                            @Override
                            public void onGetValue(JSONObject obj) {
                                try {
                                    // REPLY_TO is the parent comment id; 0 marks a top-level
                                    // comment.
                                    CommentItem item = new CommentItem(result.getInt(obj, "ID"), result.getInt(obj, "REPLY_TO"));
                                    ApiLoader.loadProfileMinInfo(item, result, obj.getJSONObject("USER"));

                                    FeedCalendar date = new FeedCalendar();
                                    date.setDateTime(obj.getString("DATE_CREATE"));
                                    String text = obj.getString("TEXT");
                                    initComment(item, text, date);
                                    mListComment.add(item);
                                } catch (Exception ex) {
                                    // A malformed entry is only logged and skipped, so the
                                    // remaining comments still load.
                                    ex.printStackTrace();
                                }
                            }
                        });

                        // Refreshes once after the whole array is parsed, not per item.
                        mAdapterComment.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        mLvComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The list has a header view, so the clicked comment is at pos - 1 and a tap on
                // the header (pos 0) offers no menu; a reply is inserted after the clicked comment
                // and its existing replies
                if (pos < 1) return;
                // ListView position pos maps to adapter item pos - 1, so getItem(pos) is the entry
                // after the tapped one. For items [A, r1, r2, B], where r1 and r2 are replies,
                // tapping A gives pos 1. The loop skips r1 and r2 and stops at B with addPos 3, so
                // a reply lands before B.
                int addPos = pos;
                for (; (addPos < mAdapterComment.getCount() && mAdapterComment.getItem(addPos).getReplyToId() != 0); addPos++) ;
                showMenuComment(addPos, mAdapterComment.getItem(pos - 1));
            }
        });
    }

    /**
     * Sets up the horizontal likers strip as square round photos. The RecyclerLoader requests
     * pages through onLoadNext, and each response appends users to mListLikes.
     */
    private void initLikes() {
        mAdapterLikes.getAdapter().setFitAndCrop(true);
        mAdapterLikes.getAdapter().setIsRounded(true);
        mAdapterLikes.getAdapter().setImgViewId(R.id.img_friend_photo);
        mAdapterLikes.getAdapter().setShowType(ImageItemAdapter.ImageShowType.SMALL);
        mAdapterLikes.getAdapter().getMapClick().put(R.id.img_friend_photo, new PhotoClick());
        // Each liker cell is a square whose side is the capsule friend height.
        mAdapterLikes.setLayoutParams(new LayoutParams(
                                                            getResources().getDimensionPixelSize(R.dimen.feed_capsule_friend_height),
                                                            getResources().getDimensionPixelSize(R.dimen.feed_capsule_friend_height)));

        mRvLikes.setAdapter(mAdapterLikes);
        // Adds spacing only on the right of each cell.
        mRvLikes.addItemDecoration(new DecoratorSpace(new Rect(0,
                                                                0,
                                                                getResources().getDimensionPixelSize(R.dimen.slide_padding_gallery),
                                                                0)));
        mRvLikes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRvLikes.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(int curPage) {
                // The page number comes from RecyclerLoader, and the response's "pages" value caps
                // how many pages it will ask for.
                mApiClient.apiSend(mApiClient.getUrlWithUserSession(ActivityFeedContent.this, "post/likes.get/"),
                        new MapJSON().putMapJSON("POST_ID", mFeedItem.getPostId()).putMapJSON("PAGE", "" + curPage), new ApiResultListener() {
                    @Override
                    public void onResult(final ApiResult result) {
                        if (!result.isError()) {
                            // The page limit is recorded before parsing, so it is kept even if the
                            // LIKES array fails to parse.
                            mRvLikes.setMaxPage(result.getInt("pages"));
                            try {
                                result.getValueFromArray(result.getJSONResult().getJSONArray("LIKES"), new ApiJsonArrayListener() {
                                    @Override
                                    public void onGetValue(JSONObject obj) {
                                        try {
                                            ProfileItem item = new ProfileItem();
                                            ApiLoader.loadProfileMinInfo(item, result, obj.getJSONObject("USER"));
                                            ServiceMethods.setProfileClick(ActivityFeedContent.this, item);
                                            mListLikes.add(item);
                                        } catch (Exception ex) {
                                            // A bad entry is skipped so the other likers on the
                                            // page still show.
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            mAdapterLikes.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills the header and title views from mFeedItem and builds the media list. It must run after
     * onCreate has looked up mRvMedia, mBtnLike and mMapView.
     */
    private void init(View header) {
        ImageView profile = findViewById(R.id.img_feed_profile_author);
        ServiceMethods.setProfileClick(this, mFeedItem.getUserAuthor());
        ServiceMethods.loadRoundedImage(this, profile, mFeedItem.getUserAuthor().getImageUrlSmall(), true);

        setText(header, R.id.txt_feed_whom, mFeedItem.getWhom());

        // Non-geo posts show their activation date in the header.
        if (!mFeedItem.isGeo()) {
            TextView timeCapActDateTxt = header.findViewById(R.id.txt_time_cap_act_date);
            timeCapActDateTxt.setVisibility(View.VISIBLE);
            setText(header, R.id.txt_time_cap_act_date, mFeedItem.getActivateDate().getDateTime());
        }
        setText(header, R.id.txt_feed_text, mFeedItem.getText());

        // The movement method lets clickable spans in the author name respond to taps.
        setText(null, R.id.txt_feed_profile_author,
                        ServiceMethods.getFeedName(this, mFeedItem.getUserAuthor(), ""))
                .setMovementMethod(LinkMovementMethod.getInstance());

        setText(null, R.id.txt_feed_create_date, mFeedItem.getCreateDate());

        setText(header, R.id.txt_map_place, mFeedItem.getGeoPlace());
        setText(header, R.id.txt_map_address, mFeedItem.getGeoAddress());

        mBtnLike.setChecked(mFeedItem.isLikeChecked());
        // The listener is attached after the initial setChecked, so restoring the stored state
        // does not send a like request.
        mBtnLike.setOnCheckedChangeListener(new LikeChecked());

        profile.setOnClickListener(new ProfileClick(mFeedItem.getUserAuthor()));

        // Every media row has this fixed height. The recycler's own height is derived from it
        // below.
        int height = getResources().getDimensionPixelSize(R.dimen.feed_event_media_height);
        ImageItemRecyclerAdapter adapter = new ImageItemRecyclerAdapter(this, R.layout.item_media, mFeedItem.getListMedia());
        adapter.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        adapter.getAdapter().setImgViewId(R.id.img_galery);
        adapter.getAdapter().setPrgBarId(R.id.prg_bar);
        adapter.getAdapter().setImgBtnId(R.id.img_galery_play);
        adapter.getAdapter().setFitAndCrop(true);
        ImageItem.OnItemClickListener click = ServiceMethods.getImageFeedClick(this, mFeedItem);
        adapter.getAdapter().getMapClick().put(R.id.img_galery, click);
        // The picture and its play button share one click action.
        adapter.getAdapter().getMapClick().put(R.id.img_galery_play, click);

        mRvMedia.setAdapter(adapter);
        // Leaves 10 pixels under each media item.
        mRvMedia.addItemDecoration(new DecoratorSpace(new Rect(0, 0, 0, 10)));
        // With nested scrolling off, the media list sits inside the ListView header and does not
        // scroll on its own, so it is sized to show every item.
        mRvMedia.setNestedScrollingEnabled(false);
        mRvMedia.setLayoutManager(new LinearLayoutManager(this));
        // Height is item count times row height; three media items give three times
        // feed_event_media_height.
        mRvMedia.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                mFeedItem.getListMedia().size() * height));

        if (mFeedItem.getListMedia().size() == 0)
            mRvMedia.setVisibility(View.GONE);

        if (!mFeedItem.isGeo())
            mMapView.setVisibility(View.GONE);
    }

    /**
     * Layout for the slide's title area, where setText finds views when given a null parent.
     */
    @Override
    protected int getTitleLayout() {
        return R.layout.fragment_slide_title_feed_inner;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_slide_content_feed_inner;
    }

    /**
     * Background colour resource for the slide.
     */
    @Override
    protected int getColorId() {
        return android.R.color.white;
    }
    /**
     * Builds the screen in a fixed order: read the intent, create adapters and lists, find the
     * views, inflate the header, start the map, attach the header, then fill everything and notify
     * the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlpha(1f);
        mApiClient = ApiClient.getInstance();
        mFeedItem = getIntent().getParcelableExtra(PUT_EXTRA_FEED_ITEM);
        // Absent, the notification flag reads as false.
        mTransitionFromNotificationBar = getIntent().getExtras().getBoolean(TRANSITION_FROM_NOTIFICATION_BAR);
        mLvMenu = new DialogMenuListView();

        // Stores the current user's profile. Posting a comment and liking copy their author data
        // from it.
        ApiLoader.loadProfileItem(this, false, new Predicate<ProfileItem>() {
            @Override
            public boolean apply(ProfileItem profileItem) {
                mUser = profileItem;
                return true;
            }
        });

        mListComment = new LinkedList<>();
        mAdapterComment = new CommentAdapter(this, mListComment);

        mListLikes = new LinkedList<>();
        mAdapterLikes = new ImageItemRecyclerAdapter(this, R.layout.item_friend, mListLikes);

        mLvComment = findViewById(R.id.lv_feed_comment);
        mTxtComment = findViewById(R.id.edt_message);
        mTxtComment.setHint(getString(R.string.feed_add_comment));
        mTxtComment.addTextChangedListener(new CommentTextWatcher());
        mTxtComment.setOnFocusChangeListener(new CommentFocus());
        findViewById(R.id.btn_send_message).setOnClickListener(new ClickSend());
        findViewById(R.id.btn_feed_menu).setOnClickListener(new MenuClick());

        // Inflated with no parent because it becomes the comment list's header rather than part of
        // the activity layout.
        View header = getLayoutInflater().inflate(R.layout.fragment_slide_content_feed_header_inner, null);
        mRvMedia = header.findViewById(R.id.rv_media);
        mBtnLike = header.findViewById(R.id.btn_feed_like);
        mRvLikes = header.findViewById(R.id.rv_feed_friend);
        mMapView = header.findViewById(R.id.lout_map);
        // The map close button is hidden in this screen.
        header.findViewById(R.id.img_map_close)
                                        .setVisibility(View.GONE);

        SupportMapFragment map = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.frg_map);
        // onMapReady runs once the map is available.
        map.getMapAsync(this);

        // Added before initListComment sets the adapter, as ListView required headers to be added
        // first on older platform versions.
        mLvComment.addHeaderView(header);

        init(header);
        initCategory(header);
        initListComment();
        initLikes();

        // Posts not yet seen, or any post opened from the notification bar, send a notification
        // check for the feed id. The result is ignored.
        if (!mFeedItem.isChecked() || mTransitionFromNotificationBar) {
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(this, "feed/notification.check/"),
                    new MapJSON().putMapJSON("NOTIFICATION_ID", String.valueOf(mFeedItem.getFeedUUId())), null);
        }

        // Capsule feeds play the opening animation once, except the author's own 209 feeds
        if (Arrays.asList(FeedItem.FEED_ID_POST_TIME_SEND, FeedItem.FEED_ID_POST_GEO_SET, FeedItem.FEED_ID_POST_GEO_SET_PUBLIC).contains(mFeedItem.getFeedId()) && !mFeedItem.isOpened() &&

                !(mFeedItem.getFeedId() == FeedItem.FEED_ID_POST_GEO_SET_PUBLIC && mFeedItem.getUserAuthor().getUserID().equals(mApiClient.getUserId()))) {

            // Plays the opening overlay, marks the post opened locally, and requests the post with
            // a null listener.
            showImage();
            mFeedItem.setOpened(true);

            mApiClient.apiSend(mApiClient.getUrlWithUserSession(this, "post.get/"),
                    new MapJSON().putMapJSON("POST_ID", mFeedItem.getPostId()), null);
        }
    }

    /**
     * This slide has no child activity.
     */
    @Override
    public Activity getChildActivity() {
        return null;
    }

    /**
     * Only geo posts show the category row with its activation date. The icon and label are set by
     * ServiceMethods.resolveCategory.
     */
    private void initCategory(View view) {
        if (mFeedItem.isGeo()) {
            LinearLayout mCategoryLout = view.findViewById(R.id.lout_cat_feed);
            mCategoryLout.setVisibility(View.VISIBLE);
            ImageView mCatImg = view.findViewById(R.id.img_cat_feed);
            TextView mCatTxt = view.findViewById(R.id.txt_cat_feed);
            TextView mActDateTxt = view.findViewById(R.id.txt_cat_act_date);
            mActDateTxt.setVisibility(View.VISIBLE);

            ServiceMethods.resolveCategory(mFeedItem, mCatImg, mCatTxt);
        }
    }

    /**
     * Logs the opening event, then covers the slide with a full-size clickable opening image. The
     * image takes taps while shown and is removed after one second.
     */
    private void showImage() {
        setTrackingEvent(getString(R.string.app_tracker_event_capsule_opened));

        overridePendingTransition(R.anim.open_capsula_show, 0);

        final RelativeLayout view = findViewById(R.id.rv_slide);
        final ImageView image = new ImageView(this);
        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(R.drawable.img_capsule_opening);
        image.setClickable(true);
        view.addView(image);

        // After 1000 ms the hide animation is started and the overlay is taken out of the layout.
        image.postDelayed(new Runnable() {@Override public void run() {
            image.startAnimation(AnimationUtils.loadAnimation(ActivityFeedContent.this, R.anim.open_capsula_hide));
            view.removeView(image);
        }}, 1000);
    }

    /**
     * The event name joins the given description with the feed type, and the feed item is passed
     * as the event value.
     */
    private void setTrackingEvent(String eventDesc) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_class", mFeedItem);
        ServiceMethods.setTrackingEvent(this, eventDesc + mFeedItem.getType(), eventValue);
    }

    /**
     * Back from the title bar vibrates, then records in static Constants whether the screen came
     * from a push and which feed it showed, for other screens to read.
     */
    public void onClickBack(View view) {
        ServiceMethods.pressVibration(this);
        if (mTransitionFromNotificationBar) {
            Constants.backPressedFromActivityFeedContentOpenedByPush = true;
            Constants.activityFeedContentFeedId = this.mFeedItem.getFeedUUId();
        } else {
            // Opening normally clears the stored feed id to 0.
            Constants.activityFeedContentFeedId = 0;
        }
        onBackPressed();
    }

    /**
     * Every way back returns the possibly changed FeedItem with RESULT_OK, so the caller can
     * update its copy.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(PUT_EXTRA_FEED_ITEM, mFeedItem);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs the click action of the item captured at construction, here the post author.
     */
    private class ProfileClick implements View.OnClickListener {
        private ImageItem mItem;

        public ProfileClick(ImageItem item) {
            mItem = item;
        }
        @Override
        public void onClick(View v) {
            mItem.click();
        }
    }

    private class PhotoClick implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) { item.click(); }
    }

    /**
     * Reacts to the like checkbox. The server is told through ApiLoader.setLike, and the strip
     * adapter is refreshed afterward.
     */
    private class LikeChecked implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ApiLoader.setLike(ActivityFeedContent.this, mFeedItem, isChecked);
            if (isChecked) {
                // The own profile is added at the front when liking, and the own entry, wherever
                // it is listed (if yet), is removed when unliking. This changes only the local
                // list; the server call is made by ApiLoader.setLike.
                mListLikes.add(0, ProfileItem.copyFrom(mUser));
            } else {
                // Every entry is a ProfileItem, from the likes loader or copied from mUser. Only
                // the first match is removed, and the break ends the loop right after the removal.
                for (ImageItem like : mListLikes)
                    if (((ProfileItem) like).getUserID().equals(mApiClient.getUserId())) {
                        mListLikes.remove(like);
                        break;
                    }
            }

            mAdapterLikes.notifyDataSetChanged();
        }
    }

    /**
     * The map is a static preview: scroll and zoom gestures are off. Geo posts show terrain
     * centred on the post's position at zoom 15.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        UiSettings mUi = googleMap.getUiSettings();
        mUi.setScrollGesturesEnabled(false);
        mUi.setZoomGesturesEnabled(false);

        if (mFeedItem.isGeo()) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mFeedItem.getLatLng(), 15));
        }
    }

    private class ClickSend implements View.OnClickListener {
        @Override
        public void onClick(View v) { addComment(); }
    }

    /**
     * Shows the feed menu built by ServiceMethods.initMenuFeed. A successful menu request flips
     * the post's shared flag.
     */
    private class MenuClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ServiceMethods.pressVibration(ActivityFeedContent.this);
            ServiceMethods.initMenuFeed(ActivityFeedContent.this, mLvMenu, mFeedItem, new ApiResultListener() {
                @Override
                public void onResult(ApiResult result) {
                    if (!result.isError())
                        mFeedItem.setShared(!mFeedItem.isShared());
                }
            });

            mLvMenu.show(getFragmentManager());
        }
    }

    /**
     * Once the comment field gains focus, the window asks to keep the soft keyboard visible.
     */
    private class CommentFocus implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    /**
     * Watches the comment field and leaves reply mode once the reply prefix is changed.
     */
    private class CommentTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Once the reply prefix is edited away, drop the reply target and its styling
            String txt = s.toString();
            // Empty text and top-level mode are ignored. Reply mode ends only when the text no
            // longer begins with the stored prefix.
            if (!txt.isEmpty() && mCommentReplyToId != 0 && txt.indexOf(mCommentReplyText.toString()) != 0) {
                clearReplyTo();
                // Removes every character style span, such as the bold and colour of the prefix,
                // so the remaining text is plain.
                for (Object obj : s.getSpans(0, s.length(), Object.class)) {
                    if (obj instanceof CharacterStyle)
                        s.removeSpan(obj);
                }
            }
        }
    }
}
