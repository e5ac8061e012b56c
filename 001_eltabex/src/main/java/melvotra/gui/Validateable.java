package melvotra.gui;

/**
 * A user interface element whose entries can be checked before they are used.
 */
public interface Validateable {
	/**
	 * @param showWarn Tell the user what is wrong (message, focus) when invalid.
	 * @param allowModify Allow the element to correct its entries while checking.
	 * @return true when the entries are valid.
	 */
	boolean validateData(boolean showWarn, boolean allowModify);
}
