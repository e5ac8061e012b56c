package eltabex.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes EltaBex objects with Java serialization (model-check libraries <tt>.pslib</tt>, projects
 * <tt>.psm</tt>). The stream header carries the EltaBex data version, which
 * {@link EltaBexObjectInputStream#getVersion()} gives the objects' <tt>readObject</tt> methods so that they
 * can convert data written by older versions.
 */
public class EltaBexObjectOutputStream extends ObjectOutputStream
{
	/** The data version written; raise it when a class changes the form of its serialized data. */
	public static final int VERSION = 150;

	public EltaBexObjectOutputStream(OutputStream out) throws IOException
	{
		super(out);
	}

	@Override
	protected void writeStreamHeader() throws IOException
	{
		super.writeStreamHeader();
		writeInt(VERSION);
	}
}
