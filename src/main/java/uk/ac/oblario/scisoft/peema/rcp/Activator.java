/*
 * Loads a plug-in image from the classpath onto a button and ties the image's lifetime to the
 * button, so the image is released when the button is disposed. Load failures are only logged.
 */
package uk.ac.oblario.scisoft.peema.rcp;

import java.io.InputStream;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in's shared helpers.
 */
public class Activator {
	private static final Logger logger = LoggerFactory.getLogger(Activator.class);

	/**
	 * Sets an image of this plug-in on a button; it is disposed with the button.
	 * @param button the button
	 * @param path the image's path in the plug-in, such as "icons/control.png"
	 */
	public static void setButtonImage(Button button, String path) {
		// The leading slash resolves the path from the classpath root, not from this class's
		// package.
		try (InputStream in = Activator.class.getResourceAsStream("/" + path)) {
			final Image image = new Image(button.getDisplay(), in);
			button.setImage(image);
			button.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					// SWT images hold native resources that garbage collection does not free, so
					// the image is disposed when its button goes.
					image.dispose();
				}
			});
		} catch (Exception e) {
			logger.error("Cannot load the image " + path, e);
		}
	}
}
