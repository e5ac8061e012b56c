/*
 * Nodes of the results tree, which hold data from contamx simulation runs. ResultsRoot owns two
 * merged-data nodes and can search every VisRoot or ZoneVisRoot below it. Each of those roots
 * keeps a one-to-one map from a flowpath or room to its leaf. A leaf finds its own root again by
 * walking up its parents, so a lookup works in both directions. VisLeaf and ZoneVisLeaf keep full
 * time series and derive their transient current values from the first sample, both when built and
 * when deserialised. VisLeaf draws two offset line segments whose lengths follow its interpolated
 * pressure and flow values.
 */
package evdator.feature.results;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.jscience.physics.units.Unit;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.io.contamx.PrjData;

/** 
 * The nodes which represent the data in the data tree. These are the composites and leaves which
 * hold contamx data.
 * 
 */
public interface DataNode extends ICompElement {
	/**
	 * Top of the results tree; its two MergedData children are created with the root and put back
	 * after every clear, and newGroup returns null here rather than a new group.
	 */
	public static class ResultsRoot
					extends Composite<DataNode>
					implements DataNode {
		private static final long serialVersionUID = 1L;
		
		public final MergedData nodeZoneFlows = new MergedData(Intl.intl("Node-Zone Data"));;
		public final MergedData linkPathData = new MergedData(Intl.intl("Link-Path Flows"));

		public ResultsRoot() {
			super(Intl.intl("Results"));
			
			this.addAll(nodeZoneFlows, linkPathData);
		}
		
		@Override
		public void clear() {
			// super.clear() detaches every child, including the two merged nodes, so their tables
			// are emptied and they are re-added below; without the final addAll the root would
			// stay childless.
			super.clear();

			nodeZoneFlows.reset();
			linkPathData.reset();
			
			this.addAll(nodeZoneFlows, linkPathData);
		}
		
		@Override
		public Composite<DataNode> newGroup(final String label) { return null; }
		
		/**
		 * Returns a collection of the VisLeafs corresponding to a given Flowpath object, looked up in every
		 * VisRoot of the results tree.
		 * @param flowpath A flowpath for which you want to find the associated leaves
		 * @return A collection of the associated leaves from the entire results tree
		 */
		public Collection<VisLeaf> getLeavesForFlowpath(final Object flowpath) {
			if(flowpath == null)
				return Collections.emptySet();
			
			final Set<VisLeaf> leaves = new HashSet<VisLeaf>();
			
			// flatten collects VisRoot nodes from the tree, and each root contributes its mapped
			// leaf, or null when it has no entry for this flowpath.
			for(final VisRoot visRoot : this.flatten(VisRoot.class))
				leaves.add(visRoot.findCorrespondingLeaf(flowpath));
			// A HashSet holds at most one null, so one remove drops every miss; for example, three
			// roots where two map the path give {A, B, null}, which becomes {A, B}.
			leaves.remove(null);
			
			return leaves;
		}
		
		/**
		 * Returns the flowpath corresponding with the provided visualization leaf
		 * @param visleaf The visualisation leaf
		 * @return The corresponding flowpath or null
		 */
		public Object getFlowpathForVisleaf(final VisLeaf visleaf) {
			if(visleaf == null)
				return null;

			// The first VisRoot that reports containing the leaf supplies the answer and later
			// roots are not checked; its reverse lookup can still give null if the leaf was added
			// without addLeaf.
			for(final VisRoot visRoot : this.flatten(VisRoot.class))
				if(visRoot.containsDeep(visleaf))
					return visRoot.findCorrespondingFlowpath(visleaf);
			
			return null;
		}
		

		/**
		 * Returns a collection of ZoneVisLeafs corresponding to a given Room-schematic (or whatever zone object)
		 * @param zone A zone for which you want to find the associated leaves
		 * @return A collection of the associated leaves from the entire results tree
		 */
		public Collection<ZoneVisLeaf> getLeavesForZone(final Object zone) {
			if(zone == null)
				return Collections.emptySet();
			
			final Set<ZoneVisLeaf> leaves = new HashSet<ZoneVisLeaf>();
			
			// Same pattern as getLeavesForFlowpath, over ZoneVisRoot nodes keyed by zone objects;
			// the null from unmatched roots is removed below.
			for(final ZoneVisRoot visRoot : this.flatten(ZoneVisRoot.class))
				leaves.add(visRoot.findCorrespondingLeaf(zone));
			leaves.remove(null);
			
			return leaves;
		}
		

		/**
		 * Returns the room corresponding with the provided visualization leaf
		 * @param visleaf The zone visualisation leaf
		 * @return The corresponding room schematic or null
		 */
		public Object getZoneForVisleaf(final ZoneVisLeaf visleaf) {
			if(visleaf == null)
				return null;

			// The first ZoneVisRoot that reports containing the leaf answers through its reverse
			// map.
			for(final ZoneVisRoot visRoot : this.flatten(ZoneVisRoot.class))
				if(visRoot.containsDeep(visleaf))
					return visRoot.findCorrespondingRoom(visleaf);
			
			return null;
		}
	}
	
	
	/**
	 * Branch for one simulation run; it keeps the project file path and parsed project data in a
	 * private property set, and toString gives its name.
	 */
	public static class SimulationRoot
					extends Composite<DataNode>
					implements DataNode {
		private static final long serialVersionUID = 1L;
		
		private final IPropertySet d_props = new PropertySet();

		public SimulationRoot(final String name, final String prjFilePath, final PrjData prjInputData) {
			super(name);
			
			d_props.set(NodeProps.STR_PATH, prjFilePath);
			d_props.set(NodeProps.PRJDATA, prjInputData);
		}
		
		@Override
		public Composite<DataNode> newGroup(final String label) {
			return null;
		}
		
		@Override
		public String toString()
		{
			return this.getName();
		}
	}
	
	
	/**
	 * Leaf holding a text path and content in a private property set that only get(prop) reads;
	 * the generic property methods expose nothing and ignore writes.
	 */
	public static class TextData extends NamedMerlinObj implements DataNode {
		
