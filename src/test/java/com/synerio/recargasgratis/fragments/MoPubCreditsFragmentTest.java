/*
 * Tests the main screen's progress card and its video card. setUp only starts the server, sets the
 * phone and keeps the launch intent. Each test builds MainActivity itself, after setting the
 * account's progress or videoExplained and any stored flags. It keeps the ActivityController so it
 * can pause, resume, stop or recreate the activity the way the host does around a full-screen ad.
 * watchTheAd waits for the stored "sms.mProcessIntertitial" flag and then pauses and resumes; the
 * server's call counts confirm that each watched video is reported once.
 */
package com.synerio.recargasgratis.fragments;

import static com.synerio.recargasgratis.TestHost.awaitDialog;
import static com.synerio.recargasgratis.TestHost.clickDialog;
import static com.synerio.recargasgratis.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.adcolony.sdk.AdColony;
import com.synerio.library.activities.BaseActivity;
import com.synerio.library.activities.NavigatorActivity;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.TestHost;
import com.synerio.recargasgratis.activities.MainActivity;
import com.victor.loading.rotate.RotateLoading;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MoPubCreditsFragmentTest {

    private StubServer server;
    private StubServer.Account account;
    /**
     * The one launch intent that every build of MainActivity in these tests reuses.
     */
    private Intent mainIntent;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.phone("device-credits", "ar", true);
        mainIntent = TestHost.launch();
        account = server.account("device-credits");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the main screen on a later visit, with the server holding that progress. */
    private void openWithProgress(int progress) {
        // Set before the activity is built, so the first progress request already gets this value.
        account.progress = progress;
        // skip_help stops the first-visit welcome. Without it the welcome shows and no progress is
        // requested, as the first test checks.
        ClientUtils.store("skip_help", "true");
        controller = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        activity = controller.get();
        // Waits for the progress and for the ad request's answer.
        idleUntil("progress and ad", () -> !((RotateLoading) activity.findViewById(R.id.loading)).isStart()
                && !((RotateLoading) activity.findViewById(R.id.loading_ad)).isStart());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int cardColor() {
        // The card's colour is read from the default colour of its background ColorStateList.
        return ((CardView) activity.findViewById(R.id.button_video)).getCardBackgroundColor().getDefaultColor();
    }

    private void tapCard() {
        activity.findViewById(R.id.button_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part while the ad plays full screen: the main screen pauses, then resumes. */
    private void watchTheAd() {
        // Waits until the stored flag turns true, which is when the ad is showing. The pause and
        // resume that follow are what make the screen report the video.
        idleUntil("the ad", () -> ClientUtils.storeBoolean("sms.mProcessIntertitial"));
        controller.pause().resume();
    }

    @Test
    public void firstVisitWelcomesAndItsButtonOpensHelp() {
        // Built without skip_help, so this is treated as the first visit.
        activity = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();

        assertTrue(awaitDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT).contains(activity.getString(R.string.bienvenido_title)));
        clickDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT, R.id.button_aceptar);

        // Accepting the welcome starts NavigatorActivity on the help page for this app, in
        // Spanish.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigatorActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url").startsWith("http://www.help-pages.example/com.synerio.recargasgratisaargentina.html?lang=es"));
        // The first visit never asks the server for progress.
        assertEquals(0, server.calls("client_progress.php"));
    }

    @Test
    public void laterVisitsShowTheServersProgressAndAFilledAdTurnsTheCardGreen() {
        openWithProgress(40);

        // Progress is shown with two decimals and a comma, so 40 becomes "40,00%".
        assertEquals("40,00%", text(R.id.progreso));
        // One second of idling lets the bar's animation reach its final value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progress_bar_2)).getProgress());
        assertEquals(activity.getString(R.string.completa), text(R.id.progress_desc));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_button).getVisibility());
        // Green means an ad was filled for the card; the server counted one impression for it.
        assertEquals(activity.getColor(R.color.recargadobleacuba_verde), cardColor());
        assertEquals(1, account.impressions);
    }

    @Test
    public void withoutAnAdTheCardSaysNoVideo() throws Exception {
        // The ad network has nothing for the zone: the stand-in forgets the zone configured at start-up.
        Field zones = AdColony.class.getDeclaredField("sZones");
        zones.setAccessible(true);
        ((Set<?>) zones.get(null)).clear();
        openWithProgress(40);

        // With no ad the card is grey and the ad spinner is hidden.
        assertEquals(activity.getColor(R.color.recargadobleacuba_grey), cardColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_ad).getVisibility());
        tapCard();
        assertTrue(awaitDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT).contains(activity.getString(R.string.video_no_disponible_title)));
        // Tapping the card without an ad shows the "video not available" dialog and sends no share
        // request.
        assertEquals(0, server.calls("client_share_request.php"));
    }

    @Test
    public void aWatchedVideoRaisesTheProgressOnce() {
        openWithProgress(0);

        tapCard();
        // The first video comes with the server's explanation; accepting it plays the ad.
        assertTrue(awaitDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT).contains(activity.getString(R.string.tenemos_video)));
        clickDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT, R.id.button_aceptar);
        watchTheAd();
        // One watched video takes the progress from 0 to 20, so the card reads "20,00%".
        idleUntil("new progress", () -> text(R.id.progreso).equals("20,00%"));
        // Resuming again reports nothing more.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A single report to client_share_video.php, even after the extra pause and resume.
        assertEquals(1, server.calls("client_share_video.php"));
        assertEquals(20, account.progress);
    }

    @Test
    public void leavingBeforeTheNextAdOrDuringTheReportIsSafe() {
        openWithProgress(0);
        tapCard();
        awaitDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT);
        // The user leaves and comes back; the ad asked for again has not come when they accept.
        controller.pause().stop().restart().resume();
        clickDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT, R.id.button_aceptar);
        assertTrue(awaitDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT).contains(activity.getString(R.string.video_no_disponible_title)));
        clickDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT, R.id.button_aceptar);

        // The second tap plays the ad, which has loaded by now.
        tapCard();
        idleUntil("the ad", () -> ClientUtils.storeBoolean("sms.mProcessIntertitial"));
        // Back from the ad the report goes out, and the phone is turned before its answer.
        controller.pause().resume().recreate();
        // recreate builds a new activity instance, so the old reference is stale and has to be
        // fetched again.
        activity = controller.get();
        idleUntil("progress of the new screen", () -> text(R.id.progreso).equals("20,00%"));
        TestHost.idleAWhile();
        // No progress dialog is left behind on the recreated screen by the report that was in
        // flight.
        assertEquals(null, TestHost.dialog(activity, BaseActivity.PROGRESS_DIALOG_FRAGMENT));
        assertEquals(1, server.calls("client_share_video.php"));
    }

    @Test
    public void theLastVideoCongratulatesAndTheCompletedButtonOpensContacts() {
        // With the video already explained, the tap goes straight to the ad and no explanation
        // dialog appears.
        account.videoExplained = true;
        openWithProgress(80);

        tapCard();
        watchTheAd();
        // Starting from 80, one video fills the bar. The congratulation dialog appears while the
        // text still reads 80,00%, and accepting it moves the text to 100,00%.
        assertTrue(awaitDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT).contains("¡Barra completa!"));
        assertEquals("80,00%", text(R.id.progreso));
        clickDialog(activity, BaseActivity.INFO_DIALOG_FRAGMENT, R.id.button_aceptar);

        assertEquals("100,00%", text(R.id.progreso));
        assertEquals(activity.getString(R.string.completado), text(R.id.progress_desc));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_button).getVisibility());

        // With the bar full the server refuses another video, and the refusal is shown.
        idleUntil("next ad", () -> !((RotateLoading) activity.findViewById(R.id.loading_ad)).isStart());
        tapCard();
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains("Ya completaste la barra"));

        activity.findViewById(R.id.progress_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The completed button puts ContactsFragment into the content container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ContactsFragment);
    }
}
