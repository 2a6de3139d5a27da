/*
 * A single shared client keeps per-user session values (user id, session id, device token, time
 * zone, language) and uses them to build request URLs and JSON bodies for a remote HTTP API, which
 * it posts with the loopj async-http library. A caller builds a MapJSON, often starting from
 * getMapJsonWithToken, then takes a URL from getUrl or getUrlWithUserSession plus one of the
 * endpoint postfixes, and passes both to apiSend or apiSendSync. The map is nested under "data" by
 * getJson and serialised by getStringEntity. apiSendData then posts it and turns the JSON reply or
 * the failure into an ApiResult for the listener. The session fields are mutable state read each
 * time a URL or token map is built, so the setters must run before those calls to have any effect.
 */
package com.ixvivex.Api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.ixvivex.Other.ServiceMethods;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Private constructor plus getInstance make this one object per process, so every caller sees the
 * same session values.
 */
public class ApiClient {
    /**
     * All session fields start as empty strings, not null. getUrlWithUserSession treats an empty
     * user or session id as not loaded yet. Each of these values is later concatenated into URLs
     * or request maps exactly as stored.
     */
    private String mUserId = "", mToken = "", mSessionId = "";
    private String mTimeZone = "";
    private String mLanguage = "";

    // constants
    public static String URL_API = "https://app.example/api/";

    public final static String URL_WEB_RULES = "https://app.example/terms/";
    public final static String URL_WEB_PRIVACY = "https://app.example/privacy/";

    // types of abuse
    public enum AbuseType {
        USER,
        POST,
        COMMENT;
    }

    /**
     * The constant name lowercased becomes the send query parameter in getUrl: JSON gives
     * "send=json" and BINARY gives "send=binary".
     */
    public enum SendType {
        JSON,
        BINARY;
    }

    // fields
    public final static String FIELD_ID = "ID";
    public final static String FIELD_NAME = "NAME";
    public final static String FIELD_CODE = "CODE";
    public final static String FIELD_VALUE = "VALUE";
    public final static String FIELD_EMAIL = "EMAIL";
    public final static String FIELD_PHONE = "PHONE";
    public final static String FIELD_TYPE = "TYPE";
    public final static String FIELD_IMAGE = "IMAGE";
    public final static String FIELD_PICTURE = "PICTURE";
    public final static String FIELD_PREVIEW_PICTURE = "PREVIEW_PICTURE";
    public final static String FIELD_POST = "POST";
    public final static String FIELD_POSTS = "POSTS";
    public final static String FIELD_POST_ID = "POST_ID";
    public final static String FIELD_RECIPIENTS_IDS = "RECIPIENTS_IDS";
    public final static String FIELD_DEVICE_TYPE = "DEVICE_TYPE";
    public final static String FIELD_DEVICE_TOKEN = "DEVICE_TOKEN";
    public final static String FIELD_NOTIFICATION_ID = "NOTIFICATION_ID";
    public final static String FIELD_CHECKED = "CHECKED";

    public final static String FIELD_TIME_ZONE = "TIME_ZONE";

    public final static String FIELD_SRC = "SRC";

    /**
     * Sent under FIELD_DEVICE_TYPE by getMapJsonWithToken on every token map.
     */
    public final static String DEVICE_TYPE = "android";

    public final static String FIELD_CREATED_AT = "DATE_CREATE";
    public final static String FIELD_DESCRIPTION = "DESCRIPTION";
    public final static String FIELD_DISTANCE = "DISTANCE";

    public final static String FIELD_PERSONAL_PHONE = "PERSONAL_PHONE";
    public final static String FIELD_PERSONAL_NOTES = "PERSONAL_NOTES";
    /**
     * Lowercase, unlike its neighbours, and equal to FIELD_SERVICE_POINTS. Server keys are
     * case-sensitive, so this differs from FIELD_SERVICE_UPPERCASE_POINTS.
     */
    public final static String FIELD_PERSONAL_POINTS = "points";
    public final static String FIELD_PERSONAL_GENDER = "PERSONAL_GENDER";


