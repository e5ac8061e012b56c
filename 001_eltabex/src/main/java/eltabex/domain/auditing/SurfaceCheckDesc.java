/*
 * Audits a model's enabled surface-bearing obstructions and reports, for each boundary surface,
 * the peak heat release, supply or exhaust volume, or supply or exhaust velocity, depending on the
 * check type and option flags. getModelWarnings walks each object's rasterized faces, or its own
 * local faces when rasterization yields nothing or the write-geometry option is set, and hands
 * each face with its surface to updateSurfMaps. That method turns the surface's boundary condition
 * into a value, scaled by the ramp peak from getMaxRate and by face area from getArea, and folds
 * it into one of five per-surface maps through mapPrimaryFlow or mapSecondaryFlow. addWarnings
 * then turns every map entry into one warning.
 */
package eltabex.domain.auditing;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * The type decides which family of maps an instance can fill (HRR, supply or exhaust), and the
 * flags decide which values within that family are computed and reported.
 */
public class SurfaceCheckDesc implements ICheckDesc {
	private static final long serialVersionUID = 1L;

	public enum Type {
		HRR, SUPPLY, EXHAUST
	}
	
	// define the type of surface check
	private Type d_type  = Type.HRR;
	
	// option flags
	public boolean d_maxHrr = true;
	/**
	 * These public flags gate both the computation in updateSurfMaps and the reporting in
	 * getModelWarnings; setOptions writes all three at once.
	 */
	public boolean d_maxVol = true;
	public boolean d_maxVel = true;
	
	/**
	 * Defaults to an HRR check with every flag set.
	 */
	public SurfaceCheckDesc() {}
	
	public SurfaceCheckDesc(Type t) {
		this.d_type = t;
	}
	
