package com.belriren.app;

import com.belriren.app.data.SocialItemDetails;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static state shared across activities for the life of the process. Nothing here is persisted, so
 * it resets whenever the process restarts.
 */
public class GlobalData {
	public static final boolean USE_MSAL_AUTHENTICATION = true;
	
	public static ComerFirebaseInstanceIdService firebaseService = null;

	public static boolean appUnderMaintenance = false;
	
	/**
	 * Each screen reads this in onCreate to choose its navigation level and clears it in
	 * onResume.
	 */
	public static boolean isLaunchedFromNotification = false;
	public static String  notificationSection = null;
	
	// used to check whether we should send firebase token to server
	public static boolean firebaseTokenSentToServer = false;
	
	// temp firebase token cache
	public static String  firebaseToken = null;

	// social post to be cached for detailview
	public static SocialItemDetails activePost = null;
	
	/**
	 * Paths such as "photogallery/" are appended directly, so this value must end with a slash.
	 */
	public static String configuredApiEndpointBaseUrl = "";
	public static String organizationChartUrl = null;
	public static JSONArray organizationChartMenu = null;
	
	public static List<Map<String, String>> addressbookList = null;
	public static List<Map<String, String>> newsList = null;
	public static List<Map<String, String>> communicationList = null;
	public static List<Map<String, String>> socialList = null;
	public static List<Map<String, String>> homeStreamItems = null;
	public static List<Map<String, String>> pastEventsList = null;
	public static List<Map<String, String>> futureEventsList = null;
	public static List<Map<String, String>> archiveList = null;
	
	public static JSONObject profileData = null;

	public static ISingleAccountPublicClientApplication mSingleAccountApp = null;
	
	// preference settings
	public static boolean settingsLoaded = false;
}
