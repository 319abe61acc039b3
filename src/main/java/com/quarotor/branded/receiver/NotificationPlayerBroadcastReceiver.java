/*
 * Relays play and stop actions from the lock-screen player notification to StreamService. Each
 * recognised broadcast action is mapped to the matching service action, the service is started
 * through ContextCompat.startForegroundService, and a Firebase streaming-player event with source
 * "lock screen" is logged; unrecognised actions are ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.kgab.BROADCAST_PLAYER_STOP")) {
            // Stop the service
            Intent stopIntent = new Intent(context, StreamService.class);
            stopIntent.setAction("com.quarotor.kgab.ACTION_PLAYER_STOP");
            // ContextCompat calls startForegroundService on API 26 and later and startService on
            // older versions.
            ContextCompat.startForegroundService(context, stopIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.kgab.BROADCAST_PLAYER_PLAY")) {
            // Start the service
            Intent playIntent = new Intent(context, StreamService.class);
            playIntent.setAction("com.quarotor.kgab.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, playIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
