/*
 * Tests the history tab against the stub server's account for this device. Each test fills
 * account.recharges with maps from recharge() before the tab loads. It opens the tab with a tap
 * and waits until the progress dialog is gone before reading any rows. rows() inflates every
 * adapter position, so the checks cover all entries, not only the ones on screen. The tests cover
 * segment filtering, the empty view, pull to refresh, leaving during a reload, and a rejected
 * session.
 */
package com.synerio.recargasgratis.fragments;

import static com.synerio.recargasgratis.TestHost.awaitDialog;
import static com.synerio.recargasgratis.TestHost.content;
import static com.synerio.recargasgratis.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synerio.library.activities.BaseActivity;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.TestHost;
import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    private StubServer server;
    private StubServer.Account account;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.phone("device-history", "ar", true);
        activity = TestHost.openMain().get();
        account = server.account("device-history");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one top-up in the shape the server lists them. horas and result are left out of the
     * map when null, not stored as null. The tid also supplies the single day digit of
     * creation_date, so tid "3" shows as day 03; a tid longer than one digit would break the
     * timestamp.
     */
    private static Map<String, String> recharge(String tid, String number, String value, String currency, String horas, String result) {
        Map<String, String> recharge = new LinkedHashMap<>();
        recharge.put("tid", tid);
        recharge.put("number", number);
        recharge.put("name", "Ana");
        recharge.put("value", value);
        recharge.put("currency", currency);
        if (horas != null) recharge.put("horas", horas);
        if (result != null) recharge.put("result", result);
        recharge.put("creation_date", "2026-12-0" + tid + " 10:30:00");
        return recharge;
    }

    /** Opens the history tab with a tap, as the user does, and waits for the list. */
    private void openHistory() {
        TestHost.tapTab(activity, 1);
        assertTrue(content(activity) instanceof HistoryFragment);
        // The progress dialog going away is the sign that the history request has finished.
        idleUntil("history", () -> TestHost.dialog(activity, BaseActivity.PROGRESS_DIALOG_FRAGMENT) == null);
    }

    private ListView list() {
        return activity.findViewById(R.id.table_view);
    }

    /** The rows' texts, one string a row. */
    private String rows() {
        StringBuilder out = new StringBuilder();
        ListView list = list();
        // Passing null as convertView inflates a fresh row for each position, so rows that are off
        // screen are read as well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(TestHost.texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return out.toString();
    }

    private void segment(int id) {
        // The main looper is idled after the tap so the segment's filter has been applied before
        // the rows are read.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheTopUpsAndFiltersThemBySegment() {
        account.recharges.add(recharge("3", "+5355512345", "250", "CUP", null, "1"));
        account.recharges.add(recharge("2", "ana@nauta.com.cu", "5", "h", "1", "0"));
        account.recharges.add(recharge("1", "+5352223344", "500", "CUP", null, null));
        openHistory();

        // Rows keep insertion order. CUP amounts are shown as value plus currency with no space,
        // and hours as "5 h.". Numbers are spaced the same way as in contacts, and every row ends
        // in "0,00€".
        assertEquals("250CUP | Ana | +53 5 5512345 | 03/12/2026 10:30 | 0,00€\n"
                + "5 h. | Ana | ana@nauta.com.cu | 02/12/2026 10:30 | 0,00€\n"
                + "500CUP | Ana | +53 5 2223344 | 01/12/2026 10:30 | 0,00€\n", rows());
        // tipo_1 keeps only the CUP top-up whose result is "1"; the CUP entry without a result is
        // left out too.
        segment(R.id.tipo_1);
        assertEquals("250CUP | Ana | +53 5 5512345 | 03/12/2026 10:30 | 0,00€\n", rows());
        // tipo_2 leaves two rows, and the hours top-up comes first.
        segment(R.id.tipo_2);
        assertEquals(2, list().getAdapter().getCount());
        assertTrue(rows().startsWith("5 h."));
        // tipo_0 brings back all three rows, and the empty view stays hidden.
        segment(R.id.tipo_0);
        assertEquals(3, list().getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.table_view_empty).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsAnEmptyHistory() throws Exception {
        openHistory();
        // With no top-ups the empty view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.table_view_empty).getVisibility());

        account.recharges.add(recharge("1", "+5355512345", "250", "CUP", null, "1"));
        // The host's part of the pull gesture: the layout's refresh listener fires.
        SwipeRefreshLayout pull = activity.findViewById(R.id.pull2refresh);
        // The refresh listener is read through reflection from SwipeRefreshLayout's private
        // mListener field, because the layout has no getter for it. Renaming that field in the
        // library breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turns the spinner on as the gesture would, so the test can check that the reload turns
        // it off again.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();

        idleUntil("reloaded list", () -> list().getAdapter().getCount() == 1);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.table_view_empty).getVisibility());
        // The fragment must clear the refreshing state once the reload has arrived.
        assertTrue(!pull.isRefreshing());
    }

    @Test
    public void leavingTheTabDuringAPullIsSafe() throws Exception {
        openHistory();
        SwipeRefreshLayout pull = activity.findViewById(R.id.pull2refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        TestHost.tapTab(activity, 2);

        // Two calls to client_misrecargas.php are the tab's first load plus the pull's reload,
        // which still goes out after the tab has changed.
        idleUntil("second load", () -> server.calls("client_misrecargas.php") == 2);
        // Gives the late answer time to arrive; the test passes when that answer neither crashes
        // nor pulls the screen away from settings.
        TestHost.idleAWhile();
        assertTrue(content(activity) instanceof SettingsFragment);
    }

    @Test
    public void aServerErrorIsShown() {
        // An identifier the stub server does not know makes it reject the session, and the
        // fragment shows the server's message.
        ClientUtils.store("recargadobleacuba_identifier_for_vendor", "unknown-token");
        openHistory();
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains("Sesión no válida"));
    }
}
