/*
 * Serves data already in memory: each openStream call gives a new stream reading the same array
 * from its start.
 */
package melvotra.io.streamsrc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Data held in memory. */
public class ByteArrayStreamSrc implements IStreamSrc
{
	private final byte[] d_bytes;

	public ByteArrayStreamSrc(byte[] bytes)
	{
		d_bytes = bytes;
	}

	@Override
	public InputStream openStream()
	{
		return new ByteArrayInputStream(d_bytes);
	}
}
