/*
 * Reads five tables of a results database into a ResultsData through JDBC, in a fixed order:
 * ambient conditions, path rows, zone rows, simulation info, then time. One connection and one
 * Statement serve every query. Any SQLException is printed and rethrown unchecked, leaving the
 * target partly filled with whatever tables were read before the failure.
 */
package evdator.io.contamx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultsParserUtil {

    /**
     * JDBC URL handed unchanged to DriverManager.getConnection, so it must name a driver that is
     * registered at run time.
     */
    public String db;

    public ResultsParserUtil(String dataBasePath){
        db = dataBasePath;
    }

    /**
     * Fills rd in place rather than returning a new object; the caller owns rd and sees every
     * field written before any failure.
     */
    public void queryDataBase(ResultsData rd){
        Connection conn = null;
        try {
            // create a connection to the database
            conn = DriverManager.getConnection(db);
            System.out.println("Connection to SQLite has been established");


            // create a Statement object to execute the query
            Statement state = conn.createStatement();

            // Execute the query and retrieve the result set
             ResultSet results = state.executeQuery("SELECT * FROM AMBIENTCONDITIONS");

            // Loop through the result set and parse the data
            while (results.next()) {
                // Each row overwrites the same fields, so with several rows only the last survives
                // and with no rows the defaults stay.
                rd.amCondition.timeID = results.getInt("TimeID");
                rd.amCondition.tambt = results.getDouble("Tambt");
                rd.amCondition.pambt = results.getDouble("Pambt");
                rd.amCondition.ws = results.getDouble("Ws");
                rd.amCondition.wd = results.getDouble("Wd");

            }

            // Executing again on the same Statement closes the previous ResultSet under JDBC
            // rules, which is why the variable can simply be reassigned.
            results = state.executeQuery("SELECT * FROM LINKPATHDATA");
            while(results.next()) {
                // A fresh object per row is needed because each one is stored in the list; reusing
                // one would leave every entry pointing at the last row.
                ResultsData.LinkedPathData pathData = new ResultsData.LinkedPathData();
                pathData.timeID = results.getInt("TimeID");
                pathData.pathNum = results.getInt("PathNumber");
                pathData.dp = results.getDouble("dP");
                pathData.flow0 = results.getDouble("Flow0");
                pathData.flow1 = results.getDouble("Flow1");

                rd.pathDataList.add(pathData);
            }

            results = state.executeQuery("SELECT * FROM NODEZONEFLOWDATA");
            while (results.next()){
                ResultsData.NodeZoneFlowData zoneData = new ResultsData.NodeZoneFlowData();
                zoneData.timeID = results.getInt("TimeID");
                zoneData.zoneNum = results.getInt("ZoneNumber");
                zoneData.temp = results.getDouble("Temperature");
                zoneData.pressure = results.getDouble("Pressure");
                zoneData.density = results.getDouble("Density");

                rd.nodeZoneFlowList.add(zoneData);
            }

            // Like the ambient table, simulation info is read as a single record, so extra rows
            // replace earlier ones.
            results = state.executeQuery("SELECT * FROM SIMINFO");
            while (results.next()){
                rd.sim.id = results.getInt("id");
                rd.sim.contamVersion = results.getString("CONTAMVersion");
                rd.sim.nzones = results.getInt("nzones");
                rd.sim.npaths = results.getInt("npaths");
                rd.sim.nctms = results.getInt("nctms");
                rd.sim.njcts = results.getInt("njcts");
                rd.sim.ndcts = results.getInt("ndcts");
                rd.sim.listTimeStep = results.getInt("ListTimeStep");
                rd.sim.Date0 = results.getInt("Date0");
                rd.sim.Time0 = results.getInt("Time0");
                rd.sim.Date1 = results.getInt("Date1");
                rd.sim.Time1 = results.getInt("Time1");
                rd.sim.pfsave = results.getInt("pfsave");
                rd.sim.zfsave = results.getInt("zfsave");
                rd.sim.zcsave = results.getInt("zcsave");
                rd.sim.nafnodes = results.getInt("nafnodes");
                rd.sim.nccnodes = results.getInt("nccnodes");
                rd.sim.afpaths = results.getInt("afpaths");
            }

            results = state.executeQuery("SELECT * FROM TIME");
            while (results.next()){
                rd.time.timeID = results.getInt("TimeID");
                rd.time.dayOfYear = results.getInt("dayofyear");
                rd.time.dayType = results.getInt("daytype");
                rd.time.Time = results.getInt("Time");
            }

            // Close the result set, statement, and connection
            results.close();
            state.close();
            conn.close();

        } catch (SQLException e) {
            System.err.println(e.getMessage());
            // Wrapping keeps the method free of a checked exception while keeping the SQLException
            // as the cause for callers.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
