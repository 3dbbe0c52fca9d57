/*
 * Feeds pushes to the Firebase messaging service and checks what follows on the main looper: the
 * push's analytics event, and a notification. The event reaches the events list through the
 * adapter that setUp registers. The notification's id is the hash of the push's group, or of its
 * message when the push has no group. Each push is followed by idle(10) so that work the service
 * leaves on the main looper runs before the asserts. A new token is also announced only when the
 * looper runs, so the last test checks that nothing has gone out right after the call.
 */
package com.ValteVik;

// Pushes.

import static com.qualavik.appframework.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ValteVik.RMSingle.R;
import com.ValteVik.RMSingle.RuneMasterPuzzle;
import com.google.firebase.messaging.RemoteMessage;
import com.qualavik.appframework.analytics.AnalyticsAdapter;
import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.fcmhandler.MyFirebaseMessagingService;
import com.qualavik.appframework.pattern.EventDispatcher;
import com.qualavik.appframework.util.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    Context app;
    MyFirebaseMessagingService service;
    /**
     * One line per reported event, as name, value and currency, in the order the events were
     * reported.
     */
    List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setupService runs the service's onCreate, as the system would before it delivers
        // messages.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        AnalyticsManager.getInstance().registerAnalyticsAdapter(new AnalyticsAdapter() {
            public boolean init(Context context) { return true; }
            public void reportScreen(String screenName) { }
            public void reportEvent(String name, Bundle params) {
                // Reading the value with getDouble shows what the service put there: an amount of
                // 3.5 gives 3.5, and a push without an amount gives 1.0.
                events.add(name + " " + params.getDouble("value") + " " + params.getString("currency"));
            }
        });
    }

    List<Notification> notifications() {
        // Every notification posted so far, used to check that a push without a message adds none.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void aDataPushReportsItsEventAndShowsANotificationThatOpensTheGame() {
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("fbEvent", "purchase").addData("amount", "3.5")
                .addData("title", "Runes").addData("message", "Hello").addData("group", "g1").build());
        idle(10);

        assertEquals(List.of("purchase 3.5 KRW"), events);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The id is the hash of the group, so pushes with the same group share one notification
        // slot.
        Notification n = shadowOf(nm).getNotification("g1".hashCode());
        assertEquals("Runes", shadowOf(n).getContentTitle().toString());
        assertEquals("Hello", shadowOf(n).getContentText().toString());
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RuneMasterPuzzle.class.getName(), tap.getComponent().getClassName());
        // Masks the tap flags down to the two the game needs, so any other flags the service adds
        // don't fail the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, tap.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void theNotificationPartFillsTitleAndMessageAndDefaultsApply() {
        Bundle push = new Bundle();
        // These keys form the notification part of the push, as opposed to the data part built in
        // the first test; the body fills the message.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.body", "From the notification");
        push.putString("fbEvent", "visit");
        service.onMessageReceived(new RemoteMessage(push));
        idle(10);

        assertEquals(List.of("visit 1.0 KRW"), events);
        // With no group, the id falls back to the hash of the message text.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("From the notification".hashCode());
        // The push carries no title, so the app name is used as the title.
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());

        // No message at all: the event still counts, no notification shows.
        Bundle bare = new Bundle();
        bare.putString("gcm.n.e", "1");
        bare.putString("fbEvent", "ping");
        service.onMessageReceived(new RemoteMessage(bare));
        idle(10);
        // Both the visit and the ping events are counted, but the list still holds only the one
        // notification shown above.
        assertEquals(2, events.size());
        assertEquals(1, notifications().size());

        // A data-only push without a title still arrives.
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("fbEvent", "purchase").addData("amount", "4900")
                .addData("message", "Runes are ready").addData("group", "7").build());
        idle(10);
        // The amount arrives as text and is reported as a double, so 4900 becomes 4900.0, with the
        // KRW currency that the service applies.
        assertEquals("purchase 4900.0 KRW", events.get(2));
        n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("7".hashCode());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
    }

    @Test
    public void aNewTokenIsStoredAndAnnounced() {
        List<Object> announced = new ArrayList<>();
        // Records what the dispatcher delivers for event 10005, which in this test is the new
        // token.
        EventDispatcher.getInstance().registerObserver(10005, (id, data) -> announced.add(data));

        service.onNewToken("token-42");
        // The token is not announced during onNewToken itself; it goes out only when the main
        // looper runs.
        assertTrue(announced.isEmpty());
        idle(10);

        assertEquals("token-42", PrefUtil.getConfigString(app, "FCMToken", null));
        assertEquals(List.of("token-42"), announced);
    }
}
