// Stand-in for the app's API server: a user (a person, or a brand) kept in memory.
package com.ixvivex.server;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A stored user. TYPE is "physical" for a person and "juridical" for a brand. Relations keep
 * both sides: a friend request is in the sender's requestsOut and the receiver's requestsIn; an
 * accepted one moves both into friends. A person follows brands (following); a brand has
 * followers.
 */
public class User {
    public static final String PHYSICAL = "physical";
    public static final String JURIDICAL = "juridical";

    public final String id;
    public final String type;
    /** "+code.number", the app's Phone FORMAT_PLUS_DOT; "" for a brand. */
    public final String phone;
    public final long registered;
    /** Time of the last auth.login, 0 before the first one. */
    public long lastLogin;

    public String name = "";
    public String lastName = "";
    public String gender = "";
    public String birthday = "";
    public String city = "";
    public String street = "";
    public String education = "";
    public String profession = "";
    public String notes = "";
    /** URL of the uploaded profile picture, "" when none. */
    public String photoUrl = "";

    public String deviceToken = "";
    public String deviceType = "";
    public String timeZone = "";
    /** The session made by this user's last login. */
    public String lastSessionId = "";

    public int coins;
    public int points;

    public final Set<String> friends = new LinkedHashSet<>();
    public final Set<String> requestsOut = new LinkedHashSet<>();
    public final Set<String> requestsIn = new LinkedHashSet<>();
    public final Set<String> favorites = new LinkedHashSet<>();
    public final Set<String> following = new LinkedHashSet<>();
    public final Set<String> followers = new LinkedHashSet<>();

    User(String id, String type, String phone, long registered) {
        this.id = id;
        this.type = type;
        this.phone = phone;
        this.registered = registered;
    }

    public boolean isBrand() {
        return JURIDICAL.equals(type);
    }

    /** A profile is full once it has a name (the sign-up profile screen sets it). */
    public boolean isProfileFull() {
        return !name.isEmpty();
    }

    public String fullName() {
        return (name + " " + lastName).trim();
    }
}
