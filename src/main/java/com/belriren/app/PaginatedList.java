/*
 * Generic base for lists that are fetched page by page from the API and end in a load-more entry.
 * loadNextPage requests urlForPage with paramsForPage, converts each item through jsonItemToObject
 * into mItemList, and appends objectForLoadMore when the page was full. Subclasses supply those
 * hooks, plus loadPageFinished to refresh their view. mPageNum and mLoadMore carry the state
 * between calls, and reset returns to page 1 with an empty list.
 */
package com.belriren.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaginatedList<T> {

    /**
     * A page of exactly this size is taken to mean more pages may follow; a shorter page ends the
     * list.
     */
    public static final int ITEMS_PER_PAGE = 20;

    public BaseActivity mActivity = null;
    /**
     * Converted items, plus one objectForLoadMore entry at the end while mLoadMore is true.
     */
    public List<T> mItemList = null;
    /**
     * Next page to fetch, starting at 1 and increased after each page that has an items array.
     */
    public int mPageNum = 1;
    public boolean mLoadMore = false;

    public PaginatedList(BaseActivity activity) {
        mActivity = activity;
        mItemList = new ArrayList<T>();
        mPageNum = 1;
        mLoadMore = false;
    }

    public void reset() {
        mItemList.clear();
        mPageNum = 1;
        mLoadMore = false;
    }

    // convert raw response field into an object
    // to be implemented depending on the model
    public T jsonItemToObject(JSONObject obj) {
        // The base returns null, so without an override every entry added to mItemList is null.
        return null;
    }

    // append object for load_more button
    public T objectForLoadMore() {
        return null;
    }

    public String urlForPage() {
        return "";
    }

    public Map<String,String> paramsForPage() {
        return new HashMap<>();
    }

    // called at the end of the loadNextPage function
    public void loadPageFinished() {

    }

    /**
     * Fetches one page and appends it. Example: a first page of 20 items gives 20 objects plus the
     * load-more entry, mLoadMore true and mPageNum 2; a second page of 7 removes that entry, adds
     * 7, and leaves mLoadMore false and mPageNum 3.
     */
    public void loadNextPage() {
        mActivity.startHttpGetRequest(this.urlForPage(),
                paramsForPage(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
                            JSONArray itemArray = response.optJSONArray("items");
                            if (null != itemArray) {
                                JSONObject jsonItem = null;
                                final int size = itemArray.length();
                                // remove previous load more object if not the first page
                                if( (mPageNum > 1) && mLoadMore ) {
                                    mItemList.remove(mItemList.size() - 1);
                                }

                                // Null entries in items are skipped during conversion but still
                                // count toward size here, so a full page with gaps still offers
                                // load more.
                                mLoadMore = (size == ITEMS_PER_PAGE);

                                for (int i = 0; i < size; i++) {
                                    jsonItem = itemArray.optJSONObject(i);
                                    if (null != jsonItem) {
                                        mItemList.add(jsonItemToObject(jsonItem));
                                    }
                                }

                                // add load_more object if more pages are available
                                if( mLoadMore ) {
                                    mItemList.add(objectForLoadMore());
                                }

                                mPageNum++;

                                // call function to refresh
                                loadPageFinished();

                            } else {
                                // A response without an items array leaves the list, page number
                                // and flag unchanged.
                                mActivity.malformedResponseAlert();
                            }

                        } else {
                            mActivity.showAlertDialog(
                                    mActivity.getString(R.string.error),
                                    response.optString("error"),
                                    "OK",
                                    null,
                                    null,
                                    null
                            );
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mActivity.showAlertDialog(
                                mActivity.getString(R.string.error),
                                mActivity.getString(R.string.generic_network_error),
                                "OK",
                                null,
                                null,
                                null
                        );
                    }
                }
        );
    }
}
