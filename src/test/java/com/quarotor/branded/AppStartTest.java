/*
 * Robolectric test checking that the manifest's launcher entry leads to MainActivity, that
 * starting it creates BrandedApplication, and that the three notification channels end up
 * registered.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsMainActivityInBrandedApplicationWithItsChannels() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so this checks the launcher declaration and not just the
        // class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Shows that onCreate published the running application object through getContext.
        assertSame(activity.getApplication(), BrandedApplication.getContext());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(activity.getString(R.string.general_notification_channel_id)));
        assertNotNull(manager.getNotificationChannel(activity.getString(R.string.general_sound_notification_channel_id)));
        // Only the third channel's importance is checked; the first two are checked just to exist.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(activity.getString(R.string.time_sensitive_notification_channel_id)).getImportance());
    }
}