    public final static String FIELD_DATE_CREATE = "DATE_CREATE";
    public final static String FIELD_DATE_OPENED = "DATE_OPENED";
    public final static String FIELD_DATE_ACTIVATED = "DATE_ACTIVATED";

    public final static String FIELD_BACKGROUND = "BACKGROUND";

    public final static String FIELD_MODE = "MODE";

    public final static String FIELD_CATEGORY = "CATEGORY";
    public final static String FIELD_CATEGORY_CODE = "CATEGORY_CODE";
    public final static String FIELD_CATEGORY_ID = "CATEGORY_ID";
    public final static String FIELD_PRICE_OPEN = "PRICE_OPEN";
    public final static String FIELD_PRICE_VIEW = "PRICE_VIEW";

    public final static String FIELD_GIFTS = "GIFTS";
    public final static String FIELD_GIFTS_IDS = "GIFTS_IDS";

    public final static String FIELD_SHORT_LINK = "SHORT_LINK";

    public final static String FIELD_PERSONAL_COINS = "COINS";
    public final static String FIELD_TOTAL_COINS = "TOTAL_COINS";

    public final static String FIELD_USER_TYPE = "TYPE";
    public final static String FIELD_PHONE_CODE = "CODE";

    public final static String FIELD_IS_LIKED = "IS_LIKED";

    public final static String FIELD_PUBLIC = "PUBLIC";
    public final static String FIELD_ALL = "ALL";

    public final static String FIELD_ENTITY_ID = "ENTITY_ID";
    public final static String FIELD_REL_USER_ID = "REL_USER_ID";

    public final static String FIELD_FRIENDS_CNT = "FRIENDS_CNT";
    public final static String FIELD_FRIENDS = "FRIENDS";

    public final static String FIELD_IS_FOR_HINT = "IS_FOR_HINT";
    public final static String FIELD_HINT = "HINT";

    public final static String FIELD_RECIPIENTS_PHONES = "RECIPIENTS_PHONES";

    public final static String FIELD_OPENED = "OPENED";
    public final static String FIELD_COST = "COST";

    public final static String FIELD_INCOMING = "INCOMING";
    public final static String FIELD_OUTGOING = "OUTGOING";

    public final static String FIELD_BRAND_ID = "BRAND_ID";
    public final static String FIELD_STOCK_STOCK_ID = "STOCK_ID";
    public final static String FIELD_SERVICE_FIRST_LOGIN = "first_login";

    public final static String FIELD_LATITUDE = "LATITUDE";
    public final static String FIELD_LONGITUDE = "LONGITUDE";

    public final static String FIELD_GEO = "GEO";
    public final static String FIELD_GEO_ADDRESS = "GEO_ADDRESS";
    public final static String FIELD_GEO_LATITUDE = "GEO_LATITUDE";
    public final static String FIELD_GEO_LONGITUDE = "GEO_LONGITUDE";
    public final static String FIELD_GEO_NAME = "GEO_NAME";
    public final static String FIELD_GEO_PLACE_ID = "GEO_PLACE_ID";
    public final static String FIELD_GEO_TYPE = "GEO_TYPE";
    public final static String FIELD_POINT = "POINT";

    public final static String FIELD_Q = "Q";
    public final static String FIELD_REQUESTS = "REQUESTS";

    /**
     * The two string values listed here for the "TYPE" key.
     */
    public final static String VALUE_USER_TYPE_PHYSICAL = "physical";
    public final static String VALUE_USER_TYPE_JURIDICAL = "juridical";

    public final static String FIELD_ACTIVE = "ACTIVE";

