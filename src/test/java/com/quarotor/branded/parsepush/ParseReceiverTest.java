/*
 * Sends push broadcasts carrying JSON in the "com.parse.Data" extra to ParseReceiver, then reads
 * the posted notifications through Robolectric's ShadowNotificationManager. A push with an alert
 * posts two notifications in one group, and the group summary is found under NOTIFICATION_ID. The
 * tests check how sound and interruption-level choose a channel, and that a media-url image is
 * added when it loads but not needed when it fails. They also check that a chat push becomes an
 * in-app broadcast while the chat screen is open. The last tests follow a tap through
 * NotificationActivity to MainActivity, with the analytics it logs, and check that an OPEN push
 * without data starts nothing.
 */
package com.quarotor.branded.parsepush;

import static com.quarotor.branded.TestSupport.app;
import static com.quarotor.branded.TestSupport.event;
import static com.quarotor.branded.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        ImageLoader.getInstance().destroy();
    }

    /**
     * setPackage makes the broadcast explicit to the app. Idling the main looper runs the receiver
     * before the caller makes its assertions.
     */
    private static void push(String action, String json) {
        Intent intent = new Intent(action).setPackage(app().getPackageName());
        if (json != null) {
            intent.putExtra("com.parse.Data", json);
        }
        app().sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /**
     * This is the notification that the text-push test checks for FLAG_GROUP_SUMMARY.
     */
    private static Notification summary() {
        return notifications().getNotification(ParseReceiver.NOTIFICATION_ID);
    }

    @Test
    public void textPushBecomesAGroupWithTheAppNameAsTitle() {
        // Without a "title" key, both notifications use the app name "Branded" as their title, and
        // both share the general channel and the group key.
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"Storm warning\",\"url\":\"https://site/storm\"}");

        assertEquals(2, notifications().size());
        for (Notification notification : notifications().getAllNotifications()) {
            assertEquals(app().getString(R.string.general_notification_channel_id), notification.getChannelId());
            assertEquals("Branded", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Storm warning", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, notification.getGroup());
        }
        assertTrue((summary().flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @Test
    public void soundAndInterruptionChooseTheChannel() {
        Context context = app();
        // A sound named "push-sound.wav" selects the sound channel, and that channel plays the raw
        // resource push_sound.
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"a\",\"title\":\"News\",\"sound\":\"push-sound.wav\"}");
        assertEquals("News", summary().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.general_sound_notification_channel_id), summary().getChannelId());
        assertEquals(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound),
                context.getSystemService(NotificationManager.class).getNotificationChannel(summary().getChannelId()).getSound());

        // A "default" sound with interruption-level time-sensitive selects the time-sensitive
        // channel, with high priority and high channel importance.
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"b\",\"sound\":\"default\",\"interruption-level\":\"time-sensitive\"}");
        assertEquals(context.getString(R.string.time_sensitive_notification_channel_id), summary().getChannelId());
        assertEquals(NotificationCompat.PRIORITY_HIGH, summary().priority);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                context.getSystemService(NotificationManager.class).getNotificationChannel(summary().getChannelId()).getImportance());
    }

    @Test
    public void mediaUrlShowsThePicture() throws Exception {
        // Writes an 8×8 red PNG for the receiver to load from a file URI.
        File png = folder.newFile("picture.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"Look\",\"media-url\":\"" + Uri.fromFile(png) + "\"}");

        // The picture loads in the background, so the test waits for both notifications before it
        // checks the large icon and the BigPictureStyle template.
        assertTrue(idleUntil(() -> notifications().size() == 2));
        assertNotNull(summary().getLargeIcon());
        assertEquals(Notification.BigPictureStyle.class.getName(), summary().extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void mediaUrlThatFailsToLoadStillPostsTheText() {
        // This file doesn't exist. The notification is still posted with its text, but without a
        // large icon.
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"Look\",\"media-url\":\"" + Uri.fromFile(new File(folder.getRoot(), "none.png")) + "\"}");

        assertTrue(idleUntil(() -> notifications().size() == 2));
        assertNull(summary().getLargeIcon());
        assertEquals("Look", summary().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushWithoutAlertPostsNothing() {
        push("com.parse.push.intent.RECEIVE", "{\"title\":\"Silent\"}");

        // No "alert" key means nothing is posted, even though a title is given.
        assertEquals(0, notifications().size());
    }

    @Test
    public void chatPushOnTheChatScreenIsBroadcastInApp() {
        // While the chat screen is open, a chat URL posts no notification and sends
        // ACTION_RESP_MESSAGE inside the app instead.
        BrandedApplication.getContext().setOnChatScreen(true);

        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"Hi\",\"url\":\"app://chat/Show%20Name\"}");

        assertEquals(0, notifications().size());
        Intent message = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (ParseReceiver.ACTION_RESP_MESSAGE.equals(sent.getAction())) {
                message = sent;
            }
        }
        assertEquals(app().getPackageName(), message.getPackage());
        // The show name is taken from the URL path with percent-decoding, so Show%20Name becomes
        // "Show Name".
        assertEquals("Show Name", message.getStringExtra("deepLinkShowName"));
    }

    @Test
    public void tappingANotificationOpensTheApp() throws Exception {
        String json = "{\"alert\":\"Join us\",\"url\":\"app://chat/Show\",\"pushStatusId\":\"p-9\"}";
        push("com.parse.push.intent.RECEIVE", json);

        // Firing the summary's content intent starts NotificationActivity.
        summary().contentIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());

        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class, tap).create();
        // NotificationActivity finishes itself in create. After the looper is idled, MainActivity
        // has been started with the same JSON. A tap logs push_notification_tap with alert_id
        // taken from pushStatusId, and a chat URL also logs live_chat.
        assertTrue(controller.get().isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(json, main.getStringExtra("com.parse.Data"));
        assertTrue(event("push_notification_tap").contains("alert_id=p-9;"));
        assertTrue(event("live_chat").contains("origin=message push;"));
    }

    @Test
    public void openWithoutDataStartsNothing() {
        // An OPEN broadcast without data starts no activity and logs nothing.
        push("com.parse.push.intent.OPEN", null);

        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(TestSupport.analyticsLog().iterator().hasNext());
    }
}