		private static final long serialVersionUID = 1L;

		private final IPropertySet d_props = new PropertySet();

		public TextData(String name, String fullPath, String content) {
			super(name);
			d_props.set(NodeProps.STR_PATH, fullPath);
			d_props.set(NodeProps.STR_CONTENT, content);
			this.getProp(null);
		}
		
		public <T> T get(final TypedProp<T> prop)
		{
			// The cast is unchecked, so a value stored under a different type fails only where the
			// caller assigns the result.
			return (T)d_props.get(prop);
		}

		@Override
		public Set<Object> getPropTypes(int options) {
			return Set.of();
		}
		
		@Override
		public <T> void setProperty(Object property, T type) {
			//Do nothing
		}

		@Override
		public Object getProperty(Object property) {
			//Do nothing
			return null;
		}
		
	}
	
	
	
	/**
	 * Text leaf for a run log that also records whether the run failed.
	 */
	public static class XLogData extends TextData {
		private static final long serialVersionUID = 6961783786712149071L;

		private final boolean d_hasErrors;
		
		public XLogData(String name, String fullPath, String content, final int exitCode) {
			super(name, fullPath, content);
			
			// Any nonzero exit code counts as an error, negative ones included; for example, exit
			// code 1 gives true and 0 gives false.
			d_hasErrors = exitCode != 0;
		}
		
		public boolean hasErrors() { return d_hasErrors; }
	}
	

	
	
	/**
	 * Holds one DataTable that grows with each appendData call; reset() in the constructor means
	 * d_table starts as DataTable.EMPTY and is never null.
	 */
	public static class MergedData extends NamedMerlinObj implements DataNode {
		private static final long serialVersionUID = 1L;
		
		private DataTable d_table;
		
		public MergedData(final String name)
		{
			super(name);
			
			reset();
		}

		public void reset() {
			d_table = DataTable.EMPTY;
		}

