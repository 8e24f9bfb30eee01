/*
 * Handles token refreshes and data messages from Firebase Cloud Messaging. onNewToken stores and
 * uploads a non-empty token through ClientUtils. onMessageReceived copies the data payload into a
 * Bundle and starts ForegroundCheckTask from the main thread. In the background, the task checks
 * whether the app's process is in the foreground and downloads the optional picture and icon. Back
 * on the main thread, it posts a styled notification if the app is in the background, or shows a
 * custom toast if it is in the foreground, with a ForegroundCheckTaskParams object carrying the
 * extras, the application context and those results across both stages.
 */
package com.synerio.library.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.synerio.library.R;
import com.synerio.library.activities.InitializerActivity;
import com.synerio.library.receivers.NotificationDismissReceiver;
import com.synerio.library.utils.ClientUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Get notifications from FCM.
 */
public class MyFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String registrationID) {
        Log.i("CANDELA", "Refreshed token: " + registrationID);

        // Empty or null tokens are ignored; otherwise ClientUtils is initialised with the
        // application, then the token is stored and then uploaded, in that order.
        if (!TextUtils.isEmpty(registrationID)) {
            ClientUtils.init(this.getApplication());
            ClientUtils.storeRegistrationId(registrationID);
            ClientUtils.uploadToken(registrationID);
        }
    }

    /**
     * Only the data map is used; a message without data entries is logged as an error and produces
     * no output, and any Throwable raised while reading the message or scheduling the task is
     * logged at debug level and the message is dropped.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();

        try {
            if (message.getData().size() > 0) {
                Bundle extras = new Bundle();
                // Every key and value is copied as a string, so the task reads the "title",
                // "message", "promo_id", "image_url" and "icon_url" keys from a Bundle of extras.
                for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                }

                Log.d("CANDELA", "Received extras: " + extras.toString());

                // The application context serves as the sender for system services, preferences
                // and intents in the task.
                final ForegroundCheckTaskParams params = new ForegroundCheckTaskParams(extras, getApplicationContext());

                // onMessageReceived is called off the main thread, while AsyncTask must be started
                // on it, so execution is posted to the main looper; this method returns without
                // waiting for the task.
                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // check status in background
                        new ForegroundCheckTask().execute(params);
                    }
                });
            } else {
                Log.e("CANDELA", "No info found in notification");
            }
        } catch (Throwable tr) {
            Log.d("CANDELA", "Error parsing FCM message", tr);
        }
    }

    // Checks whether the app is in foreground and downloads the images off the main thread,
    // then shows either a system notification or a toast.
    class ForegroundCheckTask extends AsyncTask<ForegroundCheckTaskParams, Void, ForegroundCheckTaskParams> {

        /**
         * Off the main thread: sets mResult, then fetches the picture and then the icon one after
         * the other; a failed or skipped fetch leaves its field null.
         */
        @Override
        protected ForegroundCheckTaskParams doInBackground(ForegroundCheckTaskParams... params) {
            params[0].mResult = isAppOnForeground(params[0]);

            String iconUrl = params[0].mExtras.getString("icon_url");
            String imageUrl = params[0].mExtras.getString("image_url");

            // An empty or absent "image_url" skips the request entirely.
            if (!TextUtils.isEmpty(imageUrl)) {
                InputStream in = null;
                try {
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();

                    // A stream that does not decode yields null, which is handled later exactly
                    // like no picture.
                    params[0].mBigPicture = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("CANDELA", "Error", e);
                } finally {
                    if (in != null)
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                }
            }

            // The icon fetch mirrors the picture fetch, keyed by "icon_url" and stored in
            // mBigIcon.
            if (!TextUtils.isEmpty(iconUrl)) {
                InputStream in = null;
                try {
                    URL url = new URL(iconUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();

                    params[0].mBigIcon = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("CANDELA", "Error", e);
                } finally {
                    if (in != null)
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                }
            }

            return params[0];
        }

        /**
         * True only if some process named exactly like the package is at IMPORTANCE_FOREGROUND;
         * visible or service-level importance, or a differently named process, counts as
         * background.
         */
        private boolean isAppOnForeground(ForegroundCheckTaskParams params) {
            ActivityManager am = (ActivityManager) params.mSender.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            // A null list from the system makes the task treat the app as backgrounded and post a
            // notification.
            if (appProcesses == null) {
                return false;
            }

            final String packageName = params.mSender.getPackageName();

            for (RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals(packageName)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Main-thread stage: mResult, always set in doInBackground, selects a system notification
         * when false or a toast when true.
         */
        @Override
        protected void onPostExecute(ForegroundCheckTaskParams params) {
            Log.d("CANDELA", "In foreground: " + params.mResult);
            if (!params.mResult) {
                NotificationManager mNotificationManager = (NotificationManager) params.mSender.getSystemService(Context.NOTIFICATION_SERVICE);
                // Low 32 bits of the current time in milliseconds; shared by both PendingIntents
                // below so every posted notification has its own request code.
                int requestID = Long.valueOf(System.currentTimeMillis()).intValue();

                String title = params.mExtras.getString("title");

                // Default title for the notification path; the toast path uses another default.
                if ((title == null) || (title.length() == 0))
                    title = "CANDELA Y PICAPICA";

                String msg = params.mExtras.getString("message");

                if (msg == null || (msg.length() == 0))
                    msg = "";

                String promoId = params.mExtras.getString("promo_id");

                // The preferences file name is the package name plus "_prefs"; a missing "name"
                // key yields "", which turns off personalisation.
                String prefsName = params.mSender.getPackageName() + "_prefs";
                SharedPreferences prefs = params.mSender.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                String name = prefs.getString("name", "");

                Log.d("CANDELA", "User Name: " + name);

                // Needs a non-empty name and a message of two or more characters: name "N" with
                // "Your offer" gives "N, your offer".
                if (!TextUtils.isEmpty(name) && msg.length() > 1) {
                    msg = name + ", " + msg.substring(0, 1).toLowerCase() + msg.substring(1);
                }

                Log.d("CANDELA", "Final message: " + msg);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(params.mSender, ClientUtils.notificationChannel(params.mSender))
                                .setSmallIcon(R.drawable.ic_launcher3)
                                .setContentTitle(title)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setContentText(msg);

                // Picture style shows the downloaded image with the message as its summary; with
                // no picture, big-text style shows the whole message.
                if (params.mBigPicture != null) {
                    Log.d("CANDELA", "Picture found!");
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                    style.setSummaryText(msg);
                    style.bigPicture(params.mBigPicture);
                    mBuilder.setStyle(style);
                } else {
                    Log.d("CANDELA", "Picture *NOT* found!");
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
                }

                // Falls back to the launcher drawable, decoded from this service's resources, when
                // no icon was fetched.
                if (params.mBigIcon != null) {
                    Log.d("CANDELA", "ICON found!");
                    mBuilder.setLargeIcon(params.mBigIcon);
                } else {
                    Log.d("CANDELA", "ICON *NOT* found!");
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                }

                // Dismiss intent for NotificationDismissReceiver, carrying the already
                // personalised message.
                Intent mNotifyIntent =
                        new Intent(params.mSender, NotificationDismissReceiver.class);
                mNotifyIntent.putExtra("title", title);
                mNotifyIntent.putExtra("msg", msg);
                Intent resultIntent = new Intent(params.mSender, InitializerActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.putExtra("title", title);
                resultIntent.putExtra("msg", msg);
                resultIntent.putExtra("notification", "1");

                // promo_id goes on both intents only if it is non-empty; otherwise neither intent
                // carries it.
                if (!TextUtils.isEmpty(promoId)) {
                    mNotifyIntent.putExtra("promo_id", promoId);
                }

                if (!TextUtils.isEmpty(promoId)) {
                    resultIntent.putExtra("promo_id", promoId);
                }

                // Both PendingIntents use requestID, so FLAG_UPDATE_CURRENT only refreshes one
                // created with the same code, and FLAG_IMMUTABLE fixes the extras set here.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                params.mSender,
                                requestID,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );

                // Creates the PendingIntent
                PendingIntent notifyPendingIntent =
                        PendingIntent.getBroadcast(
                                params.mSender,
                                requestID,
                                mNotifyIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );

                // Swiping the notification away sends the dismiss broadcast; tapping it opens
                // InitializerActivity.
                mBuilder.setDeleteIntent(notifyPendingIntent);
                mBuilder.setContentIntent(resultPendingIntent);

                mBuilder.setColor(ActivityCompat.getColor(params.mSender, R.color.recargadobleacuba));

                Notification notif = mBuilder.build();
                // FLAG_AUTO_CANCEL clears the notification on tap; DEFAULT_SOUND and
                // DEFAULT_VIBRATE are OR-ed into the defaults after build.
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

                // The time-based id keeps each message as its own entry instead of replacing the
                // previous notification.
                mNotificationManager.notify((int) System.currentTimeMillis(), notif);
            } else {
                // In the foreground no notification is posted; the message is rendered into the
                // inflated notification layout and shown as a toast.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View myView = inflater.inflate(R.layout.notification, null);

                String title = params.mExtras.getString("title");
                if ((title == null) || (title.length() == 0))
                    title = "SMSGratis";
                String msg = params.mExtras.getString("message");
                if (msg == null || (msg.length() == 0))
                    msg = "";

                String prefsName = params.mSender.getPackageName() + "_prefs";
                SharedPreferences prefs = params.mSender.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                String name = prefs.getString("name", "");

                Log.d("CANDELA", "User Name: " + name);

                // Same personalisation as on the notification path, so both outputs read alike.
                if (!TextUtils.isEmpty(name) && msg.length() > 1) {
                    msg = name + ", " + msg.substring(0, 1).toLowerCase() + msg.substring(1);
                }

                Log.d("CANDELA", "Final message: " + msg);

                ((TextView) myView.findViewById(R.id.title)).setText(title);

                ((TextView) myView.findViewById(R.id.message)).setText(msg);

                // Nothing is shown for an empty message; otherwise the long toast is centred
                // vertically with the custom view.
                if (!TextUtils.isEmpty(msg)) {
                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(myView);
                    toast.show();
                }
            }
        }
    }

    /**
     * Holds the inputs set in the constructor, plus the foreground flag and bitmaps that
     * doInBackground fills in for onPostExecute.
     */
    private static class ForegroundCheckTaskParams {
        Bundle mExtras;
        Context mSender;
        /**
         * Boxed Boolean, null until doInBackground runs.
         */
        Boolean mResult;

        Bitmap mBigPicture;
        Bitmap mBigIcon;

        ForegroundCheckTaskParams(Bundle extras, Context sender) {
            mExtras = extras;
            mSender = sender;
        }
    }
}
