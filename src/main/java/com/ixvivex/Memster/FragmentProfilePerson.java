/*
 * Shows a person's profile page: a strip of section tiles, a horizontal favourites row, and a
 * paged list of posts that the profile user created or opened, switched by a radio pair.
 * onCreateView builds both headers, then loadFave and init start loading. loadItemsList's page
 * listener fills the post list, and updateProfileInfo refreshes the tiles and radio labels from
 * mProfile. The tiles depend on whether the profile is the user's own (MINE): coins and children
 * appear only there, while the friend-action and chat tiles appear only for other people and
 * change with the relation type. One DialogMenuListView serves the profile, favourite and post
 * menus.
 */
package com.ixvivex.Memster;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.ListViewLoader;
import com.ixvivex.ApiLoader.RecyclerLoader;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ProgressBarMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityChat;
import com.ixvivex.Profile.ActivityBalance;
import com.ixvivex.Profile.ActivityChildren;
import com.ixvivex.Profile.ActivityGalery;
import com.ixvivex.Profile.ActivityProfileInfo;
import com.ixvivex.Profile.FragmentSection;
import com.ixvivex.R;

import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONObject;

public class FragmentProfilePerson extends FragmentProfileBase
{
	/**
	 * Builds the fragment with the profile packed by the base class's getBundle as its arguments.
	 */
	public static FragmentProfilePerson newInstance(ProfileItem profile)
	{
		FragmentProfilePerson fgr = new FragmentProfilePerson();
		fgr.setArguments(getBundle(profile));

		return fgr;
	}

	/**
	 * One menu dialog reused by the profile menu, the favourite menu and each post's menu;
	 * showListMenu and showListMenuFave clear it before adding items.
	 */
	private DialogMenuListView      mListMenu;
	private LinearLayout            mEmptyLout;
	private RadioGroup              mRdgCapsuleEvent;    // кнопки Открыл или добавил
	private RadioButton             mRdbCapsuleAdd;
	private RadioButton             mRdbCapsuleOpen;
	private TextView        		mTxtFriend;	         // текст друзей	

	private RecyclerLoader          mRvFave;             // любимые
	private View                	mLoutFave;        	 // лаяаут с любимыми
	private LinkedList<ImageItem>	mListFave;		     // список любимых
	private ImageItemRecyclerAdapter mAdapterFave;

	private ProgressBarMemster      mPrgBarFooter;
	
	/**
	 * Set only for the user's own profile, so the null tests on it tell the two layouts apart.
	 */
	private FragmentSection         mFrgCoin;           // балансы
	private FragmentSection         mFrgChat;           // Чат
	/**
	 * Together with mFrgChat, set only for other people's profiles; updateInfoProfileExtra skips
	 * everything when it is null.
	 */
	private FragmentSection         mFrgFriendAction;   // действие использования. ! Одно в зависимости от типа отношения.
	private FragmentSection         mFrgFriends;        // друзья
	private FragmentSection         mFrgGallery;         // галлерея
	private FragmentSection         mFrgInfo;           // информация

