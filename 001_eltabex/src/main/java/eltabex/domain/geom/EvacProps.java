package eltabex.domain.geom;

import java.io.Serializable;

import eltabex.domain.Grid;

import melvotra.util.HashPool;

/**
 * <code>EvacProps</code> encapsulates the settings of evacuation-only 
 * properties of devices. These are determined by a) whether the object 
 * is for general use, evacuation only or smoke only and b) whether 
 * there is a designated {@link Grid mesh}.
 * 
 */

public class EvacProps implements Serializable {
	
	/**
	 * Instances are interned, so equal settings share one object. Build them only through get().
	 */
	private static final HashPool<EvacProps> POOL = new HashPool<EvacProps>();
	
	static final long serialVersionUID = 1L;
	
	public static final int EVACUATION_FIREANDEVAC = 0; // default

	public static final int EVACUATION_FIREONLY = 1;

	public static final int EVACUATION_EVACONLY = 2; //evac only
	
	/**
	 * This must come after POOL, because static fields initialize in order and get() needs the
	 * pool.
	 */
	public static final EvacProps DEFAULT = get(EVACUATION_FIREANDEVAC, null);
	
	public final int evacuation;
	public final Grid mesh; // may be null
	
	private EvacProps(int evacuation, Grid mesh) {
		this.evacuation = evacuation;
		this.mesh = mesh;
	}
	
	public static EvacProps get(int evacuation, Grid mesh) {
		
		EvacProps props = new EvacProps(evacuation, mesh);
		return POOL.getExisting(props);
		
	}
	
	@Override
	public int hashCode() {
		// Uses the mesh's identity hash, matching the identity comparison in equals.
		return 0x923FFFA8 + evacuation + System.identityHashCode(mesh);
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (obj == this) return true;
		if (!(obj instanceof EvacProps)) return false;
		
		EvacProps props = (EvacProps) obj;
		return evacuation == props.evacuation && mesh == props.mesh; // identity comparison
		
	}

}
