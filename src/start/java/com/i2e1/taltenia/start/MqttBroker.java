/*
 * Starts one broker process per JVM and records its port in the taltenia.mqtt.port system
 * property, which doubles as the started flag; shared is synchronized, so concurrent callers start
 * at most one.
 */
package com.i2e1.taltenia.start;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * The app's MQTT broker here: Debian's mosquitto, started once per JVM on a free local port. The
 * port goes to the app's setting next to taltenia.server (the system property taltenia.mqtt.port,
 * read by UrlHelper.getMqttBrokerUri).
 */
public final class MqttBroker {

    private MqttBroker() {
    }

    /** Starts the broker unless this JVM already runs one; returns its port. */
    public static synchronized int shared() {
        String running = System.getProperty("taltenia.mqtt.port");
        // A set property is reused as is, whether this class or the environment set it.
        if (running != null) {
            return Integer.parseInt(running);
        }
        try {
            int port;
            // Port 0 lets the OS pick a free port, which is closed again at once so the broker can
            // bind it.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            File conf = File.createTempFile("mosquitto", ".conf");
            Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
            String binary = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
            Process broker = new ProcessBuilder(binary, "-c", conf.getPath()).redirectErrorStream(true)
                    .redirectOutput(new File(conf.getPath() + ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
            // Tries to connect up to 102 times, 50 ms apart (about 5 s), and fails at once if the
            // process has exited.
            for (int i = 0; ; i++) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    if (i > 100 || !broker.isAlive()) {
                        throw new IllegalStateException("mosquitto did not start", notYet);
                    }
                    Thread.sleep(50);
                }
            }
            // Set only after a connection succeeded, so later calls return a port that already
            // accepts clients.
            System.setProperty("taltenia.mqtt.port", String.valueOf(port));
            return port;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
