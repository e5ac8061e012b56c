/*
 * Shows a Swing dialog for checking and changing how the product is licensed. It displays the
 * license manager's status, description and host IDs, and lets the user pick a local license
 * folder or a floating license server, install a license file, or fetch a license online with an
 * activation key. Each of these paths ends in restartLm, which blocks input, restarts the
 * LicenseManager on a background thread through restartLM, then refreshes the status text on the
 * event thread. Folder and server settings live in two inner panels that load from and save to the
 * shared TeciProps. When the dialog closes, doModal saves them and the chosen location, restarts
 * the manager if anything changed, and asks the application to quit if it is still unlicensed.
 */
package melvotra.license3;

import static melvotra.Intl.intl;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.reprisesoftware.rlm.RlmLicense;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

import melvotra.gui.Application;
import melvotra.gui.LinkStatus;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiProgressMonitor;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiSeparator;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUtil;
import melvotra.io.CopyFile;
import melvotra.util.FileFilters;
import melvotra.util.OnlineLicenseReq;
import melvotra.util.TaskProgress;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.Win32Native;

public  class  ActivationDlg	extends guiDialog
{
	private static final long serialVersionUID = -5473590092572781810L;

	/**
	 * Values stored under PROP_LOCATION; getLicenseLocationFromPrefs maps only LOCATION_SERVER to
	 * the server choice, so LOCATION_NONE and LOCATION_FILE both mean the folder.
	 */
	public static final String LOCATION_NONE = "not_set";
	public static final String LOCATION_FILE = "file";
	public static final String LOCATION_SERVER = "server";

	/**
	 * Source the license manager is started from; restartLM throws if given null.
	 */
	private static enum Location
	{
		FOLDER,
		NETWORK
	}
	
	/**
	 * Last selected location, written by doModal and read back whenever the manager's description
	 * does not reveal the location.
	 */
	public static final TypedProp<String> PROP_LOCATION
		= new TypedProp<>("melvotra.license3.LicenseManager.location", LOCATION_NONE);
	/**
	 * Status line set by updateStatusText and by restartLm while checking; its text is also copied
	 * into the support details.
	 */
	private guiLabel d_status = null;
	private MultiLineLabel d_details = null;
	/**
	 * Manager shown and restarted by this dialog; the constructor reads host IDs, authorization
	 * and description from it right away.
	 */
	private LicenseManager d_lm = null;
	private final guiRadioButton d_dirRadio;
	private final guiRadioButton d_srvRadio;
	private final DirChooserPanel d_dirPanel;
	private final SrvChooserPanel d_srvPanel;

	private MultiLineLabel d_hostid = null;

	private final String d_productName;
	private final String d_productNameFull;

	private final TeciProps d_prefs;

	/**
	 * Caller-owned preference keys for the folder path and the server string; the panels read and
	 * write them and getSupportDetails reports them.
	 */
	private final TypedProp<String> d_dirProp;
	private final TypedProp<String> d_srvProp;

	@Override
	public boolean validateData(boolean show_warn, boolean allow_modify)
	{
		return super.validateData(show_warn, allow_modify);
	}
	
	/**
	 * Runs the dialog by itself: installs the FlatLaf themes, starts a manager from a folder under
	 * the programdata environment directory, and shows the dialog modally with a banner.
	 */
	public static void main(String[] args) throws Exception
	{
		FlatLightLaf.installLafInfo();
		FlatDarkLaf.installLafInfo();
		UIManager.setLookAndFeel(FlatLightLaf.class.getName());
		String programData = System.getenv("programdata");
		TeciProps prefs = new TeciProps();
		TypedProp<String> dirPref = new TypedProp<String>("dir.stub", programData + "\\PyroSim\\license");
		TypedProp<String> serverPref = new TypedProp<String>("net.stub", "52100@licsrv.example");
		LicenseManager licMan = new LicenseManager("EltaBex", "<>", "2024.02", Collections.emptyList());
		licMan.startLM(prefs.get(dirPref));
		
		Color psmBlue = new Color(0.61F, 0.76F, 0.93F);
		
		ActivationDlg dlg = new ActivationDlg(null, 
				licMan, 
				"Licensing and Activation", 
				"EltaBex", 
				"EltaBex 2024.1.0125", 
				new TopBanner("EltaBex 2024.02.0222", "", psmBlue, null), 
				prefs, 
				dirPref, 
				serverPref);
		dlg.doModal();
	}
	
