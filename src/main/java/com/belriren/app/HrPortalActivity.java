/*
 * Shows the HR portal menu: three rows whose visibility follows feature flags, an organization
 * chart row, and extra rows built from a server menu. The chart URL and menu are fetched from
 * hr_portal/organigramma only while no URL is cached in GlobalData; later creations rebuild the
 * rows from that cache. Click handlers open app screens or the chart URL, or launch an external
 * app through a custom-scheme URL that carries the stored username and a page name, logging each
 * launch that succeeds. onResume also opens the workflow page when the notification section asks
 * for it.
 */
package com.belriren.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HrPortalActivity
        extends BaseActivity
{
    // activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hr_portal);

        mIndicator = (ProgressBar) findViewById(R.id.indicator);

        // Read before onResume clears the flag: 0 when opened from a notification, 1 otherwise.
        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 1;
        mShowProfile = true;
        mShowMenu = true;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // May be null when no username is stored; extractZconnectUsername turns that into an empty
        // string.
        mStoredUsername = mSharedPreferences.getString("username", null);

        // customize HR portal layout according to user enabled features
        if (mCanViewPersonalDocs) {
            // Each feature row is explicitly shown or hidden from its flag, and all three flags
            // default to false in their declarations.
            findViewById(R.id.hr_personal_docs_row).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hr_personal_docs_row).setVisibility(View.GONE);
        }
        if (mCanViewPersonalComm) {
            findViewById(R.id.hr_personal_comm_row).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hr_personal_comm_row).setVisibility(View.GONE);
        }
        if (mCanViewWorkflow) {
            findViewById(R.id.hr_workflow_row).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hr_workflow_row).setVisibility(View.GONE);
        }

        // fetch organization chart url and custom rows if not cached yet
        if (GlobalData.organizationChartUrl == null) {
            // fetch data
            mIndicator.setVisibility(View.VISIBLE);
            // optString stores "" when "item" is missing, so after any OK answer the URL is
            // non-null and later creations use the cache. A failure or a non-OK answer leaves it
            // null, and the next creation fetches again.
            startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "hr_portal/organigramma", new HashMap<String, String>(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // hide progress indicator
                    mIndicator.setVisibility(View.INVISIBLE);
                    // response is available
                    if (HttpURLConnection.HTTP_OK == jsonObject.optInt("statusCode")) {
                        GlobalData.organizationChartUrl = jsonObject.optString("item");
                        GlobalData.organizationChartMenu = jsonObject.optJSONArray("menu");

                        // show organization chart
                        if (GlobalData.organizationChartUrl != null && !GlobalData.organizationChartUrl.isEmpty()) {
                            // The chart row is shown only for a non-empty URL; otherwise it keeps
                            // the layout's default visibility.
                            findViewById(R.id.organization_chart_row).setVisibility(View.VISIBLE);
                        }

                        // build custom rows (zConnect)
                        buildZconnectRows(GlobalData.organizationChartMenu);
                    } else {
                        showAlertDialog(getString(R.string.error), jsonObject.optString("error"), "OK", null, null, null);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // hide progress indicator
                    mIndicator.setVisibility(View.INVISIBLE);

                    showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
                }
            });
        } else {
            // show organization chart if available
            if (!GlobalData.organizationChartUrl.isEmpty()) {
                findViewById(R.id.organization_chart_row).setVisibility(View.VISIBLE);
            }
            // Custom rows are views of this activity, so they are rebuilt from the cached menu on
            // every creation.
            buildZconnectRows(GlobalData.organizationChartMenu);
        }

        // log this visit
        nxLogApi("hr_portal_index");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        setTopbar();
        setBottombar(R.id.bottombar_hrportal);

        // reset launched flag
        GlobalData.isLaunchedFromNotification = false;

        // if opened because of a workflow notification, trigger workflow click
        if ("hr_portal.workflow".equals(GlobalData.notificationSection) && mCanViewWorkflow) {
            // null is passed because the handler ignores its view. This runs on each resume while
            // the section is "hr_portal.workflow" and the workflow flag is true.
            hrWorkflowRowClicked(null);
        }
    }

    // business logic
    private void buildZconnectRows(JSONArray menu /* from APi */)
    {
        // user interface business logic
        LayoutInflater inflater = getLayoutInflater();
        if (menu != null) {
            LinearLayout hrPortalRowList = (LinearLayout) findViewById(R.id.hr_portal_row_list);
            // Custom rows are inserted in menu order from child index 2 of the row list. For
            // example, three menu objects land at indices 2, 3 and 4 and push the layout's
            // children from index 2 onward down. Non-object entries are skipped without using an
            // index.
            int insertAt = 2;
            for (int i = 0, l = menu.length(); i < l; i++) {
                // isolate data
                JSONObject item = menu.optJSONObject(i);
                if (item != null) {
                    // build row
                    View customRow = inflater.inflate(R.layout.activity_hr_portal_zconnect_row, null);

                    ((TextView) customRow).setText(item.optString("title"));
                    // The page name is kept as a view tag under R.string.hr_portal_row_tag;
                    // zconnectRowClicked reads it back to build the launch URL.
                    customRow.setTag(R.string.hr_portal_row_tag, item.optString("page"));

                    hrPortalRowList.addView(customRow, insertAt);

                    // increase insertion index for next row
                    insertAt++;
                }
            }
        }
    }

    public void communicationRowClicked(View v)
    {
        startCommunicationListActivity();
    }

    public void hrDocumentsRowClicked(View v)
    {
        startActivity(new Intent(HrPortalActivity.this, DocumentListActivity.class));
    }

    private String extractZconnectUsername(String email)
    {
        if (email == null) {
            // No stored username gives an empty name in the launch URL.
            return "";
        }

        // Every occurrence of the fixed mail-domain suffix is removed, so a value ending in it
        // keeps only the part before it, and a value without it passes unchanged.
        return email.replace("@company.example", "");
    }

    public void zconnectRowClicked(View v)
    {
        // Reads the page name that buildZconnectRows put in the row's tag.
        String page = v.getTag(R.string.hr_portal_row_tag).toString();
        if (page != null) {
            // built startup url
            String formatUrl = "zconnect://activate?caller=id_001&username=%s&page=%s";
            // The username and the page are inserted into the URL's query as given.
            String url = String.format(formatUrl, extractZconnectUsername(mStoredUsername), page);

            // try to run startup activity with a new implicit intent
            try {
                // BROWSABLE plus NEW_TASK launches whatever app handles the custom scheme in its
                // own task. If no installed app handles it, ActivityNotFoundException shows a
                // warning.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Logging follows startActivity, so a failed launch is not logged.
                startActivity(intent);

                // log
                nxLogApi("hr_portal." + page);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                showAlertDialog(getString(R.string.warning), getString(R.string.payslip_app_not_available), "OK", null, null, null);
            }
        }
    }

    /**
     * Same launch as zconnectRowClicked, with the fixed page personalDocuments and its own log
     * name.
     */
    public void hrPersonalDocsRowClicked(View v)
    {
        // built startup url
        String formatUrl = "zconnect://activate?caller=id_001&username=%s&page=personalDocuments";
        String url = String.format(formatUrl, extractZconnectUsername(mStoredUsername));

        // try to run startup activity with a new implicit intent
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

            // log
            nxLogApi("documenti_personali");
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showAlertDialog(getString(R.string.warning), getString(R.string.payslip_app_not_available), "OK", null, null, null);
        }
    }

    /**
     * Same launch with the fixed page communication.
     */
    public void hrPersonalCommRowClicked(View v)
    {
        // built startup url
        String formatUrl = "zconnect://activate?caller=id_001&username=%s&page=communication";
        String url = String.format(formatUrl, extractZconnectUsername(mStoredUsername));

        // try to run startup activity with a new implicit intent
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

            // log
            nxLogApi("comunicazioni_personali");
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showAlertDialog(getString(R.string.warning), getString(R.string.payslip_app_not_available), "OK", null, null, null);
        }
    }

    /**
     * Same launch with the fixed page workflow; also called from onResume with a null view.
     */
    public void hrWorkflowRowClicked(View v)
    {
        // built startup url
        String formatUrl = "zconnect://activate?caller=id_001&username=%s&page=workflow";
        String url = String.format(formatUrl, extractZconnectUsername(mStoredUsername));

        // try to run startup activity with a new implicit intent
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

            // log
            nxLogApi("workflow");
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showAlertDialog(getString(R.string.warning), getString(R.string.payslip_app_not_available), "OK", null, null, null);
        }
    }

    public void organizationChartRowClicked(View v)
    {
        try {
            // The row is shown only for a non-empty cached URL. Any exception from parsing or from
            // starting the view shows the cannot-handle alert and skips the log.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalData.organizationChartUrl)));
            nxLogApi("organigramma");
        } catch (Exception e) {
            showCannotHandleUrlAlert();
        }
    }

    // protected data
    protected ProgressBar mIndicator = null;

    protected SharedPreferences mSharedPreferences = null;
    protected String mStoredUsername = null;

    /**
     * Read in onCreate for row visibility and in onResume before the workflow auto-launch; all
     * start false.
     */
    protected boolean
            mCanViewPersonalDocs = false,
            mCanViewPersonalComm = false,
            mCanViewWorkflow = false;
}