    public final static String FIELD_PERSONAL_BIRTHDATE = "PERSONAL_BIRTHDAY";
    public final static String FIELD_PERSONAL_COUNTRY_ID = "PERSONAL_COUNTRY_ID";
    public final static String FIELD_PERSONAL_CITY = "PERSONAL_CITY";
    public final static String FIELD_PERSONAL_STREET = "PERSONAL_STREET";
    public final static String FIELD_PERSONAL_PROFESSION = "PERSONAL_PROFESSION";
    public final static String FIELD_PERSONAL_EDUCATION = "PERSONAL_EDUCATION";
    public final static String FIELD_AGE = "AGE";

    public final static String FIELD_FULL_NAME = "FULL_NAME";
    public final static String FIELD_LAST_NAME = "LAST_NAME";
    public final static String FIELD_DATE_REGISTER = "DATE_REGISTER";

    public final static String FIELD_LIKES = "LIKES";
    public final static String FIELD_IS_FAVORITE = "IS_FAVORITE";

    public final static String FIELD_TEXT = "TEXT";

    public final static String FIELD_PURCHASE_TOKEN = "PURCHASE_TOKEN";

    public final static String FIELD_PAGE = "PAGE";
    public final static String FIELD_CNT = "CNT";
    public final static String FIELD_LIMIT = "LIMIT";

    public final static String FIELD_CAN_OPEN = "CAN_OPEN";

    public final static String FIELD_CHECK_DATE = "CHECK_DATE";

    public final static String FIELD_DATE = "DATE";
    public final static String FIELD_TIME = "TIME";

    public final static String FIELD_COMMENT_ID = "COMMENT_ID";

    public final static String FIELD_COMMENTS = "COMMENTS";

    public final static String FIELD_USER = "USER";

    public final static String FIELD_SENDER = "SENDER";

    public final static String FIELD_OPEN_TO_ALL = "OPEN_TO_ALL";

    public final static String FIELD_CHECK_RADIUS = "CHECK_RADIUS";

    public final static String FIELD_IS_REQUESTED = "IS_REQUESTED";

    public final static String FIELD_FILES = "FILES";
    public final static String FIELD_FILES_CNT = "FILES_CNT";

    public final static String FIELD_PUBLIC_FILES_CNT = "PUBLIC_FILES_CNT";
    public final static String FIELD_PRIVATE_FILES_CNT = "PRIVATE_FILES_CNT";

    public final static String FIELD_FOLLOWERS_CNT = "FOLLOWERS_CNT";
    public final static String FIELD_FOLLOWERS = "FOLLOWERS";
    public final static String FIELD_FOLLOWING = "FOLLOWING";

    public final static String FIELD_IS_FRIEND = "IS_FRIEND";
    public final static String FIELD_IS_FOLLOWER = "IS_FOLLOWER";

    public final static String FIELD_NOTIFICATIONS = "NOTIFICATIONS";

    public final static String FIELD_SELF = "SELF";

    public final static String FIELD_ACTIVE_POINTS_SYSTEM = "ACTIVE_POINTS_SYSTEM";

    public final static String FIELD_INICIATOR = "INICIATOR";

    public final static String FIELD_NOTIFICATION_OF_OPENING = "NOTIFICATION_OF_OPENING";

    public final static String FIELD_CREATED_CNT = "CREATED_CNT";
    public final static String FIELD_OPENED_CNT = "OPENED_CNT";

    public final static String FIELD_LAST_LOGIN = "LAST_LOGIN";

    public final static String FIELD_NOT_SET_OPEN = "NOT_SET_OPEN";

    public final static String FIELD_RECIPIENT_ID = "RECIPIENT_ID";

    public final static String FIELD_REPLY_TO = "REPLY_TO";

    public final static String FIELD_MESSAGE_ID = "MESSAGE_ID";

    public final static String FIELD_MESSAGE = "MESSAGE";

    public final static String FIELD_RECIPIENTS = "RECIPIENTS";

    public final static String FIELD_DATA_FILE = "DATA_FILE";

    public final static String FIELD_SRC_SMALL = "SMALL_SRC";
    public final static String FIELD_SRC_PROFILE = "PROFILE_SRC";
    public final static String FIELD_SRC_PREVIEW = "PREVIEW_SRC";
    public final static String FIELD_SRC_FILE = "FILE_SRC";

