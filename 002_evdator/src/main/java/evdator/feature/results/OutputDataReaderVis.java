/*
 * Turns the link path results in the SQLite output into scaled direction vectors for drawing flow
 * paths. getLineSegsResults opens one connection and reads the time, pressure-difference and Flow0
 * series for each input path whose reference object is a FlowPath. It then rescales all segments
 * together, so that the largest absolute dp and the largest absolute flow over every path and time
 * step both map to length 1. Each segment's base ray comes from the flow path's geometry, anchored
 * at one end according to its direction flag.
 */
package evdator.feature.results;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

import melvotra.geometry.Ray3d;
import melvotra.geometry.Util3D;

import evdator.feature.flowpaths.FlowPath;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjData.AirFlowPath;

class OutputDataReaderVis {
	/**
	 * Holds one path's time series plus the factors applied to its base direction; the first
	 * constructor sets both factors to 1, the copy constructor shares the original's arrays and
	 * ray and changes only the factors.
	 */
	public static class LineSegData {
		public final AirFlowPath refObj;
		public final String refObjDesc;
		public final Ray3d baseGeom; // for base orientation and length
		public final double[] times;
		public final double[] dps;
		public final double[] flow0s;
		public final double scaleFactorDp;
		public final double scaleFactorFlow0;

		public LineSegData(AirFlowPath refObj, String refObjDesc, Ray3d baseGeom, double[] times, double[] dps,
				double[] flow0s) {
			this.refObj = refObj;
			this.refObjDesc = refObjDesc;
			this.baseGeom = baseGeom;
			this.times = times;
			this.dps = dps;
			this.flow0s = flow0s;
			this.scaleFactorDp = 1.0;
			this.scaleFactorFlow0 = 1.0;
		}

		public LineSegData(LineSegData original, double dpScale, double flow0Scale) {
			this.refObj = original.refObj;
			this.refObjDesc = original.refObjDesc;
			this.baseGeom = original.baseGeom; //exact copy - only vector changing is scale factor
			this.times = original.times;
			this.dps = original.dps;
			this.flow0s = original.flow0s;
			this.scaleFactorDp = dpScale;
			this.scaleFactorFlow0 = flow0Scale;
		}
	}

