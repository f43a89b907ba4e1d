package com.appyet.activity.forum;

import android.os.Bundle;

import java.util.List;

import app.forum.model.entity.ForumPost;
import app.forum.service.ForumApi;

/** The posts, shown as on a profile, whose text or thread title holds ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends ForumProfileActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Override
    protected ForumApi.ServiceResult<List<ForumPost>> load() {
        return appContext.forumDb.search(moduleId, getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }
}
