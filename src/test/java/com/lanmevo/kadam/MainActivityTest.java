/*
 * Launches MainActivity on a phone with a step counter, then checks that the bridge holds the
 * KadamSteps plugin and that a first status call succeeds with the counter available and counting
 * off.
 */
package com.lanmevo.kadam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    @Test
    public void startsTheBridgeWithKadamStepsAndAnswersStatus() throws Exception {
        addCounter();
        launch();
        assertNotNull(activity.getBridge().getPlugin("KadamSteps"));
        JSONObject answer = call("status", "{}");
        assertTrue(answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        // Nothing has asked for activity recognition yet, so the permission reads prompt.
        assertEquals("prompt", data.getString("permission"));
        assertEquals(false, data.getBoolean("running"));
    }
}
