/*
 * Maps model object classes to the tree-view entry points that tell the tree how to name, draw,
 * nest, rename, delete, paste and drop each kind of object. A static table is filled once when the
 * class loads and pairs each registered class with one shared entry point instance. ep(Class)
 * looks a class up in that table; on a miss it asks theUtil.findObjectForClass to search the
 * table, falls back to a generic "Object" entry point if that finds nothing, and caches the
 * answer. Manager-style containers share CompositeEP's logic for membership, conflict detection
 * and undoable paste and drop tasks, while leaf entry points override names, fonts, icons and
 * rename groups. A private marker node groups the statistics and slice lists under the model root.
 */
package eltabex.treeview;

import java.awt.Font;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.Evss;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.Exit;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagRoot;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.AutoRenameTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IProxyGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.DecoratedIcon;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.Global;
import melvotra.util.Task;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

/** Lookup table for entry points.
 */
public class TVEntryPoints {

    /**
     * Entry point for the model itself. Its children are a fixed list of top-level managers, with
     * the shared Results marker placed between the controls and the HVAC list.
     */
    public static class RootEP extends TVEntryPoint<PyroMod> {
        public RootEP() {
            super(Intl.intl("EltaBex Model"));
        }
        @Override
        public String getName(PyroMod obj) { return ""; }
        @Override
        public boolean objectInModel(PyroMod md, PyroMod obj) { return obj == md; }
        @Override
        public boolean isLeaf(PyroMod md, PyroMod obj) { return false; }
        @Override
        public Collection<?> getTreeviewChildren(PyroMod md, PyroMod obj) {
            // The order of this list is the order of the top-level nodes under the root.
            // RESULTS_NODE is one static instance, so every call returns the same object in that
            // slot, which the managers' getTreeviewParent overrides also return.
            return Arrays.asList(
                obj.getViews(),
                obj.getTags(),
                obj.getGridManager(),
                obj.getZoneMgr(),
                obj.getExSpecList(),
                obj.getReactions(),
                obj.getPartList(),
                obj.getMaterialMgr(),
                obj.getSurfaceMgr(),
                obj.getDevices(),
                obj.getControls(),
                TVEntryPoints.RESULTS_NODE,
                obj.getHvacList(),
                obj.getObstructions(),
                obj.getModelCheckMgr()
            );
        }
        @Override
        public boolean isContainer(PyroMod md, PyroMod obj, Object child) {
            // Objects outside the IPyroObject hierarchy, such as the Results marker, are never
            // treated as root members.
            if (!(child instanceof IPyroObject)) { return false; }
            // Membership is by class, not identity: a child belongs at the root if it is an
            // instance of the runtime class of any current member. For example, a pasted SimParams
            // matches because the model already holds a SimParams member, and a subclass instance
            // would match as well.
            for (IPyroObject member: obj.getMembers()) {
                if (member.getClass().isInstance(child)) { return true; }
            }
            return false;
        }
        @Override
        public Object getConflict(PyroMod md, PyroMod categoryRoot, Object child) {
            // Check to see if this Object has a "replacement" so things can be set
            // back to default appropriately
            if (child instanceof Plot3d) { return md.getPlot3d(); }
            // HVAC node and duct output settings report their current instance as the conflict
            // too, but the paste method below replaces only Plot3d, SimParams and Boundaries
            // itself and passes anything else to the superclass.
            if (child instanceof HvacNodeOutput) { return md.getHvacNodeOutput(); }
            if (child instanceof HvacDuctOutput) { return md.getHvacDuctOutput(); }
            if (child instanceof SimParams) { return md.getSimParams(); }
            if (child instanceof Boundaries) { return md.getBoundaryOutput(); }
            // A null result means no conflict, so the caller treats the child as a plain addition.
            return null;
        }
        @Override
        public Task paste(PyroMod md, PyroMod pasteLoc, Object newObj, Object existingObj,
                                ConflictResolution cr, DepSnapshot deps) {
            // Only the overwrite resolution is expected for these singletons, because the model
            // holds one of each. With assertions disabled, other values run through the same
            // branches.
            assert cr == ConflictResolution.OVERWRITE_EXISTING;
            // Each anonymous AReplaceRefTask receives the old and new references and supplies only
            // the setter on the model; the base task chooses which reference to pass to set.
            if (newObj instanceof Plot3d) {
                return new AReplaceRefTask<Plot3d>(existingObj, newObj) {
                    @Override
                    protected void set(Plot3d obj) { md.setPL3DRecord(obj); }
                };
            }
            if (newObj instanceof SimParams) {
                return new AReplaceRefTask<SimParams>(existingObj, newObj) {
                    @Override
                    protected void set(SimParams obj) { md.setSimParams(obj); }
                };
            }
            if (newObj instanceof Boundaries) {
                return new AReplaceRefTask<Boundaries>(existingObj, newObj) {
                    @Override
                    protected void set(Boundaries obj) { md.setBoundaries(obj); }
                };
            }
            // Objects that are none of the three replaceable singletons take the default paste
            // path.
            return super.paste(md, pasteLoc, newObj, existingObj, cr, deps);
        }
    }

    /**
     * Generic entry point for any Composite container. Membership, adding, removal and reordering
     * are delegated to the composite, while paste and drop return tasks rather than changing the
     * model directly. The icon may be null, as with the plain Composite.class registration.
     */
    public static class CompositeEP<T extends Composite> extends TVEntryPoint<T> {
        public CompositeEP(ImageIcon icon) { super(icon, Intl.intl("Group")); }
        @Override
        public boolean isVisible(PyroMod md, T obj) {
            // An empty group reports itself visible. Otherwise it is visible once any member's own
            // entry point says so, so a group whose members are all hidden is hidden too.
            if (obj.getMembers().isEmpty()) { return true; }
            for (Object child: obj.getMembers()) {
                // ep(child) dispatches on the member's runtime class, so nested composites recurse
                // through this same method.
                if (ep(child).isVisible(md, child)) { return true; }
            }
            return false;
        }
        @Override
        public boolean isContainer(PyroMod md, T obj, Object child) {
            // The composite's accept decides what it may hold; anything that is not an IPyroObject
            // is refused before accept is called.
            return child instanceof IPyroObject &&
                   obj.accept((IPyroObject) child);
        }
        @Override
        public boolean canDelete(PyroMod md, T obj, Object child) { return true; }
        @Override
        public boolean add(T obj, Object child) { return obj.add((IPyroObject) child); }
        @Override
        public boolean addAll(T obj, Collection<?> children) {
            // Unchecked cast of the whole collection: elements are not type-checked here, only
            // when the composite uses them.
            return obj.addAll((Collection<? extends IPyroObject>) children);
        }
        @Override
        @SuppressWarnings("unchecked")
        public boolean remove(T obj, Object child) { return obj.remove((IPyroObject) child); }
        @Override
        @SuppressWarnings("unchecked")
        public boolean removeAll(T obj, Collection<?> children) {
            return obj.removeAll((Collection<? extends IPyroObject>) children);
        }
        @Override
        @SuppressWarnings("unchecked")
        public void reorder(T obj, Collection<?> newOrder) {
            // The composite receives the complete new member order and rearranges its members to
            // match.
            obj.reorder((Collection<? extends IPyroObject>) newOrder);
        }
        @Override
        public Object getConflict(PyroMod md, T categoryRoot, Object child) {
            // Only objects keyed by name can conflict here. For example, pasting a reaction named
            // "R1" conflicts only if "R1" is registered in the model's name table for that kind of
            // object.
            if (Util.isKeyedByName(md, child)) {
                String name = Util.getName((IPyroObject) child);
                // If the name is not registered, the category root is not searched at all and no
                // conflict is reported.
                if (!md.getNames().getNames(child).isRegistered(name)) { return null; }
                // The conflicting object is looked up by name in the category root and may still
                // be null if that root holds no such name.
                return categoryRoot.get(name);
            }
            return null;
        }
        @Override
        public boolean canPaste(PyroMod md, T obj, Object pasteObj) {
            // Pasting is allowed only for IPyroObjects that this composite's accept takes, the
            // same rule isContainer uses.
            return pasteObj instanceof IPyroObject && obj.accept((IPyroObject) pasteObj);
        }
        @Override
        public Task paste(PyroMod md, T pasteLoc, Object newObj, Object existingObj,
                                ConflictResolution cr, DepSnapshot deps) {
            // These assertions restate the canPaste contract for both the incoming object and any
            // existing object it collides with.
            assert newObj instanceof IPyroObject && pasteLoc.accept((IPyroObject) newObj);
            assert existingObj == null ||
                   existingObj instanceof IPyroObject && pasteLoc.accept((IPyroObject) existingObj);

            // With no conflict, the paste is a single AddTask into the paste location.
            if (existingObj == null) {
                return new AddTask<>(pasteLoc, (IPyroObject) newObj);
            }

            // Every step of a conflicting paste is collected in one CompositeTask so the whole
            // paste is handled as a single task.
            CompositeTask task = new CompositeTask(md);
            if (cr == ConflictResolution.OVERWRITE_EXISTING) {
                // Find dependencies to existing object and replace them
                // with the incoming object.
                for (Dependency dep: deps.getDependents((IPyroObject) existingObj)) {
                    task.addTask(DepUtil.getReplacementTask(deps, dep.source,
                                                    (IPyroObject) existingObj,
                                                    (IPyroObject) newObj));
                }

                // Delete existing object
                task.addTask(Tasks.delete((IPyroObject) existingObj));
            } else {
                // Rename pasted object, so find the name category to
                // rename the pasted item within.
                Object catRoot = ep(newObj).getCategoryRoot(md, newObj);
                assert catRoot instanceof Composite;

                // Objects that are not INamed receive no rename task and are added as they are.
                if(newObj instanceof INamed) {
                    task.addTask(new AutoRenameTask<INamed>(md, (INamed) newObj));
                }
            }

            // Paste new object
            task.addTask(new AddTask<>(pasteLoc, (IPyroObject) newObj));

            return task;
        }
        @Override
        public boolean isDroppable(PyroMod md, T target) { return true; }
        @Override
        public boolean canDrop(PyroMod md, T obj, Set<?> objs, Object commonParent) {
            // Objects dragged from something that is not a Composite, such as the model root,
            // cannot be dropped into a group.
            if (!(commonParent instanceof Composite)) { return false; }
            // The category root of the objects' current parent limits drops to the same category
            // subtree, so meshes cannot be dragged into the reactions list, for example.
            IPyroObject categoryRoot = Hierarchy.getCategoryRoot((Composite) commonParent);
            if (categoryRoot == null) { return false; }
            // The target must lie under that category root and must not be one of the dragged
            // objects or inside one. For example, dragging group A onto its own subgroup B is
            // refused because B's parent chain reaches A.
            return Hierarchy.isDescendent(categoryRoot, obj) &&
                   !isOwnParent(md, objs, obj);
        }
        @Override
        public Task drop(PyroMod md, T target, int insertPos, Collection<?> objs) {
            // Drops are reorders at insertPos; only IPyroObjects among the dragged items are
            // passed on, and anything else is ignored.
            return new ReorderObjectsTask(target, insertPos,
                                theUtil.filter(objs, IPyroObject.class));
        }
        @Override
        public boolean isEnabled(PyroMod md, T baseComp) {
            // A composite shows as enabled when it is empty or when any leaf at any depth below it
            // is enabled.
            return CompositeEP.shouldEnableRecursive(baseComp.getMembers(IPyroObject.class));
        }

