/*
 * Turns incoming Parse push payloads into Android notifications or in-app chat broadcasts, and
 * handles taps on them. onPushReceive parses the JSON in the "com.parse.Data" extra: a chat link
 * that arrives while the chat screen is open becomes a package-scoped broadcast. Any other push
 * has its title, alert, sound and interruption level read, a media image optionally downloaded,
 * and everything handed to generateNotification. generateNotification picks a channel, sound and
 * style, then posts a fixed-id group summary plus a randomly numbered child notification, both
 * opening NotificationActivity with the original push extras. onPushOpen logs tap analytics to
 * Firebase and forwards the push extras to MainActivity.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

    /**
     * Fixed id for the group summary, so each newly posted summary replaces the previous one
     * instead of stacking; child notifications get random ids instead.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Shared by the summary and every child notification so the system bundles them together.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.kgab.NOTIFICATION_GROUP";
    /**
     * Action of the broadcast sent instead of a notification when a chat push arrives while the
     * chat screen is showing; onPushReceive limits it to this app's package.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // Without the Parse JSON payload there is nothing to log or forward, so the tap is ignored
        // and MainActivity is not opened.
        if (intent == null || intent.getExtras() == null || intent.getStringExtra("com.parse.Data") == null) {
            return;
        }

        try {
            JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));

            String url = json.optString("url");
            String alert = json.optString("alert");

            // get push ID if there, used for push-specific analytics
            String pushStatusId = json.optString("pushStatusId");

            if (url != null && alert != null) {
                // send push analytics to Firebase
                Bundle bundle = new Bundle();
                // Message and URL pass through Utility.truncate with a limit of 97 before becoming
                // event parameters.
                bundle.putString("message", Utility.truncate(alert, 97));
                bundle.putString("url", Utility.truncate(url, 97));
                bundle.putString("source", "push_notification");
                // optString yields an empty string for a missing key, so alert_id is only added
                // when the payload actually carried a push ID.
                if (pushStatusId != null && !pushStatusId.isEmpty()) {
                    bundle.putString("alert_id", pushStatusId);
                }
                FirebaseAnalytics.getInstance(context)
                        .logEvent("push_notification_tap", bundle);

                // if the url specifies chat, log the entry event in firebase
                if (url.startsWith("app://chat")) {
                    Bundle chatBundle = new Bundle();
                    chatBundle.putString("action", "entry");
                    chatBundle.putString("origin", "message push");

                    FirebaseAnalytics.getInstance(context)
                            .logEvent("live_chat", chatBundle);
                }
            }

            // Send push to Main Activity
            System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");

            Intent i = new Intent(context, MainActivity.class);

            // All original push extras, including the raw com.parse.Data JSON, are copied so
            // MainActivity can read the payload itself.
            if (intent.getExtras() != null) {
                i.putExtras(intent.getExtras());
            }
            // NEW_TASK is required when starting an activity from a non-activity context such as a
            // receiver; CLEAR_TOP reuses an existing MainActivity by finishing the activities
            // above it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);

        } catch (JSONException ex) {
            // A malformed payload is only logged; because parsing fails before startActivity,
            // MainActivity is not opened for it.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPushReceive(final Context context, final Intent intent) {
        System.out.println("PUSH RECEIVED");

        if (intent == null) {
            return;
        }

        System.out.println("PUSH RECEIVED 1: " + intent);

        if (intent.getExtras() == null) {
            return;
        }

        System.out.println("PUSH RECEIVED 2: " + intent.getExtras());

        // Pushes without the Parse JSON extra are dropped without posting anything.
        if (intent.getStringExtra("com.parse.Data") != null) {
            try {
                final JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));

                System.out.println("PUSH RECEIVED 3: " + json);

                // Read before routing: a chat push is delivered in-app only while the chat screen
                // is showing; otherwise it becomes a normal notification.
                final boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();

                String url = json.optString("url");

                if (url != null && url.startsWith("app://chat") && isOnChatScreen) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTION_RESP_MESSAGE);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Restricting the broadcast to this package keeps it from reaching other apps.
                    msgIntent.setPackage(context.getPackageName());

                    String[] params = url.split("app://");
                    String[] chatOptions = params[1].split("/");

                    if (chatOptions.length > 1 && !chatOptions[1].isEmpty()) {
                        try {
                            String name = URLDecoder.decode(chatOptions[1], "UTF-8");
                            msgIntent.putExtra("deepLinkShowName", name);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // On this path the broadcast is the only delivery; no system notification is
                    // posted.
                    context.sendBroadcast(msgIntent);
                } else {
                    final String title = json.has("title") ? json.getString("title") : null;
                    final String message = json.has("alert") ? json.getString("alert") : null;
                    final boolean hasSound = json.has("sound");
                    // Only a sound value of exactly "push-sound.wav" makes this false and selects
                    // the bundled sound; any other value keeps the device default, and a missing
                    // key leaves it true with hasSound false.
                    final boolean useDefaultSound = !hasSound || !json.getString("sound").equals("push-sound.wav"); // will be true by default
                    // True only when interruption-level is exactly "time-sensitive";
                    // generateNotification then uses the time-sensitive channel and high priority.
                    final boolean isTimeSensitive = json.has("interruption-level") && json.getString("interruption-level").equals("time-sensitive");


                    // The image download is asynchronous, so the notification is posted later from
                    // the listener callback, after this method has returned.
                    if (json.has("media-url")) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .cacheOnDisk(true)
                                .build();
                        String imageUrl = json.getString("media-url");
                        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
                        imageLoader.loadImage(imageUrl, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // If loading yields no bitmap, fails or is cancelled, a text-only
                                // notification is still posted; without an "alert" nothing is posted.
                                if (loadedImage != null && message != null) {
                                    generateNotification(context, intent, title, message, loadedImage, hasSound, useDefaultSound, isTimeSensitive);
                                } else if (message != null) {
                                    generateNotification(context, intent, title, message, null, hasSound, useDefaultSound, isTimeSensitive);
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                onLoadingComplete(imageUri, view, null);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                onLoadingComplete(imageUri, view, null);
                            }
                        });
                    } else if (message != null) {
                        // Without alert text no notification is posted, even if a title is
                        // present.
                        generateNotification(context, intent, title, message, null, hasSound, useDefaultSound, isTimeSensitive);
                    }
                }
            } catch (JSONException ex) {
                // Malformed JSON is logged and the push is dropped without a notification or
                // broadcast.
                ex.printStackTrace();
            }
        }


    }

    /**
     * customSound receives hasSound and useDeviceSound receives useDefaultSound from
     * onPushReceive, so the pair (true, false) means the push named "push-sound.wav".
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap image, boolean customSound, boolean useDeviceSound, boolean isTimeSensitive) {
        Random random = new Random();
        // The child id falls in 1000–9998 and the request code in 999–9997; a random request code
        // usually gives each push its own PendingIntent, whereas a repeated one would let
        // FLAG_UPDATE_CURRENT replace the extras of the earlier one.
        int notificationId = random.nextInt(8999) + 1000;
        int requestCode = random.nextInt(8999) + 999;

        Intent i = new Intent(context, NotificationActivity.class);
        if (intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setPackage keeps this explicit intent inside the app.
        i.setPackage(context.getPackageName());

        // FLAG_IMMUTABLE stops holders of the PendingIntent from altering its intent; the same
        // PendingIntent serves both the summary and the child.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Falls back to the app name when the push carried no title.
        String contentTitle = title == null ? context.getResources().getString(R.string.app_name) : title;

        // Default channel which can be changed to custom push sound (if configured) or turned into time-critical
        String channelID = context.getString(R.string.general_notification_channel_id);

        // Switch to custom sound notification channel
        if (customSound && !useDeviceSound && context.getResources().getBoolean(R.bool.custom_push_sound)) {
            // Needs the push to have named push-sound.wav and the custom_push_sound resource flag
            // to be true; otherwise the general channel stays selected.
            channelID = context.getString(R.string.general_sound_notification_channel_id);
        }

        // Switch to time critical notification channel overriding other sound requirements
        if (isTimeSensitive) {
            channelID = context.getString(R.string.time_sensitive_notification_channel_id);
        }

        // group summary notification
        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, channelID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(contentTitle)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // individual notification within the group
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(contentTitle)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);
        // Without an image, both notifications expand to the full message text; with one, the
        // bitmap serves as the collapsed large icon and the expanded big picture.
        if (image == null) {
            summaryBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        } else {
            summaryBuilder.setLargeIcon(image);
            // bigLargeIcon(null) hides the large icon in the expanded view so the picture is not
            // shown twice.
            summaryBuilder.setStyle(
                    new NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                            .bigLargeIcon((Bitmap) null));
            notificationBuilder.setLargeIcon(image);
            notificationBuilder.setStyle(
                    new NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                            .bigLargeIcon((Bitmap) null));
        }

        // Check if push sounds are enabled in shared preferences
        // sounds will be disabled if push sounds are disabled
        boolean pushSoundsEnabled = true;
        SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // An absent key means the preference was never stored, so sounds stay enabled; once
        // stored, the saved value decides.
        if (prefs.contains("PushSounds")) {
            pushSoundsEnabled = prefs.getBoolean("PushSounds", false);
        }

        // Set the sound and vibration
        if (pushSoundsEnabled) {
            // The bundled raw sound is set here without checking the custom_push_sound flag, which
            // only the channel choice above consults.
            if (customSound && !useDeviceSound) {
                summaryBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));

                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (customSound && useDeviceSound) {
                // Set default sound and vibrate
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                // Set default vibrate only
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            // Set default vibrate only
            summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // Set time-sensitive priority high for the notifications
        if (isTimeSensitive) {
            summaryBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Posting the summary under the fixed id replaces any earlier summary, while the random
        // child id adds a new entry to the group.
        notificationManager.notify(NOTIFICATION_ID, summaryBuilder.build());
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
