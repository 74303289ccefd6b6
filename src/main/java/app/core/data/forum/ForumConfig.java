package app.core.data.forum;

/** What the forum server enables, as its configuration reports it. */
public class ForumConfig {
    public boolean signUp;
    public boolean message;
    public boolean conversation;
    public boolean people;
    public boolean statistics;
    public boolean guestSearch;
}
