package app.forum.model.entity;

import java.util.List;

/** A conversation of the signed-in user, with the names of its other members. */
public class ForumConversation {
    public String title;
    public List<String> members;
}