    public final static String FIELD_USER_ID = "USER_ID";

    public final static String FIELD_PURCHASE = "PURCHASE";

    public final static String FIELD_PURCHASE_DATA = "PURCHASE_DATA";
    public final static String FIELD_PURCHASE_SIGNATURE = "PURCHASE_SIGNATURE";
    public final static String FIELD_PURCHASE_PACKAGE_NAME = "PURCHASE_PACKAGE_NAME";
    public final static String FIELD_PURCHASE_ORDER_ID = "PURCHASE_ORDER_ID";
    public final static String FIELD_PURCHASE_TIME = "PURCHASE_TIME";
    public final static String FIELD_PURCHASE_PRODUCT_SKU = "PURCHASE_PRODUCT_SKU";
    public final static String FIELD_PURCHASE_DEVELOPER_PAYLOAD = "PURCHASE_DEVELOPER_PAYLOAD";
    public final static String FIELD_PURCHASE_STATE = "PURCHASE_STATE";
    public final static String FIELD_PURCHASE_IS_AUTORENEING = "PURCHASE_IS_AUTORENEING";
    public final static String FIELD_PURCHASE_ITEM_TYPE = "PURCHASE_ITEM_TYPE";


    /**
     * getJson nests every MapJSON request body under this key, so the server receives {"data":
     * {...}} rather than the bare fields.
     */
    public final static String FIELD_SERVICE_DATA = "data";

    public final static String FIELD_SERVICE_RESULT = "result";

    public final static String FIELD_SERVICE_POSTS = "posts";

    public final static String FIELD_SERVICE_MESSAGES = "messages";

    public final static String FIELD_SERVICE_USERS = "users";

    public final static String FIELD_SERVICE_COMMENTS = "comments";

    public final static String FIELD_SERVICE_PAGES = "pages";

    public final static String FIELD_SERVICE_POINTS = "points";
    /**
     * Same word as FIELD_SERVICE_POINTS but uppercase; JSON lookups are case-sensitive, so the two
     * are separate keys.
     */
    public final static String FIELD_SERVICE_UPPERCASE_POINTS = "POINTS";

    public final static String FIELD_SERVICE_MEDIA = "media";
    public final static String FIELD_SERVICE_MEDIA_IMAGE = "image";
    public final static String FIELD_SERVICE_MEDIA_VIDEO = "video";
    public final static String FIELD_SERVICE_MEDIA_AUDIO = "audio";

    public final static String FIELD_SERVICE_ALL = "all";

    public final static String FIELD_SERVICE_CAPSULE_MODE_CREATED = "created";
    public final static String FIELD_SERVICE_CAPSULE_MODE_OPENED = "opened";

    public final static String FIELD_SERVICE_CAPSULE_TIME = "time";
    public final static String FIELD_SERVICE_CAPSULE_PRIVATE = "private";
    public final static String FIELD_SERVICE_CAPSULE_GEO = "geo";
    public final static String FIELD_SERVICE_CAPSULE_PUBLIC = "public";

    public final static String FIELD_SERVICE_GIFTS = "gifts";
    public final static String FIELD_SERVICE_GIFT_CATEGORIES = "categories";

    public final static String FIELD_SERVICE_CHAT = "chats";

    public final static String FIELD_SERVICE_USER_ID = "user_id";

    public final static String FIELD_SERVICE_SESSION_ID = "session_id";

    public final static String FIELD_SERVICE_FEED = "feed";

    public final static String FIELD_SERVICE_PROFILE_FULL = "profile_full";
    public final static String FIELD_SERVICE_BRANDS = "BRANDS";
    public final static String FIELD_SERVICE_STOCK = "STOCK";
    public final static String FIELD_SERVICE_STOCK_ID= "STOCK_ID";

    public final static String FIELD_SERVICE_FAVORITES= "favorites";