	/**
	 * Returns an empty list when no path yields data or on an immediate SQL error; an error part
	 * way through still normalizes the segments read before it.
	 */
	public static List<LineSegData> getLineSegsResults(final PrjData inputData, final File prjFile, final String extn) {
		List<LineSegData> lineSegs = new ArrayList<>();

		final String baseName = FilenameUtils.getBaseName(prjFile.getPath());
		File f = new File(prjFile.getParentFile(), baseName + extn);

		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
			Statement stmt = connection.createStatement();
			stmt.setQueryTimeout(1);

			// read line segment first-order data from SQLITE3 tables
			for (AirFlowPath afp : inputData.airFlowPathList) {
				// iterate through list of input/output reference pairs and read all needed
				// table data into objects
				LineSegData data = getLineSegData(afp, stmt);

				if (data != null) {
					lineSegs.add(data);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (lineSegs.isEmpty()) {
			return Collections.emptyList();
		}

		return normalize(lineSegs);
	}

	/*
	 * Scales all line segments by the largest absolute dp and flow0 values
	 */
	private static List<LineSegData> normalize(List<LineSegData> unscaled) {
		// Starts below any absolute value, so the first sample replaces it.
		double dpMax = -Double.MAX_VALUE;
		double flow0Max = -Double.MAX_VALUE;

		for(LineSegData lineSeg : unscaled) {
			for(double dp : lineSeg.dps) {
				dpMax = Math.max(dpMax, Math.abs(dp));
			}
			
			for(double flow0 : lineSeg.flow0s) {
				flow0Max = Math.max(flow0Max, Math.abs(flow0));
			}
		}
		
		// A zero maximum, meaning every sample is zero, keeps scale 1 instead of dividing by zero;
		// e.g. a largest |dp| of 40 gives dpScale 0.025, so a 40 Pa segment draws at exactly its
		// base length.
		final double dpScale = dpMax != 0.0 ? 1.0 / dpMax : 1.0;
		final double flow0Scale = flow0Max != 0.0 ? 1.0 / flow0Max : 1.0;
		
		List<LineSegData> scaled = new ArrayList<>(unscaled.size());
		for(LineSegData lineSegData : unscaled) {
			scaled.add(new LineSegData(lineSegData, dpScale, flow0Scale));
		}
		return scaled;
	}

	private static LineSegData getLineSegData(PrjData.AirFlowPath afp, final Statement stmt) throws SQLException {
		// Paths whose reference object is not a FlowPath return null, and the caller skips them.
		if (afp.refObj instanceof FlowPath) {
			final FlowPath fp = (FlowPath) afp.refObj;
			final Ray3d baseGeom = getResultsPathBaseGeom(fp);
			final String desc = fp.getName();

			// Selects only this path's rows by its number; a null time from the LEFT JOIN is read
			// by getDouble as 0.
			final String query = String.format("SELECT T.Time, LP.dP, LP.Flow0\n"
					+ "FROM LINKPATHDATA AS LP\n"
					+ "LEFT JOIN TIME AS T ON LP.TimeID = T.TimeID\n"
					+ "WHERE LP.PathNumber == %1$d;\n", afp.nr);

			List<Double> times = new ArrayList<>();
			List<Double> dps = new ArrayList<>();
			List<Double> flow0s = new ArrayList<>();

			try (ResultSet rs = stmt.executeQuery(query)) {
				while (rs.next()) {
					times.add(rs.getDouble(1));
					dps.add(rs.getDouble(2));
					flow0s.add(rs.getDouble(3));
				}
			}

			return new LineSegData(afp, desc, baseGeom, ArrayUtils.toPrimitive(times.toArray(new Double[0])),
					ArrayUtils.toPrimitive(dps.toArray(new Double[0])),
					ArrayUtils.toPrimitive(flow0s.toArray(new Double[0])));

		}

		return null;
	}

	/**
	 * Picks the anchor point and normal for the path's ray: an exterior path uses whichever end
	 * has a zone, with that end's normal for one orientation and its negation for the other, while
	 * an interior path uses its own start and end data.
	 */
	private static Ray3d getResultsPathBaseGeom(FlowPath fp) {
		final Point3d startPt;
		final Vector3d startNorm;
		final Point3d endPt;
		final Vector3d endNorm;

		// we want the end of the flow path that is in a zone
		if (fp.isExterior() && fp.getStartZone() != null) {
			startPt = new Point3d(fp.get(FlowPath.START_LOCATION));
			startNorm = new Vector3d(fp.get(FlowPath.START_NORMAL));
			endPt = new Point3d(fp.get(FlowPath.START_LOCATION));
			endNorm = Util3D.negate(fp.get(FlowPath.START_NORMAL));
		} else if (fp.isExterior() && fp.getEndZone() != null) {
			startPt = new Point3d(fp.get(FlowPath.END_LOCATION));
			startNorm = Util3D.negate(fp.get(FlowPath.END_NORMAL));
			endPt = new Point3d(fp.get(FlowPath.END_LOCATION));
			endNorm = new Vector3d(fp.get(FlowPath.END_NORMAL));
		} else {
			assert !fp.isExterior();
			startPt = new Point3d(fp.get(FlowPath.START_LOCATION));
			startNorm = new Vector3d(fp.get(FlowPath.START_NORMAL));
			endPt = new Point3d(fp.get(FlowPath.END_LOCATION));
			endNorm = new Vector3d(fp.get(FlowPath.END_NORMAL));
		}

		// When DIRECTION is false the ray starts at the end point along the end normal, otherwise
		// at the start point along the start normal, always with length 1; for an exterior path
		// both points are the same location.
		final boolean flipDirection = fp.get(FlowPath.DIRECTION);
		if (!flipDirection) {
			return new Ray3d(endPt, endNorm, 1);
		} else {
			return new Ray3d(startPt, startNorm, 1);
		}

	}
}