        /** Given a collection of objects determine if they should be enabled
         * @param children collection of objects
         * @return true if the collection is empty or one of the children is enabled.
         * Composites are checked recursively.
         */
        private static boolean shouldEnableRecursive(Collection<? extends IPyroObject> children) {
            // An empty collection counts as enabled, so an empty nested group makes its parent
            // enabled as well.
            if (children.isEmpty()) { return true; }
            boolean containsEnabledChild = false;
            for (IPyroObject child: children) {
                if (child instanceof Composite) {
                    // Nested composites are judged by their own members recursively rather than by
                    // their own isEnabled flag.
                    containsEnabledChild = shouldEnableRecursive(child.getMembers());
                } else {
                    containsEnabledChild = child.isEnabled();
                }
                // The loop stops at the first enabled child. For example, with members [disabled,
                // enabled, disabled] it returns true after the second; if all are disabled, the
                // last child's false is returned.
                if (containsEnabledChild) { break; }
            }
            return containsEnabledChild;
        }
    }

    /** True if the target or one of its ancestors is among the given objects. */
    private static boolean isOwnParent(PyroMod md, Set<?> objs, Composite target) {
        for (IPyroObject pobj = target; pobj != null; pobj = pobj.getParent()) {
            if (objs.contains(pobj)) { return true; }
        }
        return false;
    }

    /**
     * Entry point for the tag tree's root container, which is also the category root for tags.
     */
    public static class TagMgrEp extends CompositeEP<TagRoot> {
        /**
         * Static icons are loaded once, when the class is initialized, and are shared by every
         * node of this kind.
         */
        public static final ImageIcon ICON_TAG = PyroGuiUtil.loadEltaBexIcon("tag16.png");
        public TagMgrEp() { super(ICON_TAG); }
        @Override
        public Object getCategoryRoot(PyroMod md, TagRoot obj) { return md.getTags(); }
    }
    
