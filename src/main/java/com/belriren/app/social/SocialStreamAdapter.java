/*
 * Keeps its own list of posts, copied from the given array, and binds each post to a reused row:
 * author name and avatar, a menu button shown only on the signed-in profile's posts, title, HTML
 * text in a WebView, a formatted date, the picture, and like and comment counts. Pictures load
 * through the shared ImageLoader with the token appended, and each holder remembers its pending
 * load so that rebinding cancels it. The context must be a BaseActivity, whose helpers draw the
 * avatar and the like text. addData, cleanData and removeItemAtPosition change the list and send
 * the matching RecyclerView notification.
 */
package com.belriren.app.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belriren.app.BaseActivity;
import com.belriren.app.CircularImageView;
import com.belriren.app.GlobalData;
import com.belriren.app.HashtagWebViewClient;
import com.belriren.app.R;
import com.belriren.app.RequestQueueSingleton;
import com.belriren.app.data.Customer;
import com.belriren.app.data.ImagePreviewThumbs;
import com.belriren.app.data.SocialItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The rows of the social stream (R.layout.social_stream_element). The base binding shows a post;
 * click handling is left to the activity, which overrides onBindViewHolder and tags the views.
 */
public class SocialStreamAdapter extends RecyclerView.Adapter<SocialStreamAdapter.ViewHolder> {

