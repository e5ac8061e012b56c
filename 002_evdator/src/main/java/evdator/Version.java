package evdator;

/**
 * Contains all of the information that originates with the active version.
 */
public class Version {

	// Basic version information
	public static final String NAME = "Evdator";
	public static final String REVISION = "2024.1.0702";
	
	// Version info of the license manager
	public static final String LM_VERSION = "2024.06";

	/**
	 * Built from NAME and REVISION, e.g. "Evdator 2024.1.0702".
	 */
	public static final String FULL_NAME = NAME + " " + REVISION;
	/**
	 * The file extension is stored without a leading dot.
	 */
	public static final String FN_EXTENSION = "vnts";
}
