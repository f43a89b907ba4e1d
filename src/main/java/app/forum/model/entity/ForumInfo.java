/*
 * Flags read by ForumStatisticsEntry's checks; each is false unless the forum's answer sets it.
 */
package app.forum.model.entity;

/** What the forum allows. */
public class ForumInfo {
    public boolean canSignUp;
    public boolean canSearch;
    public boolean canViewPeople;
    public boolean canViewStatistics;
    public boolean canViewMessages;
    public boolean canViewConversations;
}
