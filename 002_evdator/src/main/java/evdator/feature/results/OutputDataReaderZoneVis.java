/*
 * Reads per-zone simulation results from the SQLite database that sits beside the project file and
 * turns them into in-memory time series. getZoneResults opens one connection and one shared
 * Statement, then asks getZoneData for each zone in the order of inputData.zoneList. getZoneData
 * builds one query per zone, reads the rows into parallel lists and converts them to primitive
 * arrays. Concentration columns are matched to species names through their position in
 * inputData.speciesList.
 */
package evdator.feature.results;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

import melvotra.util.Pair;

import evdator.data.schematics.geom.SchematicRoom;
import evdator.io.contamx.PrjData;
import evdator.util.Sqlite3Util;

public class OutputDataReaderZoneVis
{
	/**
	 * Immutable result bundle for one zone; times, temperatures, pressures and densities are
	 * parallel arrays with one entry per result row, and each concentration array has that same
	 * length.
	 */
	public static class ZoneData
	{
		public final PrjData.Zone refObj;
		public final String refObjDesc;
		public final double[] times;
		public final double[] temperatures;
		public final double[] pressures;
		public final double[] densities;
		public final Map<String, double[]> concentrations;

		public ZoneData(PrjData.Zone refObj, String refObjDesc, double[] times, double[] temperatures, double[] pressures, double[] densities,
					 Map<String, double[]> concentrations)
		{
			this.refObj = refObj;
			this.refObjDesc = refObjDesc;
			this.times = times;
			this.temperatures = temperatures;
			this.pressures = pressures;
			this.densities = densities;
			this.concentrations = concentrations;
		}
	}

	/**
	 * Any SQLException is printed rather than thrown, so the caller gets the zones read before the
	 * failure, possibly an empty list.
	 */
	public static List<ZoneData> getZoneResults(PrjData inputData, File prjFile, String extn)
	{
		List<ZoneData> zones = new ArrayList<>();

		// The order of this list matters: a concentration column label such as "C2" is resolved by
		// index into it.
		List<String> species = new ArrayList<>();
		for(PrjData.Species spec: inputData.speciesList)
			species.add(spec.name);

		// retrieve temporal results for all zones
		String baseName = FilenameUtils.getBaseName(prjFile.getPath());
		// extn is appended directly to the base name, so it must carry its own dot, e.g.
		// "bldg.prj" with ".db" gives "bldg.db" in the same folder.
		File f = new File(prjFile.getParentFile(), baseName + extn);

		try(Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
			Statement stmt = connection.createStatement();
			// JDBC timeouts are in seconds, so each zone query may run at most one second.
			stmt.setQueryTimeout(1);

			for(PrjData.Zone zone: inputData.zoneList)
			{
				ZoneData data = getZoneData(zone, species, connection, stmt);
				// Zones whose reference object is not a SchematicRoom yield null and are left out
				// of the result.
				if(data != null)
					zones.add(data);
			}
		} catch(SQLException e) {
			e.printStackTrace();
		}

		return zones;
	}

	private static ZoneData getZoneData(PrjData.Zone zone, List<String> species, Connection connection, Statement stmt) throws SQLException
	{
		if(zone.refObj instanceof SchematicRoom)
		{
			String query;

			// Concentrations are joined in only when the table exists; otherwise no selected label
			// starts with "C" and the concentration map stays empty.
			if(Sqlite3Util.tableExists(connection, "NODEZONECCDATA"))
				query = String.format("SELECT T.Time, NZ.Temperature, NZ.Pressure, NZ.Density, NZC.*\n" +
						"FROM NODEZONEFLOWDATA AS NZ\n" +
						"LEFT JOIN TIME AS T ON NZ.TimeID = T.TimeID\n" +
						"LEFT JOIN NODEZONECCDATA AS NZC ON NZ.TimeID == NZC.TimeID AND NZ.ZoneNumber == NZC.ZoneNumber\n" +
						"WHERE NZ.ZoneNumber == %1$d;\n", zone.nr);
			else
				query = String.format("SELECT T.Time, NZ.Temperature, NZ.Pressure, NZ.Density\n" +
						"FROM NODEZONEFLOWDATA AS NZ\n" +
						"LEFT JOIN TIME AS T ON NZ.TimeID = T.TimeID\n" +
						"WHERE NZ.ZoneNumber == %1$d;\n", zone.nr);

			ArrayList<Double> times = new ArrayList<>();
			ArrayList<Double> temperatures = new ArrayList<>();
			ArrayList<Double> pressures = new ArrayList<>();
			ArrayList<Double> densities = new ArrayList<>();
			Map<String, ArrayList<Double>> concentrations = new HashMap<>();

			try(ResultSet rs = stmt.executeQuery(query))
			{
				Map<String, Integer> speciesColumns = new HashMap<>();

				ResultSetMetaData rsMetaData = rs.getMetaData();

				// loop through multiple species assigned
				for(int i = 1; i <= rsMetaData.getColumnCount(); i++)
				{
					String columnName = rsMetaData.getColumnLabel(i);
					if(columnName.startsWith("C"))
					{
						speciesColumns.put(columnName, i);
						concentrations.put(columnName, new ArrayList<>());
					}
				}

				while(rs.next())
				{
					// Columns 1 to 4 follow the SELECT order (Time, Temperature, Pressure,
					// Density); a row with no matching TIME entry gives SQL NULL, which getDouble
					// reads as 0.0.
					times.add(rs.getDouble(1));

					temperatures.add(rs.getDouble(2));
					pressures.add(rs.getDouble(3));
					densities.add(rs.getDouble(4));

					for(Map.Entry<String, ArrayList<Double>> concentration: concentrations.entrySet())
						concentration.getValue().add(rs.getDouble(speciesColumns.get(concentration.getKey())));
				}
			}

			// Each concentration key drops its leading letter and is parsed as a species index,
			// e.g. "C2" becomes 2 and maps to the third name in species.
			return new ZoneData(zone, ((SchematicRoom)zone.refObj).getName(),
					ArrayUtils.toPrimitive(times.toArray(new Double[0])),
					ArrayUtils.toPrimitive(temperatures.toArray(new Double[0])),
					ArrayUtils.toPrimitive(pressures.toArray(new Double[0])),
					ArrayUtils.toPrimitive(densities.toArray(new Double[0])),
					concentrations.entrySet().stream()
							.map(concentration -> new Pair<>(species.get(Integer.parseInt(concentration.
											getKey().substring(1))),
									ArrayUtils.toPrimitive(concentration.getValue().
											toArray(new Double[0]))))
							.collect(Collectors.toMap(pair -> pair.v1, pair -> pair.v2)));
		}

		return null;
	}
}
