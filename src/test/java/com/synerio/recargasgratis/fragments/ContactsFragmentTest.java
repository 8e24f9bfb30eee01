/*
 * Exercises the contacts screen under Robolectric against a stub server, with a device contacts
 * provider whose rows never change. Each test starts the server, sets the phone up with country
 * "ar" and network, registers PhoneContacts, and only then opens the main activity and shows the
 * fragment. The tests answer the contacts permission request themselves, through the shadow
 * activity. They then check which rows the list keeps and that picking a contact, or typing a new
 * one, lands on the products screen for that number.
 */
package com.synerio.recargasgratis.fragments;

import static com.synerio.recargasgratis.TestHost.awaitDialog;
import static com.synerio.recargasgratis.TestHost.clickDialog;
import static com.synerio.recargasgratis.TestHost.content;
import static com.synerio.recargasgratis.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.synerio.library.activities.BaseActivity;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.TestHost;
import com.synerio.recargasgratis.activities.MainActivity;
import com.synerio.recargasgratis.activities.NewContactActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    private StubServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.phone("device-contacts", "ar", true);
        // This must come before openMain so that any query the fragment makes on the contacts
        // authority reaches PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        activity = TestHost.openMain().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The phone's contacts, by display name. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Ignores the projection, selection and sort order and returns the same five rows every
         * time. The first test shows only Ana Cuba and Dani from these: "55512345" repeats Ana
         * Cuba's digits, and the Beto and Casa numbers are dropped.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor phones = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME, Phone._ID});
            phones.addRow(new Object[]{"+53 5 5512345", "Ana Cuba", 1});
            phones.addRow(new Object[]{"55512345", "Ana Otra", 2});
            phones.addRow(new Object[]{"+54 9 11 5555-0000", "Beto", 3});
            phones.addRow(new Object[]{"+53 7 8612345", "Casa", 4});
            phones.addRow(new Object[]{"5 2223344", "Dani", 5});
            return phones;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert gives no row URI, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The list is looked up again on each call, so it follows whatever fragment view is current.
     */
    private RecyclerView list() {
        return activity.findViewById(R.id.table_view);
    }

    /** The host answers the permission request the way the user chose. */
    private void answerContactsPermission(boolean grant) {
        // Reads the newest permission request the activity made; the assertion fails the test if
        // it was for anything other than READ_CONTACTS.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Only a grant changes the application's permission state; a denial leaves READ_CONTACTS
        // ungranted for later checks.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The request's own code is reused, so the result matches the request the activity made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void listsEachCubanMobileOnceAndATapOpensItsProducts() {
        activity.showFragment(ContactsFragment.newInstance());

        // The info dialog naming "Cuba (+53)" comes before any permission request; the request
        // answered two lines down is made after it is accepted.
        assertTrue(awaitDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT).contains("Cuba (+53)"));
        clickDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT, R.id.button_aceptar);
        answerContactsPermission(true);

        // Three children are the header plus the two contacts kept out of the five rows.
        idleUntil("contacts", () -> list().getChildCount() == 3);
        // Each row shows the name's first two letters in capitals, the name, and the number spaced
        // with +53. Dani's "5 2223344" gains the +53 prefix, and Ana Otra's duplicate digits do
        // not add a row.
        assertEquals("Elige un contacto | AN | Ana Cuba | +53 5 5512345 | DA | Dani | +53 5 2223344", TestHost.texts(list()));

        // Position 2 is Dani, because position 0 is the "Elige un contacto" header.
        list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.bg).performClick();
        assertTrue(content(activity) instanceof ProductsFragment);
        idleUntil("products", () -> TestHost.texts(activity.findViewById(R.id.content)).startsWith("Dani | +53 5 2223344 | Cubacel"));
    }

    @Test
    public void deniedAccessLeavesOnlyTheHeader() {
        // With skip_contacts stored, no explanation dialog appears, so the permission request can
        // be answered straight away.
        ClientUtils.store("skip_contacts", "true");
        activity.showFragment(ContactsFragment.newInstance());
        content(activity);
        answerContactsPermission(false);

        // After a denial the list holds only its header row.
        idleUntil("header", () -> list().getChildCount() == 1);
        assertEquals("Elige un contacto", TestHost.texts(list()));
    }

    @Test
    public void theKeyboardItemOpensNewContactWhoseNumberGetsProducts() {
        ClientUtils.store("skip_contacts", "true");
        activity.showFragment(ContactsFragment.newInstance());
        content(activity);

        // The keyboard menu item starts NewContactActivity; the started intent is captured so the
        // test can run that screen itself.
        shadowOf(activity).clickMenuItem(R.id.keyboard);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewContactActivity.class.getName(), started.getComponent().getClassName());

        // Built from the captured intent so the new screen gets the same extras the main activity
        // sent.
        NewContactActivity newContact = Robolectric.buildActivity(NewContactActivity.class, started).setup().get();
        ((EditText) newContact.findViewById(R.id.destinatario)).setText("Pepe");
        ((EditText) newContact.findViewById(R.id.celular)).setText("55512345");
        // Accepting brings up a confirmation question, which must be accepted before any result is
        // set.
        newContact.findViewById(R.id.button_aceptar).performClick();
        awaitDialog(newContact, BaseActivity.QUESTION_DIALOG_FRAGMENT);
        clickDialog(newContact, BaseActivity.QUESTION_DIALOG_FRAGMENT, R.id.button_aceptar);

        ShadowActivity shadow = shadowOf(newContact);
        // Hands NewContactActivity's result back to the main activity, as the framework does when
        // the started screen finishes.
        shadowOf(activity).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(content(activity) instanceof ProductsFragment);
        // The typed "55512345" has no prefix and comes back as +53 5 5512345 at the head of the
        // products screen.
        idleUntil("products", () -> TestHost.texts(activity.findViewById(R.id.content)).startsWith("Pepe | +53 5 5512345 | Cubacel"));
    }
}
