package app.core.service;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.effortlessenglishpodcast.androidapp.R;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConfig;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumPost;
import app.core.data.forum.ForumStatistics;
import app.core.data.forum.ForumStatsResponse;
import app.core.data.forum.ForumUser;
import app.core.service.forum.ServiceResult;
import app.core.util.ErrorLogger;

/**
 * The forum manager: a client of the forum server over XML-RPC. It keeps one ForumStatistics (the
 * server session, configuration, details and signed-in user) per forum module. The forum's address
 * is the server address of the app configuration plus the "Path" of the module's JsonData.
 * login, signUp and isLoggedIn act on the forum last looked up.
 */
public class ForumService {
    public ApplicationContext app;
    public Map<Long, ForumStatistics> forums = new HashMap<Long, ForumStatistics>();
    public ForumStatistics current;

    public ForumService(ApplicationContext app) {
        this.app = app;
    }

    public synchronized ForumStatistics getForum(long moduleId) {
        ForumStatistics forum = forums.get(moduleId);
        if (forum == null) {
            forum = new ForumStatistics();
            forum.moduleId = moduleId;
            forums.put(moduleId, forum);
        }
        current = forum;
        return forum;
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumStatistics forum = getForum(moduleId);
        Map<String, Object> response = call(forum, "forum.getConfig");
        ForumConfig config = new ForumConfig();
        config.signUp = Boolean.TRUE.equals(response.get("sign_up"));
        config.message = Boolean.TRUE.equals(response.get("message"));
        config.conversation = Boolean.TRUE.equals(response.get("conversation"));
        config.people = Boolean.TRUE.equals(response.get("people"));
        config.statistics = Boolean.TRUE.equals(response.get("statistics"));
        config.guestSearch = Boolean.TRUE.equals(response.get("guest_search"));
        forum.config = config;
    }

    public void loadForumDetails(long moduleId) throws Exception {
        ForumStatistics forum = getForum(moduleId);
        forum.details = call(forum, "forum.getDetails");
    }

