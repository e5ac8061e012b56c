package evdator.data.schematics.geom;

import java.io.Serializable;
import java.util.Collection;

import melvotra.geometry.IParametric3D;
import melvotra.units.UnitDouble;

/**
 * 
 * A connector connects rooms.
 * 
 */
public interface ISchematicConnector extends ISchematicComp, Serializable {
	
	static final long serialVersionUID = 4477101711640351489L;
	
	/**
	 * A string-valued key, filled in through the private static helper below.
	 */
	Object STATE = begin$STATE();
	private static Object begin$STATE() { return "ISchematicConnector.STATE"; }
	
	/**
	 * The rooms this connector joins.
	 */
	ISchematicRoom[] getConnectedComps();
	
	/**
	 * Whether this connector leads out rather than to another room.
	 */
	boolean isExit();
	
	/**
	 * Returns the width of this connector, in distance units
	 * @return
	 */
	UnitDouble getUDWidth();
	
	/**
	 * Returns the room providing "outward" extension to this,
	 * or null if none.
	 * @param room
	 * @return
	 */
	SchematicRoom getExtraGeom(ISchematicRoom room);
	
	
	/**
	 * Returns the shared edges between this connector and the given room
	 * @return
	 */
	Collection<? extends IParametric3D> getSharedEdges(ISchematicRoom room);
}
