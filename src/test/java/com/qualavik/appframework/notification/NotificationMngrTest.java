/*
 * Builds notifications through the NotificationMngr singleton and posts them, then checks the
 * platform objects through Robolectric shadows. The checks cover the channel, which kind of
 * PendingIntent each IntentType produces, auto-cancel, an empty title, and a large icon loaded
 * from an image file. Showing two NotificationData with the same id must leave one posted
 * notification holding the second one's content.
 */
package com.qualavik.appframework.notification;

// Notifications.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NotificationMngrTest {

    @Test
    public void notificationsCarryTheirPartsAndReplaceBySameId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationMngr mngr = NotificationMngr.getInstance();
        int icon = com.ValteVik.RMSingle.R.drawable.icon;

        // Receiver wraps the intent as a broadcast PendingIntent. The notification is placed on
        // channel "default" and cancels itself when tapped.
        Notification sound = mngr.createNotification(context, icon, "Title", "Body", Notification.DEFAULT_SOUND, null,
                NotificationMngr.IntentType.Receiver, new Intent("rune.TAP"));
        assertEquals("default", sound.getChannelId());
        assertTrue(shadowOf(sound.contentIntent).isBroadcastIntent());
        assertTrue((sound.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // An empty title leaves the content title unset, and Service wraps the intent as a service
        // PendingIntent.
        Notification quiet = mngr.createNotification(context, icon, "", "Only body", 0, null,
                NotificationMngr.IntentType.Service, new Intent("rune.SERVICE"));
        assertNull(shadowOf(quiet).getContentTitle());
        assertTrue(shadowOf(quiet.contentIntent).isServiceIntent());

        // A target class of Object is enough to build an activity PendingIntent; no activity is
        // started.
        NotificationData data = new NotificationData(icon, "First", "one", null, NotificationMngr.IntentType.Activity, new Intent(context, Object.class));
        data.setNotiId(5);
        mngr.showNotification(context, 1234L, data);
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Writes a real PNG to the cache dir so the second notification has a file to load as its
        // large icon.
        File imageFile = new File(context.getCacheDir(), "rune.png");
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NotificationData second = new NotificationData(icon, "Second", "two", imageFile.getPath(), NotificationMngr.IntentType.Activity, new Intent(context, Object.class));
        // Same id 5 as the first, so this post replaces the first notification.
        second.setNotiId(5);
        mngr.showNotification(context, second);

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Only one entry remains, and under id 5 it holds the second title and the image.
        assertEquals(1, shadowOf(nm).size());
        Notification shown = shadowOf(nm).getNotification(5);
        assertEquals("Second", shadowOf(shown).getContentTitle().toString());
        assertNotNull(shown.getLargeIcon());
        assertNotNull(shown.contentIntent);
        assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
    }
}
