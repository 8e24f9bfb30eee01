/*
 * Opens NavigatorActivity through an intent carrying a url extra and checks that the WebView
 * loaded it unchanged, that the bundled asset exists with its expected heading, and that back
 * finishes the screen.
 */
package com.synerio.library.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class NavigatorActivityTest {

    private NavigatorActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigatorActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(NavigatorActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheBundledPageAndBackClosesIt() throws Exception {
        NavigatorActivity activity = open("file:///android_asset/terminos.html?lang=es&ts=1");

        // The shadow WebView renders nothing and only records the last URL, query string included,
        // so the asset's content is read directly below.
        assertEquals("file:///android_asset/terminos.html?lang=es&ts=1", shadowOf(activity.mWebView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("terminos.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Términos y condiciones"));
        }
        // NavigatorActivity overrides no back handling, so the default behaviour finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