    public final static String FIELD_STOCK_ID = "ID";

    // const
    public final static String VALUE_NO = "N";
    public final static String VALUE_YES = "Y";

    // const sex
    public final static String VALUE_SEX_MALE = "M";
    public final static String VALUE_SEX_FEMALE = "F";

    // URL_POSTFIX
    public final static String URL_POSTFIX_GET_PHONE_CODE = "auth/sms_code.send/";
    /**
     * Endpoint postfixes are appended to URL_API before the query string. Each ends in a slash so
     * that "?" follows the path directly. For example, getUrl(URL_POSTFIX_LOGIN) with language
     * "en" yields URL_API + "auth.login/?send=json&lang=en".
     */
    public final static String URL_POSTFIX_LOGIN = "auth.login/";
    public final static String URL_POSTFIX_LOGOUT = "auth.logout/";

    public final static String URL_POSTFIX_GET_PROFILE_LIST = "post.list/";

    public final static String URL_POSTFIX_PROFILE_UPDATE = "profile/info.update/";
    public final static String URL_POSTFIX_PROFILE_GET = "profile/info.get/";

    public final static String URL_POSTFIX_PROFILE_GET_COUNTERS = "profile/counters.get/";

    public final static String URL_POSTFIX_CAPSULE_ACTIVATE = "post.activate/";

    public final static String URL_POSTFIX_GET_FEED_LIST = "feed.get/";
    public final static String URL_POSTFIX_GET_FEED_STATUS = "feed.status/";
    public final static String URL_POSTFIX_GET_FEED_CONTENT = "post.get/";

    public final static String URL_POSTFIX_CAPSULE_ADD = "post.add/";
    public final static String URL_POSTFIX_CAPSULE_ADD_LIKE = "post/likes.add/";
    public final static String URL_POSTFIX_CAPSULE_DEL_LIKE = "post/likes.delete/";

    public final static String URL_POSTFIX_CHAT_GET = "chats.get/";
    public final static String URL_POSTFIX_CHAT_LIST = "chats.list/";
    public final static String URL_POSTFIX_CHAT_GET_MESSAGE = "chats.get_by_id/";

    public final static String URL_POSTFIX_CHAT_SEND = "chats/message.send/";
    public final static String URL_POSTFIX_ADD_COMMENT = "post/comments.add/";
    public final static String URL_POSTFIX_REMINDER = "post/geo.reminder/";

    public final static String URL_POSTFIX_GET_PROFILE_STOCK_LIST = "profile/stock.get/";
    public final static String URL_POSTFIX_GET_PROFILE_BRAND_LIST = "profile/brands.get/";
    public final static String URL_POSTFIX_GET_STOCK_CAPSULE_LIST = "stock/get/";
    public final static String URL_POSTFIX_GET_STOCK_LIST = "stock/list/";
    public final static String URL_POSTFIX_GET_PROFILE_STOCK_TRANSACTION = "profile/stock.transactions/";

    public final static String URL_POSTFIX_GET_LIKE_LIST = "post/likes.get/";
    public final static String URL_POSTFIX_GET_COMMENTS = "post/comments.get/";

    public final static String URL_POSTFIX_GET_GEO_LIST = "post/geo.list/";
    public final static String URL_POSTFIX_GET_GEO_INFO = "post/geo.info/";

    public final static String URL_POSTFIX_PHONE_CHANGE = "profile/phone.change/";
    public final static String URL_POSTFIX_PHOTO_UPDATE = "profile/photo.update/";

    public final static String URL_POSTFIX_GET_GIFT_CATEGORY = "references/gifts_categories.list/";
    public final static String URL_POSTFIX_GET_GIFT_LIST = "post/gifts.list/";

    public final static String URL_POSTFIX_CAPSULE_SET_PUBLIC = "post.public/";

    public final static String URL_POSTFIX_MEDIA_LIST = "profile/gallery.files/";
    public final static String URL_POSTFIX_MEDIA_GIFT_LIST = "profile/gallery.gifts/";

