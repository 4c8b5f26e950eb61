/*
 * A like on a post, holding only the customer who gave it.
 */
package com.belriren.app.data;

public class SocialLike {
    private Customer customer;

    public Customer getCustomer() {
        return customer;
    }
}
