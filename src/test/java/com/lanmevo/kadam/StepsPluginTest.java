/*
 * Tests the KadamSteps plugin through the bridge as the page calls it: start without a counter,
 * start with the activity-recognition dialog granted or refused, and reading and clearing stored
 * days once the service counts. startAndAnswer plays the system's part, checking that start asked
 * for activity recognition and then feeding the choice back through onRequestPermissionsResult so
 * the pending start call can answer. Whether counting is on is checked three ways: the running
 * flag in the answer, StepStore.enabled, and whether the activity started StepService.
 */
package com.lanmevo.kadam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StepsPluginTest extends AppTest {
    private static final String ACTIVITY = Manifest.permission.ACTIVITY_RECOGNITION;

    // Sends start and answers the permission dialog it opens, as the system would.
    private JSONObject startAndAnswer(boolean grant) throws Exception {
        // The answer is read only after the result has been delivered and the loopers have run
        // again.
        send("start", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ACTIVITY, request.requestedPermissions[0]);
        // The grant is also recorded on the application, so later permission checks see it and not
        // only the result callback.
        if (grant) shadowOf((Application) context).grantPermissions(ACTIVITY);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, new String[] {ACTIVITY}, new int[] {result});
        idle();
        return answer().getJSONObject("data");
    }

    @Test
    public void withoutCounterStartAnswersUnavailableAndAsksNothing() throws Exception {
        launch();
        JSONObject data = call("start", "{}").getJSONObject("data");
        assertFalse(data.getBoolean("available"));
        assertFalse(data.getBoolean("running"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(StepStore.enabled(context));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void grantedStartRunsTheServiceUntilTheGrantIsRevoked() throws Exception {
        addCounter();
        launch();
        JSONObject data = startAndAnswer(true);
        assertEquals("granted", data.getString("permission"));
        assertTrue(data.getBoolean("running"));
        assertTrue(StepStore.enabled(context));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(StepService.class.getName(), service.getComponent().getClassName());

        // Revoking the permission after start must turn running off in the very next status
        // answer, with no new start call.
        shadowOf((Application) context).denyPermissions(ACTIVITY);
        data = call("status", "{}").getJSONObject("data");
        assertFalse(data.getBoolean("running"));
    }

    @Test
    public void refusedStartLeavesCountingOff() throws Exception {
        addCounter();
        launch();
        JSONObject data = startAndAnswer(false);
        assertEquals("denied", data.getString("permission"));
        assertFalse(data.getBoolean("running"));
        assertFalse(StepStore.enabled(context));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void getDaysGivesWhatTheSensorCountedAndClearKeepsTheBaseline() throws Exception {
        Sensor counter = addCounter();
        shadowOf((Application) context).grantPermissions(ACTIVITY);
        launch();
        // The permission is already granted, so start answers straight away without opening a
        // dialog.
        call("start", "{}");
        // The service is built from the very intent start sent, so its listener receives the
        // readings below.
        Robolectric.buildService(StepService.class, shadowOf(activity).getNextStartedService()).create();
        sense(counter, 1000);
        sense(counter, 1200);
        String today = StepStore.dayKey(new java.util.Date());
        JSONObject data = call("getDays", "{}").getJSONObject("data");
        // 1,000 is the baseline, so 1,200 adds 200 steps, worth 100 active seconds.
        assertEquals(200, data.getJSONObject("days").getInt(today));
        assertEquals(100.0, data.getJSONObject("active").getDouble(today), 0);

        assertTrue(call("clear", "{}").getBoolean("success"));
        // Clear empties the days but counting stays enabled and the last reading stays the
        // baseline: 1,250 then adds only 50.
        assertEquals(0, call("getDays", "{}").getJSONObject("data").getJSONObject("days").length());
        assertTrue(StepStore.enabled(context));
        sense(counter, 1250);
        assertEquals(50, call("getDays", "{}").getJSONObject("data").getJSONObject("days").getInt(today));
    }
}