	public ActivationDlg(JFrame owner, LicenseManager lm,
			String dlgName, String productName, String productNameAndVersion,
			TopBanner banner,
			TeciProps prefs,
			TypedProp<String> dirPref,
			TypedProp<String> srvPref
	)
	{
		super(owner, dlgName, 16);
		d_lm = lm;
		d_productName = productName;
		d_productNameFull = productNameAndVersion;
		d_prefs = prefs;
		d_dirProp = dirPref;
		d_srvProp = srvPref;
		// A throwaway label supplies the default font style and size so the chosen font matches
		// them.
		Font tmpDefaultFont = (new guiLabel()).getFont();
		// Picks the first suitable family from the list, using the sample string to test character
		// support; the result is used for the status, details and host lines so their text lines
		// up.
		Font monospace = guiUtil.getFontFromStack(
				intl("This test string is used to determine if a font supports required characters."),
				tmpDefaultFont.getStyle(), 
				tmpDefaultFont.getSize(), 
				"Cascadia Code",
				"Consolas",
				"Monospaced");
		
		ImageIcon ico1 = guiUtil.loadTeciIcon("Copy16.gif");
		JButton hostidBtn = new JButton(intl("Copy"), ico1);
		hostidBtn.setToolTipText(intl("Copy details to system clipboard"));
		// Copies the full support report from getSupportDetails, not just the host IDs, to the
		// system clipboard.
		hostidBtn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				StringSelection data = new StringSelection(getSupportDetails());
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, null);
			}

		});
			
		// The copy button sits beside the dialog's own button 16, which is also made the default
		// button for Enter.
		super.setButtons(hostidBtn, super.getButton(16));
		super.getRootPane().setDefaultButton(super.getButton(16));
		
		// Host IDs are read once here; nothing later in this class sets this label's text again,
		// so a restart does not refresh them.
		d_hostid = new MultiLineLabel(d_lm.getHostIDs(), MultiLineLabel.Type.SELECTABLE);		
		d_hostid.setFont(monospace);
		d_hostid.setLineWrap(false);

		super.getDialogPane().setBorder(BorderFactory.createEmptyBorder());
		// No outer insets, so the banner and separator reach the edges; the inner panels add their
		// own padding.
		super.getDialogPane().setLayout(new MigLayout("insets 0, gap 0, fillx"));

		if (banner != null)
		{
			super.getDialogPane().add(banner, "growx, span, wrap");
		}
		
		guiPanel infoPanel = new guiPanel(new MigLayout("flowy, insets 12 12 6 12, gap 6, fillx"));
		super.getDialogPane().add(infoPanel, "growx, span, wrap");
		
		d_status = new guiLabel(intl("Not Licensed"));
		d_status.setFont(monospace);

		d_details = new MultiLineLabel("",
				MultiLineLabel.Type.SELECTABLE);
		d_details.setLineWrap(false);
		d_details.setFont(monospace);

		guiLabel hostHeading = new guiLabel(intl("Computer Information"));
		hostHeading.setFont(monospace);
	
		// With flowy, status and details stack in the first column, and 'wrap' starts a second
		// column that holds the host heading and IDs.
		infoPanel.add(d_status, "gap left 12, aligny top");
		infoPanel.add(d_details, "gap left 12, aligny top, wrap");
		infoPanel.add(hostHeading, "gap left 12, top");
		infoPanel.add(d_hostid, "gap left 12, top");

		d_dirRadio = new guiRadioButton(intl("Local License Folder"));
		d_srvRadio = new guiRadioButton(intl("Floating License Server"));

		d_dirPanel = new DirChooserPanel(this, dirPref, intl("Location:"));
		d_dirPanel.linkStatus(d_dirRadio);

		d_srvPanel = new SrvChooserPanel(this, srvPref, intl("Server:"));
		d_srvPanel.linkStatus(d_srvRadio);

		// Groups the two radios so only one can be selected.
		guiUtil.group(new AbstractButton[] { d_dirRadio, d_srvRadio });
			
		// Clicking either radio restarts the manager at once from that panel's current setting,
		// with no status callback.
		d_dirRadio.addActionListener(evt -> restartLm(Location.FOLDER, null));
		d_srvRadio.addActionListener(evt -> restartLm(Location.NETWORK, null));

		// Each link handler receives a HyperlinkEvent; toActionEvent converts it so the panel
		// handlers can find the window from its source.
		JEditorPane useOnlineActivationKey = guiUtil.getHtmlLabel(
				String.format("<a href=\"%s\">%s</a>", "#promptForKey",
					intl("Enter an online activation key")),
				evt -> d_dirPanel.handleOnlineActivation(toActionEvent(evt)));

		JEditorPane addExistingLicenseFile = guiUtil.getHtmlLabel(
				String.format("<a href=\"%s\">%s</a>", "#promptForFile",
					intl("Use an existing license file")),
				evt -> d_dirPanel.handleExistingLicenseFile(toActionEvent(evt)));

		JEditorPane configureNetworkLicense = guiUtil.getHtmlLabel(
				String.format("<a href=\"%s\">%s</a>", "#editServerConfig",
					intl("Edit floating license settings")),
				evt -> d_srvPanel.getServer(toActionEvent(evt)));

		super.getDialogPane().add(new guiSeparator(), "growx, span, wrap");

		guiPanel panel = new guiPanel(new MigLayout("insets 12, gap 6, fillx"));
		super.getDialogPane().add(panel, "growx, span, wrap");
		
		panel.add(useOnlineActivationKey, "gap left 12, span, wrap");
		panel.add(Box.createGlue(), "wrap");
		panel.add(addExistingLicenseFile, "gap left 12, span, wrap");
		panel.add(Box.createGlue(), "wrap");
		panel.add(configureNetworkLicense, "gap left 12, span, wrap");
		panel.add(Box.createGlue(), "wrap");
		panel.add(d_dirRadio, "gap left 12, span 2, wrap");
		panel.add(d_dirPanel.getLocationComp(), "gap left 32, span, wrap");
		panel.add(d_srvRadio, "gap left 12, span 2, wrap");
		panel.add(d_srvPanel.getLocationComp(), "gap left 32, span, wrap");
		// The panels must be filled from preferences before the location is inferred and the
		// status shown, because the status and the support details read their values.
		pack();
		loadPrefs();
		Location loc = inferCurrentLicenseLocation();
		updateRadioButtonState(loc);
		updateStatusText();
	}

	/**
	 * Copies the named keys into an insertion-ordered map; missing or null values become the text
	 * 'null' through Objects.toString.
	 */
	private Map<String, String> getProps(Map<?,?> from, String... props)
	{
		Map<String, String> exfil = new LinkedHashMap<>();
		for (String prop : props)
		{
			exfil.put(prop, Objects.toString(from.get(prop)));
		}
		return exfil;
	}
	
	/**
	 * Builds the plain-text report for the copy button: three '#' header lines (full product name,
	 * dialog title, current time), then one key=value line per entry in insertion order. Any run
	 * of line breaks inside a value becomes '; ', so a description 'Licensed\nKey: X' is written
	 * as 'Licensed; Key: X'.
	 */
	private String getSupportDetails()
	{
		Map<String, String> details = new LinkedHashMap<>();
		
		details.putAll(getProps(System.getProperties(),
					"user.name",
					"os.name", "java.vendor", "java.version"));
		details.put("ui.status", d_status.getText());
		details.put("ui.description", d_details.getText());
		details.put("ui.hostinfo", d_hostid.getText());

		details.put("ui.licensefolder.active", Boolean.toString(d_dirRadio.isSelected()));
		details.put("ui.licensefolder", d_dirPanel.getLicenseDir());
		details.put("ui.server.active", Boolean.toString(d_srvRadio.isSelected()));
		details.put("ui.server", d_srvPanel.getLocationRlmString());

		// Preference entries carry a '[pref]' prefix to keep them apart from the UI and manager
		// entries.
		details.put("[pref]" + Objects.toString(PROP_LOCATION.key),
				d_prefs.get(PROP_LOCATION));

		details.put("[pref]" + Objects.toString(d_dirProp.key),
				d_prefs.get(d_dirProp));

		details.put("[pref]" + Objects.toString(d_srvProp.key),
				d_prefs.get(d_srvProp));
		details.put("lm.lastError", d_lm.getLastError());
		details.put("lm.isRoaming", Boolean.toString(d_lm.isRoaming()));
		details.put("lm.licLocation", d_lm.getLicenseLocation());
		// Joins every eth0 value as '[a, b]'; an empty list gives '[]'.
		String allEth0 = d_lm.getAllEth0().stream()
				.map(String::valueOf)
				.collect(Collectors.joining(", ", "[", "]"));
		details.put("lm.eth0", allEth0);
		RlmLicense prodLic = d_lm.getProductLicense();
		details.put("lm.productlicense.exists", Boolean.toString(prodLic != null));
		// License fields are added only when a product license exists; otherwise the report
		// carries just the exists=false flag.
		if (prodLic != null)
		{
			details.put("lm.productlicense.issued", prodLic.getIssued());
			details.put("lm.productlicense.contract", prodLic.getContract());
			details.put("lm.productlicense.server", prodLic.getServer());
			details.put("lm.productlicense.hostid", prodLic.getHostID());
			details.put("lm.productlicense.product", prodLic.getProduct());
			details.put("lm.productlicense.version", prodLic.getVersion());
			details.put("lm.productlicense.expdate", prodLic.getExpiration());
			details.put("lm.productlicense.count", Integer.toString(prodLic.getCount()));
		}

		StringBuilder sb = new StringBuilder();
		sb.append(String.format("# %s%n", d_productNameFull));
		sb.append(String.format("# %s%n", getTitle()));
		sb.append(String.format("# %s%n", (new Date()).toString()));

		for (Map.Entry<String, String> item : details.entrySet())
		{
			String line = String.format("%s=%s%n", item.getKey(), item.getValue().replaceAll("\\R+", "; "));
			sb.append(line);
		}
		
		return sb.toString();
	}

	/**
	 * Fills both panels from the preferences; the constructor calls this before inferring the
	 * location so the panels hold the saved values.
	 */
	private void loadPrefs()
	{
		d_dirPanel.load(d_prefs);
		d_srvPanel.load(d_prefs);
	}
	
	
	private void updateRadioButtonState(Location licenseLocation)
	{
		d_dirRadio.setSelected(Location.FOLDER == licenseLocation);
		d_srvRadio.setSelected(Location.NETWORK == licenseLocation);
	}

	/**
	 * Prefers the running manager's view. When it is authorized, a description containing
	 * 'floating' (in any case) means the server and 'node-locked' means the folder, checked in
	 * that order. An unauthorized manager, or a description with neither word, falls back to the
	 * saved preference.
	 */
	private Location inferCurrentLicenseLocation()
	{
		if(d_lm.isAuthorized())
		{
			String licenseDesc = d_lm.getDescription();
			if(licenseDesc.toLowerCase().contains("floating"))
			{
				return Location.NETWORK;
			}
			else if(licenseDesc.toLowerCase().contains("node-locked"))
			{
				return Location.FOLDER;
			}
			else
			{
				System.err.println("Unable to infer license location from description: "+licenseDesc);
			}
		}
		
		return getLicenseLocationFromPrefs();
	}

	/**
	 * The status has three states, checked in this order: authorized, then queued, then not
	 * licensed.
	 */
	private void updateStatusText()
	{
		if (d_lm.isAuthorized())
		{
			d_status.setText(intl("Status: Licensed"));
		}
		else if (d_lm.inQueue())
		{
			d_status.setText(intl("Status: Licensed (Waiting in Queue)"));
		}
		else
		{
			d_status.setText(intl("Status: Not Licensed"));
		}

		String desc = d_lm.getDescription();
		// The server-upgrade note is appended on a new line only when the description holds both
		// codes.
		if (desc.contains("-59") && desc.contains("-142"))
		{
			desc += "\n";
			desc += intl("Floating license server too old.\n"
					+ "Thunderhead License Manager update required.");
		}

		// The key shown is the product license's contract field; a null or empty contract adds
		// nothing.
		if (d_lm.getProductLicense() != null)
		{
			String activationKey = d_lm.getProductLicense().getContract();
			if (activationKey != null && !activationKey.isEmpty())
			{
				String descKey = String.format(intl("Key: %s"), activationKey);
				desc = String.format("%s%n%s", desc, descKey);
			}
		}

		Color defaultColor = UIManager.getColor("Label.foreground");
		Color errorColor = new Color(0.9F, 0.1F, 0.1F);
		d_details.setText(desc);
		// The details turn red whenever the manager is unauthorized, including the queued state.
		if (!d_lm.isAuthorized())
		{
			d_details.setForeground(errorColor);
		}
		else
		{
			d_details.setForeground(defaultColor);
		}

		// Repacks because the texts may have changed length.
		pack();
	}

	// Swallows mouse input on the glass pane while the license manager restarts.
	private static final MouseListener MOUSE_TRAP = new MouseAdapter()
	{
	};

	/**
	 * Asynchronous restart used by the radios, the server dialog and license installs. It marks
	 * the dialog modified so doModal restarts again from the saved prefs, shows a checking
	 * message, selects the matching radio, and blocks input with the wait cursor and glass pane.
	 * restartLM runs on a new thread; the UI is then restored and refreshed on the event thread,
	 * and onUpdateStatus runs last, which the online activation flow uses to report its result.
	 */
	private void restartLm(Location loc, Runnable onUpdateStatus)
	{
		setModified(true);
		d_status.setText(intl("Status: Checking for License..."));
		d_details.setText("");
		updateRadioButtonState(loc);

		JRootPane root = getRootPane();
		root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		final java.awt.Component glass = root.getGlassPane();
		glass.addMouseListener(MOUSE_TRAP);
		glass.setVisible(true);

		Thread t = new Thread()
		{
			public void run()
			{
				restartLM(loc);

				// Swing components must be changed on the event thread, so the cleanup and status
				// refresh are posted there after the restart finishes.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						JRootPane root = getRootPane();
						root.setCursor(Cursor.getDefaultCursor());
						java.awt.Component glass = root.getGlassPane();
						glass.removeMouseListener(MOUSE_TRAP);
						glass.setVisible(false);
						updateStatusText();

						if(onUpdateStatus != null)
						{
							onUpdateStatus.run();
						}
					}
				});
			}
		};
		t.start();
	}
	
	/**
	 * Only the exact string LOCATION_SERVER selects the server; the default LOCATION_NONE,
	 * LOCATION_FILE and any other value select the folder.
	 */
	private Location getLicenseLocationFromPrefs()
	{
		Object locProp = d_prefs.get(ActivationDlg.PROP_LOCATION);
		if(ActivationDlg.LOCATION_SERVER.equals(locProp))
			return Location.NETWORK;
		else
			return Location.FOLDER;
	}
	
	/**
	 * Synchronous restart: closes the current manager, then starts it with either the
	 * 'port@server' string from the server panel or the folder path from the folder panel.
	 * restartLm calls it on a worker thread, and doModal calls it on the calling thread.
	 */
	private void restartLM(Location licLoc)
	{
		d_lm.closeLM();
		if (Location.NETWORK == licLoc)
		{
			String portServer = d_srvPanel.getLocationRlmString();
			d_lm.startLM(portServer);
		}
		else if (Location.FOLDER == licLoc)
		{
			String folder = d_dirPanel.getLicenseDir();
			d_lm.startLM(folder);
		}
		else
		{
			throw new RuntimeException("Invalid location: " + licLoc);
		}
	}

	/**
	 * Clears the modified flag before showing the dialog; any restart while it is shown sets the
	 * flag again.
	 */
	public int doModal()
	{
		setModified(false);
		int result = super.doModal();

		// After the dialog closes, both panels and the selected location are written to
		// preferences; if neither radio is selected, the stored location is left unchanged.
		d_dirPanel.save(d_prefs);
		d_srvPanel.save(d_prefs);
		
		if (d_srvRadio.isSelected())
		{
			d_prefs.set(ActivationDlg.PROP_LOCATION, ActivationDlg.LOCATION_SERVER);
			assert(getLicenseLocationFromPrefs() == Location.NETWORK);
		}
		else if (d_dirRadio.isSelected())
		{
			d_prefs.set(ActivationDlg.PROP_LOCATION, ActivationDlg.LOCATION_FILE);
			assert(getLicenseLocationFromPrefs() == Location.FOLDER);
		}
		// Restarts once more from the location just saved, so the manager matches what was stored;
		// this is skipped when no restart happened while the dialog was shown.
		if(isModified())
		{
			restartLM(getLicenseLocationFromPrefs());
		}

		// If the manager is unlicensed at close, the user is told the product will close and a
		// quit is posted to the event queue; without a running Application nothing quits.
		if (!d_lm.isAuthorized())
		{
			JOptionPane.showMessageDialog(getParent(), 
					String.format(intl("%s is not Licensed and will close."),d_productName),
					String.format(intl("%s (Unlicensed)"), d_productName), 
					JOptionPane.ERROR_MESSAGE);

			EventQueue.invokeLater(() -> {
				if(Application.getApp() != null)
				{ 
					Application.getApp().quit(false); 
				}
			});
		}


		return result;
	}

	/**
	 * Writes the license text to a temp file named from the lower-cased product name, a
	 * yyMMddHHmmss stamp and '.lic' (for 'EltaBex', 'eltabex' plus twelve digits plus '.lic'),
	 * then installs it like a chosen file. The per-second stamp gives each install a new name,
	 * which matters because installLicenseFile skips names already present in the folder. The temp
	 * file is deleted at JVM exit, but the copy in the license folder stays; write failures are
	 * only printed.
	 */
	private void installLicenseFromString(String licenseText, Runnable onUpdateStatus)
	{
		try 
		{
			Calendar now = Calendar.getInstance();
			DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
			String stamp = df.format(now.getTime());
			String tmpdir = System.getProperty("java.io.tmpdir");
			File temp = new File(tmpdir,
					d_productName.toLowerCase()+stamp+".lic");
			temp.deleteOnExit();
			
			PrintWriter out = new PrintWriter(temp);
			out.println(licenseText);
			out.close();
			installLicenseFile(temp, onUpdateStatus);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the file into the license folder under its own name, creating the folder if needed,
	 * then restarts from the folder. If a file with that name is already there, nothing is copied,
	 * no restart happens and onUpdateStatus never runs. Copy errors show a message and leave the
	 * manager as it was.
	 */
	private void installLicenseFile(File chosenFile, Runnable onUpdateStatus)
	{
		File dir = new File(d_dirPanel.getLicenseDir());
		File dest = new File(d_dirPanel.getLicenseDir(), chosenFile.getName());
		if(!dest.exists())
		{
			try
			{
				if(!dir.exists())
				{
					dir.mkdirs();
				}
				CopyFile.copy(chosenFile, dest);
				restartLm(Location.FOLDER, onUpdateStatus);
			}
			catch(IOException e)
			{
				JOptionPane.showMessageDialog(this, 
			    		intl("Could not copy license file to Local License folder."), 
			    		intl("License Copy Error"), 
			                JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lets the user pick a file through guiJFXFileChooser, limited by
	 * FileFilters.EXT_FILTER_LICENSE; a null result means the choice was cancelled and nothing
	 * happens.
	 */
	private void installLicenseFile(Runnable onUpdateStatus)
	{
	    guiJFXFileChooser   chooser = new guiJFXFileChooser(
	    		null,                      
	    		null,
	    		null,
	    		false,
	    		false,
	    		true,
	    		FileFilters.EXT_FILTER_LICENSE
	    		);
	    File f = chooser.showOpenDialog();
	    if(f == null) return;
	    installLicenseFile(f, onUpdateStatus);
	}
	
	/**
	 * Callback that restartLm runs after an online activation. If called off the event thread, it
	 * re-runs itself there with invokeAndWait and returns. On success it reports the days
	 * remaining, shown as 'Unlimited' when the manager returns 0, and selects the folder radio;
	 * otherwise it reports failure.
	 */
	private class AuthMessage implements Runnable
	{
		@Override
		public void run()
		{
			if(!EventQueue.isDispatchThread())
			{
				try
				{
					EventQueue.invokeAndWait(this);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				return;
			}
			String msg = intl("Authorization Failed");
			if(d_lm.isAuthorized())
			{
				int dRem = d_lm.getDaysRemaining();
				String strRem = (dRem == 0) 
						? intl("Unlimited") : Integer.toString(dRem);	
				msg = intl("Authorization Successful") + "\n" 
						+ String.format(intl("Days Remaining: %s"),strRem);
				d_dirRadio.setSelected(true);
			}
			JOptionPane.showMessageDialog(ActivationDlg.this, msg, 
					intl("Online Authorization"), JOptionPane.INFORMATION_MESSAGE);

		}
	}

	/**
	 * Holds the local license folder path and the link that shows it. Clicking the link opens the
	 * folder through the desktop shell, and an error dialog appears if that fails, for example
	 * when the path does not exist.
	 */
	private class DirChooserPanel
	{
		private final TypedProp<String> d_preferenceKey;
		private String d_location;
		private final JEditorPane d_locationComp;

		/**
		 * The path starts empty and the link reads 'notset' until load calls setLicenseDir.
		 */
		public DirChooserPanel(final guiDialog parent, 
				             TypedProp<String> prefKey, 
				             String desc)
		{
	        d_preferenceKey = prefKey;
	        d_location = "";
	        d_locationComp = guiUtil.getHtmlLabel("notset", evt -> {
				try 
				{
					Desktop.getDesktop().open(new File(getLicenseDir()));
				}
				catch(Exception e1)
				{
					guiUtil.showError(ActivationDlg.this, 
							intl("Error"),
							intl("Error opening license folder"), e1);
					e1.printStackTrace();
				}
			});
		}
		
		/**
		 * Keeps the stored path and the link text in step, so every folder change goes through
		 * here.
		 */
		private void setLicenseDir(String loc)
		{
			d_location = loc;
			d_locationComp.setText(String.format("<a href=\"%s\">%s</a>",
					"#browseLocalLicense", loc));
		}

		/**
		 * Installs a chosen file with no status callback, so the outcome shows only in the
		 * refreshed status text.
		 */
		public void handleExistingLicenseFile(ActionEvent evt)
		{
			ActivationDlg.this.installLicenseFile(null);
		}

		/**
		 * Asks for a key in a small dialog. On result 1 it starts onlineActivation on a new thread
		 * and then opens the progress monitor, which shares the TaskProgress the worker cancels
		 * when it finishes.
		 */
		public void handleOnlineActivation(ActionEvent evt)
		{
			Window root = SwingUtilities.getWindowAncestor((Component) evt.getSource());
			final guiDialog onlineActivationDlg = new guiDialog(root, intl("Online Activation"), 9);
			onlineActivationDlg.setResizable(true);
			final guiTextField keyTF = new guiTextField();
			keyTF.setColumns(30);
			guiPanel pnl = new guiPanel(new MigLayout("insets 0, gap 6"));

			pnl.add(new guiLabel(intl("Key:")), "grow");
			pnl.add(keyTF, "grow");
			onlineActivationDlg.setDialogComponent(pnl);

			if (onlineActivationDlg.doModal() == 1)
			{
				TaskProgress progress = new TaskProgress();
				guiProgressMonitor monitor = new guiProgressMonitor(root, 
						intl("Loading license..."), true, progress, 0);
				
                Runnable activation = () -> onlineActivation(keyTF, progress);
                new Thread(activation).start();
				monitor.begin();
			}
		}

		/**
		 * Runs off the event thread: normalizes the key, applies the system proxy settings when
		 * the native lookup is available, and requests a license for the key with host ID 1 and
		 * eth0, giving twelve zeros as the eth0 fallback. Connection failures become error -10,
		 * which selects the proxy advice below; other exceptions become error -1, with the
		 * exception text stored as the license field.
		 */
		private void onlineActivation(guiTextField keyField, TaskProgress progress)
		{
			Cursor oldCursor = ActivationDlg.this.getCursor();
			try
			{
				ActivationDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// Normalize the key to bare upper-case hex digits.
				String key = keyField.getText();
				keyField.setModified(false);
				key = key.trim();
				key = key.toUpperCase();
				// For example ' ab-12 cd ' becomes 'AB12CD': it is trimmed, upper-cased, then
				// every character that is not a hex digit is dropped.
				key = key.replaceAll("[^0-9A-F]", "");
                OnlineLicenseReq.Response resp = null;
				try
				{
					try
					{
						// Copies the operating system's proxy settings into the JVM defaults
						// before the request is made.
						Win32Native.ProxyConfig proxyCfg = Win32Native.getProxyConfig();
						Win32Native.setJVMDefaultProxyProps(proxyCfg);
					}
					catch(UnsatisfiedLinkError e)
					{
						e.printStackTrace();
						// Native proxy lookup unavailable; continue without it.
					}
					resp = OnlineLicenseReq.getAuth(key,
							d_lm.getHostID(1), d_lm.getEth0("000000000000"));
				}
				catch(ConnectException e)
				{
					e.printStackTrace();
					resp = new OnlineLicenseReq.Response();
					resp.err = -10;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					resp = new OnlineLicenseReq.Response();
					resp.license = e.getClass().getName()
							+ ": " + e.getLocalizedMessage();
					resp.err = -1;
				}
		
				// If progress is no longer running, the response is dropped: no license is
				// installed and no message is shown.
				if (!progress.isRunning())
					return;
        
				if (!resp.isError())
				{
					// Installs through a temp file and restarts the manager; AuthMessage then
					// reports the outcome once the status is refreshed.
					installLicenseFromString(resp.getLicenseString(), new AuthMessage());
					progress.cancel();
				}
				else
				{
					// The failure message quotes the raw text still in the field, not the
					// normalized key.
					String msg = resp.getErrorString() + "\n"
							+ intl("Submitted registration key: ") + keyField.getText() + "\n" 
							+ intl("For additional information, please contact Thunderhead Engineering.\n");
					if (resp.err == -10)
					{
						msg = resp.getErrorString() + "\n"
								+ intl("Your computer may be behind a proxy server. \n To activate your license, "
										+ "please contact Thunderhead Engineering. \n"
										+ "Automated activation is available at: http://www.melvotra.com/license/");
					}               
					progress.cancel();
					JOptionPane.showMessageDialog(ActivationDlg.this, msg, 
							intl("Online Authorization Failed"), JOptionPane.INFORMATION_MESSAGE);;
				}
			}
			finally
			{
				// Restores the cursor saved at entry, including on the early return.
				ActivationDlg.this.setCursor(oldCursor);
			}
        }

        public Component getLocationComp() 
        {
			return d_locationComp;
		}

		/**
		 * A missing preference becomes an empty path.
		 */
		public void load(TeciProps prefs)
        {
	        String loc = prefs.getString(d_preferenceKey);
	        if(loc == null) 
	        { 
	        	loc = ""; 
	        }
	        setLicenseDir(loc);
        }

        public void save(TeciProps prefs)
        {
	        String loc = getLicenseDir();
	        prefs.set(d_preferenceKey, loc);
        }
        
        public String getLicenseDir() 
        {
			return d_location;
		}

		public void linkStatus(guiRadioButton btn)
		{
			LinkStatus.link(btn, d_locationComp);
		}
	}
	
	/**
	 * Holds the floating server host and port, shown as a 'port@server' link that reopens the
	 * server dialog when clicked. The server is 'unset' and the port is 52100 until load parses
	 * the saved string.
	 */
	private class SrvChooserPanel
	{
		private final TypedProp<String> d_preferenceKey;
		private String d_server;
		private int d_port;
		private final JEditorPane d_locationComp;
		
		private static final String SERVER_DEFAULT = "localhost";
		private static final int PORT_DEFAULT = 52100;
		
		public SrvChooserPanel(final guiDialog parent, 
		             TypedProp<String> prefKey, 
		             String desc)
        {
	        d_preferenceKey = prefKey;
	        d_server = "unset";
	        d_port = PORT_DEFAULT;
	        d_locationComp = guiUtil.getHtmlLabel("notset", evt -> 
            	getServer(toActionEvent(evt)));
        }

        public Component getLocationComp()
        {
	        return d_locationComp;
        }

        /**
         * Splits on the first '@' only: '5053@host' gives port 5053 and server host; 'host' alone
         * keeps port 52100; a bad port such as 'x@host' is printed and also falls back to 52100.
         * An empty string yields a blank server, which the two-argument setLocation replaces with
         * localhost.
         */
        private void setLocation(String rlmString)
        {
        	String parts[] = rlmString.split("@", 2);
        	String server = SERVER_DEFAULT;
        	int port = PORT_DEFAULT;

        	if(parts.length == 1) 
        	{
        		server = parts[0];
        	}
        	else if(parts.length == 2) 
        	{
        		try
        		{
        			port = Integer.parseInt(parts[0]);
        		}
        		catch(NumberFormatException e)
        		{
        			e.printStackTrace();
        		}
        		server = parts[1];
        	}
	        setLocation(server, port);
        }

        /**
         * A null or blank server becomes localhost; the port is stored as given, and the link text
         * is rebuilt from getLocationRlmString.
         */
        private void setLocation(String server, int port)
        {
        	d_server = (server==null || server.isBlank()) 
        			? SERVER_DEFAULT : server;
        	d_port = port;
	        d_locationComp.setText(String.format("<a href=\"%s\">%s</a>",
					"#editNetworkSettings", getLocationRlmString()));
        }

        /**
         * Port first, then server, for example 52100@localhost; restartLM passes this form to
         * startLM and save stores it.
         */
        public String getLocationRlmString()
        {
	        return String.format("%s@%s", d_port, d_server);
        }

        public void load(TeciProps prefs)
        {
	        String loc = prefs.getString(d_preferenceKey);
	        if(loc == null) 
	        { 
	        	loc = ""; 
	        }
	        setLocation(loc);
        }

        public void save(TeciProps prefs)
        {
	        String loc = getLocationRlmString();
	        prefs.set(d_preferenceKey, loc);
        }

		public void linkStatus(guiRadioButton btn)
		{
			LinkStatus.link(btn, d_locationComp);
		}

		/**
		 * Edits host and port in a modal dialog filled with the current values. On result 1 the
		 * values are stored and the manager is restarted on the server at once; preferences are
		 * written later, when doModal ends.
		 */
		public void getServer(ActionEvent evt)
		{

			Window root = SwingUtilities.getWindowAncestor((Component) evt.getSource());
			final guiDialog serverDlg = new guiDialog(root, intl("License Server"), 9);
			guiPanel panel = serverDlg.getDialogPane();
			guiLabel serverLabel = new guiLabel(intl("Server:"));
			guiTextField serverName = new guiTextField(d_server);
			serverName.setColumns(20);
			guiLabel portLabel = new guiLabel(intl("Port:"));
			guiIntField portNum = new guiIntField(d_port);
			portNum.setColumns(20);
			panel.setLayout(new MigLayout("insets 0, gap 6, fill"));
			panel.add(serverLabel, "");
			panel.add(serverName, "wrap");

			panel.add(portLabel, "");
			panel.add(portNum, "wrap");
			int result = serverDlg.doModal();
			if (result == 1)
			{
				setLocation(serverName.getValue(), portNum.getValue());
				restartLm(Location.NETWORK, null);
			}
		}
	}

	/**
	 * Wraps the hyperlink's source and its description (the href, such as '#promptForKey') in an
	 * ActionEvent, so handlers can find the owning window from the source.
	 */
	private static ActionEvent toActionEvent(HyperlinkEvent evt) 
	{
		return new ActionEvent(evt.getSource(), 
				ActionEvent.ACTION_PERFORMED, 
				evt.getDescription());
	}

}
