/*
 * Every endpoint goes through call. The path, with its query values URL-encoded, is appended to
 * the base URL, a form body turns the request into a POST, and Gson reads the JSON answer into a
 * ServiceResult of the endpoint's data type. Codes of 400 and above are read from the error body.
 * Inside call, a network or parse failure becomes a result with success false and the exception's
 * text as its message. The work is done on the calling thread, with a new connection for each
 * call.
 */
package app.forum.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.forum.model.entity.ForumConversation;
import app.forum.model.entity.ForumInfo;
import app.forum.model.entity.ForumMessage;
import app.forum.model.entity.ForumPost;
import app.forum.model.entity.ForumStatisticsData;
import app.forum.model.entity.ForumUser;

/** The forum's HTTP API: JSON answers of the form {success, data, message}. */
public class ForumApi {
    /**
     * Gson fills these from the answer's success, data and message keys; a result built by failure
     * has success false and data null.
     */
    public static class ServiceResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public static class SignInData {
        public String token;
    }

    private final String baseUrl;

    public ForumApi(String baseUrl) {
        // A base without a trailing slash gets one, so paths such as info always follow a slash.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public ServiceResult<ForumInfo> getForumInfo() {
        return call("info", null, ForumInfo.class);
    }

    public ServiceResult<SignInData> signIn(String userName, String password) {
        return call("signin", credentials(userName, password), SignInData.class);
    }

    /** Creates the account; the forum refuses a name that is taken. */
    public ServiceResult<ForumUser> signUp(String userName, String password) {
        return call("signup", credentials(userName, password), ForumUser.class);
    }

    public ServiceResult<ForumUser> getUser(String token) {
        return call("user?token=" + encode(token), null, ForumUser.class);
    }

    public ServiceResult<ForumStatisticsData> getStatistics() {
        return call("statistics", null, ForumStatisticsData.class);
    }

    /** The members, by name. */
    public ServiceResult<List<ForumUser>> getPeople() {
        return call("people", null, listOf(ForumUser.class));
    }

    public ServiceResult<List<ForumPost>> getUserPosts(long userId) {
        // userId is a number, so it goes into the query without encoding.
        return call("posts?userId=" + userId, null, listOf(ForumPost.class));
    }

    /** The posts whose text or thread title holds the query. */
    public ServiceResult<List<ForumPost>> search(String query) {
        return call("search?query=" + encode(query), null, listOf(ForumPost.class));
    }

    /** The private messages to the user of the token. */
    public ServiceResult<List<ForumMessage>> getMessages(String token) {
        return call("messages?token=" + encode(token), null, listOf(ForumMessage.class));
    }

    public ServiceResult<List<ForumConversation>> getConversations(String token) {
        return call("conversations?token=" + encode(token), null, listOf(ForumConversation.class));
    }

    private static Type listOf(Class<?> itemClass) {
        // The parameterized List type makes Gson build objects of the item class rather than plain
        // maps.
        return TypeToken.getParameterized(List.class, itemClass).getType();
    }

    /** The form that sign-in and sign-up post. */
    private static String credentials(String userName, String password) {
        // Both values are URL-encoded, so characters such as & or = in a password stay inside its
        // field.
        return "username=" + encode(userName) + "&password=" + encode(password);
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform supports, so this catch is not reached in
            // practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET, or POST of a form when there is a body; a failed call is a result with its message. */
    private <T> ServiceResult<T> call(String path, String form, Type dataType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Only a form switches to POST; the body is written before getResponseCode sends the
            // request.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // A JSON error answer is still read, so its message reaches the caller; when there is
            // no error body, the null stream fails the reader and ends in the catch.
            boolean ok = connection.getResponseCode() < 400;
            try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                // The full type is built from dataType so that data comes back as T, for example
                // ServiceResult<List<ForumPost>> for search.
                Type type = TypeToken.getParameterized(ServiceResult.class, dataType).getType();
                ServiceResult<T> result = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
                // An empty body makes Gson return null, which becomes an Empty answer failure.
                return result != null ? result : failure("Empty answer");
            }
        } catch (Exception e) {
            // toString gives both the exception's class and its text.
            return failure(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static <T> ServiceResult<T> failure(String message) {
        ServiceResult<T> result = new ServiceResult<>();
        result.message = message;
        return result;
    }
}
