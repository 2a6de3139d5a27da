/*
 * Fills app model objects from server JSON and sends a few server requests through the shared
 * ApiClient instance. loadImage is the common step: the profile, post, gift, hint and discount
 * loaders call it to set the media type and URLs on an image item. loadProfileMinInfo sets the
 * user ID first and then calls loadProfileCounter, which needs that ID to decide whether private
 * files count. loadProfileFull and loadPost build on loadProfileMinInfo. The request methods
 * either parse the reply here, as loadProfileItem does, or pass the caller's listener straight to
 * ApiClient.
 */
package com.ixvivex.ApiLoader;

import android.content.Context;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.google.android.gms.maps.model.LatLng;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Api.Phone;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.GiftItem;
import com.ixvivex.ImageItem.Hint;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and holding only static members, so it is used through the class and never
 * instantiated.
 */
public abstract class ApiLoader {
    /**
     * Picks the fields to read from the TYPE value: video and audio get the play button icon and a
     * media URL, and any other type is treated as an image. Only the fields of the matching branch
     * are written, so an audio item keeps whatever image URLs it already had.
     */
    public static void loadImage(ImageItem imageItem, ApiResult apiResult, JSONObject jsonObject){
        switch (apiResult.getString(jsonObject, "TYPE")){
            case "video":
                imageItem.setType(ImageItem.ItemType.VIDEO);
                imageItem.setImageBtnId(R.drawable.ic_play);
                imageItem.setMediaUrl(apiResult.getString(jsonObject, "SRC"));
                // An empty SRC falls back to FILE_SRC.
                if(imageItem.getMediaUrl().isEmpty()) imageItem.setMediaUrl(apiResult.getString(jsonObject, "FILE_SRC"));
                // Video has one preview, so the same PREVIEW_SRC fills all three image sizes.
                imageItem.setImageUrl(apiResult.getString(jsonObject, "PREVIEW_SRC"));
                imageItem.setImageUrlMedium(apiResult.getString(jsonObject, "PREVIEW_SRC"));
                imageItem.setImageUrlSmall(apiResult.getString(jsonObject, "PREVIEW_SRC"));
            break;
            case "audio":
                imageItem.setType(ImageItem.ItemType.AUDIO);
                imageItem.setImageBtnId(R.drawable.ic_play);
                imageItem.setMediaUrl(apiResult.getString(jsonObject, "SRC"));
                if(imageItem.getMediaUrl().isEmpty()) imageItem.setMediaUrl(apiResult.getString(jsonObject, "FILE_SRC"));
            break;
            default:
                // PROFILE_SRC is read only if the key exists. Otherwise the item's current image
                // URL is tested, so a URL already set on the item is kept, and FILE_SRC and then
                // SRC are tried only while it is empty.
                if(jsonObject.has("PROFILE_SRC")) imageItem.setImageUrl(apiResult.getString(jsonObject, "PROFILE_SRC"));
                if(imageItem.getImageUrl().isEmpty()) imageItem.setImageUrl(apiResult.getString(jsonObject, "FILE_SRC"));
                if(imageItem.getImageUrl().isEmpty()) imageItem.setImageUrl(apiResult.getString(jsonObject, "SRC"));
                imageItem.setType(ImageItem.ItemType.IMAGE);
                // Small and medium sizes come from their own keys, without the fallbacks used for
                // the main URL.
                imageItem.setImageUrlSmall(apiResult.getString(jsonObject, "SMALL_SRC"));
                imageItem.setImageUrlMedium(apiResult.getString(jsonObject, "PREVIEW_SRC"));
        }
    }

