package com.synerio.library.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.synerio.library.R;
import com.synerio.library.app.App;
import com.synerio.library.data.services.DataService;
import com.synerio.library.receivers.AlarmReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static holder of one shared Context. Every method except notificationChannel reads mContext, so
 * init must run first; clientHeaders and clientInfo throw UnsupportedOperationException when it
 * has not.
 */
public class ClientUtils {

    /**
     * Replaced only while null or an Application. Once a non-Application context is held, init
     * ignores every later call.
     */
    private static Context mContext;

    /**
     * Init the client utils
     * @param context Context
     */
    public static void init(Context context){
        // A held Application context may be swapped for any later one, such as an Activity. A held
        // Activity or Service is never replaced.
        if ((mContext == null) || (mContext instanceof Application)){
            mContext = context;
            Log.i(Constants.LOG_TAG, "ClientUtils initialized with " + mContext);

            if (mContext instanceof Activity){
                // AdColony is configured only when the adopted context is an Activity and the app
                // id resource is non-empty. An Activity is adopted at most once, so this runs at
                // most once per held context.
                if ((!TextUtils.isEmpty(mContext.getString(R.string.adcolony_app_id)))){
                    Log.i(Constants.LOG_TAG,"Configuring adcolony with app " + mContext.getString(R.string.adcolony_app_id) +
                            " and zone " + mContext.getString(R.string.adcolony_zone_id));

                    AdColony.configure((Activity) mContext, mContext.getString(R.string.adcolony_app_id),
                            mContext.getString(R.string.adcolony_zone_id));
                }
            }
        } else {
            Log.i(Constants.LOG_TAG, "ClientUtils *ALREADY* initialized with " + mContext + ". Skipping " + context);
        }
    }

    /**
     * Resume the client
      * @param context Context
     */
    public static void resume(Context context){
        Log.i(Constants.LOG_TAG, "ClientUtils resuming client...");

        // Same rule as init: the context changes only while the held one is null or an
        // Application.
        ClientUtils.init(context);
    }

    /**
     * Headers of the client
     * @return Map
     */
    public static Map<String, String> clientHeaders() {
        if (mContext == null) throw new UnsupportedOperationException("ClientUtils not initialized");

        Map<String, String> headers = new HashMap<>();
        SharedPreferences preferences = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);

        // Milliseconds since the epoch, as a decimal string.
        headers.put(Constants.kHEADER_TIMESTAMP, "" + System.currentTimeMillis());
        headers.put(Constants.kHEADER_APP, mContext.getPackageName());
        // Empty string when no token is stored under kTOKEN_KEY.
        headers.put(Constants.kHEADER_TOKEN, preferences.getString(Constants.kTOKEN_KEY, ""));

        // Digest of "deviceId|deviceName|model", with DigestUtils.md5 appending its own suffix
        // before hashing. Changing any part, separator or order changes the value. The bytes/UTF-8
        // round trip leaves the name unchanged where the default charset is UTF-8, as on Android.
        headers.put(Constants.kHEADER, (DigestUtils.md5(getDeviceId()
                + "|" + new String(getDeviceName().getBytes(), Charset.forName("UTF8"))
                + "|" + getDeviceModel())));