		public void appendData(final DataTable dt) {
			// The table returned by append replaces the field, so the result must be assigned back
			// for the data to be kept.
			d_table = d_table.append(dt);
		}
		
		public DataTable getData() {
			return d_table;
		}

		@Override
		public Set<Object> getPropTypes(int options) {
			//Do nothing
			return Set.of();
		}

		@Override
		public <T> void setProperty(Object property, T type) {
			//Do nothing
		}

		@Override
		public Object getProperty(Object property) {
			//Do nothing
			return null;
		}
	}
	
	

	/**
	 * Groups VisLeaf nodes and keeps a bidirectional map from flowpath to leaf, which backs
	 * lookups in both directions.
	 */
	public static class VisRoot extends Composite<DataNode> implements DataNode {
		private static final long serialVersionUID = 1L;
		
		private final BidiMap<Object, VisLeaf> d_visLeafMap = new DualHashBidiMap<Object, VisLeaf>();

		public VisRoot(String name) {
			super(name);
		}
		
		/**
		 * Adds the leaf to the map and to the children together; a leaf added through add alone
		 * has no mapping, and both lookups then return null for it.
		 */
		public void addLeaf(final FlowPath path, final VisLeaf leaf) {
			d_visLeafMap.put(path, leaf);
			this.add(leaf);
		}
		
		public VisLeaf findCorrespondingLeaf(final Object flowpath) {
			return d_visLeafMap.get(flowpath);
		}
		
		public Object findCorrespondingFlowpath(final VisLeaf leaf) {
			return d_visLeafMap.getKey(leaf);
		}

		@Override
		public Composite<DataNode> newGroup(final String label) { return null; }
		
		/**
		 * Streams that lack the map field leave the final field null after defaultReadObject, so
		 * an empty map is set reflectively; any failure there is rethrown as an IOException.
		 */
		private void readObject(java.io.ObjectInputStream ois)
		throws java.io.IOException, java.lang.ClassNotFoundException {
			ois.defaultReadObject();
			
			if(d_visLeafMap == null)
				try {
					theUtil.assignFinalField(this, VisRoot.class, "d_visLeafMap", new DualHashBidiMap<Object, VisLeaf>());
				} catch (Throwable t) {
					throw new java.io.IOException(t);
				}
			
			/* Rename roots saved under the old display name. */
			if(this.getName().equals(Intl.intl("Vector Data")))
				this.setName(Intl.intl("Path Data"));
		}
	}
	
	/**
	 * Leaf for one flow path that stores time series of pressure difference and primary flow, plus
	 * a root point and direction for drawing each one as a segment.
	 */
	public static class VisLeaf extends NamedMerlinObj implements DataNode, IMerlinGeomSrc {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Magenta styles the pressure segment and green the flow segment, added in the same order
		 * as the two geometries that getGeom builds.
		 */
		private final static Color COLOR_DP = Color.MAGENTA, COLOR_FLOW0 = Color.GREEN;
		
		private final double[] d_times, d_dps, d_flow0s;

		private final Unit d_dpUnit;
		/**
		 * Current and interpolated values are transient; readObject rebuilds them from the first
		 * sample, and setAnimationData overwrites them.
		 */
		private transient double d_dp;
		private transient double d_dpInterp;
		private Point3d d_dpRoot;
		private Vector3d d_dpDir;

		private final Unit d_flow0Unit;
		private transient double d_flow0;
		private transient double d_flow0Interp;
		private Point3d d_flow0Root;
		private Vector3d d_flow0Dir;
		
		private final IPropertySet d_props = new PropertySet();
		
