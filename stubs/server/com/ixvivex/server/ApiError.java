// Stand-in for the app's API server: an error answer, sent as {"status":400,"errors":{"<code>":"<text>"}}.
package com.ixvivex.server;

/**
 * Thrown by an endpoint to answer status 400 with one error code. The app shows its own text for
 * the code (R.string.error_<code>); the text here is only the server's own wording.
 *
 * Codes, with the meaning the app's texts give them (res/values/strings.xml error_<code>):
 * 10101 the phone number is malformed, 10111 the SMS code is wrong, 10141 an empty first name,
 * 10142 an empty last name, 10143 a birthday that is not a past dd.MM.yyyy date, 10151 a photo
 * not sent as send=binary, 10152 bytes that are not a picture (JPEG, PNG, GIF, WebP), 10171 no
 * such user, 10172 no live session (user_id + session_id), 10173 an action not allowed (e.g. on
 * oneself), 10174 a malformed request (body not JSON, a field missing), 13362 a friend request
 * that already exists, 13141 a capsule opened before its time, 13163 a geo capsule opened from
 * too far (or with no location), 13181 not enough coins for a capsule's cost (Posts).
 * A code the app knows and no endpoint uses: 13191 (the app hides it).
 */
public class ApiError extends Exception {
    public static final int PHONE_INVALID = 10101;
    public static final int CODE_WRONG = 10111;
    public static final int NAME_EMPTY = 10141;
    public static final int LAST_NAME_EMPTY = 10142;
    public static final int BIRTHDAY_INVALID = 10143;
    public static final int UPLOAD_FAILED = 10151;
    public static final int NOT_A_PICTURE = 10152;
    public static final int USER_NOT_FOUND = 10171;
    public static final int SESSION_INVALID = 10172;
    public static final int NOT_ALLOWED = 10173;
    public static final int BAD_REQUEST = 10174;
    public static final int NOT_OPEN_YET = 13141;
    public static final int TOO_FAR = 13163;
    public static final int NOT_ENOUGH_COINS = 13181;
    public static final int REQUEST_EXISTS = 13362;

    public final int code;

    public ApiError(int code, String text) {
        super(text);
        this.code = code;
    }
}
