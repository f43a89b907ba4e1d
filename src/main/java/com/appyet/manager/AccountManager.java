/*
 * AccountManager stores a user name and a password for each forum module in the private
 * SharedPreferences file "forum_accounts". Keys are the prefix plus session.moduleId; for example,
 * module 7 uses "UserName_7" and "Password_7".
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumStatisticsEntry;

/** The user name and password stored for each forum module. */
public class AccountManager {
    private final SharedPreferences preferences;

    public AccountManager(Context context) {
        preferences = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumStatisticsEntry session) {
        // Returns null when nothing has been saved for that module.
        return preferences.getString("UserName_" + session.moduleId, null);
    }

    public String getPassword(ForumStatisticsEntry session) {
        return preferences.getString("Password_" + session.moduleId, null);
    }

    public void saveUserName(ForumStatisticsEntry session, String userName) {
        // commit writes synchronously before it returns, so a read right after this call sees the
        // new value.
        preferences.edit().putString("UserName_" + session.moduleId, userName).commit();
    }

    public void savePassword(ForumStatisticsEntry session, String password) {
        preferences.edit().putString("Password_" + session.moduleId, password).commit();
    }
}
