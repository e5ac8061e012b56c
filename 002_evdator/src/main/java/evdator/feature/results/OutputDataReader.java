/*
 * Builds the results tree for one simulation run from the output files that sit beside the project
 * file and share its base name. loadSimulationOutput first sets up the SQLite driver, then adds
 * text nodes for the input and log files, and stops there when the result code is nonzero. For a
 * successful run it adds the flow, concentration and cross-reference texts and a plain-text dump
 * of every SQLite table. It also appends link path and node/zone rows, tagged with the run name,
 * to the two merged tables the caller passes in. Last, it fills the path and zone visualization
 * roots from OutputDataReaderVis and OutputDataReaderZoneVis, which read the same SQLite file.
 */
package evdator.feature.results;

import static evdator.Intl.intl;
import static evdator.feature.results.DataTable.fromSqlResultSet;
import static evdator.util.Sqlite3Util.tableExists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.Application;
import melvotra.util.Pair;

import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.results.DataNode.MergedData;
import evdator.feature.results.DataNode.SimulationRoot;
import evdator.feature.results.DataNode.TextData;
import evdator.feature.results.DataNode.VisLeaf;
import evdator.feature.results.DataNode.VisRoot;
import evdator.feature.results.DataNode.ZoneVisLeaf;
import evdator.feature.results.DataNode.ZoneVisRoot;
import evdator.io.contamx.PrjData;
import evdator.util.Sqlite3Util;

/**
 * Reads output data file and converts into display-ready data structures
 *
 */
public class OutputDataReader {

	/**
	 * Uses the application's data directory as the SQLite temp location when an application
	 * instance exists; otherwise null is passed to initWithFallback.
	 */
	private static final void initSqlite() {
		File sqlTmpDir = null;
		if (Application.getApp() != null) {
			sqlTmpDir = new File(Application.getApp().getAppDataDir());
		}
		
		Sqlite3Util.initWithFallback(sqlTmpDir);
	}

