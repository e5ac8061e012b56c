/*
 * Holds the values read from a simulation results database: one ambient-condition record, one time
 * record and one simulation-info record, plus growing lists of per-path and per-zone rows.
 * ResultsParserUtil.queryDataBase fills an instance in place, so every field starts at its Java
 * default and the nested objects exist before any query runs.
 */
package evdator.io.contamx;

import java.util.ArrayList;

public class ResultsData {
    public static class AmbientCondition {
        public int timeID;
        public double tambt;
        public double pambt;
        public double ws;
        public double wd;
    }

    public static class LinkedPathData {
        public int timeID;
        public int pathNum;
        public double dp;
        public double flow0;
        public double flow1;
    }

    public static class NodeZoneFlowData {
        public int timeID;
        public int zoneNum;
        public double temp;
        public double pressure;
        public double density;
    }

    public static class SimInfo {
        public int id;
        public String contamVersion;
        public int nzones;
        public int npaths;
        public int nctms;
        public int njcts;
        public int ndcts;
        public int listTimeStep;
        public int Date0;
        public int Time0;
        public int Date1;
        public int Time1;
        public int pfsave;
        public int zfsave;
        public int zcsave;
        public int nafnodes;
        public int nccnodes;
        public int afpaths;
    }

    public static class Time {
        public int timeID;
        public int dayOfYear;
        public int dayType;
        public int Time;
    }

    /**
     * Single-record holders are overwritten by each row read, so after a query they keep only the
     * last row of their table.
     */
    public AmbientCondition amCondition = new AmbientCondition();
    /**
     * Lists are only ever appended to, so filling the same instance twice doubles its rows.
     */
    public ArrayList<LinkedPathData> pathDataList = new ArrayList<LinkedPathData>();
    public ArrayList<NodeZoneFlowData> nodeZoneFlowList = new ArrayList<NodeZoneFlowData>();
    public Time time = new Time();
    public SimInfo sim = new SimInfo();
}
