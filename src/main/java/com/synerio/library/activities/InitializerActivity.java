/*
 * Start-up screen that fetches the client's session from DataService before handing over to the
 * activity named by the init_class string. onCreate records any tapped push notification and
 * schedules a reminder. It then either offers an offline start from stored values or calls
 * initializeClient. The reply goes through processInitResponse, which copies fields into App and
 * ClientUtils storage, then starts the next screen or shows the retry state. A reply that arrives
 * while the activity is stopped is dropped through mInitDropped, and onStart sends the request
 * again.
 */
package com.synerio.library.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.synerio.library.R;
import com.synerio.library.app.App;
import com.synerio.library.data.model.User;
import com.synerio.library.data.services.DataService;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.Constants;
import com.synerio.library.utils.MapUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InitializerActivity extends BaseActivity {

    /**
     * Created in onCreate; onStop cancels requests in this queue tagged with the class name, and
     * onDestroy stops the queue.
     */
    private RequestQueue mRequestQueue = null;

    /**
     * connectionAnimation shows only the spinner, and connectionErrorAnimation shows only the
     * label and the retry button.
     */
    private Button mConnectAgainButton = null;
    private TextView mConnectLabel = null;
    private ProgressBar mConnectProgressView = null;

    /** Set when the init reply came while the screen was stopped; onStart asks again. */
    private boolean mInitDropped = false;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initializer);

        // The reminder is scheduled on every creation, before any extras or connection handling.
        unvisitedNotification();

        if (getIntent().getExtras() != null) {
            Log.d("CANDELA", "Extras found!");

            // A non-empty "notification" extra marks a launch from a tapped notification. Its
            // title, msg and promo_id extras are read, with empty strings for missing ones.
            if (!TextUtils.isEmpty(getIntent().getExtras().getString("notification", ""))) {
                String promoId = getIntent().getExtras().getString("promo_id", "");
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", getIntent().getExtras().getString("title", ""));
                params.put("msg", getIntent().getExtras().getString("msg", ""));
                params.put("promo_id", promoId);
                Log.d("CANDELA", "PromoID=" + promoId);
                // A non-empty promo id is kept in ClientUtils storage; the read receipt is sent
                // either way.
                if (!TextUtils.isEmpty(promoId)) {
                    ClientUtils.store("promo_id", promoId);
                }
                DataService.getInstance().notificationReaded(params);
            } else
                Log.d("CANDELA", "Notif *NOT* found");
        }

        // Splits the number's digits in two halves, multiplies them and logs the first four digits of the product
        String m = "" + ("+5355512345".substring(1)), m1 = m.substring(m.length() - (int)Math.round(m.length() * 0.5), m.length()), m2 = m.substring(0, m.length() - (int)Math.round(m.length() * 0.5));
        // longValue truncates the float product, and a float holds only about seven significant
        // digits, so a longer product loses its low digits; substring(0, 4) needs at least four
        // characters in t.
        String t = "" + new Float(new Float(m1) * new Float(m2)).longValue(), d = t.substring(0, 4);
        Log.d("CANDELA", "m1: " + m1 + " m2: " + m2 + " base: " + t);
        Log.d("CANDELA", "COFF: " + d);

        mRequestQueue = Volley.newRequestQueue(this);

        mConnectAgainButton = findViewById(R.id.initializer_try_again_button);
        mConnectAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Retrying calls initializeClient again, which first switches back to the loading
                // state.
                initializeClient();
            }
        });

        mConnectLabel = findViewById(R.id.initializer_no_connection_label);
        mConnectProgressView = findViewById(R.id.initializer_loading_progress);

        Log.d("CANDELA", "onCreate.Notification Extras: " + getIntent().getExtras());

        // Shows the toast for the launch intent; onNewIntent does the same for intents delivered
        // to an existing instance.
        if (getIntent().getExtras() != null) {
            showNotification(getIntent().getExtras());
        }

        // Sets the process-wide default locale to Spanish with no country, which affects later
        // locale-dependent formatting across the app, not just on this screen.
        Locale initialLocale = new Locale("es", "");
        Locale.setDefault(initialLocale);

        // The offline dialog is offered only when there is no connection and ClientUtils allows
        // it. In every other case initializeClient is tried, and on a request error it falls back
        // to the retry state.
        if (!ClientUtils.isConnected() && ClientUtils.isAllowedOffline())
            showInfoDialog(getString(R.string.not_connected_title), getString(R.string.not_connected_msg_but_allowed), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fills App from the values processInitResponse stored with ClientUtils.store,
                    // so an offline start uses the last successful init; like_required is forced
                    // off.
                    getBaseApplication().setOffline(true);
                    getBaseApplication().setMyMobile(ClientUtils.storeString("mobile"));
                    getBaseApplication().setMySMS(ClientUtils.storeInt("saldo_sms"));
                    getBaseApplication().setMyName(ClientUtils.storeString("name"));
                    getBaseApplication().setLikeRequired(false);
                    startAppWithAnimation();
                }
            });
        else
            initializeClient();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("CANDELA", "onNewIntent.Notification Extras: " + intent.getExtras());
        if (intent.getExtras() != null) {
            showNotification(intent.getExtras());
        }
    }

    /**
     * An empty title falls back to title_notif. The toast is shown only when the "msg" extra is
     * non-empty.
     */
    private void showNotification(Bundle extras) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.notification, null);

        String title = extras.getString("title");
        if (title == null || title.length() == 0) title = getString(R.string.title_notif);

        String message = extras.getString("msg");
        if (message == null || message.length() == 0) message = "";

        ((TextView) layout.findViewById(R.id.title)).setText(title);
        ((TextView) layout.findViewById(R.id.message)).setText(message);

        if (!TextUtils.isEmpty(message)) {
            // The toast carries the inflated layout, centred vertically, so it shows both title
            // and message.
            final Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("CANDELA", "InitializerActivity.onStart");
        // The flag is cleared before resending, so a later onStart does not send the request again
        // unless another reply is dropped.
        if (mInitDropped) {
            mInitDropped = false;
            initializeClient();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mRequestQueue.cancelAll(this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRequestQueue.stop();
    }

    private void connectionAnimation() {
        Log.d("CANDELA", "connectionAnimation");
        mConnectLabel.setVisibility(View.INVISIBLE);
        mConnectAgainButton.setVisibility(View.INVISIBLE);
        mConnectProgressView.setVisibility(View.VISIBLE);
    }

    private void connectionErrorAnimation() {
        Log.d("CANDELA", "connectionErrorAnimation");
        mConnectLabel.setVisibility(View.VISIBLE);
        mConnectAgainButton.setVisibility(View.VISIBLE);
        mConnectProgressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Every key is optional. Each key present updates App, and name, mobile and saldo_sms are also
     * stored for offline starts. Numbers go through Float, so a like_required of "1.0" becomes 1
     * and true, and a saldo_sms of "12.0" becomes 12.
     */
    private void processInitResponse(Map<String, Object> response) {

        String title = getString(R.string.atencion);
        String message = null;
        String token = null;
        String error = null;

        App application = getBaseApplication();

        if (response.containsKey("name")) {
            application.setMyName(response.get("name").toString());
            ClientUtils.store("name", application.getMyName());
        }
        if (response.containsKey("mobile")) {
            application.setMyMobile(response.get("mobile").toString());
            ClientUtils.store("mobile", application.getMyMobile());
        }
        if (response.containsKey("like_required")) {
            application.setLikeRequired(1 == Float.valueOf(response.get("like_required").toString()).intValue());
        }
        if (response.containsKey("saldo_sms")) {
            application.setMySMS(Float.valueOf(response.get("saldo_sms").toString()).intValue());
            ClientUtils.store("saldo_sms", "" + application.getMySMS());
        }

        if (response.containsKey("send_balance")) {
            application.setSendBalanceCountry(response.get("send_balance").toString());
        }

        if (response.containsKey("token"))
            token = response.get("token").toString();

        // The user entry is cast to a Map, its fields are read through MapUtils, and the built
        // User is set on App.getApp().
        if (response.containsKey("user")) {
            Map<String, Object> user = (Map<String, Object>) response.get("user");
            Log.d("CANDELA", "Found user: " + user);
            User U = new User();
            U.Sms = MapUtils.getInt("sms", user);
            U.Email = MapUtils.getString("email", user);
            U.Name = MapUtils.getString("name", user);
            U.Surname = MapUtils.getString("surname", user);
            U.Mobile = MapUtils.getString("mobile", user);
            U.Address = MapUtils.getString("address", user);
            U.Longitude = MapUtils.getDouble("longitude", user);
            U.Latitude = MapUtils.getDouble("latitude", user);

            App.getApp().setUser(U);

        } else {
            Log.d("CANDELA", "User NOT found!");
        }

        if (response.containsKey("error"))
            error = response.get("error").toString();

        if (response.containsKey("msg"))
            message = response.get("msg").toString();

        if (response.containsKey("title"))
            title = response.get("title").toString();

        Log.d("CANDELA", "Token user: " + token + " with app: " + application);

        // A token marks success. It is stored under kTOKEN_KEY and push registration is requested
        // before moving on. A msg in the reply is shown first, under the reply's title or the
        // atencion default, and its button starts the app.
        if (token != null) {
            ClientUtils.store(Constants.kTOKEN_KEY, token);
            ClientUtils.requestPushNotifications();

            if (message != null) {
                showInfoDialog(title, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startAppWithAnimation();
                    }
                });
            } else {
                startAppWithAnimation();
            }
        } else {

            // Without a token, the error text, if any, is shown and the retry state returns,
            // whatever else the reply set in App.
            if (error != null)
                showErrorDialog(error);

            connectionErrorAnimation();
        }
    }

    /**
     * Shows the loading state first. Any error from initClient returns to the retry state. A reply
     * that comes while the screen is stopped is dropped, and the request is sent again on start.
     */
    private void initializeClient() {

        connectionAnimation();

        DataService.getInstance().initClient(new DataService.MapListener() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                if (!replyDropped()) processInitResponse(response);
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException ex) {
                if (!replyDropped()) connectionErrorAnimation();
            }
        });
    }

    /**
     * Records and returns whether the activity is below STARTED. Skipping the UI work then keeps
     * dialogs and activity launches from running while stopped.
     */
    private boolean replyDropped() {
        mInitDropped = !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        return mInitDropped;
    }

    /**
     * If the class named by init_class cannot be loaded, nothing starts and the retry state is
     * shown. On success this activity finishes, so Back does not return to it, and the fade-in
     * transition is applied after startActivity and finish.
     */
    private void startAppWithAnimation() {
        Class goToClass = null;
        try {
            goToClass = Class.forName(getString(R.string.init_class));
        } catch (Exception ex) {
            Log.e("CANDELA", "Error startAppWithAnimation: " + ex.getMessage());
        }
        if (goToClass != null) {
            Intent main = new Intent(this, goToClass);
            startActivity(main);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
        } else {
            Log.e("CANDELA", "Initializer Class <" + getString(R.string.init_class) + "> NOT FOUND");
            connectionErrorAnimation();
        }
    }

    private void unvisitedNotification() {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);

        // 21 days from now
        calendar.add(Calendar.MINUTE, 30240);
        Date notificationTime = calendar.getTime();

        // Schedules a local notification with id 0 at the computed time, which is measured from
        // now on each creation.
        ClientUtils.createNotification(0, getString(R.string.dale), getString(R.string.app_name), getString(R.string.notif_unvisited), notificationTime);
    }
}
