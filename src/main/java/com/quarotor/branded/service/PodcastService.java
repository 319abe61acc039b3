/*
 * Runs one MediaPlayer for the podcast selected in BrandedApplication. Each start command re-reads
 * the selection and the shared podcast-playing flag, lets play, pause or seek change it, then
 * stores the flag back and passes title and state to showPlayerState. play resumes a player that
 * already holds the same URL and otherwise prepares a new one asynchronously. mPrepared gates
 * every call that needs a prepared player.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;

/**
 * Plays the selected podcast: ACTION_PLAYER_PLAY plays or resumes it, ACTION_PLAYER_PLAY_REMOTE
 * plays a newly selected one from its start, ACTION_PLAYER_STOP pauses, and
 * ACTION_PLAYER_BACKWARD / ACTION_PLAYER_FORWARD jump 30 seconds.
 */
public class PodcastService extends AndroidAutoService {

    /**
     * Passed to showPlayerState; StreamService uses 1.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int JUMP_MS = 30000;

    private MediaPlayer mPlayer;
    private String mPlayerUrl;
    /**
     * True only after the current player's prepare has finished; releasePlayer resets it.
     */
    private boolean mPrepared;

    public static String getPodcastFormattedTitle(String show, String title) {
        // For example, show "News" and title "Monday" give "News: Monday"; a null or empty show
        // gives the title alone.
        return show != null && !show.isEmpty() ? show + ": " + title : title;
    }

    public static void generateAndroidAutoPlaylistItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                        RealmResults<PodcastPlaylist> playlists,
                                                        List<MediaBrowserCompat.MediaItem> items, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(playlist.getId())
                    .setTitle(playlist.getTitle())
                    .setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts))
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(items);
    }

    public static void generateAndroidAutoPodcastItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId,
                                                       List<MediaBrowserCompat.MediaItem> items, Context context) {
        // Only podcasts whose playlistId equals parentId are listed, each playable with its
        // podcastId as media id.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(podcast.getPodcastId())
                    .setTitle(getPodcastFormattedTitle(podcast.getShow(), podcast.getTitle()))
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(items);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action that matches no branch, so the stored flag is only
        // reported again.
        String action = intent != null ? intent.getAction() : "";
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        boolean playing = BrandedApplication.getContext().isPodcastPlaying();
        // Without a selected podcast, every action is ignored and the state is forced to not
        // playing.
        if (podcast == null) {
            playing = false;
        } else if ("com.quarotor.kgab.ACTION_PLAYER_PLAY".equals(action)) {
            playing = play(podcast.getPodcastURL(), false);
        } else if ("com.quarotor.kgab.ACTION_PLAYER_PLAY_REMOTE".equals(action)) {
            playing = play(podcast.getPodcastURL(), true);
        } else if ("com.quarotor.kgab.ACTION_PLAYER_STOP".equals(action)) {
            // Before prepare finishes there is nothing to pause; storing false below is enough,
            // because the prepared listener then declines to start.
            if (mPrepared && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            playing = false;
        } else if (mPrepared && "com.quarotor.kgab.ACTION_PLAYER_BACKWARD".equals(action)) {
            // Clamped at the start: at 12000 ms, back gives max(0, -18000) = 0.
            mPlayer.seekTo(Math.max(0, mPlayer.getCurrentPosition() - JUMP_MS));
        } else if (mPrepared && "com.quarotor.kgab.ACTION_PLAYER_FORWARD".equals(action)) {
            // Clamped at the end: at 85000 ms of a 100000 ms podcast, forward gives 100000. Before
            // prepare, both seeks fall through and change nothing.
            mPlayer.seekTo(Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition() + JUMP_MS));
        }
        // Stored after play returns, which is before the asynchronous prepare completes, so the
        // prepared listener sees this value.
        BrandedApplication.getContext().setPodcastPlaying(playing);
        String title = podcast != null ? getPodcastFormattedTitle(podcast.getShow(), podcast.getTitle()) : null;
        showPlayerState(NOTIFICATION_ID, title, playing, NotificationPodcastPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    /**
     * Resumes the podcast that is loaded, or loads and plays url from its start when fromStart is
     * set or another podcast is loaded. Returns whether it plays.
     */
    private boolean play(String url, boolean fromStart) {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        // Same URL and no forced restart means resume. While the player is still preparing,
        // nothing is started here; the prepared listener starts it once onStartCommand has stored
        // true.
        if (!fromStart && mPlayer != null && url.equals(mPlayerUrl)) {
            if (mPrepared) {
                mPlayer.start();
            }
            return true;
        }
        // Every other case discards the old player, so at most one MediaPlayer is held.
        releasePlayer();
        mPlayer = new MediaPlayer();
        mPlayerUrl = url;
        try {
            mPlayer.setDataSource(url);
        } catch (IOException e) {
            Log.e("PodcastService", "Can't play " + url, e);
            // Releasing also clears mPlayerUrl, so the next play of this URL loads afresh instead
            // of resuming a player that failed.
            releasePlayer();
            return false;
        }
        mPlayer.setOnPreparedListener(player -> {
            mPrepared = true;
            // A pause that came while the podcast was loading keeps it paused.
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                player.start();
            }
        });
        mPlayer.prepareAsync();
        return true;
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPlayerUrl = null;
        mPrepared = false;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