	/**
	 * 
	 * @param inputData          contains valid originating input data, used for
	 *                           processing output
	 * @param prjFile            will match the original name, just location and
	 *                           extension is changed
	 * @param code               simulation result code; nonzero means the
	 *                           simulation failed
	 * @param linkPathData       to which link path data will be appended
	 * @param nodeZoneFlowData   to which node/zone flow data will be appended
	 */
	public static DataNode.SimulationRoot loadSimulationOutput(PrjData inputData, File prjFile, int code, DataNode.MergedData linkPathData, DataNode.MergedData nodeZoneFlowData) {
		// Runs on every call, before any JDBC connection below is opened.
		initSqlite();
		SimulationRoot root = new SimulationRoot(FilenameUtils.getBaseName(prjFile.getPath()),
				prjFile.getPath(), inputData);
		
		try {
			// A missing PRJ or XLOG file throws FileNotFoundException, which the catch below
			// prints; the root is then returned holding only the nodes added so far.
			root.add(createTextDataNode(intl("Input File (PRJ)"), prjFile, ".prj"));
			root.add(createXlogDataNode(intl("Log File (XLOG)"), prjFile, ".xlog", code));

			// A nonzero code returns early, so for a failed run the flow files, SQLite data and
			// merged tables are never read.
			if(code != 0) {
				//don't bother if simulation errored
				return root;
			}
			
			root.add(createTextDataNode(intl("Link Flows (LFR)"), prjFile, ".lfr"));
			root.add(createTextDataNode(intl("Node Flows (NFR)"), prjFile, ".nfr"));
			// The NCR node is added only when nn is positive; with nn of zero that file is not
			// read at all.
			if(inputData.nn > 0) {
				root.add(createTextDataNode(intl("Node Concentrations (NCR)"), prjFile, ".ncr"));
			}
			root.add(createTextDataNode(intl("Cross Reference (XRF)"), prjFile, ".xrf"));
			
			// Unlike the text nodes, this never throws: a database error yields a text node
			// holding an error message.
			root.add(createSqliteDataNode(intl("Data Tables (SQLITE3)"), prjFile, ".sqlite3"));
			
			// Rows are tagged with root.getName(), the project base name, so that rows from
			// several runs appended to the same MergedData objects can be told apart.
			appendMergedFlows(inputData, prjFile, ".sqlite3", root.getName(), linkPathData, nodeZoneFlowData);
			
			//visualization data
			VisRoot visRoot = new VisRoot(intl("Path Data"));
			root.add(visRoot);
			
			ZoneVisRoot zoneVisRoot = new ZoneVisRoot(intl("Zone Data"));
			root.add(zoneVisRoot);
			
			final List<OutputDataReaderVis.LineSegData> lineSegPairs = OutputDataReaderVis.getLineSegsResults(inputData, prjFile, ".sqlite3");
			
			// Each segment becomes a VisLeaf whose dp and flow vectors both start at the segment
			// origin and point along its base direction, scaled by the normalizing factors; e.g.
			// direction (0,0,1) with scaleFactorDp 0.5 gives dpVec (0,0,0.5). Units are pascal for
			// dp and kg/s for flow.
			lineSegPairs.stream().map(lineSeg -> {
					final Unit udp = SI.PASCAL;
					final Unit uflow0 = SI.KILOGRAM.divide(SI.SECOND);
	
					Vector3d dpVec = new Vector3d(lineSeg.baseGeom.dir);
					dpVec.scale(lineSeg.scaleFactorDp);
	
					Vector3d flow0Vec = new Vector3d(lineSeg.baseGeom.dir);
					flow0Vec.scale(lineSeg.scaleFactorFlow0);
					
					// The pair's first element is the path's reference object, which the forEach
					// casts to FlowPath; OutputDataReaderVis only builds segments whose refObj is
					// a FlowPath.
					return new Pair<>(lineSeg.refObj.refObj,
							new VisLeaf(lineSeg.refObjDesc, lineSeg.times,
									lineSeg.dps, lineSeg.flow0s, udp,
									lineSeg.baseGeom.origin, dpVec,
									uflow0, lineSeg.baseGeom.origin, flow0Vec));
				})
				.forEach((pair) -> visRoot.addLeaf((FlowPath) pair.v1, pair.v2));
	
			
			List<OutputDataReaderZoneVis.ZoneData> zones = OutputDataReaderZoneVis.getZoneResults(inputData, prjFile, ".sqlite3");
			
			for (OutputDataReaderZoneVis.ZoneData zone : zones) {
	
				final Unit utemperature = SI.CELSIUS;
				final Unit upressure = SI.PASCAL;
				final Unit udensity = SI.KILOGRAM.divide(SI.METER.pow(3));
				// The zone's reference object is cast to SchematicRoom; temperatures are labelled
				// Celsius, pressures pascal and densities kg/m³, while concentrations are passed
				// without a unit.
				zoneVisRoot.addLeaf((SchematicRoom) zone.refObj.refObj, new ZoneVisLeaf(zone.refObjDesc, zone.times, utemperature, zone.temperatures, upressure, zone.pressures, udensity, zone.densities, zone.concentrations));
			}
		}
		catch(IOException e) {
			// Printed only; the partly filled root is still returned.
			e.printStackTrace();
		}
	
		return root;
	}

	/**
	 * Reads the sibling file with the given extension as text in the platform default charset,
	 * e.g. run.prj with .lfr reads run.lfr from the same folder; throws FileNotFoundException when
	 * it is absent.
	 */
	private static DataNode createTextDataNode(final String name, final File prjFile, final String extn) throws IOException {
		final String baseName = FilenameUtils.getBaseName(prjFile.getPath());
		File f = new File(prjFile.getParentFile(), baseName + extn);
		if(f.exists()) {
			return new DataNode.TextData(name, f.getPath(), FileUtils.readFileToString(f, Charset.defaultCharset()));
		}
		
		throw new FileNotFoundException(f.getPath());
	}

	/**
	 * Same as createTextDataNode, but keeps the simulation result code on the XLogData node.
	 */
	private static DataNode createXlogDataNode(final String name, final File prjFile, final String extn, final int code) throws IOException {
		final String baseName = FilenameUtils.getBaseName(prjFile.getPath());
		File f = new File(prjFile.getParentFile(), baseName + extn);
		if(f.exists()) {
			return new DataNode.XLogData(name, f.getPath(), FileUtils.readFileToString(f, Charset.defaultCharset()), code);
		}
		
		throw new FileNotFoundException(f.getPath());
	}
	
