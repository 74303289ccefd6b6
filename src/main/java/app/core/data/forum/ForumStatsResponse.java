package app.core.data.forum;

/** The figures the forum server reports; a figure it leaves out stays null. */
public class ForumStatsResponse {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
