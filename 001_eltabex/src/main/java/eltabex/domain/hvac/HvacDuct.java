/*
 * Models an HVAC duct as a straight segment between two HvacNode endpoints, with its settings kept
 * as named properties and its time-varying volume flow kept in a separate field. Geometry is never
 * stored: getDuctGeom rebuilds a DuctGeom from the current node locations on each call, and
 * getGeom and getDisplayGeom wrap that result. Editing the geometry goes through DuctGeom handles
 * that snap a dragged endpoint to the nearest node; setGeom then writes the new node pair back
 * into NODE_ID. When a referenced node, fan or aircoil changes, the dependency methods return
 * tasks that rebuild the geometry or swap the reference.
 */
package eltabex.domain.hvac;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.treeview.TVEntryPoint;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.BoundingSphere;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.ILinearCurve;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.FlattenedProps;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class HvacDuct extends AHvacGeomComponent implements ISignalSink, IImplicitGeomSrc {
	static {
		TVEntryPoint.registerReferencedUpdateTypes(HvacNode.class, HvacAircoil.class, HvacFan.class);
	}
	private static final long serialVersionUID = -4887397052092333390L;
	/**
	 * Threshold for the arrow direction in getDisplayGeom: a volume flow below zero reverses the
	 * arrow.
	 */
	private static final UnitDouble ZERO_VF = SIUS.newud(0, UnitSystem.VOLUME_FLOW);
	public static enum Shape {
		CIRCULAR,NON_CIRCULAR;
	}
	public static enum AirflowObj {
		NONE,DAMPER,FAN,AIRCOIL,VOLFLOW;
	}
	public static final String OPT_SHAPE = "opt_shape";
	public static final String OPT_AIRFLOW = "opt_none_damper_fan";
	public static final String OPT_FRICTION_TYPE = "opt_friction_type";
	public static enum FrictionType {
		NO_FRICTION(Intl.intl("No Friction")),
		COMPUTED_FRICTION(Intl.intl("Minimum Friction")), 
		EXPLICIT(Intl.intl("Explicit")), 
		;
		public final String displayName;
		private FrictionType(String displayName) {
			this.displayName = displayName;
		}
	}
	public transient String d_n1;
	public transient String d_n2;
	private TimeBasedValue<UnitDouble> d_volflow;
	private IInPin d_inPin;
	
	private static final Color DUCT_COLOR = new Color(0xFFA500); // orange
	/**
	 * Two edge styles in the duct colour: a wider one at 3 and a darker one at 1.
	 */
	private static final IPropsSrc DISPLAY_GEOM_STYLE = new FlattenedProps(
			new IPrimProps.Edge(DUCT_COLOR,3,IPrimProps.DEF_STIPPLE,0),
			new IPrimProps.Edge(DUCT_COLOR.darker(),1,IPrimProps.DEF_STIPPLE,0));
	
	public HvacDuct(final String id) {
		super(id);
		setDefaults(this);
		d_inPin = new OneLogicInPin(this);
		// The flow starts at zero volume flow with a default time function, so getVolflow is
		// non-null on a newly built duct.
		d_volflow = new TimeBasedValue<UnitDouble>(SIUS.newud(0, UnitSystem.VOLUME_FLOW), 
				TimeFunction.newDefault());
	}

	/**
	 * Upgrades serialized ducts that lack the friction-type option, deriving it from ROUGHNESS:
	 * null gives NO_FRICTION, 0 gives COMPUTED_FRICTION, and any other value gives EXPLICIT.
	 */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (!isPropDefined(OPT_FRICTION_TYPE)) {
			final UnitDouble roughness = (UnitDouble)getProp("ROUGHNESS");
			if (roughness == null) {
				setProp(OPT_FRICTION_TYPE,FrictionType.NO_FRICTION);
			} else if (roughness.getValueNoUnit() == 0) {
				setProp(OPT_FRICTION_TYPE,FrictionType.COMPUTED_FRICTION);
			} else {
				setProp(OPT_FRICTION_TYPE,FrictionType.EXPLICIT);
			}
		}
		// fill in defaults for WAYPOINTS and NETWORK_ID when they are missing
		if (!isPropDefined("WAYPOINTS")) {
			setProp("WAYPOINTS",Collections.<Point3d> emptyList());
		}
		if (!isPropDefined("NETWORK_ID")) {
			setProp("NETWORK_ID",null);
		}
	}

	public TimeBasedValue<UnitDouble> getVolflow() {
		return d_volflow;
	}

	/**
	 * Skips equal values, so changedEvt fires only on a real change; this is the only path for
	 * volume flow, which setProp rejects.
	 */
	public void setVolflow(final TimeBasedValue<UnitDouble> func) {
		if (theUtil.equal(d_volflow,func)) {
			return;
		}
		d_volflow = func;
		changedEvt();
	}

	private static void setDefaults(final HvacDuct obj) {
		obj.setProp("TYPE_ID","DUCT");
		obj.setProp(OPT_SHAPE,Shape.CIRCULAR);
		obj.setProp("DIAMETER",new UnitDouble(1,NonSI.FOOT));
		obj.setProp("AREA",new UnitDouble(0,SI.METER.pow(2)));
		obj.setProp("PERIMETER",new UnitDouble(0,SI.METER));
		obj.setProp("opt_none_damper_fan",AirflowObj.NONE);
		obj.setProp("FAN_ID",null);
		obj.setProp("AIRCOIL_ID",null);
		obj.setProp("LENGTH",null);
		obj.setProp("LOSS",Arrays.asList(new UnitDouble(0,Unit.ONE),new UnitDouble(0,Unit.ONE)));
		// Two null slots, so NODE_ID always has two entries before any node is attached; the
		// index-0/1 reads elsewhere depend on this.
		obj.setProp("NODE_ID",Arrays.asList((HvacNode)null,(HvacNode)null));
		obj.setProp("REVERSE",false);
		obj.setProp("ROUGHNESS",new UnitDouble(0.001,SI.METER));
		// Because the default roughness is nonzero, a new duct starts in EXPLICIT friction mode.
		obj.setProp("opt_friction_type",FrictionType.EXPLICIT);
		obj.setProp("WAYPOINTS",Collections.<Point3d> emptyList());
		obj.setProp("NETWORK_ID",null);
	}

	/**
	 * An explicit LENGTH wins. Without one, the length is the distance between the two nodes, and
	 * the fallback is 1 m while either node is missing. The node distance is expressed in
	 * Geometry.LU, not necessarily metres.
	 */
	public UnitDouble getFinalLength() {
		final UnitDouble len = (UnitDouble)getProp("LENGTH");
		if (len != null) {
			return len;
		}
		final List<HvacNode> nodeIds = (List<HvacNode>)getProp("NODE_ID");
		if (nodeIds.size() >= 2) {
			final HvacNode node1 = nodeIds.get(0);
			final HvacNode node2 = nodeIds.get(1);
			if (node1 != null && node2 != null) {
				return getDistance(node1,node2);
			}
		}
		return new UnitDouble(1,SI.METER);
	}

	public Task taskSetWaypoints(final List<Point3d> waypoints) {
		// The current list is captured now, so the task holds both the old and the new list and
		// its set callback writes whichever one it is given into WAYPOINTS.
		final List<Point3d> oldWaypoints = (List<Point3d>)getProp("WAYPOINTS");
		final List<Point3d> newWaypoints = waypoints;
		return new AReplaceRefTask<List<Point3d>>(oldWaypoints,newWaypoints) {
			@Override
			protected void set(final List<Point3d> obj) {
				setProp("WAYPOINTS",obj);
			}
		};
	}

	public static UnitDouble getDistance(final HvacNode node1, final HvacNode node2) {
		final double dist = node1.getLocation().distance(node2.getLocation());
		return new UnitDouble(dist,Geometry.LU);
	}

	@Override
	public void takeDepSnapshot(final DepList deps) {
		super.takeDepSnapshot(deps);
		addDep(deps,"AIRCOIL_ID");
		addDep(deps,"FAN_ID");
		addDep(deps,"NODE_ID");
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(final T old, final Set<T> objs) {
		super.removeInvalidReplacements(old,objs);
		if (old instanceof HvacNode) {
			Util.keepIfNullOr(objs,HvacNode.class);
			final List<HvacNode> nodeIds = (List<HvacNode>)getProp("NODE_ID");
			for (final HvacNode n : nodeIds) {
				if (n != null && n != old) {
					objs.remove(n);
				}
			}
		} else if (old instanceof HvacAircoil) {
			Util.keepIfNullOr(objs,HvacAircoil.class);
		} else if (old instanceof HvacFan) {
			Util.keepIfNullOr(objs,HvacFan.class);
		}
	}

	@Override
	public Task taskUpdateDep(final IPyroObject dep, final Collection<Object> changes) {
		// A change to any of these objects only alters the derived geometry, so the task just
		// marks this duct changed.
		if (dep instanceof HvacNode || dep instanceof HvacAircoil || dep instanceof HvacFan) {
			return GeomUtil.taskChanged(this);
		}
		return super.taskUpdateDep(dep,changes);
	}

	@Override
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
		if (old instanceof HvacNode) {
			final List<HvacNode> nodes = getNodes();
			// Records every slot that holds the old node; both ends can refer to it, e.g. [A, A]
			// with old A gives indexes {0, 1}.
			final List<Integer> ixList = new ArrayList<Integer>();
			for (int m = 0; m < nodes.size(); m++) {
				if (nodes.get(m) == old) {
					ixList.add(m);
				}
			}
			final int[] ixes = theUtil.toIntArray(ixList);
			return new AReplaceRefTask<HvacNode>(old,replacement) {
				@Override
				protected void set(final HvacNode obj) {
					// Works on a copy so the stored NODE_ID list is replaced through setNodes
					// rather than mutated in place; each recorded index receives the new node.
					final List<HvacNode> nodes = new ArrayList<HvacNode>(getNodes());
					for (final int ix : ixes) {
						nodes.set(ix,obj);
					}
					setNodes(nodes.get(0),nodes.get(1));
				}
			};
		} else if (old instanceof HvacAircoil) {
			return new AReplaceRefTask<HvacAircoil>(old,replacement) {
				@Override
				protected void set(final HvacAircoil obj) {
					setAircoil(obj);
				}
			};
		} else if (old instanceof HvacFan) {
			return new AReplaceRefTask<HvacFan>(old,replacement) {
				@Override
				protected void set(final HvacFan obj) {
					setFan(obj);
				}
			};
		}
		return super.taskReplaceDep(old,replacement);
	}

	private void setAircoil(final HvacAircoil obj) {
		// The reference and the airflow option are written together so they stay consistent: a
		// null aircoil sets NONE, otherwise AIRCOIL.
		pauseUpdates();
		setProp("AIRCOIL_ID",obj);
		final AirflowObj airflowOpt = (obj == null) ? AirflowObj.NONE : AirflowObj.AIRCOIL;
		setProp("opt_none_damper_fan",airflowOpt);
		resumeUpdates();
	}

	private void setFan(final HvacFan obj) {
		// Same pairing as setAircoil: a null fan sets NONE, otherwise FAN.
		pauseUpdates();
		setProp("FAN_ID",obj);
		final AirflowObj airflowOpt = (obj == null) ? AirflowObj.NONE : AirflowObj.FAN;
		setProp("opt_none_damper_fan",airflowOpt);
		resumeUpdates();
	}

	public Collection<IPyroGeomSrc> getDefiningObjs(final Collection<IPyroGeomSrc> objs) {
		// Both NODE_ID entries are added, including null slots.
		objs.addAll(getNodes());
		return objs;
	}

	public List<HvacNode> getNodes() {
		return (List<HvacNode>)getProp("NODE_ID");
	}

	public void setNodes(final HvacNode node1, final HvacNode node2) {
		setNodes(Arrays.asList(node1,node2));
	}

	public void setNodes(final List<HvacNode> nodes) {
		// NODE_ID must have exactly two entries, because other code reads indexes 0 and 1
		// directly.
		assert nodes.size() == 2;
		setProp("NODE_ID",nodes);
	}

	public void setProp(final String key, final Object value) {
		assert !key.equals("VOLUME_FLOW") : "Use HvacDuct.setVolflow() instead.";
		super.setProp(key,value);
	}

	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}

	@Override
	public Object clone() {
		final HvacDuct clone = (HvacDuct)super.clone();
		// The pin is cloned with the clone as its argument, and the flow is cloned too, so the
		// copy shares neither with the original.
		clone.d_inPin = (IInPin)d_inPin.clone(clone);
		clone.d_volflow = d_volflow.clone();
		return clone;
	}

	@Override
	public boolean equals(final Object obj) {
		// Besides the superclass state, two ducts compare equal only if their input pins are
		// equal.
		return (obj instanceof HvacDuct) && super.equals(obj) && d_inPin.equals(((HvacDuct)obj).d_inPin);
	}

	/**
	 * Returns true if the passed node is attached
	 * to this duct.
	 */
	public boolean isNodeAttached(final HvacNode node) {
		final List<HvacNode> nodes = (List<HvacNode>)getProp("NODE_ID");
		if (!nodes.isEmpty()) {
			return node.equals(nodes.get(0)) || node.equals(nodes.get(1));
		}
		return false;
	}

	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps props) {
		IGeomNode geom = getGeom();
		if (geom == GeomNodeUtil.EMPTY_NODE) {
			return DisplayGeom.EMPTY;
		}
		final Object airflow = getProp(OPT_AIRFLOW);
		// Only FAN and VOLFLOW ducts get a flow arrow, and only when a flow value exists and both
		// nodes are set.
		final boolean isFan = AirflowObj.FAN.equals(airflow) || AirflowObj.VOLFLOW.equals(airflow);
		if (isFan && getVolflow() != null && getVolflow().val != null 
				&& getDuctGeom() instanceof DuctGeom) {
			final DuctGeom ductGeom = (DuctGeom)getDuctGeom();
			Point3d a = ductGeom.p1;
			Point3d b = ductGeom.p2;
			// For a negative flow, the endpoints swap so the arrow points from p2 toward p1.
			if (((UnitDouble)getVolflow().val).lt(ZERO_VF,0)) {
				a = ductGeom.p2;
				b = ductGeom.p1;
			}
			final double ductLen = a.distance(b);
			// arrow occupies 30% of duct length, up to a max of 0.3 meters.
			final double szt = Math.min(0.3,0.3/ductLen);
			final Point3d headPt = Util3D.linesegPoint(a,b,0.5 + 0.5*szt);
			final Point3d baseOnDuct = Util3D.linesegPoint(a,b,0.5 - 0.5*szt);
			// The two barbs are the head-to-base vector turned ±15° about +Z. The resulting
			// triangle is added next to the duct line in a combined node.
			final Point3d b1 = Util3D.add(headPt,Util3D.rotate(
					Util3D.vector(headPt,baseOnDuct),Util3D.VEC3D_ZPOS,
					Math.toRadians(15)));
			final Point3d b2 = Util3D.add(headPt,Util3D.rotate(
					Util3D.vector(headPt,baseOnDuct),Util3D.VEC3D_ZPOS,
					Math.toRadians(-15)));
			final IGeomNode extra = GeomNodeUtil.newNode(new Triangle(b1,b2,headPt));
			geom = GeomNodeUtil.newNode(Arrays.asList(geom,extra));
		}
		return new DisplayGeom(geom,DISPLAY_GEOM_STYLE);
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getDuctGeom());
	}

	public IGeom getDuctGeom() {
		final List<HvacNode> nodes = getNodes();
		// Without both nodes there is no segment, so the duct has empty geometry and
		// getDisplayGeom returns DisplayGeom.EMPTY.
		if (nodes.size() >= 2 && nodes.get(0) != null && nodes.get(1) != null) {
			return new DuctGeom(nodes.get(0),nodes.get(1));
		}
		return EmptyGeom.INSTANCE;
	}

	@Override
	public void setGeom(final IGeomNode geom) {
		// The node tree is flattened to a single local geometry first, so only a tree that reduces
		// to a DuctGeom updates the nodes.
		setGeom(geom.flatten().getLocalGeom());
	}

	public void setGeom(final IGeom geom) {
		// Any other geometry type is ignored; the duct changes only by swapping its nodes.
		if (geom instanceof DuctGeom) {
			final DuctGeom dg = (DuctGeom)geom;
			final List<HvacNode> nodes = new ArrayList<HvacNode>(2);
			nodes.add(dg.node1);
			nodes.add(dg.node2);
			setProp("NODE_ID",nodes);
		}
	}

	/**
	 * A line segment whose endpoints are copied from the node locations at construction. Identity
	 * comes from the two node references, not from the coordinates.
	 */
	public static class DuctGeom extends LineSeg {
		private static final long serialVersionUID = -6451536396755602607L;
		public final HvacNode node1;
		public final HvacNode node2;

		public DuctGeom(final HvacNode node1, final HvacNode node2) {
			super(node1.getLocation(),node2.getLocation());
			this.node1 = node1;
			this.node2 = node2;
		}

		@Override
		public LineSeg optimize(final IPointOptimizer pool) {
			return this;
		}

		@Override
		public LineSeg transform(final TransformInfo ti, final int options) {
			return this;
		}

		@Override
		public boolean equals(final Object obj) {
			return (obj == this) || (obj instanceof DuctGeom
					&& (((DuctGeom)obj).node1 == node1) && (((DuctGeom)obj).node2 == node2));
		}

		@Override
		public LineSeg negate() {
			// Reversing swaps the nodes, so the segment runs from node2 to node1.
			return new DuctGeom(node2,node1);
		}

		public void generateManipHandles(final Consumer<? super IHandle> handles) {
			// Each end gets its own handle, index 0 for node1 and index 1 for node2.
			handles.accept(new Handle(this,0));
			handles.accept(new Handle(this,1));
		}
		
		protected static class Handle extends ILinearCurve.Handle {
			public Handle(final DuctGeom geom, final int ix) {
				super(geom,ix);
			}

			@Override
			public boolean equals(final Object obj) {
				return (obj == this) || ((obj instanceof Handle) && super.equals(obj));
			}

			@Override
			public Pair<SnapMode,IIsectFilter> getPickFilter() {
				// While an endpoint is dragged, picking sees only HvacNodes that pass
				// getNodeFilter.
				return new Pair<SnapMode,IIsectFilter>(SnapMode.FILTERED_ONE_PASS,new DefaultFilter(HvacNode.class) {
					@Override
					public boolean acceptPickObject(final Object obj) {
						return (obj instanceof HvacNode) && getNodeFilter().test((HvacNode)obj);
					}
				});
			}

			protected LineSeg newGeom(final LineSeg originalGeom, final int modIx, final Point3d p1, final Point3d p2) throws Exception {
				final DuctGeom dgeom = (DuctGeom)originalGeom;
				final HvacNode[] nodes = {dgeom.node1,dgeom.node2};
				// modIx is the index where we need to search for the nearest node.
				final Point3d searchPoint = (modIx == 0) ? p1 : p2;
				// the test's size is very small, just enough to include the search
				// point and allow for some double error.
				final ITest<AABox> tester = new BoundingSphere(searchPoint,1e-6);
				// search
				final CollResult<IDisplayableGeomSrc,HvacNode> result = new CollResult<IDisplayableGeomSrc,HvacNode>(HvacNode.class);
				// Collects every HvacNode whose geometry meets the tiny sphere around the dropped
				// point.
				EltaBex.getApp().getMediator().getGeomLocator().find(tester,result,false,true);
				// find the most appropriate/closest of the objects that satisfy the test.
				HvacNode closest = null;
				double closestDist = Double.POSITIVE_INFINITY;
				for (final HvacNode node : result.coll) {
					final Point3d loc = node.getLocation();
					final double dist = searchPoint.distance(loc);
					if (dist < closestDist) {
						closestDist = dist;
						closest = node;
					}
				}
				// No node at the dropped point means the edit fails; an endpoint can never be left
				// free in space.
				if (closest == null) {
					throw new Exception();
				}
				// Only the dragged end changes; the other end keeps its original node.
				nodes[modIx] = closest;
				return new DuctGeom(nodes[0],nodes[1]);
			}
		}
	}

	public static Predicate<HvacNode> getNodeFilter() { return s_nodeFilter; }
	
	/**
	 * A node is accepted only if it belongs to a domain and getOpenDuctCount, given the number of
	 * ducts already connected in that domain, returns a positive count.
	 */
	private static final Predicate<HvacNode> s_nodeFilter = new Predicate<HvacNode>() {
		@Override
		public boolean test(HvacNode o) {
			final PyroMod domain = o.getDomain();
			if (domain == null) {
				return false;
			}
			final int numDucts = HvacUtil.getConnectedDucts(domain.getObstructions(),o).size();
			final int remaining = o.getOpenDuctCount(numDucts);
			return 0 < remaining;
		}		
	};	
}
