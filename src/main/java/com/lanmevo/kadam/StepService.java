/*
 * Runs as a started-only foreground service. start asks the system to launch it, and onCreate
 * posts the notification at once and registers a listener for the step counter sensor. Every
 * sensor event passes the cumulative count to StepStore.record, which returns today's total for
 * the notification. The listener and the throttling fields live only as long as the service
 * instance, and onDestroy unregisters. hasCounter lets callers skip all of this on devices without
 * the sensor.
 */
package com.lanmevo.kadam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.util.Locale;

// Foreground service that reads the hardware step counter and shows today's
// total in a quiet ongoing notification.
public class StepService extends Service implements SensorEventListener {

    private static final String CHANNEL = "steps_quiet";
    /**
     * The same id is used for startForeground and later notify calls, so updates replace the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTE_ID = 44;
    // Sensor events may be batched for up to 10 s.
    private static final int REPORT_LATENCY_US = 10_000_000;

    private SensorManager sensors;
    /**
     * Last total and time posted to the notification; the starting values -1 and 0 make the first
     * sensor event always update it.
     */
    private int shown = -1;
    private long shownAt = 0;

    static void start(Context context) {
        try {
            // Any exception from startForegroundService is swallowed, so start never throws to the
            // plugin and callers cannot tell whether the service came up.
            ContextCompat.startForegroundService(context, new Intent(context, StepService.class));
        } catch (Exception ignored) {
            // A refused start is ignored.
        }
    }

    static boolean hasCounter(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(SENSOR_SERVICE);
        // TYPE_STEP_COUNTER is the cumulative counter; a device lacking it, or lacking a
        // SensorManager, reports false.
        return manager != null && manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        int type = 0;
        try {
            // On Android 14+ the foreground service type is declared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH;
            }
            // startForeground must run promptly after startForegroundService or the system treats
            // the app as failing; type 0 means no declared type on older versions. The first
            // notification shows the stored total for today before any sensor event arrives. If
            // the call throws, for example when the type's required permissions are missing, the
            // service stops itself before touching sensors.
            ServiceCompat.startForeground(this, NOTE_ID, build(StepStore.today(this)), type);
        } catch (Exception e) {
            stopSelf();
            return;
        }
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor counter = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (counter == null) {
            // Without a counter the service stops, while the enabled flag in StepStore stays as it
            // is.
            stopSelf();
            return;
        }
        // SENSOR_DELAY_NORMAL plus the batching latency lets the hardware deliver events in
        // groups; record sees each cumulative value in turn.
        sensors.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL, REPORT_LATENCY_US);
    }

    /**
     * The intent may be null when the system re-creates the service; it is never read, since all
     * setup happens in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: the system may re-create the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the step count since the last reboot, as a float; record turns it into
        // today's total.
        int today = StepStore.record(this, (long) event.values[0]);
        long now = System.currentTimeMillis();
        // Refresh the shade at most every 20s, and only when the number changed.
        if (today == shown || now - shownAt <= 20_000) return;
        // Example: with 1200 shown at time t, an event at t+15s carrying 1250 is skipped and one
        // at t+25s carrying 1260 is posted. A change that arrives inside the window waits for a
        // later event that passes both tests.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTE_ID, build(today));
        shown = today;
        shownAt = now;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onDestroy() {
        // sensors is null when onCreate stopped early, so unregistering is skipped.
        if (sensors != null) sensors.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }

    private void createChannel() {
        // Channels exist from Android 8; earlier versions rely on the priority set in build.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "Step counting", NotificationManager.IMPORTANCE_MIN);
        channel.setDescription("Today's steps while KADAM counts in the background");
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.deleteNotificationChannel("steps"); // replaced by the quiet channel
            manager.createNotificationChannel(channel);
        }
    }

    private Notification build(int today) {
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new one.
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12; UPDATE_CURRENT keeps one
        // PendingIntent for request code 0 and refreshes it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent content = PendingIntent.getActivity(this, 0, open, flags);
        // Digit grouping follows the en-IN locale whatever the device language, so on Android
        // 123456 shows as "1,23,456 steps today".
        String title = NumberFormat.getIntegerInstance(Locale.forLanguageTag("en-IN")).format(today) + " steps today";
        // Ongoing, silent, minimum priority and only-alert-once keep repeated updates from making
        // sound or vibration. FOREGROUND_SERVICE_IMMEDIATE shows the notification without the
        // delay Android 12 may apply to foreground service notifications.
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_steps)
            .setContentTitle(title)
            .setContentIntent(content)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
    }
}
