/*
 * Exposes a media browse tree to connected media browsers and turns media-session commands into
 * start intents for StreamService and PodcastService. onCreate either builds the single
 * MediaSessionCompat stored on BrandedApplication or reuses it, so the session and its callback
 * are state shared across service instances. Utility.isRadiopup() chooses the tree: a station
 * catalogue built by StationManager, or a live stream plus podcast playlists built by
 * PodcastService. Playback requests go through playAndroidAuto, resumeAndroidAuto and
 * stopAndroidAuto, which read the current player and the playing flags from BrandedApplication.
 * showPlayerState and toggleMediaPlaybackState need the session from onCreate, and they publish
 * the notification and the session's playback state.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Public media id of the favourites branch. In the station tree it is handed to StationManager
     * as the parent id, like any station list.
     */
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";

    /**
     * Media ids are the only link between onLoadChildren, which gives them to browsers, and
     * onPlayFromMediaId, which receives back the id of the item a browser played.
     */
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String ROOT_MEDIA_ID = "rootMediaId";

    /**
     * Custom action names matched in onCustomAction. Both are forwarded to PodcastService
     * whichever player is current.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * Set by setupMediaSession in onCreate, and possibly the same object an earlier instance
     * created. Every method that touches it assumes onCreate has already run.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    private MediaSessionCompat.Token mSessionToken;

    /**
     * The analytics events in these callbacks are sent only when Utility.isCarUiMode is true. The
     * playback intent is sent in every mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            // Resumes whichever player BrandedApplication marks as current, rather than a specific
            // item.
            AndroidAutoService.this.resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics analytics = Analytics.getInstance(AndroidAutoService.this);
                analytics.trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            AndroidAutoService.this.stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics analytics = Analytics.getInstance(AndroidAutoService.this);
                analytics.trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            // Stop is handled exactly like pause and is tracked under the same "pause" event name.
            AndroidAutoService.this.stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics analytics = Analytics.getInstance(AndroidAutoService.this);
                analytics.trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            // The media id is the one onLoadChildren gave the chosen playable item.
            // playAndroidAuto decides whether it names a stream, the live stream or a stored
            // podcast.
            AndroidAutoService.this.playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics analytics = Analytics.getInstance(AndroidAutoService.this);
                analytics.trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The search query and extras are not read, so a voice search just resumes the current
            // player.
            AndroidAutoService.this.resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics analytics = Analytics.getInstance(AndroidAutoService.this);
                analytics.trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Any action other than the two jump names is ignored.
            if (action.equals(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.kgab.ACTION_PLAYER_BACKWARD");
                try {
                    // If the service cannot be started, the exception is printed and the command
                    // is dropped. The same pattern recurs for every start below.
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.kgab.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Handles media keys itself instead of calling super, so only the keys listed below act
        // and everything else returns false.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            // Without a session there is nothing to route the key to, so it is left unhandled.
            if (mSession == null) {
                return false;
            }

            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (event == null) {
                    return false;
                }

                // Only key-down events act, so a press and release toggles once. The matching
                // key-up falls through to false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch(event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                            // A single play/pause key pauses whichever player is playing, and
                            // resumes otherwise.
                            if (BrandedApplication.getContext().isPlaying() || BrandedApplication.getContext().isPodcastPlaying()) {
                                AndroidAutoService.this.stopAndroidAuto();
                                Analytics analytics = Analytics.getInstance(AndroidAutoService.this);
                                analytics.trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            } else {
                                AndroidAutoService.this.resumeAndroidAuto();
                                Analytics analytics = Analytics.getInstance(AndroidAutoService.this);
                                analytics.trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }
                            return true;
                        }
                        // Unlike play/pause, the explicit play, pause and stop keys send no
                        // analytics event.
                        case KeyEvent.KEYCODE_MEDIA_PLAY: {
                            AndroidAutoService.this.resumeAndroidAuto();
                            return true;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                            AndroidAutoService.this.stopAndroidAuto();
                            return true;
                        }
                        case KeyEvent.KEYCODE_MEDIA_STOP: {
                            AndroidAutoService.this.stopAndroidAuto();
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * Inner, non-static receiver for media-button broadcasts. It consumes the key event without
     * acting on it.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        private KeyEvent event;

        public MediaButtonIntentReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts other than ACTION_MEDIA_BUTTON pass through untouched and are not
            // aborted.
            if(!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;

            // The event is kept in a field, so it holds the last key this receiver saw.
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null){
                return;
            }

            try {
                System.out.println(event.getAction());
            } catch (Exception e){
            }

            // For an ordered broadcast this keeps lower-priority receivers from getting the key.
            // It is reached only when a key event was present.
            abortBroadcast();
        }
    }

    public AndroidAutoService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The session must exist before any browser connects, because setupMediaSession also
        // publishes its token.
        setupMediaSession();
    }

    /**
     * Creates the session once through BrandedApplication or adopts the stored one, then points it
     * at this service's callback.
     */
    private void setupMediaSession() {

        // Media button receiver and broadcast PendingIntent (built but not registered).
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        Intent mbrIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        PendingIntent mbrPendingIntent = PendingIntent.getBroadcast(
                AndroidAutoService.this, 0, mbrIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        // The stored session outlives the service, so a later instance reuses it instead of
        // creating a second session with the same tag.
        if (BrandedApplication.getContext().getmSession() == null) {
            // Create a MediaSessionCompat.
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // The controller is bound only after mSession is settled, so it never refers to a
        // discarded session.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // Let the session handle media buttons and transport controls
        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Activating the session lets the system deliver media buttons and transport controls to
        // it.
        mSession.setActive(true);

        // Publish the session token to connecting media browsers
        mSessionToken = mSession.getSessionToken();

        // The library accepts a session token only once per service instance. onCreate runs once,
        // so this call is made once.
        setSessionToken(mSessionToken);

        // Set callback, in this class, to receive actions from the Session
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Every client gets the same root with no extras, so browsing always starts at ROOT_MEDIA_ID
     * in onLoadChildren.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid,
                                  Bundle rootHints) {
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    /**
     * Answers through result every time, either here or inside the StationManager or
     * PodcastService helpers that receive result and the list to fill.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // One Realm instance is opened per call; the root, A-Z and genre branches close it
        // themselves, and the others hand it on with the result.
        Realm realm = Realm.getDefaultInstance();

        // Station tree: the root lists three browsable folders, and every deeper id goes to a
        // StationManager helper.
        if (Utility.isRadiopup()) {
            // Example: parentId rootMediaId yields Browse A-Z, Genres and Favorites. All three are
            // browsable, share one icon and are sent at once.
            if (parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder marketsDescription = new MediaDescriptionCompat.Builder();
                marketsDescription.setMediaId(MARKETS_MEDIA_ID);
                marketsDescription.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                marketsDescription.setTitle("Browse A-Z");
                mediaItems.add(new MediaBrowserCompat.MediaItem(marketsDescription.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder genresDescription = new MediaDescriptionCompat.Builder();
                genresDescription.setMediaId(GENRES_MEDIA_ID);
                genresDescription.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                genresDescription.setTitle("Genres");
                mediaItems.add(new MediaBrowserCompat.MediaItem(genresDescription.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder favoritesDescription = new MediaDescriptionCompat.Builder();
                favoritesDescription.setMediaId(FAVORITES_MEDIA_ID);
                favoritesDescription.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                favoritesDescription.setTitle("Favorites");
                mediaItems.add(new MediaBrowserCompat.MediaItem(favoritesDescription.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                // Closed before sendResult because these items hold no Realm objects.
                realm.close();
                result.sendResult(mediaItems);
            } else if (parentId.equals(MARKETS_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            } else if (parentId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            } else if (parentId.equals(FAVORITES_MEDIA_ID)) {
                // Favourites and station lists share one helper. It receives the open Realm and
                // the parent id, which selects the list.
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItems, this);
            } else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItems, this);
            }
        } else {

            // Queried for every parent id in this tree because both the root and the podcasts
            // branch depend on it. Results are sorted by title, ascending.
            RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

            if (parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder listenLiveDescription = new MediaDescriptionCompat.Builder();
                listenLiveDescription.setMediaId(LISTEN_LIVE_MEDIA_ID);
                listenLiveDescription.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                listenLiveDescription.setTitle("Listen Live");
                // Listen Live is playable, not browsable, so choosing it calls onPlayFromMediaId
                // with LISTEN_LIVE_MEDIA_ID.
                mediaItems.add(new MediaBrowserCompat.MediaItem(listenLiveDescription.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                // The Podcasts folder appears only when at least one playlist is stored. With
                // none, the root shows Listen Live alone.
                if (playlists.size() > 0) {
                    MediaDescriptionCompat.Builder podcastsDescription = new MediaDescriptionCompat.Builder();
                    podcastsDescription.setMediaId(PODCASTS_MEDIA_ID);
                    podcastsDescription.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    podcastsDescription.setTitle("Podcasts");
                    mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsDescription.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }
                realm.close();
                result.sendResult(mediaItems);

            } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
                // The helper receives the open Realm together with the sorted playlists it reads
                // while building items.
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
            } else {
                // Every other parent id goes to the podcast item helper with the open Realm.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
            }
        }
    }

    /**
     * Maps a played media id to a player. In the station tree every id is a stream; otherwise the
     * id is either the live stream or a stored podcast.
     */
    private void playAndroidAuto(String mediaId) {
        if (Utility.isRadiopup()) {
            // The media id itself is saved as the stream to play before StreamService gets its
            // play command.
            StationManager.saveStreamUrl(mediaId);
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.kgab.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.kgab.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Looks the podcast up by podcastId. An id with no stored podcast starts nothing.
            Realm realm = Realm.getDefaultInstance();
            Podcast tmpPodcast = realm.where(Podcast.class).equalTo("podcastId",mediaId).findFirst();
            if (tmpPodcast != null) {
                // The URL is copied out while the Realm object is still readable, before
                // realm.close below.
                BrandedApplication.getContext().setSelectedPodcastURL(tmpPodcast.getPodcastURL());
                // Play is sent only if the application reports a selected podcast after the URL is
                // set. Otherwise nothing starts.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent intent = new Intent(this, PodcastService.class);
                    intent.setAction("com.quarotor.kgab.ACTION_PLAYER_PLAY_REMOTE");
                    try {
                        ContextCompat.startForegroundService(this, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Closed on every podcast path, whether or not a podcast was found.
            realm.close();
        }
    }

    /**
     * Sends play to PodcastService when the current player is PODCASTS, and to StreamService for
     * every other player type.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent podcastIntent = new Intent(this, PodcastService.class);
            podcastIntent.setAction("com.quarotor.kgab.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, podcastIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent streamIntent = new Intent(this, StreamService.class);
            streamIntent.setAction("com.quarotor.kgab.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, streamIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends stop only to a player that is both current and playing: PODCASTS with a podcast
     * playing, or LISTENLIVE with the stream playing. Example: if PODCASTS is current but nothing
     * is playing, neither test matches and nothing is sent.
     */
    private void stopAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
                Intent podcastIntent = new Intent(this, PodcastService.class);
                podcastIntent.setAction("com.quarotor.kgab.ACTION_PLAYER_STOP");
                try {
                    ContextCompat.startForegroundService(this, podcastIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE  && BrandedApplication.getContext().isPlaying()) {
            Intent streamIntent = new Intent(this, StreamService.class);
            streamIntent.setAction("com.quarotor.kgab.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, streamIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes a minimal state. Playing allows only pause; anything else is STOPPED and allows
     * only play. Position 0 and speed 1.0 are fixed.
     */
    protected void toggleMediaPlaybackState(boolean playing) {

        PlaybackStateCompat state;

        if (playing) {
            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();
        } else {
            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();
        }

        // Needs mSession from onCreate.
        mSession.setPlaybackState(state);
    }

    /**
     * Keeps a player in the foreground with its notification, whose action is the play or stop
     * broadcast to the player's own lock-screen receiver, and shows the state on the session. A
     * stopped player leaves the foreground and keeps its notification.
     */
    protected void showPlayerState(int notificationId, String text, boolean playing, Class<? extends BroadcastReceiver> receiver) {
        // The receiver class decides which player gets the broadcast. The action is the opposite
        // of the current state, so a playing player offers stop.
        Intent actionIntent = new Intent(this, receiver);
        actionIntent.setAction(playing ? "com.quarotor.kgab.BROADCAST_PLAYER_STOP" : "com.quarotor.kgab.BROADCAST_PLAYER_PLAY");
        // notificationId doubles as the request code, so each player's PendingIntent is separate.
        // FLAG_UPDATE_CURRENT swaps the action in place when the state flips.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, notificationId, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Example: playing true gives a pause icon labelled Stop. Index 0 is that single action,
        // which the compact media view shows.
        Notification notification = new NotificationCompat.Builder(this, getString(R.string.general_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSilent(true)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Stop" : "Play", actionPendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mSession.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();

        // Runs in both states and posts or updates the notification under notificationId. A
        // stopped player then leaves the foreground at once.
        startForeground(notificationId, notification);
        if (!playing) {
            // DETACH leaves the notification posted but no longer tied to the service, so it can
            // be dismissed and stays after the service ends.
            stopForeground(STOP_FOREGROUND_DETACH);
        }
        // Updated in both cases, so controllers and the MediaStyle notification linked through the
        // session token show the same playing flag.
        toggleMediaPlaybackState(playing);
    }

}
