/*
 * Checks StepStore's bookkeeping through its static calls alone, with no service or activity: the
 * first counter reading sets a baseline, later readings add their rise to today's count, a reboot
 * restarts counting from zero, one jump is capped, and old days are dropped on a write.
 */
package com.lanmevo.kadam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StepStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Key for the current day, used to read today's entries out of the stored maps.
     */
    private final String today = StepStore.dayKey(new Date());

    @Test
    public void firstReadingIsTheBaselineAndAStepIsHalfAnActiveSecond() {
        assertEquals(0, StepStore.record(context, 5000));
        // 5,200 less the 5,000 baseline gives 200 steps, and at half a second per step that is 100
        // active seconds.
        assertEquals(200, StepStore.record(context, 5200));
        assertEquals(100.0, StepStore.active(context).optDouble(today), 0);
    }

    @Test
    public void afterARebootTheCounterCountsFromZero() {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 6);
        StepStore.record(context, 5000);
        // The counter went backwards.
        assertEquals(300, StepStore.record(context, 300));
        // The boot count changed, though the counter went on upwards.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        // With a new boot count the reading of 400 counts in full: 300 already today plus 400
        // makes 700.
        assertEquals(700, StepStore.record(context, 400));
    }

    @Test
    public void oneJumpIsCappedAt100000() {
        StepStore.record(context, 0);
        assertEquals(100_000, StepStore.record(context, 250_000));
    }

    @Test
    public void daysOlderThan400ArePrunedOnTheNextWrite() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -400);
        String kept = StepStore.dayKey(day.getTime());
        day.add(Calendar.DAY_OF_YEAR, -1);
        String dropped = StepStore.dayKey(day.getTime());
        // Seeds the stored days map directly with one day 401 days back and one 400 days back, so
        // the write that follows shows exactly where the cut falls.
        context.getSharedPreferences("kadam_steps", Context.MODE_PRIVATE).edit()
            .putString("days", "{\"" + dropped + "\":5,\"" + kept + "\":7}").apply();
        StepStore.record(context, 0);
        StepStore.record(context, 10);
        JSONObject days = StepStore.days(context);
        assertFalse(days.has(dropped));
        assertTrue(days.has(kept));
        assertEquals(10, days.optInt(today));
    }
}