	@Override
	public Collection<ModelWarning> getModelWarnings(PyroMod mod, ModelCheck check) {
		Collection<ModelWarning> warns = new ArrayList<>();
		// Keeps only enabled members that carry surfaces, taken from the full nested membership of
		// the obstruction group.
		Collection<IPyroObject> surfaceObjects = theUtil.filter(mod.getObstructions().getDeepMembers(), o -> o instanceof ISurfObj && o.isEnabled());
		
		// create map for storing computed values pairing with associated surface object
		HashMap<Surface, UnitDouble> surfHRRMap  = new HashMap<Surface, UnitDouble>();
		// All maps are keyed by Surface, so faces from different objects that share one surface
		// combine into a single entry and a single warning.
		HashMap<Surface, UnitDouble> surfSupplyVolMap  = new HashMap<Surface, UnitDouble>();
		HashMap<Surface, UnitDouble> surfExhaustVolMap  = new HashMap<Surface, UnitDouble>();
		HashMap<Surface, UnitDouble> surfSupplyVelMap  = new HashMap<Surface, UnitDouble>();
		HashMap<Surface, UnitDouble> surfExhaustVelMap  = new HashMap<Surface, UnitDouble>();

		// gather list of surfaces associated with surface objects
	    for( IPyroObject inst : surfaceObjects ) {
	    	// cast to iSurfObj as that's all we care about
	    	ISurfObj surfObj = (ISurfObj)inst;
	    	
			// rasterize object
			FDSRasterization rasterization = mod.getRasterizations();
			
			// Each object is rasterized on its own; a null result or one with no geometry sends it
			// to the local-geometry path below.
			FDSObjectRasterization surfRaster = rasterization.rasterize( surfObj );
			// check to see if object was rasterized
			boolean noRaster = surfRaster == null || surfRaster.geoms.length==0;
			// also use the object's own geometry if this obstruction has option 128 set
			boolean isGeom = (surfObj instanceof IObstruction) && ((IObstruction)surfObj).getOptions(IObstruction.OPTION_WRITEGEOM);
			// The local faces are used directly, so their areas come from the object's own
			// geometry rather than from the grid-aligned raster.
			if (noRaster || isGeom) {
				List<IFace> primitiveFaces = GeomUtil.explode(surfObj.getGeom().getLocalGeom(), IFace.class);
				Surface[] primitiveSurfaces = surfObj.getSurfaces();
				// Rule: either one surface per face or one surface for all faces; with more than
				// one surface but fewer than there are faces, the index on the next line goes out
				// of bounds.
				assert(primitiveSurfaces.length == primitiveFaces.size() || primitiveSurfaces.length == 1 );
				for (int i=0;i<primitiveFaces.size();++i)
				{
					Surface surfc = primitiveSurfaces.length==1 ? primitiveSurfaces[0] : primitiveSurfaces[i];
					updateSurfMaps(primitiveFaces.get(i), surfc, surfHRRMap, surfSupplyVolMap, surfExhaustVolMap, surfSupplyVelMap, surfExhaustVelMap);
				}
			} else {
				for (Pair<IGeom,FaceProps[]> r : surfRaster.geoms)
				{
					List<IFace> primitiveFaces = GeomUtil.explode(r.v1, IFace.class);
					FaceProps[] rasterProps = r.v2;
					// Same rule as above: a single FaceProps applies to every face of this raster
					// piece, otherwise there is one per face.
					assert(rasterProps.length == 1 || rasterProps.length == primitiveFaces.size());
					for (int i=0;i<primitiveFaces.size();++i)
					{
						FaceProps rp = rasterProps.length==1 ? rasterProps[0] : rasterProps[i];
						updateSurfMaps(primitiveFaces.get(i), rp.surface, surfHRRMap, surfSupplyVolMap, surfExhaustVolMap, surfSupplyVelMap, surfExhaustVelMap);
					}
				}
			}	
 	    }
	    
	    // add warnings based on option flags
	    if (this.d_maxHrr)
	        addWarnings(warns, Intl.intl("Max HRR"), surfHRRMap, check.getName());
	    // A map that the current type never fills stays empty and adds nothing, so for a SUPPLY
	    // check the exhaust call yields no warnings.
	    if (this.d_maxVol) {
	        addWarnings(warns, Intl.intl("Max Supply Volume"), surfSupplyVolMap, check.getName());
	        addWarnings(warns, Intl.intl("Max Exhaust Volume"), surfExhaustVolMap, check.getName());
	    }
	    if (this.d_maxVel) {
	    	addWarnings(warns, Intl.intl("Max Supply Velocity"), surfSupplyVelMap, check.getName());
	    	addWarnings(warns, Intl.intl("Max Exhaust Velocity"), surfExhaustVelMap, check.getName());
	    }
	    
	    // return list of warnings
		return warns;
	}
	
	// helper method to assemble ModelWarnings from value maps
	private void addWarnings(Collection<ModelWarning> w, String message, Map<Surface, UnitDouble> valueMap, String name) {
	    // HashMap iteration order is unspecified, so the order of warnings can vary between runs;
	    // values are shown with three decimals.
	    for (Map.Entry<Surface, UnitDouble> entry : valueMap.entrySet())
	        w.add(new ModelWarning(name,
	                message,
	                entry.getValue().format(new DecimalFormat("0.000")),
	                entry.getKey()));
	}
	
