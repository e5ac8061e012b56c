/*
 * Tells the picking engine which objects can be picked in the model view and how they rank. Each
 * pick opens a Session that takes the data read lock on its first begin and releases it on the
 * matching end; most methods assert that a session is active. getPickConfigs returns one schematic
 * config plus one or more import configs based on floor clipping. Both kinds delegate to
 * Session.find, which queries the geometry locator and keeps only pickable objects whose
 * floor-clipped state matches the config.
 */
package evdator.mv.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickConfig;
import melvotra.scene3d.picking.IPickRoot;
import melvotra.scene3d.picking.IPickSession;
import melvotra.scene3d.picking.IPickable;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.tools.IAdvancedTool;
import melvotra.util.theUtil;

import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicConnector;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.geom.GeomLocator;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.snappers.GridSnapper;

/**
 * An IPickRoot implementation that decides which objects are pickable based on the current guis/data.
 * 
 */
public class MerlinPickRoot implements IPickRoot {

    /**
     * Pick priority by position: earlier classes sort first in compare, so an IHandle (0) beats an
     * ISchematicComp (3), and any unlisted object gets 4.
     */
    private static final Class[] PICK_PREFS = { IHandle.class, ISchematicConnector.class, SchematicCorridor.class, ISchematicComp.class };
    private final EvdatorData d_data;
    private final ModelView d_mv;

    public MerlinPickRoot(EvdatorData md, ModelView mv) {
        d_data = md;
        d_mv = mv;
    }

    @Override
    public IPickSession beginPicking() {
        // A new session is made for each pick; it captures the camera and wireframe tester once,
        // at construction.
        return new Session();
    }

    private class Session implements IPickSession {

        private final Camera d_camera;
        private final Predicate<Object> d_isWireframe;
        /**
         * Nesting depth of begin calls; the read lock is held exactly while it is above zero.
         */
        private int d_active;
        private EvdatorData.ReadLock d_lock;

        public Session() {
            d_camera = d_mv.getMainView().getCamera();
            d_isWireframe = d_mv.getDisplayManager().getWireframeTester();
            d_active = 0;
            d_lock = null;
        }

        @Override
        public boolean isActive() {
            return d_active > 0;
        }

        @Override
        public void begin() {
            // Only the outermost begin takes the lock; begin, begin, end, end locks once and
            // unlocks at the second end.
            if (d_active++ == 0) {
                assert d_lock == null;
                d_lock = d_data.lockRead();
            }
        }

        @Override
        public void end() {
            // Each end must pair with an earlier begin; the lock is closed only when the count
            // returns to zero.
            if (--d_active == 0) {
                assert d_lock != null;
                d_lock.close();
                d_lock = null;
            }
            assert d_active >= 0;
        }

        @Override
        public IPickConfig[] getPickConfigs() {
            assert isActive();

            // return both a config for schematic objects, and for imported geometry. The type of floor clip for each of these is:
            // 1) schem: only schem objects
            // 2) import: if all floors clip none, then pick 'everything', else one config per visible floor clip

            List<IPickConfig> configs = new ArrayList<IPickConfig>();
            configs.add(new SchematicConfig());

            // Stays true until a visible floor's clip restricts anything; with no visible floors
            // it stays true and a single unclipped import config is used.
            boolean allVisible = true;
            List<IPickConfig> floorConfigs = new ArrayList<IPickConfig>();

            for (Floor floor : d_data.floors.getMembers(Floor.class)) {
                if (floor.isVisible()) {
                    ConvexHull clip = d_data.floors.getClippingRegion(floor);
                    floorConfigs.add(new ImportConfig(clip));

                    // does the clip do anything at all?
                    allVisible &= clip.acceptsAll();
                }
            }

            if (allVisible) {
                // For example, with floors A (accepts all) and B (clips) visible, the result is
                // the schematic config plus one import config each for A and B; with only A
                // visible it is the schematic config plus one with an empty plane set.
                configs.add(new ImportConfig(new ConvexHull(new Plane3d[0])));
            } else
                configs.addAll(floorConfigs);

            return (IPickConfig[]) theUtil.toArray(configs, IPickConfig.class);
        }

        @Override
        public boolean isVisible(IPickConfig config, Object o) {
            assert isActive();
            // While a manipulation runs, handles and the manipulated objects are hidden from
            // picking, so picks reach what lies beneath them.
            if (d_mv.getManipMgr().isManipulating() && (o instanceof IHandle || d_mv.getManipMgr().isManipulating(o)))
                return false;
            return d_data.isVisible(o);
        }

