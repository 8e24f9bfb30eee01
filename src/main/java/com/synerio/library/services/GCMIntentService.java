/*
 * Turns an incoming cloud message intent into something the user sees. onHandleIntent checks that
 * the intent carries extras and a known message type, then sendNotification runs
 * ForegroundCheckTask and blocks until its background work is done. The task's doInBackground
 * records whether the app's own process is in the foreground and downloads an optional big picture
 * and large icon. It stores all of these results in a ForegroundCheckTaskParams object, which
 * carries the extras, the service and the outcomes from one stage to the next. onPostExecute then
 * posts a styled system notification when the app is in the background, or shows a custom toast
 * when it is in the foreground.
 */
package com.synerio.library.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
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
import com.synerio.library.receivers.GCMBroadcastReceiver;
import com.synerio.library.receivers.NotificationDismissReceiver;
import com.synerio.library.utils.ClientUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Get notifications from GCM.
 */

public class GCMIntentService extends IntentService {

    /**
     * The name given to the superclass labels the worker thread that IntentService uses to run
     * onHandleIntent.
     */
    public GCMIntentService() {
        super("GCMIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; the same intent object is
     * handed to completeWakefulIntent at the end, so the wake lock held for it is released after
     * sendNotification returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty extras skip the dispatch and only log an error; the wake lock is still released
        // below in both cases.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message type
             * is ignored.
             */
            Log.d("CANDELA", "Received: " + extras.toString());

            // Send errors, deleted-message notices and ordinary messages all take the same path;
            // any other type falls through and produces no output.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(intent);
            } else if ("deleted_messages".equals(messageType)) {
                sendNotification(intent);
            } else if ("gcm".equals(messageType)) {
                sendNotification(intent);
            }
        } else {
            Log.e("CANDELA", "No info found in notification");
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
    // Put the message into a notification and post it.
    private void sendNotification(Intent intent) {
        // The extras and this service are bundled so the background and main-thread stages of the
        // task share one object.
        ForegroundCheckTaskParams params = new ForegroundCheckTaskParams(intent.getExtras(), this);
        // check status in background, and wait for it: onHandleIntent releases the wake lock and
        // the service stops once this returns
        try {
            // get() blocks this worker thread until doInBackground has produced its result, so the
            // downloads happen while the wake lock is still held; interruption or any exception
            // raised by the task is caught and only logged.
            new ForegroundCheckTask().execute(params).get();
        } catch (Exception e) {
            Log.e("CANDELA", "Error", e);
        }
    }

    // Checks whether the app is in foreground and downloads the images off the main thread,
    // then shows either a system notification or a toast.
    class ForegroundCheckTask extends AsyncTask<ForegroundCheckTaskParams, Void, ForegroundCheckTaskParams> {

        /**
         * Runs off the main thread; the image is fetched first and the icon second, and each
         * failure is logged and leaves its bitmap null so onPostExecute falls back to defaults.
         */
        @Override
        protected ForegroundCheckTaskParams doInBackground(ForegroundCheckTaskParams... params) {
            // mResult is always assigned here, before onPostExecute reads and unboxes it.
            params[0].mResult = isAppOnForeground(params[0]);

            String iconUrl = params[0].mExtras.getString("icon_url");
            String imageUrl = params[0].mExtras.getString("image_url");

            // An absent or empty "image_url" skips the request and leaves mBigPicture null.
            if (!TextUtils.isEmpty(imageUrl)) {
                InputStream in = null;
                try {
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();

                    // decodeStream returns null when the bytes are not a decodable image, which is
                    // then treated the same as a missing picture.
                    params[0].mBigPicture = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("CANDELA", "Error", e);
                } finally {
                    if (in != null)
                        try {
                            // A close failure is ignored because any bitmap has already been
                            // decoded by this point.
                            in.close();
                        } catch (Exception e) {
                        }
                }
            }

            // Same download steps as above, for the "icon_url" extra into mBigIcon.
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

            // The same params instance is returned, so onPostExecute sees the extras, the sender
            // and the fields filled in here.
            return params[0];
        }

        /**
         * Reports true only when a running process whose name equals this app's package name has
         * IMPORTANCE_FOREGROUND; a process with a different name, or one that is merely visible,
         * counts as background.
         */
        private boolean isAppOnForeground(ForegroundCheckTaskParams params) {
            ActivityManager am = (ActivityManager) params.mSender.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            // A null process list is treated as "not in foreground", so a notification is posted.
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
         * Runs on the main thread with the filled params; the background branch builds a
         * notification and the foreground branch a toast, and both personalise the message the
         * same way.
         */
        @Override
        protected void onPostExecute(ForegroundCheckTaskParams params) {
            Log.d("CANDELA", "In foreground: " + params.mResult);
            if (!params.mResult) {
                NotificationManager mNotificationManager = (NotificationManager) params.mSender.getSystemService(Context.NOTIFICATION_SERVICE);
                // Keeps the low 32 bits of the current time in milliseconds; it is the request
                // code of both PendingIntents below, so each notification gets its own pair
                // instead of overwriting the extras of an earlier one.
                int requestID = Long.valueOf(System.currentTimeMillis()).intValue();

                String title = params.mExtras.getString("title");

                // A missing or empty "title" extra falls back to a fixed default title; the
                // foreground branch below uses a different default.
                if ((title == null) || (title.length() == 0))
                    title = "CANDELA Y PICAPICA";

                String msg = params.mExtras.getString("message");

                // Turns a missing message into an empty string, so the length checks and substring
                // calls below never see null.
                if (msg == null || (msg.length() == 0))
                    msg = "";

                String promoId = params.mExtras.getString("promo_id");

                // Reads the stored user name from the private preferences file named after the
                // package; an absent key yields an empty string.
                String prefsName = params.mSender.getPackageName() + "_prefs";
                SharedPreferences prefs = params.mSender.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                String name = prefs.getString("name", "");

                Log.d("CANDELA", "User Name: " + name);

                // Only when a name exists and the message has at least two characters, the name is
                // prefixed and the message's first character lowercased: name "N" with message
                // "Hello" becomes "N, hello", while a one-character message is left unchanged.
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

                // A downloaded picture uses BigPictureStyle with the message as its summary;
                // otherwise BigTextStyle lets the full message expand.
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

                if (params.mBigIcon != null) {
                    Log.d("CANDELA", "ICON found!");
                    mBuilder.setLargeIcon(params.mBigIcon);
                } else {
                    Log.d("CANDELA", "ICON *NOT* found!");
                    // Without a downloaded icon, the launcher icon resource becomes the large
                    // icon.
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                }

                // Broadcast sent to NotificationDismissReceiver when the notification is
                // dismissed, carrying the final title and the personalised message.
                Intent mNotifyIntent =
                        new Intent(params.mSender, NotificationDismissReceiver.class);
                mNotifyIntent.putExtra("title", title);
                mNotifyIntent.putExtra("msg", msg);
                Intent resultIntent = new Intent(params.mSender, InitializerActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing InitializerActivity at the top of
                // its task instead of stacking a new one.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.putExtra("title", title);
                resultIntent.putExtra("msg", msg);
                resultIntent.putExtra("notification", "1");

                // The promo id is attached to both intents only when it is present and non-empty.
                if (!TextUtils.isEmpty(promoId)) {
                    mNotifyIntent.putExtra("promo_id", promoId);
                }

                if (!TextUtils.isEmpty(promoId)) {
                    resultIntent.putExtra("promo_id", promoId);
                }

                // FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent with the
                // same request code, and FLAG_IMMUTABLE keeps the receiving side from altering
                // them.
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

                // The delete intent fires when the user clears the notification; the content
                // intent fires when it is tapped.
                mBuilder.setDeleteIntent(notifyPendingIntent);
                mBuilder.setContentIntent(resultPendingIntent);

                mBuilder.setColor(ActivityCompat.getColor(params.mSender, R.color.recargadobleacuba));

                Notification notif = mBuilder.build();
                // Auto-cancel removes the notification once it is tapped; the defaults add the
                // system sound and vibration on top of the sound set on the builder.
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

                // The notification id is again the truncated current time, so separate messages
                // appear as separate notifications rather than replacing each other.
                mNotificationManager.notify((int) System.currentTimeMillis(), notif);
            } else {
                // Foreground path: the custom layout is inflated with no parent and filled with
                // the title and the message.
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

                if (!TextUtils.isEmpty(name) && msg.length() > 1) {
                    msg = name + ", " + msg.substring(0, 1).toLowerCase() + msg.substring(1);
                }

                Log.d("CANDELA", "Final message: " + msg);

                ((TextView) myView.findViewById(R.id.title)).setText(title);

                ((TextView) myView.findViewById(R.id.message)).setText(msg);

                // An empty message shows nothing; otherwise a long toast with the custom view is
                // centred vertically.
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
     * Mutable carrier passed through the task: the constructor sets the inputs, doInBackground
     * fills in the result and the bitmaps, and onPostExecute reads them all.
     */
    private static class ForegroundCheckTaskParams {
        Bundle mExtras;
        /**
         * The service also serves as the Context for system services, preferences and intents.
         */
        IntentService mSender;
        /**
         * Boxed, so it stays null until doInBackground assigns it.
         */
        Boolean mResult;

        Bitmap mBigPicture;
        Bitmap mBigIcon;

        ForegroundCheckTaskParams(Bundle extras, IntentService sender) {
            mExtras = extras;
            mSender = sender;
        }
    }

}
