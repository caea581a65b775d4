/*
 * Registers KadamStepsPlugin before super.onCreate, which builds the Capacitor bridge that must
 * already know it.
 */
package com.lanmevo.kadam;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(KadamStepsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
