/*
 * Tests the products screen opened for a name and a mobile: choosing an operator and a product,
 * confirming a top-up, and each refusal the server or the carrier's check produces. open() shows
 * the fragment as contacts does and waits for the progress dialog to close. row() idles first so
 * the RecyclerViews have bound their view holders, and buy() chains choosing a product, continuing
 * and confirming. The account's progress decides the server's answer: below 100 a top-up is
 * refused, and at 100 it is recorded and the progress drops to 0.
 */
package com.synerio.recargasgratis.fragments;

import static com.synerio.recargasgratis.TestHost.awaitDialog;
import static com.synerio.recargasgratis.TestHost.clickDialog;
import static com.synerio.recargasgratis.TestHost.content;
import static com.synerio.recargasgratis.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.synerio.library.activities.BaseActivity;
import com.synerio.library.utils.Constants;
import com.synerio.library.utils.CustomTypefaceSpan;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.TestHost;
import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProductsFragmentTest {

    private StubServer server;
    private StubServer.Account account;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.phone("device-products", "ar", true);
        activity = TestHost.openMain().get();
        account = server.account("device-products");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the products of that number, as Contacts does, and waits for the server's answer. */
    private void open(String name, String mobile) {
        activity.showFragment(ProductsFragment.newInstance(name, mobile));
        content(activity);
        idleUntil("products", () -> TestHost.dialog(activity, BaseActivity.PROGRESS_DIALOG_FRAGMENT) == null);
    }

    private RecyclerView operators() {
        return activity.findViewById(R.id.table_view_operators);
    }

    private RecyclerView products() {
        return activity.findViewById(R.id.table_view);
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // pending layout runs first.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(RecyclerView list, int position) {
        // Taps go to the row's container view, which carries the click.
        row(list, position).findViewById(R.id.container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The product is an adapter position. The method returns once the confirmation is accepted,
     * leaving the server's answer to the caller.
     */
    private void buy(int product) {
        tap(products(), product);
        activity.findViewById(R.id.continuar).performClick();
        awaitDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT);
        clickDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT, R.id.button_aceptar);
    }

    @Test
    public void operatorsAndProductsAreChosenByTapping() {
        open("Ana", "+5355512345");

        assertEquals("Ana", ((TextView) activity.findViewById(R.id.nombre)).getText().toString());
        assertEquals("+53 5 5512345", ((TextView) activity.findViewById(R.id.celular)).getText().toString());
        // A +53 5 mobile is offered two operators, Cubacel and Nauta.
        assertEquals("Cubacel | Nauta", TestHost.texts(operators()));
        assertNotNull(((ImageView) row(operators(), 0).findViewById(R.id.image)).getDrawable());
        // The selected operator, Cubacel at position 0 by default, is not veiled; the other one
        // is.
        assertEquals(View.GONE, row(operators(), 0).findViewById(R.id.veiled).getVisibility());
        assertEquals(View.VISIBLE, row(operators(), 1).findViewById(R.id.veiled).getVisibility());
        // Continue stays disabled until a product is chosen.
        assertFalse(activity.findViewById(R.id.continuar).isEnabled());
        assertEquals("250 CUP | Reciben 250 CUP de saldo | 500 CUP | Reciben 500 CUP de saldo", TestHost.texts(products()));

        // Choosing Nauta veils Cubacel and replaces the products with the hours plan.
        tap(operators(), 1);
        assertEquals(View.VISIBLE, row(operators(), 0).findViewById(R.id.veiled).getVisibility());
        assertEquals("5 horas | Reciben 5 horas de conexión", TestHost.texts(products()));
        // The image is checked by the resource id its drawable was created from, here the wifi
        // drawable.
        assertEquals(R.drawable.wifi, shadowOf(((ImageView) row(products(), 0).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        tap(products(), 0);
        assertEquals(View.GONE, row(products(), 0).findViewById(R.id.veiled).getVisibility());
        assertTrue(activity.findViewById(R.id.continuar).isEnabled());
    }

    @Test
    public void aConfirmedTopUpIsSentAndLaterReturnsToCredits() {
        // Progress 100 is what the stub server needs to accept the top-up.
        account.progress = 100;
        open("Ana", "+5355512345");

        tap(products(), 0);
        activity.findViewById(R.id.continuar).performClick();
        assertTrue(awaitDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT).startsWith("Cubacel 250 CUP | ¿Enviar 250 CUP al celular +53 5 5512345?"));
        // The question text is a Spanned, so its bold parts can be read back.
        Spanned text = (Spanned) ((TextView) TestHost.dialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT).getView().findViewById(R.id.text)).getText();
        // The CustomTypefaceSpan marks come in text order: the amount first, then the number.
        CustomTypefaceSpan[] bold = text.getSpans(0, text.length(), CustomTypefaceSpan.class);
        assertEquals("250 CUP", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
        assertEquals("+53 5 5512345", text.subSequence(text.getSpanStart(bold[1]), text.getSpanEnd(bold[1])).toString());
        clickDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT, R.id.button_aceptar);

        assertTrue(awaitDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT).startsWith(activity.getString(R.string.recarga_ok)));
        Map<String, String> recharge = account.recharges.get(0);
        assertEquals("+5355512345", recharge.get("number"));
        assertEquals("250", recharge.get("value"));
        // The accepted top-up is recorded with the number unspaced and the bare value, and the
        // account's progress is reset to 0.
        assertEquals(0, account.progress);

        // Cancelling the follow-up question returns to the credits screen without starting any
        // activity.
        clickDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT, R.id.button_cancelar);
        assertTrue(content(activity) instanceof MoPubCreditsFragment);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The top-up is in the history tab.
        TestHost.tapTab(activity, 1);
        // The history tab loads from the server, so the test waits for both the fragment and its
        // single row.
        idleUntil("history", () -> content(activity) instanceof HistoryFragment
                && ((ListView) activity.findViewById(R.id.table_view)).getAdapter().getCount() == 1);
        ListView history = activity.findViewById(R.id.table_view);
        assertTrue(TestHost.texts(history.getAdapter().getView(0, null, history)).startsWith("250CUP | Ana | +53 5 5512345"));
    }

    @Test
    public void rateAfterATopUpOpensTheStoreAndReturnsToCredits() {
        account.progress = 100;
        open("Ana", "+5355512345");
        // Position 1 is the 500 CUP product.
        buy(1);

        awaitDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT);
        // Accepting the follow-up question opens the store page through a VIEW intent and still
        // returns to credits.
        clickDialog(activity, BaseActivity.QUESTION_DIALOG_FRAGMENT, R.id.button_aceptar);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.market_url)), store.getData());
        assertTrue(content(activity) instanceof MoPubCreditsFragment);
    }

    @Test
    public void refusalsOfTheServerAreShown() throws Exception {
        // Progress under 100: the server refuses the top-up.
        open("Ana", "+5355512345");
        buy(0);
        // Progress was never set to 100 here, so the server refuses with its progress message.
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains("Completa la barra de progreso"));
        clickDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT, R.id.button_aceptar);

        // A number the carrier's check rejects.
        account.progress = 100;
        open("Luis", "+5363123456");
        // For this +53 6 number only Nauta is offered, so buy(0) picks the Nauta product.
        assertEquals("Nauta", TestHost.texts(operators()));
        buy(0);
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains(activity.getString(R.string.celular_invalido4)));
        clickDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT, R.id.button_aceptar);

        // A refusal of the carrier's check that has the letters OK in it.
        HttpServer carrier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        carrier.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("NOT OK".getBytes());
            exchange.close();
        });
        carrier.start();
        // Points the carrier check at the local server. The answer contains the letters OK but
        // must still count as a refusal.
        Constants.kRDC_S2 = "http://127.0.0.1:" + carrier.getAddress().getPort() + "/";
        open("Ana", "+5355512345");
        buy(0);
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains(activity.getString(R.string.celular_invalido4)));
        clickDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT, R.id.button_aceptar);
        // Stopped with no delay once its single check is done.
        carrier.stop(0);

        // A number nothing is sold for.
        open("Casa", "+5378612345");
        // No products for this number, and the error names the number as it was passed in,
        // unspaced.
        assertTrue(awaitDialog(activity, BaseActivity.ERROR_DIALOG_FRAGMENT).contains("No hay productos para +5378612345"));
        // None of the refused attempts recorded a top-up.
        assertTrue(account.recharges.isEmpty());
    }
}