		public VisLeaf(	final String name,
						final double[] times,
						final double[] dps,
						final double[] flow0s,
						final Unit dpUnit,
						final Point3d dpRoot,
						final Vector3d dpDir,
						final Unit flow0Unit,
						final Point3d flow0Root,
						final Vector3d flow0Dir) {
			super(name);
			
			d_props.set(NodeProps.IS_VISIBLE, false);
			d_props.set(NodeProps.IS_STALE, false);
			
			d_times = times;
			d_dps = dps;
			d_flow0s = flow0s;
			// The dps and flow0s arrays must each hold at least one element, or indexing 0 throws
			// ArrayIndexOutOfBoundsException; the interpolated value starts equal to the current
			// one.
			d_dp = dps[0];
			d_dpInterp = d_dp;
			d_dpUnit = dpUnit;
			d_dpRoot = dpRoot;
			d_dpDir = dpDir;
			d_flow0 = flow0s[0];
			d_flow0Interp = d_flow0;
			d_flow0Unit = flow0Unit;
			d_flow0Root = flow0Root;
			d_flow0Dir = flow0Dir;
		}
		
		private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			
			if(d_times == null)
				/* Deserialisation of old format file. Use old fields to migrate to new format for this object. */
				try {
					// The old format kept values and vectors in d_props; they are read out and
					// then removed so that they do not linger in the property set.
					final UnitDouble dp = (UnitDouble)d_props.get(NodeProps.DP);
					final Point3d dpRoot = (Point3d)d_props.get(NodeProps.DP_ROOT);
					final Vector3d dpDir = (Vector3d)d_props.get(NodeProps.DP_DIR);
					final UnitDouble flow0 = (UnitDouble)d_props.get(NodeProps.FLOW0);
					final Point3d flow0Root = (Point3d)d_props.get(NodeProps.FLOW0_ROOT);
					final Vector3d flow0Dir = (Vector3d)d_props.get(NodeProps.FLOW0_DIR);

					d_props.remove(NodeProps.DP);
					d_props.remove(NodeProps.DP_ROOT);
					d_props.remove(NodeProps.DP_DIR);
					d_props.remove(NodeProps.FLOW0);
					d_props.remove(NodeProps.FLOW0_ROOT);
					d_props.remove(NodeProps.FLOW0_DIR);

					theUtil.assignFinalField(this, VisLeaf.class, "d_dpUnit", dp.getUnit());
					d_dpRoot = dpRoot;
					// Each direction is divided by its stored value because getGeom multiplies it
					// by the value again; an old length-4 vector for a dp of 2 becomes length 2.
					dpDir.scale(1.0 / dp.getRawValue());
					d_dpDir = dpDir;

					theUtil.assignFinalField(this, VisLeaf.class, "d_flow0Unit", flow0.getUnit());
					d_flow0Root = flow0Root;
					flow0Dir.scale(1.0 / flow0.getRawValue());
					d_flow0Dir = flow0Dir;

					// A migrated leaf gets a one-sample series at time 0 that holds the old value.
					theUtil.assignFinalField(this, VisLeaf.class, "d_times", new double[]{0.0});
					theUtil.assignFinalField(this, VisLeaf.class, "d_dps", new double[]{dp.getRawValue()});
					theUtil.assignFinalField(this, VisLeaf.class, "d_flow0s", new double[]{flow0.getRawValue()});
				} catch (NoSuchFieldException | IllegalAccessException e) {
					throw new IOException(e.getCause());
				}
			
			// Runs for both new and migrated data, restoring the transient fields from the first
			// sample.
			d_dp = d_dps[0];
			d_dpInterp = d_dp;
			d_flow0 = d_flow0s[0];
			d_flow0Interp = d_flow0;
		}
		
		@Override
		public DisplayGeom getDisplayGeom(final IDisplayProps props) {
			// Both edges are 6.0 wide with the default stipple, and the geometry is rebuilt from
			// the current interpolated values on each call.
			final PropsBuilder pb = new PropsBuilder();
			pb.add(	new IPrimProps.Edge(COLOR_DP, 6.0, IPrimProps.DEF_STIPPLE, 0),
					1 );
			pb.add(	new IPrimProps.Edge(COLOR_FLOW0, 6.0, IPrimProps.DEF_STIPPLE, 0),
					1 );

			return new DisplayGeom(this.getGeom(), pb);
		}
		
		/**
		 * Reads through getProperty, so the result is the current flow value in the leaf's unit,
		 * as last set by setAnimationData or setProperty.
		 */
		public UnitDouble getPrimaryFlow() {
			return (UnitDouble)getProperty(NodeProps.FLOW0);
		}
		
