package taltedex.robot.ui.v1;

import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Create a TrayIcon; when the system tray is not supported, one is allocated
 * without running its constructor and only gets the image.
 */
public final class TrayIcons {

    private TrayIcons() {
    }

    public static TrayIcon create(Image image, String tooltip, PopupMenu menu) {
        if (SystemTray.isSupported()) {
            return new TrayIcon(image, tooltip, menu);
        }
        try {
            // Reads the Unsafe singleton through its private static field.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Unsafe unsafe = (Unsafe) f.get(null);
            // The constructor is skipped, so all fields keep their defaults and only the image is
            // set.
            TrayIcon icon = (TrayIcon) unsafe.allocateInstance(TrayIcon.class);
            icon.setImage(image);
            return icon;
        } catch (Throwable e) {
            System.err.println("TrayIcon is not available: " + e);
            // Callers must handle a null icon.
            return null;
        }
    }
}
