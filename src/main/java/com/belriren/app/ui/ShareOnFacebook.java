package com.belriren.app.ui;

import android.app.Activity;
import android.net.Uri;

import com.belriren.app.data.SocialItemDetails;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Shares a social post's link on Facebook, as the stream's share button does.
 */
public class ShareOnFacebook {
    /**
     * Opens the Facebook share dialog for the post's share_link. Posts without a link (the users'
     * own posts, as opposed to shared news) are not shared: nothing happens.
     */
    public static void share(Activity activity, SocialItemDetails item) {
        String shareLink = item != null ? item.getShare_link() : null;
        if (shareLink != null && !shareLink.isEmpty() && !shareLink.equals("null")) {
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareLink)).build();
            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }
}
