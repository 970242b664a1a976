/*
 * Turns incoming push messages into either a refresh of the duels screen or a system notification.
 * onMessageReceived reads the "nature" extra and, for duel events, checks the shared
 * MemoryApplication.inv_duels_activity reference. If that screen exists and reports itself active,
 * its askReload runs on its UI thread; otherwise sendNotification posts a notification that
 * reopens StartActivity. Messages without "nature", or with a value not listed in the switch, are
 * dropped.
 */
package com.ixdarel.memory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.ixdarel.memory.activity.StartActivity;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmMessageHandler extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {

        if (data.containsKey("nature")) {

            switch (data.getString("nature")) {
                case "duel_received":
                    // The reload goes through runOnUiThread because this callback does not run on
                    // the activity's UI thread. Because of the null and isActive checks, a paused
                    // or never-opened duels screen leads to a notification instead.
                    if (MemoryApplication.inv_duels_activity != null && MemoryApplication.inv_duels_activity.isActive()) {
                        MemoryApplication.inv_duels_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MemoryApplication.inv_duels_activity.askReload();
                            }
                        });
                    } else {
                        this.sendNotification(this.getString(R.string.notification_message));
                    }
                    break;
                case "duel_accepted":
                    if (MemoryApplication.inv_duels_activity != null && MemoryApplication.inv_duels_activity.isActive()) {
                        MemoryApplication.inv_duels_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MemoryApplication.inv_duels_activity.askReload();
                            }
                        });
                    } else {
                        this.sendNotification(this.getString(R.string.notification_message));
                    }
                    break;
                // A decline only refreshes an active duels screen; when that screen is not
                // showing, nothing is posted at all.
                case "duel_declined":
                    if (MemoryApplication.inv_duels_activity != null && MemoryApplication.inv_duels_activity.isActive()) {
                        MemoryApplication.inv_duels_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MemoryApplication.inv_duels_activity.askReload();
                            }
                        });
                    }
                    break;
                case "duel_finished":
                    if (MemoryApplication.inv_duels_activity != null && MemoryApplication.inv_duels_activity.isActive()) {
                        MemoryApplication.inv_duels_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MemoryApplication.inv_duels_activity.askReload();
                            }
                        });
                    } else {
                        this.sendNotification(this.getString(R.string.notification_message));
                    }
                    break;
                // This case always notifies, whatever screen is showing, and uses a fixed French
                // text rather than a string resource.
                case "new_players":
                    this.sendNotification("Nouveau(x) joueur(s)");
                    break;
            }

        }

    }

    private void sendNotification(String as_msg) {

        PowerManager lnv_power_manager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Acquiring a bright-screen lock with ACQUIRE_CAUSES_WAKEUP turns the display on.
        // Releasing it right after means the lock only wakes the screen and does not keep it on.
        PowerManager.WakeLock lnv_wake_lock = lnv_power_manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        lnv_wake_lock.acquire();
        lnv_wake_lock.release();

        Intent intent = new Intent(this, StartActivity.class);
        // CLEAR_TOP drops any activities above an existing StartActivity. The from.notification
        // extra lets the start screen tell that it was opened from a notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from.notification", true);

        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // Auto-cancel removes the notification once it is tapped. The green light blinks 300 ms on
        // and 5000 ms off.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText(as_msg)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setLights(Color.GREEN, 300, 5000)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed id 0, each new notification replaces the previous one instead of
        // stacking, so only the latest message text is shown.
        notificationManager.notify(0, notificationBuilder.build());

    }

}
