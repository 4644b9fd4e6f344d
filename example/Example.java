/*
 * Sets up logging, builds a blank 16x16 tray icon and adds it where a system tray is supported,
 * then runs the command given as arguments through RobboLog and prints its exit code and log file
 * once the log shows the exit line.
 */
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import taltedex.robot.RobboLog;
import taltedex.robot.ui.v1.TrayIcons;

/** Does the Panel's part: sets up the log, gets the tray icon and starts its arguments as the Console. */
public class Example {

    public static void main(String[] args) throws Exception {
        RobboLog.init();
        Image image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // A PopupMenu can't be made when headless.
        PopupMenu menu = GraphicsEnvironment.isHeadless() ? null : new PopupMenu();
        // The icon can come back null and the tray can be unsupported, so both are checked before
        // adding.
        TrayIcon icon = TrayIcons.create(image, "Example", menu);
        if (icon != null && SystemTray.isSupported()) {
            SystemTray.getSystemTray().add(icon);
        }
        Process process = RobboLog.start(new ProcessBuilder(args));
        int code = process.waitFor();
        File log = new File(RobboLog.dir(), "junior.out.log");
        // The exit line is written by a daemon thread after waitFor() returns: wait for it, bounded.
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains(" exited with code "); i++) {
            Thread.sleep(50);
        }
        System.out.println("exit code " + code + ", log " + log);
        // A tray icon keeps the AWT threads, and so the JVM, running.
        System.exit(0);
    }
}