	// helper method to compute values and update value maps as needed
	private void updateSurfMaps(IFace primitive, Surface surface, Map<Surface, UnitDouble> surfaceHRRMap, Map<Surface, UnitDouble> surfaceSupplyVolMap, 
	        Map<Surface, UnitDouble> surfaceExhaustVolMap, Map<Surface, UnitDouble> surfaceSupplyVelMap, Map<Surface, UnitDouble> surfaceExhaustVelMap) {     
	    // define source units
	    Unit hrrUnit = UnitSystem.getSource(UnitSystem.HRRPUA).getUnit().multiply(UnitSystem.getSource(UnitSystem.AREA).getUnit());
	    // These are source units, so new entries start at zero in the same unit system that the
	    // computed values use.
	    Unit flowVelUnit = UnitSystem.getSource(UnitSystem.VELOCITY).getUnit();
	    // Volume flow is built as source volume per second.
	    Unit flowVolUnit = UnitSystem.getSource(UnitSystem.VOLUME).getUnit().divide(SI.SECOND);
        // HRR
		if (this.d_type.equals(Type.HRR)) {
		    if (surface.getSurfDesc() instanceof BurnerSurfDesc && this.d_maxHrr) {
	            BurnerSurfDesc surfDesc = (BurnerSurfDesc) surface.getSurfDesc();
                if (surfDesc.d_heatRelease.d_type instanceof HeatRelease.HRRType) {
                    // calculate needed values
		            HeatRelease.HRRType hrrType = (HeatRelease.HRRType) surfDesc.d_heatRelease.d_type;
                    // Example: 500 per unit area with a ramp peaking at 1.2 gives 600; on a 2 unit
                    // area face that is 1200.
                    UnitDouble rate = getMaxRate(hrrType.val, hrrType.func);
                    UnitDouble val =  rate.multiply(getArea(primitive));
                    // initialize entry
                    surfaceHRRMap.computeIfAbsent(surface, s -> new UnitDouble(0.0, hrrUnit));
                    // update entry
                    surfaceHRRMap.put(surface, surfaceHRRMap.get(surface).add(val));
               }
		    }
		// SUPPLY
		} else if (surface.getSurfDesc() instanceof BlowerSurfDesc && this.d_type.equals(Type.SUPPLY)) {
            BlowerSurfDesc surfDesc = (BlowerSurfDesc) surface.getSurfDesc();
		    // With a given volume flux the velocity depends on the face area, so velocity is the
		    // per-face (primary) value and the volume is the fixed (secondary) one.
		    if (surfDesc.d_airFlow.d_rate instanceof AirFlow.VolumeFlux) {
                // define primary and secondary values
		        AirFlow.VolumeFlux volFlux = (AirFlow.VolumeFlux) surfDesc.d_airFlow.d_rate;
                if (this.d_maxVel)
                    mapPrimaryFlow(primitive, surface, volFlux, surfaceSupplyVelMap, flowVelUnit, false);
                if (this.d_maxVol)
                    mapSecondaryFlow(surface, volFlux, surfaceSupplyVolMap, flowVolUnit, true);
		            
		    } else if (surfDesc.d_airFlow.d_rate instanceof AirFlow.NormalVel) {
                // define primary and secondary values
		        AirFlow.NormalVel normalVel = (AirFlow.NormalVel) surfDesc.d_airFlow.d_rate;
		        // With a given normal velocity the roles swap: volume is velocity times face area
		        // per face, and velocity is the fixed value.
		        if (this.d_maxVol)
					mapPrimaryFlow(primitive, surface, normalVel, surfaceSupplyVolMap, flowVolUnit, true);
		        if (this.d_maxVel)
                    mapSecondaryFlow(surface, normalVel, surfaceSupplyVelMap, flowVelUnit, false);
		    }
		// EXHAUST
		} else if (surface.getSurfDesc() instanceof InFlowSurfDesc && this.d_type.equals(Type.EXHAUST)) {
            InFlowSurfDesc surfDesc = (InFlowSurfDesc) surface.getSurfDesc();
            // Same split as the supply branch, but written into the exhaust maps.
            if (surfDesc.d_airFlow.d_rate instanceof AirFlow.VolumeFlux) {
                // define primary and secondary values 
		        AirFlow.VolumeFlux volFlux = (AirFlow.VolumeFlux) surfDesc.d_airFlow.d_rate;
		        if (this.d_maxVel)
					mapPrimaryFlow(primitive, surface, volFlux, surfaceExhaustVelMap, flowVelUnit, false);
		        if (this.d_maxVol)
        		    mapSecondaryFlow(surface, volFlux, surfaceExhaustVolMap, flowVolUnit, true);
            } else if (surfDesc.d_airFlow.d_rate instanceof AirFlow.NormalVel) {
                // define primary and secondary values 
		        AirFlow.NormalVel nv = (AirFlow.NormalVel) surfDesc.d_airFlow.d_rate;
		        if (this.d_maxVol)
					mapPrimaryFlow(primitive, surface, nv, surfaceExhaustVolMap, flowVolUnit, true);
		        if (this.d_maxVel)
        		    mapSecondaryFlow(surface, nv, surfaceExhaustVelMap, flowVelUnit, false);
            }
		}
	}
    
