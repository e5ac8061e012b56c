/*
 * Tracks pending additions, changes and removals of schematic objects, and on update() rebuilds
 * their connections from geometric overlap. Callers report edits through add, remove and changed,
 * and each records the object in one of three identity-based sets. update() copies those sets and
 * cuts the old links of dirty objects and of the neighbours of removed objects. It then searches
 * the domain's geometry around each dirty object's bounds for objects with open spots, and asks
 * every candidate to update its topology. Domain updates are paused for the whole pass, and a lock
 * flag stops a nested pass from starting.
 */
package evdator.data.schematics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.data.EvdatorData;
import evdator.geom.GeomLocator;

public class SchematicTopology
{
    //------------------------------------------------------------------------
    //Debug flags:
    private static final boolean DEBUG_PROGRESS = false;
    //------------------------------------------------------------------------

    private final EvdatorData d_domain;
    /**
     * When false, add, remove and changed return at once, so the pending sets stay empty and
     * update() never finds anything dirty.
     */
    private final boolean d_enabled;

    /**
     * Pending edits since the last update, compared by identity; reset() replaces all three sets
     * at once.
     */
    private Set<ISchematicObj> d_adds;
    private Set<ISchematicObj> d_changes;
    private Set<ISchematicObj> d_removes;

    /**
     * Raised for the length of update(), so a call back into update() from within the pass returns
     * instead of starting a second pass.
     */
    private boolean d_updateLock = false;

    private static final Logger LOGGER = Logger.getLogger(SchematicTopology.class.getName());
    //========================================================================

    public SchematicTopology(EvdatorData domain, boolean enabled)
    {
        d_domain = domain;
        d_enabled = enabled;
        reset();
    }
    //========================================================================

    public synchronized void add(ISchematicObj obj)
    {
        if(!d_enabled)
            return;

        // A remove followed by an add before update() leaves the object as a change rather than a
        // new addition, so it is reconnected and not treated as new.
        if(!d_removes.remove(obj)) //It may have just been temporarily removed to be changed.
            d_adds.add(obj);
        else
            changed(obj);
    }
    //------------------------------------------------------------------------

    public synchronized void remove(ISchematicObj obj)
    {
        if(!d_enabled)
            return;

        // An object added and then removed before update() is simply forgotten; otherwise any
        // pending change is dropped and a removal is recorded.
        if(!d_adds.remove(obj))
        {
            d_changes.remove(obj);
            d_removes.add(obj);
        }
    }
    //------------------------------------------------------------------------

    public synchronized void changed(ISchematicObj obj)
    {
        if(!d_enabled)
            return;

        // Objects already pending addition or removal are skipped, because those paths already
        // redo their connections.
        if(  !d_adds.contains(obj) &&
             !d_removes.contains(obj) )
        {
            d_changes.add(obj);
        }
    }
    //------------------------------------------------------------------------

    private void markDirty(ISchematicObj obj)
    {
        // The connection list is copied because disconnectFrom alters it during the loop; links
        // are cut from both sides, so obj ends with no connections.
        for(ISchematicObj conn : new ArrayList<>(obj.getConnections()))
        {
            conn.disconnectFrom(obj);
            obj.disconnectFrom(conn);
        }
    }
    //------------------------------------------------------------------------

    private static boolean isDescendent(Class<?> type, Class<?>[] types)
    {
        // Returns true when type is, extends or implements any entry of types; an empty array
        // gives false.
        for(Class<?> parent : types)
            if(parent.isAssignableFrom(type))
                return true;

        return false;
    }
    //------------------------------------------------------------------------

    public boolean isDirty()
    {
        return !d_adds.isEmpty() || !d_changes.isEmpty() || !d_removes.isEmpty();
    }
    //------------------------------------------------------------------------

