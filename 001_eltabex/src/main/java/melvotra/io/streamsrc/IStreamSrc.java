package melvotra.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/** Something that data can be read from, as often as needed. */
public interface IStreamSrc
{
	/** A new stream over the data, from its start. */
	InputStream openStream() throws IOException;
}