    /**
     * Counters come from the nested objects FRIENDS, FOLLOWERS, POSTS (ALL, TIME, GEO) and FILES.
     * The org.json getJSONObject call throws JSONException when any of them is missing or not an
     * object, and the counters set before that point remain. Coins and points use the
     * single-argument getters, which take no JSON object.
     */
    public static void loadProfileCounter(ProfileItem profileItem, ApiResult apiResult, JSONObject json) throws JSONException {
        profileItem.setCountCoin(apiResult.getInt("COINS"));
        profileItem.setCountPoint(apiResult.getInt("points"));
        profileItem.setCountFriends(apiResult.getInt(json.getJSONObject("FRIENDS"), "FRIENDS_CNT"));
        profileItem.setCountFollowers(apiResult.getInt(json.getJSONObject("FOLLOWERS"), "FOLLOWERS_CNT"));
        JSONObject jsonObj = json.getJSONObject("POSTS").getJSONObject("ALL");
        profileItem.setCountAllCreate(apiResult.getInt(jsonObj, "CREATED_CNT"));
        profileItem.setCountAllOpen(apiResult.getInt(jsonObj, "OPENED_CNT"));
        jsonObj = json.getJSONObject("POSTS").getJSONObject("TIME");
        profileItem.setCountTimeCreate(apiResult.getInt(jsonObj, "CREATED_CNT"));
        profileItem.setCountTimeOpen(apiResult.getInt(jsonObj, "OPENED_CNT"));
        jsonObj = json.getJSONObject("POSTS").getJSONObject("GEO");
        profileItem.setCountGeoCreate(apiResult.getInt(jsonObj, "CREATED_CNT"));
        profileItem.setCountGeoOpen(apiResult.getInt(jsonObj, "OPENED_CNT"));
        jsonObj = json.getJSONObject("FILES");
        // Private files are added only on the signed-in user's own profile, so the user ID must be
        // set before this runs. Example: 3 public and 2 private files give 5 on one's own profile
        // and 3 on anyone else's.
        int countFile = apiResult.getInt(jsonObj, "PUBLIC_FILES_CNT");
        if(profileItem.getUserID().equals(ApiClient.getInstance().getUserId()))
            countFile += apiResult.getInt(jsonObj, "PRIVATE_FILES_CNT");
        profileItem.setCountGallery(countFile);
    }

    /**
     * Reads the basic fields first. The extra personal fields then come from the single-argument
     * getters of apiResult, which take no JSON object, unlike the getters in loadProfileMinInfo.
     */
    public static void loadProfileFull(ProfileItem profileItem, ApiResult apiResult, JSONObject jsonObject) {
        loadProfileMinInfo(profileItem, apiResult, jsonObject);
        profileItem.setStreet(apiResult.getString("PERSONAL_STREET"));
        profileItem.setLastLogin(apiResult.getString("LAST_LOGIN"));
        profileItem.setDateRegister(apiResult.getString("DATE_REGISTER"));
        profileItem.setAge(apiResult.getInt("AGE"));
        profileItem.setEducation(apiResult.getString("PERSONAL_EDUCATION"));
        profileItem.setProfession(apiResult.getString("PERSONAL_PROFESSION"));
        profileItem.setCity(apiResult.getString("PERSONAL_CITY"));
        profileItem.setNotes(apiResult.getString("PERSONAL_NOTES"));
        // A phone that Phone rejects is logged, and the profile keeps its earlier phone value.
        try {profileItem.setPhone(new Phone(Phone.PhoneFormat.FORMAT_PLUS_DOT,
                apiResult.getString("PERSONAL_PHONE")));}catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets identity and name fields, then derives the profile and user type, then loads the image
     * and counters. The type checks run in order, and each later match overrides the earlier one.
     */
    public static void loadProfileMinInfo(ProfileItem profileItem, ApiResult apiResult, JSONObject jsonObject) {
        profileItem.setUserID(apiResult.getString(jsonObject, "ID"));
        profileItem.setName(apiResult.getString(jsonObject, "NAME"));
        profileItem.setGender(apiResult.getString(jsonObject, "PERSONAL_GENDER"));
        profileItem.setLastName(apiResult.getString(jsonObject, "LAST_NAME"));
        profileItem.setBirthday(apiResult.getString(jsonObject, "PERSONAL_BIRTHDAY"));
        ProfileItem.ProfileType profileType = ProfileItem.ProfileType.OTHER;
        ProfileItem.UserType userType = ProfileItem.UserType.other;
        // For a physical user the precedence runs MINE over FRIEND_OUTGOING over FRIEND_INCOMING
        // over FRIEND_FAVORITE over FRIEND. Example: IS_FRIEND and IS_FAVORITE both Y, with
        // INICIATOR equal to the signed-in user ID, gives FRIEND_OUTGOING; an INICIATOR of "0"
        // leaves FRIEND_FAVORITE.
        if("physical".equals(apiResult.getString(jsonObject, "TYPE"))){
            userType = ProfileItem.UserType.physical;
            if("Y".equals(apiResult.getString(jsonObject, "IS_FRIEND"))) profileType = ProfileItem.ProfileType.FRIEND;
            if("Y".equals(apiResult.getString(jsonObject, "IS_FAVORITE"))) profileType = ProfileItem.ProfileType.FRIEND_FAVORITE;
            String idclient = ApiClient.getInstance().getUserId();
            String initiator = apiResult.getString(jsonObject, "INICIATOR");
            // Any initiator other than "0" first marks the request as incoming; the next line
            // turns it outgoing when the signed-in user started it.
            if(!"0".equals(initiator)) profileType = ProfileItem.ProfileType.FRIEND_INCOMING;
            if(idclient.equals(initiator)) profileType = ProfileItem.ProfileType.FRIEND_OUTGOING;
            if(profileItem.getUserID().equals(idclient)) profileType = ProfileItem.ProfileType.MINE;
        }
        else {
            // Every type other than physical counts as juridical, and userType stays other.
            // IS_FOLLOWER set to Y switches to the following variant.
            profileType = ProfileItem.ProfileType.JURIDICAL;
            if("Y".equals(apiResult.getString(jsonObject, "IS_FOLLOWER")))
                profileType = ProfileItem.ProfileType.JURIDICAL_FOLLOWING;
        }
        profileItem.setProfileType(profileType);
        profileItem.setUserType(userType);

        // PICTURE is preferred over IMAGE. Image and counters share one try block, so an image
        // failure skips the counters, and a missing counter object stops counting partway. Either
        // way the error is only logged, and the identity and type already set remain.
        try {
            if(jsonObject.has("PICTURE")){
                loadImage(profileItem, apiResult, jsonObject.getJSONObject("PICTURE"));
            }
            else if(jsonObject.has("IMAGE"))
                loadImage(profileItem, apiResult, jsonObject.getJSONObject("IMAGE"));
            loadProfileCounter(profileItem, apiResult, jsonObject);
        }catch (Exception e){e.printStackTrace();};
    }

    /**
     * Requests the signed-in user's own profile, because REL_USER_ID is the client's own user ID.
     * The result arrives in the listener, where full chooses loadProfileFull over
     * loadProfileMinInfo.
     */
    public static void loadProfileItem(final Context context, final boolean full,
                                       final Predicate<ProfileItem> predicate){
        ApiClient client = ApiClient.getInstance();
        client.apiSend(client.getUrlWithUserSession(context, "profile/info.get/"),
                new ApiClient.MapJSON().putMapJSON("REL_USER_ID", client.getUserId()),
                new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(ApiResult apiResult) {
                        // On an error reply nothing is built and the predicate is not called, so
                        // callers get no callback for failures.
                        if(!apiResult.isError()){
                            ProfileItem profileItem = new ProfileItem();
                            if(full) loadProfileFull(profileItem, apiResult,
                                    apiResult.getJSONResult());
                            else loadProfileMinInfo(profileItem, apiResult,
                                    apiResult.getJSONResult());
                            // The predicate serves only as a callback; its boolean result is
                            // ignored.
                            if(predicate != null) predicate.apply(profileItem);
                        }
                    }
                });
    }

