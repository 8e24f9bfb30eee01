/*
 * Exercises VerifyActivity against the stub server: each test starts the server, sets up an ar
 * phone and launches the app so a token exists, then types into the fields and presses send,
 * idling the main looper after each click. The flows checked are the SMS code round trip ending in
 * RESULT_OK with the number, field checks before any request, a calling code shared by regions, a
 * refused request, the flag fallback and cancelling.
 */
package com.synerio.library.activities;

import static com.synerio.recargasgratis.TestHost.awaitDialog;
import static com.synerio.recargasgratis.TestHost.clickDialog;
import static com.synerio.recargasgratis.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerio.library.R;
import com.synerio.library.app.App;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.phone("device-verify", "ar", true);
        // A caller of the library starts the screen once the app is initialised (it has a token).
        TestHost.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private VerifyActivity open() {
        return Robolectric.buildActivity(VerifyActivity.class).setup().get();
    }

    private static void send(VerifyActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(R.id.button_enviar).performClick();
        // One idle pass runs what the click posted, such as a dialog or a field error; server
        // replies still need awaitDialog or idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence error(VerifyActivity activity, int field) {
        return ((EditText) activity.findViewById(field)).getError();
    }

    @Test
    public void aNumberIsVerifiedWithTheCodeSentBySms() {
        VerifyActivity activity = open();
        // Code and flag come from the SIM country set in setUp: ar gives (+54) and flag_ar.
        assertEquals("(+54)", ((TextView) activity.findViewById(R.id.country_code)).getText().toString());
        assertEquals(R.drawable.flag_ar, shadowOf(((ImageView) activity.findViewById(R.id.country_flag)).getDrawable()).getCreatedFromResId());
        // The code row stays hidden until a code has been sent.
        assertEquals(View.GONE, activity.findViewById(R.id.codigo_row).getVisibility());

        send(activity, R.id.celular, "+54 9 11 5555 0000");
        // The question shows the number in international form, "+54 9 11 5555 0000" becoming "+54
        // 9 11 5555-0000", while the SMS notice below uses the E.164 form +5491155550000.
        assertTrue(awaitDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT).startsWith("+54 9 11 5555-0000"));
        clickDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT, R.id.button_aceptar);
        assertTrue(awaitDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT).contains("Te hemos enviado un código por SMS al +5491155550000"));
        clickDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT, R.id.button_aceptar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.codigo_row).getVisibility());
        // Once the code row is shown, the number field is disabled.
        assertFalse(activity.findViewById(R.id.celular).isEnabled());

        String code = server.lastCode("+5491155550000");
        // Sends a code that surely differs from the real one: 1111 when the real code is 0000,
        // 0000 otherwise.
        send(activity, R.id.codigo, code.equals("0000") ? "1111" : "0000");
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains("El código no es correcto"));
        clickDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT, R.id.button_aceptar);

        send(activity, R.id.codigo, code);
        // Success arrives with the server's reply, so the finish is polled for rather than
        // asserted at once.
        idleUntil("verified", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the SMS balance (0 for this fresh account) and the number in
        // international form, while App and the server hold the E.164 form.
        assertEquals(0, result.getIntExtra("saldo_sms", -1));
        assertEquals("+54 9 11 5555-0000", result.getStringExtra("mobile"));
        assertEquals("+5491155550000", ((App) activity.getApplication()).getMyMobile());
        assertEquals("+5491155550000", server.account("device-verify").mobile);
    }

    @Test
    public void theNumberIsCheckedBeforeAnyRequest() {
        VerifyActivity activity = open();
        send(activity, R.id.celular, "");
        // An empty field gets an inline error and no dialog.
        assertEquals(activity.getString(R.string.campo_required), error(activity, R.id.celular).toString());

        send(activity, R.id.celular, "+53 5 5512345");
        // A number that parses but is refused also gets an inline error, celular_invalido3.
        assertEquals(activity.getString(R.string.celular_invalido3), error(activity, R.id.celular).toString());

        send(activity, R.id.celular, "abc");
        // Text that isn't a phone number at all gets the error dialog instead.
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains(activity.getString(R.string.celular_invalido)));
        // No code was issued for the refused number, so the check ran before any request.
        assertEquals(null, server.lastCode("+5355512345"));
    }

    @Test
    public void aNumberOfARegionThatSharesItsCallingCodeIsTakenAndTheQuestionClosesOnRotation() {
        // A ca SIM: "506 234 5678" reads as a +1 number, a calling code that region shares with
        // others.
        TestHost.phone("device-verify", "ca", true);
        ActivityController<VerifyActivity> controller = Robolectric.buildActivity(VerifyActivity.class).setup();
        send(controller.get(), R.id.celular, "506 234 5678");
        assertTrue(awaitDialog(controller.get(), BaseActivity.QUESTION_DIALOG_FRAGMENT).startsWith("+1 506-234-5678"));

        // The rebuilt dialog could not ask for the code any more: it is gone.
        controller.recreate();
        // Lets the recreated activity run its pending fragment work before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TestHost.dialog(controller.get(), BaseActivity.QUESTION_DIALOG_FRAGMENT));
    }

    @Test
    public void aRefusedCodeRequestShowsTheServersError() {
        // Replaces the token from launch with one the server doesn't know, so the code request is
        // refused.
        ClientUtils.store("recargadobleacuba_identifier_for_vendor", "unknown-token");
        VerifyActivity activity = open();
        send(activity, R.id.celular, "+54 9 11 5555 0000");
        clickDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT, R.id.button_aceptar);

        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains("Sesión no válida"));
        // A refused request leaves the code row hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.codigo_row).getVisibility());
    }

    @Test
    public void withoutASimOrAFlagDrawableTheFlagIsUnknown() {
        // An empty SIM country falls back to +34 and to the flag_unknown drawable.
        TestHost.phone("device-verify", "", true);
        VerifyActivity activity = open();
        assertEquals("(+34)", ((TextView) activity.findViewById(R.id.country_code)).getText().toString());
        assertEquals(R.drawable.flag_unknown, shadowOf(((ImageView) activity.findViewById(R.id.country_flag)).getDrawable()).getCreatedFromResId());

        // A Spanish SIM: no flag_es drawable ships.
        TestHost.phone("device-verify", "es", true);
        VerifyActivity spanish = open();
        assertEquals("(+34)", ((TextView) spanish.findViewById(R.id.country_code)).getText().toString());
        assertEquals(R.drawable.flag_unknown, shadowOf(((ImageView) spanish.findViewById(R.id.country_flag)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancelAndBackReturnCanceled() {
        VerifyActivity activity = open();
        // The cancel button and the back key both finish the screen with RESULT_CANCELED.
        activity.findViewById(R.id.button_cancelar).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        VerifyActivity other = open();
        other.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }
}
