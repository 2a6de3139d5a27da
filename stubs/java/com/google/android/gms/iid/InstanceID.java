// Stand-in for the Google Play services host's InstanceID (the push token source): a token is
// made on this device, a random UUID per (authorized entity, scope), kept in the app's
// SharedPreferences file "InstanceID", so it stays the same for the install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES = "InstanceID";

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = preferences.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
