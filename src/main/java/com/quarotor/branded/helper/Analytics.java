/*
 * Sends app analytics to Firebase Analytics, to a JSON POST endpoint on the site's base URL, and
 * to a GET tracking URL, and keeps the user's last location in Realm. A process-wide singleton
 * from getInstance shares static state across all methods: the latest Context, the advertising ID,
 * and a lazily created Volley queue. Most public tracking methods first check
 * ConsentHelper.consentedAnalytics, then fill a Bundle of parameters, log it through DebugLog, and
 * pass it to FirebaseAnalytics.logEvent. Site details and location are read from Realm on each
 * call, with every Realm instance opened and closed inside the same method.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.DebugLog;
import com.quarotor.branded.model.FavoriteStation;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.model.UserLocation;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Analytics {

    /**
     * Path appended to Utility.buildBaseUrl in sendToTSMBigData, so the POST goes to the current
     * site's own host.
     */
    private static final String BIG_DATA_URL = "/rest/high/api/cogitoergosum";

    /**
     * Created once by getInstance and never replaced, so the constructor's advertising-ID lookup
     * runs only once per process.
     */
    private static Analytics mInstance;
    /**
     * Overwritten on every getInstance call, so network and Realm work uses whichever Context was
     * passed most recently; it is null until getInstance has run.
     */
    private static Context activityContext;
    private static RequestQueue mRequestQueue;
    /**
     * Empty until the asynchronous lookup finishes, so posts made before then carry an empty
     * deviceID. It may later become null if the lookup fails, and sendToDstillery overwrites it
     * with a fresh lookup.
     */
    public static String deviceID = "";
    /**
     * CALL_SIGN and DEVICE_ID are literal tokens that sendToDstillery swaps for the site's call
     * sign and the advertising ID with String.replace.
     */
    private static String DSTILLERY_URL = "https://action.media6degrees.com/orbserv/nspix?adv=YOUR_ADVERTISER_ID&ns=3141&nc=CALL_SIGN&ncv=24&g_idfa=DEVICE_ID";

    /**
     * Lowercased into the screen_type parameter, so WEB_SCREEN is sent as "web_screen".
     */
    public enum ScreenType { ARCHIVE, ARTICLE, AUTH, COMMERCE, COMMUNICATION, HOME, LISTEN, RADIOPUP, SCAVENGER_HUNT, SETTINGS, USER, UTILITIES, VIDEO, WEB_SCREEN }
    /**
     * Lowercased into the view_type parameter, so SCROLL_NEW becomes "scroll_new".
     */
    public enum ArticleViewType { STANDARD, SCROLL_ARTICLE, SCROLL_NEW }
    public enum BlogrollAction { IMPRESSION, CLICK }
    /**
     * The lowercased constant name is used directly as the Firebase event name, so AUDIO_PAUSE
     * logs the event "audio_pause".
     */
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    /**
     * Starts the advertising-ID fetch. If analytics consent is missing at construction time, the
     * fetch is skipped and deviceID stays empty unless sendToDstillery later fills it.
     */
    private Analytics() {
        getDeviceID();
    }

    /**
     * Stores the Context before the null check, so every call refreshes activityContext even
     * though the instance is built only on the first call.
     */
    public static Analytics getInstance(final Context context) {
        activityContext = context;
        if (mInstance == null) {
            mInstance = new Analytics();
        }

        return mInstance;
    }

    /** One request queue, started on first use, serves every post for the whole process. */
    private static RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(activityContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Reads the advertising ID off the main thread, because
     * AdvertisingIdClient.getAdvertisingIdInfo blocks, and hands the result to deviceID on the
     * main thread.
     */
    private static void getDeviceID() {
        if(ConsentHelper.consentedAnalytics()) {
            new AsyncTask<Void, Void, String>() {

                protected String doInBackground(Void... params) {
                    AdvertisingIdClient.Info info = null;
                    try {
                        info = activityContext != null ? AdvertisingIdClient.getAdvertisingIdInfo(activityContext.getApplicationContext()) : null;
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Extract information from the AdvertisingIdClient.Info object.
                    String advertisingId = null;
                    // When activityContext is null or one of the exceptions above was caught, info
                    // is still null; getId then throws a NullPointerException that is caught here,
                    // and the task returns null.
                    try {
                        advertisingId = info.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    return advertisingId;
                }

                // Runs on the main thread after doInBackground and may store null, which later
                // posts send as the deviceID value.
                protected void onPostExecute(String advertisingId) {
                    deviceID = advertisingId;
                }
            }.execute();
        }
    }

    /**
     * Posts one JSON record per call with the screen text, the device ID, the first SiteInfo row's
     * site fields and the first UserLocation row's coordinates. Nothing is sent without analytics
     * consent or before getInstance has supplied a Context.
     */
    private void sendToTSMBigData(String screen, String data) {
        if(ConsentHelper.consentedAnalytics() && activityContext != null) {
            // With screen "Home" and data "/news/", the record's screenname is "Home: /news/";
            // with null data it is just "Home".
            String screenName = data != null ? screen + ": " + data : screen;

            RequestQueue requestQueue = getRequestQueue();

            Map<String, String> json_params = new HashMap<>();
            json_params.put("screenname", screenName);
            json_params.put("devicetype", "mobileapp");
            json_params.put("os", "android");
            // Holds whatever deviceID contains at call time, which can be empty or null if the
            // asynchronous lookup has not finished or failed.
            json_params.put("deviceID", deviceID);

            // Realm fields are copied into the map as plain strings before the close below, so the
            // request does not depend on the Realm staying open.
            Realm realm = Realm.getDefaultInstance();

            RealmResults<SiteInfo> siteResults = realm.where(SiteInfo.class).findAll();

            // Site and location keys are left out entirely when their tables are empty, so the
            // server may receive a record with only the four fixed keys.
            if (siteResults.size() > 0) {
                SiteInfo site = siteResults.first();
                json_params.put("callsign", site.getCallSign());
                json_params.put("genre", site.getGenre());
                json_params.put("market", site.getMarket());
                json_params.put("state", site.getOracleCoreTag_state());
                json_params.put("sitetype", site.getOracleCoreTag_sitetype());
            }

            RealmResults<UserLocation> locationResults = realm.where(UserLocation.class).findAll();

            if (locationResults.size() > 0) {
                UserLocation userLocation = locationResults.first();
                json_params.put("lat", String.valueOf(userLocation.getLat()));
                json_params.put("lon", String.valueOf(userLocation.getLon()));
                json_params.put("accuracy", String.valueOf(userLocation.getAccuracy()));
            }

            // Closed before the request is built, because every value needed has already been
            // copied into json_params.
            realm.close();

            // The success listener does nothing with the response; only failures are logged, under
            // the "DataMap" tag.
            BrandedJsonObjectRequest postRequest = new BrandedJsonObjectRequest(activityContext,
                    Request.Method.POST,
                    Utility.buildBaseUrl(activityContext) + BIG_DATA_URL,
                    new JSONObject(json_params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d("DataMap", "Error: " + error.getMessage());
                        }
                    }) {

                // Replaces any headers a superclass would supply with only the JSON content type.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json; charset=utf-8");

                    return headers;
                }
            };


            // Add the request to the RequestQueue
            requestQueue.add(postRequest);
        }
    }

    /**
     * Logs eventName with a "radio_" prefix, so "play" becomes the event "radio_play". is_auto
     * records whether the device is in car UI mode, and source is added only for a non-empty
     * origin.
     */
    public void trackFirebaseStreamingPlayerEvent(String eventName, String origin, Context context) {
        if(ConsentHelper.consentedAnalytics()) {
            Bundle params = new Bundle();
            params.putString("is_auto", Utility.isCarUiMode(context) ? "true" : "false");
            if (origin != null && !origin.isEmpty()) {
                params.putString("source", Utility.truncate(origin, 97));
            }

            DebugLog.log(context, "STREAMING PLAYER ANALYTICS EVENT: " + params);

            FirebaseAnalytics.getInstance(context).logEvent("radio_" + eventName, params);
        }
    }

    /**
     * Logs a "user_click" event with source "aod_playlist". Podcast details are added only when a
     * podcast is given, and the playlist id only when it is non-null.
     */
    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String playListID, Context context) {
        if(ConsentHelper.consentedAnalytics()) {
            Bundle params = new Bundle();
            params.putString("source", "aod_playlist");
            params.putString("action", action);
            if (podcast != null) {
                // Formats the podcast date as month/day/year with US digits, so a date of 3 July
                // 2021 is sent as "07/03/2021".
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                params.putString("publish_date", formatter.format(podcast.getDate()));
                params.putInt("duration", podcast.getDuration());

                String title = PodcastService.getPodcastFormattedTitle(podcast.getShow(), podcast.getTitle());
                params.putString("title", Utility.truncate(title, 97));
            }

            if (playListID != null) {
                params.putString("id", playListID);
            }

            DebugLog.log(context, "PODCAST ANALYTICS EVENT: " + params);

            // The event name is fixed, and the action argument tells different podcast clicks
            // apart.
            FirebaseAnalytics.getInstance(context).logEvent("user_click", params);
        }
    }

    /**
     * Unlike trackFirebasePodcastEvent, origin is stored as given with no null check, and the
     * event name comes from the PodcastPlayerEvent constant.
     */
    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent eventName, String origin, GenericPodcast podcast, Context context) {
        if(ConsentHelper.consentedAnalytics()) {
            Bundle params = new Bundle();
            params.putString("source", "aod");
            params.putString("origin", origin);
            if (podcast != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                params.putString("publish_date", formatter.format(podcast.getDate()));
                params.putInt("duration", podcast.getDuration());

                String title = PodcastService.getPodcastFormattedTitle(podcast.getShow(), podcast.getTitle());
                params.putString("title", Utility.truncate(title, 97));
            }
            DebugLog.log(context, "PODCAST PLAYER ANALYTICS EVENT: " + params);

            FirebaseAnalytics.getInstance(context).logEvent(eventName.toString().toLowerCase(), params);
        }
    }

    /**
     * Marks app use while in the background, tagging the page it came from and whether car UI mode
     * is active.
     */
    public void trackFirebaseBackgroundEvent(String pageOrigin, Context context) {
        if(ConsentHelper.consentedAnalytics()) {
            Bundle params = new Bundle();
            params.putString("foreground_origin", pageOrigin);
            params.putString("is_auto", Utility.isCarUiMode(context) ? "true" : "false");
            // Sent as a long with value 1 rather than a string, unlike the other flags in this
            // class.
            params.putLong("extend_session", 1);
            DebugLog.log(context, "BACKGROUND ANALYTICS EVENT: " + params);

            FirebaseAnalytics.getInstance(context).logEvent("background_use", params);
        }
    }

    /**
     * Logs "like" or "unlike" for a station, then rebuilds the liked_stations user property from
     * every FavoriteStation row. The station must be non-null, since its fields are read without a
     * check.
     */
    public void trackFirebaseRadiopupFavoriteEvent(boolean isLiked, Station station, String page, Context context) {
        if(ConsentHelper.consentedAnalytics()) {
            String eventName = isLiked ? "like" : "unlike";

            Bundle params = new Bundle();
            params.putString("item_type", "station");
            params.putString("item_location", page);
            params.putString("item_brand", station.getStationTagline());
            params.putString("item_name", station.getStationName());
            params.putString("item_market", station.getMarket());
            DebugLog.log(context, "RADIOPUP FAVORITE EVENT: " + isLiked + " " + params);

            FirebaseAnalytics.getInstance(context).logEvent(eventName, params);

            // The user property is built from whatever FavoriteStation rows exist at the time of
            // the call, so it includes the change only if the caller has already written it to
            // Realm.
            Realm realm = Realm.getDefaultInstance();

            ArrayList<String> likedStations = new ArrayList<>();

            RealmResults<FavoriteStation> results = realm.where(FavoriteStation.class).findAll();

            for (FavoriteStation s : results) {
                likedStations.add(s.getMountId());
            }

            // Mount IDs are joined with commas; for example, rows "a1" and "b2" give "a1,b2", and
            // no rows give an empty string.
            FirebaseAnalytics.getInstance(context).setUserProperty("liked_stations", TextUtils.join(",", likedStations));

            realm.close();
        }
    }

    /**
     * Sends the station's tagline, name and market as an "audio_playback" event; station must be
     * non-null.
     */
    public void trackFirebaseRadiopupAudioPlaybackEvent(Station station, Context context) {
        if(ConsentHelper.consentedAnalytics()) {
            Bundle params = new Bundle();
            params.putString("item_brand", station.getStationTagline());
            params.putString("item_name", station.getStationName());
            params.putString("item_market", station.getMarket());
            DebugLog.log(context, "RADIOPUP AUDIO PLAYBACK EVENT:  " + params);

            FirebaseAnalytics.getInstance(context).logEvent("audio_playback", params);
        }
    }

    /**
     * Returns an empty string for a null article or a null URL, so callers always get a non-null
     * value.
     */
    public String getArticleUrl(Article article) {
        return article != null && article.getUrl() != null ? article.getUrl() : "";
    }

    /**
     * Impressions carry only the fixed type "ts-blogroll_afterpost". Clicks carry any non-null
     * item title, URL and position. Both carry the lowercased action and the page path, passed
     * through Utility.truncate with a limit of 97.
     */
    public void trackFirebaseBlogrollEvent(BlogrollAction action, String path, Context context, String itemTitle, String itemUrl, String position) {
        if(ConsentHelper.consentedAnalytics()) {
            Bundle params = new Bundle();
            params.putString("action", action.toString().toLowerCase());
            params.putString("page_path", Utility.truncate(path, 97));

            if(action == BlogrollAction.IMPRESSION) {
                params.putString("type", "ts-blogroll_afterpost");
            } else if(action == BlogrollAction.CLICK) {
                if (itemTitle != null) { params.putString("item_title", Utility.truncate(itemTitle, 97)); }
                if (itemUrl != null) { params.putString("item_url", Utility.truncate(itemUrl, 97)); }
                if (position != null) { params.putString("item_position", position); }
            }

            System.out.println("BLOGROLL ANALYTICS EVENT: " + params);
            DebugLog.log(context, "BLOGROLL ANALYTICS EVENT: " + params);
            FirebaseAnalytics.getInstance(context).logEvent("blogroll", params);
        }
    }

    /**
     * Convenience form for impressions or clicks with no item details; the called overload checks
     * consent again.
     */
    public void trackFirebaseBlogrollEvent(BlogrollAction action, String path, Context context) {
        if(ConsentHelper.consentedAnalytics()) {
            trackFirebaseBlogrollEvent(action, path, context, null, null, null);
        }
    }

    /**
     * Posts the screen to sendToTSMBigData, then builds a screen_view event. Page, author,
     * category, tag and site details are added only when requestUrl's host appears in the site's
     * base URL. Article screens with no matching URL produce no Firebase event at all.
     */
    public void trackFirebaseScreenViewEvent(ScreenType screenType, String screenName, String requestUrl, ArticleViewType articleViewType,
                                             Article article, Context context, String referrer, String referrerSource) {
        if(ConsentHelper.consentedAnalytics()) {
            try {
                // Runs before any URL check, so the server record is posted even when the Firebase
                // event is later skipped for an article screen.
                sendToTSMBigData(screenName, requestUrl);

                Bundle params = new Bundle();
                params.putString("screen_class", screenName);
                params.putString("screen_name", screenName);
                params.putString("screen_type", screenType.toString().toLowerCase());

                boolean doScreenViewEvent = true;

                // page details are only added for urls whose host matches the site's base url
                if (requestUrl != null) {
                    // An unparsable or relative URL gives a null host, which leads to the else
                    // branch that sets doScreenViewEvent to false.
                    Uri requestUri = Uri.parse(requestUrl);

                    if(requestUri.getHost() != null) {
                        String hostname = requestUri.getHost();
                        // This is a substring test on the whole base URL string, so any host that
                        // appears inside it passes, including a shorter part of the site's own
                        // host.
                        if(Utility.buildBaseUrl(context).contains(hostname)) {
                            params.putString("hostname", hostname);

                            if (requestUri.getPath() != null) {
                                String pagePath = requestUri.getPath();
                                // Adds a trailing slash, so the path "/news/story" is reported as
                                // "/news/story/".
                                if (!pagePath.endsWith("/")) { pagePath += "/"; }
                                params.putString("page_location", Utility.truncate(pagePath, 97));
                            }

                            if (article != null) {
                                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                                // getDateGMT is treated as epoch milliseconds for java.util.Date
                                // and formatted month/day/year.
                                params.putString("publish_date", formatter.format(new Date(article.getDateGMT())));

                                if (article.getAuthors() != null && !article.getAuthors().isEmpty()) {
                                    ArrayList<String> authorSlugs = new ArrayList<>();
                                    JSONObject jsonObj = null;
                                    JSONArray jsonArr = null;

                                    // Authors may be stored as a JSON array or a single object.
                                    // For example, [{"slug":"a"},{"slug":"b"}] gives "a,b",
                                    // {"slug":"a"} gives "a", and entries without a slug are
                                    // skipped.
                                    Object json = new JSONTokener(article.getAuthors()).nextValue();

                                    if (json instanceof JSONArray) {
                                        jsonArr = new JSONArray(article.getAuthors());
                                        if (jsonArr.length() > 0) {
                                            for (int i = 0; i < jsonArr.length(); i++) {
                                                jsonObj = jsonArr.getJSONObject(i);
                                                if (jsonObj.has("slug")){ authorSlugs.add(jsonObj.getString("slug")); }
                                            }
                                        }
                                    } else if (json instanceof JSONObject) {
                                        jsonObj = new JSONObject(article.getAuthors());
                                        if (jsonObj.has("slug")){ authorSlugs.add(jsonObj.getString("slug")); }
                                    }

                                    params.putString("author", Utility.truncate(TextUtils.join(",", authorSlugs), 97));
                                }

                                // A DFP settings string that is not a JSON object throws
                                // JSONException here. The catch at the end then drops the whole
                                // Firebase event, although the server post above has already been
                                // sent.
                                JSONObject dfpJson = new JSONObject(article.getDfpAdSettings());

                                if (dfpJson.has("adPageSettings")) {
                                    JSONObject dfpAdPageSettingsJson = dfpJson.getJSONObject("adPageSettings");

                                    if (dfpAdPageSettingsJson.has("attrs")) {
                                        JSONObject dfpAttrsJson = dfpAdPageSettingsJson.getJSONObject("attrs");

                                        // catid and tags are read only when they are JSON arrays;
                                        // a single string value under either key is ignored.
                                        if (dfpAttrsJson.has("catid") && dfpAttrsJson.get("catid") instanceof JSONArray) {
                                            JSONArray joCatIds = dfpAttrsJson.getJSONArray("catid");

                                            if (joCatIds != null) {
                                                ArrayList<String> catIds = new ArrayList<>();
                                                for (int i = 0; i < joCatIds.length(); i++) {
                                                    catIds.add(joCatIds.getString(i));
                                                }
                                                params.putString("categories", Utility.truncate(TextUtils.join(",", catIds), 97));
                                            }
                                        }

                                        if (dfpAttrsJson.has("tags") && dfpAttrsJson.get("tags") instanceof JSONArray) {
                                            JSONArray joTags = dfpAttrsJson.getJSONArray("tags");

                                            if (joTags != null) {
                                                ArrayList<String> tags = new ArrayList<>();
                                                for (int i = 0; i < joTags.length(); i++) {
                                                    tags.add(joTags.getString(i));
                                                }
                                                params.putString("tags", Utility.truncate(TextUtils.join(",", tags), 97));
                                            }
                                        }
                                    }

                                }

                                // An empty title keeps screen_name equal to the screenName
                                // argument.
                                if (!article.getTitle().isEmpty()) {
                                    // An article title replaces the screen_name set above. HTML
                                    // entities are decoded first, so "Tom &amp; Jerry" becomes
                                    // "Tom & Jerry".
                                    params.putString("screen_name", Utility.truncate(String.valueOf(Html.fromHtml(article.getTitle())), 97));
                                }
                            }

                            // view_type is set only for URLs on the site's own host, because this
                            // block sits inside the host match.
                            if (articleViewType != null) {
                                params.putString("view_type", articleViewType.toString().toLowerCase());
                            }

                            // Only the first SiteInfo row is used, and site_id is added only when
                            // its GA id is non-empty.
                            Realm realm = Realm.getDefaultInstance();

                            RealmResults<SiteInfo> results = realm.where(SiteInfo.class).findAll();

                            if (results != null && results.isValid() && results.size() > 0) {
                                SiteInfo siteInfo = results.get(0);

                                if(siteInfo != null && siteInfo.getGaId() != null && !siteInfo.getGaId().isEmpty()) {
                                    params.putString("site_id", siteInfo.getGaId());
                                }
                            }

                            realm.close();
                        } else {
                            doScreenViewEvent = false;
                        }
                    } else {
                        doScreenViewEvent = false;
                    }
                }

                // Article screens need a URL on the site's host. Without one, the method returns
                // before any Firebase event is logged.
                if((requestUrl == null || !doScreenViewEvent) && screenType == ScreenType.ARTICLE) { return; }

                // Other screen types without a matching URL fall back to the base URL's host, so
                // every logged screen view that gets here names a hostname whenever the base URL
                // parses.
                if(requestUrl == null || !doScreenViewEvent) {
                    Uri baseUrlUri = Uri.parse(Utility.buildBaseUrl(context));

                    if(baseUrlUri.getHost() != null) {
                        params.putString("hostname", baseUrlUri.getHost());
                    }

                    if(requestUrl != null && requestUrl.contains("app://youtube")) {
                        Uri requestUri = Uri.parse(requestUrl);

                        if(requestUri.getPath() != null) {
                            params.putString("page_location", Utility.truncate(requestUri.getPath(), 97));
                        }
                    }
                }

                // Scavenger hunt screens attach the first ScavengerHuntSettings row's version as
                // parse_id; no row means no parse_id.
                if(screenType == ScreenType.SCAVENGER_HUNT) {
                    Realm realm = Realm.getDefaultInstance();
                    ScavengerHuntSettings settings = realm.where(ScavengerHuntSettings.class).findFirst();

                    if(settings != null) {
                        params.putString("parse_id", settings.getVersion());
                    }

                    realm.close();
                }

                // Referrer values are optional and only appear when the eight-argument overload is
                // given non-null values.
                if(referrer != null) {
                    params.putString("item_referrer", Utility.truncate(referrer, 97));
                }

                if(referrerSource != null) {
                    params.putString("referrer_source", Utility.truncate(referrerSource, 97));
                }

                System.out.println("SCREEN VIEWED ANALYTICS EVENT: " + params);
                DebugLog.log(context, "SCREEN VIEWED ANALYTICS EVENT: " + params);

                // Sent under Firebase's standard screen_view event name instead of a custom one.
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

            } catch(JSONException ex) {
                // Only JSON parsing errors are caught here; the event is dropped and nothing is
                // retried.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as the full overload with no referrer or referrer source.
     */
    public void trackFirebaseScreenViewEvent(ScreenType screenType, String screenName, String requestUrl, ArticleViewType articleViewType,
                                             Article article, Context context) {
        if(ConsentHelper.consentedAnalytics()) {
            trackFirebaseScreenViewEvent(screenType, screenName, requestUrl, articleViewType, article, context, null, null);
        }
    }

    /**
     * Turns UTM query parameters on an incoming URL into a "campaign_details" event. A null URL
     * does nothing.
     */
    public void trackFirebaseCampaignEvent(String requestUrl, Context context) {
        if(ConsentHelper.consentedAnalytics() && requestUrl != null) {
            try {
                Uri requestUri = Uri.parse(requestUrl);

                // At least one of utm_campaign, utm_source or utm_medium must be present. A URL
                // with only utm_content or utm_term logs nothing.
                if(requestUri.getQueryParameter("utm_campaign") != null ||
                        requestUri.getQueryParameter("utm_source") != null || requestUri.getQueryParameter("utm_medium") != null) {
                    Bundle params = new Bundle();

                    if(requestUri.getQueryParameter("utm_campaign") != null) {
                        params.putString("campaign", requestUri.getQueryParameter("utm_campaign"));
                    }

                    if(requestUri.getQueryParameter("utm_source") != null) {
                        params.putString("source", requestUri.getQueryParameter("utm_source"));
                    }

                    if(requestUri.getQueryParameter("utm_medium") != null) {
                        params.putString("medium", requestUri.getQueryParameter("utm_medium"));
                    }

                    // These extra UTM keys are copied only when the gate above has already passed.
                    // For example, "?utm_source=fb&utm_term=x" gives source "fb" and term "x".
                    if (requestUri.getQueryParameter("utm_content") != null) {
                        params.putString("content", requestUri.getQueryParameter("utm_content"));
                    }

                    if (requestUri.getQueryParameter("utm_id") != null) {
                        params.putString("campaign_id", requestUri.getQueryParameter("utm_id"));
                    }

                    if (requestUri.getQueryParameter("utm_term") != null) {
                        params.putString("term", requestUri.getQueryParameter("utm_term"));
                    }

                    if (requestUri.getQueryParameter("utm_source_platform") != null) {
                        params.putString("source_platform", requestUri.getQueryParameter("utm_source_platform"));
                    }

                    System.out.println("CAMPAIGN ANALYTICS EVENT: " + params);
                    DebugLog.log(context, "CAMPAIGN ANALYTICS EVENT: " + params);

                    FirebaseAnalytics.getInstance(context).logEvent("campaign_details", params);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches the advertising ID again, stores it in deviceID, and fires one GET to DSTILLERY_URL
     * with the first site's call sign and that ID filled in.
     */
    public void sendToDstillery() {
        if(ConsentHelper.consentedAnalytics()) {
            new AsyncTask<Void, Void, String>() {

                // Same lookup as getDeviceID: the result is null when there is no Context, Play
                // services fail, or the ID cannot be read.
                protected String doInBackground(Void... params) {
                    AdvertisingIdClient.Info info = null;
                    try {
                        info = activityContext != null ? AdvertisingIdClient.getAdvertisingIdInfo(activityContext.getApplicationContext()) : null;
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Extract information from the AdvertisingIdClient.Info object.
                    String advertisingId = null;
                    try {
                        advertisingId = info.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    return advertisingId;
                }

                // Overwrites the shared deviceID even with null, which affects later
                // sendToTSMBigData posts.
                protected void onPostExecute(String advertisingId) {
                    deviceID = advertisingId;
                    // A null ID stops here, so no request is sent and Realm is not opened.
                    if (deviceID != null) {
                        Realm realm = Realm.getDefaultInstance();

                        RealmResults<SiteInfo> results = realm.where(SiteInfo.class).findAll();

                        if (results.size() > 0) {
                            SiteInfo site = results.first();

                            if (site != null) {
                                String callSign = site.getCallSign();
                                // Both tokens are replaced with plain text and are not
                                // URL-encoded; replace throws if the call sign is null.
                                String dstilleryURL = DSTILLERY_URL.replace("CALL_SIGN", callSign).replace("DEVICE_ID", deviceID);

                                System.out.println("DSTILLERY URL: " + dstilleryURL);

                                RequestQueue requestQueue = getRequestQueue();

                                // Success only prints a line and errors are ignored, so a failed
                                // GET leaves no trace beyond Volley's own handling.
                                StringRequest request = new StringRequest(Request.Method.GET, dstilleryURL, (String response) -> {
                                    System.out.println("successfully sent device id to dstillery");
                                }, volleyError -> {
                                });

                                // Add the request to the RequestQueue
                                requestQueue.add(request);
                            }
                        }

                        // Reached whether or not a site row existed, so the Realm opened above is
                        // closed on both paths.
                        realm.close();
                    }
                }
            }.execute();
        }
    }

    /**
     * Keeps exactly one UserLocation row by deleting all existing rows before creating the new
     * one, then reports the update to sendToTSMBigData. It is gated on personalization consent
     * rather than analytics consent.
     */
    public void saveCurrentLocation(double lat, double lon, double accuracy) {
        if(ConsentHelper.consentedPersonalization()) {
            // delete existing UserLocation
            Realm realm = Realm.getDefaultInstance();

            // The delete commits in its own transaction before the insert, so a failure while
            // inserting would leave no location row.
            realm.beginTransaction();
            realm.where(UserLocation.class).findAll().deleteAllFromRealm();
            realm.commitTransaction();

            // Fields are set inside the same transaction that creates the object, as Realm
            // requires for managed objects.
            realm.beginTransaction();
            UserLocation userLocation = realm.createObject(UserLocation.class);
            userLocation.setLat(lat);
            userLocation.setLon(lon);
            userLocation.setAccuracy(accuracy);
            realm.commitTransaction();
            realm.close();
            // The server post runs only if analytics consent is also given. It sends screenname
            // "Received user location" along with the coordinates just saved.
            sendToTSMBigData("Received user location", null);
        }
    }

    /**
     * Builds a JavaScript statement that passes the stored location to
     * googletag.pubads().setLocation, for injection into web pages.
     */
    public String locationTargetingForWebDFP() {
        if(ConsentHelper.consentedPersonalization()) {
            Realm realm = Realm.getDefaultInstance();

            RealmResults<UserLocation> results = realm.where(UserLocation.class).findAll();

            if (results.size() > 0) {
                UserLocation userLocation = results.first();
                // For lat 40.5, lon -74.0 and accuracy 12.0 this yields
                // "googletag.pubads().setLocation(40.5, -74.0, 12.0);", using Java's default
                // double formatting.
                String statement = "googletag.pubads().setLocation(" +
                        userLocation.getLat() + ", " + userLocation.getLon() + ", " + userLocation.getAccuracy() +
                        ");";
                realm.close();
                return  statement;
            }

            realm.close();
        }

        // An empty string means no consent or no saved location, so callers can inject it without
        // checks.
        return  "";
    }

}
