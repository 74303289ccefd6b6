package app.core.data.forum;

/** A post of a forum conversation: its author and text. */
public class ForumPost {
    public ForumUser author;
    public String body;
}
