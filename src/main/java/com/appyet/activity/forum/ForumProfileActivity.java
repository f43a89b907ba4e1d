/*
 * Fills the shared forum list with one user's posts. onCreate sets the title after the base class
 * has started loading; load, off the main thread, reads ARG_USER_ID (0 when absent).
 * ForumSearchActivity reuses row, which puts thread title over post text.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import java.util.List;

import app.forum.model.entity.ForumPost;
import app.forum.service.ForumApi;

/** The profile of ARG_USER_NAME: the posts of user ARG_USER_ID, each with its thread's title. */
public class ForumProfileActivity extends ForumListActivity<ForumPost> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
    }

    @Override
    protected ForumApi.ServiceResult<List<ForumPost>> load() {
        return appContext.forumDb.getUserPosts(moduleId, getIntent().getLongExtra("ARG_USER_ID", 0));
    }

    @Override
    protected String row(ForumPost post) {
        return post.threadTitle + "\n" + post.text;
    }
}
