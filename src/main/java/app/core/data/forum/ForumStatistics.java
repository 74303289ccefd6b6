package app.core.data.forum;

import java.util.Map;

/**
 * One forum module as the forum manager knows it: the server session, the forum's configuration and
 * details, and the signed-in user (null when signed out).
 */
public class ForumStatistics {
    public long moduleId;
    /** The server session this app holds, null until the first call. */
    public String token;
    /** The session is signed in on the server. */
    public boolean loggedIn;
    public ForumConfig config;
    public Map<String, Object> details;
    public ForumUser currentUser;

    public boolean isSignedIn() {
        return currentUser != null;
    }

    public boolean isGuestSearchEnabled() {
        return config != null && config.guestSearch;
    }

    public boolean isSignUpEnabled() {
        return config != null && config.signUp;
    }

    public boolean isMessageEnabled() {
        return config != null && config.message;
    }

    public boolean isConversationEnabled() {
        return config != null && config.conversation;
    }

    public boolean isPeopleEnabled() {
        return config != null && config.people;
    }

    public boolean isStatisticsEnabled() {
        return config != null && config.statistics;
    }
}
