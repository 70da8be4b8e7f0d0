/*
 * Stand-in for the outside plot export wizard (not served by any registry): the members the
 * project calls. Finish writes the plot's image as a float TIFF, or its traces as a text table.
 */
package org.dawb.common.ui.wizard;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.oblario.scisoft.peema.rcp.utils.PeemUtils;

/** Exports the data of a plotting system to a file. */
public class PlotDataConversionWizard extends Wizard {
	private static final Logger logger = LoggerFactory.getLogger(PlotDataConversionWizard.class);

	public static final String ID = "org.dawb.common.ui.wizard.plotdataconversion";
	private String filePath;
	private IPlottingSystem<?> system;
	private boolean browseToExternalOnly;
	private FilePage page;

	/** @param path the file path the page starts with */
	public void setFilePath(String path) { filePath = path; }

	/** @return the path written on Finish, or the one set when the wizard was cancelled */
	public String getFilePath() { return filePath; }

	/** @param system the plotting system whose data is exported */
	public void setPlottingSystem(IPlottingSystem<?> system) { this.system = system; }

	/** @param b true to browse the file system only; kept, as the stand-in only does that */
	public void setBrowseToExternalOnly(boolean b) { browseToExternalOnly = b; }

	@Override
	public void addPages() {
		page = new FilePage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		final String path = page.text.getText().trim();
		try {
			final File file = new File(path).getAbsoluteFile();
			file.getParentFile().mkdirs();
			// The format follows what the plot holds, an image before traces, and the user cannot
			// choose it, unlike the library wizard, which offers several conversions on its pages.
			final IDataset image = system == null ? null : system.getImage();
			if (image != null) {
				PeemUtils.writeTiff(image, file);
			} else if (system != null && !system.getTraces().isEmpty()) {
				writeTable(system.getXData(), system.getTraces(), file);
			} else {
				page.setErrorMessage("The plot holds no data");
				return false;
			}
		} catch (Exception e) {
			logger.error("Cannot write " + path, e);
			page.setErrorMessage("Cannot write " + path + ": " + e.getMessage());
			return false;
		}
		filePath = path;
		return true;
	}

	private static void writeTable(IDataset x, List<IDataset> traces, File file) throws Exception {
		final StringBuilder out = new StringBuilder(x == null || x.getName() == null ? "x" : x.getName());
		int n = x == null ? 0 : x.getSize();
		for (int j = 0; j < traces.size(); j++) {
			out.append('\t').append(traces.get(j).getName() == null ? "y" + j : traces.get(j).getName());
			n = Math.max(n, traces.get(j).getSize());
		}
		for (int i = 0; i < n; i++) {
			out.append('\n').append(x == null ? i : i < x.getSize() ? x.getDouble(i) : "");
			for (IDataset t : traces)
				out.append('\t').append(i < t.getSize() ? String.valueOf(t.getDouble(i)) : "");
		}
		Files.writeString(file.toPath(), out.append('\n'));
	}

	/** The page with the file path and a browse button. */
	private class FilePage extends WizardPage {
		private Text text;

		FilePage() {
			super("file");
		}

		@Override
		public void createControl(Composite parent) {
			setTitle(getWindowTitle() == null ? "Export plot data" : getWindowTitle());
			final Composite comp = new Composite(parent, SWT.NONE);
			comp.setLayout(new GridLayout(3, false));
			new Label(comp, SWT.NONE).setText("File:");
			text = new Text(comp, SWT.BORDER);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.setText(filePath == null ? "" : filePath);
			final Button browse = new Button(comp, SWT.PUSH);
			browse.setText("Browse...");
			browse.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					final FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
					dialog.setFileName(text.getText().trim());
					final String chosen = dialog.open();
					if (chosen != null)
						text.setText(chosen);
				}
			});
			setControl(comp);
		}
	}
}