    /**
     * Fills a feed item from one post object: author, hint, text and counters, dates, geo data,
     * media, recipients and category. A missing DATE_CREATE or RECIPIENTS throws JSONException
     * from org.json, while most other fields go through the ApiResult getters.
     */
    public static void loadPost(final Context context, final FeedItem feedItem,
                                final ApiResult result, JSONObject jsonResult)
            throws JSONException, ParseException {
        if(jsonResult.has("USER")) {
            loadProfileMinInfo(feedItem.getUserAuthor(), result,
                    jsonResult.getJSONObject("USER"));
            // The author gets its click handler only after its profile fields are set.
            ServiceMethods.setProfileClick(context, feedItem.getUserAuthor());
        }
        if(jsonResult.has("HINT")) {
            loadHint(feedItem.getHint(), result, jsonResult.getJSONObject("HINT"));
        }
        feedItem.setPostId(result.getString(jsonResult, "ID"));
        feedItem.setText(result.getString(jsonResult, "TEXT"));
        feedItem.setLikeCount(result.getInt(jsonResult, "LIKES"));
        feedItem.setCommentCount(result.getInt(jsonResult, "COMMENTS"));
        feedItem.setShortLink(result.getString(jsonResult, "SHORT_LINK"));
        feedItem.setOpened(result.getString(jsonResult, "OPENED").equals("Y"));
        feedItem.setOpenView(feedItem.isOpened());
        feedItem.setOpenToAll(result.getString(jsonResult, "OPEN_TO_ALL").equals("Y"));
        feedItem.setLikeChecked(result.getString(jsonResult,"IS_LIKED").equals("Y"));

        // One calendar is reused. DATE_CREATE is parsed and formatted into the create date before
        // DATE_ACTIVATED overwrites it, so swapping these steps would lose the creation time.
        feedItem.getActivateDate().setDateTime(jsonResult.getString("DATE_CREATE"));
        feedItem.setCreateDate(feedItem.getActivateDate().getDateTime(FeedItem.FeedCalendar.FORMAT_FULL));
        feedItem.getActivateDate().setDateTime(result.getString(jsonResult, "DATE_ACTIVATED"));
        // Place, address and coordinates are set only for geo posts; other types keep their
        // earlier values.
        if(result.getString(jsonResult, "TYPE").equals("geo")) {
            feedItem.setGeoPlace(result.getString(jsonResult, "GEO_NAME"));
            feedItem.setGeoAddress(result.getString(jsonResult, "GEO_ADDRESS"));
            feedItem.setLatLng(new LatLng(result.getDouble(jsonResult, "GEO_LATITUDE"),
                                          result.getDouble(jsonResult, "GEO_LONGITUDE")));
        }

        final List<String> listWhom = new ArrayList<>();
        // The media list is cleared first so that reloading an item does not duplicate entries.
        // Gifts are added before files.
        feedItem.getListMedia().clear();
        if (jsonResult.has("GIFTS")) {
            result.getValueFromArray(jsonResult.getJSONArray("GIFTS"), new ApiResult.ApiJsonArrayListener() {
                @Override
                public void onGetValue(JSONObject jsonObject) {
                    GiftItem giftItem = new GiftItem();
                    loadImage(giftItem, result, jsonObject);
                    feedItem.getListMedia().add(giftItem);
                }
            });
        }
        if (jsonResult.has("FILES")) {
            result.getValueFromArray(jsonResult.getJSONArray("FILES"), new ApiResult.ApiJsonArrayListener() {
                @Override
                public void onGetValue(JSONObject jsonObject) {
                    ImageItem imageItem = new ImageItem();
                    loadImage(imageItem, result, jsonObject);
                    feedItem.getListMedia().add(imageItem);
                }
            });
        }
        // Every recipient is loaded into the same getUserOpened() object, so after the loop it
        // holds the last recipient in the array.
        result.getValueFromArray(jsonResult.getJSONArray("RECIPIENTS"), new ApiResult.ApiJsonArrayListener() {
            @Override
            public void onGetValue(JSONObject jsonItem) {
                try {
                    JSONObject jsonObject = jsonItem.getJSONObject("USER");
                    String iduser = ApiClient.getInstance().getUserId();
                    loadProfileMinInfo(feedItem.getUserOpened(), result, jsonObject);
                    String whom = result.getString(jsonObject, "FULL_NAME");
                    // When the recipient is the signed-in user, sharing is allowed. The label
                    // becomes the himself string if that user also wrote the post and the for_you
                    // string otherwise, and the public flag and the user's own open date are also
                    // set.
                    if(feedItem.getUserOpened().getUserID().equals(iduser)) {
                        feedItem.setMayShare(true);
                        if(feedItem.getUserAuthor().getUserID().equals(iduser)) {
                            whom = context.getString(R.string.himself);
                        } else {
                            whom = context.getString(R.string.for_you);
                        }
                        feedItem.setShared(result.getString(jsonItem, "PUBLIC").equals("Y"));
                        // A bad open date is logged without dropping this recipient.
                        try {
                            FeedItem.FeedCalendar calendar = new FeedItem.FeedCalendar();
                            calendar.setDateTime(result.getString(jsonItem, "DATE_OPENED"));
                            feedItem.setMyOpenDate(calendar.getDateTime(FeedItem.FeedCalendar.FORMAT_FULL));
                        }catch (Exception e){e.printStackTrace();};
                    }
                    // A recipient with no name is shown by phone number. Any exception in this
                    // listener, such as a missing USER or PERSONAL_PHONE, skips only this
                    // recipient.
                    if(whom.isEmpty()) whom = jsonObject.getString("PERSONAL_PHONE");
                    listWhom.add(whom);
                } catch (Exception e) {e.printStackTrace();}
            }
        });
        // An empty recipient list is labelled with the everybody string. Example: a recipient
        // named X followed by the signed-in user yields X and the for_you string, joined by a
        // comma and a space.
        if(listWhom.isEmpty()) listWhom.add(context.getString(R.string.everybody));
        feedItem.setWhom(TextUtils.join(", ", listWhom));
        // A category ID that is not an integer leaves the category unchanged, and nothing is
        // logged.
        if(jsonResult.has("CATEGORY")){
            try {
                String id = jsonResult.getJSONObject("CATEGORY").getString("ID");
                feedItem.setCategoryId(new Integer(id));
            } catch (Exception e){/*no integer*/}
        }
    }

