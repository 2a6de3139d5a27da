/*
 * Handles incoming GCM push messages. A FEED_CNT field is stored through CounterHandler and, when
 * nonzero, marks or reloads the feed in an open ActivityMemster. Chat pushes do one of three
 * things: refresh the chat badge or list, broadcast to an ActivityChat that is open on the same
 * user, or fetch that user's profile and post a notification. Other pushes are routed by FALL_IN
 * or TYPE. "post" and "map" first fetch data from the API, while friends pushes and plain messages
 * notify at once. Every notification goes through sendNotification.
 */
package com.ixvivex.Push;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.maps.model.LatLng;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApplicationMemster;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.Memster.FragmentSlideChat;
import com.ixvivex.Memster.FragmentSlideFeed;
import com.ixvivex.Other.Constants;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityChat;
import com.ixvivex.OtherActivity.ActivityFeedContent;
import com.ixvivex.OtherActivity.ActivityMap;
import com.ixvivex.R;

import java.net.URL;

public class MemsterGcmListenerService extends GcmListenerService {

    /**
     * Keys read from the push Bundle; NOTIFICATION_ID and TYPE_ORIGINAL are decoded as the feed
     * UUID and feed id in the post branch.
     */
    private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    private static final String PUSH_POST_ID = "POST_ID";
    private static final String PUSH_FALL_IN = "FALL_IN";
    private static final String PUSH_IMAGE = "PUSH_IMAGE";

    /**
     * Values of FALL_IN that choose which API endpoint is called before the notification is built.
     */
    private static final String PUSH_FALL_MAP = "map";
    private static final String PUSH_FALL_POST = "post";

    /**
     * Values of TYPE: "chat" takes the chat path, "friends" opens the friends screen.
     */
    private static final String PUSH_TYPE_CHAT = "chat";
    private static final String PUSH_TYPE_FRIENDS = "friends";

