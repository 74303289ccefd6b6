package app.core.data.forum;

/** A member of the forum. */
public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