        @Override
        public boolean isWireframe(IPickConfig config, Object o) {
            assert isActive();
            return d_isWireframe.test(o);
        }

        @Override
        public boolean isOcclusionTarget(Object o, boolean occludeGuides) {
            assert isActive();
            // Without guide occlusion, a GridSnapper is occluded only under a perspective camera,
            // and other snap constraints never are.
            if (occludeGuides)
                return true; // anything can be occluded when guides are occluded

            // don't allow snap constraints to be occlusion targets
            if (o instanceof GridSnapper)
                // only clip the grid snapper in 3D mode
                return d_camera instanceof PerspectiveCamera;
            else if (o instanceof ISnapConstraint)
                return false;
            return true;
        }

        @Override
        public boolean isOcclusionSource(Object o) {
            assert isActive();

            if (o instanceof IHandle)
                // handles never hide other objects
                return false;
            else
                return true;
        }

        @Override
        public int compare(Object o1, Object o2) {
            assert isActive();

            // would people prefer a different class to appear 'on top' of another one?
            int diff = getClassPreference(o1) - getClassPreference(o2);
            return diff;
        }

        private int getClassPreference(Object obj) {
            // Returns the first matching index, so an object of several listed classes takes the
            // earliest one.
            for (int i = 0; i < PICK_PREFS.length; i++)
                if (PICK_PREFS[i].isInstance(obj))
                    return i;

            return PICK_PREFS.length;
        }

        private double getVolume(Object o) {
            if (o instanceof IMerlinGeomSrc) {
                final AABox box = ((IMerlinGeomSrc) o).getBounds();
                return box != null ? box.volume(2.220446049250313e-16) : Double.MAX_VALUE;
            } else
                return Double.MAX_VALUE;
        }

        /**
         * find compares this with filterByFloor to split objects between the import and schematic
         * configs.
         */
        public boolean isFloorFilteredGeom(EvdatorData md, Object object) {
            // all imported geom with clip floors enabled will be clipped to that floor
            return d_mv.getDisplayManager().isClippedByFloor(object);
        }

        @Override
        public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
                double maxDist, ITest<AABox> tester) {
            assert isActive();

            obj.pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester, d_mv.getDisplayProps());
        }

        @Override
        public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region) {
            assert isActive();
            obj.pickBox(result, filter, region, d_mv.getDisplayProps());
        }

        private void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result) {
            // The angled snap basis is fetched lazily from the current tool, and only when it is
            // an IAdvancedTool; otherwise null is passed.
            IPickSession.findAdditionalSnaps(test, result, d_camera, d_mv.getManipMgr().isManipulating(), () -> {
                Tool tool = d_mv.getTools().getCurrentTool();
                if (tool instanceof IAdvancedTool)
                    return ((IAdvancedTool) tool).getAngledSnapBasis();
                else
                    return null;
            });
        }

        /**
         * Adds all the objects matching the given test to the result object.
         */
        @Override
        public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick, boolean filterByFloor) {
            assert isActive();

            GeomLocator locator = d_data.geomLocation.getLocator();

            // filter to exclude non-pickables
            final IResult<IPickable> baseResult = result;
            // An object passes only if it is IPickable and its floor-clipped state equals
            // filterByFloor: import configs (true) get floor-clipped geometry and the schematic
            // config (false) gets the rest, so neither kind reports the other's objects.
            IResult<IDisplayableGeomSrc> fresult = (obj, ctmt) -> {
                if (obj instanceof IPickable && filterByFloor == isFloorFilteredGeom(d_data, obj))
                    baseResult.mark((IPickable) obj, ctmt);
            };

            // pass quick find
            int options = 0;
            // The only option set here is 4, and only when quick is requested.
            if (quick)
                options |= 4;

            // delegate
            locator.find(test, fresult, options);
        }

        // all imported geom
        private class ImportConfig implements IPickConfig {

            /**
             * Either a visible floor's clipping region or the empty-plane hull used when no floor
             * clip restricts anything.
             */
            private final ConvexHull d_clip;

            public ImportConfig(ConvexHull ch) {
                d_clip = ch;
            }

            @Override
            public ConvexHull getClippingRegion() {
                return d_clip;
            }

            @Override
            public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick) {
                Session.this.find(test, result, quick, true);
            }
        }

        // schematic objects + angled grids
        private class SchematicConfig implements IPickConfig {

            @Override
            public ConvexHull getClippingRegion() {
                return new ConvexHull(new Plane3d[0]);
            }

            @Override
            public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick) {
                // Additional snaps are added to the result before the located objects.
                findAdditionalSnaps(test, result);
                Session.this.find(test, result, quick, false);
            }

        }

    }

}
