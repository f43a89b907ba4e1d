package app.forum.model.entity;

/** A post, with the title of its thread. */
public class ForumPost {
    public String threadTitle;
    public String text;
}