    /**
     * Looks up every child view once, so binding never calls findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView userName;
        public final Button userInitials;
        public final CircularImageView userProfileImage;
        public final ImageView dotsButton;
        public final TextView title;
        public final WebView description;
        public final TextView publishDate;
        public final ImageView mainImage;
        public final ImageView likeIcon;
        public final TextView likeCounter;
        public final ImageView commentIcon;
        public final TextView commentCounter;

        // The picture load in flight for this row, cancelled when the row is bound to another post.
        ImageLoader.ImageContainer mainImageRequest;

        public ViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            userInitials = (Button) itemView.findViewById(R.id.user_initials);
            userProfileImage = (CircularImageView) itemView.findViewById(R.id.userProfileImage);
            dotsButton = (ImageView) itemView.findViewById(R.id.dotsButton);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (WebView) itemView.findViewById(R.id.description);
            publishDate = (TextView) itemView.findViewById(R.id.publish_date);
            mainImage = (ImageView) itemView.findViewById(R.id.main_image);
            likeIcon = (ImageView) itemView.findViewById(R.id.like_icon);
            likeCounter = (TextView) itemView.findViewById(R.id.like_counter);
            commentIcon = (ImageView) itemView.findViewById(R.id.social_stream_element_comment_icon);
            commentCounter = (TextView) itemView.findViewById(R.id.comment_counter);
        }
    }

    private final Context mContext;
    private final BaseActivity mActivity;
    private final List<SocialItem> mItems;
    private final DateFormat mDateFormat;
    private final DateFormat mTimeFormat;

    public SocialStreamAdapter(Context context, SocialItem[] items) {
        mContext = context;
        // The cast throws ClassCastException when the context is not a BaseActivity.
        mActivity = (BaseActivity) context;
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the
        // remove and addAll calls below would throw on it.
        mItems = new ArrayList<SocialItem>(Arrays.asList(items));
        // Date and time formats follow the device's locale and its 12 or 24 hour setting.
        mDateFormat = android.text.format.DateFormat.getDateFormat(context);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.social_stream_element, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The hashtag client is set once per holder, not on each bind.
        holder.description.setWebViewClient(new HashtagWebViewClient(mActivity));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SocialItem item = mItems.get(position);
        Customer customer = item.getCustomer();
        // A missing customer or name shows as empty strings, not as "null".
        String name = customer != null ? customer.getName() : null;
        String surname = customer != null ? customer.getSurname() : null;

        // Author
        holder.userName.setText(Html.fromHtml(mContext.getString(R.string.social_post_username,
                name != null ? name : "", surname != null ? surname : "")), TextView.BufferType.SPANNABLE);
        ImagePreviewThumbs userThumbs = customer != null ? customer.getImage_preview_thumbs() : null;
        // Passes the list-size avatar URL, or null when the customer has no thumbs.
        mActivity.updateProfileButton(holder.userInitials, holder.userProfileImage,
                userThumbs != null ? userThumbs.getSuitableListImage() : null, name, surname);

        // The post menu is only for the author of the post
        boolean isMine = GlobalData.profileData != null
                && GlobalData.profileData.optString("id").equals(String.valueOf(item.getCustomer_id()));
        // Clears the listener a recycled row may still hold from another post; the activity's
        // override sets the new one.
        holder.dotsButton.setOnClickListener(null);
        // The profile "id" string is compared with customer_id as text: "17" matches 17. Without
        // profileData, isMine is false.
        holder.dotsButton.setEnabled(isMine);
        // INVISIBLE rather than GONE, so the row keeps the button's space.
        holder.dotsButton.setVisibility(isMine ? View.VISIBLE : View.INVISIBLE);

        // Title and text
        String title = item.getTitle();
        holder.title.setText(title);
        // A title that is the text "null" is hidden as well.
        holder.title.setVisibility(isEmpty(title) ? View.GONE : View.VISIBLE);

        String description = item.getDescription();
        if (isEmpty(description)) {
            // Clears the WebView before hiding it, so a recycled row does not keep the previous
            // post's text.
            holder.description.loadData("", "text/html", "utf-8");
            holder.description.setVisibility(View.GONE);
        } else {
            // The description goes in as HTML with newlines turned into breaks: "a\nb" becomes
            // "a<br>b".
            holder.description.loadDataWithBaseURL("about:blank", "<!doctype html><head><meta charset='utf-8'></head><body " +
                    "style='margin:20px;line-height:1.5;'>" + description.replace("\n", "<br>") + "</body></html>", "text/html", "utf-8", "");
            holder.description.setVisibility(View.VISIBLE);
        }

        // Date
        Date date = item.getCreated_at() != null ? item.getCreated_at().getDate() : null;
        // Date and time are joined by a space; an unreadable date shows as empty text.
        holder.publishDate.setText(date != null ? mDateFormat.format(date) + " " + mTimeFormat.format(date) : "");

        // Picture
        ImagePreviewThumbs thumbs = item.getImage_preview_thumbs();
        // The list shows the detail-size picture, or the original when that size is missing.
        bindMainImage(holder, thumbs != null ? thumbs.getSuitableDetailImage() : null);

        // Likes and comments
        holder.likeIcon.setImageResource(item.hasMyLike() ? R.drawable.ic_like_press : R.drawable.ic_like);
        // Shows the pressed icon only when customer_like is 1.
        holder.likeCounter.setText(mActivity.numOfLikesText(item.getLikes_count()));
        // Shows the count the server sent, not a count made here.
        holder.commentCounter.setText(String.valueOf(item.getComments_count()));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public SocialItem getItemAtPosition(int position) {
        return mItems.get(position);
    }

    /**
     * The position must be valid, or remove throws IndexOutOfBoundsException.
     */
    public void removeItemAtPosition(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    public void cleanData() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void addData(SocialItem[] items) {
        // Inserts after the current end: with 20 rows and 20 new items, rows 20 to 39 are
        // announced.
        int start = mItems.size();
        mItems.addAll(Arrays.asList(items));
        notifyItemRangeInserted(start, items.length);
    }

    private void bindMainImage(ViewHolder holder, String imageUrl) {
        // Cancels the previous post's load, so a late bitmap cannot land in this recycled row.
        if (holder.mainImageRequest != null) {
            holder.mainImageRequest.cancelRequest();
            holder.mainImageRequest = null;
        }
        final ImageView imageView = holder.mainImage;
        // Clears the old picture first, so the row never shows the previous post's picture while
        // loading.
        imageView.setImageBitmap(null);
        if (isEmpty(imageUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // ImageLoader may answer at once with a cached bitmap, or with a null bitmap while the
            // download runs; only non-null bitmaps are shown.
            holder.mainImageRequest = loadImage(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load hides the picture instead of leaving an empty box.
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Image URLs carry the token as a query parameter, as BaseActivity.startHttpGetImageRequest
     * sends them.
     */
    private ImageLoader.ImageContainer loadImage(String source, ImageLoader.ImageListener listener) {
        RequestQueueSingleton requestQueue = RequestQueueSingleton.getInstance(mContext);
        String requestToken = requestQueue.getRequestToken();
        String url = source;
        if (requestToken != null) {
            url = source + new Uri.Builder().appendQueryParameter("token", requestToken).toString();
        }
        // The returned container is kept by the caller so that the load can be cancelled.
        return requestQueue.getImageLoader().get(url, listener);
    }

    private static boolean isEmpty(String s) {
        // The text "null" counts as empty, like null and "".
        return s == null || s.isEmpty() || s.equalsIgnoreCase("null");
    }
}
