// Stand-in for the app's API server: profiles (read, update, photo, counters).
package com.ixvivex.server;

/**
 * All need a session. REL_USER_ID names the user to read; empty means the caller.
 * profile/info.get/ {REL_USER_ID}: the user as ApiServer.userJson shapes it (with the counters
 * and the caller's relation to that user); an unknown id is 10171.
 * profile/info.update/ {NAME, LAST_NAME, PERSONAL_BIRTHDAY, PERSONAL_GENDER, PERSONAL_CITY,
 * PERSONAL_EDUCATION, PERSONAL_PROFESSION, PERSONAL_NOTES}: sets the fields sent, keeps the
 * others; answers the profile. A NAME or LAST_NAME sent empty is 10141 or 10142, a birthday sent
 * that is not a past dd.MM.yyyy date 10143 (an empty one is allowed); nothing changes then.
 * profile/photo.update/ (send=binary, the picture's bytes): keeps them, served at the URL the
 * profile's PICTURE then carries; an empty body changes nothing; send=json is 10151, bytes that
 * are not a JPEG, PNG, GIF or WebP picture 10152. Answers the profile.
 * profile/counters.get/ {REL_USER_ID}: ApiServer.counters.
 */
public class ProfileEndpoints implements Endpoints {

    @Override
    public void register(final ApiServer server) {
        server.on("profile/info.get/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                return server.userJson(server.relUser(request), request.user);
            }
        });

        server.on("profile/info.update/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                User user = request.user;
                if (request.has("NAME") && request.get("NAME").trim().isEmpty())
                    throw new ApiError(ApiError.NAME_EMPTY, "The name is empty");
                if (request.has("LAST_NAME") && request.get("LAST_NAME").trim().isEmpty())
                    throw new ApiError(ApiError.LAST_NAME_EMPTY, "The last name is empty");
                String birthday = request.get("PERSONAL_BIRTHDAY").trim();
                if (!birthday.isEmpty() && ApiServer.age(birthday) < 0)
                    throw new ApiError(ApiError.BIRTHDAY_INVALID, "The birthday is not a past dd.MM.yyyy date");
                if (request.has("NAME")) user.name = request.get("NAME").trim();
                if (request.has("LAST_NAME")) user.lastName = request.get("LAST_NAME").trim();
                if (request.has("PERSONAL_BIRTHDAY")) user.birthday = request.get("PERSONAL_BIRTHDAY").trim();
                if (request.has("PERSONAL_GENDER")) user.gender = request.get("PERSONAL_GENDER").trim();
                if (request.has("PERSONAL_CITY")) user.city = request.get("PERSONAL_CITY").trim();
                if (request.has("PERSONAL_EDUCATION")) user.education = request.get("PERSONAL_EDUCATION").trim();
                if (request.has("PERSONAL_PROFESSION")) user.profession = request.get("PERSONAL_PROFESSION").trim();
                if (request.has("PERSONAL_NOTES")) user.notes = request.get("PERSONAL_NOTES").trim();
                return server.userJson(user, user);
            }
        });

        server.on("profile/photo.update/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                if (!request.isBinary())
                    throw new ApiError(ApiError.UPLOAD_FAILED, "The picture is sent with send=binary");
                if (request.body.length > 0 && !ApiServer.contentType(request.body).startsWith("image/"))
                    throw new ApiError(ApiError.NOT_A_PICTURE, "The bytes are not a picture");
                if (request.body.length > 0)
                    request.user.photoUrl = server.addFile(request.body);
                return server.userJson(request.user, request.user);
            }
        });

        server.on("profile/counters.get/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                return server.counters(server.relUser(request));
            }
        });
    }
}
