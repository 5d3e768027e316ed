package com.rallanix.nanu.start;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** The MQTT broker the chat runs on: Debian's mosquitto, on a free port of 127.0.0.1. */
public class Broker {
    public final int port;
    private Process process;

    public Broker() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        start();
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    /** Starts mosquitto and waits until it takes connections. */
    public void start() throws IOException {
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
        process = new ProcessBuilder(mosquitto(), "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 100);
                return;
            } catch (IOException notYet) {
                sleep();
            }
        }
        stop();
        throw new IOException("mosquitto did not start on port " + port);
    }

    /** Stops the broker, as a network outage would. */
    public void stop() {
        if (process != null) {
            process.destroyForcibly(); // a paused broker takes no other signal
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    /** Holds the broker still, as a stalled network would: connections stay open, nothing is answered. */
    public void pause() throws IOException, InterruptedException {
        signal("-STOP");
    }

    /** Lets a paused broker go on with what waited. */
    public void resume() throws IOException, InterruptedException {
        signal("-CONT");
    }

    private void signal(String sig) throws IOException, InterruptedException {
        new ProcessBuilder("kill", sig, String.valueOf(process.pid())).inheritIO().start().waitFor();
    }

    private static String mosquitto() {
        return new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