	/**
	 * Runs one query against the sibling SQLite file and returns DataTable.EMPTY on any
	 * SQLException.
	 */
	private static DataTable loadSqliteTable(final File prjFile, final String extn, final String query) {
		final String baseName = FilenameUtils.getBaseName(prjFile.getPath());
		File f = new File(prjFile.getParentFile(), baseName + extn);
		
		try(Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
			Statement stmt = connection.createStatement();
			// Each query may run for at most one second before the driver aborts it.
			stmt.setQueryTimeout(1);
			
			try(ResultSet rs = stmt.executeQuery(query)) {
				return fromSqlResultSet(rs);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			return DataTable.EMPTY;
		}
	}
	
	/**
	 * Both blocks share one connection and statement under a single catch, so an SQL error in the
	 * link path block also skips the node/zone block.
	 */
	private static void appendMergedFlows(final PrjData inputData, final File prjFile, final String extn, final String id, final MergedData linkPathData, final MergedData nodeZoneFlowData) {
		final String baseName = FilenameUtils.getBaseName(prjFile.getPath());
		File f = new File(prjFile.getParentFile(), baseName + extn);
		
		try(Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
			Statement stmt = connection.createStatement();
			stmt.setQueryTimeout(1);
			
			//appending to linkPathData object
			{
				// Prefixes each link path row with its time; the LEFT JOIN keeps rows whose TimeID
				// has no match, giving a null time.
				final String linkPathQuery
					= "SELECT T.Time AS \"Time (s)\", LP.*\n"
					+ "FROM LINKPATHDATA AS LP\n"
					+ "LEFT JOIN TIME AS T ON LP.TimeID = T.TimeID;\n";
				try(ResultSet rs = stmt.executeQuery(linkPathQuery)) {
					DataTable dt = fromSqlResultSet(rs);
					
					//user-friendly names
					final Map<Integer, String> nameMap = new HashMap<>();
					inputData.airFlowPathList.forEach(afp -> nameMap.put(afp.nr, afp.vntsDesc));
					
					final String[] names = new String[dt.data.length];
					for(int i=0; i < names.length; i++) {
						// Relies on column 2 of the result holding the path number; a value that
						// is not an integer throws NumberFormatException, which this method does
						// not catch.
						final int nr = Integer.parseInt(dt.data[i][2]); //should be a number index corresponding to link path number
						// With assertions disabled an unknown number leaves a null name for that
						// row.
						assert nameMap.containsKey(nr);
						names[i] = nameMap.get(nr);
					}
					
					// The raw id columns are dropped only after the names were read from them, so
					// this order matters; afterwards the columns run id, PathName, Time (s), then
					// the remaining LINKPATHDATA columns.
					dt = dt.filterColumns((colName) -> !colName.equals("TimeID") && !colName.equals("PathNumber"));
					dt = dt.addColumn(0, "id", id);
					dt = dt.addColumn(1, "PathName", names);
					
					linkPathData.appendData(dt);
				}
			}
			
			//appending to nodeZoneFlowData object
			{
				String nodeDataQuery;
				// Concentration columns are joined in only when NODEZONECCDATA exists, matched on
				// both time and zone number.
				if(tableExists(connection, "NODEZONECCDATA")) {
					nodeDataQuery
						= "SELECT T.Time as \"Time (s)\", NZ.*, NZC.*\n"
						+ "FROM NODEZONEFLOWDATA AS NZ\n"
						+ "LEFT JOIN TIME AS T ON NZ.TimeID = T.TimeID\n"
						+ "LEFT JOIN NODEZONECCDATA AS NZC ON NZ.TimeID == NZC.TimeID AND NZ.ZoneNumber == NZC.ZoneNumber;\n";
				}
				else {
					nodeDataQuery
						= "SELECT T.Time as \"Time (s)\", NZ.*\n"
						+ "FROM NODEZONEFLOWDATA AS NZ\n"
						+ "LEFT JOIN TIME AS T ON NZ.TimeID = T.TimeID;\n";
				}
				
				try(ResultSet rs = stmt.executeQuery(nodeDataQuery)) {
					DataTable dt = fromSqlResultSet(rs);
					
					//user-friendly names
					final Map<Integer, String> nameMap = new HashMap<>();
					inputData.zoneList.forEach(zone -> nameMap.put(zone.nr, zone.name));
					
					final String[] names = new String[dt.data.length];
					for(int i=0; i < names.length; i++) {
						// Same reliance as above: column 2 must hold the zone number as an
						// integer.
						final int nz = Integer.parseInt(dt.data[i][2]); //should be a number index corresponding to zone number
						assert nameMap.containsKey(nz);
						names[i] = nameMap.get(nz);
					}
					
					
					dt = dt.filterColumns((colName) -> !colName.equals("TimeID") && !colName.equals("ZoneNumber"));
					dt = dt.addColumn(0, "id", id);
					dt = dt.addColumn(1, "ZoneName", names);
					
					//concentrations renamed using species names
					for(int i=0; i < dt.headers.length; i++) {
						final String header = dt.headers[i];
						// Headers of the form C followed by an integer are taken as contaminant
						// columns: C2 looks up index 2 of contaminantsList and becomes "<species>
						// Concentration (kg/kg)". A header starting with C but not followed by an
						// integer lands in the catch and keeps its name.
						if(header.startsWith("C")) {
							try {
								final int contaminant = Integer.parseInt(header.substring(1));
								
								final String speciesName = inputData.findSpeciesNr(inputData.contaminantsList.get(contaminant)).name;
								// Renames in place; the loop runs after id and ZoneName were
								// inserted, so the index matches the final column layout.
								dt.headers[i] = String.format("%s Concentration (kg/kg)", speciesName);
							}
							catch(NumberFormatException ex) {
								//not a parseable number; not concentration column
							}
						}
					}
					
					nodeZoneFlowData.appendData(dt);
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dumps every table of the sibling SQLite file as aligned text in table-name order: the name,
	 * a header line, one line per row, then a blank line.
	 */
	private static DataNode createSqliteDataNode(final String displayName, final File prjFile, final String extn) {
		StringBuilder sb = new StringBuilder();
		
		final String baseName = FilenameUtils.getBaseName(prjFile.getPath());
		File f = new File(prjFile.getParentFile(), baseName + extn);
		
		try(Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
			List<String> tableNames = new ArrayList<>();
			
			Statement stmt = connection.createStatement();
			stmt.setQueryTimeout(1);

			try(ResultSet rs = stmt.executeQuery("SELECT name FROM sqlite_schema WHERE type='table' ORDER BY name")) {
				tableNames = new ArrayList<>();
				
				while(rs.next()) {
					tableNames.add(rs.getString(1));
				}
			}
			
			for(String tableName : tableNames) {
				// Embedded double quotes are doubled so the name stays a valid quoted SQL
				// identifier.
				try(ResultSet rs = stmt.executeQuery("SELECT * from \"" + tableName.replace("\"", "\"\"") + "\"")) {
					List<String> colNames = new ArrayList<>();
					
					ResultSetMetaData rsMetaData = rs.getMetaData();
					for(int i=1; i <= rsMetaData.getColumnCount(); i++) {
						colNames.add(rsMetaData.getColumnLabel(i));
					}
			
					// Each width starts at the column label's length and grows to the longest
					// value seen; all rows are buffered because the widths must be known before
					// any line is written.
					List<Integer> maxColChars = new ArrayList<>();
					for(String name : colNames) {
						maxColChars.add(name.length());
					}

					List<String[]> rows = new ArrayList<>();
					
					while(rs.next()) {
						
						String[] row = new String[colNames.size()];
						
						for(int i=1; i <= rsMetaData.getColumnCount(); i++) {
							
							Object obj = rs.getString(i);
							// SQL NULL becomes an empty string, so the length check below never
							// sees null.
							row[i-1] = obj != null ? obj.toString() : "";
							
						}
						rows.add(row);
						
						for(int i=0; i < row.length; i++) {
							maxColChars.set(i, Math.max(maxColChars.get(i).intValue(), row[i].length()));
						}
					}
					
					//create the format string row according to the maximum text length in each column
					sb.append(tableName);
					sb.append(System.lineSeparator());
					sb.append(formatRow(maxColChars, colNames));
					sb.append(System.lineSeparator());
					rows.forEach((row) -> {
						sb.append(formatRow(maxColChars, Arrays.asList(row)));
						sb.append(System.lineSeparator());
					});
					
					sb.append(System.lineSeparator());
				}				
			}
			
			return new TextData(displayName, f.getPath(), sb.toString());
		} catch (SQLException e) {
			e.printStackTrace();
			// Text built for earlier tables is discarded; only the message is shown.
			return new TextData(displayName, f.getPath(), intl("Error loading SQLITE3 data."));
		}
	}
	
	/**
	 * Right-aligns each value in a field of its column width and ends every field, the last
	 * included, with a tab; e.g. width 5 and value 42 give three spaces, 42, then a tab. Longer
	 * values are not cut.
	 */
	private static String formatRow(final List<Integer> minWidths, final List<String> vals) {
		StringBuffer sb = new StringBuffer();
		
		for(int i=0; i < minWidths.size(); i++) {
			int wid = minWidths.get(i).intValue();
			String val = vals.get(i);
			String fixedWidth = String.format("%" + wid + "s", val);
			
			sb.append(fixedWidth);
			sb.append('\t');
		}
		return sb.toString();
	}
}
