/*
 * Drives the processing of PEEM image stacks in an Eclipse view. The user picks an input folder or
 * file, optional dark and bright correction images and an output folder, and an InputLoaderJob
 * loads the stack into the shared data field and the live plot. Three tabs then work on that
 * shared stack: circular dichroism with alignment, image stitching with rotation and cropping, and
 * spectrum analysis handed to a separate XAS view. Long steps run as Eclipse jobs whose done
 * listeners write results back into the view's fields and plots, wrapping widget work in syncExec
 * or asyncExec. Loading a new stack clears earlier alignment and dichroism results, and paths,
 * flags and modes persist in the view memento.
 */
package uk.ac.oblario.scisoft.peema.rcp.views;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dawb.common.ui.alignment.AlignProgressJob;
import org.dawb.common.ui.util.EclipseUtils;
import org.dawb.common.ui.widgets.TooltipCCombo;
import org.dawb.common.ui.wizard.PlotDataConversionWizard;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.dawnsci.analysis.api.image.DetectionAlgoParameters;
import org.eclipse.dawnsci.analysis.api.image.HessianRegParameters;
import org.eclipse.dawnsci.analysis.api.roi.IROI;
import org.eclipse.dawnsci.analysis.dataset.roi.CircularROI;
import org.eclipse.dawnsci.analysis.dataset.roi.RectangularROI;
import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.dawnsci.plotting.api.region.IROIListener;
import org.eclipse.dawnsci.plotting.api.region.IRegion;
import org.eclipse.dawnsci.plotting.api.region.ROIEvent;
import org.eclipse.january.DatasetException;
import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.IntegerDataset;
import org.eclipse.january.dataset.Slice;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.oblario.scisoft.analysis.image.AlignMethod;
import uk.ac.oblario.scisoft.peema.rcp.Activator;
import uk.ac.oblario.scisoft.peema.rcp.job.DichroismJob;
import uk.ac.oblario.scisoft.peema.rcp.job.ImageLoaderJob;
import uk.ac.oblario.scisoft.peema.rcp.job.InputLoaderJob;
import uk.ac.oblario.scisoft.peema.rcp.job.LoadDatJob;
import uk.ac.oblario.scisoft.peema.rcp.job.RotationJob;
import uk.ac.oblario.scisoft.peema.rcp.job.StitchingJob;
import uk.ac.oblario.scisoft.peema.rcp.ui.AlignWithROIDialog;
import uk.ac.oblario.scisoft.peema.rcp.ui.FolderSelectionWidget;
import uk.ac.oblario.scisoft.peema.rcp.ui.ImageSliderWidget;
import uk.ac.oblario.scisoft.peema.rcp.utils.PeemConstants;
import uk.ac.oblario.scisoft.peema.rcp.utils.PeemSaver;
import uk.ac.oblario.scisoft.peema.rcp.utils.PeemUtils;

public class PeemAnalysisView extends ViewPart {
    /**
     * Selects which plot and which remembered path a save listener uses: STITCH saves from the
     * Stitched plot into savedStitchedFilePath, SPECTRUM saves from the XAS view's side plot into
     * savedSpectrumFilePath.
     */
    enum SaveType {
		STITCH, SPECTRUM
	}

	private static final Logger logger = LoggerFactory.getLogger(PeemAnalysisView.class);

	public static final String ID = "uk.ac.oblario.scisoft.peema.rcp.views.PeemAnalysisView";

	/**
	 * Static, so it holds the display of whichever view instance last ran createPartControl.
	 * setPeemaModeRadios, activateViews and setFolderNavigationButtons post their widget updates
	 * to it.
	 */
	private static Display display;
	
	private Group ioGroup;
	private Composite imageComp;
	private Button prev, next, reloadDirectory;
	private FolderSelectionWidget inputSelector, outputSelector, darkSelector, brightSelector;
	private ImageSliderWidget slider;

	/**
	 * Preference store of the org.dawb.common.ui scope. It holds the stitching crop circle as an
	 * 'x;y;radius' string, which roiStitchingListener writes and getROIFromPreference reads.
	 */
	private IPreferenceStore store;
	
	private String inputDirectory, outputDirectory, darkImage, brightImage;
	private String filterGlob = null;
	/**
	 * Image file names of the current stack, replaced by the loader job when it finishes. They are
	 * used to reload the stack lazily and to size the grid viewer when no rows or columns are set.
	 */
	private List<String> filenames = new ArrayList<String>();
	private boolean useProcessingDirectory;
	private boolean useDarkImageProcessing;
	private boolean useBrightImageProcessing;
	private boolean userSetPeemMode;
	
	private Button darkButton, brightButton;
	/**
	 * Boxed flags taken straight from the memento, so null means the key was absent. The dark and
	 * bright selectors read them to decide whether a newly chosen correction image also ticks its
	 * checkbox.
	 */
	private Boolean dkImgProc, brImgProc, usrPeemMode;
	
	/**
	 * Current image stack laid out as [image, height, width]. The input loader job sets it, and
	 * the DAT, dichroism and spectrum paths reload it on demand when it is null.
	 */
	private ILazyDataset data; 
	private IDataset darkImageData, brightImageData;
	/**
	 * Index of the selected View radio button: 0 CD, 1 Diff, 2 Abs, 3 plus, 4 minus, 5 Shifts.
	 */
	private int viewerSelection;

	private InputLoaderJob loadImageJob;
	
	private PeemSaver saver;

	private PlotsManager plotSys;
	
	// Circular dichroism members
	private double threshold;
	
	/**
	 * In each list the index carries the meaning. In modeRadioButtons, 0 is mode 2 and 1 is mode
	 * 4. In alignModeCheckButtons, 0 is With ROI and 1 is By columns. viewButtons follow
	 * viewerSelection.
	 */
	private List<Button> modeRadioButtons, alignModeCheckButtons, viewButtons;
 
	private AlignProgressJob alignJob;
	private DichroismJob dichroismJob; 
	private ILazyDataset aligned; // the aligned data
	/**
	 * Result images of the dichroism job in the order CD, difference, absorption, plus average,
	 * minus average; plotCDResults and activateViews index into it by that order.
	 */
	private Dataset[] vImages = null; // TODO rename
	
	private static final int PEEM_TWO = 2;
	private static final int PEEM_FOUR = 4;
	
	// reflects the real PEEM mode as defined by the number of slices
	// responsible for plotting alignment, CD,...
	private int peemMode = PEEM_FOUR; 
	// reflects the mode last chosen (used for CD)
	private int lastChosenPeemMode;
	
	private AlignMethod alignMode = AlignMethod.WITH_ROI;
	private boolean alignColumns = true;
	private IRegion alignRegion;
	
	/**
	 * Shifts from the last alignment run. PeemSaver writes them with the CD results, and
	 * showShifts plots them for the current mode.
	 */
	private List<List<double[]>> shifts = null;
	
	private Text thresholdTxt;
	
	// image stitching & rotation members
	private LoadDatJob loadStitchDatJob;
	private RotationJob rotateJob;
	private StitchingJob stitchJob; 
	private FormattedText angleText, columnsText, rowsText, fovText;
	private FormattedText xTranslationText, yTranslationText;
	private Button addRegionCropping;
	private Scale radiusScale;
	private Label radiusLabel;
	private ILazyDataset rotatedData;
	private String savedStitchedFilePath;
	private boolean useFeatureAssociation = false;
	private boolean hasBackgndSubtraction = false;
	/**
	 * Per-tile translations read from the stitching DAT file. Element [0][1] fills the X and Y
	 * translation fields, and the whole array is passed to the stitching job.
	 */
	protected double[][][] translations;
	private IROIListener roiStitchingListener;
	/**
	 * Prefix of the kernel-size label. The label shows N/A while background subtraction is off,
	 * and otherwise the scale value as a percentage.
	 */
	private static final String KERNEL_PREFIX = "Kernel size:";
	// hessian members
	private HessianRegParameters hessianParams;
	private DetectionAlgoParameters iterativeAlgoParams;
	/**
	 * Layout data of the Hessian parameters panel. Its exclude flag keeps the panel out of the
	 * layout until the flag is cleared and the group is packed again.
	 */
	private GridData hessianCompGridData;

	// Spectrum Anaysis members
	private LoadDatJob loadXASDatJob;
	private PeemXASAnalysisView xasView;
	private String savedSpectrumFilePath;
	private PeemImageGridView gridviewer;
	
	// to align combos and text fields for algo options
	private Group alignComp; 
	// For scrollable pane
	private ScrolledComposite scrollComposite;
	private Composite contentComposite;
	
	// Algorithm parameters
	private TooltipCCombo algoTypeCombo;
	private TooltipCCombo transformCombo;
	private FormattedText randSeedText;
	private FormattedText maxIterationsText;
	private FormattedText thresholdFitText;
	private FormattedText detectThresholdText;
	private FormattedText extractRadiusText;
	private FormattedText maxFeaturesPerScaleText;
	private FormattedText initialSampleSizeText;
	private FormattedText inlierFractionText;

	/**
	 * Restores persisted state before any widget exists. Paths are taken as stored, while the mode
	 * integers and boolean flags are applied only when present, so missing keys keep the field
	 * defaults. It also creates the preference store, the listener that saves the crop circle, and
	 * the default detection and Hessian parameters that the Hessian fields later display.
	 */
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		init(site);
		if (memento != null) {
			outputDirectory = memento.getString("OutputDirectory");
			darkImage = memento.getString("DarkImage");
			brightImage = memento.getString("BrightImage");
			savedStitchedFilePath = memento.getString("StitchedFile");
			savedSpectrumFilePath = memento.getString("SpectrumFile");
			filterGlob = memento.getString("InputFilter");
			final Boolean use = memento.getBoolean("UseProcessing");
			dkImgProc = memento.getBoolean("UseDarkImageProcessing");
			brImgProc = memento.getBoolean("UseBrightImageProcessing");
			usrPeemMode = memento.getBoolean("UserSetPeemMode");
			
			// A restored peemMode can still be overridden by setPeemaModeRadios once a stack
			// loads, because that method checks the image count.
			final Integer pm = memento.getInteger("PeemMode"); 
			if( pm != null )
				peemMode = pm;
			final Integer lpm = memento.getInteger("lastChosenPeemMode");
			if( lpm != null )
				lastChosenPeemMode = lpm;
			
			if( use != null )
				useProcessingDirectory = use;
			if( dkImgProc != null )
				useDarkImageProcessing = dkImgProc;
			if( brImgProc != null )
				useBrightImageProcessing = brImgProc;
			if( usrPeemMode != null )
				userSetPeemMode = usrPeemMode;
		}
		store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.dawb.common.ui");
		// Records each change of a circular crop region as 'centreX;centreY;radius', for example
		// '320.0;240.0;150.0', so the next createRegionCropping can start from the same circle.
		// Other ROI types are ignored.
		roiStitchingListener = new IROIListener.Stub() {
			@Override
			public void roiChanged(ROIEvent evt) {
				IROI roi = evt.getROI();
				if (roi instanceof CircularROI) {
					double[] centre = ((CircularROI)roi).getCentre();
					double radius = ((CircularROI)roi).getRadius();
					String roiString = String.valueOf(centre[0]) + ";" + String.valueOf(centre[1]) + ";" + String.valueOf(radius);
					store.setValue("org.dawnsci.conversion.ui.region.for.stitching", roiString);
				}
			}
		};