    public ServiceResult<ForumStatsResponse> fetchStatistics(long moduleId) {
        try {
            Map<String, Object> response = call(getForum(moduleId), "forum.getStatistics");
            ForumStatsResponse stats = new ForumStatsResponse();
            stats.totalThreads = (Integer) response.get("total_threads");
            stats.totalPosts = (Integer) response.get("total_posts");
            stats.totalMembers = (Integer) response.get("total_members");
            stats.activeMembers = (Integer) response.get("active_members");
            stats.totalOnline = (Integer) response.get("total_online");
            stats.guestOnline = (Integer) response.get("guest_online");
            return result(response, stats);
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    public synchronized boolean isLoggedIn() {
        return current != null && current.loggedIn;
    }

    public ServiceResult<ForumUser> login(String userName, String password) {
        return signIn("forum.login", userName, password);
    }

    /** Creates the member on the server and signs in as them. */
    public ServiceResult<ForumUser> signUp(String userName, String password) {
        return signIn("forum.signUp", userName, password);
    }

    public ServiceResult<ForumUser> signIn(String method, String userName, String password) {
        ForumStatistics forum = current;
        if (forum == null || password == null) {
            return new ServiceResult<ForumUser>(false, null, null);
        }
        if (TextUtils.isEmpty(userName)) {
            return new ServiceResult<ForumUser>(false, null, app.getString(R.string.forum_no_user_name));
        }
        try {
            Map<String, Object> response = call(forum, method, userName, password);
            ServiceResult<ForumUser> result = result(response, user(response.get("user")));
            if (result.success) {
                forum.loggedIn = true;
                forum.currentUser = result.data;
            }
            return result;
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    public void loadCurrentUser(long moduleId) throws Exception {
        ForumStatistics forum = getForum(moduleId);
        Map<String, Object> response = call(forum, "forum.getUser");
        forum.currentUser = Boolean.TRUE.equals(response.get("result")) ? user(response.get("user")) : null;
        forum.loggedIn = forum.currentUser != null;
    }

    /** Ends the server session; true when the server ended one. */
    public boolean signOut(long moduleId) {
        ForumStatistics forum = getForum(moduleId);
        try {
            if (forum.token == null) return false;
            return Boolean.TRUE.equals(call(forum, "forum.logout").get("result"));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        } finally {
            forum.token = null;
            forum.loggedIn = false;
            forum.currentUser = null;
        }
    }

    /** Forgets what was loaded for every forum, so the screens load it afresh. */
    public synchronized void reset() {
        for (ForumStatistics forum : forums.values()) {
            forum.config = null;
            forum.details = null;
            forum.currentUser = null;
        }
    }

    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        try {
            return conversations(call(getForum(moduleId), "forum.getConversations", page * pageSize, pageSize));
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    public ServiceResult<ConversationPage> search(long moduleId, String query) {
        try {
            return conversations(call(getForum(moduleId), "forum.search", query));
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    /** Starts a conversation; the data is its id. */
    public ServiceResult<String> newConversation(long moduleId, String title, String body) {
        try {
            Map<String, Object> response = call(getForum(moduleId), "forum.newConversation", title, body);
            return result(response, (String) response.get("conv_id"));
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    /** The posts of a conversation, oldest first. */
    @SuppressWarnings("unchecked")
    public ServiceResult<List<ForumPost>> getPosts(long moduleId, String conversationId) {
        try {
            Map<String, Object> response = call(getForum(moduleId), "forum.getPosts", conversationId);
            List<ForumPost> posts = new ArrayList<ForumPost>();
            for (Object item : list(response)) {
                ForumPost post = new ForumPost();
                post.author = user(((Map<String, Object>) item).get("author"));
                post.body = (String) ((Map<String, Object>) item).get("body");
                posts.add(post);
            }
            return result(response, posts);
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    public ServiceResult<List<ForumUser>> getPeople(long moduleId) {
        try {
            Map<String, Object> response = call(getForum(moduleId), "forum.getPeople");
            List<ForumUser> people = new ArrayList<ForumUser>();
            for (Object item : list(response)) {
                people.add(user(item));
            }
            return result(response, people);
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    /**
     * Calls the forum server with the forum's session token before the given parameters, opening a
     * session first when the forum has none.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(ForumStatistics forum, String method, Object... params) throws Exception {
        if (forum.token == null) {
            forum.token = (String) execute(forum, "forum.connect").get("token");
        }
        Object[] args = new Object[params.length + 1];
        args[0] = forum.token;
        System.arraycopy(params, 0, args, 1, params.length);
        return execute(forum, method, args);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> execute(ForumStatistics forum, String method, Object... args) throws Exception {
        String jsonData = app.dataStore.getModule(forum.moduleId).getJsonData();
        String path = JsonParser.parseString(jsonData).getAsJsonObject().get("Path").getAsString();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(app.getServerUrl() + path));
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(15000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return (Map<String, Object>) client.execute(method, args);
    }

    @SuppressWarnings("unchecked")
    public ServiceResult<ConversationPage> conversations(Map<String, Object> response) {
        ConversationPage page = new ConversationPage();
        for (Object item : list(response)) {
            Map<String, Object> map = (Map<String, Object>) item;
            ForumConversation conversation = new ForumConversation();
            conversation.id = (String) map.get("conv_id");
            conversation.key = (String) map.get("author_id");
            conversation.title = (String) map.get("title");
            conversation.date = (Date) map.get("date");
            conversation.extras = new HashMap<String, Object>();
            for (Map.Entry<String, Object> participant : ((Map<String, Object>) map.get("participants")).entrySet()) {
                conversation.extras.put(participant.getKey(), new HashMap<String, Object>((Map<String, Object>) participant.getValue()));
            }
            page.items.add(conversation);
        }
        return result(response, page);
    }

    public Object[] list(Map<String, Object> response) {
        Object list = response.get("list");
        return list == null ? new Object[0] : (Object[]) list;
    }

    @SuppressWarnings("unchecked")
    public ForumUser user(Object item) {
        if (item == null) return null;
        Map<String, Object> map = (Map<String, Object>) item;
        ForumUser user = new ForumUser();
        user.userId = (String) map.get("user_id");
        user.userName = new String((byte[]) map.get("username"), StandardCharsets.UTF_8);
        user.avatarUrl = (String) map.get("icon_url");
        return user;
    }

    /** Success as the server's "result" says, with its "result_text" as the message. */
    public <T> ServiceResult<T> result(Map<String, Object> response, T data) {
        boolean success = Boolean.TRUE.equals(response.get("result"));
        return new ServiceResult<T>(success, success ? data : null, (String) response.get("result_text"));
    }

    public <T> ServiceResult<T> failure(Exception ex) {
        ErrorLogger.log(ex);
        return new ServiceResult<T>(false, null, ex.getMessage());
    }
}
