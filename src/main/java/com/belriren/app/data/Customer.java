package com.belriren.app.data;

/**
 * The author of a post, comment or like: the "customer" object of the social answers.
 */
public class Customer {
    private int id;
    private int user_id;
    private String name;
    private String surname;
    private ImagePreviewThumbs image_preview_thumbs;

    /**
     * The customer id, the one compared with the signed-in profile's "id".
     */
    public int getId() {
        return id;
    }

    /**
     * The address-book id, the one AddressBookDetailActivity is opened with.
     */
    public int getUserId() {
        return user_id;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    /**
     * Null, or with empty URLs, when the customer has no picture.
     */
    public ImagePreviewThumbs getImage_preview_thumbs() {
        return image_preview_thumbs;
    }
}
