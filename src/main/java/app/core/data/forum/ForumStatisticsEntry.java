/*
 * Keeps one forum module's state under its fixed module id, while forumInfo, user and token are
 * set from outside as the forum answers. Every permission check is false while forumInfo is null,
 * so nothing is allowed before the forum's info arrives.
 */
package app.core.data.forum;

import app.forum.model.entity.ForumInfo;
import app.forum.model.entity.ForumUser;

/** A forum module's session: what the forum allows, the signed-in user and its token. */
public class ForumStatisticsEntry {
    public final long moduleId;
    public ForumInfo forumInfo;
    public ForumUser user;
    public String token;

    public ForumStatisticsEntry(long moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Only user is checked, so a token without a user still counts as signed out.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    public boolean canSearch() {
        return forumInfo != null && forumInfo.canSearch;
    }

    public boolean canSignUp() {
        return forumInfo != null && forumInfo.canSignUp;
    }

    public boolean canViewMessages() {
        return forumInfo != null && forumInfo.canViewMessages;
    }

    public boolean canViewConversations() {
        return forumInfo != null && forumInfo.canViewConversations;
    }

    public boolean canViewPeople() {
        return forumInfo != null && forumInfo.canViewPeople;
    }

    public boolean canViewStatistics() {
        return forumInfo != null && forumInfo.canViewStatistics;
    }
}
