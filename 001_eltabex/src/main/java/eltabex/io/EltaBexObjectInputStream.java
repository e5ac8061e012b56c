package eltabex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads EltaBex objects written by an {@link EltaBexObjectOutputStream}, and tells the objects being read
 * the data version they were written with.
 */
public class EltaBexObjectInputStream extends ObjectInputStream
{
	/** Set while the stream header is read, during construction. */
	private int d_version;

	/**
	 * @param in         the data.
	 * @param compressed the data is GZIP-compressed (written through a <tt>GZIPOutputStream</tt>).
	 */
	public EltaBexObjectInputStream(InputStream in, boolean compressed) throws IOException
	{
		super(compressed ? new GZIPInputStream(in) : in);
	}

	@Override
	protected void readStreamHeader() throws IOException
	{
		super.readStreamHeader();
		d_version = readInt();
	}

	/** The data version the objects were written with. */
	public int getVersion()
	{
		return d_version;
	}

	/**
	 * The data version the objects of the stream were written with: the current one unless it is an
	 * EltaBex stream (e.g. a copy made by serialization in memory).
	 */
	public static int getVersion(ObjectInputStream in)
	{
		return in instanceof EltaBexObjectInputStream eis ? eis.getVersion() : EltaBexObjectOutputStream.VERSION;
	}
}
