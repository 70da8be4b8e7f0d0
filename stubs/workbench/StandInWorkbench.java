/*
 * Stand-in for the workbench that hosts the views (not served by any registry): the program's
 * start. It boots the preference service, creates the views that plugin.xml declares, gives each a
 * site whose page finds and shows views by id, keeps their mementos in a state file, and runs the
 * event loop.
 */
package workbench;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The first view that plugin.xml declares is laid on the left; the others are tabs on the right.
 */
public class StandInWorkbench {
	private static final Logger logger = LoggerFactory.getLogger(StandInWorkbench.class);
	private static BundleContext context;
	private static StandInWorkbench current;

	private final File stateFile;
	private final Shell shell;
	private final CTabFolder tabs;
	private final IWorkbenchPage page;
	private final Map<String, IViewPart> views = new LinkedHashMap<String, IViewPart>();
	private final Map<String, CTabItem> items = new LinkedHashMap<String, CTabItem>();

	/**
	 * Starts the program; the state file is ~/.peema/state.xml unless -Dpeema.state names another.
	 */
	public static void main(String[] args) throws Exception {
		final File state = new File(System.getProperty("peema.state", System.getProperty("user.home") + "/.peema/state.xml"));
		try {
			final StandInWorkbench wb = open(state);
			final Display display = getDisplay();
			while (!wb.shell.isDisposed()) {
				try {
					if (!display.readAndDispatch())
						display.sleep();
				} catch (Throwable t) {
					logger.error("Unhandled error in the event loop", t);
				}
			}
			display.dispose();
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/**
	 * Boots the preference service once, then opens a window with the views of plugin.xml.
	 */
	public static synchronized StandInWorkbench open(File stateFile) throws Exception {
		if (context == null) {
			context = EclipseStarter.startup(new String[] { "-configuration",
					Files.createTempDirectory("peema-config").toString(), "-data", "@none" }, null);
			new org.eclipse.core.internal.preferences.Activator().start(context);
			InternalPlatform.getDefault().start(context);
		}
		current = new StandInWorkbench(stateFile);
		return current;
	}

	public static Display getDisplay() {
		return Display.getDefault();
	}

	/**
	 * @return the page of the window opened last
	 */
	public static IWorkbenchPage getPage() {
		return current.page;
	}

	private StandInWorkbench(File stateFile) throws Exception {
		this.stateFile = stateFile;
		shell = new Shell(getDisplay());
		shell.setText("PEEM Analysis");
		shell.setLayout(new FillLayout());
		final SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
		final Composite main = new Composite(sash, SWT.NONE);
		main.setLayout(new FillLayout());
		tabs = new CTabFolder(sash, SWT.BORDER);
		page = (IWorkbenchPage) proxy(IWorkbenchPage.class, new LinkedHashMap<String, Object>());

		IMemento state = null;
		if (stateFile.isFile()) {
			try (Reader r = new FileReader(stateFile)) {
				state = XMLMemento.createReadRoot(r);
			}
		}
		final NodeList declared;
		try (InputStream in = StandInWorkbench.class.getResourceAsStream("/plugin.xml")) {
			declared = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("view");
		}
		// the views the main view looks up must exist before it is created, so it comes last
		for (int i = declared.getLength() - 1; i >= 0; i--) {
			final Element e = (Element) declared.item(i);
			final String id = e.getAttribute("id");
			final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
			attributes.put("getAttribute", e);
			final ViewPart view = (ViewPart) Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
			// The element proxy answers only getAttribute, from the view's plugin.xml tag, with
			// null for an absent attribute as IConfigurationElement does; its other methods answer
			// false, 0 or null rather than reading an extension registry.
			view.setInitializationData((IConfigurationElement) proxy(IConfigurationElement.class, attributes), null, null);
			final Map<String, Object> site = new LinkedHashMap<String, Object>();
			site.put("getId", id);
			site.put("getPage", page);
			site.put("getShell", shell);
			site.put("getPart", view);
			view.init((IViewSite) proxy(IViewSite.class, site), state == null ? null : state.getChild(type(id)));
			Composite parent = main;
			if (i > 0) {
				final CTabItem item = new CTabItem(tabs, SWT.NONE, 0);
				item.setText(view.getPartName());
				parent = new Composite(tabs, SWT.NONE);
				parent.setLayout(new FillLayout());
				item.setControl(parent);
				items.put(id, item);
			}
			views.put(id, view);
			view.createPartControl(parent);
		}
		tabs.setSelection(0);
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				save();
			}
		});
		sash.setWeights(new int[] { 3, 2 });
		shell.setSize(1400, 900);
		shell.open();
	}

	/**
	 * Writes every view's state to the state file.
	 */
	public void save() {
		final XMLMemento root = XMLMemento.createWriteRoot("workbench");
		for (Map.Entry<String, IViewPart> v : views.entrySet())
			v.getValue().saveState(root.createChild(type(v.getKey())));
		stateFile.getParentFile().mkdirs();
		try (Writer w = new FileWriter(stateFile)) {
			root.save(w);
		} catch (Exception e) {
			logger.error("Cannot save the views' state to " + stateFile, e);
		}
	}

	/**
	 * Saves the state and closes the window.
	 */
	public void close() {
		save();
		shell.dispose();
	}

	private static String type(String id) {
		return id.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/**
	 * Answers a large platform interface from a table of method names; views are found and shown
	 * by id.
	 */
	private Object proxy(Class<?> type, final Map<String, Object> answers) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object self, Method method, Object[] args) throws Throwable {
				final String name = method.getName();
				if (name.equals("findView"))
					return views.get(args[0]);
				// Unlike the Eclipse page, which creates and activates a view on demand, showView
				// here only looks up a view already built at start and selects its tab; the main
				// view has no tab, so it is just returned.
				if (name.equals("showView")) {
					if (!views.containsKey(args[0]))
						throw new PartInitException("No view " + args[0]);
					if (items.containsKey(args[0]))
						tabs.setSelection(items.get(args[0]));
					return views.get(args[0]);
				}
				if (name.equals("getAttribute"))
					return ((Element) answers.get(name)).hasAttribute((String) args[0]) ? ((Element) answers.get(name)).getAttribute((String) args[0]) : null;
				if (name.equals("equals"))
					return self == args[0];
				if (name.equals("hashCode"))
					return System.identityHashCode(self);
				if (answers.containsKey(name))
					return answers.get(name);
				// Any method not in the table answers false for a boolean, 0 for an int and null
				// otherwise, where the real platform objects would do real work.
				final Class<?> r = method.getReturnType();
				return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
			}
		});
	}
}
