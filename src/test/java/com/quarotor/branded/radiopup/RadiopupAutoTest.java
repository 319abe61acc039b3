/*
 * Checks the browse tree and the playback that AndroidAutoService gives in the Radiopup flavour,
 * where every list is built from stored Station and FavoriteStation rows. children(service, id)
 * returns "mediaId title" strings, and here the entries ending in "/" are the ones that open
 * further lists. The root opens markets, genres and favourites, and a station's media id is its
 * stream URL. Playing that id starts StreamService, which the test then runs itself to check the
 * media player.
 */
package com.quarotor.branded.radiopup;

import static com.quarotor.branded.TestSupport.children;
import static com.quarotor.branded.TestSupport.session;
import static com.quarotor.branded.TestSupport.started;
import static com.quarotor.branded.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.FavoriteStation;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;
import com.quarotor.branded.service.StreamService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Radiopup flavour's Android Auto tree; runs with mvn -Pradiopup test. */
@RunWith(RobolectricTestRunner.class)
public class RadiopupAutoTest {

    private AndroidAutoService service;

    @Before
    public void setUp() {
        // Fails at once if the tests run under another flavour.
        assertTrue(Utility.isRadiopup());
        // Three stations in two markets. Rock is the genre of both ROCK and HITS, which sit in
        // different markets.
        station("KOOL", "Denver", "Oldies", "kool");
        station("ROCK", "Denver", "Rock", "rock");
        station("HITS", "Austin", "Rock", "hits");
        service = Robolectric.buildService(AndroidAutoService.class).create().get();
    }

    @After
    public void tearDown() {
        ImageLoader.getInstance().destroy();
    }

    private static void station(String name, String market, String genre, String mountId) {
        store(Station.class, s -> {
            s.setStationName(name);
            s.setMarket(market);
            s.setGenre(genre);
            s.setMountId(mountId);
            s.setStreamUrl("https://stream.test/" + mountId);
        });
    }

    @Test
    public void browsesMarketsGenresAndFavourites() {
        assertEquals(List.of("marketsMediaId Browse A-Z/", "genresMediaId Genres/", "favoritesMediaId Favorites/"),
                children(service, "rootMediaId"));
        // Markets come out alphabetically, so Austin comes first even though a Denver station was
        // stored first.
        assertEquals(List.of("Austin Austin/", "Denver Denver/"), children(service, "marketsMediaId"));
        assertEquals(List.of("Oldies Oldies/", "Rock Rock/"), children(service, "genresMediaId"));
        // Inside a market or genre, stations keep the order they were stored in, and a genre draws
        // on every market.
        assertEquals(List.of("https://stream.test/kool KOOL", "https://stream.test/rock ROCK"), children(service, "Denver"));
        assertEquals(List.of("https://stream.test/rock ROCK", "https://stream.test/hits HITS"), children(service, "Rock"));

        store(FavoriteStation.class, f -> f.setMountId("hits"));
        store(FavoriteStation.class, f -> f.setMountId("kool"));
        // Favourites follow the order the favourites were stored in (hits, then kool), not station
        // order.
        assertEquals(List.of("https://stream.test/hits HITS", "https://stream.test/kool KOOL"), children(service, "favoritesMediaId"));
    }

    @Test
    public void playingAStationPlaysItsStream() throws Exception {
        String url = "https://stream.test/rock";
        // Registers the stream with ShadowMediaPlayer, with a 60000 ms duration and no preparation
        // delay, so that preparing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Keeps the shadow of the player that StreamService creates, so the data source and state
        // can be checked.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);

        session(service).onPlayFromMediaId(url, null);
        // started() returns the services started since it was last called, each as the class name
        // followed by the intent action.
        assertEquals(List.of("StreamService com.quarotor.kgab.ACTION_PLAYER_PLAY"), started());

        // Robolectric doesn't run a started service by itself, so StreamService is built here with
        // the same action and sent one start command.
        Robolectric.buildService(StreamService.class, new Intent("com.quarotor.kgab.ACTION_PLAYER_PLAY")).create().startCommand(0, 1);
        // Idling lets the player finish preparing and start before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(url), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertTrue(BrandedApplication.getContext().isPlaying());
    }
}
