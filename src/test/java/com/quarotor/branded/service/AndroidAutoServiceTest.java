/*
 * Checks AndroidAutoService in the default flavour. Its root offers Listen Live, and Podcasts only
 * once playlists are stored. Its MediaSession callback sends play, pause, stop, jumps and media
 * buttons to StreamService or PodcastService, depending on the current player and the playing
 * flags kept on the shared BrandedApplication. started() returns, and clears, the services started
 * since it was last called, as "Class action" strings. Radio analytics from the transport controls
 * are logged only in car mode.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.TestSupport.app;
import static com.quarotor.branded.TestSupport.children;
import static com.quarotor.branded.TestSupport.event;
import static com.quarotor.branded.TestSupport.session;
import static com.quarotor.branded.TestSupport.started;
import static com.quarotor.branded.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.UiModeManager;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private AndroidAutoService service;
    private BrandedApplication application;

    @Before
    public void setUp() {
        // The application object holds the current player and playing flags that the tests set to
        // steer the callback.
        application = BrandedApplication.getContext();
        service = Robolectric.buildService(AndroidAutoService.class).create().get();
    }

    @After
    public void tearDown() {
        ImageLoader.getInstance().destroy();
    }

    /**
     * Wraps one key event in an ACTION_MEDIA_BUTTON intent and returns whether the callback
     * handled it.
     */
    private static boolean press(MediaSessionCompat.Callback session, int action, int keyCode) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        return session.onMediaButtonEvent(button);
    }

    /**
     * Sports is stored before News, and pl-2 gets no podcasts. Only pod-1 has a show, so its item
     * title joins show and title, while pod-2 shows its title alone.
     */
    private void storePlaylistWithPodcasts() {
        store(PodcastPlaylist.class, p -> { p.setId("pl-2"); p.setTitle("Sports"); });
        store(PodcastPlaylist.class, p -> { p.setId("pl-1"); p.setTitle("News"); });
        for (String id : new String[] {"1", "2"}) {
            store(Podcast.class, p -> {
                p.setPodcastId("pod-" + id);
                p.setPodcastURL("https://cdn.test/" + id + ".mp3");
                p.setPlaylistId("pl-1");
                p.setShow(id.equals("1") ? "Morning Show" : null);
                p.setTitle("Episode " + id);
            });
        }
    }

    @Test
    public void rootOffersPodcastsOnlyWhenPlaylistsAreStored() {
        // Before any playlist is stored, the root holds only Listen Live, which isn't a folder.
        String root = service.onGetRoot("com.google.android.projection.gearhead", 1, null).getRootId();
        assertEquals(List.of("listenLiveMediaId Listen Live"), children(service, root));

        storePlaylistWithPodcasts();
        assertEquals(List.of("listenLiveMediaId Listen Live", "podcastsMediaId Podcasts/"), children(service, root));
    }

    @Test
    public void podcastsListPlaylistsByTitleAndThenTheirPodcasts() {
        storePlaylistWithPodcasts();

        // Playlists are sorted by title, so News (pl-1) comes before Sports even though it was
        // stored later.
        assertEquals(List.of("pl-1 News/", "pl-2 Sports/"), children(service, "podcastsMediaId"));
        assertEquals(List.of("pod-1 Morning Show: Episode 1", "pod-2 Episode 2"), children(service, "pl-1"));
    }

    @Test
    public void playingAMediaIdStartsItsPlayer() throws Exception {
        storePlaylistWithPodcasts();
        MediaSessionCompat.Callback session = session(service);

        // Listen Live starts StreamService playing. A podcast id starts PodcastService with
        // PLAY_REMOTE and becomes the application's selected podcast. An unknown id starts
        // nothing.
        session.onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals(List.of("StreamService com.quarotor.kgab.ACTION_PLAYER_PLAY"), started());

        session.onPlayFromMediaId("pod-2", null);
        assertEquals(List.of("PodcastService com.quarotor.kgab.ACTION_PLAYER_PLAY_REMOTE"), started());
        assertEquals("Episode 2", application.getSelectedPodcast().getTitle());

        session.onPlayFromMediaId("unknown", null);
        assertEquals(List.of(), started());
    }

    @Test
    public void transportControlsGoToTheCurrentPlayer() throws Exception {
        MediaSessionCompat.Callback session = session(service);
        // In the default state onPlay and onPlayFromSearch each start the stream, but onPause
        // starts nothing because nothing is playing.
        session.onPlay();
        session.onPlayFromSearch("jazz", null);
        session.onPause();
        assertEquals(List.of("StreamService com.quarotor.kgab.ACTION_PLAYER_PLAY", "StreamService com.quarotor.kgab.ACTION_PLAYER_PLAY"),
                started());

        application.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        application.setPlaying(true);
        // With Listen Live as the current player and playing, stop sends STOP to StreamService.
        session.onStop();
        assertEquals(List.of("StreamService com.quarotor.kgab.ACTION_PLAYER_STOP"), started());

        application.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        // With podcasts current, pause does nothing until podcastPlaying is set. After that it
        // sends STOP, and play sends PLAY to PodcastService.
        session.onPause();
        application.setPodcastPlaying(true);
        session.onPause();
        session.onPlay();
        assertEquals(List.of("PodcastService com.quarotor.kgab.ACTION_PLAYER_STOP", "PodcastService com.quarotor.kgab.ACTION_PLAYER_PLAY"),
                started());
        // No car mode has been on yet, so none of the plays above logged radio_play.
        assertNull("analytics are for the car only", event("radio_play"));

        app().getSystemService(UiModeManager.class).enableCarMode(0);
        session.onPlay();
        // Empties the started list so that the next test call starts from a clean list.
        started();
        assertTrue(event("radio_play").contains("source=android auto;") && event("radio_play").contains("is_auto=true;"));
    }

    @Test
    public void jumpsGoToThePodcastPlayer() throws Exception {
        // Both jump actions go to PodcastService even though this test sets up no player.
        session(service).onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        session(service).onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);

        assertEquals(List.of("PodcastService com.quarotor.kgab.ACTION_PLAYER_BACKWARD", "PodcastService com.quarotor.kgab.ACTION_PLAYER_FORWARD"),
                started());
    }

    @Test
    public void mediaButtonsActOnKeyDown() throws Exception {
        MediaSessionCompat.Callback session = session(service);
        // Key down on play/pause, with nothing playing, starts the stream and logs radio_play with
        // source=lock screen, even without car mode.
        assertTrue(press(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(List.of("StreamService com.quarotor.kgab.ACTION_PLAYER_PLAY"), started());
        assertTrue(event("radio_play").contains("source=lock screen;"));

        application.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        application.setPlaying(true);
        assertTrue(press(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // A key-up event isn't handled and returns false, so only the key-down STOP and the
        // play/pause STOP are sent.
        assertFalse(press(session, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
        assertTrue(press(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // The playing flag is still true, because started() doesn't change it. Even so,
        // KEYCODE_MEDIA_PLAY sends PLAY.
        assertTrue(press(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(List.of("StreamService com.quarotor.kgab.ACTION_PLAYER_STOP", "StreamService com.quarotor.kgab.ACTION_PLAYER_STOP",
                "StreamService com.quarotor.kgab.ACTION_PLAYER_PLAY"), started());

        // NEXT isn't handled, so it returns false and starts nothing.
        assertFalse(press(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(List.of(), started());

        application.setPlaying(false);
        application.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        application.setPodcastPlaying(true);
        // With a podcast current and playing, play/pause sends STOP to PodcastService.
        assertTrue(press(session, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("play/pause pauses a podcast", List.of("PodcastService com.quarotor.kgab.ACTION_PLAYER_STOP"), started());
    }
}
