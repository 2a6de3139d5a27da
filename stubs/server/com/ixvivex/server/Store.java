// Stand-in for the app's API server: everything it keeps, in memory.
package com.ixvivex.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Users, sessions, SMS codes and uploaded files. Not thread-safe by itself: ApiServer runs every
 * endpoint and every test helper while holding this object's lock.
 */
public class Store {
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    /** a phone's digits -> user id */
    private final Map<String, String> mUserIdByPhone = new HashMap<>();
    /** session id -> user id */
    private final Map<String, String> mSessions = new HashMap<>();
    /** phone -> the last code sent to it */
    private final Map<String, String> mSmsCodes = new HashMap<>();
    private final Map<String, StoredFile> mFiles = new HashMap<>();
    private int mLastUserId;
    private int mLastFileId;

    public static class StoredFile {
        public final byte[] bytes;
        public final String contentType;

        StoredFile(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /**
     * The app sends a phone as Phone.toString(): "+code.number". Like the app's own parser
     * (Phone.setPhone with FORMAT_PLUS_DOT) every "+" is dropped before splitting at the dot.
     * Returns "+code.number", or null when the code is not 1-4 digits or the number not 6-14
     * digits.
     */
    public static String normalizePhone(String phone) {
        if (phone == null)
            return null;
        String[] parts = phone.trim().replace("+", "").split("\\.", -1);
        if (parts.length != 2 || !parts[0].matches("\\d{1,4}") || !parts[1].matches("\\d{6,14}"))
            return null;
        return "+" + parts[0] + "." + parts[1];
    }

    /**
     * A phone's digits, by which phones match whatever part the sender took as the country code:
     * "+44.7700900209" and "+4.47700900209" are one phone.
     */
    public static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    public User user(String id) {
        return id == null ? null : mUsers.get(id);
    }

    public User userByPhone(String phone) {
        String normal = normalizePhone(phone);
        return normal == null ? null : user(mUserIdByPhone.get(digits(normal)));
    }

    public List<User> users() {
        return new ArrayList<>(mUsers.values());
    }

    /** phone must be normalized. */
    public User findOrMakeUser(String phone) {
        User user = user(mUserIdByPhone.get(digits(phone)));
        if (user == null) {
            user = new User(String.valueOf(++mLastUserId), User.PHYSICAL, phone, System.currentTimeMillis());
            mUsers.put(user.id, user);
            mUserIdByPhone.put(digits(phone), user.id);
        }
        return user;
    }

    public User makeBrand(String name) {
        User brand = new User(String.valueOf(++mLastUserId), User.JURIDICAL, "", System.currentTimeMillis());
        brand.name = name;
        mUsers.put(brand.id, brand);
        return brand;
    }

    public String newSession(User user) {
        String session = randomHex(16);
        mSessions.put(session, user.id);
        user.lastSessionId = session;
        return session;
    }

    /** The user when sessionId is a live session of userId, else null. */
    public User sessionUser(String userId, String sessionId) {
        if (userId == null || sessionId == null || !userId.equals(mSessions.get(sessionId)))
            return null;
        return user(userId);
    }

    public void endSession(String sessionId) {
        mSessions.remove(sessionId);
    }

    /** A new random 4-digit code for the (normalized) phone; it replaces any earlier one. */
    public String newSmsCode(String phone) {
        String code = String.format("%04d", mRandom.nextInt(10000));
        mSmsCodes.put(phone, code);
        return code;
    }

    public String smsCode(String phone) {
        return mSmsCodes.get(phone);
    }

    public void removeSmsCode(String phone) {
        mSmsCodes.remove(phone);
    }

    /** Keeps the bytes and returns the file's name (served by ApiServer under /files/). */
    public String addFile(byte[] bytes, String contentType) {
        String name = (++mLastFileId) + "-" + randomHex(4) + extension(contentType);
        mFiles.put(name, new StoredFile(bytes, contentType));
        return name;
    }

    public StoredFile file(String name) {
        return mFiles.get(name);
    }

    private static String extension(String contentType) {
        switch (contentType) {
            case "image/jpeg": return ".jpg";
            case "image/png": return ".png";
            case "image/gif": return ".gif";
            case "image/webp": return ".webp";
            default: return "";
        }
    }

    private String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        mRandom.nextBytes(buf);
        StringBuilder sb = new StringBuilder();
        for (byte b : buf)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
