/*
 * Drives the app's push and reminder paths end to end against a stub server. Each test starts the
 * server, gives the device a phone identity, launches the app once so it has its token, and stores
 * the user name Ana, which the expected texts put before each message. Messages come in through
 * MyFcmListenerService, the GCM broadcast or the reminder alarm. The tests then run the main
 * looper with idleUntil until a notification, toast or server event shows up. Tests that expect a
 * notification call inBackground first; the one that expects a toast does not.
 */
package com.synerio.library.services;

import static com.synerio.recargasgratis.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.synerio.library.activities.InitializerActivity;
import com.synerio.library.receivers.NotificationDismissReceiver;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets a fresh server whose events and
     * accounts the assertions read.
     */
    private StubServer server;
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Starting the server also points the app's addresses at it, so the requests made by
        // launch and by later uploads reach it.
        server = TestHost.startServer();
        // "device-push" is the ANDROID_ID that server.account looks up later to find the uploaded
        // token.
        TestHost.phone("device-push", "ar", true);
        app = RuntimeEnvironment.getApplication();
        // The app was started before (it has its token); its user is called Ana.
        TestHost.launch();
        // Stored after launch; it is the name the expected notification and toast texts begin
        // with.
        ClientUtils.store("name", "Ana");
        // The shadow records what is posted through the real NotificationManager, so the tests can
        // read the posted notifications.
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app has no screen in the foreground. */
    private void inBackground() {
        // An empty process list leaves no foreground screen, which is what makes a push a
        // notification here instead of a toast.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    /**
     * promo_id "9" is checked later in the open intent and in the dismissal report.
     */
    private static Bundle push(String title, String message) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", message);
        data.putString("promo_id", "9");
        return data;
    }

    /**
     * A notification can be posted only after its images load, so this idles until at least one
     * exists and returns the first.
     */
    private Notification awaitNotification() {
        idleUntil("notification", () -> !notifications.getAllNotifications().isEmpty());
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void aPushInTheBackgroundIsNotifiedWithItsPicturesAndIntents() {
        inBackground();
        Bundle data = push("Promo", "Hoy recargas dobles");
        // Both images are served by the stub server, so the big picture and the large icon really
        // have to be fetched.
        data.putString("image_url", server.base() + "images/cubacel.png");
        data.putString("icon_url", server.base() + "images/nauta.png");
        // The service is built and created by Robolectric, then given the message directly, as
        // Firebase would deliver it.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Notification notification = awaitNotification();
        // Posted on a channel, without which Android 8 and later drop it.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEquals("Promo", notification.extras.getString(Notification.EXTRA_TITLE));
        // The expected text shows the stored name put in front and the message's first letter
        // lowered: "Hoy recargas dobles" becomes "Ana, hoy recargas dobles".
        assertEquals("Ana, hoy recargas dobles", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());

        // The saved intents behind the PendingIntents show where a tap and a swipe lead:
        // InitializerActivity with notification "1" and the promo id, and the dismiss receiver.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InitializerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("notification"));
        assertEquals("9", open.getStringExtra("promo_id"));
        Intent dismissed = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(NotificationDismissReceiver.class.getName(), dismissed.getComponent().getClassName());

        // Swiping it away reports the dismissal to the server.
        new NotificationDismissReceiver().onReceive(app, dismissed);
        // The report is sent in the background, so this waits for its event and then reads the
        // newest one.
        idleUntil("dismiss report", () -> server.events().stream().anyMatch(e -> "client_notif_dismiss.php".equals(e.get("event"))));
        Map<String, String> report = server.events().get(server.events().size() - 1);
        assertEquals("Promo", report.get("title"));
        assertEquals("9", report.get("promo_id"));

        // A dismissal without any extras is reported too, with empty fields.
        new NotificationDismissReceiver().onReceive(app, new Intent(app, NotificationDismissReceiver.class));
        // A count of 2 holds only if the earlier dismissal is the only other event recorded so
        // far.
        idleUntil("second dismiss report", () -> server.events().size() == 2);
        assertEquals("", server.events().get(1).get("title"));
    }

    @Test
    public void aPushInTheForegroundIsAToastAndAnEmptyOneIsIgnored() {
        // inBackground is not called, so the app counts as being in the foreground.
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // The empty message comes first; a toast count of 1 afterwards shows it made no toast.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        service.onMessageReceived(new RemoteMessage(push("Promo", "Hoy recargas dobles")));

        idleUntil("toast", () -> ShadowToast.getLatestToast() != null);
        // Title and message are read from the toast's view, joined by " | ".
        assertEquals("Promo | Ana, hoy recargas dobles", TestHost.texts(ShadowToast.getLatestToast().getView()));
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenIsStoredAndUploaded() {
        // The token is stored locally at once and uploaded in the background, so the upload needs
        // the looper idled.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("fcm-token-1");

        assertEquals("fcm-token-1", app.getSharedPreferences(ClientUtils.preferences(), 0).getString("recargadobleacuba_registration_id", null));
        idleUntil("upload", () -> "fcm-token-1".equals(server.account("device-push").pushToken));
    }

    @Test
    public void gcmMessagesGoThroughTheReceiverToTheService() {
        inBackground();
        // What the push service broadcasts to the app.
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtras(push("GCM", "Mensaje")).putExtra("image_url", server.base() + "images/cubacel.png");
        // Delivering the broadcast needs an idle looper; the receiver then starts
        // GCMIntentService, whose intent is read next.
        app.sendOrderedBroadcast(received, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());

        // A "message_type" of "other" is handled first; the final count of 1 shows it posted
        // nothing.
        Intent other = new Intent(started).putExtra("message_type", "other");
        Robolectric.buildService(GCMIntentService.class, other).create().get().onHandleIntent(other);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);

        // The service held its wake lock until the picture was loaded: the notification is due at once.
        shadowOf(Looper.getMainLooper()).idle();
        // There is no wait here: the notification must already exist after a single idle.
        Notification notification = notifications.getAllNotifications().get(0);
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Ana, mensaje", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, notifications.getAllNotifications().size());
    }

    @Test
    public void theReminderIsNotifiedWhenItsAlarmFiresAndCanBeCancelled() {
        inBackground();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The reminder alarm was scheduled during launch; its receiver is looked up so its async
        // handling can be checked after it fires.
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(shadowOf(reminder.operation).getSavedIntent()).get(0);
        alarms.fireAlarm(reminder);

        Notification notification = awaitNotification();
        // The broadcast was kept open until the reminder was up, and closed then.
        assertTrue(shadowOf(receiver).wentAsync());
        // The PendingResult's future is done only once the broadcast was finished after the
        // notification went up.
        assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
        assertEquals("Recargas Gratis", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana, hace tiempo que no nos visitas. ¡Tu recarga gratis te espera!",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without a picture the whole message is the expanded text.
        assertEquals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Schedules an alarm one minute ahead under id 5; cancelling with the same id removes it
        // and leaves none.
        ClientUtils.createNotification(5, "Ver", "Título", "Cuerpo", new Date(System.currentTimeMillis() + 60_000));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ClientUtils.cancelNotification(5);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pushRegistrationNeedsTheSenderIdAndStopsWithoutPlayServices() throws Exception {
        // With the sender id still in the metadata, the call returns without storing or uploading
        // any token, as the test's name puts it, without Play Services.
        ClientUtils.requestPushNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getSharedPreferences(ClientUtils.preferences(), 0).getString("recargadobleacuba_registration_id", null));
        assertNull(server.account("device-push").pushToken);

        // Removing SENDER_ID from the manifest metadata makes the next call throw at once.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.synerio.SENDER_ID");
        assertThrows(UnsupportedOperationException.class, ClientUtils::requestPushNotifications);
    }
}
