/*
 * Plugs the member list into ForumListActivity: load fetches members from forumDb in the
 * background, and row shows each by name alone.
 */
package com.appyet.activity.forum;

import java.util.List;

import app.forum.model.entity.ForumUser;
import app.forum.service.ForumApi;

/** The forum's members, by name. */
public class ForumPeopleActivity extends ForumListActivity<ForumUser> {
    @Override
    protected ForumApi.ServiceResult<List<ForumUser>> load() {
        return appContext.forumDb.getPeople(moduleId);
    }

    @Override
    protected String row(ForumUser user) {
        return user.name;
    }
}
