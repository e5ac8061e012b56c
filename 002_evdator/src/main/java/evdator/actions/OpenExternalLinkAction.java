/*
 * Opens external targets with the desktop's default handler, as files or as browsable URIs
 * depending on the Type given at construction. run tries the targets in order and stops at the
 * first success; if every one fails, the first exception is printed and shown in an error dialog
 * through md.ui.
 */
package evdator.actions;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;

public class OpenExternalLinkAction extends AMerlinOp {
	public enum Type {URL, FILE};
	
	private final Type d_type;
	private final Collection<String> d_targets;
	
	/**
	 * 
	 * @param type
	 * @param targets  If there are multiple targets, they are tried in turn (until
	 * one succeeds).  If all fail, the first error message is shown.
	 */
	public OpenExternalLinkAction(Type type, String... targets) {
		d_type = type;
		d_targets = Arrays.asList(targets);
	}
	
	public Collection<String> getTargets() { return d_targets; }
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// An array so the anonymous Runnable can read it; it keeps only the first failure and is
		// cleared when a target opens.
		final Exception[] caughtException = new Exception[] {null};
		
		for( String target : d_targets ) {
			try {
				if( d_type == Type.FILE ) {
					Desktop.getDesktop().open(new File(target));
				} else {
					Desktop.getDesktop().browse(URI.create(target));
				}
				System.out.println("Opened " + target);
				caughtException[0] = null;
				break;
			} catch ( Exception e ) {
				if( caughtException[0] == null ) caughtException[0] = e;
			}				
		}
		
		if( caughtException[0] != null ) {
			Runnable showError = new Runnable() {
				
				@Override
				public void run() {
					JFrame mainFrame = app.getMainFrame();
					
					caughtException[0].printStackTrace();
					JOptionPane.showMessageDialog(
							mainFrame, 
							caughtException[0].getLocalizedMessage(), 
							Intl.intl("Error Opening Link"), 
									JOptionPane.ERROR_MESSAGE);
				};			
			};
			md.ui(showError);
		}		
	}
}