		public UnitDouble getDifferentialPressure() {
			return (UnitDouble)getProperty(NodeProps.DP);
		}

		public double[] getTimes() { return d_times; }
		public double[] getDifferentialPressures() { return d_dps; }
		public double[] getPrimaryFlows() { return d_flow0s; }
		
		/**
		 * Elevation is the z coordinate of the pressure segment's root, given in
		 * Geometry.LENGTH_UNIT.
		 */
		public UnitDouble getElevation() {
			return new UnitDouble(((Point3d)getProperty(NodeProps.DP_ROOT)).z, Geometry.LENGTH_UNIT);
		}

		public boolean isStale() {
			// Unboxes the stored flag, which the constructor always sets.
			return (boolean)d_props.get(NodeProps.IS_STALE);
		}

		public void setStale(boolean stale) {
			d_props.set(NodeProps.IS_STALE, stale);
		}
		
		@Override
		public boolean isVisible() {
			return (boolean)d_props.get(NodeProps.IS_VISIBLE);
		}

		@Override
		public void setVisible(boolean visible) {
			// The event fires only on an actual change, so setting the same visibility again
			// notifies no listener.
			if(visible != isVisible()) {
				d_props.set(NodeProps.IS_VISIBLE, visible);
				changedEvt(this, EvdatorData.VISIBILITY);
			}
		}

		@Override
		public void setGeom(IGeomNode node) {
			// do nothing
		}

		@Override
		public IGeomNode getGeom() {
			// Each segment runs from its root along direction × 2.5 × interpolated value; for
			// example, direction (1,0,0) with value 0.4 ends 1 unit along x, and a negative value
			// points it the other way.
			final IGeom geoms[] = new IGeom[2];
			
			final double offset = 0.05, lengthMult = 2.5;
			
			Point3d a = new Point3d(d_dpRoot);
			Vector3d dir = new Vector3d(d_dpDir);
			dir.scale(lengthMult);
			
			dir.scale(d_dpInterp); // get the interpolated value
			Point3d b = Util3D.linePoint(a, dir, 1.0);
			
			// Rotating by +π/2 for pressure and −π/2 for flow moves the two segments 0.05 to
			// opposite sides, so they do not overlap.
			offset(Math.PI/2,offset,a,b);
			geoms[0] = new LineSeg(a, b);
			
			a = new Point3d(d_flow0Root);
			dir = new Vector3d(d_flow0Dir);
			dir.scale(lengthMult);
			
			dir.scale(d_flow0Interp); // get the interpolated value
			b = Util3D.linePoint(a, dir, 1.0);
			
			offset(-Math.PI/2,offset,a,b);
			geoms[1] = new LineSeg(a, b);
			
			final IGeom geom = GeomUtil.group(geoms);
			return GeomNodeUtil.newNode(geom);
		}
		
		/**
		 * Shifts both endpoints in place by the same vector, perpendicular to the segment about
		 * +Z; a zero-length segment, for which safeNormalize returns 0, stays where it is.
		 */
		private void offset(double angle, double distMeters, Point3d a, Point3d b) {
			Vector3d v = Util3D.vector(a, b);
			if(Util3D.safeNormalize(v, 0.0) == 0.0)
				return;
			
			v = Util3D.rotate(v, melvotra.geometry.Util3D.VEC3D_ZPOS,angle);
			v.scale(distMeters);
			a.add(v);
			b.add(v);
		}
		
		@Override
		public Set<Object> getPropTypes(int options) {
			// Keys listed for property-based access: name, visibility, pressure, flow and the
			// pressure root.
			return Set.of (NamedMerlinObj.NAME, EvdatorData.VISIBILITY, 
					NodeProps.DP, NodeProps.FLOW0, NodeProps.DP_ROOT);
		}

