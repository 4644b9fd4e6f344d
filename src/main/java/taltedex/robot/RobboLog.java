/*
 * Sets up logging for the Panel and starts child processes whose merged output and exit codes go
 * to a per-user log directory. init() runs once at Panel start, prints the environment to stderr
 * and caches the directory in a system property that dir() reads back on later calls. Each launch
 * first rotates the output file to the old log and writes a header line, then redirects the
 * child's output into that file. A daemon thread appends the exit code to the same file when the
 * child ends.
 */
package taltedex.robot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Robbo's logs: the Panel's startup details and the output and exit codes of
 * the processes it starts; the previous process output is kept as the old log.
 */
public final class RobboLog {

    private static final String PROPERTY = "robbo.log.dir";

    private RobboLog() {
    }

    /** Called at Panel start: logs uncaught exceptions and the environment, and points PROPERTY at the log dir. */
    public static synchronized void init() {
        // Starts empty so that if dir() throws, the property is set to "" and later dir() calls
        // compute the path again.
        String dir = "";
        try {
            dir = dir();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    System.err.println("[panel] uncaught exception in thread " + t.getName());
                    e.printStackTrace();
                }
            });
            System.err.println("[panel] java " + System.getProperty("java.version") + ", "
                    + System.getProperty("os.name") + " " + System.getProperty("os.version")
                    + ", file.encoding=" + System.getProperty("file.encoding")
                    + ", user.dir=" + System.getProperty("user.dir")
                    + ", logs=" + dir);
        } catch (Throwable e) {
            System.err.println("[panel] logging is not set up: " + e);
        }
        System.setProperty(PROPERTY, dir);
    }

    /** Log directory, with a trailing separator; empty when it cannot be created. */
    public static String dir() {
        // After init() this returns the cached path, so the directory is not checked or created
        // again.
        String set = System.getProperty(PROPERTY);
        if (set != null && !set.isEmpty()) {
            return set;
        }
        File d;
        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            String appData = System.getenv("LOCALAPPDATA");
            if (appData == null || appData.isEmpty()) {
                appData = System.getProperty("user.home");
            }
            d = new File(appData, "RobboJuniorLogs");
        } else {
            String state = System.getenv("XDG_STATE_HOME");
            String home = System.getenv("HOME");
            if (home == null || home.isEmpty()) {
                home = System.getProperty("user.home");
            }
            d = state != null && !state.isEmpty()
                    ? new File(state, "robboJunior")
                    : new File(home, ".local/state/robboJunior");
        }
        // When the directory is missing and cannot be created, "" is returned; prepareOutput then
        // skips redirection.
        if (!d.isDirectory() && !d.mkdirs()) {
            return "";
        }
        return d.getPath() + File.separator;
    }

    /** Start the Console (or another ProcessBuilder) process, logging its output and exit code. */
    public static Process start(ProcessBuilder pb) throws IOException {
        return launch(pb);
    }

    /** Start a command split on whitespace, without a shell, logging its output and exit code. */
    public static Process exec(Runtime runtime, String command) throws IOException {
        List<String> cmd = new ArrayList<String>();
        // Splits on any whitespace and ignores quotes, so `run "a b"` gives the three tokens run,
        // "a and b".
        StringTokenizer st = new StringTokenizer(command);
        while (st.hasMoreTokens()) {
            cmd.add(st.nextToken());
        }
        return launch(new ProcessBuilder(cmd));
    }

    private static Process launch(ProcessBuilder pb) throws IOException {
        // Redirection has to be set on the builder before start(); a null result leaves output
        // unredirected and makes append() do nothing.
        final File out = prepareOutput(pb);
        final Process process = pb.start();
        final String what = String.valueOf(pb.command());
        Thread watcher = new Thread("junior-exit-watcher") {
            @Override
            public void run() {
                try {
                    // If this is interrupted, no exit line is written.
                    int code = process.waitFor();
                    String msg = "[junior] " + what + " exited with code " + code
                            + (code > 128 && code < 160 ? " (signal " + (code - 128) + ")" : "");
                    System.err.println(msg);
                    append(out, msg);
                } catch (InterruptedException ignore) {
                }
            }
        };
        // Daemon, so a child that is still running does not keep the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        return process;
    }

    private static File prepareOutput(ProcessBuilder pb) {
        try {
            String d = dir();
            if (d.isEmpty()) {
                return null;
            }
            File out = new File(d, "junior.out.log");
            File old = new File(d, "junior.out.old.log");
            if (out.exists()) {
                // The previous old log is deleted first because File.renameTo may fail when the
                // target exists on some platforms.
                old.delete();
                out.renameTo(old);
            }
            File cwd = pb.directory() != null ? pb.directory()
                    : new File(System.getProperty("user.dir"));
            // Written before redirection, so the header comes before the child's output in the
            // file.
            append(out, "start " + pb.command() + ", cwd=" + cwd);
            // Merges stderr into stdout so both streams land in one file.
            pb.redirectErrorStream(true);
            // Appends rather than truncates, keeping the header and leaving room for the exit line
            // the watcher writes later.
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(out));
            return out;
        } catch (Throwable e) {
            System.err.println("[junior] output is not redirected: " + e);
            return null;
        }
    }

    private static void append(File out, String text) {
        if (out == null) {
            return;
        }
        try {
            FileWriter w = new FileWriter(out, true);
            try {
                // A new formatter is made on each call because SimpleDateFormat is not
                // thread-safe, and this method runs on both the launching thread and watcher
                // threads.
                String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                w.write(stamp + " " + text + "\n");
            } finally {
                w.close();
            }
        } catch (IOException ignore) {
        }
    }
}
