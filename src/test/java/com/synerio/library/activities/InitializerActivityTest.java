/*
 * Checks the start screen against a local stub server: each test sets up the phone, builds
 * InitializerActivity and waits on the main looper for the outcome, which is the main screen
 * started with the account stored, an error dialog with retry controls, an offline start from
 * stored values, or a tapped notification reported. A fresh server per test, stopped after it,
 * keeps accounts and call counts apart between tests.
 */
package com.synerio.library.activities;

import static com.synerio.recargasgratis.TestHost.awaitDialog;
import static com.synerio.recargasgratis.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.synerio.library.R;
import com.synerio.library.app.App;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.TestHost;
import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InitializerActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Uses peek, not get, so idleUntil can poll this again and again without consuming the started
     * intent.
     */
    private static boolean startedMain(InitializerActivity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void startsTheMainScreenWithTheAccountOfTheDevice() {
        TestHost.phone("device-1", "ar", true);
        InitializerActivity activity = Robolectric.buildActivity(InitializerActivity.class).setup().get();

        idleUntil("main screen", () -> startedMain(activity));
        // The initializer finishes itself once it hands over to the main screen.
        assertTrue(activity.isFinishing());
        StubServer.Account account = server.account("device-1");
        // The token the server issued for this device is what gets stored under the vendor
        // identifier key; a new account starts with an empty name and an SMS balance of "0".
        assertEquals(account.token, ClientUtils.storeString("recargadobleacuba_identifier_for_vendor"));
        assertEquals("", ClientUtils.storeString("name"));
        assertEquals("0", ClientUtils.storeString("saldo_sms"));
        // No Play Services under the host: push registration stops at its check, nothing is uploaded.
        assertNull(account.pushToken);
        // The reminder is due 21 days ahead.
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        long due = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // Worked: 21 days are 30,240 minutes; the remaining milliseconds divided by 60,000, with a
        // tolerance of 1, absorb the time spent between scheduling the alarm and this read.
        assertEquals(21 * 24 * 60, due / 60_000, 1);
    }

    @Test
    public void aReplyWhileTheScreenIsStoppedIsAskedForAgainOnItsReturn() {
        TestHost.phone("device-5", "ar", true);
        // The user leaves before the main looper had a turn to deliver the answer.
        ActivityController<InitializerActivity> controller = Robolectric.buildActivity(InitializerActivity.class)
                .create().start().resume().pause().stop();
        InitializerActivity activity = controller.get();
        // The request went out before the stop and was answered exactly once.
        idleUntil("init answered", () -> server.calls("client_init.php") == 1);
        // Gives a late delivery its chance; nothing may be started while the screen is stopped.
        TestHost.idleAWhile();
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // On return the screen asks again instead of using the dropped answer, hence the second
        // call counted below.
        controller.restart().resume();
        idleUntil("main screen", () -> startedMain(activity));
        assertEquals(2, server.calls("client_init.php"));
    }

    @Test
    public void showsTheServerErrorAndRetryControls() {
        // With an empty identifier the init reply is the server's error text, shown in the error
        // dialog together with the retry button and the no-connection label.
        TestHost.phone("", "ar", true);
        InitializerActivity activity = Robolectric.buildActivity(InitializerActivity.class).setup().get();

        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains("Dispositivo sin identificador"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initializer_try_again_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initializer_no_connection_label).getVisibility());
    }

    @Test
    public void retryReachesTheMainScreenOnceTheServerIsBack() throws Exception {
        TestHost.phone("device-2", "ar", true);
        // Keeps the port so the new server below answers at the same base address the app already
        // uses.
        int port = URI.create(server.base()).getPort();
        // Stopped before the activity is built, so the first init fails and the retry controls
        // appear.
        server.stop();
        InitializerActivity activity = Robolectric.buildActivity(InitializerActivity.class).setup().get();
        View retry = activity.findViewById(R.id.initializer_try_again_button);
        idleUntil("retry controls", () -> retry.getVisibility() == View.VISIBLE);

        server = new StubServer(port);
        retry.performClick();
        // The click shows the spinner at once, before any reply arrives.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initializer_loading_progress).getVisibility());
        idleUntil("main screen", () -> startedMain(activity));
    }

    @Test
    public void offersTheOfflineStartWithTheStoredValues() {
        // With false as the last argument this start takes the offline path, as the assertions on
        // App below show.
        TestHost.phone("device-3", "ar", false);
        // Initialised here because the values are stored before any activity has run.
        ClientUtils.init(RuntimeEnvironment.getApplication());
        ClientUtils.store("name", "Ana");
        ClientUtils.store("mobile", "+5491155550000");
        ClientUtils.store("saldo_sms", "3");
        InitializerActivity activity = Robolectric.buildActivity(InitializerActivity.class).setup().get();

        assertTrue(awaitDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT).contains(activity.getString(R.string.not_connected_msg_but_allowed)));
        TestHost.clickDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT, R.id.button_aceptar);

        // No idling needed: accepting the dialog starts the main screen right away.
        assertTrue(startedMain(activity));
        App app = (App) activity.getApplication();
        assertTrue(app.getOffline());
        assertEquals("Ana", app.getMyName());
        assertEquals("+5491155550000", app.getMyMobile());
        assertEquals(3, (int) app.getMySMS());
        // The offline start never created an account for this device on the server.
        assertNull(server.account("device-3"));
    }

    @Test
    public void reportsTheTappedNotification() {
        TestHost.phone("device-4", "ar", true);
        // A first start gives the device its account, as in the first test, before the launch from
        // a tapped notification.
        InitializerActivity first = Robolectric.buildActivity(InitializerActivity.class).setup().get();
        idleUntil("first start", () -> startedMain(first));
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), InitializerActivity.class)
                .putExtra("notification", "1").putExtra("title", "Promo").putExtra("msg", "Hola").putExtra("promo_id", "77");
        InitializerActivity activity = Robolectric.buildActivity(InitializerActivity.class, tapped).setup().get();
        // The notification's title and message show at once in a custom toast during setup, before
        // any server reply.
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Promo", ((TextView) toast.findViewById(R.id.title)).getText().toString());
        assertEquals("Hola", ((TextView) toast.findViewById(R.id.message)).getText().toString());

        // The read report reaches the server asynchronously; its event carries the title and promo
        // id from the intent extras, and the id is also stored locally.
        idleUntil("read report", () -> !server.events().isEmpty());
        Map<String, String> read = server.events().get(0);
        assertEquals("client_notif_read.php", read.get("event"));
        assertEquals("Promo", read.get("title"));
        assertEquals("77", read.get("promo_id"));
        assertEquals("77", ClientUtils.storeString("promo_id"));
        idleUntil("main screen", () -> startedMain(activity));
    }
}
