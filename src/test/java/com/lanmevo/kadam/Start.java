/*
 * The start: launches MainActivity under Robolectric as Android launches it, on a phone with a
 * step counter, makes one status call through the bridge as the web view's JavaScript does and
 * prints the answer. Left out of the test run; `mvn -q test -Dtest=Start` runs it.
 */
package com.lanmevo.kadam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start extends AppTest {
    @Test
    public void start() {
        addCounter();
        launch();
        send("status", "{}");
        System.out.println(lastScript());
    }
}
