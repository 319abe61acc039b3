/*
 * Holds the app's process-wide state: onCreate publishes the instance through the static
 * getContext, starts Realm and the image loader, and registers three notification channels. Player
 * services and helpers then read and write the plain flags here and the selected podcast URL.
 * Those flags are live playing, podcast playing, current player and chat screen.
 * getSelectedPodcast resolves the URL against stored Podcast rows, so it depends on Realm having
 * been started in onCreate.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The app's process-wide state: the player and chat flags, the selected podcast and the media
 * session that every player service shares.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Set at the start of onCreate, so getContext returns null before the application object is
     * created; ConsentHelper, StationManager and the services reach the app statically through it.
     */
    private static BrandedApplication mContext;

    private boolean onChatScreen;
    private boolean playing;
    private boolean podcastPlaying;
    /**
     * Null until a service first plays: StreamService sets LISTENLIVE and PodcastService sets
     * PODCASTS.
     */
    private PlayerType currentPlayer;
    /**
     * Matched against Podcast.podcastURL; null means no selection.
     */
    private String selectedPodcastURL;
    private MediaSessionCompat mSession;

    public static BrandedApplication getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // Must run before any Realm.getDefaultInstance, such as the one in getSelectedPodcast or
        // in StationManager.
        Realm.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.general_notification_channel_id),
                getString(R.string.general_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));

        NotificationChannel soundChannel = new NotificationChannel(getString(R.string.general_sound_notification_channel_id),
                getString(R.string.general_sound_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        // The sound is addressed as an android.resource URI built from the package name and the
        // raw resource id.
        soundChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.push_sound),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        notificationManager.createNotificationChannel(soundChannel);

        // The only channel with high importance; the other two use the default.
        notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.time_sensitive_notification_channel_id),
                getString(R.string.time_sensitive_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /**
     * The stored podcast whose URL was selected last, or null when none is selected or stored.
     */
    public Podcast getSelectedPodcast() {
        if (selectedPodcastURL == null) {
            return null;
        }
        // Opens the default Realm, which needs the Realm.init call in onCreate to have run first.
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }
}
