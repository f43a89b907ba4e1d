package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.data.forum.ForumStatisticsEntry;
import app.forum.model.entity.ForumConversation;
import app.forum.model.entity.ForumInfo;
import app.forum.model.entity.ForumMessage;
import app.forum.model.entity.ForumPost;
import app.forum.model.entity.ForumStatisticsData;
import app.forum.model.entity.ForumUser;
import app.forum.service.ForumApi;

/**
 * The forum modules' sessions, kept while the app runs, and the calls to their forums. The forum
 * of a module is its json data's Link. Sign-in acts on the module whose session was loaded last.
 */
public class ForumDb {
    private final ApplicationContext appContext;
    private final Map<Long, ForumStatisticsEntry> sessions = new ConcurrentHashMap<>();
    private volatile long currentModuleId;

    public ForumDb(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public ForumStatisticsEntry loadUserSession(long moduleId) {
        currentModuleId = moduleId;
        return session(moduleId);
    }

    private ForumStatisticsEntry session(long moduleId) {
        ForumStatisticsEntry entry = sessions.get(moduleId);
        if (entry == null) {
            entry = new ForumStatisticsEntry(moduleId);
            sessions.put(moduleId, entry);
        }
        return entry;
    }

    private ForumApi api(long moduleId) {
        Module module = appContext.databaseHelper.getModule(moduleId);
        JsonObject json = new Gson().fromJson(module.getJsonData(), JsonObject.class);
        return new ForumApi(appContext.resolveLink(json.get("Link").getAsString()));
    }

    /** Loads what the forum allows into the module's session; false when the forum refused. */
    public boolean loadForumInfo(long moduleId) {
        ForumApi.ServiceResult<ForumInfo> result = api(moduleId).getForumInfo();
        if (result.success) {
            session(moduleId).forumInfo = result.data;
        }
        return result.success;
    }

    public boolean isLoggedIn() {
        ForumStatisticsEntry entry = sessions.get(currentModuleId);
        return entry != null && entry.token != null;
    }

    /** Signs in to the current module's forum; no name or password, no sign-in. */
    public boolean signIn(String userName, String password) {
        if (userName == null || password == null) {
            return false;
        }
        ForumApi.ServiceResult<ForumApi.SignInData> result = api(currentModuleId).signIn(userName, password);
        if (result.success) {
            session(currentModuleId).token = result.data.token;
        }
        return result.success;
    }

    /** Creates an account on the current module's forum; it is not signed in. */
    public ForumApi.ServiceResult<ForumUser> signUp(String userName, String password) {
        return api(currentModuleId).signUp(userName, password);
    }

    /** Loads the signed-in user into the module's session. */
    public void loadUser(long moduleId) {
        ForumStatisticsEntry entry = session(moduleId);
        if (entry.token == null) {
            return;
        }
        ForumApi.ServiceResult<ForumUser> result = api(moduleId).getUser(entry.token);
        if (result.success) {
            entry.user = result.data;
        } else {
            entry.token = null;
        }
    }

    public boolean refreshForum(long moduleId) {
        return loadForumInfo(moduleId);
    }

    /** Forgets every session, its sign-in included. */
    public void clearForumCache() {
        sessions.clear();
    }

    public ForumApi.ServiceResult<ForumStatisticsData> getStatistics(long moduleId) {
        return api(moduleId).getStatistics();
    }

    public ForumApi.ServiceResult<List<ForumUser>> getPeople(long moduleId) {
        return api(moduleId).getPeople();
    }

    public ForumApi.ServiceResult<List<ForumPost>> getUserPosts(long moduleId, long userId) {
        return api(moduleId).getUserPosts(userId);
    }

    public ForumApi.ServiceResult<List<ForumPost>> search(long moduleId, String query) {
        return api(moduleId).search(query);
    }

    /** The signed-in user's messages; without a sign-in the forum refuses. */
    public ForumApi.ServiceResult<List<ForumMessage>> getMessages(long moduleId) {
        return api(moduleId).getMessages(token(moduleId));
    }

    public ForumApi.ServiceResult<List<ForumConversation>> getConversations(long moduleId) {
        return api(moduleId).getConversations(token(moduleId));
    }

    private String token(long moduleId) {
        String token = session(moduleId).token;
        return token != null ? token : "";
    }
}
