/*
 * Opens the update-check dialog, which receives a pending version lookup and the current
 * startup-check preference. On OK, the startup-check choice is saved back to the preferences. Any
 * exception while building or showing the dialog is printed, and a connection error message is
 * shown.
 */
package evdator.actions;

import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import melvotra.gui.guiDialog;
import melvotra.util.VersionUtil;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.gui.CheckForUpdatesDlg;

public class CheckForUpdatesAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook( new CheckForUpdatesAction(), Intl.intl( "&Check for Updates..." ) );

	@Override
	public void run( EvdatorApp app, EvdatorData md )
	{
		CheckForUpdatesDlg dlg = null;
		try
		{
			CompletableFuture<VersionUtil.URLVersionSource> versionSource = VersionUtil.getDefaultSrc( "Evdator" );
			dlg = new CheckForUpdatesDlg( app, app.getPrefs().getBoolean( MerlinPrefs.CHECK_VERSION_STARTUP ), (CompletableFuture)versionSource );

			if ( dlg != null && dlg.doModal() == guiDialog.OK )
				app.getPrefs().set( MerlinPrefs.CHECK_VERSION_STARTUP, dlg.isCheckOnStart() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog( EvdatorApp.getApp().getMainFrame(), Intl.intl( "Unable to connect to server at this time." ), Intl.intl( "Unable to Connect" ), JOptionPane.ERROR_MESSAGE );
		}
	}
}
