package com.synerio.library.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.synerio.library.data.model.User;
import com.synerio.library.data.services.BaseService;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.FontManager;
import com.synerio.library.utils.ViewUtils;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Application object, holding shared state for the whole app.
 */
public class App extends MultiDexApplication {
    private SharedPreferences mPrefs;
    private User mUser;
    /**
     * Static handle to the application object. It is set in onCreate and is null before that.
     */
    private static App mInstance;

    // Whether a like is required:
    private Boolean mLikeRequired = true;

    // Information about the local user:
    private String mMyMobile = "";
    private Integer mMySMS = 0;
    private String mMyName = "";

    // Country of user connected to balance topups:
    private String mSendBalanceCountry = "";

    /**
     * Offline flag for this session.
     */
    private Boolean mOffline = false;

    /**
     * The location of the user's handset, if known.
     */
    public Location myLocation;

    /**
     * Standard application constructor:
     */
    public App() {}

    /**
     * Prepares services, the stored user settings and the current user.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Prepare the fonts manager:
        FontManager.init(getAssets());

        // Prepare all services:
        BaseService.init(this);

        // Prepare any util:
        ViewUtils.init(this);
        ClientUtils.init(this);

        // My personal settings:
        mMyMobile = ClientUtils.storeString("mobile");
        mMyName = ClientUtils.storeString("name");
        mMySMS = ClientUtils.storeInt("saldo_sms");
        mSendBalanceCountry = ClientUtils.storeString("send_balance");

        // Store instance for future use:
        mInstance = this;

        // Try to load the current user, if there is one:
        mPrefs = mInstance.getSharedPreferences(ClientUtils.preferences(), Context.MODE_PRIVATE);
        // The stored user is parsed only when the "user" key exists. Malformed JSON is logged and
        // leaves the user null, so startup still completes.
        if (mPrefs.contains("user")) {
            try {
                mUser = User.fromJson(mPrefs.getString("user", "{}"));
            } catch (Exception e) {
                Log.e("CANDELA", "Error", e);
                mUser = null;
            }
        }

        // Development: the current user is:
        Log.d("CANDELA", "Current user: " + mUser);

        // Report owner:
        Log.d("CANDELA", "App.onCreate: " + this);

        // Boot Firebase:
        FirebaseApp.initializeApp(getApplicationContext());
    }

    /**
     * Retrieves the current user, if any.
     * @return User instance of current user.
     */
    public User getCurrentUser() {
        return mUser;
    }

    /**
     * Return the preference manager for this application:
     *
     * @return The array of preferences.
     */
    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    /**
     * Set the current user in the engine.
     *
     * @param v User instance of current user.
     */
    public void setUser(User v) {
        // Only replaces the in-memory user. Nothing here writes it to the preferences.
        mUser = v;
    }

    /**
     * Return the application instance.
     * @return App
     */
    public static App getApp() {
        return mInstance;
    }

    /**
     * Retrieves the country of the balance sender for this session.
     * @return  String
     */
    public String getSendBalanceCountry() {
        return mSendBalanceCountry;
    }

    /**
     * Stores the country of the balance sender for this session.
     * @param mSendBalanceCountry
     */
    public void setSendBalanceCountry(String mSendBalanceCountry) {
        this.mSendBalanceCountry = mSendBalanceCountry;
    }

    /**
     * Returns true if a like is required.
     * @return
     */
    public Boolean getLikeRequired() {
        return mLikeRequired;
    }

    /**
     * Set/unset the required like condition.
     * @param likeRequired
     */
    public void setLikeRequired(Boolean likeRequired) {
        mLikeRequired = likeRequired;
    }

    /**
     * Retrieve the user's mobile.
     * @return
     */
    public String getMyMobile() {
        return mMyMobile;
    }

    /**
     * Store the user's mobile number.
     * @param myMobile
     */
    public void setMyMobile(String myMobile) {
        // In-memory only. VerifyActivity sets this after a successful code check, and it is
        // reloaded from storage on the next start.
        mMyMobile = myMobile;
    }

    /**
     * Retrieve the user's SMS count.
     * @return mMySMS
     */
    public Integer getMySMS() {
        return mMySMS;
    }

    /**
     * Set the user's SMS count.
     * @param mySMS
     */
    public void setMySMS(Integer mySMS) {
        // In-memory only, like the mobile. VerifyActivity sets it from the server balance after
        // verification.
        mMySMS = mySMS;
    }

    public String getMyName() {
        return mMyName;
    }

    public void setMyName(String mMyName) {
        this.mMyName = mMyName;
    }

    public Boolean getOffline() {
        return mOffline;
    }

    public void setOffline(Boolean offline) {
        mOffline = offline;
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setMyLocation(Location myLocation) {
        this.myLocation = myLocation;
    }

    @Override
    public String toString() {
        return "App{" +
                "mLikeRequired=" + mLikeRequired +
                ", mMyMobile='" + mMyMobile + '\'' +
                ", mMySMS=" + mMySMS +
                ", mMyName='" + mMyName + '\'' +
                ", mSendBalanceCountry='" + mSendBalanceCountry + '\'' +
                ", mOffline=" + mOffline +
                ", myLocation=" + myLocation +
                ", mUser=" + mUser +
                '}';
    }

    /**
     * Analytics charge event; builds the event data without sending it.
     * @param value
     * @param product
     * @param cost
     * @param currency
     * @param phoneNumber
     */
    public void analytics_charge(Integer value, Integer product, Float cost, String currency, String phoneNumber) {
        // Any exception while building the event data is logged and swallowed, so callers never
        // see it.
        try {
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("Amount", cost);
            eventData.put("Currency", currency);
            eventData.put("TopUpItem", product);
            Log.d("CANDELA", "Charged ID: " + value);
            eventData.put("Charged ID", value);
            ArrayList<Map<String, Object>> items = new ArrayList<>();
            Map<String, Object> item = new HashMap<>();
            item.put("Number", phoneNumber);
            item.put("Quantity", 1);
            items.add(item);
        }
        catch( Exception e ) {
            Log.e("CANDELA", "Error: " + e.getMessage(), e);
        }
    }

    /**
     * Custom analytics event hook; does nothing.
     * @param name
     * @param properties
     */
    public void analytics_event(final String name, final Map<String, Object> properties) {
    }
}
