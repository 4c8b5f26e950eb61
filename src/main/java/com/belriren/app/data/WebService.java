/*
 * Builds Volley JSON requests for the social endpoints, with bodies that are either URL-encoded
 * forms or hand-built multipart, and turns each answer into model objects with Gson. Each public
 * call goes through send, which adds the token, language and time zone headers, enqueues the
 * request on the shared queue and, on reply, checks statusCode, takes one key and parses it. One
 * instance, bound to the application context, serves the whole process. Results and errors arrive
 * only on the listeners, never as return values.
 */
package com.belriren.app.data;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belriren.app.GlobalData;
import com.belriren.app.PaginatedList;
import com.belriren.app.R;
import com.belriren.app.RequestQueueSingleton;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The social calls of the intranet API, answered with parsed objects. Requests carry the same
 * headers as BaseActivity's and go through RequestQueueSingleton. Every answer is checked for
 * statusCode 200; otherwise its "error" message goes to the ErrorListener, as does a generic message
 * when the server cannot be reached.
 */
public class WebService {

    /**
     * Receives a message ready to show: the server's own "error" text or a localized generic one.
     */
    public interface ErrorListener {
        void onError(String message);
    }

    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=utf-8";

    private static WebService sInstance = null;

    /**
     * The application context, as get passes it; it is used only for strings and for reaching the
     * shared queue.
     */
    private final Context mContext;
    private final Gson mGson = new Gson();

    private WebService(Context context) {
        mContext = context;
    }

