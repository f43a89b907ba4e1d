/*
 * Plugs private messages into the shared forum list: load fetches them from forumDb off the main
 * thread, and row puts the sender over the title.
 */
package com.appyet.activity.forum;

import java.util.List;

import app.forum.model.entity.ForumMessage;
import app.forum.service.ForumApi;

/** The signed-in user's private messages: sender and title. */
public class ForumMessageActivity extends ForumListActivity<ForumMessage> {
    @Override
    protected ForumApi.ServiceResult<List<ForumMessage>> load() {
        return appContext.forumDb.getMessages(moduleId);
    }

    @Override
    protected String row(ForumMessage message) {
        return message.sender + "\n" + message.title;
    }
}