		@Override
		public <T> void setProperty(Object property, T type) {
			// Keys are compared by identity; pressure and flow are converted into the leaf's own
			// units, and they change only the current value, not the interpolated one that getGeom
			// draws.
			if(property == EvdatorData.VISIBILITY)
				setVisible((boolean)type);
			else if(property == NamedMerlinObj.NAME)
				setName((String)type);
			else if(property == NodeProps.DP)
				d_dp = ((UnitDouble)type).get(d_dpUnit);
			else if(property == NodeProps.DP_ROOT)
				d_dpRoot = (Point3d)type;
			else if(property == NodeProps.DP_DIR)
				d_dpDir = (Vector3d)type;
			else if(property == NodeProps.FLOW0)
				d_flow0 = ((UnitDouble)type).get(d_flow0Unit);
			else if(property == NodeProps.FLOW0_ROOT)
				d_flow0Root = (Point3d)type;
			else if(property == NodeProps.FLOW0_DIR)
				d_flow0Dir = (Vector3d)type;
			else
				d_props.set((IPropertySet.Prop)property, type);
		}

		@Override
		public Object getProperty(Object property) {
			// Pressure and flow come back as new UnitDouble objects, while the root and direction
			// objects are the stored instances, so changing them changes this leaf.
			if(property == EvdatorData.VISIBILITY)
				return isVisible();
			else if(property == NamedMerlinObj.NAME)
				return getName();
			else if(property == NodeProps.DP)
				return new UnitDouble(d_dp, d_dpUnit);
			else if(property == NodeProps.DP_ROOT)
				return d_dpRoot;
			else if(property == NodeProps.DP_DIR)
				return d_dpDir;
			else if(property == NodeProps.FLOW0)
				return new UnitDouble(d_flow0, d_flow0Unit);
			else if(property == NodeProps.FLOW0_ROOT)
				return d_flow0Root;
			else if(property == NodeProps.FLOW0_DIR)
				return d_flow0Dir;
			else if(getPropTypes(0).contains(property))
				return d_props.get((IPropertySet.Prop)property);
			else
				return null;
		}
		
		public String getSimulationName() {
			// Uses the name of the nearest SimulationRoot ancestor, or the localised "unknown"
			// when there is none.
			return getParentObject(SimulationRoot.class)
							.map(simRoot -> simRoot.getName())
							.orElse(Intl.intl("unknown"));
		}
		
		/**
		 * Getting the flowpath corresponding to this visual leaf using double parent reverse
		 * referencing.
		 * @return The flowpath corresponding to this
		 */
		public Object getCorrespondingFlowpath() {
			// Finds the nearest VisRoot ancestor and looks this leaf up in its reverse map, giving
			// null when there is no such ancestor or no mapping.
			return getParentObject(VisRoot.class)
							.map(visRoot -> visRoot.findCorrespondingFlowpath(this))
							.orElse(null);
		}
		
