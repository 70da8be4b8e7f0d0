package uk.ac.oblario.scisoft.peema.rcp.views;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uk.ac.oblario.scisoft.peema.rcp.utils.PeemUtils;
import workbench.StandInWorkbench;

/**
 * Opens the stand-in workbench with the views of plugin.xml and drives the analysis view as a user.
 */
public class ViewHarness {
	public final StandInWorkbench workbench;
	public final PeemAnalysisView view;
	/**
	 * A fresh temporary directory per harness holds the test's images and output.
	 */
	public final File dir;

	public ViewHarness(File state) throws Exception {
		// Opening from the state file of a closed harness restores the view's settings, which the
		// restart tests rely on.
		workbench = StandInWorkbench.open(state);
		view = (PeemAnalysisView) StandInWorkbench.getPage().findView(PeemAnalysisView.ID);
		dir = Files.createTempDirectory("peem").toFile();
	}

	public ViewHarness() throws Exception {
		// A new temporary directory holds the state file, so each harness opened this way starts
		// without saved settings.
		this(new File(Files.createTempDirectory("state").toFile(), "state.xml"));
	}

	/** Reads a field of an object, such as a private member of the view. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		// The walk starts at the runtime class and climbs, because a field may be declared in a
		// superclass. NoSuchFieldException escapes only when no class up to Object declares the
		// field.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** @return the plotting system of the plot view with this id suffix, such as "plotLive" */
	public IPlottingSystem<?> plot(String id) {
		return ((PeemPlotView) StandInWorkbench.getPage().findView("uk.ac.oblario.scisoft.peema.rcp." + id)).getPlottingSystem();
	}

	/** Runs the event loop until the condition holds and no job runs for 0.3 s; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		final Display d = Display.getDefault();
		final long end = System.currentTimeMillis() + 20000;
		long stable = 0;
		// The loop ends only after the condition has held with all jobs idle for 300 ms in a row;
		// any failed check resets stable to 0. For example, if the condition starts holding at
		// 1000 ms, the loop can end at 1300 ms.
		while (stable == 0 || System.currentTimeMillis() < stable + 300) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			if (!(Job.getJobManager().isIdle() && condition.getAsBoolean()))
				stable = 0;
			else if (stable == 0)
				stable = System.currentTimeMillis();
			if (!d.readAndDispatch()) {
				// sleep blocks until an event arrives. The 20 ms timer wakes it so that jobs and
				// the condition are checked again even when nothing else wakes the display.
				d.timerExec(20, () -> {});
				d.sleep();
			}
		}
	}

	/** Types the text in the field and presses Enter. */
	public static void enter(Text text, String value) {
		// setText also fires any Verify and Modify listeners. DefaultSelection, then KeyDown and
		// Traverse with CR, cover whichever event the view listens to for Enter.
		text.setText(value);
		text.notifyListeners(SWT.DefaultSelection, null);
		final org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
		e.character = '\r';
		e.keyCode = SWT.CR;
		text.notifyListeners(SWT.KeyDown, e);
		text.notifyListeners(SWT.Traverse, e);
	}

	/** Types a path in a selector of the view, such as "inputSelector", and presses Enter. */
	public void enterPath(String selector, String path) throws Exception {
		// Each selector holds its Text in a field named text.
		enter((Text) field(field(view, selector), "text"), path);
	}

	/** Clicks the button with this text in the window, setting a check box or radio first. */
	public void click(String label, boolean selected) {
		final Button b = find(view.getSite().getShell(), label);
		// Only check boxes and radios take the selected flag; push buttons ignore it.
		if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			b.setSelection(selected);
		b.notifyListeners(SWT.Selection, null);
	}

	public static Button find(Composite c, String label) {
		return find(c, Button.class, label);
	}

	/** @return the control of the processing tab with this title, such as "Image Stitching" */
	public Composite tab(String title) {
		// The empty label matches the first CTabFolder with no tooltip, because a null tooltip
		// compares as "".
		final CTabFolder folder = find(view.getSite().getShell(), CTabFolder.class, "");
		for (CTabItem item : folder.getItems()) {
			if (item.getText().equals(title))
				return (Composite) item.getControl();
		}
		return null;
	}

	/** @return the first control of the type whose text (for a button) or tooltip is the label */
	public static <T extends Control> T find(Composite c, Class<T> type, String label) {
		for (Control child : c.getChildren()) {
			// The search is depth-first, testing a child before its descendants. A button matches
			// on its trimmed text or its tooltip, any other control on its tooltip only. The
			// method returns null when nothing matches.
			if (type.isInstance(child) && (label.equals(child.getToolTipText() == null ? "" : child.getToolTipText())
					|| child instanceof Button && ((Button) child).getText().trim().equals(label)))
				return type.cast(child);
			if (child instanceof Composite) {
				final T b = find((Composite) child, type, label);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Once a window with this title opens, runs the action on it from the window's own event loop. */
	public static void whenShell(final String title, final Consumer<Shell> action) {
		final Display d = Display.getDefault();
		// The check runs every 100 ms on the display thread and reschedules itself until a visible
		// shell with this title appears, then acts once. Timers also fire inside a modal dialog's
		// own event loop, which is how the action reaches a dialog that blocks the call that
		// opened it.
		d.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell s : d.getShells()) {
					if (s.isVisible() && title.equals(s.getText())) {
						action.accept(s);
						return;
					}
				}
				d.timerExec(100, this);
			}
		});
	}

	/** Writes images with the given pixel values (rows of columns) as TIFFs named name0.tif, ... */
	public File tiffs(String folder, String name, double[][]... images) throws Exception {
		final File f = new File(dir, folder);
		// mkdirs lets a second call add to an existing folder or overwrite its files, as the
		// sibling folder and filter tests do.
		f.mkdirs();
		for (int i = 0; i < images.length; i++) {
			final double[][] im = images[i];
			// Files are named by name plus index, such as im0.tif, in argument order.
			PeemUtils.writeTiff(DatasetFactory.createFromObject(DoubleDataset.class, im), new File(f, name + i + ".tif"));
		}
		return f;
	}

	/** @return a 2 x 2 image whose pixels are v, v + 1, v + 2, v + 3 */
	public static double[][] image(double v) {
		return new double[][] { { v, v + 1 }, { v + 2, v + 3 } };
	}

	public void close() {
		// Waiting for the jobs to settle first keeps any job from running on into a closed
		// workbench.
		waitFor(() -> true);
		workbench.close();
	}
}
