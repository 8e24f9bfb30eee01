/*
 * Turns an incoming broadcast's extras into either a system notification or an on-screen toast.
 * onReceive hands the intent to sendNotification, which keeps the broadcast open with goAsync and
 * starts ForegroundCheckTask. The task's background step checks whether this app's process is in
 * the foreground and downloads the optional picture and icon. Its main-thread step then builds the
 * output and finishes the pending result. One ForegroundCheckTaskParams object carries the extras,
 * context, bitmaps and foreground flag between the two steps, and tapping or dismissing the
 * notification routes title, message and promo id to InitializerActivity or
 * NotificationDismissReceiver.
 */
package com.synerio.library.receivers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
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
import com.synerio.library.utils.ClientUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        sendNotification(context, intent);
    }

    /**
     * Carries state across the steps. The constructor sets the extras and context,
     * sendNotification adds the pending result, and doInBackground fills mResult and the bitmaps.
     * A bitmap stays null when its download is skipped or fails.
     */
    private static class ForegroundCheckTaskParams {
        Boolean mResult;
        Bundle mExtras;
        Bitmap mBigPicture;
        Bitmap mBigIcon;
        Context mSender;
        PendingResult mPendingResult;

        ForegroundCheckTaskParams(Bundle pExtras, Context pSender){
            mExtras = pExtras;
            mSender = pSender;
        }
    }

    /**
     * Task that determines if the app is on the foreground or in the background
     * and loads the notification images
     */
    class ForegroundCheckTask extends AsyncTask<ForegroundCheckTaskParams, Void, ForegroundCheckTaskParams> {

        @Override
        protected ForegroundCheckTaskParams doInBackground(ForegroundCheckTaskParams... params) {
            // Runs on the worker thread before the downloads; onPostExecute unboxes mResult with
            // the ! operator, so it has to be set here.
            params[0].mResult = isAppOnForeground(params[0]);

            String tempIconUrl = params[0].mExtras.getString("icon_url");
            String tempImageUrl = params[0].mExtras.getString("image_url");

            // An empty or missing image_url skips the download. Any failure while connecting or
            // decoding is logged and leaves mBigPicture null, which later selects the big-text
            // style instead of the big-picture style.
            if (!TextUtils.isEmpty(tempImageUrl)) {
                InputStream imageInStream = null;

                try {
                    URL url = new URL(tempImageUrl);
                    HttpURLConnection imageConnect = (HttpURLConnection) url.openConnection();
                    imageConnect.setDoInput(true);
                    imageConnect.connect();
                    imageInStream = imageConnect.getInputStream();
                    params[0].mBigPicture = BitmapFactory.decodeStream(imageInStream);
                } catch (Exception e) {
                    Log.e("CANDELA", "Error", e);
                } finally {
                    if (imageInStream != null) {
                        try {
                            imageInStream.close();
                        } catch (Exception e) {
                            //Ignored, this just means it failed to close
                        }
                    }
                }
            }

            // Same steps for icon_url, run after the picture download; a null mBigIcon makes
            // onPostExecute use the launcher drawable as the large icon.
            if (!TextUtils.isEmpty(tempIconUrl)) {
                InputStream imageInStream2 = null;

                try {
                    URL url2 = new URL(tempIconUrl);
                    HttpURLConnection imageConnect2 = (HttpURLConnection) url2.openConnection();
                    imageConnect2.setDoInput(true);
                    imageConnect2.connect();
                    imageInStream2 = imageConnect2.getInputStream();
                    params[0].mBigIcon = BitmapFactory.decodeStream(imageInStream2);
                } catch (Exception e) {
                    Log.e("CANDELA", "Error", e);
                } finally {
                    if (imageInStream2 != null) {
                        try {
                            imageInStream2.close();
                        } catch (Exception e) {
                            //Ignored, this just means it failed to close
                        }
                    }
                }
            }

            return params[0];
        }

        /**
         * Counts the app as foreground only when a running process named exactly like the package
         * has IMPORTANCE_FOREGROUND. A null process list, or any lower importance such as merely
         * visible, returns false and so leads to a system notification.
         */
        private boolean isAppOnForeground(ForegroundCheckTaskParams params) {
            ActivityManager activityManager = (ActivityManager) params.mSender.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

            if (appProcesses == null) {
                return false;
            }

            final String packageName = params.mSender.getPackageName();

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(ForegroundCheckTaskParams params) {

            Log.d("CANDELA", "In foreground: " + params.mResult);
            // Runs on the main thread. When the app is not in the foreground a system notification
            // is posted; otherwise only a toast is shown, built from the raw body and title
            // without the user-name prefix.
            if (!params.mResult) {
                NotificationManager mNotificationManager = (NotificationManager) params.mSender.getSystemService(params.mSender.NOTIFICATION_SERVICE);
                Long time = System.currentTimeMillis();
                // intValue keeps the low 32 bits of the millisecond clock, so the code may be
                // negative. It is the request code for both pending intents, so notifications
                // posted at different milliseconds get separate pending intents rather than
                // sharing one whose extras FLAG_UPDATE_CURRENT would replace.
                int notificationCode = time.intValue();
                String msg = params.mExtras.getString("body");
                String title = params.mExtras.getString("title");
                String promoId = params.mExtras.getString("promo_id");

                String packageName = params.mSender.getPackageName();
                SharedPreferences preferences = params.mSender.getSharedPreferences(packageName + "_prefs", params.mSender.MODE_PRIVATE);
                String userName = preferences.getString("name", "");
                Log.d("CANDELA", "User Name: " + userName);

                // With a stored name and a body of at least two characters, the name is prefixed
                // and the first letter lowered: name N and body "Your bonus" give "N, your bonus".
                // An empty name or a one-character body leaves msg unchanged.
                if (!TextUtils.isEmpty(userName) && msg != null && msg.length() > 1) {
                    msg = userName + ", " + msg.substring(0, 1).toLowerCase() + msg.substring(1);
                }
                Log.d("CANDELA", "Final message: " + msg);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(params.mSender, ClientUtils.notificationChannel(params.mSender));
                String action = params.mExtras.getString("action");
                mBuilder.setSmallIcon(R.drawable.ic_launcher3);
                mBuilder.setContentTitle(title).setTicker(action)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                mBuilder.setContentText(msg);

                if (params.mBigPicture != null){
                    Log.d("CANDELA", "Picture found!");
                    NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
                    bigPicture.setSummaryText(msg);
                    bigPicture.bigPicture(params.mBigPicture);
                    mBuilder.setStyle(bigPicture);
                } else{
                    Log.d("CANDELA", "Picture *NOT* found!");
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle().bigText(msg);
                    mBuilder.setStyle(bigText);
                }
                if (params.mBigIcon != null) {
                    Log.d("CANDELA", "ICON found!");
                    mBuilder.setLargeIcon(params.mBigIcon);
                } else {
                    Log.d("CANDELA", "ICON *NOT* found!");
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(params.mSender.getResources(), R.drawable.ic_launcher));
                }

                // Both intents carry the already personalised msg, so the dismiss receiver and
                // InitializerActivity get the same text that was displayed.
                Intent dismissNotificationIntent = new Intent(params.mSender, NotificationDismissReceiver.class);
                dismissNotificationIntent.putExtra("title", title);
                dismissNotificationIntent.putExtra("msg", msg);

                Intent notificationIntent = new Intent(params.mSender, InitializerActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing InitializerActivity at the top of
                // its task instead of stacking a new copy.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("title", title);
                notificationIntent.putExtra("msg", msg);
                notificationIntent.putExtra("notification", "1");

                // promo_id is added only when non-empty; NotificationDismissReceiver then falls
                // back to an empty string.
                if(!TextUtils.isEmpty(promoId)){
                    dismissNotificationIntent.putExtra("promo_id", promoId);
                }

                if(!TextUtils.isEmpty(promoId)){
                    notificationIntent.putExtra("promo_id", promoId);
                }

                // FLAG_IMMUTABLE keeps the extras set here from being filled in or changed when
                // the intent is sent.
                PendingIntent dismissNotificationPendingIntent = PendingIntent.getBroadcast(params.mSender, notificationCode, dismissNotificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(params.mSender, notificationCode, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                mBuilder.setDeleteIntent(dismissNotificationPendingIntent);
                mBuilder.setColor(ActivityCompat.getColor(params.mSender, R.color.recargadobleacuba));
                mBuilder.setContentIntent(pendingNotificationIntent);
                Notification notification = mBuilder.build();
                // These flags are set on the built Notification: auto-cancel removes it once
                // tapped, and default sound and vibration are added alongside the explicit sound
                // set above.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

                // The id is read from the clock again, so it can differ from notificationCode;
                // distinct ids keep each alert as a separate entry instead of replacing the
                // previous one.
                mNotificationManager.notify((int) System.currentTimeMillis(), notification);
            } else{
                LayoutInflater inflater = (LayoutInflater)params.mSender.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View layout = inflater.inflate(R.layout.notification, null);
                String msg = params.mExtras.getString("body");
                String title = params.mExtras.getString("title");

                TextView titleView = layout.findViewById(R.id.title);
                TextView messageView = layout.findViewById(R.id.message);

                titleView.setText(title);
                messageView.setText(msg);

                // An empty or missing body shows nothing, although the layout has already been
                // inflated and filled.
                if (!TextUtils.isEmpty(msg)) {
                    Toast toast = new Toast(params.mSender);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }
            }
            // Ends the broadcast kept open by goAsync in sendNotification; it is reached from both
            // branches, after the notification is posted or the toast shown.
            params.mPendingResult.finish();
        }
    }

    /**
     * The extras may be null, in which case doInBackground fails on the first getString. The
     * broadcast stays open (goAsync) until onPostExecute has shown the notification.
     */
    private void sendNotification(Context context, Intent intent) {
        ForegroundCheckTaskParams params = new ForegroundCheckTaskParams(intent.getExtras(), context);
        params.mPendingResult = goAsync();
        new ForegroundCheckTask().execute(params);
    }
}
