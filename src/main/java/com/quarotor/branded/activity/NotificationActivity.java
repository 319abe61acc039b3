package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tapped push notification: hands the tap on to ParseReceiver.onPushOpen as Parse's
 * open broadcast, with the same extras, and finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent openIntent = new Intent("com.parse.push.intent.OPEN");
        // Confines the open broadcast to this app's own receivers.
        openIntent.setPackage(getPackageName());
        // A tap with no extras still sends the open broadcast.
        if (getIntent().getExtras() != null) {
            openIntent.putExtras(getIntent().getExtras());
        }
        sendBroadcast(openIntent);
        finish();
    }
}
