package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.devices.IDevice;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.FDSRecordPreviewPanel;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import melvotra.gui.GridBagUtil;

import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Task;

/**
 * Dialog for editing a device, with an optional advanced tab and FDS preview.
 *
 */
public class DeviceDlg<T extends IDevice> extends guiDialog {

	private static final long serialVersionUID = -6407963949610169818L;
	private final DevicePnl<T> d_pnl;
	private final CustomFDSPanel d_customPnl;
	private final FDSRecordPreviewPanel d_previewPnl;
	/**
	 * Index of the advanced tab, or -1 when the editor has no custom FDS input and no tabs exist.
	 */
	private final int d_advancedIx;
	private T d_loaded = null;

	private static final String ADVANCED = Intl.intl("Advanced");

	/**
	 * Create a new device dialog.
	 * 
	 * @param owner parent window
	 * @param pyMod the app domain
	 * @param type device type
	 * @param editor the code to edit the fields of type
	 */
	public DeviceDlg(JFrame owner, PyroMod pyMod, Class<T> type, IDevcEditor<T> editor) {
		super(owner, editor.getDesc(), guiDialog.OK | guiDialog.CANCEL);

		d_pnl = new DevicePnl<>(pyMod, type, editor, DevicePnl.NAME | DevicePnl.LOCATION | DevicePnl.TAGS);

		// Init
		guiPanel panel = getDialogPane();
		Component topPanel;

		/*
		 * If the editor supports custom FDS input, show the properties panel
		 * and an advanced panel as two tabs.
		 */
		if (editor.getCustomEnabled()) {
			
			// Properties panel
			d_pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			
			// Advanced panel
			d_customPnl = new CustomFDSPanel(CustomFDSPanel.TYPE_LABELS | CustomFDSPanel.HELP);
			
			// Tabs
			final JTabbedPane tabs = new JTabbedPane();
			tabs.add(Intl.intl("Properties"), d_pnl);
			// Read before the tab is added, so this is the index the advanced tab is about to get
			// (1 here).
			d_advancedIx = tabs.getTabCount();
			tabs.add(ADVANCED, d_customPnl);
			
			// Changing tab resets the advanced tab title to plain text
			tabs.addChangeListener(evt -> {
				// Any tab switch, including into the advanced tab, clears the italic marker set by
				// updateCustomTypes.
				tabs.setTitleAt(d_advancedIx, ADVANCED);
			});

			/*
			 * Update the custom types after pending events have been handled.
			 * The semaphore collapses repeated notifications into a single
			 * queued update.
			 */
			final Semaphore customLock = new Semaphore(1);
			panel.addObserver((o, evt) -> {
				// If an update is already queued, skip this one; the queued update reads the
				// current types when it runs. The permit is released only after it finishes, so
				// later changes queue a new one.
				if (!customLock.tryAcquire()) return;
				SwingUtilities.invokeLater(() -> { 
					updateCustomTypes(tabs);
					customLock.release();
				});
			});
			topPanel = tabs;
			// Fills the advanced tab from a freshly created device so it has content before load()
			// is called.
			d_customPnl.load(Arrays.asList(new IDevice[]{editor.create()}));
			updateCustomTypes(tabs);
		}

		else {
			topPanel = d_pnl;
			d_customPnl = null;
			d_advancedIx = -1;
		}

		/*
		 * Previewer
		 * 
		 * Only shown if the editor supports previews and the preview
		 * preference is enabled.
		 */
		if (editor.getPreviewEnabled() && PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW)) {
			final Set<String> previewTypes = editor.getFDSPreviewTypes();
			final Predicate<FDSRenderRecord> recFilter = r -> {
				return previewTypes.contains(r.getType());
			};
			d_previewPnl = new FDSRecordPreviewPanel(
				FDS.newRenderer(
					EltaBex.getApp().getMediator(), 
					EltaBex.getApp().getFDSRenderProps(), 
					FDSRenderer.RENDER_ORIGIN.DEFAULT
				), recFilter
			);
			d_previewPnl.setRenderDeps(true);
			
			// Add to panel
			panel.setLayout(new GridBagLayout());
			// Pins the minimum to the preferred size so the zero-weight top panel keeps its size
			// while the preview takes the extra space.
			topPanel.setMinimumSize(new Dimension(topPanel.getPreferredSize()));
			GridBagUtil.add(panel, topPanel, 0, 0, 1, 1, 0, 0, 6, 0, 0, 0d, 0d);
			GridBagUtil.add(panel, d_previewPnl, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1d, 1d);
			
			// Listen for changes
			panel.addObserver((evt, args) -> preview());
			
			// Initial preview
			preview();
		}

		// Else just stretch the properties panel
		else {
			d_previewPnl = null;
			panel.setLayout(new GridBagLayout());
			topPanel.setMinimumSize(new Dimension(topPanel.getPreferredSize()));
			GridBagUtil.add(panel, topPanel, 0, 0, 1, 1, 0, 0, 6, 0, 0, 0d, 0d);
			GridBagUtil.addGlue(panel);
		}
		// Done
		setResizable(true);
		
	}
	
	/**
	 * Helper to update the 'advanced' tab of the device dialog.  If the custom type
	 * list is different from what is currently shown, the title of the tab will
	 * appear as italic text to alert the user that they must go to the tab.
	 */
	private void updateCustomTypes(JTabbedPane tabs) {
		Collection<String> types = d_pnl.getDevcEditor().getCustomTypes();
		boolean modified = d_customPnl.setTypes(types);
		// The "<html>" prefix makes Swing render the title as HTML, giving an italic label. It is
		// only set here, never cleared.
		if (modified) tabs.setTitleAt(d_advancedIx, "<html><i>" + ADVANCED);
	}

	/**
	 * Load device information into the various dialogs.
	 * 
	 * @param devc the device to load
	 */
	public void load(T devc) {
		d_pnl.load(devc);
		if (d_customPnl != null) d_customPnl.load(Arrays.asList(new IDevice[]{devc}));
		d_loaded = devc;
		preview();
	}

	/**
	 * Save the various dialogs back into the device.
	 *
	 * @param devc the device to save
	 * @return the device with field values from dialog
	 */
	public T save(T devc) {
		T result = d_pnl.save(devc);
		// Saves into the instance returned by the device panel, not necessarily the devc passed
		// in.
		if (d_customPnl != null) d_customPnl.save(Arrays.asList(new IDevice[]{result}));
		return result;
	}

	/**
	 * @return the bundled update task from the device panel
	 */
	public Task getBundledUpdates(PyroMod domain, IDevice devc) {
		return d_pnl.getBundledUpdates(domain, devc);
	}
	
	/**
	 * Renders the current state of the dialog in the preview panel.
	 */
	private void preview() {
		if (d_previewPnl == null) return;
		// No preview while any field fails validation.
		if (!getDialogPane().validateData(false, false)) return;
		SwingUtilities.invokeLater(() -> {
			try {
				T devc = null;
				// The preview saves into a clone of the loaded device rather than the loaded
				// instance itself; with nothing loaded, save receives null.
				if (d_loaded != null) devc = (T) d_loaded.clone();
				devc = this.save(devc);
				d_previewPnl.setRecord(devc, true);
			} catch (Throwable t) {
				System.err.println("[02338fc] FDS Preview Failed: " + t.getMessage());
				t.printStackTrace();
			}
		});
	}

}
