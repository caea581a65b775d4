/*
 * Starts MainActivity under Robolectric as Android does (create, start, resume) on a phone with a
 * step counter, and calls KadamSteps through the bridge's androidBridge interface as the web
 * view's JavaScript does; the answer is read back from window.Capacitor.fromNative(...).
 */
package com.lanmevo.kadam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

abstract class AppTest {
    final Context context = RuntimeEnvironment.getApplication();
    MainActivity activity;
    private int callbackId;

    Sensor addCounter() {
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(counter);
        return counter;
    }

    // One reading of the step counter, as the hardware sends it to every listener.
    void sense(Sensor counter, float steps) {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {steps}).build());
    }

    void launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Posts the call as the page's JavaScript does and lets the plugin thread and the main looper run.
    void send(String method, String options) {
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"KadamSteps\",\"methodName\":\""
            + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        idle();
    }

    void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastScript() {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    // The answer to the last call, which must be the one sent last.
    JSONObject answer() throws Exception {
        String script = lastScript();
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        if (!answer.getString("callbackId").equals(String.valueOf(callbackId))) throw new AssertionError("no answer yet");
        return answer;
    }

    JSONObject call(String method, String options) throws Exception {
        send(method, options);
        return answer();
    }
}
