// Stand-in for the app's API server: chats (messages between two users, with read state).
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All need a session. A message is {ID (a number), USER_ID (the sender), RECIPIENT_ID, MESSAGE,
 * DATE_CREATE}; it is unread until its recipient reads the chat or fetches it by id.
 * chats.list/: {chats: [{USER: the other user as userJson shows it, CNT: messages from that user
 * the caller has not read, MESSAGE: the last message}]}, one per person the caller has exchanged
 * messages with, the latest chat first.
 * chats.get/ {RECIPIENT_ID, PAGE (from 1), LIMIT (default 20)}: {pages, messages}: page 1 holds
 * the latest LIMIT messages between the two, page 2 the LIMIT before them, and so on, each page
 * oldest first; marks the recipient's messages to the caller read.
 * chats/message.send/ {RECIPIENT_ID, MESSAGE}: stores the message, answers it; an empty MESSAGE
 * is 10174.
 * chats.get_by_id/ {MESSAGE_ID}: the message, read when the caller is its recipient; one the
 * caller neither sent nor received is 10173, an unknown id 10174.
 * An unknown RECIPIENT_ID is 10171, the caller's own id 10173.
 */
public class ChatEndpoints implements Endpoints {
    public static final int DEFAULT_LIMIT = 20;

    private final List<Message> mMessages = new ArrayList<>();

    private static class Message {
        final int id;
        final String from;
        final String to;
        final String text;
        final long created;
        boolean read;

        Message(int id, String from, String to, String text, long created) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
            this.created = created;
        }

        boolean between(String a, String b) {
            return (from.equals(a) && to.equals(b)) || (from.equals(b) && to.equals(a));
        }

        JSONObject json() throws Exception {
            return new JSONObject()
                    .put("ID", id)
                    .put("USER_ID", from)
                    .put("RECIPIENT_ID", to)
                    .put("MESSAGE", text)
                    .put("DATE_CREATE", ApiServer.date(created));
        }
    }

    @Override
    public void register(final ApiServer server) {
        final Store store = server.store();

        server.on("chats.list/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                String me = request.user.id;
                // other user's id -> the chat's last message; walked from the latest message
                Map<String, Message> last = new LinkedHashMap<>();
                Map<String, Integer> unread = new LinkedHashMap<>();
                for (int i = mMessages.size() - 1; i >= 0; i--) {
                    Message message = mMessages.get(i);
                    if (!message.from.equals(me) && !message.to.equals(me))
                        continue;
                    String other = message.from.equals(me) ? message.to : message.from;
                    if (!last.containsKey(other)) {
                        last.put(other, message);
                        unread.put(other, 0);
                    }
                    if (message.to.equals(me) && !message.read)
                        unread.put(other, unread.get(other) + 1);
                }
                JSONArray chats = new JSONArray();
                for (Map.Entry<String, Message> chat : last.entrySet())
                    chats.put(new JSONObject()
                            .put("USER", server.userJson(store.user(chat.getKey()), request.user))
                            .put("CNT", unread.get(chat.getKey()))
                            .put("MESSAGE", chat.getValue().json()));
                return new JSONObject().put("chats", chats);
            }
        });

        server.on("chats.get/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                User me = request.user;
                User other = recipient(server, request);
                int page = Math.max(1, request.getInt("PAGE", 1));
                int limit = request.getInt("LIMIT", DEFAULT_LIMIT);
                if (limit <= 0)
                    limit = DEFAULT_LIMIT;
                List<Message> chat = new ArrayList<>();
                for (Message message : mMessages)
                    if (message.between(me.id, other.id)) {
                        chat.add(message);
                        if (message.to.equals(me.id))
                            message.read = true;
                    }
                JSONArray messages = new JSONArray();
                int end = chat.size() - (page - 1) * limit;
                for (int i = Math.max(0, end - limit); i < end; i++)
                    messages.put(chat.get(i).json());
                return new JSONObject()
                        .put("pages", (chat.size() + limit - 1) / limit)
                        .put("messages", messages);
            }
        });

        server.on("chats/message.send/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                User other = recipient(server, request);
                Message message = new Message(mMessages.size() + 1, request.user.id, other.id,
                        request.require("MESSAGE"), System.currentTimeMillis());
                mMessages.add(message);
                return message.json();
            }
        });

        server.on("chats.get_by_id/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                int id = request.getInt("MESSAGE_ID", 0);
                if (id < 1 || id > mMessages.size())
                    throw new ApiError(ApiError.BAD_REQUEST, "No message " + request.get("MESSAGE_ID"));
                Message message = mMessages.get(id - 1);
                if (message.to.equals(request.user.id))
                    message.read = true;
                else if (!message.from.equals(request.user.id))
                    throw new ApiError(ApiError.NOT_ALLOWED, "Not a message of the caller");
                return message.json();
            }
        });
    }

    private static User recipient(ApiServer server, ApiRequest request) throws ApiError {
        User other = server.store().user(request.get("RECIPIENT_ID"));
        if (other == null)
            throw new ApiError(ApiError.USER_NOT_FOUND, "No user " + request.get("RECIPIENT_ID"));
        if (other.id.equals(request.user.id))
            throw new ApiError(ApiError.NOT_ALLOWED, "That is the caller");
        return other;
    }
}
