package com.belriren.app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A post as "social/{id}" returns it: the stream item plus its comments and likes.
 */
public class SocialItemDetails extends SocialItem implements Cloneable {
    private List<SocialComment> comments;
    private List<SocialLike> likes;

    /**
     * The comments, oldest first. The list is the one this object keeps, so comments added to or
     * removed from it stay with the post.
     */
    public List<SocialComment> getCommentsAsList() {
        if (comments == null) {
            comments = new ArrayList<SocialComment>();
        }
        return comments;
    }

    public List<SocialLike> getLikes() {
        if (likes == null) {
            likes = new ArrayList<SocialLike>();
        }
        return likes;
    }

    /**
     * A copy with its own comment and like lists, so editing the copy's comments leaves this
     * object's untouched. The comments, likes and customers themselves are shared.
     */
    @Override
    public SocialItemDetails clone() throws CloneNotSupportedException {
        SocialItemDetails copy = (SocialItemDetails) super.clone();
        copy.comments = comments != null ? new ArrayList<SocialComment>(comments) : null;
        copy.likes = likes != null ? new ArrayList<SocialLike>(likes) : null;
        return copy;
    }
}
