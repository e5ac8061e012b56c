package eltabex.domain.auditing;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import melvotra.util.IWarning;

/**
 * A result of a model check for the warning report: the check's name, the result (a value or pass/fail), a
 * description, and the objects it is about.
 */
public class ModelWarning implements IWarning
{
	/** Warning info types: the columns of the report. */
	public static final int WARNINGINFO_RESULT = 0, WARNINGINFO_NAME = 1, WARNINGINFO_DESCRIPTION = 2,
			WARNINGINFO_OBJECTS = 3;

	private final String d_name;
	private final String d_description;
	private final String d_result;
	/** The objects the result is about. */
	public final List<IPyroObject> causeObjs;

	public ModelWarning(String name, String description, String result, Collection<? extends IPyroObject> causeObjs)
	{
		d_name = name;
		d_description = description;
		d_result = result;
		this.causeObjs = List.copyOf(causeObjs);
	}

	public ModelWarning(String name, String description, String result, IPyroObject causeObj)
	{
		this(name, description, result, List.of(causeObj));
	}

	@Override
	public Comparable<?> getWarningInfo(int type)
	{
		return switch (type)
		{
			case WARNINGINFO_RESULT -> d_result;
			case WARNINGINFO_NAME -> d_name;
			case WARNINGINFO_DESCRIPTION -> d_description;
			case WARNINGINFO_OBJECTS -> causeObjs.stream().map(Util::getName).collect(Collectors.joining(", "));
			default -> "";
		};
	}

	@Override
	public String toString()
	{
		return d_name + ": " + d_description + " " + d_result;
	}
}
