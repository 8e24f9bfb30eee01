/*
 * Tests the screen for entering a recipient's name and mobile number. Each test builds a fresh
 * activity with no server. Valid input for a Cuban mobile opens a question dialog; confirming it
 * returns the name and the number in E.164 form as a RESULT_OK intent. Bad input leaves an error
 * on a field or an error dialog, and cancel or back gives RESULT_CANCELED.
 */
package com.synerio.recargasgratis.activities;

import static com.synerio.recargasgratis.TestHost.awaitDialog;
import static com.synerio.recargasgratis.TestHost.clickDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.synerio.library.activities.BaseActivity;
import com.synerio.recargasgratis.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewContactActivityTest {

    private NewContactActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(NewContactActivity.class).setup().get();
    }

    private EditText name() {
        return activity.findViewById(R.id.destinatario);
    }

    private EditText number() {
        return activity.findViewById(R.id.celular);
    }

    /**
     * Fills both fields, presses accept and idles, so any error or dialog is in place before the
     * checks.
     */
    private void accept(String name, String number) {
        name().setText(name);
        number().setText(number);
        activity.findViewById(R.id.button_aceptar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCubanMobileIsConfirmedAndReturnedInE164() {
        // The fixed "(+53)" prefix is why the number can be typed in local form.
        assertEquals("(+53)", ((TextView) activity.findViewById(R.id.country_code)).getText().toString());
        // Typed as "5 5512345"; the confirmation shows "+53 5 5512345" and the result carries
        // "+5355512345".
        accept("Pepe", "5 5512345");

        String confirm = awaitDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT);
        assertTrue(confirm.startsWith("+53 5 5512345 | " + activity.getString(R.string.celular_revisa_contact)));
        // The dialog's confirm button has the same id, button_aceptar, as the screen's own.
        clickDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT, R.id.button_aceptar);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Pepe", result.getStringExtra("nombre"));
        assertEquals("+5355512345", result.getStringExtra("mobile"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fieldsAreCheckedInTurn() {
        // Only the empty number is flagged here.
        accept("Pepe", "");
        assertEquals(activity.getString(R.string.campo_required), number().getError().toString());

        // Once the number is valid, a new press clears its error and flags the empty name instead.
        accept("", "55512345");
        assertNull(number().getError());
        assertEquals(activity.getString(R.string.campo_required), name().getError().toString());

        // A valid number of another country is refused on the field.
        accept("Pepe", "+54 9 11 5555 0000");
        // The foreign number is rejected with an error on the field rather than a dialog.
        assertEquals(activity.getString(R.string.celular_invalido4), number().getError().toString());

        // Text that is no number at all gets a dialog.
        accept("Pepe", "abc");
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains(activity.getString(R.string.celular_invalido)));
        // After the error dialog the screen stays open.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void cancelAndBackReturnCanceled() {
        activity.findViewById(R.id.button_cancelar).performClick();
        // Cancel sets RESULT_CANCELED and finishes the activity.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // A second instance is needed for back because the first one has already finished.
        NewContactActivity other = Robolectric.buildActivity(NewContactActivity.class).setup().get();
        other.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }
}
