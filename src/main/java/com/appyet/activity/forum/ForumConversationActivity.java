/*
 * Plugs conversations into the shared forum list: load runs on the background task and asks
 * forumDb for the module's conversations, and row gives two lines, e.g. Trip over ann, bob.
 */
package com.appyet.activity.forum;

import java.util.List;

import app.forum.model.entity.ForumConversation;
import app.forum.service.ForumApi;

/** The signed-in user's conversations: title and the other members. */
public class ForumConversationActivity extends ForumListActivity<ForumConversation> {
    @Override
    protected ForumApi.ServiceResult<List<ForumConversation>> load() {
        return appContext.forumDb.getConversations(moduleId);
    }

    @Override
    protected String row(ForumConversation conversation) {
        return conversation.title + "\n" + String.join(", ", conversation.members);
    }
}