    /**
     * Fills a feed item from a discount object whose author fields sit at the top level of that
     * object, next to the discount's own fields.
     */
    public static void loadDiscount(final Context context, final FeedItem feedItem,
                                final ApiResult result, JSONObject jsonResult)
            throws JSONException, ParseException {

        // When ID is present the object also describes the author, so the profile loader reads it
        // directly.
        if(jsonResult.has("ID")) {
            loadProfileMinInfo(feedItem.getUserAuthor(), result, jsonResult);
            ServiceMethods.setProfileClick(context, feedItem.getUserAuthor());
        }

        feedItem.setPostId(result.getString(jsonResult, "ID"));
        // The discount ID serves as both the post ID and the stock ID.
        feedItem.setStockId(result.getString(jsonResult, "ID"));
        feedItem.setText(result.getString(jsonResult, "DESCRIPTION"));
        feedItem.setCreateDate(result.getString(jsonResult, "DATE_CREATE"));
        feedItem.setPostPoint(result.getString(jsonResult, "VALUE"));
        feedItem.setShortLink(result.getString(jsonResult, "SHORT_LINK"));

        // PICTURE wins over IMAGE, and the image is set on the feed item itself. Any failure is
        // logged and leaves the item's earlier image values.
        try {
            if(jsonResult.has("PICTURE")){
                loadImage(feedItem, result, jsonResult.getJSONObject("PICTURE"));
            }
            else if(jsonResult.has("IMAGE")){
                loadImage(feedItem, result, jsonResult.getJSONObject("IMAGE"));
            }
        }catch (Exception e){e.printStackTrace();}
        // Cleared after the image is set, so a discount carries its picture on the item and has no
        // entries in the media list.
        feedItem.getListMedia().clear();
    }