    private static final String PUSH_CHAT_CNT = "CHAT_CNT";
    private static final String PUSH_FEED_CNT = "FEED_CNT";
    private static final String PUSH_CHAT_MESSAGE_ID = "CHAT_MESSAGE_ID";
    private static final String PUSH_CHAT_USER_ID = "CHAT_USER_ID";
    private static final String PUSH_TYPE = "TYPE";
    private static final String PUSH_TYPE_ORIGINAL = "TYPE_ORIGINAL";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        final ApiClient apiClient = ApiClient.getInstance();
        String feedCountText = data.getString(PUSH_FEED_CNT);
        Integer feedCount = 0;
        if(feedCountText!=null) {
            // feedCountText is already non-null here, so only the empty string maps to 0; any
            // other text goes to parseInt, which throws on non-numeric input.
            feedCount = feedCountText.equals("")||feedCountText==null?0:Integer.parseInt(feedCountText);
            CounterHandler counterHandler = new CounterHandler(this);
            // The count is saved even when it is 0, so a zero push overwrites the stored value.
            counterHandler.saveCounter(feedCount);
            if(!feedCount.equals(0)) {
                // View work is posted with runOnUiThread because views may only be touched on the
                // UI thread.
                final Activity act = ApplicationMemster.getCurrentActivity();
                if(act instanceof ActivityMemster){
                    final Fragment frg = ((ActivityMemster) act).mFragmentFeed;
                    // A hidden feed fragment only gets the alert icon; an added fragment reloads
                    // its status; a fragment that is both gets both.
                    if(frg!=null && frg.isHidden()){
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageView imgFeed = ((ImageView)act.findViewById(R.id.img_memster_feed));
                                imgFeed.setImageDrawable(ContextCompat.getDrawable(MemsterGcmListenerService.this, R.drawable.ic_memster_feed_alert));
                            }
                        });
                    }
                    if(frg!=null && frg.isAdded()){
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((FragmentSlideFeed)frg).loadFeedStatus();
                            }
                        });
                    }
                }
            }
        }
        String type = data.getString(PUSH_TYPE);
        if(PUSH_TYPE_CHAT.equals(type)){
            final String recipientId = data.getString(PUSH_CHAT_USER_ID);
            final String messageCounter = data.getString(PUSH_CHAT_CNT);
            final Activity act = ApplicationMemster.getCurrentActivity();



            if(act instanceof ActivityMemster){
                final Fragment frg = ((ActivityMemster)act).mFragmentChat;
                if(frg!=null){
                    Log.d("myTag", Boolean.toString(frg.isResumed()));
                    // When the chat fragment is not resumed, the badge in the navigation menu is
                    // shown unless the counter text is exactly "0".
                    if(!frg.isResumed()){
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout counterLayout = (LinearLayout) ((ActivityMemster) act).navigationView.getMenu().findItem(R.id.nav_ixvivex_chat).getActionView();
                                if(!messageCounter.equals("0")) {
                                    counterLayout.setVisibility(View.VISIBLE);
                                }else{
                                    counterLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    }else{
                        // Reloads the list only once the fragment has a view to draw into.
                        if(frg.getView()!=null) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((FragmentSlideChat) frg).loadChatList();
                                }
                            });
                        }
                    }
                }
                // In ActivityMemster a notification is posted whatever the chat fragment's state.
                prepareForChatNotification(message, apiClient, recipientId);
                Log.d("myLog","prepareForChatNotification in MainActivity");

            }else if(act instanceof ActivityChat && ((ActivityChat)act).getRecipientId().equals(recipientId)){
                Intent intent = new Intent(ActivityChat.BROADCAST_NEW_MESSAGE);
                intent.putExtra(ActivityChat.PUT_EXTRA_MESSAGE_ID, data.getString(PUSH_CHAT_MESSAGE_ID));
                LocalBroadcastManager.getInstance(MemsterGcmListenerService.this).sendBroadcast(intent);

            }
            else{
                // Sets the shared flag before requesting the profile for the notification.
                Constants.chatPushArrived = true;
                prepareForChatNotification(message, apiClient, recipientId);
                assert messageCounter != null;
                Log.d("myLog","prepareForChatNotification in chatActivity");
            }
        }else{
            final String fallIn = data.getString(PUSH_FALL_IN);
            final String postId = data.getString(PUSH_POST_ID);
            // The post request sends NOT_SET_OPEN "Y" along with the post id.
            if(PUSH_FALL_POST.equals(fallIn)){
                apiClient.apiSendSync(apiClient.getUrlWithUserSession(this, "post.get/"),
                        new ApiClient.MapJSON()
                                .putMapJSON("POST_ID", postId)
                                .putMapJSON("NOT_SET_OPEN", "Y"),
                        new ApiResult.ApiResultListener() {
                            @Override
                            public void onResult(ApiResult result) {
                                // An error result posts no notification.
                                if(!result.isError()){
                                    try {
                                        FeedItem feedItem = new FeedItem();
                                        // Integer.decode also accepts hex ("0x1F" gives 31) and
                                        // leading-zero octal; a missing key makes it throw
                                        // NullPointerException, which the catch below absorbs, so
                                        // no notification appears.
                                        feedItem.setFeedUUId(Integer.decode(data.getString(NOTIFICATION_ID)));
                                        feedItem.setFeedId(Integer.decode(data.getString(PUSH_TYPE_ORIGINAL)));
                                        ApiLoader.loadPost(MemsterGcmListenerService.this, feedItem, result, result.getJSONResult().getJSONObject("POST"));
                                        Intent intent = new Intent(MemsterGcmListenerService.this, ActivityFeedContent.class);
                                        intent.putExtra(ActivityFeedContent.TRANSITION_FROM_NOTIFICATION_BAR, true);
                                        intent.putExtra("PUT_EXTRA_FEED_ITEM", feedItem);

                                        int idColor;
                                        String imageUrl = "";

                                        // Comment, reply and like pushes raise the shared flag;
                                        // only comments and replies also get the pushed image
                                        // below.
                                        if (feedItem.getFeedId() == FeedItem.FEED_ID_POST_COMMENT || feedItem.getFeedId() == FeedItem.FEED_ID_POST_COMMENT_REPLY || feedItem.getFeedId() == FeedItem.FEED_ID_POST_LIKE_ADD) {
                                            Constants.commentOrLikePushArrived = true;
                                        }
                                        // The accent colour is chosen from the geo flag that
                                        // loadPost sets on the item.
                                        if (feedItem.isGeo()) {
                                            idColor = R.color.geo;
                                        } else {
                                            idColor = R.color.time;
                                        }
                                        if (feedItem.getFeedId() == FeedItem.FEED_ID_POST_COMMENT || feedItem.getFeedId() == FeedItem.FEED_ID_POST_COMMENT_REPLY) {
                                            imageUrl = data.getString(PUSH_IMAGE);
                                        }


                                        sendNotification(intent, message, idColor, imageUrl, Constants.NOTIFICATION_ID_PUSH_FALL_POST);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                );
            }else if(PUSH_FALL_MAP.equals(fallIn)){
                // Fetches the post's coordinates so that ActivityMap can open at them.
                apiClient.apiSendSync(apiClient.getUrlWithUserSession(this, "post/geo.info/"),
                        new ApiClient.MapJSON()
                                .putMapJSON("POST_ID", postId)
                        ,
                        new ApiResult.ApiResultListener() {
                            @Override
                            public void onResult(ApiResult result) {
                                try {
                                    Intent intent = new Intent(MemsterGcmListenerService.this, ActivityMap.class);
                                    FeedItem feedItem = new FeedItem();
                                    feedItem.setPostId(postId);
                                    // If either coordinate cannot be read, the exception is caught
                                    // and no notification is shown.
                                    feedItem.setLatLng(new LatLng(result.getDouble("GEO_LATITUDE"), result.getDouble("GEO_LONGITUDE")));
                                    feedItem.setFeedId(FeedItem.FEED_ID_POST_GEO_SET);
                                    intent.putExtra("PUT_EXTRA_FEED_ITEM", feedItem);
                                    sendNotification(intent, message, R.color.geo, null, Constants.NOTIFICATION_ID_PUSH_FALL_MAP);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                );
            }else if(PUSH_TYPE_FRIENDS.equals(data.getString(PUSH_TYPE))){
                sendNotification(ServiceMethods.getIntentFriends(this, apiClient.getUserId()),message,0,data.getString(PUSH_IMAGE),Constants.NOTIFICATION_ID_PUSH_TYPE_FRIENDS);
            }else
            if(message == null || message.isEmpty()) {

            } else {
                Intent intent = new Intent(this, ActivityMemster.class);
                sendNotification(intent, message, 0, data.getString(PUSH_IMAGE),Constants.NOTIFICATION_ID_PUSH_IMAGE);
            }
        }
    }

    /**
     * Looks up the profile for recipientId (taken from CHAT_USER_ID). On success it opens
     * ActivityChat with that profile and uses the profile's small image as the large icon. An
     * error result posts nothing.
     */
    private void prepareForChatNotification(final String message, final ApiClient apiClient, final String recipientId){
        Log.d("myLog","start prepareForChatNotification");
        apiClient.apiSendSync(apiClient.getUrlWithUserSession(this, "profile/info.get/"),
                new ApiClient.MapJSON()
                        .putMapJSON("REL_USER_ID", recipientId)
                ,
                new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                        if(!result.isError()){
                            Intent intent = new Intent(MemsterGcmListenerService.this, ActivityChat.class);
                            ProfileItem profileItem = new ProfileItem();
                            ApiLoader.loadProfileMinInfo(profileItem, result, result.getJSONResult());
                            intent.putExtra(ActivityChat.PUT_EXTRA_PROFILE, profileItem);
                            intent.putExtra(ActivityChat.TRANSITION_FROM_NOTIFICATION_BAR, true);
                            sendNotification(intent, message, 0, profileItem.getImageUrlSmall(),Constants.NOTIFICATION_ID_CHAT);
                        }
                    }
                }
        );
    }

    /**
     * Builds and posts one notification. The target intent gets FLAG_ACTIVITY_CLEAR_TOP and is
     * wrapped in a PendingIntent with request code 0. A nonzero idColor sets the accent colour,
     * and a non-empty imageUrl is downloaded as the large icon. The notification is posted under
     * idNotification, so it replaces any earlier notification with the same id.
     */
    private void sendNotification(Intent intent, String message, int idColor, String imageUrl, int idNotification) {
        Log.d("myLog","start prepareForChatNotification");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the PendingIntent be sent only once. FLAG_UPDATE_CURRENT gives the
        // pending intent of the same screen this intent's extras, as this notification replaces
        // the one of the same kind.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_push)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        // Callers pass 0 to keep the default colour, as the chat, friends and plain-message paths
        // do.
        if(idColor!=0) {
            notificationBuilder.setColor(ContextCompat.getColor(this, idColor));
        }
        if(imageUrl!=null && !imageUrl.isEmpty()){
            try {
                // The image is downloaded on the calling thread; on any failure the notification
                // keeps no large icon and is still posted.
                notificationBuilder.setLargeIcon(BitmapFactory.decodeStream(new URL(imageUrl).openStream()));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Each kind passes its own Constants id, so a new push of a kind replaces the previous one
        // instead of stacking.
        notificationManager.notify(idNotification, notificationBuilder.build());
    }
}
