/*
 * Builds Android Auto browse lists from the stations stored in Realm and keeps the live stream URL
 * in the app's preferences. The market and genre lists share one grouping method that takes the
 * Station getter to group by. Station lists resolve a parent id to favourites, a market or a
 * genre. Each builder appends to the caller's items list, closes its realm and then sends the list
 * to the result, so a caller must not reuse a realm it passed in. saveStreamUrl writes the URL
 * that getStreamUrl, and through it StreamService, reads back.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.FavoriteStation;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Radiopup's stations: the Android Auto lists built from the stored stations, and the stream URL
 * that StreamService plays next.
 */
public class StationManager {

    /**
     * Preference key in the shared "com.quarotor.branded" file, written by saveStreamUrl and read
     * by getStreamUrl.
     */
    private static final String STREAM_URL_KEY = "StreamUrl";

    public static void generateAndroidAutoMarketItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                      List<MediaBrowserCompat.MediaItem> items) {
        generateAndroidAutoGroupItems(result, items, Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                     List<MediaBrowserCompat.MediaItem> items) {
        generateAndroidAutoGroupItems(result, items, Station::getGenre);
    }

    /**
     * One browsable item for each distinct value of the stored stations, in alphabetical order; the
     * value is the item's media id.
     */
    private static void generateAndroidAutoGroupItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                      List<MediaBrowserCompat.MediaItem> items, Function<Station, String> group) {
        Realm realm = Realm.getDefaultInstance();
        // A TreeSet both drops duplicates and sorts in String order, so stations with markets "B",
        // "A", "B" give the items A then B.
        TreeSet<String> names = new TreeSet<>();
        for (Station station : realm.where(Station.class).findAll()) {
            String name = group.apply(station);
            // Stations with no value for the group are left out rather than listed under null.
            if (name != null) {
                names.add(name);
            }
        }
        for (String name : names) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(name).setTitle(name).build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(items);
    }

    /**
     * The favourite stations for AndroidAutoService.FAVORITES_MEDIA_ID, else the stations of the
     * market or genre named by parentId, as playable items whose media id is the stream URL.
     */
    public static void generateAndroidAutoStationItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                       Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> items, Context context) {
        // Collected into one list so that both branches, a favourites loop and a query result,
        // feed the same item loop.
        List<Station> stations = new ArrayList<>();
        if (AndroidAutoService.FAVORITES_MEDIA_ID.equals(parentId)) {
            for (FavoriteStation favorite : realm.where(FavoriteStation.class).findAll()) {
                // Favourites whose mountId matches no stored station are dropped; the order
                // follows the favourites query.
                Station station = realm.where(Station.class).equalTo("mountId", favorite.getMountId()).findFirst();
                if (station != null) {
                    stations.add(station);
                }
            }
        } else {
            RealmResults<Station> inMarket = realm.where(Station.class).equalTo("market", parentId).findAll();
            // Market wins over genre: a parentId that matches any market returns only those
            // stations, and genre is tried only when no market matches; matching neither sends an
            // empty list.
            stations.addAll(inMarket.size() > 0 ? inMarket : realm.where(Station.class).equalTo("genre", parentId).findAll());
        }
        for (Station station : stations) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(station.getStreamUrl())
                    .setTitle(station.getStationName())
                    .setSubtitle(station.getStationTagline())
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        // This realm came from the caller and is closed here.
        realm.close();
        result.sendResult(items);
    }

    public static void saveStreamUrl(String url) {
        // apply() writes to disk asynchronously, but a later getStreamUrl in the same process
        // already sees the new value.
        BrandedApplication.getContext().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE)
                .edit().putString(STREAM_URL_KEY, url).apply();
    }

    /**
     * The stream URL saved last, else the station's own R.string.stream_url.
     */
    public static String getStreamUrl(Context context) {
        return context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE)
                .getString(STREAM_URL_KEY, context.getString(R.string.stream_url));
    }
}
