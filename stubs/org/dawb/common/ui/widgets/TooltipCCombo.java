/*
 * Stand-in for the outside combo with item tooltips (not served by any registry): the members the
 * project calls.
 */
package org.dawb.common.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo whose tooltip is the description of the selected item.
 */
public class TooltipCCombo extends CCombo {
	private final List<String> tooltips = new ArrayList<String>();

	public TooltipCCombo(Composite parent, int style) {
		super(parent, style);
		addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showTooltip();
			}
		});
	}

	/**
	 * Adds an item with the tooltip shown while it is selected.
	 */
	public void add(String item, String tooltip) {
		add(item);
		tooltips.add(tooltip);
	}

	@Override
	public void select(int index) {
		super.select(index);
		showTooltip();
	}

	@Override
	protected void checkSubclass() {
		// subclassing is allowed: this adds item tooltips only
	}

	private void showTooltip() {
		final int i = getSelectionIndex();
		if (i >= 0 && i < tooltips.size())
			setToolTipText(tooltips.get(i));
	}
}
