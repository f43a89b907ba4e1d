package app.forum.model.entity;

/** A private message to the signed-in user. */
public class ForumMessage {
    public String sender;
    public String title;
}
