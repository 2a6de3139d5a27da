/*
 * Lets the user pick recipients from a paged friend list plus the phone's mobile contacts, with
 * the chosen people shown in a horizontal strip above the list. Each page the list loader asks for
 * fetches friends from the server, flags those already in Constants.recipientList and adds them to
 * the strip, then appends phone-book contacts to the same item list. The strip adapter forwards
 * typed text to the list adapter's name filter, and removing a strip entry clears that person's
 * recipient flag. Tapping ready writes the strip's contents into Constants.recipientList and
 * closes with RESULT_OK.
 */
package com.ixvivex.OtherActivity;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.util.Predicate;
import com.ixvivex.Adapter.ChooseRecipientFilterArrayAdapter;
import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.RecipientRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.ListViewLoader;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.SwipeRefreshMemster;
import com.ixvivex.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class ChooseRecepientActivity extends ActivityRequestMedia {
    /**
     * Prefix for the IDs of items built from phone contacts, so contact ID 42 becomes the user ID
     * "PHOHE_42".
     */
    protected static final String PHONE_ID = "PHOHE_";
    protected ApiClient mApiClient;
    protected RecyclerView mRvGeoRecipients;
    protected RecipientRecyclerAdapter mRvGeoRecipientsAdapter;
    private ChooseRecipientFilterArrayAdapter mChooseRecipientArrayAdapter = null;
    /**
     * Item list handed to the filter adapter when it is built; friend pages and phone contacts are
     * appended to it and the adapter is only notified. It is final and is not cleared in this
     * class, so items accumulate across pages.
     */
    private final List<ProfileItem> mProfileItems = new ArrayList<>();
    private SwipeRefreshMemster mSwFriends;
    private ListViewLoader mLvFriends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.Theme_MenuAnimation);
        setContentView(R.layout.activity_choose_recepient);
        try {
            init();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // loadFriends uses the views and the strip adapter that init sets up, so it has to run
        // after init.
        loadFriends();
    }

    private void init() throws NoSuchFieldException, IllegalAccessException {
        mApiClient = ApiClient.getInstance();
        mLvFriends = (ListViewLoader) findViewById(R.id.lv_slide_content);
        mSwFriends = (SwipeRefreshMemster) findViewById(R.id.sw_slide_content);
        mSwFriends.setOnRefreshListener(new RefreshEvent());
        mRvGeoRecipients = (RecyclerView) findViewById(R.id.rv_recipietz);
        mRvGeoRecipientsAdapter = new RecipientRecyclerAdapter(this, R.color.feed_geo, true, true, 100);
        mRvGeoRecipients.setAdapter(mRvGeoRecipientsAdapter);
        mRvGeoRecipients.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The strip's delete callback goes to FriendGeoClick, which also unmarks the person in the
        // list.
        mRvGeoRecipientsAdapter.setOnItemDel(new FriendGeoClick());
    }

    /**
     * Builds the filtering list adapter over mProfileItems and registers the page callback that
     * fills it; the list loader then requests pages by number, and each page that loads without
     * error appends friends and phone contacts and stops the refresh indicator.
     */
    private void loadFriends() {
        mLvFriends.reset();
        mSwFriends.setRefreshing(true);
        final ChooseRecipientFilterArrayAdapter adapter = new ChooseRecipientFilterArrayAdapter(
                this, R.layout.item_recepient_activity, mProfileItems, mRvGeoRecipientsAdapter, new ChooseRecipientFilterArrayAdapter.FilterCondition<ProfileItem, CharSequence>() {
            @Override
            public boolean onCondition(ProfileItem item, CharSequence charSequence) {
                // Case-insensitive substring match on the full name: the typed text "ANN" keeps
                // any item whose full name contains "ann" in any letter case.
                return item.getFullName().toLowerCase().contains(charSequence.toString().toLowerCase());
            }
        });
        // Text typed in the strip is passed on to the list adapter's filter; the predicate always
        // returns true and its value carries no result.
        mRvGeoRecipientsAdapter.setOnFilter(new Predicate<CharSequence>() {
            @Override
            public boolean apply(CharSequence charSequence) {
                adapter.getFilter().filter(charSequence);
                return true;
            }
        });
        mChooseRecipientArrayAdapter = adapter;
        mChooseRecipientArrayAdapter.getAdapter().setFitAndCrop(true);
        mChooseRecipientArrayAdapter.getAdapter().setImgViewId(R.id.img_friend_photo);
        mChooseRecipientArrayAdapter.getAdapter().setTxtViewId(R.id.txt_friend_text, true);
        mChooseRecipientArrayAdapter.getAdapter().setTxtViewNotes(R.id.txt_friend_notes);
        mChooseRecipientArrayAdapter.getAdapter().setTxtViewFullNameId(R.id.txt_friend_fullname);
        mChooseRecipientArrayAdapter.getAdapter().setShowType(ImageItemAdapter.ImageShowType.SMALL);
        mChooseRecipientArrayAdapter.getAdapter().setBackgroundId(R.id.lout_color, new ImageItemAdapter.OnChangeBackgroundColor() {
            @Override
            public int onChangeColor(ImageItem item) {
                // Items whose age is 0 get Color.WHITE, all others the mdtp_white colour resource.
                return ((ProfileItem) item).getAge() == 0 ? Color.WHITE : ContextCompat.getColor(ChooseRecepientActivity.this, R.color.mdtp_white);
            }
        });
        mLvFriends.setOnLoadNextListener(new ListViewLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(int curPage) {
                // The strip is emptied on every page. Only items of the current page that match
                // Constants.recipientList are added back below.
                mRvGeoRecipientsAdapter.getList().clear();
                // Requests one page of the signed-in user's friends; curPage is supplied by the
                // list loader.
                ApiLoader.apiGetFriendList(ChooseRecepientActivity.this, ApiClient.getInstance().getUserId(), curPage, true, new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(final ApiResult result) {
                        if (!result.isError()) {
                            try {
                                result.getValueFromArray(result.getJSONResult().getJSONObject("FRIENDS").getJSONArray("users"), new ApiResult.ApiJsonArrayListener() {
                                    @Override
                                    public void onGetValue(JSONObject obj) {
                                        ProfileItem item = new ProfileItem();
                                        ApiLoader.loadProfileMinInfo(item, result, obj);
                                        // When the returned user is the signed-in user, the row is
                                        // relabelled with an empty first name and the "yourself"
                                        // string as last name.
                                        if (item.getUserID().equals(mApiClient.getUserId())) {
                                            item.setName("");
                                            item.setLastName(getString(R.string.yourself));
                                        }
                                        // A friend whose ID matches an entry of
                                        // Constants.recipientList is flagged and put back into the
                                        // strip, so a selection saved by clickReady is shown
                                        // again; with a null or empty saved list nothing is
                                        // preselected.
                                        if (Constants.recipientList != null && !Constants.recipientList.isEmpty())
                                            for (ProfileItem pi : Constants.recipientList)
                                                if (pi.getUserID().equals(item.getUserID())) {
                                                    item.setIsRecipient(true);
                                                    mRvGeoRecipientsAdapter.addItem(item);
                                                }
                                        mRvGeoRecipientsAdapter.notifyDataSetChanged();
                                        mProfileItems.add(item);
                                    }
                                });
                                // Phone contacts are appended after this page's friends, so this
                                // runs once for every page that loads without error.
                                loadPhoneBook(mProfileItems);
                                mChooseRecipientArrayAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The indicator is stopped here even when parsing throws; an error
                                // result skips this whole block.
                                mSwFriends.setRefreshing(false);
                            }
                        }
                    }
                });
            }
        });
        // These two calls run at once, before any page result arrives; a finished page switches
        // the indicator off again in its finally block.
        mLvFriends.setAdapter(mChooseRecipientArrayAdapter);
        mSwFriends.setRefreshing(false);
    }

    /**
     * Asks the base activity to read contacts and, in its callback, turns each mobile phone row
     * that has a normalized number into a ProfileItem appended to list. Rows arrive sorted by
     * display name, and a contact with two mobile numbers yields two items with the same ID.
     */
    protected void loadPhoneBook(final List<ProfileItem> list) {
        startReadContacts(new OnReadContactListener() {
            @Override
            public void onRead() {
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER}, ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE + " AND " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " IS NOT NULL", null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    do {
                        ProfileItem item = new ProfileItem();
                        // Column indexes follow the projection: 0 is the contact ID, 1 the display
                        // name and 3 the normalized number, which is stored as the last name.
                        item.setUserID(PHONE_ID + cursor.getString(0));
                        item.setName(cursor.getString(1));
                        item.setImageUrlSmall("http://avatars.example/images/default/avatar.png");
                        item.setLastName(cursor.getString(3));
                        list.add(item);
                    } while (cursor.moveToNext());
                    // The cursor is closed on both the filled and the empty path; a null cursor
                    // adds nothing.
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Publishes the strip as a set, so items equal under ProfileItem.equals are kept once.
     */
    public void clickReady(View view) {
        Constants.recipientList = new HashSet<>(mRvGeoRecipientsAdapter.getList());
        // The result carries no data; the caller reads the choice from Constants.recipientList.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Pull-to-refresh only stops the indicator; it does not reload the list.
     */
    private class RefreshEvent implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            mSwFriends.setRefreshing(false);
        }
    }

    /**
     * Removes the tapped strip entry, clears its recipient flag and notifies the list adapter so
     * the rows redraw with the cleared flag.
     */
    protected class FriendGeoClick implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) {
            ProfileItem profile = (ProfileItem) item;
            mRvGeoRecipientsAdapter.removeItem(profile);
            profile.setIsRecipient(false);
            mChooseRecipientArrayAdapter.notifyDataSetChanged();
        }
    }
}
