/*
 * Checks TrayIcons.create without a display: with no menu it still returns an icon holding the
 * very image passed, and it gives null for a null image.
 */
package taltedex.robot.ui.v1;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Image;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Runs headless (set by the build), where the system tray is not supported. */
public class TrayIconsTest {

    @Test
    public void headlessIconHoldsTheImage() {
        Image image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        TrayIcon icon = TrayIcons.create(image, "Robbo", null);
        assertNotNull(icon);
        assertSame(image, icon.getImage());
    }

    @Test
    public void nullImageGivesNoIcon() {
        // A null image yields null rather than an exception.
        assertNull(TrayIcons.create(null, "Robbo", null));
    }
}
