/*
 * Shows a paged conversation with one recipient and lets the user send messages to that person.
 * Older messages arrive a page at a time through loadMessages. The first call comes from onCreate,
 * and each later one comes from a click on the header row at the top of the list. mCurPage and
 * mMaxPage carry the paging state between those calls. Replies to the send request and to the
 * new-message broadcast append to the same adapter list, and server JSON becomes a message through
 * getMessage. The receiver is registered in onCreate and unregistered in onDestroy, so new-message
 * broadcasts only reach a screen that still exists.
 */
package com.ixvivex.OtherActivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivex.Adapter.MessageAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;
import com.ixvivex.Slide.ActivitySlide;

import java.text.ParseException;

import org.json.JSONObject;

public class ActivityChat extends ActivitySlide {
    public static String PUT_EXTRA_PROFILE = "PUT_EXTRA_PROFILE";
    public static String PUT_EXTRA_MESSAGE_ID = "PUT_EXTRA_MESSAGE_ID";
    /**
     * Local broadcast action handled by BroadcastMessage; the intent is expected to carry the
     * message id under PUT_EXTRA_MESSAGE_ID.
     */
    public static String BROADCAST_NEW_MESSAGE = "BROADCAST_NEW_MESSAGE";
    /**
     * Boolean extra; when true, leaving the screen sets
     * Constants.backPressedFromActivityChatOpenedByPush.
     */
    public static String TRANSITION_FROM_NOTIFICATION_BAR = "TRANSITION_FROM_NOTIFICATION_BAR";

    private final int BEGIN_PAGE = 1;
    /**
     * Next page to request, starting at 1. mMaxPage also starts at 1, so the first loadMessages
     * call always sends a request; after each reply mMaxPage is replaced by the server's page
     * count.
     */
    private int mCurPage = BEGIN_PAGE;
    private int mMaxPage = 1;

    private ProfileItem mRecipient;
    private Toolbar mToolbar;
    private ApiClient mApiClient;
    private MessageAdapter mAdapterMsg;
    private ListView mLvMsg;
    private View mHeader;
    private EditText mTxtMessage;
    private Boolean mTransitionFromNotificationBar = false;
    private BroadcastMessage mBroadcastMessage = new BroadcastMessage();

    @Override
    protected int getColorId() {
        return android.R.color.white;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_slide_content_chat_inner;
    }

    @Override
    protected int getTitleLayout() {
        return R.layout.fragment_slide_title_chat_inner;
    }

