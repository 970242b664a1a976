/*
 * Feeds push messages straight into GcmMessageHandler and checks what they do through
 * Robolectric's notification manager shadow and the duels screen's duels_new view. With the duels
 * screen resumed, the four duel natures raise duels_new instead of notifying, and tapping it
 * reloads the list, while new_players still notifies. With the screen paused, the same duel
 * natures post one notification each that opens StartActivity, and duel_declined does nothing
 * visible.
 */
package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixdarel.memory.activity.DuelsActivity;
import com.ixdarel.memory.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages reload the duels screen in front, or post a notification that opens StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends DuelsBase {

    static void push(String as_nature) {
        Bundle lnv_data = new Bundle();
        lnv_data.putString("nature", as_nature);
        // Each push creates a new service and calls the handler on this thread, with only the
        // "nature" key set in the data.
        Robolectric.buildService(GcmMessageHandler.class).create().get().onMessageReceived("sender", lnv_data);
    }

    static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    @Test
    public void duelsScreenInFrontReloads() throws Exception {
        DuelsActivity luo_duels = openDuels().get();
        for (String ls_nature : new String[]{"duel_received", "duel_accepted", "duel_declined", "duel_finished"}) {
            // Checked before every push, so the tap and reload of the previous round must have
            // hidden duels_new again.
            assertEquals(View.GONE, visibility(luo_duels, R.id.duels_new));
            push(ls_nature);
            assertEquals(ls_nature, View.VISIBLE, visibility(luo_duels, R.id.duels_new));
            tap(view(luo_duels, R.id.duels_new));
            waitLoaded(luo_duels);
        }
        // None of the four duel pushes posted anything while the screen was in front.
        assertEquals(0, notifications().size());
        push("new_players");
        assertEquals(1, notifications().size());
        // Compared with a literal text, not a string resource.
        assertEquals("Nouveau(x) joueur(s)", String.valueOf(shadowOf(notifications().getAllNotifications().get(0)).getContentText()));
    }

    @Test
    public void otherwiseNotifies() throws Exception {
        ActivityController<DuelsActivity> lnv_controller = openDuels();
        // Pausing takes the screen out of the front, so the pushes below take the notification
        // path.
        lnv_controller.pause();
        for (String ls_nature : new String[]{"duel_received", "duel_accepted", "duel_finished"}) {
            // Cleared each round so that a count of 1 means exactly this push's notification.
            manager().cancelAll();
            push(ls_nature);
            assertEquals(ls_nature, 1, notifications().size());
            Notification lnv_notification = notifications().getAllNotifications().get(0);
            assertEquals(string(R.string.app_name), String.valueOf(shadowOf(lnv_notification).getContentTitle()));
            assertEquals(string(R.string.notification_message), String.valueOf(shadowOf(lnv_notification).getContentText()));
            // The pending intent's saved intent is the one the notification would start.
            Intent lnv_intent = shadowOf(lnv_notification.contentIntent).getSavedIntent();
            assertEquals(StartActivity.class.getName(), lnv_intent.getComponent().getClassName());
            assertTrue((lnv_intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        manager().cancelAll();
        push("duel_declined");
        assertEquals(0, notifications().size());
        // While paused, a decline neither notifies nor marks the screen.
        assertEquals(View.GONE, visibility(lnv_controller.get(), R.id.duels_new));
    }
}