	// helper to map a primary flow rate (i.e. flow rate that is rasterized)
	private void mapPrimaryFlow(IFace prim, Surface surf, AirFlow.ValRate flowBC, 
	        Map<Surface, UnitDouble> map, Unit unit, boolean multiply)
	{
	    // compute maximum rate and scale it by the face area
        UnitDouble rate = getMaxRate(flowBC.val, flowBC.func);
        // multiply true gives volume, velocity times area; false gives velocity, flux divided by
        // area. Example: a flux of 6 over faces of area 3 and 1.5 gives velocities 2 and 4.
        UnitDouble val = multiply ? rate.multiply(getArea(prim)) : rate.divide(getArea(prim));
        // initialize entry
        map.computeIfAbsent(surf, s -> new UnitDouble(0.0, unit));
        // sum volumetric if multiplied, action for velocity is non-op
        val = multiply ? map.get(surf).add(val) : val;
        // update entry
        map.put(surf,  UnitDouble.max(map.get(surf), val));
	}
	
    // helper to map a secondary flow rate (i.e. flow rate that is NOT rasterized)
	private void mapSecondaryFlow(Surface surf, AirFlow.ValRate valRate, Map<Surface, UnitDouble> map, Unit unit, boolean multiply) {
	    // compute maximum rate
        UnitDouble rate = getMaxRate(valRate.val, valRate.func);
        // initialize 
        map.computeIfAbsent(surf, s -> new UnitDouble(0.0, unit));
        // Here multiply does not multiply: true keeps the larger of the stored and the fixed rate,
        // while false overwrites with the rate. Both give the same value on every face of one
        // surface.
        UnitDouble val = multiply ? UnitDouble.max(map.get(surf), rate) : rate;
        // update entry
        map.put(surf, val);
    }
	
	private UnitDouble getArea( IFace prim ) {
	    Unit areaUnit = UnitSystem.getSource(UnitSystem.AREA).getUnit();
		// Polygons report their area directly; any other face is triangulated and its triangle
		// areas are summed.
		if(prim instanceof IPolygon) {
			IPolygon polyFace = (IPolygon)prim;
			return new UnitDouble(polyFace.getArea(), areaUnit);
			
		} else {
			// Triangulation parameter 0.1; the loop below reads indices three at a time, so it
			// expects their count to be a multiple of three.
			Mesh mesh = prim.triangulate(0.1);
			// sum the areas of all triangles
			double area = 0.0;
			for( int i=0; i<mesh.indices.length; ) {
				ArrayList<Point3d>verts = new ArrayList<>();
				verts.add(mesh.vertices[mesh.indices[i++]]);
				verts.add(mesh.vertices[mesh.indices[i++]]);
				verts.add(mesh.vertices[mesh.indices[i++]]);
                area += Util3D.simplePolygonArea(verts);
			}
			
			return new UnitDouble(area, areaUnit);
		}
	}
	
	// scale the rate by the largest ramp factor, if a ramp is used
	private UnitDouble getMaxRate(UnitDouble val, TimeFunction func){
		// The factor starts at 1 and is combined only upward, so a ramp that peaks below 1 never
		// lowers the rate.
		UnitDouble max = new UnitDouble(1.0, Unit.ONE);
		if( func instanceof TimeFunction.Custom ) {
			TimeFunction.Custom custom = (TimeFunction.Custom)func;
			Ramp r = (Ramp)custom.val;
			// Example: ramp factors 0, 0.5 and 1.2 give 1.2, so a rate of 100 becomes 120; with no
			// custom ramp the rate is returned times 1.
			for(Ramp.Entry e : r.getRecords() ) max = UnitDouble.max(max, e.f);
		}
		return val.multiply(max);
	}
	
	/**
	 * Changing the type alters which maps the next getModelWarnings call fills.
	 */
	public void setType(Type t) {
		this.d_type = t;
	}
	
	public void setOptions (boolean maxHrr, boolean maxVol, boolean maxVel) {
	    this.d_maxHrr = maxHrr;
	    this.d_maxVol = maxVol;
	    this.d_maxVel = maxVel;
	}
	
	public Type getType() {
		return this.d_type;
	}
}
