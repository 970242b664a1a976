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
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/** M11: push messages reload the duels screen in front, or post a notification that opens StartActivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTest extends DuelsBase {

    static void push(String nature) {
        Bundle data = new Bundle();
        data.putString("nature", nature);
        Robolectric.buildService(GcmMessageHandler.class).create().get().onMessageReceived("sender", data);
    }

    static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    @Test
    public void duelsScreenInFrontReloads() throws Exception {
        DuelsActivity duels = openDuels().get();
        for (String nature : new String[]{"duel_received", "duel_accepted", "duel_declined", "duel_finished"}) {
            assertEquals(View.GONE, visibility(duels, R.id.duels_new));
            push(nature);
            assertEquals(nature, View.VISIBLE, visibility(duels, R.id.duels_new));
            ripple(duels.findViewById(R.id.duels_new));
            waitLoaded(duels);
        }
        assertEquals(0, notifications().size());
        push("new_players");
        assertEquals(1, notifications().size());
        assertEquals("Nouveau(x) joueur(s)", String.valueOf(shadowOf(notifications().getAllNotifications().get(0)).getContentText()));
    }

    @Test
    public void otherwiseNotifies() throws Exception {
        ActivityController<DuelsActivity> controller = openDuels();
        controller.pause();
        for (String nature : new String[]{"duel_received", "duel_accepted", "duel_finished"}) {
            manager().cancelAll();
            push(nature);
            assertEquals(nature, 1, notifications().size());
            Notification notification = notifications().getAllNotifications().get(0);
            assertEquals(string(R.string.app_name), String.valueOf(shadowOf(notification).getContentTitle()));
            assertEquals(string(R.string.notification_message), String.valueOf(shadowOf(notification).getContentText()));
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        manager().cancelAll();
        push("duel_declined");
        assertEquals(0, notifications().size());
        assertEquals(View.GONE, visibility(controller.get(), R.id.duels_new));
    }
}
