/*
 * Runs stubs/ApiServer.java as a child java process and collects every line it prints, so tests
 * can wait on what the server logged. The constructor blocks until the server is up, and close
 * ends the process.
 */
package com.nortazo.nafabv2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the API stand-in, stubs/ApiServer.java, in its own JVM (an HttpsServer inside the
 * Robolectric JVM resets every connection) and waits until it listens; keeps the lines it prints.
 */
final class ApiStub implements AutoCloseable {

    /**
     * CopyOnWriteArrayList lets awaitLine iterate while the reader thread appends, without a
     * ConcurrentModificationException.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;

    ApiStub(String notificationsFile, boolean echo) throws Exception {
        // This is the running JVM's own launcher, which runs the .java file straight from source;
        // the stubs paths are relative, so the working directory must be the project root.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The test class path holds org.json (android-all), which the stand-in reads its JSON with.
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "stubs/ApiServer.java", notificationsFile).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                    if (echo) System.out.println("[ApiServer] " + line);
                }
            } catch (Exception ignored) {
                // the stand-in has stopped
            }
        });
        // As a daemon, a reader still blocked on the pipe doesn't keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        if (awaitLine("listening", 60_000) == null) {
            close();
            throw new IllegalStateException("ApiServer did not start: " + lines);
        }
    }

    /** The first line holding the given text, waiting at most timeoutMs for it; null if none. */
    String awaitLine(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each pass scans all lines from the start, so a match printed before the call is returned
        // at once. The do-while scans once even with a zero timeout, and a dead process ends the
        // wait early.
        do {
            for (String line : lines) {
                if (line.contains(text)) return line;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end && process.isAlive());
        return null;
    }

    @Override
    public void close() throws InterruptedException {
        // waitFor blocks until the process has exited, so the next test class starts its server
        // only after this one is gone.
        process.destroy();
        process.waitFor();
    }
}
