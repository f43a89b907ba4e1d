package app.forum.model.entity;

/** The forum's counts; a count the forum does not report is null. */
public class ForumStatisticsData {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
