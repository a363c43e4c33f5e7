/*
 * A started service that shows how many downloads are running. Each start command reads the
 * "downloadCount" extra. A positive count posts or replaces the TRANSFER_NOTIFY notification,
 * while zero or a missing extra cancels it and stops the service. When the app's task is removed,
 * a separate KILL_NOTIFY notification is posted that reopens MainActivity. START_NOT_STICKY means
 * the system does not recreate the service with a null intent after killing it.
 */
package com.welreno.androidutils.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.welreno.holo.android.R;
import com.welreno.tango.player.MainActivity;

public class TransferWatcherService extends Service {
    private static final String TAG = "TransferWatcherService";
    /**
     * Fixed IDs, so posting again with the same ID replaces the earlier notification instead of
     * adding another.
     */
    public static final int TRANSFER_NOTIFY = 1034;
    public static final int KILL_NOTIFY = 1035;
    private int totalDownloadCount = 0;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Destroyed");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        return START_NOT_STICKY;
    }

    private void doNotificationOnQuit() {
        NotificationManager mNotificationManager;
        Notification.Builder mBuilder;

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);

        int smallIconResource = R.drawable.ic_stat_holo_logo;
        Bitmap largeIconResourceBitmap =
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        Context context = getApplicationContext();

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought forward
        // and gets the intent, and activities above it are closed.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);

        mBuilder.setSmallIcon(smallIconResource);
        mBuilder.setLargeIcon(largeIconResourceBitmap);
        mBuilder.setContentTitle(getString(R.string.pose_download_notification_title));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        // setColor exists only from API 21, which is why it sits behind a version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mBuilder.setColor(Color.parseColor("#FFFFFF"));
        mNotificationManager.notify(KILL_NOTIFY, mBuilder.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e(TAG, "Homicide Detected");
        doNotificationOnQuit();

    }

    /**
     * Runs on the main thread because onStartCommand calls it directly; a null intent does
     * nothing.
     */
    void onHandleIntent(Intent intent) {

        if (intent != null) {
            int pid = android.os.Process.myPid();
            int tid = android.os.Process.myTid();
            Log.d(TAG, "onHandleIntent on " + pid + "(" + tid + ")");

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing extra defaults to 0, which takes the cancel-and-stop path.
            totalDownloadCount = intent.getIntExtra("downloadCount", 0);

            if (totalDownloadCount <= 0) {
                mNotificationManager.cancel(TRANSFER_NOTIFY);
                // stopSelf ends the service even if earlier start commands are still outstanding.
                stopSelf();//signal done to OS so it may kill/release process
            } else {

                Notification.Builder mBuilder = new Notification.Builder(this);

                int smallIconResource = R.drawable.ic_stat_holo_logo;
                Bitmap largeIconResourceBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                mBuilder.setSmallIcon(smallIconResource);
                mBuilder.setLargeIcon(largeIconResourceBitmap);

                // For example, a count of 3 gives the title "3 download(s) in progress".
                mBuilder.setContentTitle(Integer.toString(totalDownloadCount) + " download(s) in progress");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mBuilder.setColor(Color.parseColor("#FFFFFF"));
                mNotificationManager.notify(TRANSFER_NOTIFY, mBuilder.build());

            }
        }
    }
}
