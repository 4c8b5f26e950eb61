package com.belriren.app.data;

/**
 * One post of the social stream, as "socials/{page}/{perPage}" lists it.
 */
public class SocialItem {
    private int id;
    private int customer_id;
    private Customer customer;
    private String title;
    private CreatedAt created_at;
    private ImagePreviewThumbs image_preview_thumbs;
    private String description;
    private int customer_like;
    private int likes_count;
    private int comments_count;
    private String share_link;

    public int getId() {
        return id;
    }

    public int getCustomer_id() {
        return customer_id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public String getTitle() {
        return title;
    }

    public CreatedAt getCreated_at() {
        return created_at;
    }

    public ImagePreviewThumbs getImage_preview_thumbs() {
        return image_preview_thumbs;
    }

    public String getDescription() {
        return description;
    }

    /**
     * True when the signed-in user likes this post (customer_like is 1).
     */
    public boolean hasMyLike() {
        return customer_like == 1;
    }

    public void setCustomer_like(int customer_like) {
        this.customer_like = customer_like;
    }

    public int getLikes_count() {
        return likes_count;
    }

    public void setLikes_count(int likes_count) {
        this.likes_count = likes_count;
    }

    public int getComments_count() {
        return comments_count;
    }

    public void setComments_count(int comments_count) {
        this.comments_count = comments_count;
    }

    /**
     * The link a shared news post points to; empty for the users' own posts.
     */
    public String getShare_link() {
        return share_link;
    }
}
