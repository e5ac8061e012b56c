/*
 * Keeps a GeomLocator in step with changing displayable geometry by deferring re-indexing. add and
 * update only record the geometry in an identity-based dirty set, while remove takes it out of the
 * locator and the set at once. Every bounds query and every getLocator call first runs
 * updateDirty, which passes each pending geometry to the locator's update so it is indexed with
 * its current bounds. Geometry added for the first time is indexed the same way.
 */
package evdator.geom;

import java.util.ArrayList;
import java.util.Set;

import melvotra.geometry.AABox;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.LinkedIdentityHashSet;

import evdator.data.EvdatorData;

public class GeomLocation {
    
    private final GeomLocator d_locator;
    
    private Set<IDisplayableGeomSrc> d_dirtyGeom;
    
    public GeomLocation(EvdatorData data) {
        d_locator = new GeomLocator(data);
        clearDirty();
    }
    
    private void clearDirty()
    {
        d_dirtyGeom = new LinkedIdentityHashSet<IDisplayableGeomSrc>();
    }
    
    public AABox getBounds() {
        return getLocator().getBounds();
    }

    public void add(IDisplayableGeomSrc geom) {
        d_dirtyGeom.add(geom);
    }
    
    public void remove(IDisplayableGeomSrc geom) {
        d_locator.remove(geom);
        d_dirtyGeom.remove(geom);
    }
    
    public void update(IDisplayableGeomSrc geom) {
        d_dirtyGeom.add(geom);
    }
    
    public AABox getBounds(Object obj) {
        return getLocator().getBounds(obj);
    }
    
    public GeomLocator getLocator() {
        updateDirty();
        return d_locator;
    }
    
    /** allow manual updating of geom location */
    public synchronized void updateDirty() {
        if(d_dirtyGeom.isEmpty()) {
            return;
        }
        // Copy the set and then replace it before updating, so the loop works on a snapshot and
        // any later marks go into the new set.
        final ArrayList<IDisplayableGeomSrc> dirty = new ArrayList<>(d_dirtyGeom);
        clearDirty();
        
        final int count = dirty.size();
        for(int i = 0; i < count; i++) {
            d_locator.update(dirty.get(i));
        }
    }
}
