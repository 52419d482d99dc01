/*
 * Starts the broker first so its port property is set before any app code runs, then launches the
 * app, settles, prints the top activity's class and texts, and writes the screenshot.
 */
package com.i2e1.taltenia.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric (run by build-support/start.sh): launches the app from its
 * launcher intent against the backend stand-in and the MQTT broker (mosquitto), prints the texts
 * on the screen and writes a PNG of it to target/start-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MqttBroker.shared();
        AppRunner runner = new AppRunner();
        runner.launch();
        // start.settle.ms sets this extra settle time, 300 ms by default, on top of the one inside
        // launch.
        runner.settle(Long.getLong("start.settle.ms", 300L));
        System.out.println("=== " + runner.top().getClass().getName());
        for (String text : runner.texts()) {
            System.out.println(text);
        }
        File png = new File("target/start-screen.png");
        runner.screenshot(png);
        System.out.println("=== screen written to " + png.getPath());
    }
}
