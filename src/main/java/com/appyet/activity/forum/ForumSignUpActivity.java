package com.appyet.activity.forum;

import app.forum.model.entity.ForumUser;
import app.forum.service.ForumApi;

/** The sign-in form that first creates the account on the forum; the forum's refusal shows. */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected String submit(String userName, String password) {
        ForumApi.ServiceResult<ForumUser> result = appContext.forumDb.signUp(userName, password);
        return result.success ? super.submit(userName, password) : result.message;
    }
}
