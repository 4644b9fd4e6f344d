/*
 * Checks RobboLog against real processes and the file system: every test records a fresh temporary
 * folder in the robbo.log.dir property, so start and exec write junior.out.log there, and run
 * waits for the exit line before the log is read. The property is cleared after each test, so no
 * test sees another's directory, and the default under XDG_STATE_HOME is reached only by clearing
 * it inside the test.
 */
package taltedex.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RobboLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Start tests log to a temporary folder; the dir and init tests clear this first. */
    @Before
    public void logToTemporaryFolder() {
        // Ends with a separator, the same form that stateDir() builds for the default.
        System.setProperty("robbo.log.dir", tmp.getRoot().getPath() + File.separator);
    }

    @After
    public void clearProperty() {
        System.clearProperty("robbo.log.dir");
    }

    @Test
    public void initRecordsTheLogDirAndPrintsTheEnvironment() {
        System.clearProperty("robbo.log.dir");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each line that init prints reach the buffer before it is read.
        System.setErr(new PrintStream(captured, true));
        try {
            RobboLog.init();
        } finally {
            // Restored in finally so a failing init never leaves stderr captured for later tests.
            System.setErr(err);
        }
        String dir = System.getProperty("robbo.log.dir");
        assertEquals(stateDir(), dir);
        assertTrue(captured.toString().startsWith("[panel] java "));
        assertTrue(captured.toString().contains(", logs=" + dir));
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void dirIsMadeUnderXdgStateHome() {
        System.clearProperty("robbo.log.dir");
        String dir = RobboLog.dir();
        assertEquals(stateDir(), dir);
        assertTrue(new File(dir).isDirectory());
    }

    @Test
    public void dirReusesTheRecordedValue() {
        String recorded = new File(tmp.getRoot(), "not-made").getPath() + File.separator;
        System.setProperty("robbo.log.dir", recorded);
        // A recorded value is returned as is, and dir() does not create that directory.
        assertEquals(recorded, RobboLog.dir());
        assertFalse(new File(recorded).exists());
    }

    @Test
    public void startLogsOutputAndExitCode() throws Exception {
        // The shell writes one line to each stream and exits with 3; both lines land in the same
        // log, in that order.
        String log = run(RobboLog.start(new ProcessBuilder("sh", "-c", "echo hello; echo oops >&2; exit 3")));
        assertTrue(log.contains(" start [sh, -c, echo hello; echo oops >&2; exit 3], cwd="));
        assertTrue(log.contains("\nhello\noops\n"));
        // The exit line is the last thing in the log, tagged [junior] with the full command.
        assertTrue(log.endsWith("[junior] [sh, -c, echo hello; echo oops >&2; exit 3] exited with code 3\n"));
    }

    @Test
    public void secondStartKeepsThePreviousLogAsOld() throws Exception {
        run(RobboLog.start(new ProcessBuilder("echo", "first")));
        String log = run(RobboLog.start(new ProcessBuilder("echo", "second")));
        // The earlier run's log survives as junior.out.old.log, and the new log holds nothing from
        // it.
        String old = read(new File(tmp.getRoot(), "junior.out.old.log"));
        assertTrue(old.contains("\nfirst\n"));
        assertTrue(log.contains("\nsecond\n"));
        assertFalse(log.contains("first"));
    }

    @Test
    public void exitBySignalIsNoted() throws Exception {
        String log = run(RobboLog.start(new ProcessBuilder("sh", "-c", "kill -9 $$")));
        // The shell kills itself with signal 9, so the code is 128 plus 9, 137, and the log names
        // the signal.
        assertTrue(log.endsWith("exited with code 137 (signal 9)\n"));
    }

    @Test
    public void execSplitsOnWhitespaceOnly() throws Exception {
        String log = run(RobboLog.exec(Runtime.getRuntime(), "printf <%s> a \"b c\""));
        // Quotes are not honoured, so "b and c" are separate arguments and printf prints
        // <a><"b><c">.
        assertTrue(log.contains("\n<a><\"b><c\">"));
    }

    private static String stateDir() {
        // Needs XDG_STATE_HOME set; if it is null, File uses robboJunior alone as a relative path.
        return new File(System.getenv("XDG_STATE_HOME"), "robboJunior").getPath() + File.separator;
    }

    /** Waits for the process and for its exit line, which another thread writes, then reads the log. */
    private String run(Process process) throws Exception {
        process.waitFor();
        File out = new File(tmp.getRoot(), "junior.out.log");
        String log = read(out);
        // Polls up to 100 times 50 ms apart; if the line never appears, the log is returned as it
        // stands and the caller's assertion fails.
        for (int i = 0; i < 100 && !log.contains(" exited with code "); i++) {
            Thread.sleep(50);
            log = read(out);
        }
        return log;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
