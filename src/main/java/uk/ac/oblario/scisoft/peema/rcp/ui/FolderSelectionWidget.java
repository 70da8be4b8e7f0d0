/*
 * Gives a grid-laid path chooser whose abstract pathChanged hook is its single output. Typing
 * reaches the hook through a ModifyListener, Enter through widgetDefaultSelected, and a browse
 * dialog or a programmatic call through setText. setText raises the settingText flag around
 * Text.setText, so the ModifyEvent that the write fires is ignored and pathChanged runs once with
 * a plain TypedEvent. A subclass can therefore tell a path still being typed from a chosen one by
 * the event's class. The check methods only look at the file system and never change the field.
 */
package uk.ac.oblario.scisoft.peema.rcp.ui;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import uk.ac.oblario.scisoft.peema.rcp.utils.PeemUtils;

/**
 * A label, a path field and a browse button, laid in three cells of the parent's grid. Typing
 * calls pathChanged with a ModifyEvent; Enter, browsing and setText call it once, with another event.
 */
public abstract class FolderSelectionWidget {
	private final Label label;
	private final Text text;
	private final Button button;
	/**
	 * True only while setText writes into the field, so the modify listener ignores the
	 * ModifyEvent that this write fires.
	 */
	private boolean settingText;

	/**
	 * @param parent a composite with a grid layout
	 * @param isFile true to browse for a file, false for a directory
	 * @param isInput true for an input path, which may also be a typed file path
	 */
	public FolderSelectionWidget(Composite parent, final boolean isFile, boolean isInput) {
		label = new Label(parent, SWT.NONE);
		text = new Text(parent, SWT.BORDER);
		final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Gives the field a preferred width of 160 pixels so that a long path does not decide the
		// column's width; grabbing still lets it stretch with the parent.
		data.widthHint = 160;
		text.setLayoutData(data);
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Skipped during setText, which reports the change itself.
				if (!settingText)
					pathChanged(text.getText(), e);
			}
		});
		text.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Enter in the field reports the typed path as chosen, with a SelectionEvent
				// rather than a ModifyEvent.
				pathChanged(text.getText(), e);
			}
		});
		button = new Button(parent, SWT.PUSH);
		button.setText("Browse...");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final String path;
				if (isFile) {
					final FileDialog dialog = new FileDialog(text.getShell(), SWT.OPEN);
					// Starts the dialog at the path currently shown.
					dialog.setFilterPath(text.getText());
					path = dialog.open();
				} else {
					final DirectoryDialog dialog = new DirectoryDialog(text.getShell());
					dialog.setFilterPath(text.getText());
					path = dialog.open();
				}
				// open returns null when the dialog is cancelled, and then the field and
				// pathChanged are left untouched.
				if (path != null)
					setText(path);
			}
		});
	}

	/**
	 * Told of every change of the path.
	 * @param path the new path
	 * @param event a ModifyEvent while typing, another event when the path is chosen
	 */
	public abstract void pathChanged(String path, TypedEvent event);

	/**
	 * Shows the path and tells pathChanged that it was chosen.
	 */
	public void setText(String path) {
		// The flag must be set before Text.setText, which fires its ModifyEvent at once; without
		// it pathChanged would run twice, the first time with a ModifyEvent.
		settingText = true;
		text.setText(path);
		settingText = false;
		// A bare TypedEvent with the field as source marks the path as chosen rather than typed.
		pathChanged(path, new TypedEvent(text));
	}

	public String getText() {
		return text.getText();
	}

	public void setLabel(String label) {
		this.label.setText(label);
	}

	public void setTextToolTip(String tooltip) {
		text.setToolTipText(tooltip);
	}

	public void setButtonToolTip(String tooltip) {
		button.setToolTipText(tooltip);
	}

	public void setEnabled(boolean enabled) {
		text.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	/**
	 * @see PeemUtils#checkDirectory(String, boolean)
	 */
	public boolean checkDirectory(String path, boolean mustExist) {
		return PeemUtils.checkDirectory(path, mustExist);
	}

	/**
	 * @return true when the path names an existing file
	 */
	public boolean checkFile(String path) {
		// A null path gives false instead of an exception, and a directory also gives false.
		return path != null && new File(path).isFile();
	}

	/**
	 * @return true when the path shown names an existing file
	 */
	public boolean isFile() {
		return checkFile(text.getText());
	}
}
