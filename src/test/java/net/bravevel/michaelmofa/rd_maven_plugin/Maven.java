/*
 * Test helpers that set private fields by reflection, the way Maven injects mojo configuration,
 * and click Swing buttons found by their label.
 */
package net.bravevel.michaelmofa.rd_maven_plugin;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helpers: fills fields the way Maven injects configuration, and clicks buttons of a window.
 */
public final class Maven {
	private Maven() {
	}

	public static <T> T set(T target, Object... namesAndValues) throws Exception {
		// Arguments alternate name, value; getDeclaredField sees only the target's own class, not
		// its superclasses.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Field f = target.getClass().getDeclaredField((String) namesAndValues[i]);
			f.setAccessible(true);
			f.set(target, namesAndValues[i + 1]);
		}
		return target;
	}

	public static void click(Container window, String text) throws Exception {
		// A missing label gives null, and the bound method reference below then throws
		// NullPointerException.
		AbstractButton button = find(window, text);
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Searches depth-first, and the first match wins.
	 */
	private static AbstractButton find(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = find((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