    public final static String URL_POSTFIX_CAPSULE_FILES_ADD = "post/files.add/";

    public final static String URL_POSTFIX_FRIEND_LIST = "friends.list/";
    public final static String URL_POSTFIX_FRIEND_SEARCH = "friends.search/";
    public final static String URL_POSTFIX_FRIEND_ADD = "friends.add/";
    public final static String URL_POSTFIX_FRIEND_DELETE = "friends.delete/";

    public final static String URL_POSTFIX_FAVORITE_LIST = "friends/favorites.list/";
    public final static String URL_POSTFIX_FAVORITE_ADD = "friends/favorites.add/";
    public final static String URL_POSTFIX_FAVORITE_DELETE = "friends/favorites.delete/";

    public final static String URL_POSTFIX_FOLLOWERS_LIST = "followers.list/";
    public final static String URL_POSTFIX_FOLLOWERS_ADD= "followers.add/";
    public final static String URL_POSTFIX_FOLLOWERS_DELETE = "followers.delete/";

    public final static String URL_POSTFIX_COMPLAINTS = "complaints.send/";

    public final static String URL_POSTFIX_FEED_NOTIFICATION_CHECK = "feed/notification.check/";

    public final static String URL_POSTFIX_BILLING_PURCHASE = "profile.purchase/";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ApiClient mInstance = null;

    private ApiClient() {

    }

    /**
     * The first call creates the instance and every later call returns that same object, so a
     * value set through one caller is read by all others.
     */
    public static ApiClient getInstance() {
        if (mInstance == null) {
            mInstance = new ApiClient();
        }
        return mInstance;
    }

    /**
     * A map from JSON key to text value with a chaining put. It is a HashMap, so the order of keys
     * in the serialised body is unspecified. Putting an existing key again replaces the earlier
     * value.
     */
    public static class MapJSON extends HashMap<String, CharSequence> {
        public MapJSON putMapJSON(String key, CharSequence value) {
            put(key, value);
            return this;
        }
    }

    /**
     * Serialises the whole object with UTF-8 encoding. The content type is not set here;
     * apiSendData passes it separately on the post call.
     */
    public StringEntity getStringEntity(JSONObject jsonInfo) {
        return new StringEntity(jsonInfo.toString(), "UTF-8");
    }

    /**
     * Every public send method funnels into this. A new client is created per call: SyncHttpClient
     * when isAsync is false, so the request blocks the calling thread, otherwise AsyncHttpClient.
     * Both use ports 80 and 443 for http and https. With a null listener the request is still sent
     * and the reply is dropped.
     */
    private void apiSendData(String url, HttpEntity entity, final ApiResult.ApiResultListener listener, boolean isAsync) {

        AsyncHttpClient client;
        if (!isAsync) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }

