/*
 * A forum member as the API's JSON answers describe it.
 */
package app.forum.model.entity;

public class ForumUser {
    public long id;
    public String name;
    public String avatarUrl;
}
