/*
 * Feeds push messages into the messaging service and checks the notification it posts and the job
 * it starts. receive resolves the service through the manifest entry for the messaging event
 * action, builds it with Robolectric and calls onMessageReceived. Later checks read the shadow
 * notification manager and the application's started activities and services.
 */
package com.calnerel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.calnerel.AppTest;
import com.calnerel.main.PlayerActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push message posts a notification that opens the player, or schedules the job. */
public class MessagingTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The service that the manifest gives the messaging event to, given the message. */
    private void receive(RemoteMessage message) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolving by action proves that the manifest registers a handler for the event;
        // asSubclass throws unless that class extends MyFirebaseMessagingService.
        String service = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        MyFirebaseMessagingService messaging = Robolectric.buildService(
                Class.forName(service).asSubclass(MyFirebaseMessagingService.class), event).create().get();
        messaging.onMessageReceived(message);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void aNotificationOpensThePlayerAndDataRunsTheJob() throws Exception {
        // The message has both a body and a data entry, so it should post a notification and start
        // a job.
        receive(new RemoteMessage("sender", Collections.singletonMap("news", "1"), "New songs today"));

        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("New songs today", shadowOf(notification).getContentText().toString());
        // Sending the content intent must start the player.
        notification.contentIntent.send();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Intent job = shadowOf(app).getNextStartedService();
        Intent execute = new Intent("com.firebase.jobdispatcher.ACTION_EXECUTE").setPackage(app.getPackageName());
        // The started service must be the one that the manifest resolves for the job dispatcher's
        // execute action.
        assertEquals(job.getComponent().getClassName(),
                app.getPackageManager().resolveService(execute, 0).serviceInfo.name);
        MyJobService service = Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1).get();
        // Running one start command must end with the service stopping itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void eachNotificationReplacesTheLastAndAnEmptyMessageDoesNothing() throws Exception {
        receive(new RemoteMessage("sender", null, "First"));
        receive(new RemoteMessage("sender", null, "Second"));
        receive(new RemoteMessage("sender", null, null));
        // Each notification replaces the last, and the message with no text posts nothing, so only
        // "Second" remains. With no data map, no job service starts.
        assertEquals(1, notifications().size());
        assertEquals("Second", shadowOf(notifications().getAllNotifications().get(0)).getContentText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
