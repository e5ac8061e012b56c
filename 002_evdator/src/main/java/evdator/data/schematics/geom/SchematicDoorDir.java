package evdator.data.schematics.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import evdator.Intl;

/** The state of a door ({@link ISchematicConnector#STATE}): which way it can be passed, if at all. */
public enum SchematicDoorDir
{
	OPEN(Intl.intl("Open")),
	/** passable only from its first room into its second */
	ONE_WAY_1_TO_2(Intl.intl("One-way (room 1 to room 2)")),
	/** passable only from its second room into its first */
	ONE_WAY_2_TO_1(Intl.intl("One-way (room 2 to room 1)")),
	CLOSED(Intl.intl("Closed"));

	public final String displayName;

	private SchematicDoorDir(String displayName)
	{
		this.displayName = displayName;
	}

	public boolean isOneWay()
	{
		return this == ONE_WAY_1_TO_2 || this == ONE_WAY_2_TO_1;
	}

	/** @return the states the filter accepts, in order, each with the name the user sees */
	public static Map<SchematicDoorDir, String> getMap(Predicate<? super SchematicDoorDir> filter)
	{
		Map<SchematicDoorDir, String> map = new LinkedHashMap<>();
		for (SchematicDoorDir dir : values())
			if (filter.test(dir))
				map.put(dir, dir.displayName);
		return map;
	}

	@Override
	public String toString()
	{
		return displayName;
	}
}
