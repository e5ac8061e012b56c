/*
 * Modal dialog that gathers settings for a cloud FDS run: provider, API key, FDS version, vCPU
 * count and memory tier. The constructor builds the combos and layout, then preselects the latest
 * version and the stored API key. Validation rejects a blank key. Confirming through doModal saves
 * the key back to preferences. Callers then read the choices through the getters or bundle them
 * with getParams.
 */
package eltabex.gui;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.gui.actions.CloudFDSUtil;

import melvotra.gui.HTMLLabel;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class CloudFDSDlg extends guiDialog {
	static final long serialVersionUID = 1;

	/**
	 * value holds the lowercase id form such as "fds6.9.1", while toString returns name, so the
	 * combo shows "FDS 6.9.1".
	 */
	public static enum FDS_VERS {
		FDS_6_7_0 ("fds6.7.0","FDS 6.7.0"),
		FDS_6_7_1 ("fds6.7.1","FDS 6.7.1"),
		FDS_6_7_4 ("fds6.7.4","FDS 6.7.4"),
		FDS_6_7_5 ("fds6.7.5","FDS 6.7.5"),
		FDS_6_7_6 ("fds6.7.6","FDS 6.7.6"),
		FDS_6_7_7 ("fds6.7.7","FDS 6.7.7"),
		FDS_6_7_8 ("fds6.7.8","FDS 6.7.8"),
		FDS_6_7_9 ("fds6.7.9","FDS 6.7.9"),
		FDS_6_8_0 ("fds6.8.0","FDS 6.8.0"),
		FDS_6_9_0 ("fds6.9.0","FDS 6.9.0"),
		FDS_6_9_1 ("fds6.9.1","FDS 6.9.1")
		;

		public final String value;
		public final String name;

		FDS_VERS(String value, String name) { this.value = value; this.name = name; }

		@Override
		public String toString() { return name; }
	}
	/**
	 * initDefaults selects this constant; it currently names the last entry of FDS_VERS.
	 */
	static final Object LATEST = FDS_VERS.FDS_6_9_1;

	/**
	 * The constructor takes the label first and the id second, the reverse of FDS_VERS, so HIGHCPU
	 * shows "1 GB / vCPU" and carries "highcpu".
	 */
	public static enum MEM_OPTS {
		HIGHCPU ("1 GB / vCPU", "highcpu"),
		STANDARD ("4 GB / vCPU", "standard"),
		HIGHMEM ("8 GB / vCPU", "highmem")
		;

		public final String name, value;

		MEM_OPTS(String name, String value) {  this.name = name; this.value = value; }

		@Override
		public String toString() {  return name;  }
	}


	/**
	 * Immutable snapshot of the dialog's choices; uri is not passed in but is always taken from
	 * the CFD_FEA provider constant.
	 */
	public static class CFD_FEA_Params {

		public final String uri;

		public final String apiKey;
		public final FDS_VERS version;
		public final MEM_OPTS ramOpts;
		public final int numCores;

		public CFD_FEA_Params(String apiKey, FDS_VERS vers, MEM_OPTS ram, int  cores) {
			this.apiKey = apiKey;
			this.version = vers;
			this.ramOpts = ram;
			this.numCores = cores;

			this.uri = CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA.URI;
		}
	}


	/* allow only 1,2,4,8,16,32,64 and 96 vCPUs */
	private static final Collection<Integer> s_cpuOpts = Collections.unmodifiableList(
			Arrays.asList(1,2,4,8,16,32,64,96) );

	/**
	 * Only one provider is offered, so the provider choice is fixed.
	 */
	private final guiComboBox<CloudFDSUtil.CLOUD_PROVIDERS> d_cloudServCombo = new guiComboBox<CloudFDSUtil.CLOUD_PROVIDERS>(
			new CloudFDSUtil.CLOUD_PROVIDERS[] { CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA }
	);

	private final guiTextField d_apiKeyField = new guiTextField();

	private final guiComboBox<FDS_VERS> d_fdsVerCombo;
	private final guiComboBox<MEM_OPTS> d_ramCombo;
	private final guiComboBox<Integer> d_cpuCombo;


	public CloudFDSDlg( JFrame owner, File outFile ) {
		super(owner, Intl.intl("Cloud FDS Parameters"), guiDialog.OK | guiDialog.CANCEL);

		d_apiKeyField.setRangeCheck(true);
		d_apiKeyField.setToolTipText(Intl.intl("Enter the API Key from your CFD FEA Service Account Profile"));

		d_fdsVerCombo = new guiComboBox<FDS_VERS>( FDS_VERS.values() );

		d_ramCombo = new guiComboBox<MEM_OPTS>( new MEM_OPTS[] { MEM_OPTS.HIGHCPU, MEM_OPTS.STANDARD, MEM_OPTS.HIGHMEM } );

		// The choices appear in list order, 1 through 96.
		d_cpuCombo = new guiComboBox<Integer>( s_cpuOpts );


		guiPanel panel = getDialogPane();

		// The layout has no outer insets and three columns: labels, then two columns of size 50
		// that the key field and link span together.
		panel.setLayout( new MigLayout(
				"insets 0",
				"[][50][50]"
		) );


		final HTMLLabel serviceLink = new HTMLLabel(
				"<a href=https://cloudhpc.cloud/cloud-hpc-registration-melvotra/>Create a new CFD FEA Service Account</a>",
				200 );


		panel.add( new guiLabel( Intl.intl("Cloud Provider:") ) );
		panel.add( d_cloudServCombo, "growx, wrap" );

		panel.add( new guiLabel( Intl.intl("API Key:") ) );
		panel.add( d_apiKeyField, "wrap, growx, span 2" );

		// skip 1 leaves the label column empty, so the link sits under the key field.
		panel.add( serviceLink, "gapbottom 2, wrap, skip 1, spanx 2" );

		panel.add( new guiLabel( Intl.intl("FDS Version:") ) );
		panel.add( d_fdsVerCombo, "growx, wrap" );

		panel.add( new guiLabel( Intl.intl("Number of vCPUs:") ) );
		panel.add( d_cpuCombo, "growx, wrap" );

		panel.add( new guiLabel( Intl.intl("Memory Options:") ) );
		panel.add( d_ramCombo, "growx, wrap" );

		// This must run after the combos and field exist, because it sets their selection and
		// value.
		initDefaults();
	}


	private void initDefaults() {
		d_fdsVerCombo.setSelectedItem( LATEST );
		d_apiKeyField.setValue( PyroPrefs.getString( PyroPrefs.FDSFEA_ApiKey ) );
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// The base checks run first; the key is checked only if they pass.
		if (!super.validateData(showWarn, allowModify)) { return false; }

		// API Key is not blank
		if (d_apiKeyField.getText().trim().isEmpty()) {
			// A whitespace-only key counts as blank, since "   " trims to "".
			return invalidateFld(showWarn, allowModify, d_apiKeyField, Intl.intl("Please enter an API Key."));
		}

		return true;
	}


	@Override
	public int doModal() {
		final int result = super.doModal();

		// remember the API key when the dialog is confirmed
		if (result == guiDialog.OK) {
			// The key is saved only on OK; on cancel the stored preference keeps its old value.
			EltaBex.setPref(PyroPrefs.FDSFEA_ApiKey, d_apiKeyField.getValue(), false);
		}

		return result;
	}

	// *** The getters ***
	public CloudFDSUtil.CLOUD_PROVIDERS getProvider() { return d_cloudServCombo.getSelectedItem();  }

	public FDS_VERS getFDSVers() { return d_fdsVerCombo.getSelectedItem(); }
	public MEM_OPTS getRamOpts() { return d_ramCombo.getSelectedItem(); }
	/**
	 * The selected Integer is auto-unboxed, so a null selection would throw NullPointerException.
	 */
	public int getNumCores() { return d_cpuCombo.getSelectedItem(); }
	public String getAPIKey() { return d_apiKeyField.getValue(); }

	public CFD_FEA_Params getParams() {
		// Each call builds a new snapshot from the current selections.
		return new CFD_FEA_Params( getAPIKey(), getFDSVers(), getRamOpts(), getNumCores() );
	}
}  // end class
