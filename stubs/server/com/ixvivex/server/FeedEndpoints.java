// Stand-in for the app's API server: the feed of events (see Feed for who gets which event).
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Both need a session.
 * feed.get/ {PUBLIC Y|N, PAGE, DATE "dd.MM.yyyy"}: PUBLIC "Y" the public events, else the
 * caller's own; with DATE only that day's (in the caller's TIME_ZONE from auth.login, else UTC);
 * newest first, Posts.PAGE_SIZE a page. Answers {pages, feed: [{ID, TYPE, PUBLIC, OPENED,
 * CHECKED, DATE, SENDER (user), POST (the capsule as loadPost reads it, when the event is about
 * one), BACKGROUND (300: a picture URL)}]}. OPENED is the capsule's OPENED for the caller ("Y"
 * for events without one); CHECKED whether the caller checked the event. A malformed DATE is
 * 10174.
 * feed/notification.check/ {NOTIFICATION_ID}: the caller checked that event (own or public);
 * another's or an unknown one is 10174.
 */
public class FeedEndpoints implements Endpoints {

    @Override
    public void register(final ApiServer server) {
        final Posts posts = server.posts();
        final Feed feed = posts.feed();

        server.on("feed.get/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                User viewer = request.user;
                List<Feed.Event> events = feed.events(viewer, "Y".equals(request.get("PUBLIC")));
                String day = request.get("DATE").trim();
                if (!day.isEmpty()) {
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone(viewer.timeZone.isEmpty() ? "UTC" : viewer.timeZone));
                    format.setLenient(false);
                    try {
                        format.parse(day);
                    } catch (Exception e) {
                        throw new ApiError(ApiError.BAD_REQUEST, "DATE is dd.MM.yyyy");
                    }
                    List<Feed.Event> ofDay = new ArrayList<>();
                    for (Feed.Event event : events)
                        if (format.format(event.date).equals(day))
                            ofDay.add(event);
                    events = ofDay;
                }
                JSONArray array = new JSONArray();
                for (Feed.Event event : Posts.page(events, request.getInt("PAGE", 1))) {
                    JSONObject json = new JSONObject()
                            .put("ID", event.id)
                            .put("TYPE", event.type)
                            .put("PUBLIC", event.isPublic() ? "Y" : "N")
                            .put("OPENED", event.post == null || posts.openedFor(event.post, viewer) ? "Y" : "N")
                            .put("CHECKED", event.checkedBy.contains(viewer.id) ? "Y" : "N")
                            .put("DATE", ApiServer.date(event.date))
                            .put("SENDER", server.userJson(event.sender, viewer));
                    if (event.post != null)
                        json.put("POST", posts.postJson(event.post, viewer));
                    if (event.type == Feed.USER_BIRTHDAY)
                        json.put("BACKGROUND", posts.fileUrl(posts.reference().birthdayBackground));
                    array.put(json);
                }
                return new JSONObject().put("pages", Posts.pages(events.size())).put("feed", array);
            }
        });

        server.on("feed/notification.check/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                Feed.Event event = feed.event(request.getInt("NOTIFICATION_ID", 0));
                if (event == null || !(event.isPublic() || event.owner.id.equals(request.user.id)))
                    throw new ApiError(ApiError.BAD_REQUEST, "No event " + request.get("NOTIFICATION_ID") + " in this feed");
                event.checkedBy.add(request.user.id);
                return new JSONObject().put("NOTIFICATION_ID", event.id).put("CHECKED", "Y");
            }
        });
    }
}
