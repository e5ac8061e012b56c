package evdator.data.schematics.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.elem.ElementUniform;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.ISurrogate;
import melvotra.util.Pair;
import melvotra.util.Predicates;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;

/** 
 * Base implementation of schematic geometry (excluding connectors). This geometry must be comprised of
 * only planar faces.
 * 
 */
public interface ISchematicRoom extends ISchematicComp, ISurrogate {
	
	public static enum Type {
		
		/** Represents a generic zone, ie. a volume that is bounded by walls */
		ZONE(Intl.intl("Zone"),
				Intl.intl("Represents a volume. Flow Paths can be placed on zone floors and walls\nto connect to adjacent zones or to ambient."),
				true, true),
		
		/** Represents the ceiling component of a zone. A Flow Path connector can be on the ceiling. */
		CEILING(Intl.intl("Ceiling"),
				Intl.intl("Represents the ceiling of the building. Flow paths can be placed on a\nceiling to connect the zone below to ambient."),
				false, false);
		
		
		private Type(String name, String desc, boolean hasWalls, boolean isWritable) {
			this.name = name;
			this.desc = desc;
			this.hasWalls = hasWalls;
			this.isWritable = isWritable;
		}
		
		public final String name;
		public final String desc;
		
		/** if true, then this is a zone, even though it might be "writeonly" */
		public final boolean hasWalls;
		
		/** if false, then the room is "writeonly" */
		public final boolean isWritable;
		
		/**
		 * Matches by identity against this constant, so it picks only rooms of exactly this type.
		 */
		public Predicate<? super ISchematicRoom> roomFilter() {
			return (r->r.getType() == this);
		}
	}
	
	public static interface IComponent extends Serializable { }
	public static interface IFloorComponent extends IComponent { }
	public static interface ICeilingComponent extends IComponent { }
	
	/**
	 * Marks which room component a primitive belongs to. Primitives without one get the uniform
	 * default, null.
	 */
	public static final Elements.ElemProp<IComponent> COMPONENT_ELEMENT = new Elements.ElemProp<>(
			1404609423, "COMPONENT", IComponent.class, new ElementUniform(null));
	
	public static final DefaultFloorComponent DEFAULT_FLOOR_COMPONENT = DefaultFloorComponent.INSTANCE;
	
	public static final IPropertySet.Prop<UnitDouble> AREA = new IPropertySet.Prop<>(
			"ISchematicRoom.AREA", new UnitDouble(0.0, SI.METER.pow(2)));
	
	public static final IPropertySet.Prop<UnitDouble> VOLUME = new IPropertySet.Prop<>(
			"ISchematicRoom.VOLUME", new UnitDouble(0.0, SI.METER.pow(3)));
	
	public static final IPropertySet.Prop<UnitDouble> HEIGHT = new IPropertySet.Prop<>(
			"ISchematicRoom.HEIGHT", new UnitDouble(0.0, SI.METER));
	
	public static final IPropertySet.Prop<Type> TYPE = new IPropertySet.Prop<>(
			"ISchematicRoom.TYPE", Type.ZONE);
	
	/**
	 * Gets or computes the area of this room.
	 * May be expensive.
	 * 
	 * @return
	 */
	UnitDouble getArea();
	
	/**
	 * Gets the volume of this room. The volume is the product of the floor's height
	 * and this room's area.
	 * May be expensive.
	 * 
	 * @return
	 */
	default UnitDouble getVolume() {
		UnitDouble height = getHeight();
		UnitDouble area = getArea();
		return area.multiply(height);
	}
	
	/**
	 * Gets the height of this room. This is the height of the floor it's assigned to,
	 * or zero if this room type has no walls.
	 * @return
	 */
	default UnitDouble getHeight() {
		if (!getType().hasWalls)
			return new UnitDouble(0.0, Geometry.LENGTH_UNIT);
		
		Floor floor = getLevel();
		// With no floor, the HEIGHT default of 0 m applies.
		return floor == null ? ISchematicRoom.HEIGHT.defVal : floor.getHeight();
	}
	