	/**
	 * The two radio captions, read once in onCreateView; initCapsuleRdg appends the counts to
	 * them.
	 */
	private String                  mAdd;
	private String                  mOpen;
	/**
	 * Sent as TYPE with every post page; loadItemsList always sets it to "all".
	 */
	private String                  mRbtClickedType;     // постфикс типа заглрузки

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		// Assigned before super.onCreateView so that getHeader(), which returns this field,
		// already has a value during the base call.
		mHeader = getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_header_person, null);
		
		View view = super.onCreateView(inflater, container, savedInstanceState);

		mListMenu = new DialogMenuListView();
		mAdd  = getString(R.string.profile_add_capsule);
		mOpen = getString(R.string.profile_received_capsules);
		// Found in the view returned by the base, not in either header.
		mImgProfile  = (ImageView)view.findViewById(R.id.img_profile);

		// A second header, added to the list below, carries the favourites row, the radio pair and
		// the empty-state layout.
		View header = getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_header, null);
		mTxtFriend   = (TextView)header.findViewById(R.id.txt_profile_friend_fave);
		mTxtAbout      = (TextView)header.findViewById(R.id.txt_profile_about);
		mRdgCapsuleEvent = (RadioGroup)header.findViewById(R.id.rdg_profile_capsule_event);
		mEmptyLout      = (LinearLayout)header.findViewById(R.id.empty_lout_frg_prf_hdr);
		mRdbCapsuleAdd = (RadioButton)header.findViewById(R.id.rdb_profile_capsule_add);
		mRdbCapsuleOpen = (RadioButton)header.findViewById(R.id.rdb_profile_capsule_open);
		mRvFave = (RecyclerLoader)header.findViewById(R.id.rv_friend);
		mLoutFave = header.findViewById(R.id.lout_profile_friend_fave);

		// настраиваем оформление любимых
		mListFave = new LinkedList<>();
		// The adapter is bound to mListFave itself, so the loaders change that list and then call
		// notifyDataSetChanged.
		mAdapterFave = new ImageItemRecyclerAdapter(getActivity(), R.layout.item_friend, mListFave);
		mAdapterFave.getAdapter().setImgViewId(R.id.img_friend_photo);
		mAdapterFave.getAdapter().setTxtViewNameId(R.id.txt_friend_name);
		mAdapterFave.getAdapter().setTxtViewLastnameId(R.id.txt_friend_lastname);
		mAdapterFave.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
		// Photo taps go to FaveClick, which runs the tapped item's own click listener.
		mAdapterFave.getAdapter().getMapClick().put(R.id.img_friend_photo, new FaveClick());
		mRvFave.setAdapter(mAdapterFave);
		mRvFave.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		// Each card gets spacing only on its right edge, sized by slide_padding_gallery.
		mRvFave.addItemDecoration(new DecoratorSpace(new Rect(0, 0, getResources().getDimensionPixelSize(R.dimen.slide_padding_gallery), 0)));		
		
		View footer = getActivity().getLayoutInflater().inflate(R.layout.feed_footer_list_view, null);
		// Its colour is set later in initCapsuleRdg.
		mPrgBarFooter = (ProgressBarMemster)footer.findViewById(R.id.prg_bar);

		// модифицируем лист
		mListView.addHeaderView(header);
		mListView.addFooterView(footer);

		// обработчики
		mRdgCapsuleEvent.setOnCheckedChangeListener(new CheckedCapsuleEventListener());
				
		// loadFave reads mProfile, so it relies on the profile being available by this point.
		loadFave();
		
		init(getActivity(), false);

		return view;
	}

	@Override
	protected void init(Context context, boolean loadList)
	{
		// Adds nothing to the base init.
		super.init(context, loadList);	
	}

	@Override
	protected int getFragmentLayout()
	{
		return R.layout.fragment_profile_person;
	}	
	
	@Override
	protected View getHeader()
	{ 
		return mHeader; 	
	}	
	
	@Override
	protected void loadItemsList()
	{
		// Clears the shown posts and resets the pager before installing a new page listener, so a
		// radio switch replaces the old list instead of appending to it.
		mList.clear();
		mAdapter.notifyDataSetChanged();
		mListView.reset();
		mListView.setOnLoadNextListener(new ListViewLoader.OnLoadNextListener()
		{
			@Override
			public void onLoadNext(int curPage)
			{
				// свои события или люой другой профиль
				mListView.showFooter(); 
				// Always "all"; the created or opened split travels in MODE instead.
				mRbtClickedType = "all";
				
				// Example: with the add button checked, the request carries MODE=created, and its
				// items become EVENT_MY_ADD feeds.
				final String mode = mRdbCapsuleAdd.isChecked() ? "created" : "opened";

				mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "post.list/"),
						new ApiClient.MapJSON()
								.putMapJSON("TYPE", mRbtClickedType)
								.putMapJSON("MODE", mode)
								.putMapJSON("REL_USER_ID", mProfile.getUserID())
								.putMapJSON("PAGE", "" + curPage), new ApiResult.ApiResultListener()
						{
							@Override
							public void onResult(ApiResult result)
							{
								try
								{
									// finally still hides the footer. A page asked for before a
									// radio switch is dropped.
									if (result.isError() || !mode.equals(mRdbCapsuleAdd.isChecked() ? "created" : "opened"))
										return;

									// Stores the server's page count in the pager.
									mListView.setMaxPage(result.getInt("pages"));
									try
									{
										result.getValueFromArray(result.getJSONResult().getJSONArray("posts"), new ApiResult.ApiJsonArrayListener()
										{
											@Override
											public void onGetValue(JSONObject obj)
											{
												// Each post is parsed in its own try, so an item
												// that throws is logged and left out without the
												// exception reaching the array walk.
												try
												{
													// The feed type follows the radio state when the
													// response arrives, which matches the `mode`
													// captured when the request was sent.
													final FeedItem feed = new FeedItem(
															mRdbCapsuleAdd.isChecked() ?
																	FeedItem.FeedType.EVENT_MY_ADD : FeedItem.FeedType.EVENT_MY);

													ApiLoader.loadPost(getActivity(), feed, result, obj);
													ApiLoader.loadProfileMinInfo(feed.getUserInitiator(), result, obj.getJSONObject("USER"));
													// Only "Y" counts as opened; any other value,
													// including an empty one, leaves the post closed,
													// and the open view follows the same flag.
													feed.setOpened(result.getString(obj, "OPENED").equals("Y"));
													feed.setOpenView(feed.isOpened());
													feed.setMenuClickListener(new MenuCapsuleClick());
													// Sharing is offered only on the viewer's own
													// profile and only in the opened list.
													feed.setMayShare(mProfile.getUserID().equals(mApiClient.getUserId()) && mode.equals("opened"));
													// EVENT_MY feeds are dated by getMyOpenDate,
													// EVENT_MY_ADD feeds by their creation date.
													feed.setFeedDate(feed.getFeedType() == FeedItem.FeedType.EVENT_MY ?
															feed.getMyOpenDate() : feed.getCreateDate());

													feed.setInProfile(true);
													ServiceMethods.setProfileClick(getActivity(), feed.getUserInitiator());
													feed.setOnItemClickListener(new ImageItem.OnItemClickListener()
													{
														@Override
														public void onItemClick(ImageItem item)
														{
															// Kept in the base's mFeedSelected before the
															// content screen opens under
															// REQUEST_CODE_FEED_CONTENT.
															mFeedSelected = feed;
															startActivityForResult(ServiceMethods.getIntentFeedContent(getActivity(), feed), Constants.REQUEST_CODE_FEED_CONTENT);
														}
													});

													mList.add(feed);

												} catch (Exception e)
												{
													e.printStackTrace();
												}
											}
										});
									} catch (Exception e)
									{
										e.printStackTrace();
									}
									// Notified once per page, after all rows are added, even if
									// reading the array failed part way.
									mAdapter.notifyDataSetChanged();
								}
								finally
								{
									mListView.hideFooter();
								}
							}
						});
			}
		});
	}

	@Override
	protected void initAppearance()
	{
		// Sections are appended to lout_profile_fragment in call order, so the order of these
		// addSection calls is the on-screen order.
		if (mProfile.getProfileType() == ProfileItem.ProfileType.MINE)
		{
			// Coins start at "0"; updateProfileInfo sets the real count and the click handler.
			mFrgCoin    = addSection(getString(R.string.profile_balance_coins), "0", 0, R.color.yellow_light, null);
			mFrgGallery  = addSection(getString(R.string.profile_galery), "", 0, 0, new ClickGallery());
			mFrgFriends = addSection(getString(R.string.profile_friends), "", 0, 0, new ClickFriends());
			addSection(getString(R.string.profile_children), "0", 0, 0, new ClickChildren());
			// The dots tile; its click, set in updateProfileInfo, opens showListMenu.
			mFrgInfo    = addSection("", "", R.drawable.ic_dots_grey, 0, null);
		}
		else
		{
			mFrgGallery  = addSection(getString(R.string.profile_galery), "", 0, 0, new ClickGallery());
			mFrgFriends = addSection(getString(R.string.profile_friends), "", 0, 0, new ClickFriends());

			// Blank tiles; updateInfoProfileExtra gives them icons and clicks based on the
			// relation type.
			mFrgFriendAction = addSection("", "", 0, 0, null);
			mFrgChat = addSection("", "", 0, 0, null);

			mFrgInfo = addSection("", "", R.drawable.ic_dots_grey, 0, null);

			// Other people's profiles show no created/opened switch; the empty layout takes its
			// place.
			mRdgCapsuleEvent.setVisibility(View.GONE);
			mEmptyLout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void updateProfileInfo()
	{
		// Nothing here runs while the fragment is not visible, not even the base update.
		if(isVisible())
		{
			initCapsuleRdg();
			
			if(mFrgCoin!=null)
			{
				mFrgCoin.setValue("" + mProfile.getCountCoin());
				mFrgCoin.setOnClick(new ClickBalance());
			}
	
			// Gallery, friends and info are created together in both branches of initAppearance,
			// so one null check covers all three.
			if(mFrgGallery!=null)
			{
				mFrgGallery.setValue("" + mProfile.getCountGallery());
				mFrgFriends.setValue("" + mProfile.getCountFriends());
				mFrgInfo.setOnClick(new ClickInfo());
			}
	
			// дополнительные данные о профиле
			updateInfoProfileExtra();
			
			super.updateProfileInfo();
		}
	}

	// добавляет секцию меню профиля в контейнер фрагментов
	private FragmentSection addSection(String caption, String value, int image, int color, View.OnClickListener listener)
	{
		// Every section uses the item_profile_menu layout; image and colour are resource ids
		// passed straight through.
		FragmentSection.SectionParcelable parce = new FragmentSection.SectionParcelable(R.layout.item_profile_menu);
		parce.setCaption(caption);
		parce.setValue(value);
		parce.setImage(image);
		parce.setIdColor(color);
		parce.setListener(listener);

		FragmentSection res = FragmentSection.newInstance(parce);
		// commit() schedules the transaction; callers keep the returned fragment so they can
		// update its value and click later.
		getChildFragmentManager().beginTransaction().add(R.id.lout_profile_fragment, res).commit();

		return res;
	}

	/**
	 * Menu for one of the user's favourites: remove from favourites, send a capsule, or cancel.
	 */
	private void showListMenuFave(final ProfileItem profile)
	{
		mListMenu.clear();
		mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_fave, getString(R.string.menu_del_fave),
				new ActionMenuClick(profile, "friends/favorites.delete/", new ApiResult.ApiResultListener()
				{
					@Override
					public void onResult(ApiResult result)
					{
						if (!result.isError())
						{
							// Removed only after the server confirms. setFaveInfo then updates the
							// count and, if the row is now empty, adds the placeholder card.
							mListFave.remove(profile);
							mAdapterFave.notifyDataSetChanged();
							setFaveInfo();
						}
					}
				})));
				
				mListMenu.addItem(new ImageItem(R.drawable.ic_menu_capsule, getString(R.string.menu_capsule), new AddCapsuleClick(profile.getUserID())));	
		// The cancel item has no listener.
		mListMenu.addItem(new ImageItem(R.drawable.ic_close, getString(R.string.menu_cancel)));
		mListMenu.show(getFragmentManager());
	}
	
	/**
	 * Builds the dots menu: profile info first, relation actions for physical users, then capsule,
	 * chat and abuse for friends, and cancel last.
	 */
	private void showListMenu()
	{
		mListMenu.clear();
		mListMenu.addItem(new ImageItem(R.drawable.ic_menu_info, getString(R.string.menu_info), new ImageItem.OnItemClickListener()
		{
			@Override
			public void onItemClick(ImageItem item)
			{
				startActivityForResult(new Intent(getActivity(), ActivityProfileInfo.class).putExtra("PUT_EXTRA_PROFILE", mProfile), 0);
			}
		}
		));

		if (mProfile.getUserType() == ProfileItem.UserType.physical)
		{
			switch (mProfile.getProfileType())
			{
				// On success, each action's listener moves mProfile to the type the action leads
				// to; for example, adding a friend sets FRIEND_OUTGOING.
				case FRIEND:
					mListMenu.addItem(new ImageItem(R.drawable.ic_menu_add_fave, getString(R.string.menu_add_fave),
							new ActionMenuClick(mProfile, "friends/favorites.add/", new MenuProfileClick(ProfileItem.ProfileType.FRIEND_FAVORITE))));

					mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_friend, getString(R.string.menu_del_friend),
							new ActionMenuClick(mProfile, "friends.delete/", new MenuProfileClick(ProfileItem.ProfileType.OTHER))));
					break;

				case FRIEND_FAVORITE:
					mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_fave, getString(R.string.menu_del_fave),
							new ActionMenuClick(mProfile, "friends/favorites.delete/", new MenuProfileClick(ProfileItem.ProfileType.FRIEND))));

					mListMenu.addItem(new ImageItem(R.drawable.ic_menu_del_friend, getString(R.string.menu_del_friend),
							new ActionMenuClick(mProfile, "friends.delete/", new MenuProfileClick(ProfileItem.ProfileType.OTHER))));
					break;

				case OTHER:
					mListMenu.addItem(new ImageItem(R.drawable.ic_menu_add_friend, getString(R.string.menu_add_friend),
							new ActionMenuClick(mProfile, "friends.add/", new MenuProfileClick(ProfileItem.ProfileType.FRIEND_OUTGOING))));
					break;
			}
		}
		if (Arrays.asList(
				ProfileItem.ProfileType.FRIEND,
				ProfileItem.ProfileType.FRIEND_FAVORITE
		)
				.contains(mProfile.getProfileType()))
		{
			mListMenu.addItem(new ImageItem(R.drawable.ic_menu_capsule, getString(R.string.menu_capsule), new AddCapsuleClick(mProfile.getUserID())));
			
			if (mProfile.getProfileType() != ProfileItem.ProfileType.MINE)
				mListMenu.addItem(new ImageItem(R.drawable.ic_menu_chat, getString(R.string.menu_chat), new ImageItem.OnItemClickListener()
				{
					@Override
					public void onItemClick(ImageItem item)
					{
						// Reuses ClickChat, which ignores its view argument.
						new ClickChat().onClick(null);
					}
				}));
	
			mListMenu.addItem(new ImageItem(R.drawable.ic_menu_abuse, getString(R.string.menu_profile_abus), ServiceMethods.getAbuseClick(getActivity(), ApiClient.AbuseType.USER, mProfile.getUserID())));
		}

		mListMenu.addItem(new ImageItem(R.drawable.ic_close, getString(R.string.menu_cancel)));

		mListMenu.show(getFragmentManager());
	}

	/**
	 * Updates the favourites caption and handles an empty row: hidden on other profiles, a
	 * placeholder card on the user's own.
	 */
	private void setFaveInfo()
	{
		// The count is taken before any placeholder is added, so an empty own list reads "... -
		// 0".
		mTxtFriend.setText(getString(R.string.profile_fave) + " - " + mListFave.size());
		
		if(mListFave.size()==0)
		{
			if(mProfile.getProfileType()!= ProfileItem.ProfileType.MINE)
				mLoutFave.setVisibility(View.GONE);
			else
			{
				// The placeholder has empty id fields, and its listener opens the friends list.
				ProfileItem profile = new ProfileItem("", "",
						getString(R.string.profile_fave_add),
						getString(R.string.profile_fave_add_friend));
		
				profile.setOnItemClickListener(new ImageItem.OnItemClickListener()
				{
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
	 * Other people's favourites are never requested: the list stays empty and setFaveInfo hides
	 * the row. For the user's own profile, a page listener on mRvFave fetches favorites.list page
	 * by page.
	 */
	private void loadFave()
	{
		// Загружаю пее любимых
		mListFave.clear();
		mAdapterFave.notifyDataSetChanged();
		mRvFave.reset();

		if(mProfile.getProfileType()!= ProfileItem.ProfileType.MINE)
			setFaveInfo();
		else
			mRvFave.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener()
			{
				@Override
				public void onLoadNext(int curPage)
				{
					mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), "friends/favorites.list/"), new ApiClient.MapJSON().putMapJSON("PAGE", curPage + ""), new ApiResult.ApiResultListener()
					{
						@Override
						public void onResult(ApiResult result)
						{
							if (!result.isError())
							{
								try
								{
									mRvFave.setMaxPage(result.getInt("pages"));
									result.getValueFromArray(result.getJSONResult().getJSONArray("favorites"), new ApiResult.ApiJsonArrayListener()
									{
										@Override
										public void onGetValue(JSONObject obj)
										{
											final ProfileItem profile = new ProfileItem();
											ApiLoader.loadProfileMinInfo(profile, result, obj);
		
											// Tapping a loaded favourite opens showListMenuFave on
											// the user's own profile and the person's profile
											// otherwise.
											profile.setOnItemClickListener(new ImageItem.OnItemClickListener()
											{
												@Override
												public void onItemClick(ImageItem item)
												{
													if (mProfile.getProfileType() == ProfileItem.ProfileType.MINE)
														showListMenuFave((ProfileItem)item);
													else
														ServiceMethods.startActivityProfile(getActivity(), (ProfileItem)item);
												}
											});
		
											mListFave.add(profile);
										}
									});

									// Runs after each page, so an empty first page shows the
									// placeholder card.
									setFaveInfo();									
									mAdapterFave.notifyDataSetChanged();
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					});
				}
			});
	}

	/**
	 * Styles the radio pair and the footer, and labels each button with its count; for example, 3
	 * opened and 7 created give mOpen + " • 3" and mAdd + " • 7".
	 */
	private void initCapsuleRdg()
	{
		int colorId = R.color.title_gray_dark;
		int open = mProfile.getCountAllOpen();
		int create = mProfile.getCountAllCreate();

		int rdbLeftId = R.drawable.radio_btn_left_title;
		int rdbRightId = R.drawable.radio_btn_right_title;

		mRdbCapsuleAdd.setBackground(ContextCompat.getDrawable(getActivity(), rdbRightId));
		mRdbCapsuleOpen.setBackground(ContextCompat.getDrawable(getActivity(), rdbLeftId));
		mPrgBarFooter.setColorBar(ContextCompat.getColor(getActivity(), colorId));

		mRdbCapsuleOpen.setText(mOpen + " • " + open);
		mRdbCapsuleAdd.setText(mAdd + " • " + create);
	}

	/**
	 * Acts only on other people's profiles. Both tiles are cleared first, so a relation change
	 * never leaves an old icon or click behind.
	 */
	private void updateInfoProfileExtra()
	{
		if(mFrgFriendAction != null)
		{
			mFrgFriendAction.setImage(0);
			mFrgFriendAction.setOnClick(null);
	
			mFrgChat.setImage(0);
			mFrgChat.setOnClick(null);
		
			if (Arrays.asList(
					ProfileItem.ProfileType.FRIEND,
					ProfileItem.ProfileType.FRIEND_FAVORITE
			)
					.contains(mProfile.getProfileType()))
			{
				// добавить капсулу
				mFrgFriendAction.setImage(R.drawable.ic_profile_capsule);
				mFrgFriendAction.setOnClick(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Reuses AddCapsuleClick; the item argument is ignored there.
						new AddCapsuleClick(mProfile.getUserID()).onItemClick(null);
					}
				});
		
				mFrgChat.setImage(R.drawable.ic_memster_chat_off);
				mFrgChat.setOnClick(new ClickChat());
		
			}
			else if (mProfile.getProfileType() == ProfileItem.ProfileType.FRIEND_INCOMING || mProfile.getProfileType() == ProfileItem.ProfileType.FRIEND_OUTGOING)
			{
				// надо ждать пока идет запрос
				mFrgFriendAction.setImage(R.drawable.ic_clock_off);
			}
			else
			{
				// добавить в друзья
				mFrgFriendAction.setImage(R.drawable.ic_profile_add);
				mFrgFriendAction.setOnClick(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Sends friends.add with no result listener. It then shows the clock and
						// removes the click at once, so a second tap cannot send the request
						// again.
						new ActionMenuClick(mProfile, "friends.add/").onItemClick(null);
						mFrgFriendAction.setImage(R.drawable.ic_clock_off);
						mFrgFriendAction.setOnClick(null);
					}
				});
			}
		}
	}
	
	private class ClickInfo implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			showListMenu();
		}
	}

	private class ClickBalance implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The three counts are passed as strings.
			startActivityForResult(new Intent(getActivity(), ActivityBalance.class)
					.putExtra("PUT_EXTRA_COUN", "" + mProfile.getCountCoin())
					.putExtra("PUT_EXTRA_ADD", "" + mProfile.getCountAllCreate())
					.putExtra("PUT_EXTRA_OPEN", "" + mProfile.getCountAllOpen()), Constants.REQUEST_CODE_ACTIVITY_BALANCE);
		}
	}

	private class ClickGallery implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getActivity(), ActivityGalery.class);
			intent.putExtra("PUT_EXTRA_USER_ID", mProfile.getUserID());
			startActivity(intent);
		}
	}

	private class ClickFriends implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Opens the friends list under request code 0.
			startActivityForResult(ServiceMethods.getIntentFriends(getActivity(), mProfile.getUserID()), 0);
		}
	}

	private class ClickChat implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getActivity(), ActivityChat.class);
			intent.putExtra(ActivityChat.PUT_EXTRA_PROFILE, mProfile);
			startActivity(intent);
		}
	}

	/**
	 * Delegates to the item's own click, so favourites open their menu and the placeholder opens
	 * the friends list.
	 */
	private class FaveClick implements ImageItem.OnItemClickListener
	{
		@Override
		public void onItemClick(ImageItem item) {
			item.click();
		}
	}

	private class ClickChildren implements View.OnClickListener
	{
		@Override
		public void onClick(View v) { startActivity(new Intent(getActivity(), ActivityChildren.class)); }
	}

	/**
	 * Result listener for relation actions: on success it stores the new relation type in mProfile
	 * and refreshes the action and chat tiles; on error nothing changes.
	 */
	private class MenuProfileClick implements ApiResult.ApiResultListener
	{
		private ProfileItem.ProfileType mProfileType;

		public MenuProfileClick(ProfileItem.ProfileType profileType)
		{ mProfileType = profileType; }

		@Override
		public void onResult(ApiResult result)
		{
			if (!result.isError())
			{
				mProfile.setProfileType(mProfileType);
				updateInfoProfileExtra();
			}
		}
	}

	private class AddCapsuleClick implements ImageItem.OnItemClickListener
	{
		String mUserId;

		public AddCapsuleClick(String userId)
		{ mUserId = userId; }

		@Override
		public void onItemClick(ImageItem item)
		{ ServiceMethods.startActivityAddCapsule(getActivity(), 1, mUserId, 0L, true); }
	}

	/**
	 * Posts REL_USER_ID to the given endpoint under the user session; with the two-argument
	 * constructor the result listener is null.
	 */
	private class ActionMenuClick implements ImageItem.OnItemClickListener
	{
		private ProfileItem             mUser;
		private String                  mPostfix;
		private ApiResult.ApiResultListener mListener;

		public ActionMenuClick(ProfileItem user, String postfix, ApiResult.ApiResultListener listener)
		{
			mUser = user;
			mPostfix = postfix;
			mListener = listener;
		}

		public ActionMenuClick(ProfileItem user, String postfix)
		{ this(user, postfix, null); }

		@Override
		public void onItemClick(ImageItem item)
		{
			mApiClient.apiSend(mApiClient.getUrlWithUserSession(getActivity(), mPostfix),
					new ApiClient.MapJSON().putMapJSON("REL_USER_ID", mUser.getUserID()), mListener);
		}
	}

	/**
	 * Fills the shared menu with the tapped post's actions through initMenuFeed, then shows it.
	 */
	private class MenuCapsuleClick implements ImageItem.OnItemClickListener
	{
		@Override
		public void onItemClick(ImageItem item)
		{
			ServiceMethods.initMenuFeed(getActivity(), mListMenu, (FeedItem)item, null);
			mListMenu.show(getFragmentManager());
		}
	}

	/**
	 * Any switch of the radio pair reloads the post list for the new mode.
	 */
	private class CheckedCapsuleEventListener implements RadioGroup.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			loadItemsList();
		}
	}
}
