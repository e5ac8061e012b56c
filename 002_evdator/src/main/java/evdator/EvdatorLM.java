package evdator;

import java.util.Collections;

import melvotra.license3.LicenseManager;
import melvotra.util.TeciProps;

public class EvdatorLM extends LicenseManager {
	/**
	 * Created lazily by getInstance and then reused for every later call.
	 */
	private static EvdatorLM d_instance = null;

	public EvdatorLM() {
		super(
	        "Evdator",
	        "<>",
	        Version.LM_VERSION,
	        Collections.emptySet()
		);
    }
	
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized EvdatorLM getInstance() {
		if ( d_instance == null ) {
			d_instance = new EvdatorLM();
		}
		
		return d_instance;
	}

	/** Start the LicenseManager with keys in the provided <code>prefs</code>.
	 *  <br><br>
	 *  Calls to {@link #closeLM()} should be made before closing.
	 *  @param instance the LicenseManager to start
	 *  @param prefs Preferences
	 *  @return true when these arguments are enough to start the LicenseManager
	 **/
	public static boolean startFromPrefs( LicenseManager instance, TeciProps prefs) {
		// The license directory and server are read from the prefs under the MerlinPrefs keys.
		return instance.startFromPrefs( prefs, MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP );
	}
}
