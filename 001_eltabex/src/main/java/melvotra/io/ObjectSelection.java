/*
 * Offers one object to a clipboard transfer in two flavors: the flavor given at construction
 * returns the object itself, and the string flavor returns the separate text, so text-only targets
 * still get a readable form.
 */
package melvotra.io;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Puts an object on the clipboard in its own flavor, and its text as a string. */
public class ObjectSelection implements Transferable
{
	private final Object d_data;
	private final String d_text;
	private final DataFlavor d_flavor;

	public ObjectSelection(Object data, String text, DataFlavor flavor)
	{
		d_data = data;
		d_text = text;
		d_flavor = flavor;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { d_flavor, DataFlavor.stringFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return d_flavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		// The own flavor is tested first, so if it equals the string flavor, the object wins over
		// the text.
		if (d_flavor.equals(flavor))
			return d_data;
		if (DataFlavor.stringFlavor.equals(flavor))
			return d_text;
		throw new UnsupportedFlavorException(flavor);
	}
}