		// By default We use the Ransac detection algorithm parameters
		iterativeAlgoParams = new DetectionAlgoParameters(10, 10000, 1.0, 0, DetectionAlgoParameters.DetectionType.RANSAC);
	
		
		// Default Hessian's algorithm parameters setup: 
		hessianParams = new HessianRegParameters(1.0f, 2, 200, 1, HessianRegParameters.TransformationType.AFFINE);
	}

	/**
	 * Writes the state that init reads back. setIfPresent skips null strings, while the booleans
	 * and modes are always written. InputIsFile is read from inputSelector, so this needs
	 * createPartControl to have built that widget.
	 */
	@Override
	public void saveState(IMemento memento) {
		if (memento == null) return;
		setIfPresent(memento, "OutputDirectory", outputDirectory);
		setIfPresent(memento, "DarkImage", darkImage);
		setIfPresent(memento, "BrightImage", brightImage);
		setIfPresent(memento, "StitchedFile", savedStitchedFilePath);
		setIfPresent(memento, "SpectrumFile", savedSpectrumFilePath);
		setIfPresent(memento, "InputFilter", filterGlob);
		memento.putBoolean("UseProcessing", useProcessingDirectory);
		memento.putBoolean("UseDarkImageProcessing", useDarkImageProcessing);
		memento.putBoolean("UseBrightImageProcessing", useBrightImageProcessing);
		memento.putBoolean("UserSetPeemMode", userSetPeemMode);
		memento.putInteger("PeemMode", peemMode);
		memento.putInteger("lastChosenPeemMode", lastChosenPeemMode);
		memento.putBoolean("InputIsFile",inputSelector.isFile());
	}

	private void setIfPresent(IMemento memento, String key, String value) {
		if (value != null)
			memento.putString(key, value);
	}

	@Override
	/**
	 * The main interface
	 */
	public void createPartControl(Composite parent) {
		// The plot manager comes first, because the slider, the saver and every tab share it. Its
		// live plot is set up here without intensity display.
		plotSys = new PlotsManager(getViewSite().getPage());
		final IPlottingSystem<?> livePlotSys = plotSys.getPlotSys("Live Plot");
		livePlotSys.setShowIntensity(false);
		
		display = parent.getDisplay();
		
		// All controls sit in contentComposite inside a scrolled composite. The resize listener
		// below resets the minimum size, so scroll bars appear when the view is smaller than its
		// content.
		scrollComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		
		contentComposite = new Composite(scrollComposite, SWT.NONE);
		GridLayout grid = new GridLayout(1, true);
		contentComposite.setLayout(grid);

		// Must be allocated before initialiseJobs, because initDichroismJob passes this array to
		// the DichroismJob constructor. The five slots match the five result images.
		vImages = new Dataset[5];
		
		// Jobs are created before the widgets, because the dark and bright selector callbacks use
		// loadImageJob as soon as they receive a path.
		initialiseJobs();

		createImageHandlingGroup();
		
		createImageHandlingIO();
		
		// Image display with slider to select image
		createImageHandlingLivePlotControl();

		createProcessingTabs();
		
		// Restored correction-image paths are put into the selectors again once the whole tab set
		// exists.
		if (darkImage != null) {
			darkSelector.setText(darkImage);
		}
		
		if (brightImage != null) {
			brightSelector.setText(brightImage);
		}

		// The saver is given the same plot manager as the tabs.
		saver = new PeemSaver(plotSys);
	
		scrollComposite.setContent(contentComposite);
		scrollComposite.setExpandHorizontal(true);
		scrollComposite.setExpandVertical(true);
		scrollComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				scrollComposite.setMinSize(contentComposite.computeSize(SWT.DEFAULT,
						SWT.DEFAULT));
			}
		});
	}

	/**
	 * Initialise the jobs
	 */
	private void initialiseJobs() {
		// Each job is created once per view and reused for every run. Its done listener,
		// registered in the matching init method, carries results back into the view's fields.
		initInputLoaderJob();
		initDichroismJob();
		alignJob = new AlignProgressJob(true);
		initLoadStitchDatJob();
		initRotateJob();
		stitchJob = new StitchingJob();
		initLoadXASDatJob();
	}

	/**
	 * Image handling: Input/Output group
	 */
	public void createImageHandlingGroup() {
		// imageComp is a two-column grid holding the Input/Output group and, next to it, the image
		// slider. ioGroup's six columns are filled by createIOControls and then by
		// createDarkBrightImageCorrectionControl, in that order.
		Group imageGroup = new Group(contentComposite, SWT.NONE);
		imageGroup.setLayout(new GridLayout(1, false));
		imageGroup.setText("Image handling");
		imageGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		imageComp = new Composite(imageGroup, SWT.NONE);
		imageComp.setLayout(new GridLayout(2, false));
		imageComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		ioGroup = new Group(imageComp, SWT.NONE);
		ioGroup.setText("Input/Output");
		ioGroup.setLayout(new GridLayout(6, false));
		ioGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	/**
	 * Image handling: Input/Output, Dark & Bright Image correction
	 */
	public void createImageHandlingIO() {
		// input/output controls: set input directory, set filter, set output directory...
		createIOControls();
		// dark and bright controls: adding dark and bright images
		createDarkBrightImageCorrectionControl();
	}

	/**
	 * Live Plot Image display with Slider control
	 */
	public void createImageHandlingLivePlotControl() {
		// The slider takes imageComp's second column. It later receives the original, rotated and
		// aligned stacks through setOriginalData and setAlignedData.
		slider = new ImageSliderWidget(imageComp, plotSys);
	}

	/**
	 * Processing Tabs 
	 */
	public void createProcessingTabs() {
		final CTabFolder folder = new CTabFolder(contentComposite, SWT.NONE);
		folder.setBorderVisible(true);
		folder.setSimple(true);
		final GridData simpleTabLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		folder.setLayoutData(simpleTabLayoutData);
		// The crop circle lives on the live plot, which all tabs share. It is hidden whenever
		// another tab is chosen, and shown again on the Image Stitching tab only when Apply
		// cropping is ticked.
		folder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				CTabFolder folder = (CTabFolder) event.getSource();
				CTabItem itemSelected = folder.getSelection();
				
				IRegion cropping = plotSys.getPlotSys("Live Plot").getRegion(PeemConstants.CROP_REGION_NAME);
				
				if (!itemSelected.getText().equals("Image Stitching") && cropping != null) {
					cropping.setVisible(false);
				} else if (itemSelected.getText().equals("Image Stitching") && cropping != null) {
					if (addRegionCropping.getSelection()) {
						cropping.setVisible(true);
					}
				}
			}
		});

		// Creation order fixes the tab indices: 0 Circular Dichroism, 1 Image Stitching, 2
		// Spectrum Analysis. setSelection(0) opens the view on dichroism.
		createDichroismTab(folder);
		
		createStitchingControl(folder);
		
		createSpectrumTab(folder);

		folder.setSelection(0);
	}

	/**
	 * One listener serves the up, down and reload buttons, which it tells apart by event source.
	 * Up and down move inputDirectory and the selector text to the previous or next sibling
	 * folder. Reload first checks that the typed path exists, then loads inputDirectory again and
	 * drops any alignment.
	 */
	SelectionAdapter prevNextReloadSelectionAdapter = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			if (e.getSource().equals(prev))
				setInputDirectory(false);
			else if (e.getSource().equals(next))
				setInputDirectory(true);
			else if (e.getSource().equals(reloadDirectory)) {
				if (!new File(inputSelector.getText()).exists()) {
					MessageDialog.openWarning(null, "Warning", "Invalid input file/directory!");
				} else {
					loadDirectory(inputDirectory);
					//Always reset aligned dataset upon new image dataset w.r.t. alignment
					aligned = null;
				}
			}
		}
	};

	/**
	 * Input/Output controls: set input directory, set filter, set output directory
	 */
	public void createIOControls() {
		// set input directory
		inputSelector = new FolderSelectionWidget(ioGroup, false, true) {
			@Override
			public void pathChanged(String path, TypedEvent event) {
				// Typing (a ModifyEvent) only records the path. Any other change, such as browsing
				// or pressing Enter, loads it and drops the previous alignment.
				// The method is not invoked when typing (ModifyEvent)
				// unwanted behaviour?
				if (!(event instanceof ModifyEvent)) {
					loadDirectory(path);
					//Always reset aligned dataset upon new image dataset w.r.t. alignment
					aligned = null;
				} else if (event instanceof ModifyEvent) {
					inputDirectory = path;
				}
			}
		};
		inputSelector.setLabel("Input:   ");
		inputSelector.setTextToolTip("Location of PEEM image files");
		inputSelector.setButtonToolTip("Choose new directory");

		if (inputDirectory != null) {
			inputSelector.setText(inputDirectory);
		}
		
		Composite bc = new Composite(ioGroup, SWT.NONE);
		bc.setLayout(new FillLayout());

		// The three buttons share a fill-layout composite, so together they take a single cell of
		// ioGroup's grid.
		prev = new Button(bc, SWT.UP | SWT.ARROW | SWT.CENTER);
		prev.addSelectionListener(prevNextReloadSelectionAdapter);
		prev.setToolTipText("Previous directory");
		next = new Button(bc, SWT.DOWN | SWT.ARROW | SWT.CENTER);
		next.addSelectionListener(prevNextReloadSelectionAdapter);
		next.setToolTipText("Next directory");
		reloadDirectory = new Button(bc, SWT.NONE);
		Activator.setButtonImage(reloadDirectory, "icons/arrow_refresh.png");
		reloadDirectory.setToolTipText("Reload directory");
		reloadDirectory.addSelectionListener(prevNextReloadSelectionAdapter);

		final Label filterLbl = new Label(ioGroup, SWT.NONE);
		filterLbl.setText("Filter:");
		final GridData textComLayoutData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		filterLbl.setLayoutData(textComLayoutData);

		final Composite co = new Composite(ioGroup, SWT.NONE);
		co.setLayout(new GridLayout(1, false));
		final Text filter = new Text(co, SWT.BORDER);
		filter.setToolTipText("Input filename filter not including extension suffix (can include wildcards * and ?)");
		// The filter takes effect only on Enter, through the default selection event. The new glob
		// is used at the next loadDirectory call and does not change the stack already loaded.
		filter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if (filter.getText() != null)
					filterGlob = filter.getText();
			}
		});
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd.widthHint = 80;
		filter.setLayoutData(gd);

		// Only a path that passes the widget's directory check replaces outputDirectory; an
		// invalid path keeps the previous value.
		outputSelector = new FolderSelectionWidget(ioGroup, false, false) {
			@Override
			public void pathChanged(String path, TypedEvent event) {
				if (outputSelector.checkDirectory(path, false))
					outputDirectory = path;
			}
		};
		outputSelector.setLabel("Output:");
		outputSelector.setTextToolTip("Output directory of saved image files");
		outputSelector.setButtonToolTip("Choose new directory");
		
		if (outputDirectory != null) {
			outputSelector.setText(outputDirectory);
		}
		
		//FIXME should be removed since not needed anymore
		final Button defButton = new Button(ioGroup, SWT.CHECK);
		defButton.setText("Use default save directory");
		defButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1));
		defButton.setToolTipText("Set default save directory relative to input directory (/my/directory): /my/directory/processing");
		defButton.setSelection(useProcessingDirectory);
		// The default output folder is derived from the input, so with no input path the box is
		// unticked again and an error is shown.
		defButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (inputDirectory == null || inputDirectory.equals("")) {
					useProcessingDirectory = false;
					defButton.setSelection(false);
					MessageDialog.openError(null, "Error", "No input file/directory provided to base default output directory on!");
					return;
				}

				useProcessingDirectory = defButton.getSelection();
				outputSelector.setEnabled(!useProcessingDirectory);
				// When ticked, the output selector is disabled and the output path is derived from
				// the input. An input accepted by PeemUtils.checkDirectory is cut at its last
				// separator, and an existing file is cut at its last dot; processing/dawn is then
				// appended. '/data/run12' gives '/data/processing/dawn', while the file
				// '/data/run12.h5' gives '/data/run12/processing/dawn'.
				if (useProcessingDirectory) {
					File f = new File(inputDirectory);
					int lastIdx = -1;										
					if (PeemUtils.checkDirectory(inputDirectory, true)) {
						lastIdx = inputDirectory.lastIndexOf(File.separator);
					} else if (f.exists() && f.isFile()){
						lastIdx = inputDirectory.lastIndexOf('.');
					} else {
						// The input is neither an accepted directory nor an existing file. The
						// error is shown and logged, and the output path stays as it was.
						String msg = "Problem: chosen directory is not writable";
						Status status = new Status(IStatus.ERROR, "uk.ac.oblario.scisoft.peema.rcp", msg);
						ErrorDialog.openError(getViewSite().getShell(), "Image export error",
								"Error saving image file", status);
						logger.error(msg);
						return;
					}
					final String parentDir = inputDirectory.substring(0, lastIdx);
					outputDirectory = parentDir + File.separator + "processing" + File.separator + "dawn";
					outputSelector.setText(outputDirectory);
				}
			}
		});

		// With no restored filter, every file name matches.
		if (filterGlob == null) {
			filterGlob = "*";
		}
		filter.setText(filterGlob);

		if (useProcessingDirectory) {
			if (!useProcessingDirectory) { // no directory chosen
				defButton.setSelection(false);
			} else
				outputSelector.setEnabled(false);
		}

		// A restored output directory is kept only if it still passes the check; otherwise it is
		// dropped, so saving does not use a stale path.
		if (outputDirectory != null) {
			if (!PeemUtils.checkDirectory(outputDirectory, false)) {
				outputDirectory = null;
			} else {
				outputSelector.setText(outputDirectory);
			}
		}
	}
	
	/**
	 * Dark and bright image correction control
	 */
	public void createDarkBrightImageCorrectionControl() {
		// A path that passes the file check becomes the dark image and is handed to the loader
		// job. An invalid path unticks and disables the checkbox and turns dark processing off.
		darkSelector = new FolderSelectionWidget(ioGroup, true, false) {
			@Override
			public void pathChanged(String path, TypedEvent event) {
				if (darkSelector.checkFile(path)) {
					darkImage = path;
					loadImageJob.setDarkDirectory(darkImage);
					// A reload runs only when a stack is already loaded, so the correction is
					// applied again. Before that, the dark path is simply kept for the first load.
					if (data != null) {
						loadImageJob.schedule();
					}
					// darkButton is created after this selector, so this guard covers a call made
					// before the checkbox exists.
					if (darkButton == null) 
						return;
					if (darkImage != null && !darkImage.isEmpty()) {
						darkButton.setEnabled(true);
						// The checkbox is ticked only if the memento flag was true. Otherwise it
						// stays clear and dkImgProc becomes true, so the next valid dark path
						// ticks it.
						if (Boolean.TRUE.equals(dkImgProc)) {
							darkButton.setSelection(true);
							useDarkImageProcessing = true;
						} else {
							darkButton.setSelection(false) ;
							dkImgProc = true; // reset
						}
					} 
				} else if (darkButton != null) {// reset
					darkButton.setSelection(false);
					darkButton.setEnabled(false);
					useDarkImageProcessing = false;
				}
			}
		};
		darkSelector.setLabel("Dark Image:");
		darkSelector.setTextToolTip("Directory of saved dark image");
		darkSelector.setButtonToolTip("Choose new directory");
		darkSelector.setEnabled(true);
		
		if (darkImage != null) {
			darkSelector.setText(darkImage);
		}
		
		darkButton = new Button(ioGroup, SWT.CHECK);
		darkButton.setText("Use Dark Image Processing");
		darkButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1));
		darkButton.setToolTipText("Use Dark Image Processing");
		// The checkbox starts enabled only when dark processing was restored as on. Otherwise it
		// waits for a valid dark path to enable it.
		darkButton.setSelection(useDarkImageProcessing);
		darkButton.setEnabled(useDarkImageProcessing);
		darkButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useDarkImageProcessing = darkButton.getSelection();
			}
		});
		
		// Same rules as the dark selector, applied to the bright image, brightButton, brImgProc
		// and useBrightImageProcessing.
		brightSelector = new FolderSelectionWidget(ioGroup, true, false) {
			@Override
			public void pathChanged(String path, TypedEvent event) {
				if (brightSelector.checkFile(path)) {
					brightImage = path;
					loadImageJob.setBrightDirectory(brightImage);
					if (data != null) {
						loadImageJob.schedule();
					}
					if (brightButton == null) 
						return;

					if (brightImage != null && !brightImage.isEmpty()) {
						brightButton.setEnabled(true);
						if (Boolean.TRUE.equals(brImgProc)) {
							brightButton.setSelection(true);
							useBrightImageProcessing = true;
						} else {
							brightButton.setSelection(false);
							brImgProc = true; // reset
						}
					}
				} else if (brightButton != null) {// reset
					brightButton.setSelection(false);
					brightButton.setEnabled(false);
					useBrightImageProcessing = false;
				}
			}
		};
		brightSelector.setLabel("Bright Image:");
		brightSelector.setTextToolTip("Directory of saved bright image");
		brightSelector.setButtonToolTip("Choose new directory");
		brightSelector.setEnabled(true);
		if (brightImage != null) {
			brightSelector.setText(brightImage);
		}
		
		brightButton = new Button(ioGroup, SWT.CHECK);
		brightButton.setText("Use Bright Image Processing");
		brightButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1));
		brightButton.setToolTipText("Use Bright Image Processing");
		brightButton.setSelection(useBrightImageProcessing);
		brightButton.setEnabled(useBrightImageProcessing);
		brightButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useBrightImageProcessing = brightButton.getSelection();
			}
		});
	}
	
	/**
	 * Dichroism Circular Dichroism
	 */
	private void createDichroismTab(final CTabFolder folder) {
		// Establish the tabs
		CTabItem dichroismTabItem = new CTabItem(folder, SWT.NONE);
		dichroismTabItem.setText("Circular Dichroism");

		Composite dichroismComp = new Composite(folder, SWT.NONE);
		GridLayout compLayout = new GridLayout(2, false);
		dichroismComp.setLayout(compLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		dichroismComp.setLayoutData(gridData);

		// Create controls: label, text
		Label l = new Label(dichroismComp, SWT.NONE);
		l.setText("CD threshold:");
		l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		thresholdTxt = new Text(dichroismComp, SWT.BORDER);
		thresholdTxt.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Shows the current threshold, which is 0.0 until the user edits it.
		thresholdTxt.setText(Double.toString(threshold));

		// verify listener: prevent the user from typing forbidden characters...
		thresholdTxt.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Only digits, '.', backspace, delete and the left/right arrows are accepted, so a
				// minus sign or exponent cannot be typed. Tab and Enter type nothing in this one-line
				// field, so a change made under them is the traverse listener setting the threshold back.
				if (e.character == SWT.BS || e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.ARROW_RIGHT || e.keyCode == SWT.DEL || e.character == '.' || e.character == SWT.TAB || e.character == SWT.CR) {
					e.doit = true;
				} else if (e.character >= '0' && e.character <= '9') {
					e.doit = true;
				} else {
					e.doit = false;
				}
			}
		});
		thresholdTxt.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Any traversal (Tab, Enter) reruns dichroism. The plot below shows the CD image
				// currently held; the new one arrives through plotCDResults when the job ends.
				// An empty or malformed entry shows the current threshold again and reruns with it.
				double t = threshold;
				try {
					t = Double.parseDouble(thresholdTxt.getText());
				} catch (NumberFormatException ex) {
					thresholdTxt.setText(Double.toString(threshold));
				}
				if (t < 0) {
					thresholdTxt.setText(Double.toString(threshold));
				}
				threshold = t;
				runDichroismChecksAndSchedule();
				if (viewerSelection == 0) {
					plotSys.viewImage("Dichroism", vImages[0]);
				}
			}
		});

		Label modeLabel = new Label(dichroismComp, SWT.NONE);
		modeLabel.setText("Mode:");
		modeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		Composite modeComp = new Composite(dichroismComp, SWT.NONE);
		modeComp.setLayout(new GridLayout(2, false));
		modeComp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		modeComp.setToolTipText("Number of columns");
		// Index 0 of modeRadioButtons stands for mode 2 and index 1 for mode 4. radioListener and
		// setPeemaModeRadios depend on this order.
		modeRadioButtons = new ArrayList<Button>();

		Button b = new Button(modeComp, SWT.RADIO);
		b.setText("2");
		b.addSelectionListener(radioListener);
		modeRadioButtons.add(b);

		b = new Button(modeComp, SWT.RADIO);
		b.setText("4");
		b.addSelectionListener(radioListener);
		modeRadioButtons.add(b);

		// pre-select the 4 mode
		b.setSelection(true);

		Label viewLabel = new Label(dichroismComp, SWT.NONE);
		viewLabel.setText("View:");
		viewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		Composite viewerComp = new Composite(dichroismComp, SWT.NONE);
		viewerComp.setLayout(new GridLayout(6, false));
		viewerComp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		// Order matches viewerSelection and vImages: CD, Diff, Abs, plus, minus, with Shifts last
		// and no matching image.
		viewButtons = new ArrayList<Button>();

		Button cdButton = new Button(viewerComp, SWT.RADIO);
		cdButton.setText("CD ");
		cdButton.setToolTipText("Show 'Circular Dichroism' plot");
		cdButton.addSelectionListener(viewListener);
		cdButton.setSelection(true);
		viewButtons.add(cdButton);

		Button dfButton = new Button(viewerComp, SWT.RADIO);
		dfButton.setText("Diff ");
		dfButton.setToolTipText("Show 'Difference' plot");
		dfButton.addSelectionListener(viewListener);
		viewButtons.add(dfButton);

		Button absButton = new Button(viewerComp, SWT.RADIO);
		absButton.setText("Abs ");
		absButton.setToolTipText("Show 'Absorption' plot");
		absButton.addSelectionListener(viewListener);
		viewButtons.add(absButton);

		Button plusButton = new Button(viewerComp, SWT.RADIO);
		plusButton.setText("+ ");
		plusButton.setToolTipText("Show 'Average in + polarization' plot");
		plusButton.addSelectionListener(viewListener);
		viewButtons.add(plusButton);

		Button minusButton = new Button(viewerComp, SWT.RADIO);
		minusButton.setText("- ");
		minusButton.setToolTipText("Show 'Average in - polarization' plot");
		minusButton.addSelectionListener(viewListener);
		viewButtons.add(minusButton);

		Button shiftsButton = new Button(viewerComp, SWT.RADIO);
		shiftsButton.setText("Shifts ");
		shiftsButton.setToolTipText("Show 'shifts data' plot");
		shiftsButton.addSelectionListener(viewListener);
		viewButtons.add(shiftsButton);

		// Views options...
		alignComp = new Group(dichroismComp, SWT.NONE);
		// The four-column grid holds the label, two checkboxes and the Align button on one row,
		// with the Hessian panel spanning all four columns below.
		alignComp.setLayout(new GridLayout(4, false));
		alignComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		alignComp.setText("Image Alignment");
		alignComp.setToolTipText("Alignment method");
		
		Label alignLabel = new Label(alignComp, SWT.NONE);
		alignLabel.setText("Align mode:");
		alignLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		alignModeCheckButtons = new ArrayList<Button>();

		// With ROI is index 0. Its default tick matches the initial alignMode of WITH_ROI.
		b = new Button(alignComp, SWT.CHECK);
		b.setText("With ROI");
		b.addSelectionListener(alignCheckListener);
		b.setSelection(true);
		b.setToolTipText("Align using a smaller region of interest (ROI) in images.");
		alignModeCheckButtons.add(b);

		// By columns is index 1. Its tick follows alignColumns, which starts true.
		b = new Button(alignComp, SWT.CHECK);
		b.setText("By columns");
		b.addSelectionListener(alignCheckListener);
		b.setToolTipText("Align images within columns first for example: [0,1,2]-[3,4,5]-[6,7,8]-[9,10,11] for 12 images on 4 columns then align the summed columns, otherwise align all images at once.");
		alignModeCheckButtons.add(b);

		// pre-select the Columns button
		b.setSelection(alignColumns);
		
		final Button alignButton = new Button(alignComp, SWT.NONE);
		alignButton.setText("Align");
		Activator.setButtonImage(alignButton, "icons/alignment16.png");
		alignButton.setToolTipText("Align the stack of images with selected alignment options");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = 120;
		alignButton.setLayoutData(gridData);
		alignButton.addSelectionListener(createAlignListener());

		// Create a comp to be hidden if not HESSIAN TRANSFROM
		Composite hessianComp = new Composite(alignComp, SWT.NONE);
		hessianComp.setLayout(new GridLayout(4, false));
		hessianCompGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 4, 1);
		// Excluded from the layout, so the panel takes no space until exclude is cleared and
		// alignComp is packed again.
		hessianCompGridData.exclude = true;
		hessianComp.setLayoutData(hessianCompGridData);
		
		final Label algoTypeLabel = new Label(hessianComp, SWT.NONE);
		algoTypeLabel.setText("Outlier detection Algorithm:");
		algoTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		
		algoTypeCombo = new TooltipCCombo(hessianComp, SWT.BORDER | SWT.READ_ONLY);
		algoTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		// Entries follow the enum's values() order, so the Align listener can map the selection
		// index straight back to a DetectionType.
		final DetectionAlgoParameters.DetectionType[] algoValues = DetectionAlgoParameters.DetectionType.values();
	    for (int i = 0; i < algoValues.length; i++) {
	    	algoTypeCombo.add(algoValues[i].getName(), algoValues[i].getDescription());
	    }
	    algoTypeCombo.select(0);
	    algoTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				final String type = algoTypeCombo.getItem(algoTypeCombo.getSelectionIndex());
				// Threshold fit only if RANSAC
				thresholdFitText.getControl().setEnabled(type.equals(DetectionAlgoParameters.DetectionType.RANSAC.getName()));
				// Inlier fraction only if LMEDS
				inlierFractionText.getControl().setEnabled(type.equals(DetectionAlgoParameters.DetectionType.LMEDS.getName()));
			}
		});
	    
	    final Label hessianTransfoLabel = new Label(hessianComp, SWT.NONE);
	    hessianTransfoLabel.setText("Transformation type:");
	    hessianTransfoLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
	    
	    transformCombo = new TooltipCCombo(hessianComp, SWT.BORDER | SWT.READ_ONLY);
	    transformCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
	    // Entries are added in values() order, so the selection index maps back to a
	    // TransformationType when aligning.
	    final HessianRegParameters.TransformationType[] transformValues = HessianRegParameters.TransformationType.values();
	    transformCombo.setToolTipText("Affine transformation preserves points, straight lines and planes. Homography transformation is a projective transformation");
	    for (int i = 0; i < transformValues.length; i++) {
	    	transformCombo.add(transformValues[i].getName(), transformValues[i].getDescription());
	    }
	    
	    transformCombo.select(0);
	    
	    // Each field below gets its own NumberFormatter pattern. The feature-count pattern is the
	    // only one that accepts a minus sign.
	    NumberFormatter formatter = new NumberFormatter("##0");
        formatter.setFixedLengths(true, true);
		final Label randSeedLabel = new Label(hessianComp, SWT.NONE);
        randSeedLabel.setText("Rand seed:");
        GridData labelGridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
        randSeedLabel.setLayoutData(labelGridData);
        
		randSeedText = new FormattedText(hessianComp, SWT.BORDER);
        randSeedText.setFormatter(formatter);
        GridData gdata = new GridData(SWT.FILL, SWT.FILL, true, false);
        gdata.widthHint = 50;
        randSeedText.setValue(iterativeAlgoParams.getRandSeed());
        randSeedText.getControl().setLayoutData(gdata);
        randSeedText.getControl().setToolTipText("Algorithm parameter: The random seed used by the random number generator.");
        
        final Label maxIterationsLabel = new Label(hessianComp, SWT.NONE);
        maxIterationsLabel.setText("Max iterations:");
        maxIterationsLabel.setLayoutData(labelGridData);
        maxIterationsText = new FormattedText(hessianComp, SWT.BORDER);
        formatter = new NumberFormatter("#####0");
        maxIterationsText.setFormatter(formatter);
        maxIterationsText.setValue(iterativeAlgoParams.getMaxIterations());
        maxIterationsText.getControl().setLayoutData(gdata);
        maxIterationsText.getControl().setToolTipText("Algorithm parameter: The maximum number of iterations the detection algorithm will perform.");
        
        final Label inlierFractionLabel = new Label(hessianComp, SWT.NONE);
        inlierFractionLabel.setText("Inlier fraction:");
        inlierFractionLabel.setLayoutData(labelGridData);
        inlierFractionText = new FormattedText(hessianComp, SWT.BORDER);
        formatter = new NumberFormatter("#####0");
        inlierFractionText.setFormatter(formatter);
        inlierFractionText.setValue(iterativeAlgoParams.getInlierFraction());
        inlierFractionText.getControl().setLayoutData(gdata);
        inlierFractionText.getControl().setToolTipText("Algorithm parameter: Data which is this fraction or lower is considered an inlier and used to recompute model parameters at the end. Set to 0 to turn off. Domain: 0 to 1.");
        // Enable only if LMEDS as default
        inlierFractionText.getControl().setEnabled(algoTypeCombo.getItem(algoTypeCombo.getSelectionIndex()).equals(DetectionAlgoParameters.DetectionType.LMEDS.getName()));
        
        final Label thresholdFitLabel = new Label(hessianComp, SWT.NONE);
        thresholdFitLabel.setText("Threshold fit:");
        thresholdFitLabel.setLayoutData(labelGridData);
        thresholdFitText = new FormattedText(hessianComp, SWT.BORDER);
        formatter = new NumberFormatter("####0");
        thresholdFitText.setFormatter(formatter);
        thresholdFitText.setValue(iterativeAlgoParams.getThresholdFit());
        thresholdFitText.getControl().setLayoutData(gdata);
        thresholdFitText.getControl().setToolTipText("Algorithm parameter: How close of a fit a points needs to be to the model to be considered a fit.");
        // If LMEDS then disabled
        thresholdFitText.getControl().setEnabled(algoTypeCombo.getItem(algoTypeCombo.getSelectionIndex()).equals(DetectionAlgoParameters.DetectionType.RANSAC.getName()));
        
        final Label detectThresholdLabel = new Label(hessianComp, SWT.NONE);
        detectThresholdLabel.setText("Feature intensity min:");
        detectThresholdLabel.setLayoutData(labelGridData);
        detectThresholdText = new FormattedText(hessianComp, SWT.BORDER);
        formatter = new NumberFormatter("###0");
        detectThresholdText.setFormatter(formatter);
        // The initial field values come from the parameter objects built in init, so changing
        // those defaults changes what the fields first show.
        detectThresholdText.setValue(hessianParams.getDetectThreshold());
        detectThresholdText.getControl().setLayoutData(gdata);
        detectThresholdText.getControl().setToolTipText("Minimum feature intensity");
        
        final Label extractRadiusLabel = new Label(hessianComp, SWT.NONE);
        extractRadiusLabel.setText("Radius:");
        extractRadiusLabel.setLayoutData(labelGridData);
        extractRadiusText = new FormattedText(hessianComp, SWT.BORDER);
        formatter = new NumberFormatter("####0");
        extractRadiusText.setFormatter(formatter);
        extractRadiusText.setValue(hessianParams.getExtractRadius());
        extractRadiusText.getControl().setLayoutData(gdata);
        extractRadiusText.getControl().setToolTipText("Radius used for non-max-suppression.");
        
        final Label maxFeaturesPerScaleLabel = new Label(hessianComp, SWT.NONE);
        maxFeaturesPerScaleLabel.setText("Number of features:");
        maxFeaturesPerScaleLabel.setLayoutData(labelGridData);
        maxFeaturesPerScaleText = new FormattedText(hessianComp, SWT.BORDER);
        formatter = new NumberFormatter("-####0"); // allows negative values below
        maxFeaturesPerScaleText.setFormatter(formatter);
        maxFeaturesPerScaleText.setValue(hessianParams.getMaxFeaturesPerScale());
        maxFeaturesPerScaleText.getControl().setLayoutData(gdata);
        maxFeaturesPerScaleText.getControl().setToolTipText("Number of features it will find or if \u2264 0 it will return all features it finds.");
       
        final Label initialSampleSizeLabel = new Label(hessianComp, SWT.NONE);
        initialSampleSizeLabel.setText("Pixel sample occurence:");
        initialSampleSizeLabel.setLayoutData(labelGridData);
        initialSampleSizeText = new FormattedText(hessianComp, SWT.BORDER);
        formatter = new NumberFormatter("####0");
        initialSampleSizeText.setFormatter(formatter);
        initialSampleSizeText.setValue(hessianParams.getInitialSampleSize());
        initialSampleSizeText.getControl().setLayoutData(gdata);
        initialSampleSizeText.getControl().setToolTipText("How often pixels are sampled in the first octave.");
        
        // end create hessian panel
        
		Composite buttonComp = new Composite(dichroismComp, SWT.NONE);
		// The Dichroism and Save buttons sit side by side, centred under the tab's controls.
		buttonComp.setLayout(new GridLayout(2, false));
		buttonComp.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false, 4, 1));

		Button dichroism = new Button(buttonComp, SWT.NONE);
		dichroism.setText("Dichroism");
		Activator.setButtonImage(dichroism, "icons/control.png");
		dichroism.setToolTipText("Circular dichroism calculation and channel averaging");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = 120;
		dichroism.setLayoutData(gridData);
		dichroism.addSelectionListener(createDichroismListener());

		Button saveCDButton = new Button(buttonComp, SWT.NONE);
		saveCDButton.setText("Save");
		saveCDButton.setToolTipText("Save average images, CD image and shifts data");
		Activator.setButtonImage(saveCDButton, "icons/picture_save.png");
		gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		gridData.widthHint = 120;
		saveCDButton.setLayoutData(gridData);
		// Saving needs an output path. A path that is not yet a directory is created with mkdirs,
		// then PeemSaver writes the result images and shifts using the current peemMode.
		saveCDButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				outputDirectory = outputSelector.getText();

				if (outputDirectory == null || outputDirectory.equals("")) {
					MessageDialog.openError(getViewSite().getShell(), "Saving error", "Select an output directory where to save the data");
					return;
				}
				File f = new File(outputDirectory);
				if (!f.isDirectory()) {
					new File(outputDirectory).mkdirs();
				}

				saver.save(vImages, shifts, inputDirectory, outputDirectory, peemMode);
			}
		});

		dichroismTabItem.setControl(dichroismComp);
	}
	
	private void createStitchingControl(final CTabFolder folder) {
		CTabItem stitchingTabItem = new CTabItem(folder, SWT.NONE);
		stitchingTabItem.setText("Image Stitching");

		Composite stitchComp = new Group(folder, SWT.NONE);
		// overall layout of stitchComp
		stitchComp.setLayout(new GridLayout(5, false));
		stitchComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label labelAngle = new Label(stitchComp, SWT.NONE);
		labelAngle.setText("Rotation angle:");
		labelAngle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		angleText = new FormattedText(stitchComp, SWT.BORDER);
		angleText.getControl().setToolTipText("Rotates the original images by n degrees. Press ENTER to rotate each image of the stack.");
		NumberFormatter formatter = new NumberFormatter("-##0"); // allows negative values further below
        formatter.setFixedLengths(true, true);
		angleText.setFormatter(formatter);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 50;
		angleText.getControl().setLayoutData(gridData);
		
		// Rotation runs only on Enter. An angle of 0 puts the unrotated stack back into the
		// slider, the live plot (first image) and the grid viewer without scheduling the job. Any
		// other angle reschedules the rotation job on the current stack, cancelling a run that is
		// still going.
		angleText.getControl().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.character != SWT.CR) {
					return;
				}
				
				final double angle = ((Number) angleText.getValue()).doubleValue();
				
				if (angle == 0.) {
					slider.setOriginalData(data);
					try {
						IDataset slice = data.getSlice(new Slice(1)).squeeze();
						plotSys.viewImage("Live Plot", slice);
					} catch (Exception ex) {
						logger.error("Error displaying image:", ex);
					}
					loadImageStackToGridViewer(inputDirectory);
					return;
				}
				
				rotateJob.setAngle(angle);
				rotateJob.setData(data);
				
				try {
					if (rotateJob.getState() == org.eclipse.core.runtime.jobs.Job.RUNNING) {
						rotateJob.cancel();
					}
					rotateJob.schedule();
				} catch (Exception e1) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Rotation Error", "An error occured during Rotation: ");
				}
			}
		});

		// field of view
		Label labelFOV = new Label(stitchComp, SWT.NONE);
		labelFOV.setText("Field of view:");
		labelFOV.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		fovText = new FormattedText(stitchComp, SWT.BORDER);
		formatter = new NumberFormatter("-##0");  // allows negative values further below
		formatter.setFixedLengths(false, true);
		fovText.setFormatter(formatter);
		fovText.getControl().setToolTipText("Field of view in microns");
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 50;
		fovText.getControl().setLayoutData(gridData);
		
		// the "Apply cropping" checkbox
		addRegionCropping = new Button(stitchComp, SWT.CHECK);
		addRegionCropping.setText("Apply cropping");
		addRegionCropping.setToolTipText("Add a circular ROI to crop the image");
		addRegionCropping.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 2));
		// Ticking the box only shows or hides the crop circle. createRegionCropping returns the
		// existing region, or creates one if none exists yet. It is also called once while the tab
		// is built, so the region exists early; with no stack loaded at that point, the circle
		// gets no ROI and an error is logged.
		addRegionCropping.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean hasCropping = addRegionCropping.getSelection();
				IRegion region = createRegionCropping();
				if (region != null) {
					region.setVisible(hasCropping);
				}
			}
		});
		// the circlular ROI
		createRegionCropping(); // and create the region				
		
		Label labelRow = new Label(stitchComp, SWT.NONE);
		labelRow.setText("Rows:");
		labelRow.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		rowsText = new FormattedText(stitchComp, SWT.BORDER);
		formatter = new NumberFormatter("#0");
        formatter.setFixedLengths(true, true);
		rowsText.setFormatter(formatter);
		rowsText.getControl().setToolTipText("Number of rows for the resulting stitched image");
		rowsText.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Pressing Enter in either the rows or the columns field pushes the new grid size to the
		// image explorer.
		rowsText.getControl().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.CR){
					updateExplorerDim();
				}
			}
		});
		
		Label labelColumn = new Label(stitchComp, SWT.NONE);
		labelColumn.setText("Columns:");
		labelColumn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		columnsText = new FormattedText(stitchComp, SWT.BORDER);
		formatter = new NumberFormatter("#0");
        formatter.setFixedLengths(true, true);
		columnsText.setFormatter(formatter);
		columnsText.getControl().setToolTipText("Number of columns for the resulting stitched image");
		columnsText.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		columnsText.getControl().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.CR){
					updateExplorerDim();
				}
			}
		});
		
		// x and y translations
		Label xTranslationLabel = new Label(stitchComp, SWT.NONE);
		xTranslationLabel.setText("X translation:");
		xTranslationLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		xTranslationText = new FormattedText(stitchComp, SWT.BORDER);
		formatter = new NumberFormatter("-##0.0"); // allows negative values further below
		formatter.setFixedLengths(true, true);
		xTranslationText.setFormatter(formatter);
		xTranslationText.getControl().setToolTipText("Expected translation in pixels in the X direction");
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 30;
		xTranslationText.getControl().setLayoutData(gridData);
		// Both translation fields stay disabled until Use feature association is ticked.
		xTranslationText.getControl().setEnabled(false);
		
		Label yTranslationLabel = new Label(stitchComp, SWT.NONE);
		yTranslationLabel.setText("Y translation:");
		yTranslationLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		yTranslationText = new FormattedText(stitchComp, SWT.BORDER);
		formatter = new NumberFormatter("-##0.0");
		formatter.setFixedLengths(false, true);
		yTranslationText.setFormatter(formatter);
		yTranslationText.getControl().setToolTipText("Expected translation in pixels in the y direction");
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 30;
		yTranslationText.getControl().setLayoutData(gridData);
		yTranslationText.getControl().setEnabled(false);
		
		// the use feature association checbox
		final Button featureButton = new Button (stitchComp, SWT.CHECK);
		featureButton.setText("Use feature association");
		featureButton.setToolTipText("If selected, automatic feature association will be used for stitching. If not, a mosaic image using x/y translations is created.");
		featureButton.setSelection(false);
		featureButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		// The translation fields are used only with feature association, so they are enabled
		// together with it.
		featureButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useFeatureAssociation = featureButton.getSelection();
				xTranslationText.getControl().setEnabled(useFeatureAssociation);
				yTranslationText.getControl().setEnabled(useFeatureAssociation);
			}
		});
		
		// background subtraction checkbox
		final Button backgndButton = new Button(stitchComp, SWT.CHECK);
		backgndButton.setText("Pseudo flat-field filter");
		backgndButton.setToolTipText("If selected, a background subtraction filter will be applied to each image before the stitching. "
				+ "The background filtering is done by subtracting the pseudo-flat field of the image from the original image. "
				+ "The pseudo-flat field is found by performing a large-kernel filter (Gaussian blur) on the image to be corrected.");
		backgndButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		// Turning background subtraction on shows the current kernel percentage and enables the
		// scale; turning it off shows N/A and disables the scale.
		backgndButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				hasBackgndSubtraction = backgndButton.getSelection();
				
				if (!hasBackgndSubtraction) {
					radiusLabel.setText(KERNEL_PREFIX + "N/A");
				} else {
					radiusLabel.setText(KERNEL_PREFIX + radiusScale.getSelection() + "%");
				}
				radiusScale.setEnabled(backgndButton.getSelection());
			}
		});
		
		// Kernel size
		radiusScale = new Scale(stitchComp, SWT.HORIZONTAL);
		// The scale runs from 1 to 100 in steps of 1, as a percentage of the image width. The
		// stitch listener turns it into a pixel radius.
		radiusScale.setToolTipText("Kernel value the Gaussian-blur filter used to find the pseudo-flat field; in % of the image width, where 100% is the full image width");
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 30;
		radiusScale.setLayoutData(gridData);
		radiusScale.setMinimum(1);
		radiusScale.setMaximum(100);
		radiusScale.setIncrement(1);
		radiusScale.setSelection(1);
		radiusScale.setEnabled(false);
		radiusScale.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				radiusLabel.setText(KERNEL_PREFIX + radiusScale.getSelection() + "%");
			}
		});
		
		radiusLabel = new Label(stitchComp, SWT.NONE);
		radiusLabel.setText(KERNEL_PREFIX + "   N/A");
		radiusLabel.setToolTipText("Kernel value the Gaussian-blur filter used to find the pseudo-flat field; in % of the image width, where 100% is the full image width");
		radiusLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1)); // 2 columns
		
		// the load button
		Button loadStitchDatFile = new Button(stitchComp, SWT.NONE);
		Activator.setButtonImage(loadStitchDatFile, "icons/datfile.png");
		loadStitchDatFile.setText("Load");
		loadStitchDatFile.setToolTipText("This will load the DAT file associated with the image folder selected if "
				+ "it exists; it will try to populate parameters such as the field of view, rotation angle, "
				+ "number of columns and rows.");
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1); // 2 columns
		gridData.widthHint = 120;
		loadStitchDatFile.setLayoutData(gridData);
		// Reads the stitching DAT file: the one derived from the input folder, or one the user
		// picks.
		loadStitchDatFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// launch the job
				loadDatFile(loadStitchDatJob);
			}

		});
		
		// the stitch button
		Button stitch = new Button(stitchComp, SWT.NONE);
		stitch.setText("Stitch");
		Activator.setButtonImage(stitch, "icons/control.png");
		stitch.setToolTipText("Run stitching routine on the loaded stack of images");
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1); // 2 columns
		gridData.widthHint = 120;
		stitch.setLayoutData(gridData);
		stitch.addSelectionListener(createStitchListener());
		
		// the save button
		Button saveStitchedButton = new Button(stitchComp, SWT.NONE);
		saveStitchedButton.setText("Save");
		saveStitchedButton.setToolTipText("Save stitched image as a tiff file");
		Activator.setButtonImage(saveStitchedButton, "icons/picture_save.png");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gridData.widthHint = 120;
		saveStitchedButton.setLayoutData(gridData);
		// The default file name ends in '_stitched_image.tif'; createSaveListener builds the stem.
		saveStitchedButton.addSelectionListener(createSaveListener("_stitched_image.tif", "Save stitched image to tiff file", SaveType.STITCH));
		
		stitchingTabItem.setControl(stitchComp);
	}
	
	/**
	 * Reads both counts from the formatted fields and passes them as (columns, rows). Nothing
	 * happens until a grid viewer has been found, and a failure is shown as a warning dialog.
	 */
	private void updateExplorerDim(){
		int rows = ((Number) rowsText.getValue()).intValue();
		int columns = ((Number) columnsText.getValue()).intValue();
			
		if(gridviewer != null){
			try {
				gridviewer.updateDim(columns, rows);
			} catch (Exception ex) {
				ErrorDialog.openError(PlatformUI
						.getWorkbench().getActiveWorkbenchWindow().getShell(), "Error setting columns and rows",
						"", new Status(IStatus.WARNING,
								"uk.ac.oblario.scisoft.peema.rcp", ex
								.getMessage(), ex));
			}
		}
	}
	
	private void createSpectrumTab(final CTabFolder folder) {
		// Image spectrum analysis
		CTabItem xasTabItem = new CTabItem(folder, SWT.NONE);
		xasTabItem.setText("Spectrum Analysis");

		// Establish the tabs
		Composite xasComp = new Group(folder, SWT.NONE);
		xasComp.setLayout(new GridLayout(2, false));
		xasComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		// the load button
		Button loadXasButton = new Button(xasComp, SWT.NONE);
		Activator.setButtonImage(loadXasButton, "icons/datfile.png");
		loadXasButton.setText("Load");
		loadXasButton.setToolTipText("This will load the image stack to the Spectrum Analysis view.");
		GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		gridData.widthHint = 120;
		loadXasButton.setLayoutData(gridData);
		loadXasButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// launch the job
				loadDatFile(loadXASDatJob);
			}
		});

		// the save button
		Button saveSpectrumButton = new Button(xasComp, SWT.NONE);
		saveSpectrumButton.setText("Save");
		saveSpectrumButton.setToolTipText("Save spectrum analysis plot");
		Activator.setButtonImage(saveSpectrumButton, "icons/picture_save.png");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gridData.widthHint = 120;
		saveSpectrumButton.setLayoutData(gridData);
		saveSpectrumButton.addSelectionListener(createSaveListener("_spectrum_data.dat", "Save spectrum analysis plot to dat file", SaveType.SPECTRUM));

		// The XAS view is looked up once by id when the tab is built. If it is not open on the
		// page, xasView stays null, and loadXASAnalysis and clearResults skip it.
		xasView = (PeemXASAnalysisView) getViewSite().getPage().findView("uk.ac.oblario.scisoft.peema.rcp.xasAnalysisView");
		xasTabItem.setControl(xasComp);
	}
	
	/**
	 * Load associated DAT file 
	 * @param job : the job that loads the DAT file
	 */
	private void loadDatFile(LoadDatJob job) { 
		// Uses the DAT file derived from the input folder when that file exists. Otherwise the
		// stitching job asks the user for a .dat file, starting at the derived location. The
		// spectrum job skips the DAT file and shows the stack with index axes.
		String datFilePath = getDatFilePath(inputDirectory);
		if (inputDirectory != null && datFilePath != null && new File(datFilePath).exists()) {
			job.setDatFile(datFilePath);
			job.schedule();
		} else if (job == loadStitchDatJob) {
			final FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dialog.setText("Choose DAT file");

			if (datFilePath != null) {
				dialog.setFilterPath(datFilePath);
			}
			dialog.setFilterExtensions(new String[] {"*.dat"});

			String datfile = dialog.open();
			if (datfile != null) {
				job.setDatFile(datfile);
				job.schedule();
			}
		} else if (job == loadXASDatJob) {
			// launch the job
			final String inputPath = inputSelector.getText();
			// The lazy stack is reloaded when none is held, or when the selector text no longer
			// matches inputDirectory.
			if (data == null || !inputDirectory.equals(inputPath)) {
				data = loadLazyData(filenames);
			}
			String[] listOfFiles = PeemUtils.getFileNames(inputDirectory, true);
			PeemUtils.getArrayAsList(listOfFiles, filenames);
			// With no energy data and a field of view of 0, getAxes returns null. loadXASAnalysis
			// then uses pixel-index X and Y axes and an image-index Z axis.
			loadXASAnalysis(null, 0.);
		}
	}
	
	/**
	 * Finds the path of the DAT file associated with the selected image folder
	 * @param inputDir : absolute path of image folder
	 * @return the path of the associated DAT file 
	 */
	protected String getDatFilePath(String inputDir) {
		// The DAT file sits beside the image folder and is named after the folder name up to its
		// first underscore. For '/data/scan_123_img' the parent is '/data' and the name
		// 'scan_123_img' is cut to 'scan', giving '/data/scan.dat'. A trailing separator, as in
		// '/data/scan_1/', is stripped first and also gives '/data/scan.dat'.
		if (inputDir == null) {
			return null;
		}
		
		final String os = System.getProperty("os.name");
		// On Windows, forward slashes are turned into the platform separator first, so the
		// lastIndexOf searches below find them.
		if (os.contains("Win")) {
			inputDir = inputDir.replace("/", File.separator);
		}
		String parentFolder;
		if (inputDir.endsWith(File.separator)) {
			parentFolder = inputDir.substring(0, inputDir.length() - 1);
			parentFolder = parentFolder.substring(0, parentFolder.lastIndexOf(File.separator));
		} else {
			parentFolder = inputDir.substring(0, inputDir.lastIndexOf(File.separator));
		}
		String datPath = inputDir.substring(parentFolder.length() + 1, inputDir.length());
		datPath = datPath.split("_")[0];
		datPath = datPath + ".dat";
		
		return parentFolder + File.separator + datPath;
	}
	
	/**
	 * Creates a circular region on the plotting area centred on the current image
	 * to use for image cropping
	 * @return the handle on the region created
	 */
	//FIXME region should move to the plotting area centre on folder change
	private IRegion createRegionCropping() {
		// Returns the live plot's existing crop region if there is one. Otherwise it creates a
		// circle region, starting from the circle saved in preferences or, when none is saved, a
		// circle centred on the image with radius half the larger side. A 640 by 480 image gives
		// radius 320 centred at (320, 240). Any exception is logged, and the region found so far,
		// possibly null, is returned.
		IRegion region = null;
		try {
			final IPlottingSystem<?> livePlotting = plotSys.getPlotSys("Live Plot");
			region = livePlotting.getRegion(PeemConstants.CROP_REGION_NAME);
			if (region == null) {
				region = livePlotting.createRegion(PeemConstants.CROP_REGION_NAME, IRegion.RegionType.CIRCLE);
				region.setLineWidth(10);
				
				// get ROI from preferences
				CircularROI croi = getROIFromPreference();
				
				if (data != null) {
					// The shape is [image, height, width], so index 2 is the width and index 1 the
					// height.
					double width = data.getShape()[2];
					double height = data.getShape()[1];
					double centreX = width / 2.;
					double centreY = height / 2.;
					
					if (croi == null) {
						if (width >= height) {
							croi = new CircularROI(width / 2.,  centreX, centreY);
						} else {
							croi = new CircularROI(height / 2., centreX, centreY);
						}
					}
					croi.setName(PeemConstants.CROP_REGION_NAME);
					croi.setPlot(true);
					region.setROI(croi);
					region.setUserRegion(true);
					region.setMobile(true);
					region.setVisible(true);
					region.setFill(false);
					
					livePlotting.addRegion(region);
				} else {
					logger.error("Could not create Circular region");
				}
				
				// Each newly created region gets the listener that stores its circle in
				// preferences.
				region.addROIListener(roiStitchingListener);
			}
		} catch (Exception e) {
			logger.error("Cannot create region for Live Plot view!");
		}
		
		return region;
	}
	
	// get the region from the preference store
	private CircularROI getROIFromPreference() {
		// Parses the 'x;y;radius' string written by roiStitchingListener. An empty string means
		// nothing has been saved and gives null. The saved circle is used as it is, whatever the
		// size of the current image.
		CircularROI croi = null;
		final String roiString = store.getString("org.dawnsci.conversion.ui.region.for.stitching");
		if (!roiString.equals("")) {
			final String svalues[] = roiString.split(";");
			double centre[] = new double[] { Double.valueOf(svalues[0]), Double.valueOf(svalues[1]) };
			double radius = Double.valueOf(svalues[2]);
			croi = new CircularROI(radius, centre[0], centre[1]);
		}
		return croi;
	}
	
	/**
	 * SWT sends selection events both to the radio being cleared and to the one being set. Only
	 * the one being set changes peemMode, records it as the last chosen mode and marks it as a
	 * user choice, so setPeemaModeRadios keeps it. The threshold field is enabled only in mode 4.
	 */
	private SelectionListener radioListener = new SelectionAdapter() {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			final Button btn = (Button) e.widget;
			if (!btn.getSelection()) {
				btn.setSelection(false);
			} else {
				peemMode = modeRadioButtons.indexOf(btn) == 0 ? PEEM_TWO : PEEM_FOUR;
				lastChosenPeemMode = peemMode;
				userSetPeemMode = true;
			}
			if( peemMode == PEEM_TWO) thresholdTxt.setEnabled(false);
			else thresholdTxt.setEnabled(true);
		}
	};
	
	/**
	 * Maps each checkbox by its list index. With ROI switches alignMode between WITH_ROI and
	 * WHOLE_IMAGE. By columns sets alignColumns, which align turns into the column mode it passes
	 * to the job.
	 */
	private SelectionListener alignCheckListener = new SelectionAdapter() {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			boolean value;
			final Button btn = (Button) e.widget;
			value = btn.getSelection();
			final int idx = alignModeCheckButtons.indexOf(btn);
			
			// handling exclusivity
			if (!value) {
				btn.setSelection(false);
			} 
			
			switch (idx) {
			case 0:
				alignMode = value ? AlignMethod.WITH_ROI : AlignMethod.WHOLE_IMAGE;
				break;
			case 1:	
				alignColumns = value;
				break;
			case 2:
				alignMode = AlignMethod.HESSIAN_REGISTRATION;
				boolean isHessian = alignMode == AlignMethod.HESSIAN_REGISTRATION;
				hessianCompGridData.exclude = !isHessian;
				alignComp.pack();
				scrollComposite.setMinSize(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				break;
				default: break;
			}
		}
		
	};
	
	/**
	 * Dispatches on alignMode, and each branch does nothing without a loaded stack. WITH_ROI first
	 * asks for a rectangle in AlignWithROIDialog, seeded with the last one, and stops on Cancel;
	 * the chosen region is kept for next time. Hessian registration copies the UI fields into the
	 * shared parameter objects before aligning.
	 */
	private SelectionListener createAlignListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				switch (alignMode) {
				case WHOLE_IMAGE:
					if (data == null) 
						return;
					alignWithROI(data, null, darkImageData, brightImageData);
					break;
				case WITH_ROI:
					if (data == null) 
						return;
					
					AlignWithROIDialog dialog = new AlignWithROIDialog(Display.getDefault().getActiveShell(), data, alignRegion);
					dialog.open();
					if (dialog.getReturnCode() == Window.CANCEL)
						return;
					alignRegion = dialog.getRegion();
					alignWithROI(data, alignRegion, darkImageData, brightImageData);
					break;
				case HESSIAN_REGISTRATION:
					if (data == null) 
						return;
					// Store algo parameters from UI to regParams object
					if (iterativeAlgoParams != null && hessianParams!= null) {
						// The combo index maps to the enum by position, because the combo was
						// filled in values() order.
						iterativeAlgoParams.setType(DetectionAlgoParameters.DetectionType.values()[algoTypeCombo.getSelectionIndex()]);
						iterativeAlgoParams.setRandSeed(((Number) randSeedText.getValue()).intValue());
						iterativeAlgoParams.setMaxIterations(((Number) maxIterationsText.getValue()).intValue());
						iterativeAlgoParams.setThresholdFit(((Number) thresholdFitText.getValue()).doubleValue());
						iterativeAlgoParams.setInlierFraction(((Number) inlierFractionText.getValue()).intValue());
						
						hessianParams.setDetectThreshold(((Number) detectThresholdText.getValue()).floatValue());
						hessianParams.setExtractRadius(((Number) extractRadiusText.getValue()).intValue());
						hessianParams.setInitialSampleSize(((Number) initialSampleSizeText.getValue()).intValue());
						hessianParams.setMaxFeaturesPerScale(((Number) maxFeaturesPerScaleText.getValue()).intValue());
						hessianParams.setType(HessianRegParameters.TransformationType.values()[transformCombo.getSelectionIndex()]);
					}					
					alignWithHessian(data, iterativeAlgoParams, hessianParams);
					break;
				default:break;
				}

			}
		};
	}

	private SelectionListener createDichroismListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				runDichroismChecksAndSchedule();
			}
		};
	}
	
	/**
	 * Loads every stitching setting from the tab into the job and runs it in a modal, cancellable
	 * progress dialog on a worker thread. It then shows the result in the Stitched plot with
	 * micron axes and activates that view.
	 */
	private SelectionListener createStitchListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// make sure not to use the rotatedData in case nothing rotated before but fov entered
				if (((Number) angleText.getValue()).doubleValue() == 0) {
					stitchJob.setData(data);
				} else {
					stitchJob.setData(rotatedData);
				}
				stitchJob.setFieldOfView(((Number) fovText.getValue()).doubleValue());
				stitchJob.setHasFeatureAssociation(useFeatureAssociation);
				stitchJob.setIsCropped(addRegionCropping.getSelection());
				stitchJob.setHasBackgndSubtraction(hasBackgndSubtraction);
				// The scale is a percentage of the source image width. 15% of a 512-pixel-wide
				// stack gives 15 * 512 / 100 = 76 pixels after integer division.
				final int radius = radiusScale.getSelection() * data.getShape()[2] / 100;
				stitchJob.setRadius(radius);
				
				final int rows = ((Number) rowsText.getValue()).intValue();
				final int columns = ((Number) columnsText.getValue()).intValue();
				stitchJob.setRows(rows);
				stitchJob.setColumns(columns);
				
				final double [] expected = {((Number) xTranslationText.getValue()).doubleValue(),
											((Number) yTranslationText.getValue()).doubleValue()};
				stitchJob.setExpectedTranslations(expected);
				stitchJob.setTranslations(translations);
				// createRegionCropping returns the existing crop circle, so its current ROI is
				// passed on; setIsCropped above carries whether Apply cropping is ticked.
				stitchJob.setROI(createRegionCropping().getROI());
				
				final ProgressMonitorDialog stitchingProgress = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
				stitchingProgress.setCancelable(true);
				try {
					stitchingProgress.run(true, true, stitchJob);
				} catch (Exception e1) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Stitching Error", "An error occured during stitching: " + e1.getMessage());
				}
				
				// Runs even after the dialog reported an error, and any exception here is only
				// logged.
				try {
					final IDataset stitched = stitchJob.getStitchedImage();
					List<IDataset> axes = getAxes(stitched, ((Number) fovText.getValue()).doubleValue());
					plotSys.viewImage("Stitched", stitched, axes, null);
					EclipseUtils.activateView("uk.ac.oblario.scisoft.peema.rcp.plotStitched");
				} catch (Exception e1) {
					logger.error(e1.getMessage());
				}
			}
		};
	}

	/**
	 * Builds a default save path beside the input and opens the plot data conversion wizard on the
	 * chosen plot. It then stores whatever path the wizard ends with, so later saves and the
	 * memento reuse it.
	 */
	private SelectionListener createSaveListener(final String filesuffix, final String title, final SaveType type) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IPlottingSystem<?> system = null;
				if (type == SaveType.STITCH) {
					system = plotSys.getPlotSys("Stitched");
				} else if (type == SaveType.SPECTRUM) {
					system = xasView.getHyperComponent().getSideSystem();
				}
		
				try {
					
					String savePath = getDatFilePath(inputDirectory);
					if (savePath != null) {
						// The stem is the DAT file name without its extension. For
						// '/data/scan.dat', the substring drops the last character to give
						// 'scan.da', and the split on '.' keeps 'scan'. A stitch then defaults to
						// '/data/processing/dawn/scan_stitched_image.tif'.
						String fileName = savePath.substring(savePath.lastIndexOf(File.separator) + 1, savePath.length() - 1).split("\\.")[0];  
						String parentFolderName = savePath.substring(0, savePath.lastIndexOf(File.separator) + 1);
						if (type == SaveType.STITCH) {
							savedStitchedFilePath = parentFolderName + "processing" + File.separator + "dawn" 
							+ File.separator + fileName + filesuffix;
						} else if (type == SaveType.SPECTRUM) {
							savedSpectrumFilePath = parentFolderName + "processing" + File.separator + "dawn" 
									+ File.separator + fileName + filesuffix;
						}
					}
					
					// When no DAT path can be derived, the previously saved path, possibly one
					// restored from the memento, is offered instead.
					final PlotDataConversionWizard wiz = (PlotDataConversionWizard)EclipseUtils.openWizard("org.dawb.common.ui.wizard.plotdataconversion", false);

					if (type == SaveType.STITCH) {						
						wiz.setFilePath(savedStitchedFilePath);
					} else if (type == SaveType.SPECTRUM) {
						wiz.setFilePath(savedSpectrumFilePath);
					}
					wiz.setWindowTitle(title);
					WizardDialog wd = new WizardDialog(Display.getCurrent().getActiveShell(), wiz);
					wd.setTitle(wiz.getWindowTitle());
					wiz.setPlottingSystem(system);
					 // If we don't set this the wizard might assume this is a plot name.
					wiz.setBrowseToExternalOnly(true);
					wd.open();
					
					if (type == SaveType.STITCH) {
						savedStitchedFilePath = wiz.getFilePath();
					} else if (type == SaveType.SPECTRUM) {
						savedSpectrumFilePath = wiz.getFilePath();
					}

				} catch (Exception e1) {
					Status status = new Status(IStatus.ERROR, "org.dawnsci.plotting.system", e1.getMessage());
					ErrorDialog.openError(Display.getDefault().getActiveShell(), "Cannot Export Plot", "Cannot export the plot to tif/dat.\n\nThe location might be in a read only directory or invalid.", status);
					logger.error("Problem exporting!", e1);
				}
				
			}
		};
	}
	
	/**
	 * Only the newly selected radio acts. It records viewerSelection and brings the matching plot
	 * view to the front; for example, index 2 activates the absorption plot.
	 */
	private SelectionListener viewListener = new SelectionAdapter() {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			final Button btn = (Button) e.widget;
			if(!btn.getSelection()){
				btn.setSelection(false);
			} else {
				if(vImages == null) {
					return;
				}
				viewerSelection = viewButtons.indexOf(btn);			
				if(viewerSelection == 0) EclipseUtils.activateView("uk.ac.oblario.scisoft.peema.rcp.plotCD");
				if(viewerSelection == 1) EclipseUtils.activateView("uk.ac.oblario.scisoft.peema.rcp.plotDiff");
				if(viewerSelection == 2) EclipseUtils.activateView("uk.ac.oblario.scisoft.peema.rcp.plotAbs");
				if(viewerSelection == 3) EclipseUtils.activateView("uk.ac.oblario.scisoft.peema.rcp.plotPositive");
				if(viewerSelection == 4) EclipseUtils.activateView("uk.ac.oblario.scisoft.peema.rcp.plotNegative");
				if(viewerSelection == 5) EclipseUtils.activateView("uk.ac.oblario.scisoft.peema.rcp.plotShifts");
			}
		}
	};
	
	public void setShifts(List<List<double[]>> shifts) {
		this.shifts = shifts;
	}

	/**
	 * Called from the dichroism job's done listener, it takes the job's images as the view's
	 * results. On the UI thread it selects CD, fills the five result plots in vImages order and
	 * clears the Shifts plot. activateViews then shows the image of the selected view again, which
	 * is CD after this reset.
	 */
	public void plotCDResults(final Dataset[] vImages) {
		this.vImages = vImages;
		Display.getDefault().syncExec(new Runnable(){
			@Override
			public void run() {
				for (int i = 0; i < viewButtons.size(); i++) {
					if (i == 0) {
						viewButtons.get(i).setSelection(true);
					} else {
						viewButtons.get(i).setSelection(false);
					}
				}
				plotSys.viewImage("Dichroism", vImages[0]);				// Dichroism
				plotSys.viewImage("Difference", vImages[1]); 			// Difference
				plotSys.viewImage("Absorption", vImages[2]);		// Absorption
				plotSys.viewImage("Positive", vImages[3]);		// positive image
				plotSys.viewImage("Negative", vImages[4]);		// negative image
				EclipseUtils.activateView("uk.ac.oblario.scisoft.peema.rcp.plotCD");
				plotSys.clearPlotView("Shifts");					// to clear the Shifts plot view				
			}
		});
		activateViews();
	}

	/**
	 * Runs later on the UI thread and finds the first selected view button. An index with a
	 * non-null image is plotted in its matching plot.
	 */
	private void activateViews() {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				viewerSelection = -1;
				for (Button b : viewButtons) {
					if(b.getSelection()){
						viewerSelection = viewButtons.indexOf(b);
						break;
					}
				}
				// the Shifts view (or no selection) has no image to show
				if(viewerSelection >= 0 && viewerSelection < vImages.length && vImages[viewerSelection] != null ) {
					if(viewerSelection == 0) plotSys.viewImage("Dichroism", vImages[viewerSelection]);
					if(viewerSelection == 1) plotSys.viewImage("Difference", vImages[viewerSelection]);
					if(viewerSelection == 2) plotSys.viewImage("Absorption", vImages[viewerSelection]);
					if(viewerSelection == 3) plotSys.viewImage("Positive", vImages[viewerSelection]);
					if(viewerSelection == 4) plotSys.viewImage("Negative", vImages[viewerSelection]);
				}
			}
		});
	}
	
	/** 
	 * Gets the X and Y axes for the Stitched view
	 * @return the X and Y axes in microns, or null if they cannot be computed
	 */
	private List<IDataset> getAxes(IDataset image, double dFov) {
		// Returns null instead of axes when there is no stack, the image is not 2D, or the field
		// of view is 0; callers then fall back to pixel axes.
		if (data == null || image == null || image.getShape().length != 2 || dFov == 0.) {
			return null;
		}
		// The source stack is laid out as [image, height, width], so the per-image size comes from
		// dimensions 2 and 1.
		int imageWidth = data.getShape()[2];
		int imageHeight = data.getShape()[1];
		// Axis extents scale the stitched size by the field of view per source image. A 1000-pixel
		// stitched width, a 20 µm field of view and 500-pixel source images give xMax = 40 µm with
		// a step of 0.04 µm, so there are exactly 1000 points.
		IDataset xData = DatasetFactory.createRange(DoubleDataset.class, image.getShape()[1]).imultiply(dFov / imageWidth);
		IDataset yData = DatasetFactory.createRange(DoubleDataset.class, image.getShape()[0]).imultiply(dFov / imageHeight);
		xData.setName("x(\u00b5m)");
		yData.setName("y(\u00b5m)");
		
		return Arrays.asList(xData, yData);
	}
	
	/**
	 * Decides the usable mode from the image count, or from the file name count when no stack is
	 * loaded. A count divisible by 4 allows mode 4: with 12 images the 4 radio stays usable, and a
	 * mode the user picked earlier is restored, else mode 4. With 10 images (10 % 4 = 2), the 4
	 * radio and threshold field are disabled, the user-choice flag is cleared and mode 2 is
	 * forced. Updates run later on the UI thread.
	 */
	public void setPeemaModeRadios(){
		
		boolean isFourTmp = false;
		if( data == null){
			isFourTmp = (filenames.size() % PEEM_FOUR) == 0;
		}else
			isFourTmp = (data.getShape()[0] % PEEM_FOUR) == 0;
		final boolean isFour = isFourTmp;
		display.asyncExec(new Runnable() {
			@Override
			public void run() {					
				if( !isFour ){
					
					//Aside from image processing restart (from directory change) we must not overwrite the user's selection between PEEM 2/4
					//just set the modes to reflect this and enforce PEEM2 for now
					modeRadioButtons.get(1).setEnabled(false);
					thresholdTxt.setEnabled(false);
					
					//REM: we should only reset this value here as it keeps calling the setPeemaModeRadios
					//method regardless of upon what event it is.
					userSetPeemMode = false; // reset
					peemMode = PEEM_TWO;
				} else {					
					//If 4 can be chosen, setup peemMode properly
					if( userSetPeemMode ) peemMode = lastChosenPeemMode;
					else peemMode = isFour ? PEEM_FOUR : PEEM_TWO;
					
					// Only mode 4 re-enables the 4 radio and the threshold field; in mode 2 the
					// threshold stays off.
					if( peemMode == PEEM_FOUR ) {
						modeRadioButtons.get(1).setEnabled(true);
						thresholdTxt.setEnabled(true);
					} else thresholdTxt.setEnabled(false);
					
				}
				
				//certain resolution is that (1) the UI is changed, but upon mode==PEEM2, 
				//user sets the value in such way that we should force it to 4 (2) peemMode is set ok
				final boolean fourMode = (peemMode == PEEM_FOUR );
				modeRadioButtons.get(0).setSelection( !fourMode ); // 2 checked?
				modeRadioButtons.get(1).setSelection( fourMode ); 
			}
		});
	}
	/**
	 * Sets the input directory and schedules the loading of its images
	 * @param path : the path of the image stack
	 */
	private void loadDirectory(String path) {
		// Stores the path and schedules the loader job with the current filter; the results arrive
		// in the job's done listener. With a null argument, setInputDirectory neither moves nor
		// reports anything.
		inputDirectory = path;
		setInputDirectory(null);
		loadImageJob.setInputDirectory(inputDirectory);
		loadImageJob.setFilter(filterGlob);
		loadImageJob.schedule();
	}
	
	/**
	 * Loads the image stack in the selected path into a grid viewer
	 * @param path : the path of the image stack
	 */
	private void loadImageStackToGridViewer(String path) {
		// Finds the image explorer view on first use and hands it the stack, original or rotated
		// depending on the angle field. Without rows and columns it uses a square grid with side
		// ceil(sqrt(count)): 10 files give ceil(3.16) = 4, a 4 by 4 grid. For an HDF file the
		// count is the stack depth. The finally block runs even if the lookup throws, so a viewer
		// found earlier is still updated.
		try {
			// Case of single file TODO not sure if this is needed
			if (filenames.isEmpty()) {
				// A single file path with no name list becomes the only file name.
				File f = new File(path);
				if (f.isFile()) {
					filenames.add(path);
				}
			}
			if (gridviewer == null) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						// The lookup runs through syncExec, so it happens on the UI thread even
						// when called from a job's done listener.
						gridviewer = getViewSite().getPage().findView("uk.ac.oblario.scisoft.peema.rcp.PeemImageExplorer").getAdapter(PeemImageGridView.class);
					}
				});
			}
		} finally {
			if (gridviewer != null) {
				final int height = ((Number) rowsText.getValue()).intValue();
				final int width = ((Number) columnsText.getValue()).intValue();
				if (width == 0 || height == 0) {
					int gridDim;
					if (PeemUtils.isHdfFile(path)) {
						gridDim = (int) Math.ceil(Math.sqrt(data.getShape()[0]));
					} else {
						gridDim = !filenames.isEmpty() ? (int) Math.ceil(Math.sqrt(filenames.size())) : 0; //TODO not sure this is needed
					}
					gridviewer.setGridDim(new int[] { gridDim, gridDim });
				} else {
					gridviewer.setGridDim(new int[] { width, height });
				}
				try {
					if (((Number) angleText.getValue()).intValue() != 0) {
						gridviewer.setData(rotatedData);
					} else {
						gridviewer.setData(data);
					}
					gridviewer.loadImageFolder(path);
				} catch (Exception e) {
					logger.error("Error loading image to Grid Viewer:", e);
				}
			}
		}
	}

	private void alignWithROI(ILazyDataset data, IRegion region, IDataset darkImageData, IDataset brightImageData) {
		align(data, region, null, null, darkImageData, brightImageData);
	}
	
	/**
	 * Hessian alignment passes no region and no dark or bright correction images.
	 */
	private void alignWithHessian(ILazyDataset data, DetectionAlgoParameters ransacParams, HessianRegParameters hessianParams) {
		align(data, null, ransacParams, hessianParams, null, null);
	}
	
	/**
	 * Sets up the shared AlignProgressJob and runs it in a modal, cancellable progress dialog on a
	 * worker thread, which blocks the caller until it ends. Afterwards it updates the shifts when
	 * there are any, the shifted lazy stack, the slider's aligned view and the shift plot, then
	 * switches the slider to the aligned stack.
	 */
	private void align(ILazyDataset data, IRegion region, DetectionAlgoParameters ransacParams, HessianRegParameters hessianParams, IDataset darkImageData, IDataset brightImageData) {
		
		// With By columns on, the mode is peemMode, 2 or 4; 0 asks the job to align all images at
		// once.
		alignJob.setMode(alignColumns ? peemMode : 0);
		// The cast needs a rectangular ROI, which the ROI dialog supplies; whole-image alignment
		// passes no region.
		final RectangularROI roi = region != null ? (RectangularROI) region.getROI() : null;
		alignJob.setRectangularROI(roi);
		alignJob.setData(data);
		alignJob.setAlignMethod(alignMode);
		
		// Hessian Regsitration
		if (ransacParams != null && hessianParams != null) {
			alignJob.setRansacParameters(ransacParams);
			alignJob.setHessianParameters(hessianParams);		
		}
		
		// Each correction image is applied only when it has been loaded and its checkbox is
		// ticked.
		if (darkImageData != null && useDarkImageProcessing)
			alignJob.setDarkImageData(darkImageData);
		if (brightImageData != null && useBrightImageProcessing)
			alignJob.setBrightImageData(brightImageData);
		
		final ProgressMonitorDialog alignProgress = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
		alignProgress.setCancelable(true);
		try {
			alignProgress.run(true, true, alignJob);
		} catch (InvocationTargetException e1) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Alignment Error", "An error occured during alignment: " + e1.getTargetException().getLocalizedMessage());
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			return;
		}
		
		// A null shift list leaves the earlier shifts in place.
		final List<List<double[]>> shifts = alignJob.getShifts();
		if (shifts != null) {
			setShifts(shifts);
		}

		ILazyDataset shifted = alignJob.getLazyShiftedImages();
		setShiftedImages(shifted);
		
		slider.setAlignedData(shifted);

		showShifts();

		slider.showOriginalStack(false);
		activateViews();
	}

	/**
	 * Turns shifts into two datasets for the current mode, plots them and brings the Shifts view
	 * forward. Nothing happens when there are no shifts.
	 */
	private void showShifts() {
		Display.getDefault().syncExec(new Runnable(){
			@Override
			public void run() {
				if (shifts != null && shifts.size() > 0) {
					Dataset[] ds = PeemUtils.createShiftDatasets(shifts, peemMode);
					plotSys.viewShiftPlot(ds[0], ds[1]);				
					EclipseUtils.activateView("uk.ac.oblario.scisoft.peema.rcp.plotShifts");
				}
			}
		});
	}
	
	/**
	 * Keeps only sub-directories when listing siblings for the previous and next buttons.
	 */
	private static FileFilter dirFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};

	/**
	 * With true or false, moves inputDirectory to the next or previous sibling directory in sorted
	 * order and shows it in the selector. With siblings a, b and c and b current, next gives c and
	 * previous gives a; from c, next reports 'No directory after ...'. Any message is shown as an
	 * error dialog and logged.
	 */
	private void setInputDirectory(Boolean next) {
		if (inputDirectory == null) {
			return;
		}

		String msg = null;
		if (next != null) {
			File d = new File(inputDirectory);
			File p = d.getParentFile();
			File n = null;
			if (p != null) {
				File[] ds = p.listFiles(dirFilter);
				// Sorting makes the binary search valid and fixes the order the arrows walk
				// through.
				Arrays.sort(ds);
				int i = Arrays.binarySearch(ds, d);
				if (next) {
					i++;
					if (i < ds.length) {
						n = ds[i];
					} else
						msg = "No directory after '" + inputDirectory + "'";
				} else {
					i--;
					if (i >= 0) {
						n = ds[i];
					} else
						msg = "No directory before '" + inputDirectory + "'";
				}
				if (n != null) {
					inputDirectory = n.getAbsolutePath();
					inputSelector.setText(inputDirectory);
				}
			} else {
				msg = "'" + inputDirectory + "' has no parent directory!";
			}
		} 

		if (msg != null) {
			Status status = new Status(IStatus.ERROR, "uk.ac.oblario.scisoft.peema.rcp", msg);
			ErrorDialog.openError(getViewSite().getShell(), "Input directory error", "Error setting input directory", status);
			logger.error(msg);
			return;
		}
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void setFocus() {
	}
	
	/**
	 * Loads the given image files, waiting for the loader job to finish
	 * @param filenames
	 * @return the loaded images, or null if loading was interrupted
	 */
	private List<Dataset> loadData(final List<String> filenames) {
		// Blocks the calling thread on join until the loader job ends. loadLazyData differs only
		// in passing true and reading getLazyData.
		ImageLoaderJob imageLoader = new ImageLoaderJob(filenames, false, inputDirectory);
		imageLoader.schedule();
		try {
			imageLoader.join();
			return imageLoader.getData();
		} catch (InterruptedException e) {
			logger.error("Error loading the images", e);
			return null;
		}
	}
	
	/**
	 * Like loadData, it blocks until the loader job ends; an interrupted wait is logged and gives
	 * null.
	 */
	private ILazyDataset loadLazyData(final List<String> filenames) {
		ImageLoaderJob imageLoader = new ImageLoaderJob(filenames, true, inputDirectory);
		imageLoader.schedule();
		try {
			imageLoader.join();
			return imageLoader.getLazyData();
		} catch (InterruptedException e) {
			logger.error("Error loading the images", e);
			return null;
		}
	}

	/**
	 * Builds the spectrum view's axes on the UI thread. X and Y are in microns when getAxes can
	 * compute them and pixel indices otherwise, and Z is energy or image index. The stack and axes
	 * go to the XAS view with slices covering the whole stack and order {2, 1, 0}. Nothing is
	 * shown without an XAS view or a stack, or if the first image cannot be read.
	 */
	private void loadXASAnalysis(final IDataset energyData, final double fov) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (xasView != null && data!= null) {
					data.setName("Image Stack");
					final List<IDataset> axes = new ArrayList<IDataset>();
					Dataset energyAxis = null;
					IDataset slice;
					try {
						slice = data.getSlice(new Slice(1)).squeeze();
					} catch (DatasetException e) {
						logger.error("Could not slice lazy dataset", e);
						return;
					}
					int imageCount = data.getShape()[0];
					// Without energy data, the Z axis runs from 0 to the stack depth minus 1.
					if (energyData == null) {
						energyAxis = DatasetFactory.createRange(IntegerDataset.class, imageCount);
						energyAxis.setName("Z");
					} else {
						// The energy axis spans min to max with the stack depth as the point
						// count. min 700, max 720 and 11 images give the values 700, 702, ... 720.
						final double maxEnergy = energyData.getDouble(energyData.maxPos());
						final double minEnergy = energyData.getDouble(energyData.minPos());
						energyAxis = DatasetFactory.createLinearSpace(DoubleDataset.class, minEnergy, maxEnergy, imageCount);
						energyAxis.setName(energyData.getName());
					}
					
					// The first image's shape gives the height in sshape[0] and the width in
					// sshape[1]; the axes are added in X, Y, Z order.
					final List<IDataset> xAndYaxes = getAxes(slice, fov);
					int[] sshape = slice.getShape();
					if (xAndYaxes == null) {
						Dataset yAxis = DatasetFactory.createRange(IntegerDataset.class, sshape[0]);
						yAxis.setName("Y");
						Dataset xAxis = DatasetFactory.createRange(IntegerDataset.class, sshape[1]);
						xAxis.setName("X");
						axes.add(xAxis);
						axes.add(yAxis);
					} else {
						axes.add(xAndYaxes.get(0));
						axes.add(xAndYaxes.get(1));
					}
					axes.add(energyAxis);

					Slice slice0 = new Slice(0, imageCount);
					Slice slice1 = new Slice(0, slice.getShape()[0]);
					Slice slice2 = new Slice(0, slice.getShape()[1]);
					Slice[] slices = new Slice[]{slice0, slice1, slice2};
					int[] order = new int[]{2, 1, 0};
					
					// display an image stack
					xasView.setData(data, axes, slices, order);
				}
			}
		});
	}
	
	/**
	 * Looks for CD, difference and sum images saved earlier under processing/dawn beside the input
	 * folder, and shows them only when at least three load. The suffix is the largest run of
	 * digits in the folder name, compared as strings. 'run12' gives '12' and the files d_12.tif,
	 * x_12.tif and l_12.tif. Every plot is cleared first, even if nothing is found.
	 */
	private void loadSavedDichroismData() {

		if( inputDirectory == null || inputDirectory.equals("") ) return;
				
		//TODO CHECK STEPS?		
		int idx = inputDirectory.lastIndexOf(File.separator);
		String parentFolder = inputDirectory.substring(0,idx);
		
		String suffix = new File(inputDirectory).getName();
		Matcher m = Pattern.compile("\\d+").matcher(suffix);
		List<String> subDigit = new ArrayList<String>();
		while (m.find()) {
			subDigit.add(m.group());
		}
		// A folder name with no digits is used whole as the suffix.
		if ( subDigit.size() > 0 ) suffix = Collections.max(subDigit);
		
		// FIXME Concatenation by file separator
		String d = parentFolder + File.separator + "processing" + File.separator + "dawn"
				+ File.separator + "d_" + suffix + ".tif";
		String x = parentFolder + File.separator + "processing" + File.separator + "dawn"
				+ File.separator + "x_" + suffix + ".tif";
		String l = parentFolder + File.separator + "processing" + File.separator + "dawn"
				+ File.separator + "l_" + suffix + ".tif";

		final List<Dataset> savedDichroism = loadData(Arrays.asList(d, x, l)); 
		plotSys.clearAll();
		if( savedDichroism != null && savedDichroism.size() >= 3 ){
			savedDichroism.get(0).setName("CD");
			savedDichroism.get(1).setName("diff");
			savedDichroism.get(2).setName("sum");
			plotSys.viewImage("Dichroism", savedDichroism.get(0));
			plotSys.viewImage("Difference", savedDichroism.get(1));
			plotSys.viewImage("Absorption", savedDichroism.get(2));
		}
		
		logger.debug("Attempted to load Dichroism data");
	}

	/**
	 * Drops the aligned stack, empties the five result slots of the current vImages array in place
	 * and clears the XAS view when there is one. The shifts are left as they are.
	 */
	private void clearResults() {
		// clear internal values here : aligned CD data
		aligned = null;
		vImages[0] = null;
		vImages[1] = null;
		vImages[2] = null;
		vImages[3] = null;
		vImages[4] = null;
		if (xasView != null) {
			xasView.clear();
		}
	}
	
	public ILazyDataset getData() {
		return data;
	}

	public double getThreshold() {
		return threshold;
	}

	public int getPeemMode() {
		return peemMode;
	}

	/**
	 * Null until an alignment finishes, and reset to null each time a new stack loads.
	 */
	public ILazyDataset getShiftedImages() {
		return aligned;
	}

	public void setShiftedImages(ILazyDataset shifted) {
		this.aligned = shifted;
	}
	
	/**
	 * Stops with a warning if the selector's path does not exist. Otherwise it passes the current
	 * mode and the threshold parsed from the text field, and uses the aligned stack if there is
	 * one, else the raw stack, loading it lazily when needed. It then reschedules the job,
	 * cancelling a run in progress; results come back through plotCDResults.
	 */
	private void runDichroismChecksAndSchedule() {
		if (!new File(inputSelector.getText()).exists()) {
			MessageDialog.openWarning(null, "Warning", "Invalid file/directory entered! Aborting Dichroism!");
			return;
		}
		dichroismJob.setPeemMode(peemMode);
		dichroismJob.setThreshold((threshold == Double.parseDouble(thresholdTxt.getText())) ? threshold : Double.parseDouble(thresholdTxt.getText()));
		if (aligned == null) {
			if (data == null) {
				data = new ImageLoaderJob(filenames, true, inputDirectory).loadAndGetLazyData();
			}
			dichroismJob.setData(data);
		} else {
			dichroismJob.setData(aligned);
		}

		if (dichroismJob.getState() == org.eclipse.core.runtime.jobs.Job.RUNNING) {
			dichroismJob.cancel();
		}
		dichroismJob.schedule();
	}
	
	/**
	 * Previous and next only make sense for folders, so both arrows are disabled when the input is
	 * a single file. The update runs later on the UI thread.
	 */
	private void setFolderNavigationButtons() {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (new File(inputDirectory).isFile()) {
					prev.setEnabled(false);
					next.setEnabled(false);
				} else {
					prev.setEnabled(true);
					next.setEnabled(true);
				}
			}
		});
	}
	
	/**
	 * Each load, successful or not, ends here and rebuilds the view from the job: stack, names,
	 * correction images, the live plot of the job's slice, the mode radios and the arrows. Earlier
	 * alignment and dichroism results are cleared before the slider gets the aligned stack. Saved
	 * dichroism results are then looked up and the grid viewer refreshed.
	 */
	public void initInputLoaderJob() {
		loadImageJob = new InputLoaderJob();
		loadImageJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent e) {
				data = loadImageJob.getData();
				filenames = loadImageJob.getFilenames();
				// need to load dark and bright images
				darkImageData = loadImageJob.getDarkImageData();
				brightImageData = loadImageJob.getBrightImageData();
				
				plotSys.viewImage("Live Plot", loadImageJob.getSlice(), null, loadImageJob.getMonitor());
				setPeemaModeRadios();
				setFolderNavigationButtons();
	
				slider.setOriginalData(data);
				
				//TODO update by doing this or in input loader job?
				clearResults();
	
				// aligned is null here because clearResults has just reset it, so the slider's
				// aligned view is emptied.
				slider.setAlignedData(aligned);
	
				// shifts:TODO set when loading saved
				// vImages: TODO set when loading saved
	
				// check whether there are saved Dichroism data available
				loadSavedDichroismData();

				// Loading of image stack in grid viewer
				loadImageStackToGridViewer(inputDirectory);
			}
		});
	}
	
	/**
	 * Shows a failed status as an error dialog on the UI thread, then plots whatever images the
	 * job holds in either case.
	 */
	public void initDichroismJob() {
		dichroismJob = new DichroismJob(vImages);
		dichroismJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				super.done(event);
				IStatus s = event.getResult();
				if (!s.isOK()) {
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							ErrorDialog.openError(getViewSite().getShell(), "Job error",
									"Dichroism calculation error", s);
						}
					});
				}
				plotCDResults(dichroismJob.getvImages());
			}
		});
	}
	
	/**
	 * When the stitching DAT job ends, the UI thread copies the angle, field of view, column and
	 * row counts and translations into the tab, then reloads the stack lazily. The finally block
	 * runs even if reading those values fails: it rotates by the loaded angle (0 if getAngle
	 * threw), ticks Apply cropping, shows the crop circle and sets the kernel to 15%.
	 */
	public void initLoadStitchDatJob() {
		loadStitchDatJob = new LoadDatJob(1);
		loadStitchDatJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						double angle = 0.0;
						try {
							angle = loadStitchDatJob.getAngle();
							angleText.setValue(angle);
							fovText.setValue(loadStitchDatJob.getFov());
							columnsText.setValue(loadStitchDatJob.getColumnNum());
							rowsText.setValue(loadStitchDatJob.getRowNum());
							translations = loadStitchDatJob.getTranslations();
							if (translations != null) {
								// Element [0][1] supplies the values shown in the X and Y
								// translation fields.
								xTranslationText.setValue(translations[0][1][0]);
								yTranslationText.setValue(translations[0][1][1]);
							}
							
							// load data into memory
							data = loadLazyData(filenames);
						} finally {
							rotateJob.setAngle(angle);
							rotateJob.setData(data);
							if (rotateJob.getState() == org.eclipse.core.runtime.jobs.Job.RUNNING) {
								rotateJob.cancel();
							}
							rotateJob.schedule();
							
							// check the crop option
							addRegionCropping.setSelection(true);
							// create the circular region centred on the image
							IRegion region = createRegionCropping();
							if (region != null) {
								region.setVisible(true);
							}
							
							// update radius parameters with default
							radiusScale.setSelection(15);
							radiusLabel.setText(KERNEL_PREFIX + 15 + "%");
						}
					}
				});
			}
		});
	}
	
	/**
	 * A rotation that produced nothing leaves the view unchanged. Otherwise the rotated stack
	 * replaces the original in the slider, its first image is shown on the live plot, and the grid
	 * viewer reloads, taking the rotated stack when the angle field is non-zero.
	 */
	public void initRotateJob() {
		rotateJob = new RotationJob();
		rotateJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
			
				rotatedData = rotateJob.getRotatedImages();
				if (rotatedData == null) {
					return;
				}
				
				slider.setOriginalData(rotatedData);

				try {
					IDataset slice = rotatedData.getSlice(new Slice(1)).squeeze();
					plotSys.viewImage("Live Plot", slice);
				} catch (Exception e) {
					logger.error("Error displaying rotated images on live plot:", e);
				} finally {
					loadImageStackToGridViewer(inputDirectory);
				}
			}
		});
	}
	
	/**
	 * When the spectrum DAT job ends, the stack is reloaded if none is held or the input changed.
	 * The finally block then feeds the job's energy data and field of view to the spectrum view,
	 * so the view is updated even if the reload threw.
	 */
	public void initLoadXASDatJob() {
		loadXASDatJob = new LoadDatJob(0);
		loadXASDatJob.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						try {
							// launch the job if no data has been loaded yet
							final String inputPath = inputSelector.getText();
							if (data == null || !inputDirectory.equals(inputPath)) {
								data = loadLazyData(filenames);	
							}
						} finally {							
							loadXASAnalysis(loadXASDatJob.getEnergyData(), loadXASDatJob.getFov());
						}
					}
				});
			}			
		});
	}
}