    public static synchronized WebService get(Context context) {
        if (sInstance == null) {
            // The first caller's context is reduced to the application context, so the singleton
            // holds no activity.
            sInstance = new WebService(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * One page (from 1) of 20 posts, newest first; only the signed-in user's when onlyMine.
     */
    public void getSocialStream(int page, boolean onlyMine, Response.Listener<SocialItem[]> listener, ErrorListener errorListener) {
        // For example, page 3 with onlyMine gives "socials/3/" + ITEMS_PER_PAGE + "/1"; without
        // onlyMine the "/1" is left off.
        String path = "socials/" + page + "/" + PaginatedList.ITEMS_PER_PAGE + (onlyMine ? "/1" : "");
        // Because the type is an array, a missing "items" key arrives as an empty array, not as
        // null.
        send(Request.Method.GET, path, null, null, "items", SocialItem[].class, listener, errorListener);
    }

    public void getSocialDetail(int id, Response.Listener<SocialItemDetails> listener, ErrorListener errorListener) {
        send(Request.Method.GET, "social/" + id, null, null, "item", SocialItemDetails.class, listener, errorListener);
    }

    /**
     * Answers with the updated post, or null when the server sends none.
     */
    public void postLikeToSocialItem(int id, Response.Listener<SocialItem> listener, ErrorListener errorListener) {
        // Sends the form body "social_id=42" for id 42.
        send(Request.Method.POST, "social/like/add", formBody("social_id", String.valueOf(id)), FORM_CONTENT_TYPE,
                "item", SocialItem.class, listener, errorListener);
    }

    public void postUnlikeToSocialItem(int id, Response.Listener<Void> listener, ErrorListener errorListener) {
        // The result key is null, so the listener always receives null; Void.class only fixes the
        // type.
        send(Request.Method.POST, "social/like/remove", formBody("social_id", String.valueOf(id)), FORM_CONTENT_TYPE,
                null, Void.class, listener, errorListener);
    }

    public void postSocialComment(int postId, String text, Response.Listener<SocialComment> listener, ErrorListener errorListener) {
        // Both values are percent-encoded, so the text "a b&c" is sent as description=a%20b%26c.
        send(Request.Method.POST, "social/comment/add", formBody("social_id", String.valueOf(postId), "description", text),
                FORM_CONTENT_TYPE, "item", SocialComment.class, listener, errorListener);
    }

    /**
     * Publishes a post as multipart/form-data; the picture at imagePath (a JPEG) is sent as
     * "image_preview" when imagePath is not null.
     */
    public void postSocialPost(String title, String imagePath, String text, Response.Listener<SocialItemDetails> listener, ErrorListener errorListener) {
        // A random UUID in the boundary keeps it from occurring in the title, the text or the JPEG
        // bytes.
        String boundary = "Boundary-" + UUID.randomUUID();
        byte[] body;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writePartHeader(out, boundary, "title", null);
            // A null title or text is sent as an empty part, not left out.
            out.write((title != null ? title : "").getBytes(StandardCharsets.UTF_8));
            writePartHeader(out, boundary, "description", null);
            out.write((text != null ? text : "").getBytes(StandardCharsets.UTF_8));
            if (imagePath != null) {
                writePartHeader(out, boundary, "image_preview", "immagine.jpg");
                // The whole file is copied into memory before the request is built.
                InputStream in = new FileInputStream(imagePath);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Closed in finally, so the file is released even when a read fails.
                    in.close();
                }
            }
            // The closing delimiter ends with "--" and also ends the last part's content with
            // CRLF.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            body = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // Reported synchronously on the caller's thread, and nothing is sent.
            errorListener.onError(mContext.getString(R.string.generic_network_error));
            return;
        }
        send(Request.Method.POST, "social/add", body, "multipart/form-data; boundary=" + boundary,
                "item", SocialItemDetails.class, listener, errorListener);
    }

    /**
     * Starts a part; every part but the first closes the previous one with CRLF first.
     */
    private static void writePartHeader(ByteArrayOutputStream out, String boundary, String name, String fileName) throws IOException {
        // When out is empty the part starts directly with the delimiter, for example
        // "--Boundary-x\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n".
        StringBuilder header = new StringBuilder(out.size() > 0 ? "\r\n" : "").append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            // Only the file part gets a Content-Type; under the multipart standard, text parts
            // default to text/plain.
            header.append("; filename=\"").append(fileName).append("\"\r\nContent-Type: image/jpeg");
        }
        out.write(header.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Encodes keys and values (in pairs) as BaseActivity.startHttpPostRequest does.
     */
    private static byte[] formBody(String... keysAndValues) {
        StringBuilder builder = new StringBuilder();
        // The bound i + 1 < length drops an unpaired trailing key: ("a", "1", "b") gives "a=1".
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // An ampersand goes before every pair but the first, giving "k1=v1&k2=v2".
            if (i > 0) {
                builder.append("&");
            }
            builder.append(Uri.encode(keysAndValues[i])).append("=").append(Uri.encode(keysAndValues[i + 1]));
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sends one request and hands the listener the answer's resultKey read as resultType (null
     * when resultKey is null or missing; an empty array for a missing array).
     */
    private <T> void send(int method, String path, final byte[] body, final String bodyContentType,
            final String resultKey, final Class<T> resultType,
            final Response.Listener<T> listener, final ErrorListener errorListener) {
        // Passing a null JSONObject means no JSON body; getBody and getBodyContentType below
        // supply the form or multipart body. Paths have no leading slash, so the joining slash
        // comes from the base URL.
        JsonObjectRequest request = new JsonObjectRequest(method, GlobalData.configuredApiEndpointBaseUrl + path, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optInt returns 0 when statusCode is missing or not a number, so such an
                        // answer counts as a failure.
                        if (HttpURLConnection.HTTP_OK != response.optInt("statusCode")) {
                            String error = response.optString("error");
                            // optString returns "" when "error" is missing, which falls back to
                            // the generic message.
                            errorListener.onError(error.isEmpty() ? mContext.getString(R.string.generic_network_error) : error);
                            return;
                        }
                        T result = null;
                        // opt returns null for a missing key; an explicit JSON null becomes the
                        // text "null", which Gson reads as null.
                        Object value = resultKey != null ? response.opt(resultKey) : null;
                        try {
                            if (value != null) {
                                // Writes the org.json value back to text so that Gson can map it
                                // onto the model class.
                                result = mGson.fromJson(value.toString(), resultType);
                            } else if (resultType.isArray()) {
                                // A missing array becomes an empty one, for example SocialItem[0],
                                // so callers can loop over it without a null check.
                                result = mGson.fromJson("[]", resultType);
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                            // On a parse failure only the error listener is called; the success
                            // listener is not.
                            errorListener.onError(mContext.getString(R.string.wrong_data_format));
                            return;
                        }
                        listener.onResponse(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts, lost connections and HTTP error statuses all get the same
                        // generic message, and their bodies are not read.
                        errorListener.onError(mContext.getString(R.string.generic_network_error));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The token is read when Volley builds the headers, not when send is called.
                String requestToken = RequestQueueSingleton.getInstance(mContext).getRequestToken();
                if (requestToken != null) {
                    headers.put("Authorization", "Bearer " + requestToken);
                }
                // A language code such as "it" or "en".
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                // A zone ID such as "Europe/Rome"; the server formats dates in this zone.
                headers.put("Accept-Timezone", TimeZone.getDefault().getID());
                return headers;
            }

            @Override
            public byte[] getBody() {
                // For GET calls body is null, and the superclass returns the null JSON body it was
                // given.
                return body != null ? body : super.getBody();
            }

            @Override
            public String getBodyContentType() {
                // Without an override the superclass declares a JSON content type.
                return bodyContentType != null ? bodyContentType : super.getBodyContentType();
            }
        };

        // A 5000 ms first timeout with Volley's default single retry and backoff multiplier 1, so
        // the retry waits 10000 ms; a POST can be sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
    }
}