    /**
     * The text is always set. The image is loaded only when IMAGE exists and is not JSON null, and
     * image errors are dropped silently so the hint keeps its text.
     */
    public static void loadHint(Hint hint, ApiResult result, JSONObject obj) {
        hint.setText(result.getString(obj, "TEXT"));
        try {
            if(obj.has("IMAGE") && !obj.isNull("IMAGE")) {
                ApiLoader.loadImage(hint.getImageItem(), result, obj.getJSONObject("IMAGE"));
            }
        } catch (Exception e) {}

    }
    /**
     * Only builds and sends the request; the caller's listener handles the reply. countLoad is
     * sent as the page number with a fixed large LIMIT, and SELF=Y is added only when
     * isSelfFriends is true.
     */
    public static void apiGetFriendList(Context context, String userID, int countLoad,
                                           boolean isSelfFriends, ApiResult.ApiResultListener apiListener)
    {
        ApiClient apiClient = ApiClient.getInstance();
        ApiClient.MapJSON mapJSON = new ApiClient.MapJSON()
                .putMapJSON("REL_USER_ID", userID)
                .putMapJSON("LIMIT", "6000000")
                .putMapJSON("PAGE", String.valueOf(countLoad));
        if (isSelfFriends) mapJSON.putMapJSON("SELF", "Y");
        apiClient.apiSend(apiClient.getUrlWithUserSession(context, "friends.list/"), mapJSON, apiListener);
    }


    /**
     * Same request shape as apiGetFriendList, sent to the followers list endpoint, with isSelf
     * controlling SELF=Y.
     */
    public static void apiGetSubscriptionsList(Context context, String userID, int countLoad,
                                          boolean isSelf,
                                          ApiResult.ApiResultListener apiListener)
    {
        ApiClient apiClient = ApiClient.getInstance();
        ApiClient.MapJSON mapJSON = new ApiClient.MapJSON()
                .putMapJSON("REL_USER_ID", userID)
                .putMapJSON("LIMIT", "6000000")
                .putMapJSON("PAGE", String.valueOf(countLoad));
        if (isSelf) mapJSON.putMapJSON("SELF", "Y");
        apiClient.apiSend(apiClient.getUrlWithUserSession(context, "followers.list/"),
                mapJSON, apiListener);
    }

    /**
     * Updates the like count and checked state locally before sending, so the item changes at
     * once. Example: 4 likes with active true becomes 5 and calls likes.add; active false gives 3
     * and calls likes.delete. The listener is null, so the server's reply is not read here.
     */
    public static void setLike(Context context, FeedItem feedItem, boolean active){
        int countLike = feedItem.getLikeCount();
        if(active) countLike++;
        else countLike--;
        feedItem.setLikeCount(countLike);
        feedItem.setLikeChecked(active);
        ServiceMethods.pressVibration(context);
        ApiClient client = ApiClient.getInstance();
        client.apiSend(client.getUrlWithUserSession(context, active ?
                        "post/likes.add/" : "post/likes.delete/"),
                new ApiClient.MapJSON().putMapJSON("POST_ID",
                        feedItem.getPostId()), null);
    }

}