    /**
     * Builds a message from one JSON object. It is marked SENT when its USER_ID equals the
     * logged-in user's id from ApiClient, otherwise RECEIVED. A DATE_CREATE that fails to parse is
     * only printed, leaving the calendar as the constructor set it.
     */
    private MessageAdapter.Message getMessage(ApiResult res, JSONObject obj) {
        MessageAdapter.Message mes = new MessageAdapter.Message(res.getInt(obj, "ID"),
                res.getString(obj, "USER_ID").equals(mApiClient.getUserId()) ?
                MessageAdapter.Message.MesType.SENT : MessageAdapter.Message.MesType.RECEIVED,
                res.getString(obj, "MESSAGE"));

        try {
            mes.getCal().setDateTime(res.getString(obj, "DATE_CREATE"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return mes;
    }

    private void loadMessages() {
        // Hiding the header first keeps it from being clicked again while a request is
        // outstanding. It comes back only if the reply shows more pages; an error reply leaves it
        // hidden and the page counter unchanged.
        mHeader.setVisibility(View.GONE);

        if (mCurPage <= mMaxPage) { // Если текущая страница не больше макс. страницы
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(this, "chats.get/"),
                    new ApiClient.MapJSON().
                            putMapJSON("PAGE", "" + mCurPage).
                            putMapJSON("LIMIT", "20").
                            putMapJSON("RECIPIENT_ID", mRecipient.getUserID()),
                    new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(final ApiResult result) {
                            if (!result.isError()) {
                                // The server's page count bounds later loads; each request asks
                                // for up to 20 messages.
                                mMaxPage = result.getInt("pages");
                                try {
                                    result.getValueFromArray(
                                            result.getJSONResult().getJSONArray("messages"),
                                            new ApiResult.ApiJsonArrayListener() {
                                                // Insert position for pages after the first. The
                                                // pre-increment puts the first object at index 0,
                                                // the next at 1, and so on, so the batch keeps its
                                                // own order and sits ahead of everything already
                                                // listed.
                                                private int mLoc = -1;
                                                @Override
                                                public void onGetValue(JSONObject obj) {
                                                    MessageAdapter.Message mes = getMessage(result, obj);
                                                    // The first page is appended to the still empty
                                                    // list.
                                                    if (mCurPage == BEGIN_PAGE) {
                                                        mAdapterMsg.getList().add(mes);
                                                    }
                                                    else {
                                                        mAdapterMsg.getList().add(++mLoc, mes);
                                                    }
                                                }
                                            }
                                    );

                                } catch (Exception e) {
                                    // If the array can't be read, messages added before the
                                    // failure stay, and the page still counts as loaded below.
                                    e.printStackTrace();
                                }

                                // The ListView count includes the header row, so pos is 1 plus the
                                // rows shown before. After n new rows, count - pos - 1 equals n -
                                // 1. For example, with 5 old rows and 20 new ones, 26 - 6 - 1 =
                                // 19, which lands near the end of the new, older batch rather than
                                // at the top.
                                int pos = mLvMsg.getCount();
                                mAdapterMsg.notifyDataSetChanged();
                                mLvMsg.setSelection(mLvMsg.getCount() - pos - 1);
                                mCurPage++;

                                if (mCurPage <= mMaxPage) {
                                    mHeader.setVisibility(View.VISIBLE);
                                }
                                else {
                                    // Once every page is loaded, the header is removed from the
                                    // list, so no further load can be triggered from it.
                                    mLvMsg.removeHeaderView(mHeader);
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApiClient = ApiClient.getInstance();
        mLvMsg = (ListView) findViewById(R.id.lv_slide_content);
        mRecipient = getIntent().getParcelableExtra(PUT_EXTRA_PROFILE);

        // getExtras() must not be null, so the launching intent has to carry extras, including the
        // recipient read above; a missing flag reads as false.
        mTransitionFromNotificationBar = getIntent().getExtras().getBoolean(TRANSITION_FROM_NOTIFICATION_BAR);

        mTxtMessage = (EditText) findViewById(R.id.edt_message);
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(mRecipient.getFullName());
        setToolbarIcon(mRecipient.getImageUrlSmall());
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.navigateUpOrBack(getChildActivity(), null);
            }
        });

        mTxtMessage.setHint(getString(R.string.chat_add_message));
        mTxtMessage.setTextSize(17);

        ImageView imgRecip = (ImageView) findViewById(R.id.img_profile);
        ((TextView) findViewById(R.id.txt_chat_interlocutor)).setText(mRecipient.getFullName());
        ServiceMethods.loadRoundedImage(this, imgRecip, mRecipient.getImageUrlSmall(), true);

        // The header is added before setAdapter, which older ListView versions require; clicking
        // it loads the next page.
        mHeader = getLayoutInflater().inflate(R.layout.fragment_chat_header, null);
        mLvMsg.addHeaderView(mHeader);
        mHeader.setOnClickListener(new ClickLoadMore());
        mAdapterMsg = new MessageAdapter(this);
        mLvMsg.setAdapter(mAdapterMsg);
        mLvMsg.setPadding(0, 180, 0, 0);
        mLvMsg.setSelector(android.R.color.transparent);
        // Requests the first page; the reply fills the adapter later through the ApiClient
        // listener.
        loadMessages();
        imgRecip.setOnClickListener(new ClickRecipient());
        findViewById(R.id.btn_send_message).setOnClickListener(new ClickSend());
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastMessage,
                new IntentFilter(BROADCAST_NEW_MESSAGE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastMessage);
        super.onDestroy();
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }

    public String getRecipientId() {
        return mRecipient.getUserID();
    }

    private class ClickRecipient implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ServiceMethods.startActivityProfile(ActivityChat.this, mRecipient);
        }
    }

    private class ClickSend implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Input that is only whitespace trims to empty and sends nothing.
            final String text = mTxtMessage.getText().toString().trim();

            if (!text.isEmpty()) {
                mApiClient.apiSend(mApiClient.getUrlWithUserSession(ActivityChat.this, "chats/message.send/"),
                        new ApiClient.MapJSON().
                                putMapJSON("RECIPIENT_ID", mRecipient.getUserID()).
                                putMapJSON("MESSAGE", text),
                        new ApiResult.ApiResultListener() {
                            @Override
                            public void onResult(final ApiResult result) {
                                if (!result.isError()) {
                                    // On success the message is added locally with id 0 and the
                                    // device's current time; nothing from the reply is read.
                                    MessageAdapter.Message mes = new MessageAdapter.Message(
                                            0, MessageAdapter.Message.MesType.SENT, text);
                                    mes.getCal().setTimeInMillis(System.currentTimeMillis());
                                    mAdapterMsg.getList().add(mes);
                                    mAdapterMsg.notifyDataSetChanged();
                                    mLvMsg.setSelection(mLvMsg.getCount() - 1);
                                }
                            }
                        }
                );

                // The field is cleared and the keyboard hidden as soon as the request goes out,
                // before any reply; an error reply adds nothing to the list.
                mTxtMessage.getText().clear();
                ServiceMethods.hideKeyboard(ActivityChat.this, mTxtMessage);
            }
        }
    }

    private class ClickLoadMore implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ServiceMethods.pressVibration(ActivityChat.this);
            loadMessages();
        }
    }

    public class BroadcastMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fetches the announced message by its id and appends it to the end of the list, then
            // scrolls to the last row.
            mApiClient.apiSend(mApiClient.getUrlWithUserSession(ActivityChat.this, "chats.get_by_id/"),
                    new ApiClient.MapJSON().putMapJSON("MESSAGE_ID",
                            intent.getStringExtra(ActivityChat.PUT_EXTRA_MESSAGE_ID)),
                    new ApiResult.ApiResultListener() {
                        @Override
                        public void onResult(final ApiResult result) {
                            if (!result.isError()) {
                                MessageAdapter.Message mes =
                                        getMessage(result, result.getJSONResult());

                                // contains relies on MessageAdapter.Message equality, so a message
                                // the list already holds is not added twice.
                                if (!mAdapterMsg.getList().contains(mes)) {
                                    mAdapterMsg.getList().add(mes);
                                    mAdapterMsg.notifyDataSetChanged();
                                    mLvMsg.setSelection(mLvMsg.getCount() - 1);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Click handler bound by name in the layout. It vibrates, sets the notification flag and then
     * goes through onBackPressed, which sets the same flag again.
     */
    public void onClickBack(View view) {
        ServiceMethods.pressVibration(this);

        if (mTransitionFromNotificationBar) {
            Constants.backPressedFromActivityChatOpenedByPush = true;
        }

        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The flag is set after the base back handling, and only when the screen was opened with
        // TRANSITION_FROM_NOTIFICATION_BAR true.
        if (mTransitionFromNotificationBar) {
            Constants.backPressedFromActivityChatOpenedByPush = true;
        }
    }
}
