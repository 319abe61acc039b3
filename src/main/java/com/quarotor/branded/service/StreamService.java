/*
 * Plays the live stream from the URL that StationManager saved, holding one MediaPlayer at a time.
 * PLAY always rebuilds the player from the current saved URL, and every other command stops it.
 * Both paths update the shared playing flag and call showPlayerState with the URL as the title.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream: ACTION_PLAYER_PLAY starts the saved stream URL afresh, ACTION_PLAYER_STOP
 * stops it.
 */
public class StreamService extends AndroidAutoService {

    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer mPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Anything but the PLAY action, including a null intent, goes to stop.
        if ("com.quarotor.kgab.ACTION_PLAYER_PLAY".equals(action)) {
            play();
        } else {
            stop();
        }
        return START_NOT_STICKY;
    }

    private void play() {
        // Releasing first means a PLAY during playback restarts from the newly saved URL.
        releasePlayer();
        String url = StationManager.getStreamUrl(this);
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(url);
        } catch (IOException e) {
            Log.e("StreamService", "Can't play " + url, e);
            stop();
            return;
        }
        mPlayer.setOnPreparedListener(MediaPlayer::start);
        mPlayer.prepareAsync();
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        // Set before prepare finishes, so the flag reads true while the stream is still loading.
        BrandedApplication.getContext().setPlaying(true);
        showPlayerState(NOTIFICATION_ID, url, true, NotificationPlayerBroadcastReceiver.class);
    }

    private void stop() {
        releasePlayer();
        BrandedApplication.getContext().setPlaying(false);
        showPlayerState(NOTIFICATION_ID, StationManager.getStreamUrl(this), false, NotificationPlayerBroadcastReceiver.class);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
