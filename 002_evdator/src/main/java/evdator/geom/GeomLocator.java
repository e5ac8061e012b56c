/*
 * Spatial index over displayable geometry that splits items by their bounds: items with finite
 * boxes go into an RTree, and unbounded items are kept apart in an identity set. A query runs an
 * ITest against the RTree and then reports every stored unbounded item as intersecting. Option
 * bits decide whether invisible items (judged through EvdatorData) and disabled items (judged by
 * the ENABLED property) are dropped. The typed find overloads all funnel into one IResult-based
 * search, which checks the class and a filter before passing each hit on.
 */
package evdator.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import melvotra.geometry.AABox;
import melvotra.geometry.RTree;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;

import evdator.data.ICompElement;
import evdator.data.EvdatorData;

/**
 * Locator of {@link IDisplayableGeomSrc}
 */
public class GeomLocator {
    /**
     * Option bits are ORed into the options argument; zero means only visible, enabled items,
     * searched in both stores.
     */
    public static final int INCLUDE_INVISIBLE = 1 << 0;
    /** include disabled elements */
    public static final int INCLUDE_DISABLED = 1 << 1;
    /** exclude finite geometry*/
    public static final int EXCLUDE_FINITE = 1 << 2;
    
    private final EvdatorData d_data;
    private final RTree<IDisplayableGeomSrc> d_finite;
    /** geometry with a null or infinite bounding box is not stored in the RTree
     *  and must be tested separately during a query */
    private final Set<IDisplayableGeomSrc> d_infinite;
        
    public GeomLocator(EvdatorData data) {
        this.d_data = data;
        d_finite = new RTree<>(2, 16);
        d_infinite = new LinkedIdentityHashSet<>();
    }
    
    public AABox getBounds() {
        return d_finite.getBoundingBox();
    }
    
    public AABox getBounds(Object obj) {
        // Returns null for anything that is not geometry or that lives in the unbounded set, since
        // only RTree entries have stored bounds.
        if(obj instanceof IDisplayableGeomSrc && !d_infinite.contains(obj)) {
            return d_finite.getBounds((IDisplayableGeomSrc) obj);
        } else {
            return null;
        }
    }
    
    public void pauseCondensing()
    {
        d_finite.pauseCondensing();
    }
    
    public void resumeCondensing()
    {
        d_finite.resumeCondensing();
    }

    public void add(IDisplayableGeomSrc geom) {
        AABox bounds = geom.getBounds();
        if(bounds != null && !bounds.isInfinite()) {
            d_finite.insert(bounds, geom);
        } else {
            d_infinite.add(geom);
        }
    }
    
    public void add(Collection<? extends IDisplayableGeomSrc> searchGeom) {
        for(IDisplayableGeomSrc snapper : searchGeom)
            add(snapper);
    }
    
    public boolean remove(IDisplayableGeomSrc geom) {
        pauseCondensing();
        
        boolean result = true;
        // Try the unbounded set first. Only when the item is absent there does the RTree result
        // decide the return value.
        if(!d_infinite.remove(geom))
            result = d_finite.remove(geom);
        
        resumeCondensing();
        return result;
    }
    
    public boolean remove(Collection<? extends IDisplayableGeomSrc> searchGeom) {
        pauseCondensing();
        
        boolean result = true;
        // The &= keeps false once any item fails to be removed, while every item is still
        // attempted.
        for(IDisplayableGeomSrc snapper : searchGeom)
            result &= remove(snapper);
        
        resumeCondensing();
        return result;
    }
    
    public void update(IDisplayableGeomSrc geom) {
        // Removing and re-adding re-reads getBounds, so an item whose bounds became infinite or
        // finite moves to the matching store. This also inserts an item that was not yet stored.
        remove(geom);
        add(geom);
    }
    
    public void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, int options) {
        // The unbounded set is scanned whatever the test is, because its items have no box to
        // test.
        if((options & EXCLUDE_FINITE) == 0) 
            find(test, result, d_finite, options);
        find(result, d_infinite, options);
    }
    
    public <T extends IDisplayableGeomSrc> Collection<T> find(ITest<AABox> test, Class<T> type, int options) {
        return find(test, type, Predicates.alwaysTrue(), options);
    }
    
    public <T extends IDisplayableGeomSrc> void find(ITest<AABox> test, Class<T> type, int options, Consumer<? super T> result) {
        find(test, type, Predicates.alwaysTrue(), options, result);
    }
    
    public <T extends IDisplayableGeomSrc> Collection<T> find(ITest<AABox> test, Class<T> type, Predicate<? super T> filter, int options) {
        List<T> result = new ArrayList<>();
        find(test, type, filter, options, result::add);
        return result;
    }
    
    public <T extends IDisplayableGeomSrc> void find(ITest<AABox> test, Class<T> type, Predicate<? super T> filter, int options, Consumer<? super T> result) {
        // Adapts the typed consumer to IResult. The containment value is ignored, and a hit is
        // passed on only if it is an instance of type and the filter accepts it.
        find(test, (obj, ctmt) -> {
            if(type.isInstance(obj) && filter.test(type.cast(obj))) {
                result.accept(type.cast(obj));
            }
        }, options);
    }
    
    private void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, RTree<IDisplayableGeomSrc> finiteGeom, int options) {
        IResult<? super IDisplayableGeomSrc> res = result;
        // The filtering wrapper is skipped only when both INCLUDE bits are set. For example,
        // options = INCLUDE_INVISIBLE still wraps, dropping disabled items but keeping hidden
        // ones.
        if((options & INCLUDE_INVISIBLE) == 0 || (options & INCLUDE_DISABLED) == 0) {
            res = new IResult<IDisplayableGeomSrc>() {
                @Override
                public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
                    if(((options & INCLUDE_INVISIBLE) == 0) && !isVisible(obj)) return;
                    if(((options & INCLUDE_DISABLED) == 0) && !isEnabled(obj)) return;
                    
                    result.mark(obj, ctmt);
                }
            };
        }
        finiteGeom.find(test, res);
    }
    
    public boolean isInfinite(IDisplayableGeomSrc src) {
        return d_infinite.contains(src);
    }
    
    private void find(IResult<? super IDisplayableGeomSrc> result, Set<IDisplayableGeomSrc> infiniteGeom, int options) {
        for(IDisplayableGeomSrc geom : infiniteGeom) {
            if(((options & INCLUDE_INVISIBLE) == 0) && !isVisible(geom)) continue;
            if(((options & INCLUDE_DISABLED) == 0) && !isEnabled(geom)) continue;
            
            // There is no box to classify these items against, so they are always reported as
            // INTERSECTS.
            result.mark(geom, Containment.INTERSECTS);
        }
    }
    
    private boolean isVisible(IDisplayableGeomSrc geom) {
        return d_data.isVisible(geom);
    }
    
    protected boolean isEnabled(IDisplayableGeomSrc obj) {
        if(obj instanceof ICompElement) {
            Object enabled = ((ICompElement) obj).getProperty(EvdatorData.ENABLED);
            // Only an explicit Boolean false disables an element. A missing or non-Boolean
            // property counts as enabled, and so does anything that is not an ICompElement.
            return enabled instanceof Boolean ? (Boolean) enabled : true;
        } else {
            return true;
        }
    }

    public void reset() {
        d_finite.clear();
        d_infinite.clear();
    }
}