		/**
		 * Find the nearest parent object with a certain type.
		 * 
		 * @param parentClass The class you want to find in the parents
		 * @return The parent of this element with the specified type, if it exists; empty if no parent is found
		 */
		private <T extends IMerlinObj> Optional<T> getParentObject(final Class<T> parentClass) {
			// Climbs the parents until one is an instance of parentClass; it stops with empty at a
			// parent that is not an IMerlinObj, or at the top of the tree, where it reaches null.
			Object nextParent = this.getParent();
			
			while(nextParent != null && !parentClass.isAssignableFrom(nextParent.getClass()))
				if(nextParent instanceof IMerlinObj nextParentAsMerlinObj)
					nextParent = nextParentAsMerlinObj.getParent();
				else
					return Optional.empty();
			
			// The cast holds because the loop exits only on null or on an instance of parentClass.
			return Optional.ofNullable((T)nextParent);
		}
		
		
		/**
		 * Sets the interpolated data, in doing so also firing an event to redraw the vector.
		 */
		public void setAnimationData(final double dp, final double dpInterp,
										final double flow0, final double flow0Interp)
		{
			// getGeom uses the interpolated values and the getters use the current ones; the event
			// names both properties so that listeners can redraw.
			d_dp = dp;
			d_dpInterp = dpInterp;
			d_flow0 = flow0;
			d_flow0Interp = flow0Interp;

			changedEvt(NodeProps.DP, NodeProps.FLOW0);
		}
	}

	
	/**
	 * Same structure as VisRoot, but maps room objects to ZoneVisLeaf nodes.
	 */
	public static class ZoneVisRoot
					extends Composite<DataNode>
					implements DataNode {
		private static final long serialVersionUID = 1L;
		
		private final BidiMap<Object, ZoneVisLeaf> d_visLeafMap = new DualHashBidiMap<Object, ZoneVisLeaf>();

		public ZoneVisRoot(String name) {
			super(name);
		}
		
		/**
		 * Map and children are updated together, so that lookups in both directions find this
		 * leaf.
		 */
		public void addLeaf(final SchematicRoom room, final ZoneVisLeaf leaf) {
			d_visLeafMap.put(room, leaf);
			this.add(leaf);
		}
		
		public ZoneVisLeaf findCorrespondingLeaf(final Object room) {
			return d_visLeafMap.get(room);
		}
		
		public Object findCorrespondingRoom(final ZoneVisLeaf leaf) {
			return d_visLeafMap.getKey(leaf);
		}

		@Override
		public Composite<DataNode> newGroup(final String label) { return null; }
		
		/**
		 * Restores an empty map reflectively when the stream holds no map, rethrowing failures as
		 * IOException.
		 */
		private void readObject(final ObjectInputStream ois)
		throws IOException, ClassNotFoundException {
			ois.defaultReadObject();
			
			if(d_visLeafMap == null)
				try {
					theUtil.assignFinalField(this, ZoneVisRoot.class, "d_visLeafMap", new DualHashBidiMap<Object, ZoneVisLeaf>());
				} catch (Throwable t) {
					throw new IOException(t);
				}
		}
	}
	
	/**
	 * Leaf for one zone that keeps time series of temperature, pressure, density and per-key
	 * concentration, with current values taken from the first sample.
	 */
	public static class ZoneVisLeaf
					extends NamedMerlinObj
					implements DataNode {
		
		private static final long serialVersionUID = 1L;
		
		private final double[] d_times;
		private final double[] d_temperatures, d_pressures, d_densities;
		/**
		 * Each key maps to its own concentration series, and every series must hold at least one
		 * element.
		 */
		private final Map<String, double[]> d_concentrations;

		private final Unit d_temperatureUnit, d_pressureUnit, d_densityUnit;
		
		private final IPropertySet d_props = new PropertySet();
		
		/**
		 * Transient, and rebuilt by readObject; no method in this class changes them after that.
		 */
		private transient double d_temperature, d_pressure, d_density;
		private transient Map<String, Double> d_concentration;

		public ZoneVisLeaf(	final String name,
							final double[] times,
							final Unit temperatureUnit,
							final double[] temperatures,
							final Unit pressureUnit,
							final double[] pressures,
							final Unit densityUnit,
							final double[] densities,
							final Map<String, double[]> concentrations) {
			super(name);
			
			d_props.set(NodeProps.IS_VISIBLE, false);
			d_props.set(NodeProps.IS_STALE, false);
			
			d_times = times;
			d_temperatures = temperatures;
			d_pressures = pressures;
			d_densities = densities;
			d_concentrations = concentrations;

			d_temperatureUnit = temperatureUnit;
			d_pressureUnit = pressureUnit;
			d_densityUnit = densityUnit;

			// Each series must be non-empty, or indexing 0 throws ArrayIndexOutOfBoundsException.
			d_temperature = d_temperatures[0];
			d_pressure = d_pressures[0];
			d_density = d_densities[0];
			
			d_concentration = new HashMap<>();
			
			// Takes the first value of each key, so that {"CO2": [400, 410]} gives a current map
			// of {"CO2": 400.0}.
			for(final Map.Entry<String, double[]> concentration : d_concentrations.entrySet())
				d_concentration.put(concentration.getKey(), concentration.getValue()[0]);
		}
		
		private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			
			// Recomputes the transient snapshots in the same way as the constructor, since they
			// are not stored in the stream.
			d_temperature = d_temperatures[0];
			d_pressure = d_pressures[0];
			d_density = d_densities[0];
			
			d_concentration = new HashMap<>();
			
			for(final Map.Entry<String, double[]> concentration : d_concentrations.entrySet())
				d_concentration.put(concentration.getKey(), concentration.getValue()[0]);
		}

		public boolean isStale() {
			return (boolean)d_props.get(NodeProps.IS_STALE);
		}

		public void setStale(boolean stale) {
			d_props.set(NodeProps.IS_STALE, stale);
		}

		@Override
		public Set<Object> getPropTypes(int options) {
			return Set.of(NamedMerlinObj.NAME,
							EvdatorData.VISIBILITY);
		}

		@Override
		public <T> void setProperty(Object property, T type) {
			// Only the name has its own field; every other key, visibility included, is cast to
			// IPropertySet.Prop and stored in d_props.
			if(property == NamedMerlinObj.NAME)
				setName((String)type);
			else
				d_props.set((IPropertySet.Prop)property, type);
		}

		@Override
		public Object getProperty(Object property) {
			// Visibility is read from d_props, and keys outside getPropTypes return null.
			if(property == NamedMerlinObj.NAME)
				return getName();
			else if(getPropTypes(0).contains(property))
				return d_props.get((IPropertySet.Prop)property);
			else
				return null;
		}
		
		public double[] getTimes() { return d_times; }
		public double[] getTemperatures() { return d_temperatures; }
		public double[] getPressures() { return d_pressures; }
		public double[] getDensities() { return d_densities; }
		
		/**
		 * Returns the key view of the concentration map rather than a separate set.
		 */
		public Set<String> getConcentrationKeys() { return d_concentrations.keySet(); }
		/**
		 * Returns null for a key with no concentration series.
		 */
		public double[] getConcentrations(final String key) { return d_concentrations.get(key); }
		
		/**
		 * Current temperature in the unit supplied at construction; pressure and density below
		 * work the same way.
		 */
		public UnitDouble getTemperature() {
			return new UnitDouble(d_temperature, d_temperatureUnit);
		}

		public UnitDouble getPressure() {
			return new UnitDouble(d_pressure, d_pressureUnit);
		}

		public UnitDouble getDensity() {
			return new UnitDouble(d_density, d_densityUnit);
		}
		
		
		/**
		 * Name of the nearest SimulationRoot ancestor, or the localised "unknown".
		 */
		public String getSimulationName() {
			return getParentObject(SimulationRoot.class)
							.map(simRoot -> simRoot.getName())
							.orElse(Intl.intl("unknown"));
		}
		
		/**
		 * Getting the room corresponding to this visual leaf using double parent reverse
		 * referencing.
		 * @return The room corresponding to this
		 */
		public Object getCorrespondingRoom() {
			// Reverse lookup in the nearest ZoneVisRoot ancestor, giving null when there is no
			// such ancestor or no mapping.
			return getParentObject(ZoneVisRoot.class)
							.map(visRoot -> visRoot.findCorrespondingRoom(this))
							.orElse(null);
		}
		
		
		/**
		 * Find the nearest parent object with a certain type.
		 * 
		 * @param parentClass The class you want to find in the parents
		 * @return The parent of this element with the specified type, if it exists; empty if no parent is found
		 */
		private <T extends IMerlinObj> Optional<T> getParentObject(final Class<T> parentClass) {
			// Same walk as VisLeaf.getParentObject: it stops at the first ancestor of the class,
			// and returns empty at a parent that is not an IMerlinObj or at the top of the tree.
			Object nextParent = this.getParent();
			
			while(nextParent != null && !parentClass.isAssignableFrom(nextParent.getClass()))
				if(nextParent instanceof IMerlinObj nextParentAsMerlinObj)
					nextParent = nextParentAsMerlinObj.getParent();
				else
					return Optional.empty();
			
			return Optional.ofNullable((T)nextParent);
		}
	}
}
