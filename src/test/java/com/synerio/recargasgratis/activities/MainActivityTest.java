/*
 * Checks the main screen's bottom-bar navigation with three tabs, each keeping its own fragment
 * stack. It covers what back does across tabs, reselecting a tab to get back to its root, the
 * toolbar up arrow, and stacks kept across recreation. Each test opens the main screen as a
 * returning device, against a fresh stub server.
 */
package com.synerio.recargasgratis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.TestHost;
import com.synerio.recargasgratis.fragments.ContactsFragment;
import com.synerio.recargasgratis.fragments.HistoryFragment;
import com.synerio.recargasgratis.fragments.MoPubCreditsFragment;
import com.synerio.recargasgratis.fragments.ProductsFragment;
import com.synerio.recargasgratis.fragments.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BottomNavigationBar bar;

    @Before
    public void setUp() throws Exception {
        // The server comes first so the requests made while the main screen opens reach it.
        server = TestHost.startServer();
        TestHost.phone("device-main", "ar", true);
        // openMain marks help as skipped and starts MainActivity with the intent the launcher
        // screen asked for.
        controller = TestHost.openMain();
        activity = controller.get();
        bar = activity.findViewById(R.id.bottom_navigation);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idles first, so fragment transactions still pending are applied before the fragment is read.
     */
    private Fragment content() {
        return TestHost.content(activity);
    }

    /**
     * Idles after back so the pop has taken effect before the next check.
     */
    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnTheCreditsTabOfThree() {
        // Labels are read in order from the bar's visible texts.
        assertEquals("Vídeos | Recargas | Ajustes", TestHost.texts(bar));
        assertEquals(0, bar.getCurrentSelectedPosition());
        assertTrue(content() instanceof MoPubCreditsFragment);
    }

    @Test
    public void eachTabKeepsItsStackAndBackPopsTheNewestEntryAcrossTabs() {
        // Pushes onto the selected tab 0; tab 1 then shows its History root, and going back to tab
        // 0 still shows Contacts.
        activity.showFragment(ContactsFragment.newInstance());
        assertTrue(content() instanceof ContactsFragment);
        TestHost.tapTab(activity, 1);
        assertTrue(content() instanceof HistoryFragment);
        TestHost.tapTab(activity, 0);
        assertTrue(content() instanceof ContactsFragment);

        // With tab 0 showing Contacts, the first back goes to tab 1's History. The second returns
        // to tab 0 with Contacts gone. The third, with nothing left, finishes the activity.
        back();
        assertEquals(1, bar.getCurrentSelectedPosition());
        assertTrue(content() instanceof HistoryFragment);
        back();
        assertEquals(0, bar.getCurrentSelectedPosition());
        assertTrue(content() instanceof MoPubCreditsFragment);
        assertTrue(!activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reselectingATabReturnsToItsRoot() {
        activity.showFragment(ContactsFragment.newInstance());
        // Two pushes on tab 0; the phone is given in E.164 form.
        activity.showFragment(ProductsFragment.newInstance("Ana", "+5355512345"));
        content();
        // Tapping tab 0 while it is already selected drops both pushed fragments, since a single
        // back then finishes the activity.
        TestHost.tapTab(activity, 0);
        assertTrue(content() instanceof MoPubCreditsFragment);
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theToolbarUpArrowGoesBack() {
        activity.showFragment(ContactsFragment.newInstance());
        content();
        // android.R.id.home is the toolbar's up arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(content() instanceof MoPubCreditsFragment);
    }

    @Test
    public void theStacksSurviveRecreation() {
        // Products is pushed on tab 0 before switching to tab 2, so after recreation back has to
        // restore tab 0's stack.
        activity.showFragment(ProductsFragment.newInstance("Ana", "+5355512345"));
        content();
        TestHost.tapTab(activity, 2);
        assertTrue(content() instanceof SettingsFragment);

        // The old activity and bar belong to the destroyed instance, so both are read again.
        controller.recreate();
        activity = controller.get();
        bar = activity.findViewById(R.id.bottom_navigation);
        assertEquals(2, bar.getCurrentSelectedPosition());
        assertTrue(content() instanceof SettingsFragment);

        back();
        assertEquals(0, bar.getCurrentSelectedPosition());
        assertTrue(content() instanceof ProductsFragment);
        // The rebuilt ProductsFragment loads from the server, so this waits until the number shows
        // in its formatted form "+53 5 5512345".
        TestHost.idleUntil("products", () -> TestHost.texts(activity.findViewById(R.id.content)).contains("+53 5 5512345"));
        back();
        assertTrue(content() instanceof MoPubCreditsFragment);
    }
}
