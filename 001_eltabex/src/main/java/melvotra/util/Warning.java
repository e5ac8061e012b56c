package melvotra.util;

import melvotra.Intl;

/** A warning: what happened (info type 0) and the action taken about it (info type 1). */
public class Warning implements IWarning {
	public static final int WARNINGINFO_MESSAGE = 0;
	public static final int WARNINGINFO_ACTION = 1;

	private final String d_message;
	private final String d_actionTaken;

	public Warning(String message, String actionTaken) {
		d_message = message;
		d_actionTaken = actionTaken;
	}

	@Override
	public Comparable<?> getWarningInfo(int type) {
		return switch(type) {
			case WARNINGINFO_MESSAGE -> d_message;
			case WARNINGINFO_ACTION -> d_actionTaken;
			default -> "";
		};
	}

	/** The info types of a plain warning, for a report's columns. */
	public static int[] getWarningInfoTypes() {
		return new int[] { WARNINGINFO_MESSAGE, WARNINGINFO_ACTION };
	}

	/** The column titles matching getWarningInfoTypes(). */
	public static String[] getWarningInfoDescriptions() {
		return new String[] { Intl.intl("Warning"), Intl.intl("Action Taken") };
	}

	@Override
	public String toString() {
		return d_message;
	}
}