        // The context argument is null and "application/json" is passed as the content type for
        // every entity, including the raw bytes sent by apiSendPhoto.
        client.post(null, url, entity, "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        if (null != listener) {
                            listener.onResult(new ApiResult(jsonObject));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (null != listener) {
                            listener.onResult(new ApiResult(errorResponse, throwable.getMessage()));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if (null != listener) {
                            listener.onResult(new ApiResult(null, responseString));
                        }
                    }
                }
        );
    }

    /**
     * Builds the normal URL and then appends the session. getUrl has already started the query
     * with "?", so "&" is correct here. When either id is empty,
     * ApiSharedPreferences.initApiClient is called first and the fields are read again afterwards;
     * if they are still empty the URL carries empty values. For example, user "42" and session
     * "abc" give "...?send=json&lang=en&user_id=42&session_id=abc". The values are not
     * URL-encoded.
     */
    private String getUrlWithUserSession(Context context, String method, SendType type) {

        if (mUserId.equals("") || mSessionId.equals("")) {
            ApiSharedPreferences.initApiClient(context);
        }

        String url = getUrl(method, type);
        url += "&user_id=" + mUserId + "&session_id=" + mSessionId;
        return url;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public String getToken() {
        return mToken;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public void setSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }

    public void setTimeZone(String mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    public void setLanguage(String mLanguage) {
        this.mLanguage = mLanguage;
    }

    /**
     * Copies each map entry into a JSONObject and then wraps it under FIELD_SERVICE_DATA. For
     * example, {NAME: "Ann"} becomes {"data":{"NAME":"Ann"}}. In org.json a null value removes the
     * key instead of storing null, so null entries are left out. If a put throws, the stack trace
     * is printed and whatever jsonData holds at that point is returned, which may be the unwrapped
     * object.
     */
    public JSONObject getJson(MapJSON map) {
        JSONObject jsonData = new JSONObject();
        try {
            for (String key : map.keySet()) {
                jsonData.put(key, map.get(key));
            }

            jsonData = new JSONObject().put(ApiClient.FIELD_SERVICE_DATA, jsonData);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonData;
    }

    /**
     * Starts a request map with the current device token, device type and time zone; fields never
     * set are sent as empty strings. Callers add their own keys to the returned map, and because
     * it is a fresh map each time, no call sees another's keys.
     */
    public MapJSON getMapJsonWithToken() {
        return new MapJSON().
                putMapJSON(ApiClient.FIELD_DEVICE_TOKEN, mToken).
                putMapJSON(ApiClient.FIELD_DEVICE_TYPE, DEVICE_TYPE).
                putMapJSON(ApiClient.FIELD_TIME_ZONE, mTimeZone);
    }

    /**
     * For example, pageName "feed.get/", type JSON and language "en" give URL_API +
     * "feed.get/?send=json&lang=en". An unset language yields a trailing "lang=". Neither the
     * language nor pageName is encoded.
     */
    public String getUrl(String pageName, SendType type) {
        return URL_API + pageName + "?send=" + type.name().toLowerCase() + "&lang=" + mLanguage;
    }

    public String getUrl(String pageName) {
        return getUrl(pageName, SendType.JSON);
    }

    public String getUrlWithUserSession(Context context, String method) {
        return getUrlWithUserSession(context, method, SendType.JSON);
    }

    /**
     * The map form is wrapped under "data" by getJson. The JSONObject overload below sends its
     * object as given, so a caller using it must do any wrapping itself.
     */
    public void apiSend(String url, MapJSON jsonInfo, final ApiResult.ApiResultListener listener) {
        apiSendData(url, getStringEntity(getJson(jsonInfo)), listener, true);
    }

    public void apiSend(String url, JSONObject jsonInfo, final ApiResult.ApiResultListener listener) {
        apiSendData(url, getStringEntity(jsonInfo), listener, true);
    }

    /**
     * Blocking variants: the request runs on the calling thread and the listener is invoked before
     * the method returns. Android forbids network work on the main thread, so these need a
     * background thread.
     */
    public void apiSendSync(String url, JSONObject jsonInfo, final ApiResult.ApiResultListener listener) {
        apiSendData(url, getStringEntity(jsonInfo), listener, false);
    }

    public void apiSendSync(String url, MapJSON jsonInfo, final ApiResult.ApiResultListener listener) {
        apiSendData(url, getStringEntity(getJson(jsonInfo)), listener, false);
    }

    /**
     * Builds a session URL with send=binary, reads the bytes returned by
     * ServiceMethods.getByteArray for the path into one in-memory entity, and posts them
     * asynchronously. It calls getUrlWithUserSession, so the session may be reloaded before the
     * URL is built.
     */
    public void apiSendPhoto(Context context, String path, final ApiResult.ApiResultListener listener) {
        String url = getUrlWithUserSession(context, URL_POSTFIX_PHOTO_UPDATE, SendType.BINARY);

        ByteArrayEntity entity = new ByteArrayEntity(ServiceMethods.getByteArray(path));

        apiSendData(url, entity, listener, true);
    }


}
