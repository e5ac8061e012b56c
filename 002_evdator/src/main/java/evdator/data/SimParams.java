/*
 * Holds the simulation's numeric settings as public fields, with defaults set by field
 * initializers. `reset`, `restoreFrom` and `equals` all walk the public fields by reflection, so a
 * new public field takes part in them automatically. `readObject` fills defaults for fields that
 * older serialized streams lack. The navmesh refinement mode picks which refinement fields feed
 * the face options and mesh builder parameters.
 */
package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Objects;

import org.jscience.physics.units.SI;

import melvotra.geometry.nmt.Face;
import melvotra.units.UnitDouble;

import evdator.actions.InfernoGeomBuilder;
import evdator.geom.Geometry;

/**
 * Contains numeric parameters of the simulation.
 */
public class SimParams implements Serializable{
	static final long serialVersionUID = 1L;

	public boolean runTimeMaxFlag = true;
    public UnitDouble runTimeMax= new UnitDouble(60*60, SI.SECOND);
	public boolean showVis = false;

	public static enum NavMeshRefinement {
		NONE,
		EDGE_LENGTH,
		TRIANGLE_AREA
	}
	public NavMeshRefinement navmeshRefinement = NavMeshRefinement.NONE;
	//only valid when navmeshRefinement==EDGE_LENGTH
	public UnitDouble maxEdgeLength = new UnitDouble(2.5, SI.METER);
	//only valid when navmeshRefinement==EDGE_LENGTH
	public double minAngle = 0;
	//only valid when navmeshRefinement==TRIANGLE_AREA
	public UnitDouble maxTriangleArea = new UnitDouble(2,SI.METER.pow(2));

	/** Simulated time step. */
	public UnitDouble dtSim = new UnitDouble(0.025,SI.SECOND);
	/** Visual time step. */
	public UnitDouble dtVis = new UnitDouble(0.25,SI.SECOND);
	public UnitDouble dtStatus = new UnitDouble(0.5,SI.SECOND);
	public UnitDouble dtCSV = new UnitDouble(1, SI.SECOND);
	@Deprecated
	public UnitDouble dtSnapshot = new UnitDouble(120,SI.SECOND);
	public boolean printPerformance = false;

	public double edgeError = 0.1;
	public double faceError = 0.1;

	public SimParams() {

	}

	public void reset() {
		// A fresh instance carries every initializer default, so copying its non-null fields puts
		// all public fields back to their defaults.
		restoreFrom(new SimParams());
	}

	/** Copies over all non-null fields (including deprecated ones) */
	public void restoreFrom(SimParams sp) {
		Field[] fields = getClass().getFields();
		for (Field f: fields) {
			try {
				// Primitive fields come back boxed and are never null, so they are always copied;
				// reference fields are assigned by reference, so both objects then share the same
				// `UnitDouble` instances.
				if (f.get(sp) != null) f.set(this, f.get(sp));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/** Check if fields are identical.
	 * Ignores fields marked @Deprecated.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this==obj)
			return true;
		if (!(obj instanceof SimParams))
			return false;
		SimParams sp = (SimParams)obj;
		Field[] fields = getClass().getFields();
		for (Field f: fields) {
			// Deprecated fields such as `dtSnapshot` are skipped here, yet `restoreFrom` still
			// copies them.
			if (f.getAnnotation(Deprecated.class) != null) continue;
			
			try {
				Object val1 = f.get(this);
				Object val2 = f.get(sp);
				if (!Objects.equals(val1, val2)) return false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	private void readObject(ObjectInputStream ois)
	        throws IOException, ClassNotFoundException {
	    ois.defaultReadObject();
		// Streams written without this field leave it null. This must run before the next line,
		// which fills `maxTriangleArea` and would otherwise always make the inferred mode
		// TRIANGLE_AREA.
		if (navmeshRefinement == null) navmeshRefinement = (maxTriangleArea != null) ? NavMeshRefinement.TRIANGLE_AREA : NavMeshRefinement.NONE;
		if (maxTriangleArea == null) maxTriangleArea = (new SimParams()).maxTriangleArea;
		// A double that is missing from the stream reads as 0, so 0 is treated as absent and reset
		// to 0.1; a saved value of 0 also becomes 0.1.
		if (faceError == 0) faceError = 0.1;
		if (edgeError == 0) edgeError = 0.1;
	}

	public Face.RefinementOptions getFaceRefinementOptions() {
		switch (navmeshRefinement) {
		case EDGE_LENGTH:
			return new Face.RefinementOptions(minAngle);
		case TRIANGLE_AREA:
			return new Face.RefinementOptions(maxTriangleArea.get(Geometry.AREA_UNIT), 0);
		case NONE:
		default:
			return Face.NO_REFINEMENT;
		}
	}

	/**
	 * In EDGE_LENGTH mode the face options carry only `minAngle`; the length cap reaches the
	 * builder through this method instead.
	 */
	public InfernoGeomBuilder.Param getMeshBuilderParams() {
		Face.RefinementOptions refOptions = getFaceRefinementOptions();
		UnitDouble maxEdgeLen;
		switch (navmeshRefinement) {
			case EDGE_LENGTH:
				maxEdgeLen = maxEdgeLength;
				break;
			case TRIANGLE_AREA:
				double area = maxTriangleArea.get(Geometry.AREA_UNIT);

				// Side length of an equilateral triangle with the given area
				double len = Math.sqrt(area) * 2. / 3. * Math.pow(3, 0.75);

				// The formula equals 2·√area/3^0.25, so the default area of 2 gives about 2.149
				// length units.
				maxEdgeLen = new UnitDouble(len, Geometry.LENGTH_UNIT);
				break;
			case NONE:
			default:
				// NONE sets no practical cap on edge length.
				maxEdgeLen = new UnitDouble(Double.MAX_VALUE, SI.METER);
				break;
		}
		return new InfernoGeomBuilder.Param(maxEdgeLen, refOptions);
	}
}
