package evdator.data.schematics.geom;

import java.awt.Color;
import java.util.Collection;

import melvotra.util.Pair;

import evdator.data.schematics.ISchematicObj;
import evdator.io.inferno.IInfernoComp;

/**
 * 
 * A schematic component.
 * 
 */
public interface ISchematicComp extends ISchematicObj, IInfernoComp {
	
	/**
	 * Face group numbers used in room render models. Walls and ceiling take BOUNDARY, the floor
	 * takes NON_BOUNDARY.
	 */
	static final int MODELID_NON_BOUNDARY = 0;
	static final int MODELID_BOUNDARY = 1;
	
	/**
	 * all model IDs provided by applications should be greater than this
	 */
	static final int MODELID_CUSTOM_BEGIN = 100;
	
	/**
	 * Returns the display color of this comp. If null,
	 * then the default color applies.
	 * @return
	 */
	Color getColor();
	
	/**
	 * @param color the color to set, or null for default
	 */
	void setColor(Color color);
	
	/**
	 * @param opacity from 0-1
	 */
	void setOpacity(float opacity);
	
	/**
	 * Returns the opacity in the closed interval <0-1>
	 * @return
	 */
	float getOpacity();
	
	/**
	 * Adds this comp's connectors to the given collection. This has no effect on non-connectable comps.
	 * @param conns
	 */
	void getConnectors(Collection<? super ISchematicConnector> conns);
	
	/**
	 * Returns the special primitives (walls, furniture) that conflict
	 * with this object.
	 * @return an empty collection if no conflicts, else the list of conflicts
	 */
	Collection<Pair<ISchematicComp, ConflictType>> getConflicts();
	
	/**
	 * Returns whether this comp is enabled.
	 * @return
	 */
	boolean isEnabled();
	
	/**
	 * The kind of conflict reported in pairs by getConflicts.
	 */
	public static enum ConflictType {
		
		/** This object intersects with an edge of another component */
		EDGE,
		
		/** This object forms a non-manifold with another component */
		NON_MANIFOLD
	}
}
