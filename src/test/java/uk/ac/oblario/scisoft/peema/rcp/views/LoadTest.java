package uk.ac.oblario.scisoft.peema.rcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.swt.widgets.Button;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Loading image stacks into the analysis view as a user does.
 */
public class LoadTest {
	private ViewHarness h;

	@Before
	public void open() throws Exception {
		h = new ViewHarness();
	}

	@After
	public void close() {
		h.close();
	}

	@Test
	public void typedFolderLoadsEveryImage() throws Exception {
		final String folder = h.tiffs("scan_1", "im", ViewHarness.image(1), ViewHarness.image(3),
				ViewHarness.image(5), ViewHarness.image(7)).getPath();
		h.enterPath("inputSelector", folder);
		ViewHarness.waitFor(() -> h.plot("plotLive").getImage() != null);
		assertEquals(1, h.plot("plotLive").getImage().getDouble(0, 0), 0);
		final ILazyDataset data = ViewHarness.field(h.view, "data");
		assertEquals(4, data.getShape()[0]);
		final List<Button> modes = ViewHarness.field(h.view, "modeRadioButtons");
		assertTrue(modes.get(1).getEnabled());
		assertTrue(modes.get(1).getSelection());
	}

	@Test
	public void modeFourNeedsAMultipleOfFour() throws Exception {
		final String folder = h.tiffs("scan_2", "im", ViewHarness.image(1), ViewHarness.image(2)).getPath();
		h.enterPath("inputSelector", folder);
		ViewHarness.waitFor(() -> h.plot("plotLive").getImage() != null);
		final List<Button> modes = ViewHarness.field(h.view, "modeRadioButtons");
		assertFalse(modes.get(1).getEnabled());
		assertTrue(modes.get(0).getSelection());
	}
}