    /**
     * Entry point for single tags. All tags share one rename group and one category root.
     */
    public static class TagsEP extends TVEntryPoint<Tag> {
        public static final ImageIcon ICON_TAG = PyroGuiUtil.loadEltaBexIcon("tag16.png");
        public TagsEP() { super(ICON_TAG, Intl.intl("Tag")); }
        /**
         * The rename group returns every tag in the model flattened across nested groups, so new
         * names are checked against the whole tag tree. It is a single static instance shared by
         * all tags.
         */
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getTags().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod pm, Tag refObj) { return s_nameGroup; }
        @Override
        public Object getCategoryRoot(PyroMod md, Tag obj) { return md.getTags(); }
    }

    /**
     * Entry point for floors; the label combines the floor's name with its elevation in the
     * current length unit.
     */
    public static class FloorEP extends TVEntryPoint<Floor> {
        public FloorEP() { super(Intl.intl("Floor")); }
        @Override
        public String getName(Floor obj) { return getName(obj.getName(), obj.getElevation()); }
        /**
         * Static, so the same label can be built from a bare name and elevation without a Floor
         * object.
         */
        public static String getName(String baseName, UnitDouble elevation) {
            UnitSystem us = Util.getUnitSystemSafe();
            // Without a unit system the elevation cannot be converted, so the bare name is
            // returned, even if it is null or blank.
            if (us == null) { return baseName; }
            Unit unit = us.getLengthUnit();

            // Uses a default-locale format with one to three fraction digits. For example, 3 gives
            // "3.0", 3.5 gives "3.5" and 2.12345 gives "2.123" in an English locale.
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumFractionDigits(1);
            numberFormat.setMaximumFractionDigits(3);
            String elevationString = elevation.convert(unit).format(numberFormat);

            String name = baseName;
            // A blank or missing name becomes "Floor 3.0"; a name such as "Ground" becomes "Ground
            // (3.0)".
            if (name == null || name.isBlank()) {
                return String.format(Intl.intl("Floor %s"), elevationString);
            } else {
                return String.format(Intl.intl("%1$s (%2$s)"), name, elevationString);
            }
        }
    }

    /**
     * Entry point for the species list. It adds one rule to the equivalence test used for incoming
     * species.
     */
    public static class ExSpecMgrEP extends CompositeEP<ExSpecList> {
        private static final ImageIcon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("molecule16.png"));
        public ExSpecMgrEP() { super(ICON); }
        @Override
        public boolean isEquivalent(PyroMod md, ExSpecList root, Object original, Object copy) {
            // Two species that are both reaction fuels are never reported equivalent. Every other
            // pair, including a fuel paired with a non-fuel, uses the inherited test.
            boolean reacFuelTestRequired = false;
            if (original instanceof ExSpec && copy instanceof ExSpec) {
                reacFuelTestRequired = ((ExSpec) original).isReacFuel() && ((ExSpec) copy).isReacFuel();
            }
            if (!reacFuelTestRequired) { return super.isEquivalent(md, root, original, copy); }
            return false;
        }
    }

    /**
     * Entry point for single species; background species are marked by a bold font and a suffix.
     */
    public static class ExSpecEP extends TVEntryPoint<ExSpec> {
        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("molecule16.png");
        public ExSpecEP() { super(ICON, Intl.intl("Species")); }
        @Override
        public Font getBaseFont(PyroMod md, ExSpec obj) {
            // The background species is shown in bold so it stands out among the others.
            if (obj.isBackgroundSpec()) { return s_bold; }
            return super.getBaseFont(md, obj);
        }
        @Override
        public String getDisplayName(ExSpec obj) {
            // The inherited display name is extended with "(Background)"; for example, "AIR"
            // becomes "AIR (Background)".
            String name = super.getDisplayName(obj);
            if (obj.isBackgroundSpec()) {
                name = String.format(Intl.intl("%s (Background)"), name);
            }
            return name;
        }
        @Override
        public boolean isDependentSingleton(PyroMod pm, ExSpec spec) {
            return spec.isReacFuel();
        }
        /**
         * Species names are checked against every species in the model, across nested groups.
         */
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getExSpecList().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod pm, ExSpec refObj) {
            return s_nameGroup;
        }
    }

    /**
     * Entry point for particle classes; names are unique across the whole particle list.
     */
    public static class ParticleEP extends TVEntryPoint<Particle> {
        public static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("particles16.gif");
        public ParticleEP() { super(ICON, Intl.intl("Particle")); }
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getPartList().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod pm, Particle refObj) { return s_nameGroup; }
    }

    /**
     * Particle list container, with the manager badge drawn over the particle icon.
     */
    public static class ParticleListEP extends CompositeEP<ParticleList> {
        public static final ImageIcon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("particles16.gif"));
        public ParticleListEP() { super(ICON); }
    }

    /** Model Check Rule */
    public static class AuditRuleEP extends TVEntryPoint<ModelCheck> {
        public static final ImageIcon ICON_MODEL_CHECK = PyroGuiUtil.loadEltaBexIcon("circle-check.png");
        public AuditRuleEP() { super(ICON_MODEL_CHECK, Intl.intl("Model Check")); }
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getModelCheckMgr().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod pm, ModelCheck refObj) { return s_nameGroup; }
    }

    /** Model Check Rule manager */
    public static class AuditRuleManagerEP extends CompositeEP<ModelCheckManager> {
        /**
         * The manager icon is the clipboard icon with the manager badge in its bottom-right
         * corner.
         */
        public static final ImageIcon ICON_MODEL_CHECK_COMP = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("clipboard-check.png"));
        public AuditRuleManagerEP() { super(ICON_MODEL_CHECK_COMP); }
    }

    /**
     * One entry point serves all geometric model objects. It chooses the icon and the category
     * name from the object's kind and from the geometry that represents it.
     */
    public static class ModelObjEP extends TVEntryPoint<IModelObj> {
        public static final ImageIcon VENT_ICON = PyroGuiUtil.loadEltaBexIcon("vent16.gif");
        public static final ImageIcon SLAB_ICON = PyroGuiUtil.loadEltaBexIcon("triangle.png");
        public static final ImageIcon GEOM_SLAB_ICON = PyroGuiUtil.loadEltaBexIcon("triangle_geom16.png");
        public static final ImageIcon WALL_ICON = PyroGuiUtil.loadEltaBexIcon("block16_2.gif");
        public static final ImageIcon GEOM_WALL_ICON = PyroGuiUtil.loadEltaBexIcon("block_geom16.png");
        public static final ImageIcon INIT_REGION_ICON = PyroGuiUtil.loadEltaBexIcon("init16.png");
        public static final ImageIcon PART_CLOUD_ICON = PyroGuiUtil.loadEltaBexIcon("partCloud16.gif");
        public static final ImageIcon SINGLE_PART_ICON = PyroGuiUtil.loadEltaBexIcon("single_part16.gif");
        public static final ImageIcon ABLOCK_ICON = PyroGuiUtil.loadEltaBexIcon("cube16.png");
        public static final ImageIcon AGEOM_BLOCK_ICON = PyroGuiUtil.loadEltaBexIcon("cube_geom16.png");
        public static final ImageIcon AHOLE_ICON = PyroGuiUtil.loadEltaBexIcon("hole16.gif");
        public static final ImageIcon SLABHOLE_ICON = PyroGuiUtil.loadEltaBexIcon("floor_hole.png");
        public static final ImageIcon HOLE_ICON = PyroGuiUtil.loadEltaBexIcon("wall_hole16.png");
        public static final ImageIcon GEOMGROUP_ICON = PyroGuiUtil.loadEltaBexIcon("geomgroup16.png");
        public ModelObjEP() { super(Intl.intl("Geometric Object")); }
        /** Dig down through proxies to the local geometry that is representative
         * of the IModelObj for icon and name.
         * @param obj geom object
         * @return geom, or empty if the node has children
         */
        private Optional<IGeom> getExampleGeom(IModelObj obj) {
            // A node with children is a group, so it has no single representative geometry and
            // yields an empty Optional.
            IGeomNode node = obj.getGeom();
            if (node.getChildren().isEmpty()) {
                IGeom geom = node.getLocalGeom();
                // Proxies are unwrapped until a non-proxy geometry is reached, so icons and names
                // reflect the real shape. A null local geometry also yields an empty Optional.
                while (geom instanceof IProxyGeom) {
                    geom = ((IProxyGeom) geom).getBase();
                }
                return Optional.ofNullable(geom);
            } else {
                return Optional.empty();
            }
        }
        @Override
        public Icon[] getIcons(PyroMod md, IModelObj obj, Consumer<Icon[]> whenDone) {
            // Pattern switch on the object's type; cases are tried in order, so an object matching
            // several types gets the first one's icon.
            ImageIcon icon = switch (obj) {
                case IObstruction obst -> {
                    // The OPTION_WRITEGEOM flag selects the "geom" variant of each obstruction
                    // icon.
                    boolean isGeom = obst.getOptions(IObstruction.OPTION_WRITEGEOM);
                    Optional<IGeom> ogeom = getExampleGeom(obj);
                    // A null representative geometry, meaning a node with children or no local
                    // geometry, gets the group icon through case null.
                    yield switch (ogeom.orElse(null)) {
                        case null -> GEOMGROUP_ICON;
                        case AABoxGeom box -> isGeom ? AGEOM_BLOCK_ICON : ABLOCK_ICON;
                        case WallGeom wall -> isGeom ? GEOM_WALL_ICON : WALL_ICON;
                        case ExtrudedPoly epoly -> isGeom ? GEOM_SLAB_ICON : SLAB_ICON;
                        case GeomGroup group -> GEOMGROUP_ICON;
                        // Other leaf geometry types fall back to the block icons.
                        default -> isGeom ? AGEOM_BLOCK_ICON : ABLOCK_ICON;
                    };
                }
                case IHole hole -> {
                    Optional<IGeom> ogeom = getExampleGeom(obj);
                    // Holes choose their icon from their geometry: box holes, floor holes from
                    // extruded polygons, and the wall-hole icon for other leaf shapes.
                    yield switch (ogeom.orElse(null)) {
                        case null -> GEOMGROUP_ICON;
                        case AABoxGeom box  -> AHOLE_ICON;
                        case ExtrudedPoly epoly -> SLABHOLE_ICON;
                        case GeomGroup group -> GEOMGROUP_ICON;
                        default -> HOLE_ICON;
                    };
                }
                case InitRegion init -> INIT_REGION_ICON;
                case PartCloud pcloud -> {
                    Optional<IGeom> ogeom = getExampleGeom(obj);
                    // A Point geometry gets the single-particle icon; other geometry types get the
                    // particle-cloud icon.
                    yield switch (ogeom.orElse(null)) {
                        case Point point -> SINGLE_PART_ICON;
                        default -> PART_CLOUD_ICON;
                    };
                }
                case Vent vent -> VENT_ICON;
                default -> {
                    Optional<IGeom> ogeom = getExampleGeom(obj);
                    // Other model objects with a leaf geometry yield null so the inherited icons
                    // are used; those without one get the group icon.
                    yield ogeom.isPresent() ? null : GEOMGROUP_ICON;
                }
            };
            // A chosen icon is returned as a two-slot array whose second slot is null; null defers
            // to the base entry point's icons.
            return (icon == null) ? super.getIcons(md, obj, whenDone) : new Icon[] {icon, null};
        }

        @Override
        public boolean mayBeReferenced(PyroMod md, IModelObj obj) {
            // Only vents can be referenced.
            return obj instanceof Vent;
        }

        @Override
        public Object getCategoryRoot(PyroMod md, IModelObj obj) {
            return md.getObstructions();
        }

        @Override
        public String getCategoryName(IModelObj obj) {
            if (obj instanceof IObstruction) {
                Optional<IGeom> ogeom = getExampleGeom(obj);
                return switch (ogeom.orElse(null)) {
                    case AABoxGeom box -> Intl.intl("Block");
                    case WallGeom wall -> Intl.intl("Wall");
                    case ExtrudedPoly h -> Intl.intl("Slab");
                    default -> Intl.intl("Obstruction");
                };
            } else if (obj instanceof Hole) {
                return Intl.intl("Hole");
            } else if (obj instanceof InitRegion) {
                return Intl.intl("Init Region");
            } else if (obj instanceof PartCloud) {
                return Intl.intl("Particle Cloud");
            } else if (obj instanceof Vent) {
                return Intl.intl("Vent");
            }
            // Objects that are none of the listed kinds use the entry point's base category name.
            return getCategoryName();
        }

        /**
         * Vents are renamed against other vents only, found by flattening the obstruction list to
         * Vent objects.
         */
        private static final IRenameGroup s_ventNameGroup = pyMod -> pyMod.getObstructions().flatten(Vent.class);
        @Override
        public IRenameGroup getRenameGroup(PyroMod pm, IModelObj refObj) {
            // Objects other than vents use the inherited rename group.
            if (refObj instanceof Vent) { return s_ventNameGroup; }
            return super.getRenameGroup(pm, refObj);
        }
    }

    /**
     * Groups of geometric objects, shown with the composite icon.
     */
    public static class ModelCompositeEP extends CompositeEP<ModelComposite> {
        public ModelCompositeEP() {
            super(PyroGuiUtil.loadEltaBexIcon("composite16_2.gif"));
        }
    }

    /**
     * Mesh list entry point; its label adds the total cell count of all meshes.
     */
    public static class GridMgrEP extends CompositeEP<GridList> {
        public static final ImageIcon ICON_GRID = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"));
        public GridMgrEP() { super(ICON_GRID); }
        @Override
        public String getDisplayName(GridList gl) {
            Collection<Grid> grids = gl.flatten();
            // Cell counts are summed into a long. For example, meshes of 1,000,000 and 250,000
            // cells give the name followed by "(1,250,000)" in an English locale.
            long totalCells = 0;
            for (Grid g: grids) {
                totalCells += g.getNumCells();
            }
            String d = NumberFormat.getNumberInstance(Locale.getDefault()).format(totalCells);
            return gl.getName()+" ("+d+")";
        }
    }

    /**
     * Single mesh entry point; the label carries the mesh's own cell count.
     */
    public static class GridEP extends TVEntryPoint<Grid> {
        private static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif");
        private static ImageIcon ICON_EVAC = PyroGuiUtil.loadEltaBexIcon("3dgrid_evac16.gif");
        public GridEP() { super(Intl.intl("Mesh")); }
        @Override
        public Icon[] getIcons(PyroMod md, Grid obj, Consumer<Icon[]> whenDone) {
            // Evacuation meshes get their own icon; the second icon slot is always null.
            ImageIcon icon = obj.getEvacuation() ? ICON_EVAC : ICON;
            return new Icon[] { icon, null };
        }
        @Override
        public String getDisplayName(Grid g) {
            // For example, a mesh "Mesh01" with 64000 cells is shown as "Mesh01 (64,000)" in an
            // English locale.
            long totalCells = g.getNumCells();
            String d = NumberFormat.getNumberInstance(Locale.getDefault()).format(totalCells);
            return g.getName()+" ("+d+")";
        }
        /**
         * Mesh names are unique across the whole mesh list.
         */
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getGridManager().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod pm, Grid refObj) { return s_nameGroup; }
    }

    /**
     * Zone list entry point; the outer zone is protected from deletion.
     */
    public static class ZoneMgrEP extends CompositeEP<ZoneMgr> {
        public static final ImageIcon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("zones16.png"));
        public ZoneMgrEP() { super(ICON); }
        @Override
        public boolean canDelete(PyroMod md, ZoneMgr obj, Object child) {
            // Only the outer zone is refused; other zones and non-zone children may be deleted.
            if (child instanceof Zone) {
                return !((Zone) child).isOuter();
            } else {
                return true;
            }
        }
    }
    
    /**
     * A Composite passes when its declared member type is assignable to type, without its members
     * being looked at; any other object must be an instance of type. An empty collection passes.
     */
    private static boolean allOfType(Collection<?> objs, Class type) {
        for (Object obj: objs) {
            if (obj instanceof Composite) {
                if (!type.isAssignableFrom(((Composite) obj).getType())) { return false; }
            } else if (!type.isInstance(obj)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Single zone entry point; the outer zone is shown in bold and cannot be renamed.
     */
    public static class ZoneEP extends TVEntryPoint<Zone> {
        public static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("zones16.png");
        public ZoneEP() { super(ICON, Intl.intl("Zone")); }
        @Override
        public boolean canRename(PyroMod md, Zone obj) { return !obj.isOuter(); }
        @Override
        public Font getBaseFont(PyroMod md, Zone obj) {
            return obj.isOuter() ? s_bold : super.getBaseFont(md, obj);
        }
        /**
         * Zone names are unique across the whole zone list.
         */
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getZoneMgr().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod pm, Zone refObj) { return s_nameGroup; }
    }

    /**
     * Leaks have no name of their own; the label is built from the two zones and the formatted
     * area, for example "Leak: Z1 -> Z2 (0.5)".
     */
    public static class LeakEP extends TVEntryPoint<Leak> {
        public LeakEP() { super(Intl.intl("Zone Leak")); }
        @Override
        public String getName(Leak obj) { return String.format(Intl.intl("Leak: %s -> %s (%s)"),
                                                        obj.zone1.getName(),
                                                        obj.zone2.getName(),
                                                        Global.format(obj.area)); }
    }

    /**
     * Reaction list container with the manager badge on the reaction icon.
     */
    public static class ReacMgrEP extends CompositeEP<ReactionList> {
        public static final ImageIcon ICON_REACT = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("reaction16.gif"));
        public ReacMgrEP() { super(ICON_REACT); }
    }

    /**
     * Single reaction entry point; the active reaction is shown in bold and labelled "(Active)".
     */
    public static class ReacEP extends TVEntryPoint<Reaction> {
        private static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("reaction16.gif");
        public ReacEP() { super(ICON, Intl.intl("Reaction")); }
        @Override
        public Font getBaseFont(PyroMod md, Reaction obj) {
            // The bold font and the suffix below depend on the same isActive check, so they always
            // appear together.
            if (obj.isActive()) { return s_bold; }
            return super.getBaseFont(md, obj);
        }
        @Override
        public String getDisplayName(Reaction obj) {
            String name = super.getDisplayName(obj);
            if (obj.isActive()) {
                name = String.format(Intl.intl("%s (Active)"), name);
            }
            return name;
        }
        /**
         * Reaction names are unique across the whole reaction list.
         */
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getReactions().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod mod, Reaction reac) { return s_nameGroup; }
    }

    /**
     * Duct losses have no name of their own; the label lists the node, both ducts and the forward
     * and reverse losses.
     */
    public static class HvacDuctLossEP extends TVEntryPoint<HvacDuctLoss> {
        public HvacDuctLossEP() { super(Intl.intl("HVAC Duct Loss")); }
        @Override
        public String getName(HvacDuctLoss obj) {
            return String.format(Intl.intl("Duct Loss: Node=%s: %s -> %s (%s : %s)"),
                                    obj.node.getName(),
                                    obj.duct1.getName(),
                                    obj.duct2.getName(),
                                    Global.format(obj.fwdLoss),
                                    Global.format(obj.revLoss));
        }
    }

    /**
     * HVAC nodes use the obstruction list as their category root, the same as geometric objects.
     */
    public static class HvacNodeEP extends TVEntryPoint<HvacNode> {
        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("hvac_node16.png");
        public HvacNodeEP() { super(ICON, Intl.intl("HVAC Node")); }
        @Override
        public Object getCategoryRoot(PyroMod md, HvacNode obj) {
            return md.getObstructions();
        }
        /**
         * Node names are checked only against other nodes, found by flattening the HVAC list to
         * HvacNode.
         */
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getHvacList().flatten(HvacNode.class);
        @Override
        public IRenameGroup getRenameGroup(PyroMod mod, HvacNode node) { return s_nameGroup; }
    }

    public static class HvacDuctEP extends TVEntryPoint<HvacDuct> {
        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("hvac_duct16.png");
        public HvacDuctEP() { super(ICON, Intl.intl("HVAC Duct")); }
        public Object getCategoryRoot(PyroMod md, HvacNode obj) {
            return md.getObstructions();
        }
        /**
         * Duct names are checked only against other ducts in the HVAC list.
         */
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getHvacList().flatten(HvacDuct.class);
        @Override
        public IRenameGroup getRenameGroup(PyroMod mod, HvacDuct duct) { return s_nameGroup; }
    }

    /**
     * Material manager with the manager badge on the surface icon.
     */
    public static class MatlMgrEP extends CompositeEP<MaterialManager> {
        public static final ImageIcon ICON_MATLDB = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("surf.png"));
        public MatlMgrEP() { super(ICON_MATLDB); }
    }

    public static class MatlEP extends TVEntryPoint<Material> {
        public static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("surf.png");
        public MatlEP() { super(ICON, Intl.intl("Material")); }
        /**
         * Material names are unique across the whole material manager.
         */
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getMaterialMgr().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod pyMod, Material targetMat) { return s_nameGroup; }
    }

    /**
     * The default surface keeps the SurfaceEP behaviour but is hidden from the tree, disabled,
     * invisible and drawn with no icons.
     */
    public static class DefaultSurfaceEP extends SurfaceEP {
        @Override
        public boolean showInTree(PyroMod md, Surface obj) { return false; }
        @Override
        public boolean isEnabled(PyroMod md, Surface obj) { return false; }
        @Override
        public boolean objectInModel(PyroMod md, Surface obj) {
            return super.objectInModel(md, obj);
        }
        @Override
        public boolean isVisible(PyroMod md, Surface obj)     { return false; }
        @Override
        public Icon[] getIcons(PyroMod md, Surface obj, Consumer<Icon[]> whenDone) {
            // Both icon slots are null, so the default surface has no icon.
            return new Icon[] { null, null };
        }
    }

    /**
     * Surface manager; predefined surfaces cannot be deleted and a default surface conflicts with
     * the manager's own default.
     */
    public static class SurfaceMgrEP extends CompositeEP<SurfaceManager> {
        public static final ImageIcon ICON_SURFDB = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("surf2a.gif"));
        public SurfaceMgrEP() { super(ICON_SURFDB); }
        @Override
        public boolean canDelete(PyroMod md, SurfaceManager obj, Object child) {
            // Children that are not surfaces may be deleted; surfaces only when they are not
            // predefined.
            return !(child instanceof Surface) || !((Surface) child).isPredefined();
        }
        @Override
        public Object getConflict(PyroMod md, SurfaceManager categoryRoot, Object child) {
            // The name-based conflict is tried first; only if it finds nothing does an incoming
            // DefaultSurface collide with the manager's default surface object.
            Object conflict = super.getConflict(md, categoryRoot, child);
            if (conflict == null && child instanceof DefaultSurface) {
                return categoryRoot.getDefaultSurfaceObj();
            }
            return conflict;
        }
    }

    /**
     * Surface entry point; the surface selected as the model's default is shown in bold and
     * predefined surfaces cannot be renamed.
     */
    public static class SurfaceEP extends TVEntryPoint<Surface> {
        public static final ImageIcon DEF_ICON = PyroGuiUtil.loadEltaBexIcon("surf2a.gif");
        public SurfaceEP() { super(Intl.intl("Surface")); }
        @Override
        public Font getBaseFont(PyroMod md, Surface obj) {
            // The bold surface is the one held in the simulation parameters' misc settings as the
            // default surface, compared by identity.
            if (obj == md.getSimParams().getMisc().getSurfDefault()) { return s_bold; }
            return super.getBaseFont(md, obj);
        }
        @Override
        public boolean canRename(PyroMod md, Surface obj) { return !obj.isPredefined(); }
        @Override
        public Icon[] getIcons(PyroMod md, Surface obj, Consumer<Icon[]> whenDone) {
            // Surface icons are built at the size of the standard surface icon; whenDone is passed
            // on so the surface can deliver icons later.
            return obj.getIcons(DEF_ICON.getIconWidth(), DEF_ICON.getIconHeight(), whenDone);
        }
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getSurfaceMgr().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod mod, Surface surf) { return s_nameGroup; }
    }

    /**
     * Appearance database container. Conflicts are found by pseudoEquals rather than by name.
     */
    public static class AppearanceDBEP extends CompositeEP<MaterialDB> {
        public AppearanceDBEP() { super(null); }
        @Override
        public Object getConflict(PyroMod md, MaterialDB categoryRoot, Object child) {
            // Only appearance materials can conflict here; other objects return null at once.
            if (!(child instanceof eltabex.domain.appearance.Material)) { return null; }
            // Linear scan of all appearances in the database; the first one that pseudoEquals the
            // incoming one is the conflict.
            for (eltabex.domain.appearance.Material appearance: categoryRoot.flatten()) {
                if (appearance.pseudoEquals((eltabex.domain.appearance.Material) child)) {
                    return appearance;
                }
            }
            return null;
        }
        @Override
        public boolean isEquivalent(PyroMod md, MaterialDB categoryRoot, Object existing, Object incoming) {
            // Equivalence relies on getConflict having matched by pseudoEquals; the assertion
            // re-checks this and the method always reports true.
            assert ((eltabex.domain.appearance.Material) existing)
                                .pseudoEquals((eltabex.domain.appearance.Material) incoming);
            return true;
        }
    }

    /**
     * Appearance entry point whose icons are built asynchronously.
     */
    public static class AppearanceEP extends TVEntryPoint<eltabex.domain.appearance.Material> {
        public AppearanceEP() { super(Intl.intl("Appearance")); }
        @Override
        public Icon[] getIcons(PyroMod md, eltabex.domain.appearance.Material obj, Consumer<Icon[]> whenDone) {
            int options = 3;
            // Icon creation is handed to getIconsAsync together with whenDone and the normal and
            // disabled image filters.
            return PyroGuiUtil.getIconsAsync(whenDone, obj, -1, 16, options, guiUtil.ImageFilter.NORMAL,
                                                             guiUtil.ImageFilter.DISABLED);
        }
    }

    /**
     * Device manager; the clock device conflicts with the shared clock instance rather than by
     * name.
     */
    public static class DevcMgrEP extends CompositeEP<DeviceManager> {
        public static final ImageIcon ICON_DEVICE = PyroGuiUtil.loadEltaBexIcon("sprk3.gif");
        public DevcMgrEP() { super(ICON_DEVICE); }
        @Override
        public Object getConflict(PyroMod md, DeviceManager categoryRoot, Object child) {
            // The child is cast to IPyroObject without a check; any clock collides with
            // Clock.INSTANCE, and other devices use the name-based conflict.
            if (Clock.isClock((IPyroObject) child)) { return Clock.INSTANCE; }
            return super.getConflict(md, categoryRoot, child);
        }
    }

    /**
     * Device entry point; each device supplies its own icons.
     */
    public static class DevcEP extends TVEntryPoint<IDevice> {
        public DevcEP() { super(Intl.intl("Device")); }
        @Override
        public Icon[] getIcons(PyroMod md, IDevice obj, Consumer<Icon[]> whenDone) {
            return obj.getIcons();
        }
        /**
         * Device names are unique across the whole device manager.
         */
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getDevices().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod pm, IDevice refObj) { return s_nameGroup; }
    }

    /**
     * Control manager container.
     */
    public static class CtrlMgrEP extends CompositeEP<ControlMgr> {
        public static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("or16.png");
        public CtrlMgrEP() { super(ICON); }
    }

    /**
     * Entry point for the model's single boundary-output settings, named by category and parented
     * directly by the model.
     */
    public static class BoundaryEP extends TVEntryPoint<Boundaries> {
        public BoundaryEP() { super(Intl.intl("Boundary Quantities")); }
        @Override
        public String getName(Boundaries obj) {
            return getCategoryName(obj);
        }
        @Override
        public boolean objectInModel(PyroMod md, Boundaries obj) {
            // Only the model's current boundary object, by identity, counts as being in the model.
            return md.getBoundaryOutput() == obj;
        }
        @Override
        public Object getCategoryRoot(PyroMod md, Boundaries obj) { return md; }
        @Override
        public boolean canMerge(PyroMod md, Boundaries obj) {
            return true;
        }
        @Override
        public Boundaries mergeToRoot(PyroMod md, Boundaries obj) {
            return Boundaries.mergeBoundaries(obj, md.getBoundaryOutput());
        }
        /**
         * This five-argument paste builds a task that sets newObj on the model when run and
         * restores existingObj when undone.
         */
        public Task paste(PyroMod md, Composite<? extends IPyroObject> location,
                            final Boundaries newObj, final Boundaries existingObj, ConflictResolution cr) {
            return new AUndoableTask() {
                @Override
                public void run() { md.setBoundaries(newObj); }
                @Override
                public void undo() { md.setBoundaries(existingObj); }
            };
        }
    }

    /**
     * Entry point for the model's single simulation-parameter object, named by category and
     * parented by the model.
     */
    public static class SimParamsEP extends TVEntryPoint<SimParams> {
        public SimParamsEP() { super(Intl.intl("Simulation Parameters")); }
        @Override
        public String getName(SimParams obj) { return getCategoryName(obj); }
        @Override
        public boolean objectInModel(PyroMod md, SimParams obj) {
            // Identity comparison, so a copy of the parameters does not count as in the model.
            return md.getSimParams() == obj;
        }
        @Override
        public Object getCategoryRoot(PyroMod md, SimParams obj) { return md; }
        /**
         * This five-argument paste returns a task that installs newObj when run and puts
         * existingObj back when undone.
         */
        public Task paste(PyroMod md, Composite<? extends IPyroObject> location,
                            final SimParams newObj, final SimParams existingObj, ConflictResolution cr) {
            return new AUndoableTask() {
                @Override
                public void run() { md.setSimParams(newObj); }
                @Override
                public void undo() { md.setSimParams(existingObj); }
            };
        }
    }

    /**
     * Entry point for the model's single Plot3d output settings.
     */
    public static class Plot3dEP extends TVEntryPoint<Plot3d> {
        public Plot3dEP() { super(Intl.intl("Plot3d Output")); }
        @Override
        public String getName(Plot3d obj) { return getCategoryName(obj); }
        @Override
        public boolean objectInModel(PyroMod md, Plot3d obj) {
            // Only the model's current Plot3d record, by identity, counts as being in the model.
            return md.getPlot3d() == obj;
        }
        @Override
        public Object getCategoryRoot(PyroMod md, Plot3d obj) { return md; }
        /**
         * This five-argument paste returns a task that sets the Plot3d record to newObj when run
         * and back to existingObj when undone.
         */
        public Task paste(PyroMod md, Composite<? extends IPyroObject> location,
                            final Plot3d newObj, final Plot3d existingObj, ConflictResolution cr) {
            return new AUndoableTask() {
                @Override
                public void run() { md.setPL3DRecord(newObj); }
                @Override
                public void undo() { md.setPL3DRecord(existingObj); }
            };
        }
    }

    /**
     * Isosurface manager. Conflicts are found with equals over the model's isosurface list rather
     * than by name.
     */
    public static class IsofMgrEP extends CompositeEP<IsosurfaceMgr> {
        public IsofMgrEP() { super(null); }
        @Override
        public Object getConflict(PyroMod md, IsosurfaceMgr categoryRoot, Object child) {
            // The scan runs over md.getIsofList() rather than the categoryRoot argument; the first
            // equal isosurface is returned.
            for (Isosurface existing: md.getIsofList().flatten()) {
                if (existing.equals(child)) { return existing; }
            }
            return null;
        }
    }

    public static class IsofEP extends TVEntryPoint<Isosurface> {
        public IsofEP() { super(Intl.intl("Isosurface")); }
        /**
         * An isosurface is named after the description of its quantity.
         */
        @Override
        public String getName(Isosurface obj) { return obj.getQuantity().getDescription(); }
    }

    /**
     * View list entry point; nested view lists are bold when they hold the active view.
     */
    public static class ViewListEP extends CompositeEP<ViewList> {
        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("cameras16.png");
        public ViewListEP() { super(ICON); }
        @Override
        public boolean canDrop(PyroMod md, ViewList obj, Set<?> objs, Object commonParent) {
            // On top of the usual group drop rules, every dragged object must also be pasteable
            // into this list.
            if (!super.canDrop(md, obj, objs, commonParent)) { return false; }

            for (Object o: objs) {
                if (!canPaste(md, obj, o)) { return false; }
            }

            return true;
        }

        @Override
        public Font getBaseFont(PyroMod md, ViewList obj) {
            // The top-level view list is never bold. A nested list is bold if it appears anywhere
            // on the active view's parent chain; for example, the active view in list B inside
            // list A makes both A and B bold.
            if (obj != md.getViews()) {
                View aview = md.getViews().getActiveView();
                for (IPyroObject parent = aview.getParent(); parent != null; parent = parent.getParent()) {
                    if (parent == obj) { return s_bold; }
                }
            }

            return super.getBaseFont(md, obj);
        }

        @Override
        public boolean canDelete(PyroMod md, ViewList obj, Object child) {
            // The active view cannot be deleted; other views and other children follow the group
            // rule.
            if (child instanceof View) {
                View view = (View) child;
                // Don't allow the active view to be deleted.
                return md.getViews().getActiveView() != view;
            } else {
                return super.canDelete(md, obj, child);
            }
        }
    }

    /**
     * Entry point for a view. A view's section box and camera are held as properties, and this
     * entry point presents them as child nodes.
     */
    public static class ViewEP extends TVEntryPoint<View> {
        public ViewEP() { super(Intl.intl("View")); }
        @Override
        public Font getBaseFont(PyroMod md, View obj) {
            // The active view is shown in bold.
            boolean active = md.getViews().getActiveView() == obj;
            if (active) { return s_bold; }
            return super.getBaseFont(md, obj);
        }
        @Override
        public boolean canDelete(PyroMod md, View obj, Object child) {
            // Section boxes and camera states can always be removed from a view; other children
            // follow the base rule.
            if (!(child instanceof SectionBox) && !(child instanceof CameraState)) {
                return super.canDelete(md, obj, child);
            }

            return true;
        }

        @Override
        public boolean add(View obj, Object child) {
            // Each property slot is filled only when it is empty; an existing section box or
            // camera stays, and true is returned either way.
            if (child instanceof SectionBox) {
                SectionBox sb = (SectionBox) child;
                // Use "putIf" - don't remove existing entry without expressly asking to.
                if (obj.get(View.PROP_SECTION_BOX) == null) { obj.set(View.PROP_SECTION_BOX, sb); }
                return true;
            } else if (child instanceof CameraState) {
                // Use "putIf" - don't remove existing entry without expressly asking to.
                if (obj.get(View.PROP_CAMERA) == null) { obj.set(View.PROP_CAMERA, (CameraState) child); }
            } else {
                // Children that are neither a section box nor a camera state are refused.
                return false;
            }

            return true;
        }

        @Override
        public boolean remove(View obj, Object child) {
            // Removing a SectionBox clears the property and reports true.
            if (child instanceof SectionBox) {
                obj.remove(View.PROP_SECTION_BOX);
                return true;
            } else if (child instanceof CameraState) {
                obj.remove(View.PROP_CAMERA);
            } else {
                return false;
            }

            return false;
        }

        @Override
        public boolean isDroppable(PyroMod md, View target) {
            // A view accepts drops while at least one of its two slots is empty.
            return target.get(View.PROP_SECTION_BOX) == null ||
                   target.get(View.PROP_CAMERA) == null;
        }

        @Override
        public boolean canDrop(PyroMod md, View obj, Set<?> objs, Object commonParent) {
            // The dragged set is first checked with a TypeFilter over SectionBox and CameraState
            // and must report isExclusive.
            if (!theUtil.filter(objs, new TypeFilter(SectionBox.class, CameraState.class)).isExclusive()) {
                return false;
            }
            // At least one of the two types must appear exactly once. For example, two section
            // boxes and no camera fail both counts and the drop is refused, while one box plus one
            // camera passes.
            if (!(theUtil.filter(objs, SectionBox.class).size() == 1) &&
                !(theUtil.filter(objs, CameraState.class).size() == 1)) {
                return false;
            }

            for (Object o: objs) {
                // Every dragged object must also pass canPaste, so its matching slot must be
                // empty.
                if (!canPaste(md, obj, o)) { return false; }
            }

            return true;
        }

        @Override
        public Task drop(PyroMod md, View target, int insertPos, Collection<?> objs) {
            return new ReorderObjectsTask(target, insertPos,
                                theUtil.filter(objs, IPyroObject.class));
        }

        @Override
        public boolean canPaste(PyroMod md, View obj, Object child) {
            // && binds tighter than ||, so this reads as (section box and empty box slot) or
            // (camera state and empty camera slot).
            return child instanceof SectionBox &&
                       obj.get(View.PROP_SECTION_BOX) == null ||
                   child instanceof CameraState &&
                       obj.get(View.PROP_CAMERA) == null;
        }
        @Override
        public Task paste(PyroMod md, View pasteLoc, Object newObj, Object existingObj,
                                ConflictResolution cr, DepSnapshot deps) {
            // existingObj, cr and deps are not consulted; the new object is wrapped in a
            // one-element list for an AddTask into the view.
            return new AddTask(pasteLoc, Arrays.asList((IPyroObject) newObj));
        }

        @Override
        public boolean isContainer(PyroMod md, View obj, Object child) {
            // Section boxes and camera states always count as view contents; other children use
            // the base rule.
            if (child instanceof SectionBox || child instanceof CameraState) { return true; }
            return super.isContainer(md, obj, child);
        }

        /**
         * View names are unique across every view in the model's view list.
         */
        private static final IRenameGroup s_nameGroup = pyMod -> pyMod.getViews().flatten();
        @Override
        public IRenameGroup getRenameGroup(PyroMod pm, View refObj) { return s_nameGroup; }
    }

    /**
     * Clip planes cannot be renamed, deleted from, or dropped onto.
     */
    public static class ClipPlaneEP extends TVEntryPoint<ClipPlane> {
        public ClipPlaneEP() { super(Intl.intl("Clip Plane")); }
        @Override
        public boolean canRename(PyroMod md, ClipPlane obj) { return false; }
        @Override
        public boolean canDelete(PyroMod md, ClipPlane obj, Object child) { return false; }
        @Override
        public boolean canDrop(PyroMod md, ClipPlane obj, Set<?> objs, Object commonParent) {
            return false;
        }

        @Override
        public String getName(ClipPlane obj) {
            UnitSystem units = Util.getUnitSystemSafe();
            // Without a unit system the plane is described in Geometry.LU instead of the user's
            // length unit.
            Unit lu = units != null ? units.getLengthUnit() : Geometry.LU;
            return obj.getPlane().toString(lu);
        }
    }

    /**
     * Section box entry point with a fixed label and no category root or paste location of its
     * own.
     */
    public static class SectionBoxEP extends TVEntryPoint<SectionBox> {
        public SectionBoxEP() { super(Intl.intl("Section Box")); }
        @Override
        public boolean canRename(PyroMod md, SectionBox obj) { return false; }
        @Override
        public boolean canDelete(PyroMod md, SectionBox obj, Object child) { return true; }
        @Override
        public String getDisplayName(SectionBox obj) { return Intl.intl("Section Box"); }
        @Override
        public Object getCategoryRoot(PyroMod md, SectionBox obj) { return null; }
        @Override
        public Object getPasteLocation(PyroMod md, SectionBox obj) { return null; }
    }

    /**
     * Camera state entry point with a fixed "Viewpoint" label and no category root or paste
     * location of its own.
     */
    public static class CameraStateEP extends TVEntryPoint<CameraState> {
        public static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("camera16.png");
        public CameraStateEP() { super(ICON, Intl.intl("Viewpoint")); }
        @Override
        public boolean canDelete(PyroMod md, CameraState obj, Object child) { return true; }
        @Override
        public String getDisplayName(CameraState obj) { return Intl.intl("Viewpoint"); }
        @Override
        public Object getCategoryRoot(PyroMod md, CameraState obj) { return null; }
        @Override
        public Object getPasteLocation(PyroMod md, CameraState obj) { return null; }
    }

    /**
     * Marker type for the Results node; it holds no state, and the tree uses its single instance
     * only as a node.
     */
    private static class ResultsNode {
    }

    /**
     * One shared instance is used as RootEP's child and as the parent returned by the statistic
     * and slice managers, so both directions of the tree refer to the same node.
     */
    private static final ResultsNode RESULTS_NODE = new ResultsNode();

    /**
     * Results node entry point: it always exists, is never a leaf, cannot be renamed, and its
     * children are the model's statistic manager and its planar and 3D slice lists.
     */
    public static class ResultsNodeEP extends TVEntryPoint<ResultsNode> {
        public static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("composite16_2.gif");
        public ResultsNodeEP() { super(ICON, Intl.intl("Results")); }
        @Override
        public boolean isLeaf(PyroMod md, ResultsNode obj) { return false; }
        /**
         * The marker has no model data behind it, so it is reported as in the model for any model.
         */
        @Override
        public boolean objectInModel(PyroMod md, ResultsNode obj) { return true; }
        @Override
        public Object getTreeviewParent(PyroMod md, ResultsNode obj) {
            return md;
        }
        @Override
        public boolean canRename(PyroMod md, ResultsNode obj) { return false; }
        @Override
        public String getName(ResultsNode obj) { return Intl.intl("Results"); }
        @Override
        public Collection<?> getTreeviewChildren(PyroMod md, ResultsNode obj) {
            // This order fixes the order of nodes under Results: statistics, then planar slices,
            // then 3D slices.
            return Arrays.asList(
                md.getMsrStatMgr(),
                md.getSlcfList(),
                md.getSlcf3dList()
            );
        }
    }

    /**
     * Statistic manager; the model's own instance is parented by the Results node.
     */
    public static class StatMgrEP extends CompositeEP<StatisticMgr> {
        public static final ImageIcon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("stat16.png"));
        public StatMgrEP() { super(ICON); }
        @Override
        public Object getTreeviewParent(PyroMod md, StatisticMgr obj) {
            // Only the model's main statistic manager is moved under Results; any other instance
            // keeps the inherited parent.
            if (obj == md.getMsrStatMgr()) { return TVEntryPoints.RESULTS_NODE; }
            return super.getTreeviewParent(md, obj);
        }
    }

    public static class StatisticEP extends TVEntryPoint<IMeasurementStat> {
        public static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("stat16.png");
        public StatisticEP() { super(ICON, Intl.intl("Statistic")); }
    }

    /**
     * Slice list manager; the model's main list sits under Results and conflicts are found with
     * equals.
     */
    public static class SliceMgrEP extends CompositeEP<SliceList> {
        private static final ImageIcon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("slices16.png"));
        public SliceMgrEP() { super(ICON); }
        @Override
        public Object getTreeviewParent(PyroMod md, SliceList obj) {
            // Only the model's own slice list is reparented; other SliceList instances keep their
            // usual parent.
            if (obj == md.getSlcfList()) { return TVEntryPoints.RESULTS_NODE; }
            return super.getTreeviewParent(md, obj);
        }
        @Override
        public Object getConflict(PyroMod md, SliceList categoryRoot, Object child) {
            // The first existing slice equal to the incoming one is the conflict; the scan uses
            // the model's slice list rather than the categoryRoot argument.
            for (PlanarSlice existing: md.getSlcfList().flatten()) {
                if (existing.equals(child)) { return existing; }
            }
            return null;
        }
    }

    /**
     * 3D slice manager; the model's main list sits under Results and conflicts are found with
     * equals.
     */
    public static class Slice3dMgrEP extends CompositeEP<Slice3dList> {
        private static final ImageIcon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("slices3d.png"));
        public Slice3dMgrEP() { super(ICON); }
        @Override
        public Object getTreeviewParent(PyroMod md, Slice3dList obj) {
            if (obj == md.getSlcf3dList()) { return TVEntryPoints.RESULTS_NODE; }
            return super.getTreeviewParent(md, obj);
        }
        @Override
        public Object getConflict(PyroMod md, Slice3dList categoryRoot, Object child) {
            // The first existing volume slice equal to the incoming one is the conflict.
            for (VolumeSlice existing: md.getSlcf3dList().flatten()) {
                if (existing.equals(child)) { return existing; }
            }
            return null;
        }
    }

    /**
     * Volume slice entry point: named by toString and labelled with the quantity description.
     */
    public static class Slice3dEP extends TVEntryPoint<VolumeSlice> {
        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("slices3d.png");
        public Slice3dEP() { super(ICON, Intl.intl("3D Slice")); }
        @Override
        public String getName(VolumeSlice obj) { return obj.toString(); }
        @Override
        public String getDisplayName(VolumeSlice obj) {
            // For example, a slice whose toString is "S1" and whose quantity description is
            // "Temperature" shows "S1 (Temperature)".
            return String.format("%s (%s)", obj.toString(), obj.getQuantity().getDescription());
        }
        /**
         * Slices are neither occluders nor drawing snap targets.
         */
        @Override
        public boolean isOccluder(PyroMod md, VolumeSlice obj) { return false; }
        @Override
        public boolean isDrawingSnappable(PyroMod md, VolumeSlice obj) { return false; }
        @Override
        public boolean canRename(PyroMod md, VolumeSlice obj) { return true; }
    }

    /**
     * Planar slice entry point: the label pairs the slice's name with its default name.
     */
    public static class SliceEP extends TVEntryPoint<PlanarSlice> {
        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("slices16.png");
        public SliceEP() { super(ICON, Intl.intl("Slice")); }
        @Override
        public String getName(PlanarSlice obj) { return obj.getName(); }
        @Override
        public String getDisplayName(PlanarSlice obj) {
            // The format is "name (default name)".
            return String.format("%s (%s)", obj.getName(), obj.getDefaultName());
        }
        @Override
        public boolean isOccluder(PyroMod md, PlanarSlice obj) { return false; }
        @Override
        public boolean isDrawingSnappable(PyroMod md, PlanarSlice obj) { return false; }
        @Override
        public boolean canRename(PyroMod md, PlanarSlice obj) { return true; }
    }

    /**
     * Small badge drawn in the bottom-right corner of manager icons.
     */
    private static final Icon s_mgrIcon = PyroGuiUtil.loadEltaBexIcon("manager8.png");

    /**
     * A null base icon gives a null result rather than a badge drawn over nothing.
     */
    private static ImageIcon newMgrIcon(Icon baseIcon) {
        return baseIcon == null ? null : new DecoratedIcon(baseIcon, s_mgrIcon, DecoratedIcon.BOTTOM_RIGHT);
    }


    /**
     * Maps exact classes to entry points. It starts with the static registrations and grows as
     * ep(Class) caches fallback answers for other classes.
     */
    private static final Map<Class, TVEntryPoint> s_entryPoints;
    /**
     * Generic entry point returned for classes that match no registration; it is cached under each
     * class that falls back to it.
     */
    private static final TVEntryPoint s_defEP = new TVEntryPoint(Intl.intl("Object"));

    static {
        // Build hash table of entry points
        s_entryPoints = new HashMap<>();
        s_entryPoints.put(PyroMod.class,           new RootEP());
        // The plain Composite registration covers any composite class that has no entry of its own
        // and is found by the fallback search.
        s_entryPoints.put(Composite.class,         new CompositeEP(null));
        s_entryPoints.put(MaterialManager.class,   new MatlMgrEP());
        s_entryPoints.put(Material.class,          new MatlEP());
        s_entryPoints.put(ReactionList.class,      new ReacMgrEP());
        s_entryPoints.put(Reaction.class,          new ReacEP());
        s_entryPoints.put(SurfaceManager.class,    new SurfaceMgrEP());
        s_entryPoints.put(Surface.class,           new SurfaceEP());
        s_entryPoints.put(ModelCheckManager.class,         new AuditRuleManagerEP());
        s_entryPoints.put(ModelCheck.class,                new AuditRuleEP());
        s_entryPoints.put(DefaultSurface.class,    new DefaultSurfaceEP());
        s_entryPoints.put(MaterialDB.class,        new AppearanceDBEP());
        s_entryPoints.put(DeviceManager.class,     new DevcMgrEP());
        // Interface keys such as IDevice, IModelObj, IHvacObject and IMeasurementStat are never
        // exact hits for ep(Object), since getClass returns a concrete class; they are reached
        // only through the fallback search.
        s_entryPoints.put(IDevice.class,           new DevcEP());
        s_entryPoints.put(ControlMgr.class,        new CtrlMgrEP());
        // Controls use a generic entry point that differs only in its label.
        s_entryPoints.put(ControlBridge.class,     new TVEntryPoint(Intl.intl("Control")));
        s_entryPoints.put(GridList.class,          new GridMgrEP());
        s_entryPoints.put(Grid.class,              new GridEP());
        s_entryPoints.put(ZoneMgr.class,           new ZoneMgrEP());
        s_entryPoints.put(Zone.class,              new ZoneEP());
        s_entryPoints.put(ModelComposite.class,    new ModelCompositeEP());
        s_entryPoints.put(IModelObj.class,         new ModelObjEP());
        s_entryPoints.put(SimParams.class,         new SimParamsEP());
        s_entryPoints.put(Plot3d.class,            new Plot3dEP());
        s_entryPoints.put(Leak.class,              new LeakEP());
        s_entryPoints.put(ExSpecList.class,        new ExSpecMgrEP());
        s_entryPoints.put(ExSpec.class,            new ExSpecEP());
        s_entryPoints.put(HvacList.class,          new CompositeEP(PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png")));
        s_entryPoints.put(IHvacObject.class,       new TVEntryPoint(Intl.intl("HVAC Component")));
        s_entryPoints.put(HvacDuctLoss.class,      new HvacDuctLossEP());
        s_entryPoints.put(HvacNode.class,          new HvacNodeEP());
        s_entryPoints.put(HvacDuct.class,          new HvacDuctEP());
        s_entryPoints.put(ParticleList.class,      new ParticleListEP());
        s_entryPoints.put(Particle.class,          new ParticleEP());
        // The detector-model and spray-model managers use plain groups without icons, and their
        // items use generic entry points with their own labels.
        s_entryPoints.put(HeatLinkModelMgr.class,  new CompositeEP(null));
        s_entryPoints.put(HeatLinkModel.class,     new TVEntryPoint(Intl.intl("Heat Detector Model")));
        s_entryPoints.put(SmokeLinkModelMgr.class, new CompositeEP(null));
        s_entryPoints.put(SmokeLinkModel.class,    new TVEntryPoint(Intl.intl("Smoke Detector Model")));
        s_entryPoints.put(SprinklerLinkModelMgr.class, new CompositeEP(null));
        s_entryPoints.put(SprinklerLinkModel.class,    new TVEntryPoint(Intl.intl("Sprinkler Link Model")));
        s_entryPoints.put(SprayModelMgr.class,     new CompositeEP(null));
        s_entryPoints.put(SprayModel.class,        new TVEntryPoint(Intl.intl("Spray Model")));
        // The evacuation lists follow the same pattern: icon-less groups whose items use generic
        // labelled entry points.
        s_entryPoints.put(CorrList.class,          new CompositeEP(null));
        s_entryPoints.put(Corr.class,              new TVEntryPoint(Intl.intl("Corridor")));
        s_entryPoints.put(DoorList.class,          new CompositeEP(null));
        s_entryPoints.put(Door.class,              new TVEntryPoint(Intl.intl("Door")));
        s_entryPoints.put(EntrList.class,          new CompositeEP(null));
        s_entryPoints.put(Entr.class,              new TVEntryPoint(Intl.intl("ENTR")));
        s_entryPoints.put(EvacList.class,          new CompositeEP(null));
        s_entryPoints.put(Evac.class,              new TVEntryPoint(Intl.intl("EVAC")));
        s_entryPoints.put(EvhoList.class,          new CompositeEP(null));
        s_entryPoints.put(Evho.class,              new TVEntryPoint(Intl.intl("EVHO")));
        s_entryPoints.put(EvssList.class,          new CompositeEP(null));
        s_entryPoints.put(Evss.class,              new TVEntryPoint(Intl.intl("EVSS")));
        s_entryPoints.put(ExitList.class,          new CompositeEP(null));
        s_entryPoints.put(Exit.class,              new TVEntryPoint(Intl.intl("Exit")));
        s_entryPoints.put(PersList.class,          new CompositeEP(null));
        s_entryPoints.put(Pers.class,              new TVEntryPoint(Intl.intl("PERS")));
        // The Results marker class is registered so the shared RESULTS_NODE resolves to
        // ResultsNodeEP.
        s_entryPoints.put(ResultsNode.class,       new ResultsNodeEP());
        s_entryPoints.put(ViewList.class,          new ViewListEP());
        s_entryPoints.put(View.class,              new ViewEP());
        s_entryPoints.put(ClipPlane.class,         new ClipPlaneEP());
        s_entryPoints.put(SectionBox.class,        new SectionBoxEP());
        s_entryPoints.put(CameraState.class,       new CameraStateEP());
        s_entryPoints.put(StatisticMgr.class,      new StatMgrEP());
        s_entryPoints.put(IMeasurementStat.class,  new StatisticEP());
        s_entryPoints.put(Boundaries.class,        new BoundaryEP());
        s_entryPoints.put(SliceList.class,         new SliceMgrEP());
        s_entryPoints.put(PlanarSlice.class,       new SliceEP());
        s_entryPoints.put(Slice3dList.class,       new Slice3dMgrEP());
        s_entryPoints.put(VolumeSlice.class,       new Slice3dEP());
        s_entryPoints.put(IsosurfaceMgr.class,     new IsofMgrEP());
        s_entryPoints.put(Isosurface.class,        new IsofEP());
        s_entryPoints.put(ProfList.class,          new CompositeEP(null));
        s_entryPoints.put(ProfRec.class,           new TVEntryPoint(Intl.intl("Material Profile")));
        s_entryPoints.put(FloorManager.class,      new CompositeEP(null));
        s_entryPoints.put(Floor.class,             new FloorEP());
        s_entryPoints.put(TagRoot.class,       new TagMgrEp());
        s_entryPoints.put(Tag.class,       new TagsEP());
    }

    /**
     * Exact lookup first; on a miss the table is searched with theUtil.findObjectForClass, then
     * the generic default is used. The answer is put back under clazz, so every later lookup for
     * that class is a direct hit, including ones that fell back to the default.
     */
    public static <T> TVEntryPoint<T> ep(Class<T> clazz) {
        TVEntryPoint<T> ep = s_entryPoints.get(clazz);
        if (ep == null) {
            ep = theUtil.findObjectForClass(s_entryPoints, clazz);
            if (ep == null) { ep = s_defEP; }
            // Caching stores the answer under the concrete class, so later registrations of a
            // supertype would not change classes already resolved.
            s_entryPoints.put(clazz, ep);
        }

        return ep;
    }

    /**
     * A null object yields null instead of the default entry point; otherwise lookup uses the
     * object's runtime class through an unchecked cast.
     */
    public static <T> TVEntryPoint<T> ep(T obj) {
        if (obj == null) { return null; }
        return ep((Class<T>) obj.getClass());
    }
}
