/*
 * Tests the settings tab: the version and the user's data, renaming through an AlertDialog that
 * updates the server, activating a phone through a sign-in screen whose result the test supplies,
 * and the link buttons. setUp keeps the ActivityController so tests can pause around the sign-in
 * result and recreate the activity while a request is in flight. Storing an unknown identifier
 * makes the stub server reject the session. TestHost.phone changes the SIM country or the network
 * state partway through a test.
 */
package com.synerio.recargasgratis.fragments;

import static com.synerio.recargasgratis.TestHost.awaitDialog;
import static com.synerio.recargasgratis.TestHost.content;
import static com.synerio.recargasgratis.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.synerio.library.activities.BaseActivity;
import com.synerio.library.activities.NavigatorActivity;
import com.synerio.library.app.App;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.TestHost;
import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.phone("device-settings", "ar", true);
        controller = TestHost.openMain();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openSettings() {
        // Settings is the tab at index 2.
        TestHost.tapTab(activity, 2);
        assertTrue(content(activity) instanceof SettingsFragment);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The rename dialog's custom view is the EditText itself. Setting its text and pressing the
     * positive button submits the name.
     */
    private void typeName(String name) {
        click(R.id.mi_nombre_container);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part of the sign-in screen: it signs the number in and hands back its result. */
    private void signInWith(String phoneNumber) {
        click(R.id.button_activar);
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.getAction());
        // Pausing before the result and resuming after it follows the activity being covered by
        // the sign-in screen.
        controller.pause();
        // The result data is what FirebaseAuth's signInWithPhoneNumber returns for this number,
        // delivered under the request's own intent.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, FirebaseAuth.getInstance().signInWithPhoneNumber(phoneNumber));
        controller.resume();
    }

    @Test
    public void showsTheUsersDataAndActivationWhileNoMobileIsStored() {
        openSettings();
        // The version name of the build under test.
        assertEquals("1.5", text(R.id.ajustes_details_version));
        assertEquals("", text(R.id.mi_celular));
        // With no mobile stored, the mobile text is empty and the activation button and its footer
        // are shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_activar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activar_footer).getVisibility());

        ((App) activity.getApplication()).setMyMobile("+5491155550000");
        TestHost.tapTab(activity, 0);
        openSettings();
        assertEquals("+5491155550000", text(R.id.mi_celular));
        assertEquals(View.GONE, activity.findViewById(R.id.button_activar).getVisibility());
        // Once a mobile is stored, the activation button and the separator above it are gone.
        assertEquals(View.GONE, activity.findViewById(R.id.separador_buttons).getVisibility());
    }

    @Test
    public void aNewNameIsSavedOnTheServer() {
        openSettings();
        // An empty name is dropped before any request is made.
        typeName("");
        assertEquals(0, server.calls("client_update.php"));

        typeName("Ana");
        assertTrue(awaitDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT).contains(activity.getString(R.string.tus_datos_ok)));
        assertEquals("Ana", text(R.id.mi_nombre));
        assertEquals("Ana", ((App) activity.getApplication()).getMyName());
        assertEquals("Ana", server.account("device-settings").name);

        // Submitting the same name again makes no second call, so the count stays at 1.
        typeName("Ana");
        assertEquals(1, server.calls("client_update.php"));
    }

    @Test
    public void turningThePhoneWhileTheNameIsSentIsSafe() {
        openSettings();
        click(R.id.mi_nombre_container);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ana");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the first queued main-looper task runs, so the activity is recreated while the
        // update is still in flight.
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.recreate();

        idleUntil("name stored", () -> "Ana".equals(server.account("device-settings").name));
        TestHost.idleAWhile();
        // The recreated activity must not be left with a progress dialog from the old one.
        assertNull(TestHost.dialog(controller.get(), BaseActivity.PROGRESS_DIALOG_FRAGMENT));
    }

    @Test
    public void aRefusedNameChangeShowsTheServersError() {
        ClientUtils.store("recargadobleacuba_identifier_for_vendor", "unknown-token");
        openSettings();
        typeName("Ana");
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains("Sesión no válida"));
    }

    @Test
    public void aSignedInNumberOfTheSimsCountryIsActivated() {
        openSettings();
        signInWith("+5491155550000");

        idleUntil("activation", () -> activity.findViewById(R.id.button_activar).getVisibility() == View.GONE);
        // Activation stores the mobile on the server, on the App and in the mobile text.
        assertEquals("+5491155550000", server.account("device-settings").mobile);
        assertEquals("+5491155550000", ((App) activity.getApplication()).getMyMobile());
        assertEquals("+5491155550000", text(R.id.mi_celular));
        // The sign-in user is signed out after activation.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The server's events must include a report carrying the signed-in phone number.
        idleUntil("sign-in report", () -> server.events().stream()
                .anyMatch(event -> "+5491155550000".equals(event.get("idpResponse.getPhoneNumber()"))));
    }

    @Test
    public void aNumberOfAnotherCountryIsRefusedAndSignedOut() {
        openSettings();
        signInWith("+5355512345");

        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        // The SIM country is "ar", whose code is +54, so a +53 number is refused with an alert
        // naming both.
        assertEquals("El número +5355512345 no tiene el código de tu país (+54).", message.getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After the refusal the user is signed out and the number is never sent for validation.
        assertEquals(0, server.calls("client_code_validation.php"));
    }

    @Test
    public void aRefusedActivationShowsTheServersError() {
        ClientUtils.store("recargadobleacuba_identifier_for_vendor", "unknown-token");
        openSettings();
        signInWith("+5491155550000");

        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains("Sesión no válida"));
        // A rejected activation leaves the activation button visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_activar).getVisibility());
    }

    @Test
    public void withoutASimThereIsNoActivation() {
        // An empty SIM country counts as no SIM.
        TestHost.phone("device-settings", "", true);
        openSettings();
        click(R.id.button_activar);
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains(activity.getString(R.string.error_no_sim)));
        // Without a SIM the sign-in screen is never started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theButtonsOpenThePagesTheStoreAndFacebook() {
        openSettings();
        click(R.id.button_terminos);
        // Terms and privacy open in NavigatorActivity with pages bundled in the app's assets, in
        // Spanish.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").startsWith("file:///android_asset/terminos.html?lang=es"));
        click(R.id.button_privacidad);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigatorActivity.class.getName(), privacy.getComponent().getClassName());
        assertTrue(privacy.getStringExtra("url").startsWith("file:///android_asset/privacidad.html?lang=es"));

        // Offline, help is the page that ships with the app.
        TestHost.phone("device-settings", "ar", false);
        click(R.id.button_ayuda);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url")
                .startsWith("file:///android_asset/com.synerio.recargasgratisaargentina.html?lang=es"));

        click(R.id.button_valorar);
        // Rating opens market_url.
        assertEquals(Uri.parse(activity.getString(R.string.market_url)), shadowOf(activity).getNextStartedActivity().getData());

        click(R.id.button_fb);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing starts the Facebook activity, with short_url as the link inside the "params"
        // bundle of its method arguments.
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
        assertEquals(activity.getString(R.string.short_url),
                share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));
    }
}
