/*
 * Shows a user's profile screen: a scrolling header (photo, name, about text, section tiles,
 * favorites strip, capsule tabs) above a paged list of capsule posts or, for juridical profiles,
 * stock entries. onCreateView reads the ProfileItem from the arguments and builds the list with
 * header and footer. initAppearance adds section fragments chosen by profile type, then
 * load(false) installs the page loaders and asks for profile info. Server replies come back
 * through ApiResultListener callbacks that write into mProfile and the shared item lists, then
 * call updateInfoProfile, which refreshes the views only while the fragment is visible. Activities
 * started from here report back through onActivityResult, which patches the selected feed item and
 * reloads favorites and profile info.
 */
package com.ixvivex.Memster;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvivex.Adapter.FeedAdapter;
import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiClient.AbuseType;
import com.ixvivex.Api.ApiClient.MapJSON;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Api.ApiResult.ApiJsonArrayListener;
import com.ixvivex.Api.ApiResult.ApiResultListener;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.ListViewLoader;
import com.ixvivex.ApiLoader.ListViewLoader.OnLoadNextListener;
import com.ixvivex.ApiLoader.RecyclerLoader;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ImageItem.OnItemClickListener;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityChat;
import com.ixvivex.OtherActivity.ActivityMap;
import com.ixvivex.Profile.ActivityBalance;
import com.ixvivex.Profile.ActivityChildren;
import com.ixvivex.Profile.ActivityGalery;
import com.ixvivex.Profile.ActivityProfileInfo;
import com.ixvivex.Profile.FragmentSection;
import com.ixvivex.Profile.FragmentSection.SectionParcelable;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentMemster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FragmentProfile extends FragmentMemster {

	private ApiClient mApiClient;

	/**
	 * The profile being shown, read from the fragment arguments. Its type picks the layout, the
	 * list source and the menu entries, and API callbacks write counters and info into it.
	 */
	private ProfileItem mProfile;

	private ListViewLoader mLvCapsule;
	private FeedAdapter mAdapterCapsule;
	/**
	 * Backing list of mAdapterCapsule. loadCapsule and loadDiscount clear it; page replies append
	 * to it.
	 */
	private List<FeedItem> mListCapsule;

	private ImageView mImgProfile;

	private RadioGroup mRdgCapsuleEvent;

	private RadioButton mRdbCapsuleOpen;
	private RadioButton mRdbCapsuleAdd;

	private TextView mTxtName;
	private TextView mTxtLastName;
	private TextView mTxtFriend;

	private TextView mTxtAbout;
	private CardView mCardViewProfileAbout;
    private Button mBtnStocks;
    /**
     * The list item whose detail or map activity was last started, kept so onActivityResult can
     * copy the returned state back into the row. The stocks button also sets it.
     */
    private FeedItem mFeedSelected;

	private RecyclerLoader mRvFave;
	private ImageItemRecyclerAdapter mAdapterFave;
	/**
	 * Backing list of the favorites strip. On the viewer's own profile it can hold a single
	 * placeholder tile that opens the friends list.
	 */
	private List<ImageItem> mListFave;

	private View mLoutFave;

	/**
	 * Each section stays null unless initAppearance created it for this profile type; later code
	 * tells which tiles exist by these null checks.
	 */
	private FragmentSection mFrgCoin;
	private FragmentSection mFrgGallery;
	private FragmentSection mFrgFriends;
	private FragmentSection mFrgInfo;

	/**
	 * Created only for profiles that are neither MINE nor JURIDICAL, always together, so one null
	 * check covers both.
	 */
	private FragmentSection mFrgFriendAction;
	private FragmentSection mFrgChat;

    private LinearLayout mEmptyLout;
	private ProgressBarMemster mPrgBarFooter;
	/**
	 * Tab caption prefixes; initCapsuleRdg appends the matching counter to each.
	 */
	private String mOpen;
	private String mAdd;

	/**
	 * One dialog reused by every menu on this screen; each show method clears it before adding
	 * entries.
	 */
	private DialogMenuListView mListMenu;

	/**
	 * Set to "all" before every capsule page request and sent as TYPE.
	 */
	private String mRbtClickedType;

	/**
	 * Packs the profile into the arguments; onCreateView reads it back with getParcel.
	 */
	public static FragmentProfile newInstance(ProfileItem item){
		FragmentProfile result = new FragmentProfile();
		result.setArguments(getBundle(item));
		return result;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile,container,false);

		// Must be set before anything below, because initAppearance, load and the click listeners
		// all read its type.
		mProfile = (ProfileItem) getParcel();

		mListMenu = new DialogMenuListView();
		mApiClient = ApiClient.getInstance();

		mLvCapsule = (ListViewLoader) view.findViewById(R.id.lv_profile);
		mListCapsule = new ArrayList<>();
		mAdapterCapsule = new FeedAdapter(getActivity(),mListCapsule);
		mLvCapsule.setDivider(null);
		mLvCapsule.setAdapter(mAdapterCapsule);
		mLvCapsule.setOnItemClickListener(new CapsuleClick());

		mAdd    = getString(R.string.profile_add_capsule);
		mOpen   = getString(R.string.profile_received_capsules);

		mImgProfile = (ImageView) view.findViewById(R.id.img_profile);

		// Inflated without a parent and added as the list header further down, so the whole
		// profile block scrolls with the capsules.
		View headerView = getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_header, null);

		mTxtName        = (TextView) headerView.findViewById(R.id.txt_profile_name);
		mTxtLastName    = (TextView) headerView.findViewById(R.id.txt_profile_lastname);
		mTxtFriend      = (TextView) headerView.findViewById(R.id.txt_profile_friend_fave);
		mTxtAbout       = (TextView) headerView.findViewById(R.id.txt_profile_about);
		mCardViewProfileAbout = (CardView) headerView.findViewById(R.id.card_view_profile_about);
		mBtnStocks      = (Button) headerView.findViewById(R.id.btn_stocks);

		// Opens the map for this brand's stocks. It builds a FeedItem from the profile itself,
		// with stock id "0", and uses REQUEST_STOCK_CODE_MAP.
		mBtnStocks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Log.e("myLog",mProfile.getUserID());

                mFeedSelected = new FeedItem();
                mFeedSelected.setBrandId(mProfile.getUserID());
                mFeedSelected.setStockId("0");
                mFeedSelected.setImageUrl(mProfile.getImageUrl());
                mFeedSelected.setImageUrlMedium(mProfile.getImageUrlMedium());
                mFeedSelected.setImageUrlSmall(mProfile.getImageUrlSmall());

                mFeedSelected.setText(getString(R.string.brands_stock_list_button_name));

                startActivityForResult(
                        new Intent(getActivity(), ActivityMap.class).putExtra("PUT_EXTRA_FEED_ITEM",mFeedSelected),
                        Constants.REQUEST_STOCK_CODE_MAP);
			}
		});

		mRdgCapsuleEvent = (RadioGroup) headerView.findViewById(R.id.rdg_profile_capsule_event);
        mEmptyLout = (LinearLayout) headerView.findViewById(R.id.empty_lout_frg_prf_hdr);
		mRdbCapsuleAdd = (RadioButton) headerView.findViewById(R.id.rdb_profile_capsule_add);
		mRdbCapsuleOpen = (RadioButton) headerView.findViewById(R.id.rdb_profile_capsule_open);

		mRvFave = (RecyclerLoader) headerView.findViewById(R.id.rv_friend);
		mLoutFave = headerView.findViewById(R.id.lout_profile_friend_fave);

		mListFave = new LinkedList<>();
		mAdapterFave = new ImageItemRecyclerAdapter(getActivity(), R.layout.item_friend, mListFave);
		mAdapterFave.getAdapter().setImgViewId(R.id.img_friend_photo);
		mAdapterFave.getAdapter().setTxtViewNameId(R.id.txt_friend_name);
		mAdapterFave.getAdapter().setTxtViewLastnameId(R.id.txt_friend_lastname);
		mAdapterFave.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
		// Photo clicks go to FaveClick, which runs the item's own listener, so real favorites and
		// the placeholder tile behave differently through one handler.
		mAdapterFave.getAdapter().getMapClick().put(R.id.img_friend_photo,new FaveClick());

		mRvFave.setAdapter(mAdapterFave);
		mRvFave.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false));
		// Gives each tile a gap on its right side only, sized by slide_padding_gallery.
		mRvFave.addItemDecoration(new DecoratorSpace(new Rect(0,0,getResources().getDimensionPixelSize(R.dimen.slide_padding_gallery),0)));


		View footerView = getActivity().getLayoutInflater().inflate(R.layout.feed_footer_list_view, null);

		mPrgBarFooter = (ProgressBarMemster) footerView.findViewById(R.id.prg_bar);

		// The header takes list position 0 and the footer follows the items; CapsuleClick shifts
		// positions by one to match.
		mLvCapsule.addHeaderView(headerView);
		mLvCapsule.addFooterView(footerView);

		// Each tab switch reloads the list from the first page for the newly checked tab.
		mRdgCapsuleEvent.setOnCheckedChangeListener(new CheckedCapsuleEventListener());

		// Sections are added before any request is sent, so replies that reach updateInfoProfile
		// find the tiles this type needs.
		initAppearance();
		load(false);

		return view;
	}

	/**
	 * When the fragment is shown again, this reloads the list for the current tab and asks for
	 * fresh counters. A failed reply or parse exception leaves the old counters in place.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if(!hidden){
			if(mProfile.getProfileType() == ProfileItem.ProfileType.JURIDICAL) {
				loadDiscount();
			}else {
				loadCapsule();
			}
			mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "profile/counters.get/"),
					new MapJSON().putMapJSON("REL_USER_ID", mProfile.getUserID()),
					new ApiResult.ApiResultListener() {
						@Override
						public void onResult(ApiResult result) {
							if (!result.isError()) {
								try {
									// Counters are written into mProfile first so
									// updateInfoProfile reads the new values.
									ApiLoader.loadProfileCounter(mProfile, result, result.getJSONResult());

									updateInfoProfile();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
		}
	}

	/**
	 * Routes results by request code. Map returns copy the user-opened state, balance returns
	 * refresh the header, and feed content returns copy like and comment counts into the selected
	 * row. Every code, including 0 from the info and friends screens, ends with load(true), which
	 * refreshes favorites and profile info but leaves the list and its scroll position alone.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == Constants.REQUEST_CODE_MAP){
			FeedItem item = data.getParcelableExtra("PUT_EXTRA_FEED_ITEM");
			mFeedSelected.setUserOpened(item.getUserOpened());
			mFeedSelected.setOpenToAll(mFeedSelected.isOpened());
		}
        if(requestCode == Constants.REQUEST_STOCK_CODE_MAP){
            FeedItem resultFeed = data.getParcelableExtra("PUT_EXTRA_STOCK_ID");
        }
		if(requestCode == Constants.REQUEST_CODE_ACTIVITY_BALANCE) {
			updateInfoProfile();
		}else {
			// Clearing mFeedSelected afterwards means a later result with this code will not write
			// into a stale row; notifyDataSetChanged redraws the row without refetching.
			if (mFeedSelected != null && requestCode == Constants.REQUEST_CODE_FEED_CONTENT) {
				FeedItem feedResult = data.getParcelableExtra("PUT_EXTRA_FEED_ITEM");
				mFeedSelected.setLikeChecked(feedResult.isLikeChecked());
				mFeedSelected.setLikeCount(feedResult.getLikeCount());
				mFeedSelected.setCommentCount(feedResult.getCommentCount());
				mFeedSelected = null;
				mAdapterCapsule.notifyDataSetChanged();
			}
		}

		load(true);
	}

	/**
	 * ignoreLoadCapsule=true keeps the current list; favorites and profile info always reload.
	 * Juridical profiles list stocks instead of capsules.
	 */
	private void load(boolean ignoreLoadCapsule){
		if(!ignoreLoadCapsule){
			if(mProfile.getProfileType() == ProfileItem.ProfileType.JURIDICAL) {
				loadDiscount();
			}else {
				loadCapsule();
			}
		}
		loadFave();
		loadProfile();
	}

	/**
	 * Sections appear in the order added. MINE shows coins, gallery, friends, children and info.
	 * Other people show gallery, friends, a friend-action tile, chat and info, and swap the
	 * capsule tabs for the empty layout. Juridical profiles get no sections; they hide the tabs
	 * and show the about card and the stocks button.
	 */
	private void initAppearance(){
		if(mProfile.getProfileType() != ProfileItem.ProfileType.JURIDICAL) {
			if (mProfile.getProfileType() == ProfileItem.ProfileType.MINE) {
				// Coins start at "0" with no click; updateInfoProfile fills the value and attaches
				// ClickBalance once info arrives.
				mFrgCoin = addSection(getString(R.string.profile_balance_coins), "0", 0, R.color.yellow_light, null);
				mFrgGallery = addSection(getString(R.string.profile_galery), "", 0, 0, new ClickGallery());
				mFrgFriends = addSection(getString(R.string.profile_friends), "", 0, 0, new ClickFriends());
				addSection(getString(R.string.profile_children), "0", 0, 0, new ClickChildren());
				mFrgInfo = addSection("", "", R.drawable.ic_dots_grey, 0, null);
			} else {
				mFrgGallery = addSection(getString(R.string.profile_galery), "", 0, 0, new ClickGallery());
				mFrgFriends = addSection(getString(R.string.profile_friends), "", 0, 0, new ClickFriends());
				mFrgFriendAction = addSection("", "", 0, 0, null);
				mFrgChat = addSection("", "", 0, 0, null);
				mFrgInfo = addSection("", "", R.drawable.ic_dots_grey, 0, null);

				mRdgCapsuleEvent.setVisibility(View.GONE);
                mEmptyLout.setVisibility(View.VISIBLE);
            }
        }
		else {
            // Juridical profiles have no tabs; loadDiscount ignores the tab state.
            mRdgCapsuleEvent.setVisibility(View.GONE);
			mCardViewProfileAbout.setVisibility(View.VISIBLE);
            mBtnStocks.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the friend-action and chat tiles from the current relation type. Both are reset first,
	 * so a change of type, for example after a menu action, never leaves an old icon or handler
	 * behind.
	 */
	private void updateInfoProfileExtra(){
        if(mFrgFriendAction != null) {
			mFrgFriendAction.setImage(0);
			mFrgFriendAction.setOnClick(null);
			mFrgChat.setImage(0);
			mFrgChat.setOnClick(null);
			// Friends get a capsule button and chat. Pending requests get a clock with no click.
			// Anyone else gets an add-friend button.
			if (Arrays.asList(ProfileItem.ProfileType.FRIEND, ProfileItem.ProfileType.FRIEND_FAVORITE).contains(mProfile.getProfileType())) {
				mFrgFriendAction.setImage(R.drawable.ic_profile_capsule);
				mFrgFriendAction.setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new AddCapsuleClick(mProfile.getUserID()).onItemClick(null);
					}
				});

				mFrgChat.setImage(R.drawable.ic_memster_chat_off);
				mFrgChat.setOnClick(new ClickChat());
			} else {
				if (mProfile.getProfileType() == ProfileItem.ProfileType.FRIEND_INCOMING ||
						mProfile.getProfileType() == ProfileItem.ProfileType.FRIEND_OUTGOING) {
					mFrgFriendAction.setImage(R.drawable.ic_clock_off);
				} else {
					mFrgFriendAction.setImage(R.drawable.ic_profile_add);
					mFrgFriendAction.setOnClick(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Sends friends.add/ with no result listener and switches to the
							// pending clock at once, without waiting for the reply.
							new ActionMenuClick(mProfile, "friends.add/").onItemClick(null);

							mFrgFriendAction.setImage(R.drawable.ic_clock_off);
							mFrgFriendAction.setOnClick(null);
						}
					});
				}
			}
        }
	}

	/**
	 * Skipped while the fragment is not visible, since replies can land after it is hidden;
	 * onHiddenChanged asks for counters again when it is shown.
	 */
	private void updateInfoProfile(){
		if(isVisible()) {
			initCapsuleRdg();

			mTxtName.setText(mProfile.getName());
			mTxtLastName.setText(mProfile.getLastName());
			mTxtAbout.setText(mProfile.getNotes());

			ServiceMethods.loadImage(getActivity(), mImgProfile, mProfile.getImageUrl(), false);

			// A non-null gallery tile implies friends and info exist, as noted below.
			if (mFrgCoin != null) {
				mFrgCoin.setValue("" + mProfile.getCountCoin());
				mFrgCoin.setOnClick(new ClickBalance());
			}

			// Both branches of initAppearance create gallery, friends and info together, so a
			// non-null gallery section means the other two exist.
			if (mFrgGallery != null) {
				mFrgGallery.setValue("" + mProfile.getCountGallery());
				mFrgFriends.setValue("" + mProfile.getCountFriends());
				mFrgInfo.setOnClick(new ClickInfo());
			}

			updateInfoProfileExtra();
		}
	}

	/**
	 * One info request per load; on success mProfile gets the full data and the header is redrawn.
	 * Errors leave the screen as it was.
	 */
	private void loadProfile(){
		mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "profile/info.get/"),
				new MapJSON().putMapJSON("REL_USER_ID", mProfile.getUserID()),
				new ApiResultListener() {
					@Override
					public void onResult(ApiResult result) {
						if(!result.isError()){
							ApiLoader.loadProfileFull(mProfile,result,result.getJSONResult());
							updateInfoProfile();

						}
					}
				});
	}

	/**
	 * Clears the list and resets the loader, then installs a page listener that asks stock/list
	 * for this user. The request carries no page number.
	 */
	private void loadDiscount(){
		mListCapsule.clear();
		mAdapterCapsule.notifyDataSetChanged();
		mLvCapsule.reset();
		mLvCapsule.setOnLoadNextListener(new OnLoadNextListener() {
			@Override
			public void onLoadNext(final int curPage) {
				mLvCapsule.showFooter();

				mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "stock/list/"),
						new MapJSON().putMapJSON("REL_USER_ID",mProfile.getUserID()),
						new ApiResultListener() {
							@Override
							public void onResult(ApiResult result) {
								try {
									Log.e("myLog",String.valueOf(result.isError()));

									// The early return still runs the finally block below, so the
									// footer never stays shown on error.
									if (result.isError()) {
										return;
									}
									mLvCapsule.setMaxPage(result.getInt("pages"));
									mLvCapsule.setMaxPage(1);

									try {
										Log.e("myTag", "json array");
										result.getValueFromArray(result.getJSONResult().getJSONArray("STOCK"), new ApiJsonArrayListener() {
											@Override
											public void onGetValue(JSONObject obj) {
												try {
													// Each STOCK entry becomes an EVENT_STOCK item. An
													// exception while parsing one entry skips only that
													// entry.
													final FeedItem feed = new FeedItem(FeedItem.FeedType.EVENT_STOCK);
													ApiLoader.loadDiscount(getActivity(),feed,result,obj);
													ApiLoader.loadProfileMinInfo(feed.getUserInitiator(), result, obj);

													// Tapping a stock remembers it and opens the map
													// with REQUEST_STOCK_CODE_MAP.
													feed.setOnItemClickListener(new OnItemClickListener() {
														@Override
														public void onItemClick(ImageItem item) {
															mFeedSelected = feed;
															startActivityForResult(
																	new Intent(getActivity(),ActivityMap.class).putExtra("PUT_EXTRA_FEED_ITEM",feed),
																	Constants.REQUEST_STOCK_CODE_MAP);
														}
													});
													mListCapsule.add(feed);

												} catch (Exception e) {
													e.printStackTrace();
												}
											}});
										} catch (Exception e) {
										e.printStackTrace();
									}
									mAdapterCapsule.notifyDataSetChanged();

								} finally {
									mLvCapsule.hideFooter();
								}
							}
						});
			}
		});
	}

	/**
	 * Same reset as loadDiscount, but each page request carries the tab mode and the loader's page
	 * number, and the listener reads the tab state at request time.
	 */
	private void loadCapsule(){
		mListCapsule.clear();
		mAdapterCapsule.notifyDataSetChanged();
		mLvCapsule.reset();
		mLvCapsule.setOnLoadNextListener(new OnLoadNextListener() {
			@Override
			public void onLoadNext(final int curPage) {
				mLvCapsule.showFooter();

				mRbtClickedType = "all";

				final String mode;

				// The add tab lists capsules this user created; otherwise it lists the capsules
				// they opened.
				if (mRdbCapsuleAdd.isChecked()) {
					mode = "created";
				} else {
					mode = "opened";
				}

				mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "post.list/"),new MapJSON()
										.putMapJSON("TYPE", mRbtClickedType)
										.putMapJSON("MODE", mode)
										.putMapJSON("REL_USER_ID",mProfile.getUserID())
										.putMapJSON("PAGE", String.valueOf(curPage)),
						new ApiResultListener() {
							@Override
							public void onResult(ApiResult result) {
								try {
									// A page asked for before a tab switch is dropped.
									if (result.isError() || !mode.equals(mRdbCapsuleAdd.isChecked() ? "created" : "opened")) {
										return;
									}
									// The server's page count bounds how far the loader keeps
									// asking.
									mLvCapsule.setMaxPage(result.getInt("pages"));

									try {
										result.getValueFromArray(result.getJSONResult().getJSONArray("posts"), new ApiJsonArrayListener() {
											@Override
											public void onGetValue(JSONObject obj) {
												try {
													// The feed type is read from the tab state when the
													// reply arrives, which is the tab it was asked for.
													final FeedItem feed = new FeedItem(mRdbCapsuleAdd.isChecked() ?
															FeedItem.FeedType.EVENT_MY_ADD : FeedItem.FeedType.EVENT_MY);

													ApiLoader.loadPost(getActivity(), feed, result, obj);
													// The author's details sit in a nested USER object
													// inside each post.
													ApiLoader.loadProfileMinInfo(feed.getUserInitiator(), result, obj.getJSONObject("USER"));

													// Only "Y" counts as opened. A missing value throws
													// inside this try, and only that post is skipped.
													feed.setOpened(result.getString(obj,"OPENED").equals("Y"));
													feed.setOpenView(feed.isOpened());

													feed.setMenuClickListener(new MenuCapsuleClick());

													// Sharing is offered only on the viewer's own
													// profile and only in the opened tab; another user's
													// opened list gives false.
													feed.setMayShare(
															mProfile.getUserID().equals(mApiClient.getUserId()) && mode.equals("opened")
													);

													// Opened posts are dated by when this user opened
													// them, created posts by creation date.
													feed.setFeedDate(
													feed.getFeedType() == FeedItem.FeedType.EVENT_MY ? feed.getMyOpenDate() : feed.getCreateDate());

													feed.setInProfile(true);

													ServiceMethods.setProfileClick(getActivity(), feed.getUserInitiator());

													// The item remembers itself as selected so
													// onActivityResult can copy like and comment counts
													// back after the content screen closes.
													feed.setOnItemClickListener(new OnItemClickListener() {
														@Override
														public void onItemClick(ImageItem item) {
															mFeedSelected = feed;
															startActivityForResult(
																	ServiceMethods.getIntentFeedContent(getActivity(), feed),
																	Constants.REQUEST_CODE_FEED_CONTENT);
														}
													});
													mListCapsule.add(feed);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
									mAdapterCapsule.notifyDataSetChanged();

								} finally {
									mLvCapsule.hideFooter();
								}
							}

							private void combineFeedItemsByDate(final List<FeedItem> listFeed) {
								Set<String> eventsMonths = new HashSet<>();
								for (FeedItem item : listFeed) {
									boolean isInAddCapsuleList = mRdbCapsuleAdd.isChecked();
									String combineDate = getCombineDateForItem(item, isInAddCapsuleList);
									String[] strArr = combineDate.split(",");
									String day = strArr[0].trim();
									String time = strArr[1].trim();
									item.setFeedItemTime(time);
									int sizeBefore = eventsMonths.size();
									if (sizeBefore == 0) {
										item.setFeedItemTitleDate(getString(R.string.feed_time_today));
									} else if (sizeBefore == 1) {
										item.setFeedItemTitleDate(getString(R.string.feed_time_yesterday));
									} else if (sizeBefore == 2) {
										item.setFeedItemTitleDate(getString(R.string.feed_time_before_yesterday));
									} else {
										item.setFeedItemTitleDate(day);
									}
									eventsMonths.add(day);
									int sizeAfter = eventsMonths.size();
									if (sizeBefore == sizeAfter) {
										item.setOnSameDateAsPrevInFeed(true);
									} else {
										item.setOnSameDateAsPrevInFeed(false);
									}
								}
							}

							private String getCombineDateForItem(final FeedItem item, final Boolean isInAddCapsuleList) {
								String date = "";
								if (isInAddCapsuleList) {
									if (item.isGeo()) {
										date = ServiceMethods.formatDateFull(item.getCreateDate());
									}
								} else {
									if (item.isGeo()) {
										date = ServiceMethods.formatDateFull(item.getMyOpenDate());
									} else {
										date = item.getActivateDate().getDateTime(FeedItem.FeedCalendar.FORMAT_FULL);
									}
								}
								return date;
							}
						});
            }
		});
	}

	/**
	 * Every call adds a new FragmentSection. The returned instance is kept so its value and click
	 * handler can be set later. commit() is asynchronous, so the section is not attached yet when
	 * this returns. Sections are this fragment's children, so they go with it.
	 */
	private FragmentSection addSection(String title, String amount, int resId, int idColor, View.OnClickListener listener){
		SectionParcelable parce = new SectionParcelable(R.layout.item_profile_menu);
		parce.setCaption(title);
		parce.setValue(amount);
		parce.setImage(resId);
		parce.setIdColor(idColor);
		parce.setListener(listener);

		FragmentSection result = FragmentSection.newInstance(parce);

		// Children of this fragment's child manager, placed in lout_profile_fragment in call
		// order.
		getChildFragmentManager().beginTransaction().add(R.id.lout_profile_fragment, result).commit();

		return result;
	}

	/**
	 * Menu for a favorite on the viewer's own profile: remove from favorites, send a capsule to
	 * that user, cancel.
	 */
	private void showListMenuFave(final ProfileItem profile){
		mListMenu.clear();
		mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_fave,getString(R.string.menu_del_fave),
				new ActionMenuClick(profile, "friends/favorites.delete/", new ApiResultListener() {
					@Override
					public void onResult(ApiResult result) {
						// Removal changes the local list only after the server agrees; setFaveInfo
						// then shows the placeholder if the list has become empty.
						if(!result.isError()){
							mListFave.remove(profile);
							mAdapterFave.notifyDataSetChanged();
							setFaveInfo();
						}
					}
				})));

		mListMenu.addItem(new ImageItem(R.drawable.ic_menu_capsule,getString(R.string.menu_capsule),
				new AddCapsuleClick(profile.getUserID())));

		// An entry built with no listener.
		mListMenu.addItem(new ImageItem(R.drawable.ic_close,getString(R.string.menu_cancel)));

		mListMenu.show(getFragmentManager());
	}

	/**
	 * Info is always first and cancel always last. Friend-management entries appear only for
	 * physical users, by relation type; each runs MenuProfileClick with the type the relation
	 * becomes on success, for example OTHER plus add gives FRIEND_OUTGOING.
	 */
	private void showListMenu(){
		mListMenu.clear();

		mListMenu.addItem(new ImageItem(R.drawable.ic_menu_info,getString(R.string.menu_info),new OnItemClickListener() {
			@Override
			public void onItemClick(ImageItem item) {
				startActivityForResult(new Intent(getActivity(),ActivityProfileInfo.class)
						.putExtra("PUT_EXTRA_PROFILE", mProfile),
						0);
			}
		}));

		if(mProfile.getUserType() == ProfileItem.UserType.physical){
			switch (mProfile.getProfileType()){
				case FRIEND:
					mListMenu.addItem(new ImageItem(R.drawable.ic_menu_add_fave,getString(R.string.menu_add_fave),
							new ActionMenuClick(mProfile, "friends/favorites.add/", new MenuProfileClick(ProfileItem.ProfileType.FRIEND_FAVORITE))));
					mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_friend,getString(R.string.menu_del_friend),
							new ActionMenuClick(mProfile, "friends.delete/", new MenuProfileClick(ProfileItem.ProfileType.OTHER))));
					break;
				case FRIEND_FAVORITE:
					mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_fave, getString(R.string.menu_del_fave),
							new ActionMenuClick(mProfile, "friends/favorites.delete/", new MenuProfileClick(ProfileItem.ProfileType.FRIEND))));
					mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_friend,getString(R.string.menu_del_friend),
							new ActionMenuClick(mProfile, "friends.delete/",new MenuProfileClick(ProfileItem.ProfileType.OTHER))));
					break;
				case OTHER:
					mListMenu.addItem(new ImageItem(R.drawable.ic_menu_add_friend,getString(R.string.menu_add_friend),
							new ActionMenuClick(mProfile, "friends.add/",new MenuProfileClick(ProfileItem.ProfileType.FRIEND_OUTGOING))));
					break;
			}
		}


		// Capsule, chat and abuse entries are offered only to friends and favorites.
		if(Arrays.asList(ProfileItem.ProfileType.FRIEND, ProfileItem.ProfileType.FRIEND_FAVORITE).contains(mProfile.getProfileType())){
			mListMenu.addItem(new ImageItem(R.drawable.ic_menu_capsule, getString(R.string.menu_capsule),
					new AddCapsuleClick(mProfile.getUserID())));

			if(mProfile.getProfileType() != ProfileItem.ProfileType.MINE) {
				mListMenu.addItem(new ImageItem(R.drawable.ic_menu_chat, getString(R.string.menu_chat), new OnItemClickListener() {
					@Override
					public void onItemClick(ImageItem item) {
						new ClickChat().onClick(null);
					}
				}));
			}

			mListMenu.addItem(new ImageItem(R.drawable.ic_menu_abuse,getString(R.string.menu_profile_abus),
					ServiceMethods.getAbuseClick(getActivity(), AbuseType.USER, mProfile.getUserID())));
		}

		mListMenu.addItem(new ImageItem(R.drawable.ic_close,getString(R.string.menu_cancel)));

		mListMenu.show(getFragmentManager());
	}

	/**
	 * Writes the favorites title with the current count, then handles an empty list. Another
	 * user's strip is hidden. The own strip gets a placeholder tile after the text is set, so it
	 * reads 0 beside one tile.
	 */
	private void setFaveInfo(){
		mTxtFriend.setText(getString(R.string.profile_fave) + " - " + mListFave.size());

		if(mListFave.size() == 0){
			if(mProfile.getProfileType() != ProfileItem.ProfileType.MINE){
				mLoutFave.setVisibility(View.GONE);
			}
			else {
				// The placeholder opens the friends list, where favorites can be picked.
				ProfileItem profile =  new ProfileItem("","",getString(R.string.profile_fave_add),getString(R.string.profile_fave_add_friend));
				profile.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ImageItem item) {
						new ClickFriends().onClick(null);
					}
				});
				mListFave.add(profile);
				mAdapterFave.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Clears the strip and resets its loader. For any profile other than MINE it goes straight to
	 * setFaveInfo with the empty list, which hides the strip.
	 */
	private void loadFave(){
		mListFave.clear();
		mAdapterFave.notifyDataSetChanged();
		mRvFave.reset();

		if(mProfile.getProfileType() != ProfileItem.ProfileType.MINE){
			setFaveInfo();
		}
		else {
			// Only the viewer's own favorites are requested, page by page as the recycler asks for
			// them.
			mRvFave.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener() {
				@Override
				public void onLoadNext(int curPage) {
					mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "friends/favorites.list/"),
							new MapJSON().putMapJSON("PAGE", curPage + ""), new ApiResultListener() {
								@Override
								public void onResult(ApiResult result) {
									if (!result.isError()) {
										try {
											mRvFave.setMaxPage(result.getInt("pages"));
											result.getValueFromArray(result.getJSONResult().getJSONArray("favorites"), new ApiJsonArrayListener() {
												@Override
												public void onGetValue(JSONObject obj) {
													ProfileItem profile = new ProfileItem();
													ApiLoader.loadProfileMinInfo(profile, result, obj);

													profile.setOnItemClickListener(new OnItemClickListener() {
														@Override
														public void onItemClick(ImageItem item) {
															if (mProfile.getProfileType() == ProfileItem.ProfileType.MINE) {
																showListMenuFave((ProfileItem) item);
															} else {
																ServiceMethods.startActivityProfile(getActivity(), (ProfileItem) item);
															}
														}
													});
													mListFave.add(profile);
												}
											});

											// Runs after each page, so the title count tracks
											// every appended page; a first page with no entries
											// puts up the placeholder.
											setFaveInfo();

											mAdapterFave.notifyDataSetChanged();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});
				}
			});
		}
	}

	/**
	 * Sets tab backgrounds, the footer bar color and the tab captions from the counters. For
	 * example, 12 opened capsules show the opened caption followed by " • 12".
	 */
	private void initCapsuleRdg(){
		int colorTitle = R.color.title_gray_dark;
		int open = mProfile.getCountAllOpen();
		int add  = mProfile.getCountAllCreate();
		int resLeft  = R.drawable.radio_btn_left_title;
		int resRight = R.drawable.radio_btn_right_title;

		mRdbCapsuleAdd.setBackground(ContextCompat.getDrawable(getActivity(), resRight));
		mRdbCapsuleOpen.setBackground(ContextCompat.getDrawable(getActivity(),resLeft));
		mPrgBarFooter.setColorBar(ContextCompat.getColor(getActivity(),colorTitle));
		mRdbCapsuleOpen.setText(mOpen + " • " + open);
		mRdbCapsuleAdd.setText(mAdd + " • " + add);
	}

	/**
	 * Runs the listener set on the item when it was created.
	 */
	private class FaveClick implements OnItemClickListener {
		@Override
		public void onItemClick(ImageItem item) {
			item.click();
		}
	}

	private class CapsuleClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			// the list header takes position 0; the loading footer follows the items
			position = position - 1;
			// Indexes outside the items, such as the footer, are ignored. For example, list
			// position 3 becomes item 2.
			if (position >= 0 && position < mAdapterCapsule.getCount()){
				mAdapterCapsule.getItem(position).click();
			}
		}
	}

	private class ClickInfo implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			showListMenu();
		}
	}

	/**
	 * Passes the counters as strings; REQUEST_CODE_ACTIVITY_BALANCE makes onActivityResult redraw
	 * the header when it returns.
	 */
	private class ClickBalance implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startActivityForResult(new Intent(getActivity(), ActivityBalance.class)
					.putExtra("PUT_EXTRA_COUN", "" + mProfile.getCountCoin())
					.putExtra("PUT_EXTRA_ADD", "" + mProfile.getCountAllCreate())
					.putExtra("PUT_EXTRA_OPEN", "" + mProfile.getCountAllOpen()),
					Constants.REQUEST_CODE_ACTIVITY_BALANCE);
		}
	}

	private class ClickGallery implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), ActivityGalery.class);
			intent.putExtra("PUT_EXTRA_USER_ID", mProfile.getUserID());
			startActivity(intent);
		}
	}

	private class ClickChildren implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startActivity(new Intent(getActivity(), ActivityChildren.class));
		}
	}

	/**
	 * Request code 0 lands in onActivityResult's default path, so coming back reloads favorites
	 * and profile info.
	 */
	private class ClickFriends implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startActivityForResult(
					ServiceMethods.getIntentFriends(getActivity(), mProfile.getUserID()),0);
		}
	}

	private class ClickChat implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(),ActivityChat.class);
			intent.putExtra(ActivityChat.PUT_EXTRA_PROFILE, mProfile);
			startActivity(intent);
		}
	}

	/**
	 * Applies the new relation type only after the server reports success, then redraws the
	 * friend-action and chat tiles. The menu reads the new type the next time it is opened.
	 */
	private class MenuProfileClick implements ApiResultListener {
		private ProfileItem.ProfileType mProfileType;

		public MenuProfileClick(ProfileItem.ProfileType profileType) {
			mProfileType = profileType;
		}

		@Override
		public void onResult(ApiResult result) {
			if(!result.isError()){
				mProfile.setProfileType(mProfileType);
				updateInfoProfileExtra();
			}
		}
	}

	private class MenuCapsuleClick implements OnItemClickListener {
		@Override
		public void onItemClick(ImageItem item) {
			final FeedItem feed = (FeedItem) item;
			ServiceMethods.initMenuFeed(getActivity(), mListMenu, feed, new ApiResultListener() {
				@Override
				public void onResult(ApiResult result) {
					// Toggles the local shared flag only when the request succeeds.
					if (!result.isError())
						feed.setShared(!feed.isShared());
				}
			});
			mListMenu.show(getFragmentManager());
		}
	}

	/**
	 * Any tab change reloads the list from page one through the same path as load.
	 */
	private class CheckedCapsuleEventListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int i) {

			if(mProfile.getProfileType() == ProfileItem.ProfileType.JURIDICAL){
				loadDiscount();
			}else {
				loadCapsule();
			}
		}
	}

	/**
	 * Holds the target user id fixed when the menu entry is built.
	 */
	private class AddCapsuleClick implements OnItemClickListener {
		String mUserId;

		public AddCapsuleClick(String userId) {
			mUserId = userId;
		}

		@Override
		public void onItemClick(ImageItem item) {
			ServiceMethods.startActivityAddCapsule(getActivity(), 1, mUserId, 0L, true);
		}
	}

	/**
	 * Sends REL_USER_ID for the given user to the session URL made from the postfix. The reply
	 * goes to the listener passed in, which the two-argument constructor leaves null.
	 */
	private class ActionMenuClick implements OnItemClickListener {
		private ProfileItem mUser;
		private String mPostfix;
		private ApiResultListener mListener;

		public ActionMenuClick(ProfileItem user, String postfix, ApiResultListener listener) {
			mUser = user;
			mPostfix = postfix;
			mListener = listener;
		}

		public ActionMenuClick(ProfileItem user, String postfix) {
			this(user, postfix, null);
		}

		@Override
		public void onItemClick(ImageItem item) {
			mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), mPostfix),
                    new MapJSON().putMapJSON("REL_USER_ID", mUser.getUserID()),
                    mListener);
		}
	}
}