    /**Synchronizes the logical state with the geometric state. Does nothing if
    nothing is dirty or an update is already in progress.*/
    public synchronized void update()
    {
        if(d_updateLock || !isDirty())
            return;

        d_updateLock = true;
        // Paired with resumeUpdates in the finally block, so an exception cannot leave the domain
        // paused.
        d_domain.pauseUpdates();

        try
        {
            //Create this snapshot to compare changes in case any additional
            //adds or removes occur as a by-product (those are okay).
            List<ISchematicObj> added = new ArrayList<>(d_adds);
            List<ISchematicObj> changed = new ArrayList<>(d_changes);
            List<ISchematicObj> removed = new ArrayList<>(d_removes);
            // Objects whose connections will be searched again; the identity set keeps an object
            // only once even if it is both changed and a neighbour.
            Set<ISchematicObj> dirtyObjs = new LinkedIdentityHashSet();

            dirtyObjs.addAll(added);
            dirtyObjs.addAll(changed);

            Consumer<Collection<? extends ISchematicObj>> addDirty =
            objs -> dirtyObjs.addAll(theUtil.filter(objs, Filters.reject(d_removes)));

            for(ISchematicObj add : added)
            {
                // New objects drop any links they arrived with before they are searched.
                markDirty(add);
            }

            for(ISchematicObj changedObj : changed)
            {
                // Neighbours must be collected before markDirty clears the list; they lose a link
                // and so must be searched again.
                addDirty.accept(changedObj.getConnections());
                markDirty(changedObj);
            }

            for(ISchematicObj remove : removed)
            {
                // Each neighbour is marked dirty and unlinked from the removed object; the removed
                // object's own connection list is left as it is.
                Collection<? extends ISchematicObj> toRemove = remove.getConnections();
                addDirty.accept(toRemove);

                for(ISchematicObj conn : toRemove)
                    conn.disconnectFrom(remove);
            }

            Consumer<? super ISchematicObj> syncDomains = o ->
            {
                // A dirty object with no domain is logged as severe and given this topology's
                // domain; the assert fails when assertions are enabled.
                if(o.getDomain() == null)
                {
                    LOGGER.log(Level.SEVERE, String.format(
                            "Topology update encountered objects with no domain.", o.getClass()));
                    o.setDomain(d_domain);
                    assert false;
                }
            };
            dirtyObjs.forEach(syncDomains);

            if(!dirtyObjs.isEmpty())
            {
                // Refreshes the domain's searches before the locator query below.
                d_domain.updateSearches();

                Set<PotentialConn> potConns = findPotentialConns(dirtyObjs);
                makeConnections(potConns);
            }

            // Runs only after a successful pass, because the snapshots are copies and an exception
            // leaves the sets intact for the next update. Edits reported during the pass are
            // discarded here as well.
            reset();
        }

        finally
        {
            d_domain.resumeUpdates();

            d_updateLock = false;
        }
    }
    //------------------------------------------------------------------------

    private void reset()
    {
        d_adds = new LinkedIdentityHashSet();
        d_changes = new LinkedIdentityHashSet();
        d_removes = new LinkedIdentityHashSet();
    }
    //------------------------------------------------------------------------

    private Set<PotentialConn> findPotentialConns(Set<ISchematicObj> dirtyObjs)
    {
        // Together with PotentialConn's order-free equality, this set merges the pair A-B and the
        // pair B-A when both are found, one from each side.
        Set<PotentialConn> potConns = new LinkedHashSet();

        for(ISchematicObj dirtyObj : dirtyObjs)
            findPotentialConns(dirtyObj, potConns);

        return potConns;
    }
    //------------------------------------------------------------------------

    private void findPotentialConns(ISchematicObj obj, Set<PotentialConn> potConns)
    {
        AABox searchBox = obj.getBounds();
        ITest<AABox> test = new AABoxTest(searchBox, 1e-6);

        IResult<IDisplayableGeomSrc> result = (src,containment) ->
        {
            // Only src's open spots for obj's class are checked; the object itself and
            // non-schematic hits are ignored.
            if(src != obj)
                if(src instanceof ISchematicObj)
                {
                    ISchematicObj srcSchematicObj = (ISchematicObj)src;
                    if(srcSchematicObj.hasOpenSpots(obj.getClass()))
                    {
                        potConns.add(new PotentialConn(obj, srcSchematicObj));
                    }
                }
        };

        // Invisible and disabled geometry are included, so hidden objects can still be paired.
        d_domain.geomLocation.getLocator().find(test, result, GeomLocator.INCLUDE_INVISIBLE | GeomLocator.INCLUDE_DISABLED);
    }


    private void makeConnections(Set<PotentialConn> potConns)
    {
        // Pairs are flattened into distinct objects; the capacity of twice the pair count covers
        // the case where no object repeats.
        Set<ISchematicObj> updateObjs = new LinkedIdentityHashSet(potConns.size() * 2);

        for(PotentialConn potConn : potConns)
        {
            updateObjs.add(potConn.obj1);
            updateObjs.add(potConn.obj2);
        }

        int counter = 0;
        for(ISchematicObj obj : updateObjs)
        {
            // Objects are visited in the order the pairs were found; when updateTopo returns true,
            // each non-null connection links back so that every link runs both ways.
            if(obj.updateTopo())
                for(ISchematicObj conn : obj.getConnections())
                    if(conn != null)
                        conn.connectTo(obj);
        }
    }
    //========================================================================
    //////////////////////---------------------------------------------------
    private static final class PotentialConn
    {
        public final ISchematicObj obj1;
        public final ISchematicObj obj2;

        public PotentialConn(ISchematicObj o1, ISchematicObj o2)
        {
            obj1 = o1;
            obj2 = o2;
        }

        @Override
        public int hashCode()
        {
            // A sum is symmetric, so (a,b) and (b,a) hash alike, which matches equals.
            return obj1.hashCode() + obj2.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if(obj == this)
                return true;
            if(!(obj instanceof PotentialConn))
                return false;

            PotentialConn c1 = (PotentialConn)obj;

            // Compares by identity and ignores order: a pair of A and B equals a pair of B and A.
            return (obj1 == c1.obj1 && obj2 == c1.obj2) ||
                   (obj1 == c1.obj2 && obj2 == c1.obj1);
        }
    }
}
