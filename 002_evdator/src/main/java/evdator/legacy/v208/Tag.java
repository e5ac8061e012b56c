package evdator.legacy.v208;

import java.io.ObjectStreamException;

import evdator.data.NamedMerlinObj;

/**
 * The form evdator.feature.tags.Tag had before file version 210, read in its place from older files
 * (see TagsInputstreamHandler). It becomes a current tag of the same name as it is read.
 */
public class Tag extends NamedMerlinObj
{
	private static final long serialVersionUID = 1L;

	private Object readResolve() throws ObjectStreamException
	{
		return new evdator.feature.tags.Tag(getName());
	}
}
