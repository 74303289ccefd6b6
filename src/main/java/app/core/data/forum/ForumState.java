package app.core.data.forum;

/** What the user is looking at in the forum screens. */
public class ForumState {
    public ForumConversation currentConversation;
}
