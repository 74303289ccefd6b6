/*
 * Stand-in for the forum server the app's Forum module talks to: an XML-RPC endpoint (Apache
 * xmlrpc-server) mounted at "/forum" by StubServer. The method names are this project's own. It holds
 * users, sessions and conversations in memory, seeded from stubs/forum-data.json, and computes its
 * statistics from them.
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ForumStubHandler implements HttpHandler {
    /** A session counts as online while it made a call within this time. */
    static final long ONLINE_MILLIS = 15 * 60 * 1000;

    static class User {
        String id, name, password, icon_url = "";
    }

    static class Post {
        String author, body;
    }

    static class Conversation {
        String id, title, author, date;
        List<Post> posts = new ArrayList<>();
    }

    static class Data {
        Map<String, Object> config = new HashMap<>();
        Map<String, Object> details = new HashMap<>();
        List<User> users = new ArrayList<>();
        List<Conversation> conversations = new ArrayList<>();
    }

    static class Session {
        User user;
        long lastSeen;
    }

    private final Data data;
    private final Map<String, Session> sessions = new HashMap<>();
    private final XmlRpcStreamServer server = new XmlRpcStreamServer() {
    };

    public ForumStubHandler() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs", "forum-data.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        server.setHandlerMapping(name -> request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getParameter(i);
            }
            return call(name, params);
        });
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            server.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return in;
                }

                public OutputStream newOutputStream() {
                    return out;
                }

                public void close() {
                }
            });
        } catch (XmlRpcException ex) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, out.size());
        try (OutputStream body = exchange.getResponseBody()) {
            out.writeTo(body);
        }
    }

    /** Runs one method; every one but forum.connect takes the session token first. */
    synchronized Map<String, Object> call(String method, Object[] p) throws XmlRpcException {
        if (method.equals("forum.connect")) {
            String token = UUID.randomUUID().toString();
            session(token);
            return ok("token", token);
        }
        Session session = session((String) p[0]);
        switch (method) {
            case "forum.getConfig":
                return ok(data.config);
            case "forum.getDetails":
                return ok(data.details);
            case "forum.getStatistics":
                return enabled("statistics") ? statistics() : fail("Statistics are turned off");
            case "forum.login":
                for (User user : data.users) {
                    if (user.name.equalsIgnoreCase((String) p[1]) && user.password.equals(p[2])) {
                        session.user = user;
                        return ok("user", user(user));
                    }
                }
                return fail("Wrong user name or password");
            case "forum.signUp":
                String name = ((String) p[1]).trim();
                if (!enabled("sign_up")) return fail("Sign up is turned off");
                if (name.isEmpty() || ((String) p[2]).isEmpty()) return fail("Enter a user name and a password");
                if (find(name) != null) return fail("The user name is taken");
                User user = new User();
                user.id = String.valueOf(data.users.size() + 1);
                user.name = name;
                user.password = (String) p[2];
                data.users.add(user);
                session.user = user;
                return ok("user", user(user));
            case "forum.logout":
                sessions.remove(p[0]);
                return ok(new HashMap<>());
            case "forum.getUser":
                return session.user == null ? fail("Not signed in") : ok("user", user(session.user));
            case "forum.getConversations":
                if (session.user == null) return fail("Sign in to see the conversations");
                List<Conversation> newest = new ArrayList<>(data.conversations);
                newest.sort((a, b) -> Instant.parse(b.date).compareTo(Instant.parse(a.date)));
                int start = Math.min((Integer) p[1], newest.size());
                int end = Math.min(start + (Integer) p[2], newest.size());
                return conversations(newest.subList(start, end));
            case "forum.newConversation":
                if (session.user == null) return fail("Sign in to start a conversation");
                if (((String) p[1]).trim().isEmpty()) return fail("Enter a title");
                Conversation conversation = new Conversation();
                conversation.id = String.valueOf(data.conversations.size() + 1);
                conversation.title = ((String) p[1]).trim();
                conversation.author = session.user.id;
                conversation.date = Instant.now().toString();
                Post post = new Post();
                post.author = session.user.id;
                post.body = (String) p[2];
                conversation.posts.add(post);
                data.conversations.add(conversation);
                return ok("conv_id", conversation.id);
            case "forum.getPosts":
                if (session.user == null) return fail("Sign in to read the conversation");
                for (Conversation c : data.conversations) {
                    if (!c.id.equals(p[1])) continue;
                    List<Object> posts = new ArrayList<>();
                    for (Post reply : c.posts) {
                        Map<String, Object> item = new HashMap<>();
                        for (User member : data.users) {
                            if (member.id.equals(reply.author)) item.put("author", user(member));
                        }
                        item.put("body", reply.body);
                        posts.add(item);
                    }
                    return ok("list", posts);
                }
                return fail("No such conversation");
            case "forum.search":
                if (session.user == null && !enabled("guest_search")) return fail("Sign in to search");
                String query = ((String) p[1]).toLowerCase();
                List<Conversation> found = new ArrayList<>();
                for (Conversation c : data.conversations) {
                    boolean match = c.title.toLowerCase().contains(query);
                    for (Post reply : c.posts) {
                        match |= reply.body.toLowerCase().contains(query);
                    }
                    if (match) found.add(c);
                }
                return conversations(found);
            case "forum.getPeople":
                if (!enabled("people")) return fail("People are hidden");
                List<Object> people = new ArrayList<>();
                for (User member : data.users) {
                    people.add(user(member));
                }
                return ok("list", people);
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    Session session(String token) {
        Session session = sessions.computeIfAbsent(token, t -> new Session());
        session.lastSeen = System.currentTimeMillis();
        return session;
    }

    boolean enabled(String flag) {
        return Boolean.TRUE.equals(data.config.get(flag));
    }

    User find(String name) {
        for (User user : data.users) {
            if (user.name.equalsIgnoreCase(name)) return user;
        }
        return null;
    }

    Map<String, Object> statistics() {
        int posts = 0;
        Set<String> posters = new HashSet<>();
        for (Conversation c : data.conversations) {
            posts += c.posts.size();
            for (Post post : c.posts) {
                posters.add(post.author);
            }
        }
        Set<User> members = new HashSet<>();
        int guests = 0;
        for (Session session : sessions.values()) {
            if (System.currentTimeMillis() - session.lastSeen > ONLINE_MILLIS) continue;
            if (session.user == null) guests++;
            else members.add(session.user);
        }
        Map<String, Object> stats = ok("total_threads", data.conversations.size());
        stats.put("total_posts", posts);
        stats.put("total_members", data.users.size());
        stats.put("active_members", posters.size());
        stats.put("total_online", members.size() + guests);
        stats.put("guest_online", guests);
        return stats;
    }

    Map<String, Object> conversations(List<Conversation> list) {
        List<Object> items = new ArrayList<>();
        for (Conversation c : list) {
            Map<String, Object> participants = new HashMap<>();
            for (Post post : c.posts) {
                for (User user : data.users) {
                    if (user.id.equals(post.author)) participants.put(user.id, user(user));
                }
            }
            Map<String, Object> item = new HashMap<>();
            item.put("conv_id", c.id);
            item.put("title", c.title);
            item.put("author_id", c.author);
            item.put("date", Date.from(Instant.parse(c.date)));
            item.put("participants", participants);
            items.add(item);
        }
        return ok("list", items);
    }

    /** A member as the client reads it: the name as bytes, as XML-RPC base64 carries them. */
    Map<String, Object> user(User user) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", user.id);
        map.put("username", user.name.getBytes(StandardCharsets.UTF_8));
        map.put("icon_url", user.icon_url);
        return map;
    }

    Map<String, Object> ok(String key, Object value) {
        Map<String, Object> map = ok(new HashMap<>());
        map.put(key, value);
        return map;
    }

    Map<String, Object> ok(Map<String, Object> values) {
        Map<String, Object> map = new HashMap<>(values);
        map.put("result", true);
        return map;
    }

    Map<String, Object> fail(String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", false);
        map.put("result_text", message);
        return map;
    }
}
