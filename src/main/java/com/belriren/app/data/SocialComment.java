/*
 * A comment under a post as Gson fills it from the server answer: its id, text, creation time and
 * author.
 */
package com.belriren.app.data;

public class SocialComment {
    private int id;
    private String description;
    private CreatedAt created_at;
    private Customer customer;

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public CreatedAt getCreated_at() {
        return created_at;
    }

    public Customer getCustomer() {
        return customer;
    }
}