	Type getType();
	
	/**
	 * Returns the render model for this room.<br />
	 * <br />
	 * All primitives in the returned {@code Model} much have their groups set:<br />
	 * {@link ISchematicComp#MODELID_BOUNDARY} is boundary, or walls (includes ceiling).<br />
	 * {@link ISchematicComp#MODELID_NON_BOUNDARY} is floor.
	 * All additional (application-defined) geometry must have a group number greater than
	 * {@link ISchematicComp#MODELID_CUSTOM_BEGIN}.
	 * 
	 * @return
	 */
	Model getModel();
	
	/**
	 * Returns the nearest Floor ancestor in the domain hierarchy, or null when the room has no
	 * domain.
	 */
	default Floor getLevel() {
		final EvdatorData domain = (EvdatorData) getDomain();
		if (domain == null)
			return null;
		return domain.hierarchy.getAncestor(this, false, Floor.class, Predicates.alwaysTrue());
	}
	
	default Predicate<Edge> getBoundaryEdgeFilter() {
		// Edges with no faces are left out even when they are in the boundary group.
		return (edge -> (!edge.faces.isEmpty())
				&& edge.partOfGroup(MODELID_BOUNDARY));
	}
	
	boolean isModelCached();
	
	/**
	 * Called when the assigned floor's height is changed.
	 */
	void floorHeightChanged();	
	
	/*
	 * Inherited schematic obj methods and vars
	 */
	@Override
	IGeomNode getGeom();
	
	/**
	 * Gets the actual z location of this room for a projected location with Z=0.<br />
	 * Obtain the actual location of this room on a floor comp (given the floor elevation has been
	 * applied to this room).
	 * <br />
	 * This is expensive.
	 * 
	 * @param loc
	 * @return
	 */
	default Point3d getZProjectedLoc(Point3d loc) {
		ISchematicRoom room = this;
		// Raised by 0.001 so a point lying exactly on the floor face is still hit by the downward
		// ray.
		final Point3d tolLoc = Util3D.add(loc, new Point3d(0, 0, 0.001));
		final Collection<GeomUtil.FindResult> isects = GeomUtil.findRoomIsects(
				Collections.singleton(room), 
				(() -> {}), 
				tolLoc, Util3D.VEC3D_ZNEG, Double.MAX_VALUE, 
				(r, comp) -> !(comp instanceof IWallComponent));
		
		// Null when nothing lies below the point. Otherwise the first result returned is used.
		if (isects.isEmpty())
			return null;
		else
			return isects.iterator().next().p;
	}
	
	final class DefaultFloorComponent implements IFloorComponent {
		
		private static final long serialVersionUID = 1l;

		public static final DefaultFloorComponent INSTANCE = new DefaultFloorComponent();
		
		private DefaultFloorComponent() { }
		
		/**
		 * Keeps the singleton after deserialization, so identity comparisons with INSTANCE still
		 * hold.
		 */
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	};
	
	/** Primitive patches/faces making up a room. Must be planar. */
	public static interface IPatch extends IComponent {
		
		/**
		 * Returns the NMT representation of this patch.
		 * 
		 * @param room the room this comp belongs to
		 * @param modifiable if a new model should be made
		 * @return the model and face with this data, or null if no NMT representation is possible
		 */
		Pair<Model, Face> toNmt(ISchematicRoom room, boolean modifiable);
		
	}
	
	public static class NmtPatch implements IPatch {

		private static final long serialVersionUID = 1l;
		
		public final Model model;
		public final Face face;
		
		public NmtPatch(Model model, Face face) {
			this.model = model;
			this.face = face;
		}
		
