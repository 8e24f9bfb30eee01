package com.synerio.recargasgratis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.TestHost;
import com.synerio.recargasgratis.fragments.MoPubCreditsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.phone("device-main", "ar", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensOnTheCreditsTabOfThree() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        BottomNavigationBar bar = activity.findViewById(R.id.bottom_navigation);
        assertEquals("Vídeos | Recargas | Ajustes", TestHost.texts(bar));
        assertEquals(0, bar.getCurrentSelectedPosition());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MoPubCreditsFragment);
    }
}
