/*
 * Keeps all step state in one private SharedPreferences file. The file holds the last raw counter
 * value and boot count as a baseline, JSON objects of steps and active seconds keyed by day, and
 * boolean flags. record is the only writer of totals and is called by the service for each sensor
 * event; today, days and active read the same JSON for the notification and the plugin. The
 * methods touching totals are synchronized on the class, so record's read-modify-write never
 * interleaves with clear or with another record.
 */
package com.lanmevo.kadam;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Per-day step totals kept on-device. Keys are calendar dates (yyyy-MM-dd);
// reboot detection resets the baseline so reboot-zeroed counters are never
// misread as steps.
final class StepStore {

    private static final String PREFS = "kadam_steps";
    // Active seconds credited per counted step.
    private static final double SECONDS_PER_STEP = 0.5;
    private static final int KEEP_DAYS = 400;

    private StepStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String dayKey(Date day) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);
    }

    private static int bootCount(Context context) {
        try {
            // Where BOOT_COUNT cannot be read, -1 comes back every time, so the stored and current
            // boot never differ and a reboot is detected only by the counter going backwards.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT);
        } catch (Exception ignored) {
            // Boot count unavailable.
            return -1;
        }
    }

    private static JSONObject read(SharedPreferences prefs, String key) {
        try {
            // Missing and unparsable JSON both yield an empty object, so a damaged value is
            // replaced on the next write.
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // Returns today's running total, already baseline-adjusted.
    static synchronized int record(Context context, long counterValue) {
        SharedPreferences prefs = prefs(context);
        long last = prefs.getLong("last", -1);
        int boot = bootCount(context);
        // Defaulting to the current boot means the very first reading is never taken as a reboot.
        int prevBoot = prefs.getInt("boot", boot);

        long delta;
        if (last < 0) {
            delta = 0; // first reading ever: baseline joins at 0, not at the lifetime count
        } else if (boot != prevBoot || counterValue < last) {
            delta = counterValue; // device rebooted since the baseline; the counter restarted at 0
        } else {
            delta = counterValue - last;
        }
        // A single jump is capped at 100,000 steps.
        delta = Math.min(delta, 100_000L);

        JSONObject days = read(prefs, "days");
        JSONObject active = read(prefs, "active");
        String key = dayKey(new Date());
        try {
            if (delta > 0) {
                days.put(key, days.optLong(key, 0) + delta);
                // At 0.5 s per step, 200 steps add 100 active seconds.
                active.put(key, active.optDouble(key, 0) + delta * SECONDS_PER_STEP);
                prune(days);
                prune(active);
            }
        } catch (JSONException ignored) {
        }
        // The baseline and boot count are written even when delta is 0, so the next reading is
        // measured from this one; apply writes asynchronously.
        prefs.edit()
            .putLong("last", counterValue)
            .putInt("boot", boot)
            .putString("days", days.toString())
            .putString("active", active.toString())
            .apply();
        // Today's total is returned even when nothing was added, truncated to int.
        return (int) days.optLong(key, 0);
    }

    // Drop days older than KEEP_DAYS so the store never grows without bound.
    private static void prune(JSONObject days) {
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_YEAR, -KEEP_DAYS);
        String cutoffKey = dayKey(cutoff.getTime());
        for (Iterator<String> it = days.keys(); it.hasNext(); ) {
            // String comparison works because zero-padded yyyy-MM-dd keys sort like dates; the
            // cutoff day itself is kept.
            if (it.next().compareTo(cutoffKey) < 0) it.remove();
        }
    }

    static synchronized int today(Context context) {
        return (int) read(prefs(context), "days").optLong(dayKey(new Date()), 0);
    }

    static synchronized JSONObject days(Context context) {
        return read(prefs(context), "days");
    }

    static synchronized JSONObject active(Context context) {
        return read(prefs(context), "active");
    }

    // Erases the stored totals; the counter baseline is kept.
    static synchronized void clear(Context context) {
        prefs(context).edit().putString("days", "{}").putString("active", "{}").apply();
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    static void setEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("enabled", value).apply();
    }

    static boolean flag(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    static void setFlag(Context context, String key) {
        prefs(context).edit().putBoolean(key, true).apply();
    }
}