        return headers;
    }

    /**
     * Get the device info
     * @return Map<String, String>
     */
    public static Map<String, String> clientInfo(){
        if (mContext == null) throw new UnsupportedOperationException("ClientUtils not initialized");

        PackageManager packageManager = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        String version;

        try {
            version = packageManager.getPackageInfo(packageName, 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup sends an empty version rather than failing the whole map.
            e.printStackTrace();
            version = "";
        }

        Map<String, String> map = new HashMap<>();
        map.put("locale", Locale.getDefault().toString());
        map.put("name", getDeviceName());
        map.put("model", getDeviceModel());
        map.put("system_name", "Android");
        map.put("system_version", Build.VERSION.RELEASE);
        // May be null; HashMap accepts null values.
        map.put("serial", getDeviceSerialNumber());
        map.put("identifier_for_vendor", getDeviceId());
        map.put("app", packageName);
        map.put("version", version);
        // Reflects only whether Play services are available, not whether a push token exists.
        map.put("push_enabled", checkPlayServices() ? "1" : "0");
        map.put("carrier_country", carrierCountry());
        map.put("carrier_prefix", carrierPrefix());
        map.put("conn_ssid", connectionInfo());
        map.put("conn_type", connectionType());

        // The stored mobile must be one leading character followed by at least two digits.
        // Otherwise a half is empty or non-numeric and new Float throws NumberFormatException out
        // of clientInfo.
        if (!TextUtils.isEmpty(getMyMobile())){
            String myMobile = getMyMobile().substring(1);
            // The right half takes the extra digit when the length is odd. "+123456" gives 123 *
            // 456 = 56088. "+12345" gives middle = round(2.5) = 3, so 12 * 345 = 4140.
            int middle = (int) Math.round((myMobile.length() * 0.5));
            String right = myMobile.substring(myMobile.length() - middle, myMobile.length());
            String left = myMobile.substring(0, myMobile.length() - middle);

            // Float holds integers exactly only up to 2^24 (16777216). Larger products lose low
            // digits before longValue.
            Float res = new Float(right) * new Float(left);

            map.put("carrier_coff", "" + res.longValue());
        }

        // location
        try {
            // The application object must be App. A failed cast or any other exception is caught
            // below, and the coordinates are simply left out.
            if (((App)mContext.getApplicationContext()).myLocation != null) {
                map.put("latitude", "" + ((App) mContext.getApplicationContext()).myLocation.getLatitude());
                map.put("longitude", "" + ((App) mContext.getApplicationContext()).myLocation.getLongitude());
            }
        } catch (Exception e) {
            Log.w(Constants.LOG_TAG, "No LOCATION FOUND");
        }

        return map;
    }

    /**
     * Get the device serial number
     * @return String
     */
    private static String getDeviceSerialNumber() {
        try {
            // Read through reflection. Any failure returns null, which clientInfo stores as the
            // "serial" value.
            return (String) Build.class.getField("SERIAL").get(null);

        } catch (Exception ignored) {
            Log.e(Constants.LOG_TAG, "[ERROR] Error!", ignored);
            return null;
        }
    }

    /**
     * Get the device ID
     * @return String
     */
    private static String getDeviceId() {
        String device;

        try {
            // Falls back to "NoAndroidId" only when the lookup throws.
            device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        } catch (Exception ignored) {
            Log.e(Constants.LOG_TAG, "[ERROR] Error!", ignored);
            device = "NoAndroidId";
        }

        return device;
    }

    /**
     * Get the device name depending of the SDK version
     * @return String
     */
    private static String getDeviceName() {
        // From Android 11 (R) the name comes from settings; earlier versions use the Bluetooth
        // adapter name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getDeviceNameAlt();
        }

        // Bluetooth adapter name on older versions
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if ((adapter != null) && (adapter.getName() != null)) {
                return adapter.getName();
            }
            return "no-name";

        } catch (Throwable ignored) {
            // Any Throwable, such as a missing Bluetooth permission, yields "name-error". No
            // adapter or no name yields "no-name".
            Log.e(Constants.LOG_TAG, ignored.getMessage());
            return "name-error";
        }
    }

    /**
     * Get the device name
     * @return String
     */
    private static String getDeviceNameAlt() {
        String deviceName;
        try {
            // Lookup order: Global DEVICE_NAME, then Secure "bluetooth_name", then "name-error". A
            // thrown error gives "name-android12-error", so each path leaves a distinct value.
            deviceName = Settings.Global.getString(mContext.getContentResolver(), Settings.Global.DEVICE_NAME);

            // Fall back to the bluetooth name
            if (deviceName == null) {
                deviceName = Settings.Secure.getString(mContext.getContentResolver(), "bluetooth_name");
            }

            Log.d(Constants.LOG_TAG, "Device name Android12: " + deviceName);
            if (deviceName == null){
                deviceName = "name-error";
            }

        } catch (Throwable ignored) {
            Log.e(Constants.LOG_TAG, ignored.getMessage(), ignored);
            deviceName = "name-android12-error";
        }
        return deviceName;
    }

    /**
     * Get the model of the device
     * @return String
     */
    private static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix check avoids repeating the maker. Maker "abc" with model "abc X1"
        // gives "Abc X1"; with model "X1" it also gives "Abc X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Capitalize the model name
     * @param s String
     * @return String
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character is upper-cased; the rest is kept as is.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Check the google services availability
     * @return boolean
     */
    private static boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        // Any result other than SUCCESS counts as unavailable, including ones the user could
        // resolve.
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e(Constants.LOG_TAG, "This device is not supported.");
            return false;
        }
        return true;
    }

    /**
     * Register the callback be notified when push notifications are coming
     */
    public static void requestPushNotifications(){
        Log.d(Constants.LOG_TAG, "Registering for push...");

        // The sender id comes from manifest meta-data. Without it, nothing is registered.
        if (ClientUtils.getSenderId() == null)
            throw new UnsupportedOperationException(Constants.kSENDER_ID + " not initialized");

        ClientUtils.registerForPush();
    }

    /**
     * Get the sender_id for push notifications
     * @return String
     */
    private static String getSenderId() {
        String senderId = null;
        try {
            ApplicationInfo app = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = app.metaData;
            if (bundle != null){
                senderId = bundle.getString(Constants.kSENDER_ID);
                // Meta-data that is purely numeric is stored as an integer, and getString returns
                // null for it. The value may therefore carry a prefix up to the first ':', which
                // is dropped: "x:12345" gives "12345".
                if ((senderId != null)&&(senderId.indexOf(":") != -1)){
                    senderId = senderId.substring(senderId.indexOf(":") + 1 );
                }

                Log.i(Constants.LOG_TAG, "SENDER_ID: " + senderId);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
        }

        return senderId;
    }

    /**
     * Register the callback be notified when push notifications are coming
     */
    private static void registerForPush() {
        Log.d(Constants.LOG_TAG, "SENDER_ID: " + getSenderId());

        //Check device for Play Services APK.
        if (checkPlayServices()) {
            String regid = getRegistrationId();
            Log.d(Constants.LOG_TAG, "Current push_token: " + regid);

            // Empty means nothing is stored, or the id was stored under a different versionCode.
            if (regid.isEmpty()) {
                registerInBackground();

            } else {
                Log.i(Constants.LOG_TAG, "push_token already registered");
                // A valid stored token is uploaded again on every registration request.
                uploadToken(regid);
            }

        } else {
            Log.e(Constants.LOG_TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Gets the current registrationId for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private static String getRegistrationId() {
        SharedPreferences prefs = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString(Constants.kPROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(Constants.LOG_TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(Constants.kPROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        // Integer.MIN_VALUE is the default when no version was saved, so an id stored without a
        // version never matches and is treated as stale.
        if (registeredVersion != currentVersion) {
            Log.i(Constants.LOG_TAG, "App version changed.");
            return "";
        }

        Log.d(Constants.LOG_TAG, "Already registered for push!");
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regid The registration ID.
     */
    public static void storeRegistrationId(String regid) {
        final SharedPreferences prefs = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion();
        Log.i(Constants.LOG_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.kPROPERTY_REG_ID, regid);
        editor.putInt(Constants.kPROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously. From RegisterAsyncTask this runs on the worker thread.
        editor.commit();
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private static void registerInBackground() {
        // AsyncTask.execute must be called from the main thread. When no valid token is stored,
        // that also applies to requestPushNotifications.
        new RegisterAsyncTask().execute((Void) null);
    }

    /**
     * Upload the token to our own server
     *
     * @param gcmToken String
     */
    public static void uploadToken(final String gcmToken){
        DataService.getInstance().uploadToken(gcmToken);
    }

    /**
     * The channel the app's notifications are posted on, created when missing: Android 8 and later
     * drop a notification without one
     * @param context Context
     * @return String
     */
    public static String notificationChannel(Context context) {
        // Creating a channel whose id already exists does not reset the importance the user chose,
        // so this is safe to call before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(Constants.kNOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return Constants.kNOTIFICATION_CHANNEL;
    }

    /**
     * Create a new notification
     * @param id Integer
     * @param action String
     * @param title String
     * @param body String
     * @param dateTime Date
     */
    public static void createNotification(Integer id, String action, String title, String body, Date dateTime) {
        createNotification(id, action, title, body, dateTime, null);
    }

    /**
     * Create a new notification
     * @param id Integer
     * @param action String
     * @param title String
     * @param body String
     * @param dateTime Date
     * @param iconUrl String
     */
    public static void createNotification(Integer id, String action, String title, String body, Date dateTime, String iconUrl) {
        // The id is the PendingIntent request code. Scheduling again with the same id replaces the
        // earlier alarm.
        cancelNotification(id);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        Intent alarmReceiverIntent = new Intent(mContext, AlarmReceiver.class);
        alarmReceiverIntent.putExtra("body", body);
        alarmReceiverIntent.putExtra("title", title);
        alarmReceiverIntent.putExtra("action", action);
        alarmReceiverIntent.putExtra("promo_id", "" + id);
        if (!TextUtils.isEmpty(iconUrl)) alarmReceiverIntent.putExtra("icon_url", iconUrl);

        alarmReceiverIntent.addCategory("android.intent.category.DEFAULT");
        // The action and category must stay identical to cancelNotification's intent. Extras are
        // not compared when matching PendingIntents, so only these, the component and the id
        // identify the alarm.
        alarmReceiverIntent.setAction("android.media.action.DISPLAY_NOTIFICATION");

        Log.d(Constants.LOG_TAG, "Alarm " + id + " with body " + body);

        Log.d(Constants.LOG_TAG, "Alarm at " + dateTime);
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE. FLAG_UPDATE_CURRENT puts
        // the new extras on an existing matching intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, id, alarmReceiverIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Inexact alarm: it may fire after dateTime. A null id or dateTime throws
        // NullPointerException.
        am.set(AlarmManager.RTC_WAKEUP, dateTime.getTime(), pendingIntent);
    }

    /**
     * Delete an existing notification
     * @param id Integer
     */
    public static void cancelNotification(Integer id) {
        Log.d(Constants.LOG_TAG, "Canceling alarm " + id);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent alarmReceiver = new Intent(mContext, AlarmReceiver.class);
        alarmReceiver.addCategory("android.intent.category.DEFAULT");
        alarmReceiver.setAction("android.media.action.DISPLAY_NOTIFICATION");
        // Builds the same identity as createNotification, without extras, so the matching alarm is
        // found and cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, id, alarmReceiver, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    /**
     * Returns true if the access is from set country.
     *
     * @return boolean
     */
    public static boolean isAllowedOffline(){
        String country = carrierCountry();
        String accessAllowFor = mContext.getString(R.string.offline_country);

        // Compares the lower-case SIM ISO, or the no_sim fallback, against the resource, ignoring
        // case.
        boolean match = accessAllowFor.equalsIgnoreCase(country);
        Log.d(Constants.LOG_TAG, "Country: " + country + ", allowed: " + accessAllowFor);

        return match;
    }

    /**
     * Check if the device is connected or not
     * @return boolean
     */
    public static boolean isConnected(){
        boolean res = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A connection that is still being set up also counts as connected.
            if ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting())) {
                res = true;
            }

        } catch (Exception e) {
            Log.d(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
        }

        Log.d(Constants.LOG_TAG, "Connected: " + res);
        return res;
    }

    public static String connectionInfo(){
        String res = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if ((info != null)&&(info.getExtraInfo() != null)){
                res = info.getExtraInfo();
            }

        } catch (Exception e) {
            Log.d(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
        }

        // Double quotes are removed, so a quoted network name such as "home" is sent without its
        // quotes. No active network gives "".
        res = res.replaceAll("\"", "");

        Log.d(Constants.LOG_TAG, "Connected: " + res);
        return res;
    }

    /**
     * Get the type of the active connection
     * @return String
     */
    public static String connectionType(){
        String res = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null){
                // The numeric ConnectivityManager type, such as 0 for mobile or 1 for Wi-Fi; ""
                // when no network is active.
                res = "" + info.getType();
            }

        } catch (Exception e) {
            Log.d(Constants.LOG_TAG, "Error: " + e.getMessage(), e);
        }

        Log.d(Constants.LOG_TAG, "Connected: " + res);
        return res;
    }

    /**
     * Get the carrier country
     * @return String
     */
    public static String carrierCountry(){
        try {
            TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Lower-case ISO code such as "es". An empty value or any exception falls through to
            // the no_sim resource.
            String simCountry = manager.getSimCountryIso();
            if (!TextUtils.isEmpty(simCountry))
                return simCountry.toLowerCase();

            Log.w(Constants.LOG_TAG, "[WARN] No country found for SIMCARD");
        } catch (Exception ignored) {
            Log.e(Constants.LOG_TAG, "Error", ignored);
        }

        return mContext.getString(R.string.no_sim);
    }

    /**
     * Get the carrier prefix
     * @return String
     */
    public static String carrierPrefix(){
        try {
            String country = carrierCountry();
            if (!TextUtils.isEmpty(country)) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // The region is upper-cased for libphonenumber: "es" gives "ES", which gives 34.
                // An unknown region, such as the no_sim fallback, gives 0.
                int countryCode = phoneUtil.getCountryCodeForRegion(country.toUpperCase());
                return "" +countryCode;
            }

            Log.w(Constants.LOG_TAG, "[WARN] No country found for SIMCARD");
        } catch (Exception ignored) {
            Log.e(Constants.LOG_TAG, "Error", ignored);
        }

        return "";
    }

    /**
     * Get the preferences identifier
     * @return String
     */
    public static String preferences(){
        // The one preferences file shared by every store helper, the token and the push
        // registration.
        return mContext.getPackageName()  + "_prefs" ;
    }

    /**
     * Storing a variable
     * @param key String
     * @param value String
     */
    public static void store(String key, String value){
        final SharedPreferences prefs = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Delete the information stored
     * @param key String
     */
    public static void removeStore(String key){
        final SharedPreferences prefs = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Check if the value stored is as expected or not
     * @param key String
     * @param value String
     * @return boolean
     */
    public static boolean isStoreEquals(String key, String value){
        final SharedPreferences prefs = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        String storedValue = prefs.getString(key, null);
        // value must be non-null. A missing key returns false.
        return value.equals(storedValue);
    }

    /**
     * Get the information stored in an integer
     * @param key String
     * @return int
     */
    public static int storeInt(String key){
        final SharedPreferences prefs = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        String storedValue = prefs.getString(key, null);
        // Values are saved as strings by store. A non-numeric value throws NumberFormatException;
        // a missing or empty one returns 0.
        if (!TextUtils.isEmpty(storedValue))
            return new Integer(storedValue);

        return 0;
    }

    /**
     * Get the information stored in a boolean
     * @param key String
     * @return boolean
     */
    public static boolean storeBoolean(String key){
        final SharedPreferences prefs = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        String storedValue = prefs.getString(key, null);
        // True only for "true" in any case; every other stored string returns false.
        if (!TextUtils.isEmpty(storedValue))
            return new Boolean(storedValue);

        return false;
    }

    /**
     * Get the information stored in a String
     * @param key String
     * @return String
     */
    public static String storeString(String key){
        final SharedPreferences prefs = mContext.getSharedPreferences(preferences(), Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /**
     * Get the name of the user
     * @return String
     */
    public static String getMyName(){  return ClientUtils.storeString(Constants.kNAME); }

    /**
     * Get the mobile number of the user
     * @return String
     */
    public static String getMyMobile(){ return ClientUtils.storeString(Constants.kMOBILE); }

    /**
     * Register asynchronously to the push service
     */
    private static class RegisterAsyncTask extends AsyncTask<Void, Void, String>{

        @Override
        protected void onPreExecute() {
            Log.d(Constants.LOG_TAG, "Start register for push!");
        }

        /**
         * Register for push notifications
         * @param voids Unused
         * @return String
         */
        @Override
        protected String doInBackground(Void... voids) {
            String msg = null;
            try {
                GoogleCloudMessaging mGCM = GoogleCloudMessaging.getInstance(mContext);
                // A blocking network call, hence the background thread. Any failure leaves msg
                // null.
                String regid = mGCM.register(ClientUtils.getSenderId());
                storeRegistrationId(regid);

                msg = regid;

            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "Error :" + e.getMessage(), e);
            }

            return msg;
        }

        /**
         * Callback executed when the registration is over
         * @param token String
         */
        @Override
        protected void onPostExecute(String token) {
            Log.d(Constants.LOG_TAG, "Register push done!. Token: " + token);
            ClientUtils.uploadToken(token);
        }
    }
}
