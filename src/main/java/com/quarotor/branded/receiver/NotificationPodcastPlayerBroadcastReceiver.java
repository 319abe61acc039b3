/*
 * Relays play and stop actions from the lock-screen podcast notification to PodcastService, but
 * only while BrandedApplication holds a selected podcast. For each recognised action it sends the
 * matching service action through ContextCompat.startForegroundService. It then logs two Firebase
 * events: a podcast play or pause event and a player event tagged "lock screen". Unrecognised
 * actions are ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.kgab.BROADCAST_PLAYER_STOP")) {
            // Without a selected podcast the stop request is dropped entirely: the service is not
            // contacted and no analytics are logged.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                // Stop the service
                Intent stopIntent = new Intent(context, PodcastService.class);
                stopIntent.setAction("com.quarotor.kgab.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, stopIntent);
                // Both analytics calls read the selected podcast again from BrandedApplication
                // after the service is started.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.kgab.BROADCAST_PLAYER_PLAY")) {
            // Same guard as for stop, so play is relayed only when there is a selected podcast.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                // Start the service
                Intent playIntent = new Intent(context, PodcastService.class);
                playIntent.setAction("com.quarotor.kgab.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playIntent);
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
