/*
 * Keeps session values and flags in the app's default SharedPreferences through static helpers, so
 * any code that has a Context reads and writes the same store. Strings go through putKey, which
 * also acts as the reader. initApiClient copies the stored user, session and token, plus the
 * device time zone and the app language, into the ApiClient singleton, and clear blanks those
 * three session strings.
 */
package com.ixvivex.Api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvivex.R;

import java.util.TimeZone;

/**
 * Сохранение данных в файле, для возможности обращения к ним отовсюду.
 **/
public abstract class ApiSharedPreferences {
    /**
     * clear resets only the user, session and token keys; the other keys keep their values.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SHARE_USER_ID = "userId";
    public static final String SHARE_TOKEN = "token";
    public static final String SHARE_SESSION_ID = "sessionId";
    public static final String SHARE_ACTIVE = "active";
    public static final String SHARE_HIDE_FEED_HEADER = "feed_header";

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean openBoolKey(Context context, String name) {
        SharedPreferences shar = getSharedPreferences(context);
        // A key that was never written reads as false.
        return shar.getBoolean(name, false);
    }
    public static void putBoolKey(Context context, String name, boolean value) {
        SharedPreferences shar = getSharedPreferences(context);
        shar.edit().putBoolean(name, value).apply();
    }

    //putKey - строки. Ключи и значения сохраняются между запусками.
    public static String putKey(Context context, String name, String value) {
        SharedPreferences shar = getSharedPreferences(context);
        // An empty value skips the write, so putKey can never set a key to ""; clear does that
        // through the editor directly. apply updates the in-memory values at once, so the read
        // below returns the new value. Example: after putKey(ctx, "token", "abc") returns "abc",
        // putKey(ctx, "token", "") also returns "abc".
        if (!value.equals(""))
            shar.edit().putString(name, value).apply();
        return shar.getString(name, "");
    }
    public static String openKey(Context context, String name) {
        // Passing "" makes putKey read without writing.
        return ApiSharedPreferences.putKey(context, name, "");
    }
    //Инициализация ApiClient из сохранённых данных
    public static void initApiClient(Context context) {
        SharedPreferences shar = getSharedPreferences(context);

        ApiClient client = ApiClient.getInstance();
        client.setUserId(shar.getString(SHARE_USER_ID, ""));
        client.setSessionId(shar.getString(SHARE_SESSION_ID, ""));
        // The time zone and language come from the device and the app resources, not from storage.
        client.setTimeZone(TimeZone.getDefault().getID());
        client.setLanguage(context.getString(R.string.app_language));
        client.setToken(ApiSharedPreferences.openKey(context, SHARE_TOKEN));
    }
    //Сброс данных сессии
    public static void clear(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(ApiSharedPreferences.SHARE_USER_ID, "");
        editor.putString(ApiSharedPreferences.SHARE_SESSION_ID, "");
        // The values are set to "" rather than removed; openKey returns "" for them, the same as
        // for keys that were never set.
        editor.putString(ApiSharedPreferences.SHARE_TOKEN, "");
        editor.apply();
    }
}
