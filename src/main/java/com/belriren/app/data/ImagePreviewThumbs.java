package com.belriren.app.data;

/**
 * The "image_preview_thumbs" object: URLs of the same picture in the sizes the server renders.
 * Fields the server leaves empty arrive as "" (or are missing), never as a placeholder URL.
 */
public class ImagePreviewThumbs {
    private String tablet_list;
    private String tablet_detail;
    private String origin;

    public String getTablet_list() {
        return tablet_list;
    }

    /**
     * The size meant for lists and avatars, falling back to the original picture.
     */
    public String getSuitableListImage() {
        return isEmpty(tablet_list) ? origin : tablet_list;
    }

    /**
     * The size meant for a detail screen, falling back to the original picture. Callers drop
     * "/tablet_detail" from this URL to get the full image.
     */
    public String getSuitableDetailImage() {
        return isEmpty(tablet_detail) ? origin : tablet_detail;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty() || "null".equalsIgnoreCase(s);
    }
}
