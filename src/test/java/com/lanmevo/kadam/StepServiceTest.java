/*
 * Drives StepService under Robolectric: creating it with stored steps posts an ongoing foreground
 * notification on a minimum-importance channel, titled with today's total, and registers the
 * service as the counter's listener, after which readings update that title. Readings are played
 * against a clock moved by hand, so the test shows when a new post is made and when the old one
 * stays. Destroying the service removes its listener; with no counter it stops itself on create.
 */
package com.lanmevo.kadam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest extends AppTest {
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    private String shown() {
        // Reads the title of notification 44, the id the service's posts are looked up under.
        return shadowOf(manager).getNotification(44).extras.getString(Notification.EXTRA_TITLE);
    }

    // The service reads System.currentTimeMillis, which Robolectric leaves running in app code:
    // time passing is played by moving the time of the last post back.
    private void elapse(StepService service, int seconds) throws Exception {
        Field shownAt = StepService.class.getDeclaredField("shownAt");
        shownAt.setAccessible(true);
        shownAt.setLong(service, shownAt.getLong(service) - seconds * 1000L);
    }

    @Test
    public void showsTodayQuietlyAndRefreshesOnlyPast20sOnAChange() throws Exception {
        Sensor counter = addCounter();
        // The first record only sets the baseline, so the second leaves 1,250 steps stored for
        // today.
        StepStore.record(context, 0);
        StepStore.record(context, 1250);
        ServiceController<StepService> controller = Robolectric.buildService(StepService.class).create();
        StepService service = controller.get();
        Notification first = shadowOf(service).getLastForegroundNotification();
        assertEquals("1,250 steps today", first.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((first.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel("steps_quiet").getImportance());
        SensorManager sensors = context.getSystemService(SensorManager.class);
        assertTrue(shadowOf(sensors).hasListener(service, counter));

        // Trace: the 1,300 reading is on the title at once; 10 s later 1,350 is still held back;
        // 15 s more makes 25 s since the last post and the same 1,350 is shown; after another 25 s
        // an unchanged count posts nothing, so the very same Notification object remains.
        sense(counter, 1300);
        assertEquals("1,300 steps today", shown());
        elapse(service, 10);
        sense(counter, 1350);
        assertEquals("1,300 steps today", shown());
        elapse(service, 15);
        sense(counter, 1350);
        assertEquals("1,350 steps today", shown());
        Notification posted = shadowOf(manager).getNotification(44);
        elapse(service, 25);
        sense(counter, 1350);
        assertSame(posted, shadowOf(manager).getNotification(44));

        controller.destroy();
        assertFalse(shadowOf(sensors).hasListener(service));
    }

    @Test
    public void stopsItselfWithoutACounter() {
        // No addCounter here, so the sensor manager offers no step counter.
        StepService service = Robolectric.buildService(StepService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
