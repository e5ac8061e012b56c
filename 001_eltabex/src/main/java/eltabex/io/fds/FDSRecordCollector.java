package eltabex.io.fds;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;

import melvotra.util.LinkedIdentityHashMap;

/**
 * Keeps the records a {@link FDSRenderer} renders, in order, with the model object each was rendered
 * for; writes them out as FDS input text.
 */
public class FDSRecordCollector
{
	private final FDSRenderProps d_props;
	private final List<FDSRenderRecord> d_records = new ArrayList<>();
	private final List<String> d_comments = new ArrayList<>();
	private final Map<IPyroObject, List<FDSRenderRecord>> d_recordMap = new LinkedIdentityHashMap<>();

	public FDSRecordCollector(FDSRenderProps props)
	{
		d_props = props;
	}

	/** Adds a record, rendered for the object (null for records of the model as a whole). */
	public void add(IPyroObject source, FDSRenderRecord record)
	{
		d_records.add(record);
		d_comments.add(null);
		if (source != null)
		{
			d_recordMap.computeIfAbsent(source, s -> new ArrayList<>()).add(record);
		}
	}

	/** Adds a comment line (text outside the records, which FDS ignores) before the next record. */
	public void addComment(String comment)
	{
		d_records.add(null);
		d_comments.add(comment);
	}

	/** The records in the order they were added. */
	public List<FDSRenderRecord> getRecords()
	{
		List<FDSRenderRecord> records = new ArrayList<>();
		for (FDSRenderRecord r : d_records)
		{
			if (r != null)
			{
				records.add(r);
			}
		}
		return records;
	}

	/** The records of each object, the objects in the order they were first rendered. */
	public Map<IPyroObject, List<FDSRenderRecord>> getRecordMap()
	{
		return Collections.unmodifiableMap(d_recordMap);
	}

	/** Writes the comments and records, one a line. */
	public void write(Writer out) throws IOException
	{
		for (int m = 0; m < d_records.size(); m++)
		{
			FDSRenderRecord r = d_records.get(m);
			out.write(r != null ? r.toFDS(d_props) : d_comments.get(m));
			out.write(System.lineSeparator());
		}
	}

	/** The FDS input text of the comments and records. */
	public String getText()
	{
		StringBuilder sb = new StringBuilder();
		for (int m = 0; m < d_records.size(); m++)
		{
			FDSRenderRecord r = d_records.get(m);
			sb.append(r != null ? r.toFDS(d_props) : d_comments.get(m)).append('\n');
		}
		return sb.toString();
	}
}
