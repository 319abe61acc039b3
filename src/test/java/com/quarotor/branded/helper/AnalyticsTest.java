/*
 * Checks what Analytics logs, posts and saves for each tracking call, against a local
 * TestSupport.Server whose requests are kept as strings in server.requests.
 * TestSupport.event(name) returns the latest logged event of that name as "key=value;" pairs, or
 * null if none was logged. The store() helpers put SiteInfo, Station, FavoriteStation and
 * ScavengerHuntSettings rows that Analytics reads back. The tests cover value formatting, the
 * rules that drop an event or leave out a key, the consent flags, the screen-view and location
 * posts, and the one-row UserLocation table.
 */
package com.quarotor.branded.helper;

import static com.quarotor.branded.TestSupport.app;
import static com.quarotor.branded.TestSupport.event;
import static com.quarotor.branded.TestSupport.idleUntil;
import static com.quarotor.branded.TestSupport.prefs;
import static com.quarotor.branded.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.UiModeManager;
import android.content.Context;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.FavoriteStation;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.model.UserLocation;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Each request is kept as one string that begins with its request line, and lastPost parses a
     * JSON body out of that string.
     */
    private TestSupport.Server server;
    private Context context;
    private Analytics analytics;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        // Points the app's base URL at the local server, so the posts that lastPost waits for
        // reach it.
        prefs().edit().putString("BaseUrl", server.url()).commit();
        context = app();
        analytics = Analytics.getInstance(context);
    }

    @After
    public void tearDown() {
        server.close();
        // ImageLoader.getInstance() returns a process-wide singleton, so it is destroyed here to
        // keep its state out of the next test.
        ImageLoader.getInstance().destroy();
    }

    /**
     * The epoch-millisecond date is expected as publish_date=03/07/2021, and show plus title as
     * the single title "Morning Show: Episode 1". The podcast is built with new and is not stored.
     */
    private static Podcast podcast() {
        Podcast podcast = new Podcast();
        podcast.setShow("Morning Show");
        podcast.setTitle("Episode 1");
        podcast.setDate(new Date(1615118400000L));
        podcast.setDuration(1800);
        return podcast;
    }

    /**
     * The tagline is the name plus " tagline", so the playback test can check item_brand=ROCK
     * tagline.
     */
    private static Station station(String name, String mountId) {
        return store(Station.class, s -> {
            s.setStationName(name);
            s.setStationTagline(name + " tagline");
            s.setMarket("Denver");
            s.setMountId(mountId);
        });
    }

    /**
     * The title holds an HTML entity, and the screen-view test expects it unescaped, as "Tom &
     * Jerry". The authors and ad settings are JSON text or null, and screenViewRules varies them.
     */
    private static Article article(String url, String authors, String adSettings) {
        Article article = new Article();
        article.setUrl(url);
        article.setDateGMT(1615118400000L);
        article.setAuthors(authors);
        article.setDfpAdSettings(adSettings);
        article.setTitle("Tom &amp; Jerry");
        return article;
    }

    /**
     * The call sign, state and site type show up in posts as callsign, state and sitetype, and the
     * GA id shows up in screen_view as site_id.
     */
    private void storeSite() {
        store(SiteInfo.class, s -> {
            s.setCallSign("KXYZ");
            s.setGenre("Country");
            s.setMarket("Denver");
            s.setOracleCoreTag_state("CO");
            s.setOracleCoreTag_sitetype("radio");
            s.setGaId("UA-1");
        });
    }

    /**
     * Waits for at least one request, takes the newest one and parses from its first '{'. This
     * only works while no '{' comes before the JSON body.
     */
    private JSONObject lastPost() throws Exception {
        assertTrue(idleUntil(() -> !server.requests.isEmpty()));
        String request = server.requests.get(server.requests.size() - 1);
        assertTrue(request, request.startsWith("POST /rest/high/api/cogitoergosum "));
        return new JSONObject(request.substring(request.indexOf('{')));
    }

    /**
     * Volley starts NetworkDispatcher threads for each request queue it starts, so an unchanged
     * count across two posts shows that they shared one queue.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void streamingPlayerEventsTellWhetherTheCarIsInUse() {
        analytics.trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        // Without car mode is_auto is false, and the origin argument is logged under the key
        // source.
        assertTrue(event("radio_play").contains("is_auto=false;"));
        assertTrue(event("radio_play").contains("source=lock screen;"));

        // Turning on car mode makes the next event log is_auto=true. A null origin leaves the
        // source key out entirely.
        context.getSystemService(UiModeManager.class).enableCarMode(0);
        analytics.trackFirebaseStreamingPlayerEvent("pause", null, context);
        assertTrue(event("radio_pause").contains("is_auto=true;"));
        assertFalse(event("radio_pause").contains("source="));
    }

    @Test
    public void podcastClickCarriesTheEpisodeAndPlaylist() {
        // A podcast click is logged as user_click with source=aod_playlist, and the playlist
        // argument becomes id.
        analytics.trackFirebasePodcastEvent("play", podcast(), "playlist-7", context);

        String event = event("user_click");
        for (String part : new String[] {"source=aod_playlist;", "action=play;", "publish_date=03/07/2021;", "duration=1800;",
                "title=Morning Show: Episode 1;", "id=playlist-7;"}) {
            assertTrue(event, event.contains(part));
        }
    }

    @Test
    public void podcastPlayerEventsAreNamedAfterTheirKind() {
        // Each PodcastPlayerEvent constant names its own event, for example AUDIO_PAUSE becomes
        // audio_pause. A null podcast drops the title key but keeps origin.
        analytics.trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", podcast(), context);
        analytics.trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "player", null, context);

        assertTrue(event("audio_playback").contains("title=Morning Show: Episode 1;"));
        assertTrue(event("audio_playback").contains("origin=lock screen;"));
        assertTrue(event("audio_pause").contains("origin=player;"));
        assertFalse(event("audio_pause").contains("title="));
    }

    @Test
    public void backgroundUseExtendsTheSession() {
        analytics.trackFirebaseBackgroundEvent("listen", context);

        assertTrue(event("background_use").contains("foreground_origin=listen;"));
        assertTrue(event("background_use").contains("extend_session=1;"));
    }

    @Test
    public void likingAStationRewritesLikedStationsFromTheFavourites() {
        Station station = station("KOOL", "kool-fm");
        store(FavoriteStation.class, f -> f.setMountId("kool-fm"));
        store(FavoriteStation.class, f -> f.setMountId("rock-am"));

        // The like and unlike events are each followed by a rewrite of the liked_stations user
        // property.
        analytics.trackFirebaseRadiopupFavoriteEvent(true, station, "search", context);
        analytics.trackFirebaseRadiopupFavoriteEvent(false, station, "station", context);

        assertTrue(event("like").contains("item_name=KOOL;"));
        assertTrue(event("unlike").contains("item_location=station;"));
        // The fourth log entry must hold every stored favourite, joined by commas in the order
        // stored. It includes rock-am, which was never liked here.
        assertEquals("property liked_stations=kool-fm,rock-am", TestSupport.analyticsLog().get(3).msg);
    }

    @Test
    public void radiopupPlaybackNamesTheStation() {
        analytics.trackFirebaseRadiopupAudioPlaybackEvent(station("KOOL", "kool-fm"), context);
        // event() returns the latest audio_playback, so the assertions below see ROCK and not
        // KOOL.
        analytics.trackFirebaseRadiopupAudioPlaybackEvent(station("ROCK", "rock-am"), context);

        assertTrue(event("audio_playback").contains("item_name=ROCK;"));
        assertTrue(event("audio_playback").contains("item_brand=ROCK tagline;"));
        assertTrue(event("audio_playback").contains("item_market=Denver;"));
    }

    @Test
    public void articleUrlIsEmptyWithoutOne() {
        assertEquals("https://site/a", analytics.getArticleUrl(article("https://site/a", null, null)));
        // A null URL or a null article both give "" rather than null.
        assertEquals("", analytics.getArticleUrl(article(null, null, null)));
        assertEquals("", analytics.getArticleUrl(null));
    }

    @Test
    public void blogrollImpressionsAndClicks() {
        analytics.trackFirebaseBlogrollEvent(Analytics.BlogrollAction.IMPRESSION, "/news/", context);
        // An impression adds type=ts-blogroll_afterpost. The click overload with title, URL and
        // position below leaves type out.
        assertTrue(event("blogroll").contains("type=ts-blogroll_afterpost;"));

        analytics.trackFirebaseBlogrollEvent(Analytics.BlogrollAction.CLICK, "/news/", context, "Story", "https://site/story", "2");
        String click = event("blogroll");
        assertTrue(click, click.contains("action=click;") && click.contains("item_title=Story;") && click.contains("item_position=2;"));
        assertFalse(click.contains("type="));
    }

    @Test
    public void articleScreenViewCarriesPageDetailsAndIsPosted() throws Exception {
        storeSite();
        // Authors are an array of objects with a slug field, and their slugs are joined as
        // ann,bob. The catid and tags arrays under adPageSettings.attrs become categories and
        // tags.
        Article article = article(server.url() + "/news/story",
                "[{\"slug\":\"ann\"},{\"slug\":\"bob\"}]",
                "{\"adPageSettings\":{\"attrs\":{\"catid\":[\"news\",\"local\"],\"tags\":[\"a\",\"b\"]}}}");

        // The last two arguments become item_referrer and referrer_source. The path /news/story is
        // expected as page_location=/news/story/, with a slash added.
        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.ARTICLE, "Article", article.getUrl(),
                Analytics.ArticleViewType.STANDARD, article, context, "home", "push");

        String event = event("screen_view");
        for (String part : new String[] {"hostname=127.0.0.1;", "page_location=/news/story/;", "publish_date=03/07/2021;",
                "author=ann,bob;", "categories=news,local;", "tags=a,b;", "screen_name=Tom & Jerry;", "view_type=standard;",
                "site_id=UA-1;", "item_referrer=home;", "referrer_source=push;", "screen_type=article;"}) {
            assertTrue(event, event.contains(part));
        }
        // The post's screenname is the screen name, then ": ", then the URL.
        assertEquals("Article: " + article.getUrl(), lastPost().getString("screenname"));
    }

    @Test
    public void screenViewRules() {
        String outside = "https://elsewhere.test/news/story";
        // An ARTICLE whose host isn't the server's host logs nothing, so event() still returns
        // null.
        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.ARTICLE, "Article", outside, null, null, context);
        assertNull("a host outside the site drops an article", event("screen_view"));

        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.HOME, "Home", outside, null, null, context);
        assertTrue("but not another screen", event("screen_view").contains("hostname=127.0.0.1;"));
        assertFalse("site_id needs a stored SiteInfo", event("screen_view").contains("site_id="));

        String url = server.url() + "/a";
        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.ARTICLE, "Bad ads", url, null, article(url, null, "not json"), context);
        // Ad settings that don't parse as JSON stop the event, so the latest screen_view is still
        // the Home one.
        assertTrue("ad settings that aren't JSON skip the event", event("screen_view").contains("screen_name=Home;"));

        // A single author object is accepted, and "{}" as ad settings is enough to log the event.
        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.ARTICLE, "One", url, null, article(url, "{\"slug\":\"ann\"}", "{}"), context);
        assertTrue("authors may be one object", event("screen_view").contains("author=ann;"));

        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.SCAVENGER_HUNT, "Hunt", null, null, null, context);
        // parse_id is left out until a ScavengerHuntSettings row with a version is stored.
        assertFalse(event("screen_view").contains("parse_id="));
        store(ScavengerHuntSettings.class, s -> s.setVersion("v3"));
        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.SCAVENGER_HUNT, "Hunt", null, null, null, context);
        assertTrue(event("screen_view").contains("parse_id=v3;"));
    }

    @Test
    public void postCarriesTheDeviceAndTheStoredSiteAndLocation() throws Exception {
        // With nothing stored, the post carries only the screen and device fields, and no callsign
        // or location keys.
        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.HOME, "Home", null, null, null, context);
        JSONObject bare = lastPost();
        assertEquals("Home", bare.getString("screenname"));
        assertEquals("mobileapp", bare.getString("devicetype"));
        assertEquals("android", bare.getString("os"));
        assertTrue(bare.has("deviceID"));
        assertFalse(bare.has("callsign") || bare.has("lat"));
        long dispatchers = volleyThreads();

        // Clearing the list makes sure lastPost returns the post made by saveCurrentLocation and
        // not the earlier one.
        server.requests.clear();
        storeSite();
        // Saving a location posts at once, under the screenname "Received user location". The
        // numbers arrive as strings such as "39.7" and "12.0".
        analytics.saveCurrentLocation(39.7, -104.9, 12.0);
        JSONObject full = lastPost();
        assertEquals("Received user location", full.getString("screenname"));
        assertEquals("KXYZ", full.getString("callsign"));
        assertEquals("CO", full.getString("state"));
        assertEquals("radio", full.getString("sitetype"));
        assertEquals("39.7", full.getString("lat"));
        assertEquals("12.0", full.getString("accuracy"));
        assertEquals("posts share one request queue", dispatchers, volleyThreads());
    }

    @Test
    public void campaignNeedsCampaignSourceOrMedium() {
        // utm_content and utm_term alone are not enough, so no campaign_details event is logged.
        analytics.trackFirebaseCampaignEvent("https://site/a?utm_content=banner&utm_term=radio", context);
        assertNull(event("campaign_details"));

        // utm_source, utm_medium and utm_id become source, medium and campaign_id.
        analytics.trackFirebaseCampaignEvent("https://site/a?utm_source=mail&utm_medium=email&utm_id=42", context);
        String event = event("campaign_details");
        assertTrue(event, event.contains("source=mail;") && event.contains("medium=email;") && event.contains("campaign_id=42;"));
    }

    @Test
    public void dstilleryGetsTheCallSignAndAdvertisingIdWithConsent() throws Exception {
        // The static URL template is replaced through reflection so that the request goes to the
        // local server. Its CALL_SIGN and DEVICE_ID placeholders are filled from SiteInfo and the
        // advertising id.
        Field template = Analytics.class.getDeclaredField("DSTILLERY_URL");
        template.setAccessible(true);
        template.set(null, server.url() + "/orbserv/nspix?nc=CALL_SIGN&g_idfa=DEVICE_ID");
        storeSite();

        prefs().edit().putBoolean("ConsentAnalytics", false).commit();
        analytics.sendToDstillery();
        // settle() lets any background work finish, so the empty list shows that no request was
        // sent without consent.
        TestSupport.settle();
        assertTrue(server.requests.isEmpty());

        prefs().edit().putBoolean("ConsentAnalytics", true).commit();
        analytics.sendToDstillery();
        assertTrue(idleUntil(() -> !server.requests.isEmpty()));
        String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        assertEquals("GET /orbserv/nspix?nc=KXYZ&g_idfa=" + id + " ", server.requests.get(0));
    }

    @Test
    public void savingALocationKeepsOneRow() {
        // The second save replaces the first row instead of adding one, and each save posts, which
        // makes two requests.
        analytics.saveCurrentLocation(1.0, 2.0, 3.0);
        analytics.saveCurrentLocation(39.7, -104.9, 12.0);

        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(UserLocation.class).findAll().size());
        assertEquals(39.7, realm.where(UserLocation.class).findFirst().getLat(), 0);
        assertTrue(idleUntil(() -> server.requests.size() == 2));
    }

    @Test
    public void locationTargetingNamesTheStoredLocation() {
        // With no stored location the result is "". With a stored location it is a googletag
        // setLocation call that takes latitude, longitude and accuracy.
        assertEquals("", analytics.locationTargetingForWebDFP());

        analytics.saveCurrentLocation(39.7, -104.9, 12.0);
        assertEquals("googletag.pubads().setLocation(39.7, -104.9, 12.0);", analytics.locationTargetingForWebDFP());
    }

    @Test
    public void withoutConsentNothingIsLoggedPostedOrSaved() {
        // Both consent flags are off, and the checks below expect no log entries, no requests, no
        // saved location and empty targeting.
        prefs().edit().putBoolean("ConsentAnalytics", false).putBoolean("ConsentPersonalization", false).commit();

        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.HOME, "Home", null, null, null, context);
        analytics.trackFirebaseStreamingPlayerEvent("play", "app", context);
        analytics.saveCurrentLocation(39.7, -104.9, 12.0);
        // settle() runs pending background work, so that a late post or save would show up before
        // the assertions below.
        TestSupport.settle();

        assertTrue(TestSupport.analyticsLog().isEmpty());
        assertTrue(server.requests.isEmpty());
        assertNull(Realm.getDefaultInstance().where(UserLocation.class).findFirst());
        assertEquals("", analytics.locationTargetingForWebDFP());
    }

    @Test
    public void longValuesAreCutTo97Characters() {
        // A 120-character origin is expected to be cut to its first 97 characters.
        String longOrigin = "x".repeat(120);
        analytics.trackFirebaseStreamingPlayerEvent("play", longOrigin, context);

        assertTrue(event("radio_play").contains("source=" + "x".repeat(97) + ";"));
    }
}