		@Override
		public Pair<Model, Face> toNmt(ISchematicRoom room, boolean modifiable) {
			if (modifiable) {
				// Only this face, its edges and its vertices are copied, so the clone holds
				// exactly one face.
				Model clone = model.clone(
						(v -> v.isAdjacent(face)), 
						(e -> e.faces.contains(face)),
						(f -> f == face));
				return new Pair<>(clone, clone.getFaces().iterator().next());
			} else
				return new Pair<>(model, face);
		}
	}
	
	/** Primitive wall patches/faces making up a room. Must be planar. */
	public static interface IWallComponent extends IPatch {
		
		/**
		 * Returns the final extruded polygon of this wall part. Must not
		 * be self-intersecting.<br />
		 * <br />
		 * The polygon is in render-ordered points (CCW), whereas the face returned by {@link #toNmt}
		 * may have its points in any ordering.
		 * 
		 * @return
		 */
		IPolygon toPoly(ISchematicRoom room);
		
		/**
		 * Subdivides and returns the subdivisions of this wall by (un)adjoining
		 * polygons made by other rooms.
		 * @param searchHint if not null, only the sub face containing this point is returned
		 * @param nearRooms rooms to test against
		 * @return a collection of sub faces, or an empty collection if all subdivisions
		 * are revoked
		 */
		default Collection<? extends IPatch> subdivide(
				ISchematicRoom srcRoom,
				Point3d searchHint,
				Collection<? extends ISchematicRoom> nearRooms) {
			
			if (nearRooms.isEmpty())
				return Collections.singleton(this);
			
			// Only walls of nearby rooms whose bounds meet this wall's bounds, within 1e-9, are
			// used.
			final AABox search = getBounds(srcRoom);
			final List<Pair<ISchematicRoom, IWallComponent>> otherWalls = new ArrayList<>();
			
			for (ISchematicRoom room: nearRooms) {
				room.getGeom().find(search, (fprim, ctmt)->{
					Optional<IComponent> comp = fprim.elements.getElement(COMPONENT_ELEMENT);
					comp.filter(c -> (c instanceof IWallComponent))
							.map(c->((IWallComponent)c))
							.filter(wall -> wall.getBounds(room).test(search, 1e-9).positive)
							.ifPresent(c -> otherWalls.add(new Pair<>(room, c)));
				});
			}
			
			if (otherWalls.isEmpty())
				return Collections.singleton(this);
			
			//collect other elements
			final Pair<Model, Face> thisModel = toNmt(srcRoom, true);
			if (thisModel == null)
				return Collections.singleton(this);
			
			// This wall's face goes in with group 0 (MODELID_NON_BOUNDARY) and other walls' faces
			// with group 1. The final getFaces(MODELID_NON_BOUNDARY) then returns only this wall's
			// pieces.
			thisModel.v2.groups = new int[] { 0 };
			final int[] otherGroups = new int[] { 1 };
			
			for (Pair<ISchematicRoom, IWallComponent> otherWall: otherWalls) {
				// Other walls are only read, so their models are not copied.
				Pair<Model, Face> otherFace = otherWall.v2.toNmt(otherWall.v1, false);
				if (otherFace == null)
					continue;
				thisModel.v1.addFace(otherFace.v2, otherGroups);
			}
			
			// With a hint, returns only the piece at that point, or an empty list if no piece is
			// there.
			if (searchHint != null) {
				Face face = thisModel.v1.findFace(searchHint);
				
				if (face != null)
					return Collections.singleton(new NmtPatch(thisModel.v1, face));
				else
					return Collections.emptyList();
			}
			
			//finally, fetch SUB faces belonging to the new model
			return thisModel.v1.getFaces(MODELID_NON_BOUNDARY).stream()
					.map(f -> new NmtPatch(thisModel.v1, f))
					.collect(Collectors.toList());
		}
		
		/**
		 * Rebuilds the polygon on every call.
		 */
		default AABox getBounds(ISchematicRoom room) {
			return toPoly(room).getBoundingBox(new AABox());
		}
		
		/**
		 * Returns the computed normal of this component
		 * @return
		 */
		Vector3d getNormal();
	};
}
