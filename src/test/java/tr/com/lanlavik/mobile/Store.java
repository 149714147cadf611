package tr.com.lanlavik.mobile;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts and stops the stand-in store (stubs/StoreStub.java) as its own process on the port that
 * this JVM's https.proxyPort names. Its pid lives in a system property, which every Robolectric
 * sandbox shares.
 */
final class Store {
    private Store() {}

    static void start() throws Exception {
        // A store left running by an earlier test or sandbox is reused, not started twice.
        if (answers()) return;
        String dir = System.getProperty("stub.dir");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", dir + "/json.jar",
                "stubs/StoreStub.java", System.getProperty("https.proxyPort"), dir)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "stub.log"))).start();
        System.setProperty("stub.pid", String.valueOf(process.pid()));
        // Ends the child when this JVM exits, even if stop is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 100 ms for up to 60 seconds, and fails at once if the process has already
        // died.
        for (long deadline = System.currentTimeMillis() + 60_000; !answers(); Thread.sleep(100))
            if (!process.isAlive() || System.currentTimeMillis() > deadline) throw new IllegalStateException("The stand-in store did not start; see " + dir + "/stub.log");
    }

    static void stop() throws Exception {
        String pid = System.getProperty("stub.pid");
        // Waits for the process to exit, then for the port to refuse, so a following start does
        // not find the old store still answering.
        if (pid != null) ProcessHandle.of(Long.parseLong(pid)).ifPresent(handle -> { handle.destroy(); handle.onExit().join(); });
        while (answers()) Thread.sleep(50);
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            // Connects with a 200 ms timeout; any failure, including a missing port property,
            // counts as not answering.
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.getInteger("https.proxyPort")), 200);
            return true;
        } catch (Exception refused) {
            return false;
        }
    }
}
