/*
 * Drives StreamService and PodcastService under Robolectric by sending them start intents, then
 * checks the application's shared playback state, the media session's state, the first action of
 * the foreground notification and the shadow MediaPlayer each service builds. setUp registers
 * media for every URL the tests play and records each new player's shadow in creation order, so
 * lastPlayer is the newest one. Every command idles the main looper before any assert, so work the
 * service posts has run. Logged events are read back through TestSupport.event and matched by
 * substring.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.TestSupport.app;
import static com.quarotor.branded.TestSupport.event;
import static com.quarotor.branded.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    private static final String PODCAST_URL = "https://cdn.test/episode1.mp3";
    /**
     * Also serves as a saved station URL in streamPlaysTheSavedStationUrl, since it already has
     * media info registered.
     */
    private static final String OTHER_PODCAST_URL = "https://cdn.test/episode2.mp3";

    /**
     * Filled by the create listener set in setUp, so it holds players created both by the services
     * and by anything they start.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private BrandedApplication application;

    @Before
    public void setUp() {
        application = BrandedApplication.getContext();
        for (String url : new String[] {app().getString(R.string.stream_url), PODCAST_URL, OTHER_PODCAST_URL}) {
            // ShadowMediaPlayer needs media info for a data source before a player can use it;
            // 120000 is the duration in ms and 0 the preparation delay, which leaves room for the
            // 30000 ms position checked later.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(120000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // Clears the process-wide ImageLoader singleton so configuration made during one test does
        // not carry into the next.
        ImageLoader.getInstance().destroy();
    }

    private static <T extends AndroidAutoService> void command(ServiceController<T> service, String action) {
        // Builds an explicit intent for the service's own class and calls onStartCommand with
        // flags 0 and start id 1; create() alone only ran onCreate.
        service.withIntent(new Intent(app(), service.get().getClass()).setAction(action)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent notificationAction(AndroidAutoService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Unwraps the first action's PendingIntent to its saved Intent, so tests can check its
        // action and target without sending it.
        return shadowOf(notification.actions[0].actionIntent).getSavedIntent();
    }

    private int sessionState() {
        return application.getmSession().getController().getPlaybackState().getState();
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws if no player was created yet, since index -1 is out of range.
        return players.get(players.size() - 1);
    }

    private static Podcast storePodcast(String id, String url) {
        // Show "Morning Show" and title "Episode " + id give the formatted title "Morning Show:
        // Episode 1" that the lock-screen test expects in its event.
        return store(Podcast.class, p -> {
            p.setPodcastId(id);
            p.setPodcastURL(url);
            p.setPlaylistId("pl-1");
            p.setShow("Morning Show");
            p.setTitle("Episode " + id);
            p.setDate(new Date(1615118400000L));
        });
    }

    @Test
    public void streamPlaysAndStops() {
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class).create();

        command(service, "com.quarotor.kgab.ACTION_PLAYER_PLAY");
        assertEquals(DataSource.toDataSource(app().getString(R.string.stream_url)), lastPlayer().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        assertTrue(application.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, application.getCurrentPlayer());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        // While playing, the first action is a stop broadcast aimed at
        // NotificationPlayerBroadcastReceiver; after stop it flips to the play broadcast.
        Intent action = notificationAction(service.get());
        assertEquals("com.quarotor.kgab.BROADCAST_PLAYER_STOP", action.getAction());
        assertEquals(NotificationPlayerBroadcastReceiver.class.getName(), action.getComponent().getClassName());

        command(service, "com.quarotor.kgab.ACTION_PLAYER_STOP");
        // Stopping the stream ends its player, unlike the podcast service, whose stop only pauses.
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
        assertFalse(application.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertEquals("com.quarotor.kgab.BROADCAST_PLAYER_PLAY", notificationAction(service.get()).getAction());
    }

    @Test
    public void streamPlaysTheSavedStationUrl() {
        // The saved URL must win over R.string.stream_url, which is why the data source is
        // compared against OTHER_PODCAST_URL.
        StationManager.saveStreamUrl(OTHER_PODCAST_URL);

        command(Robolectric.buildService(StreamService.class).create(), "com.quarotor.kgab.ACTION_PLAYER_PLAY");

        assertEquals(DataSource.toDataSource(OTHER_PODCAST_URL), lastPlayer().getDataSource());
    }

    @Test
    public void lockScreenActionReachesTheStreamAndIsLogged() throws Exception {
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class).create();
        command(service, "com.quarotor.kgab.ACTION_PLAYER_PLAY");

        // Sends the PendingIntent for real, so the broadcast receiver runs and starts the service;
        // only that started intent is checked, not the service's reaction to it.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(StreamService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.quarotor.kgab.ACTION_PLAYER_STOP", started.getAction());
        assertTrue(event("radio_pause").contains("source=lock screen;"));
    }

    @Test
    public void podcastPlaysPausesResumesAndJumps() {
        storePodcast("1", PODCAST_URL);
        application.setSelectedPodcastURL(PODCAST_URL);
        ServiceController<PodcastService> service = Robolectric.buildService(PodcastService.class).create();

        command(service, "com.quarotor.kgab.ACTION_PLAYER_PLAY");
        ShadowMediaPlayer player = lastPlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(application.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, application.getCurrentPlayer());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        Intent action = notificationAction(service.get());
        assertEquals("com.quarotor.kgab.BROADCAST_PLAYER_STOP", action.getAction());
        assertEquals(NotificationPodcastPlayerBroadcastReceiver.class.getName(), action.getComponent().getClassName());

        // Starting from 0, two forward jumps and one back must net 30000 ms, all within the 120000
        // ms duration.
        command(service, "com.quarotor.kgab.ACTION_PLAYER_FORWARD");
        command(service, "com.quarotor.kgab.ACTION_PLAYER_FORWARD");
        command(service, "com.quarotor.kgab.ACTION_PLAYER_BACKWARD");
        assertEquals(30000, player.getCurrentPositionRaw());

        command(service, "com.quarotor.kgab.ACTION_PLAYER_STOP");
        // Stop pauses rather than releases, so the next play resumes the same player.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertFalse(application.isPodcastPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());

        command(service, "com.quarotor.kgab.ACTION_PLAYER_PLAY");
        // A single entry in players proves resume reused the player instead of building a new one.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(30000, player.getCurrentPositionRaw());

        storePodcast("2", OTHER_PODCAST_URL);
        application.setSelectedPodcastURL(OTHER_PODCAST_URL);
        // With a different selected URL, PLAY_REMOTE builds a fresh player at position 0 and ends
        // the previous one.
        command(service, "com.quarotor.kgab.ACTION_PLAYER_PLAY_REMOTE");
        assertEquals(DataSource.toDataSource(OTHER_PODCAST_URL), lastPlayer().getDataSource());
        assertEquals(0, lastPlayer().getCurrentPositionRaw());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void podcastLockScreenActionNeedsASelectedPodcast() {
        // Sent before any podcast is stored or selected, the receiver must start no service.
        Intent pause = new Intent(app(), NotificationPodcastPlayerBroadcastReceiver.class).setAction("com.quarotor.kgab.BROADCAST_PLAYER_STOP");
        app().sendBroadcast(pause);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());

        storePodcast("1", PODCAST_URL);
        // Once a stored podcast matches the selected URL, the same broadcast starts PodcastService
        // with stop and logs the pause events.
        application.setSelectedPodcastURL(PODCAST_URL);
        app().sendBroadcast(pause);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(PodcastService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.quarotor.kgab.ACTION_PLAYER_STOP", started.getAction());
        assertTrue(event("user_click").contains("action=pause;"));
        assertTrue(event("audio_pause").contains("title=Morning Show: Episode 1;"));
    }

    @Test
    public void podcastTitleLeadsWithTheShow() {
        assertEquals("Morning Show: Episode 1", PodcastService.getPodcastFormattedTitle("Morning Show", "Episode 1"));
        // A null or empty show leaves the bare title with no separator.
        assertEquals("Episode 1", PodcastService.getPodcastFormattedTitle(null, "Episode 1"));
        assertEquals("Episode 1", PodcastService.getPodcastFormattedTitle("", "Episode 1"));
    }
}
