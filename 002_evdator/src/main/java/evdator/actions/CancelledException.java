/*
 * A checked exception that signals a user cancel.
 */
package evdator.actions;

public class CancelledException extends Exception {
	private static final long serialVersionUID = 5293902322866214193L;

	/**
	 * One shared instance, so no new one is allocated for each cancel.
	 */
	public static final CancelledException INSTANCE = new CancelledException();
}
