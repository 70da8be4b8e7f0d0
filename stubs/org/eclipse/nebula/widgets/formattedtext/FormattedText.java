/*
 * Stand-in for the outside formatted text widget (not served by any registry): the members the
 * project calls. The value is kept in a field updated on modify, so getValue() never touches the
 * widget and may be called off the UI thread; an empty field's value is 0.
 */
package org.eclipse.nebula.widgets.formattedtext;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text field holding a number.
 */
public class FormattedText {
	private final Text text;
	private NumberFormatter formatter = new NumberFormatter("-#0.0##");
	private volatile Object value = 0;

	public FormattedText(Composite parent, int style) {
		text = new Text(parent, style);
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				value = formatter.parse(text.getText());
			}
		});
	}

	public void setFormatter(NumberFormatter formatter) {
		this.formatter = formatter;
	}

	/**
	 * Shows the value, formatted; call on the UI thread.
	 */
	public void setValue(Object value) {
		text.setText(formatter.format((Number) value));
		this.value = value;
	}

	/**
	 * @return the number shown, 0 when the field is empty
	 */
	public Object getValue() {
		return value;
	}

	public Text getControl() {
		return text;
	}
}
