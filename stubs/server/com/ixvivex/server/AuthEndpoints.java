// Stand-in for the app's API server: sign-in by phone and SMS code, and sign-out.
package com.ixvivex.server;

import org.json.JSONObject;

/**
 * auth/sms_code.send/ {PHONE}: a new random code for the phone, "sent" by printing it (the SMS
 * gateway's stand-in); ApiServer.smsCodeFor reads it. A malformed phone is error 10101.
 * auth.login/ {PHONE, CODE, DEVICE_TOKEN, DEVICE_TYPE, TIME_ZONE}: the code must be the last one
 * sent to the phone (else 10111) and is used up; finds or makes the user by phone, opens a session
 * and answers {user_id, session_id, profile_full: Y|N, first_login: Y|N}.
 * auth.logout/ (session): ends the session and forgets the device token.
 */
public class AuthEndpoints implements Endpoints {

    @Override
    public void register(final ApiServer server) {
        final Store store = server.store();

        server.on("auth/sms_code.send/", false, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                String phone = phone(request);
                String code = store.newSmsCode(phone);
                System.out.println("[sms gateway stand-in] to " + phone + ": your code is " + code);
                return new JSONObject();
            }
        });

        server.on("auth.login/", false, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                String phone = phone(request);
                String code = store.smsCode(phone);
                if (code == null || !code.equals(request.get("CODE").trim()))
                    throw new ApiError(ApiError.CODE_WRONG, "Wrong code");
                store.removeSmsCode(phone);
                User user = store.findOrMakeUser(phone);
                if (!request.get("DEVICE_TOKEN").isEmpty())
                    user.deviceToken = request.get("DEVICE_TOKEN");
                if (!request.get("DEVICE_TYPE").isEmpty())
                    user.deviceType = request.get("DEVICE_TYPE");
                if (!request.get("TIME_ZONE").isEmpty())
                    user.timeZone = request.get("TIME_ZONE");
                boolean firstLogin = user.lastLogin == 0;
                user.lastLogin = System.currentTimeMillis();
                return new JSONObject()
                        .put("user_id", user.id)
                        .put("session_id", store.newSession(user))
                        .put("profile_full", user.isProfileFull() ? "Y" : "N")
                        .put("first_login", firstLogin ? "Y" : "N");
            }
        });

        server.on("auth.logout/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                store.endSession(request.query.get("session_id"));
                request.user.deviceToken = "";
                return new JSONObject();
            }
        });
    }

    private static String phone(ApiRequest request) throws ApiError {
        String phone = Store.normalizePhone(request.get("PHONE"));
        if (phone == null)
            throw new ApiError(ApiError.PHONE_INVALID, "Invalid phone number");
        return phone;
    }
}
