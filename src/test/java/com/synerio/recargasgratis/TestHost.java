package com.synerio.recargasgratis;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.synerio.library.activities.InitializerActivity;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.Constants;
import com.synerio.recargasgratis.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * What the tests and the start do in the host's place: run the stub server and point the app at
 * it, give the device a phone's identity, let the main looper run, read what is on screen.
 */
public final class TestHost {

    /** The setting (a system property) with the backend's loopback base address. */
    public static final String SERVER_SETTING = "topup.server";

    private TestHost() {
    }

    /** Starts the stub server on a free loopback port and points the app at it. */
    public static StubServer startServer() throws IOException {
        // Port 0 lets the system pick a free port.
        StubServer server = new StubServer(0);
        // Stored as a system property so applyServerSetting, and anything reading the setting
        // later, find it.
        System.setProperty(SERVER_SETTING, server.base());
        applyServerSetting();
        return server;
    }

    /** Applies the setting to the addresses DataService calls; run before the app's first request. */
    public static void applyServerSetting() {
        String base = System.getProperty(SERVER_SETTING);
        // Both fields are static, so the last server started serves every later request. The base
        // is expected to end in "/", as the URLs the tests build from it show.
        Constants.kRDC_S = base + "mobile/mobile_";
        Constants.kRDC_S2 = base;
    }

    /**
     * Gives the device an ANDROID_ID, a SIM of that country ("" for none) and a network or none;
     * the permissions a phone grants at install time are granted.
     */
    public static void phone(String androidId, String simCountry, boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric does not grant install-time permissions by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso(simCountry);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Only the offline case is changed; otherwise the sandbox's default active network stays.
        if (!connected) shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Starts the app from its launcher screen, as the phone does, and gives the intent of the
     * screen it asks for (the host starts it).
     */
    public static Intent launch() {
        InitializerActivity initializer = Robolectric.buildActivity(InitializerActivity.class).setup().get();
        // The initializer starts its next screen only after its own asynchronous work, so the
        // looper must run until then.
        idleUntil("the app's next screen", () -> shadowOf(initializer).peekNextStartedActivity() != null);
        // Unlike peek, this takes the intent off the queue.
        return shadowOf(initializer).getNextStartedActivity();
    }

    /** The main screen of a device past its first visit, started the way the app starts it. */
    public static ActivityController<MainActivity> openMain() {
        // Stored before launch so the start skips the help screen.
        ClientUtils.store("skip_help", "true");
        return Robolectric.buildActivity(MainActivity.class, launch()).setup();
    }

    /** Taps a tab of the main screen's bottom bar, as the user does. */
    public static void tapTab(FragmentActivity activity, int position) {
        ViewGroup bar = activity.findViewById(R.id.bottom_navigation);
        ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(1)).getChildAt(position).performClick();
    }

    /** The fragment on screen, once pending transactions ran. */
    public static Fragment content(FragmentActivity activity) {
        // Committed fragment transactions run only when the main looper does.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs the main looper until the condition holds (answers of the server arrive there). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // Wall-clock time, since the looper's clock does not advance while the server answers on
        // other threads.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                // Gives the server's and the network's threads real time to deliver.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for half a second, so an answer already on its way arrives. */
    public static void idleAWhile() {
        long end = System.currentTimeMillis() + 500;
        // The condition is only the time, so the looper keeps running until half a second has
        // passed.
        idleUntil("half a second", () -> System.currentTimeMillis() > end);
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the dialog shown under that tag and gives its visible texts. */
    public static String awaitDialog(FragmentActivity activity, String tag) {
        // A dialog is ready once its view exists; the fragment alone may not have built it yet.
        idleUntil("dialog " + tag, () -> dialog(activity, tag) != null && dialog(activity, tag).getView() != null);
        return texts(dialog(activity, tag).getView());
    }

    /** Presses a button of the dialog under that tag. */
    public static void clickDialog(FragmentActivity activity, String tag, int buttonId) {
        dialog(activity, tag).getView().findViewById(buttonId).performClick();
        // Runs the click's consequences, such as closing the dialog and its callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts under the view, joined by " | ". */
    public static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join(" | ", out);
    }

    private static void collect(View view, List<String> out) {
        // Hidden subtrees are skipped whole, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so the result never holds an empty part between separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
