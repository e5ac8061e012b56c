/*
 * Writes the imported scene geometry and background images to a geometry file through
 * TeciGeomWriter. Each imported geometry that is not a BIM Space is wrapped as a generic object.
 * Every enclosing group between it and the scene root is also emitted as an empty group object, so
 * the writer can rebuild the hierarchy from the parent ids. Background images are passed along
 * beside the geometry through a thin adapter. The menu action always forces a write, while direct
 * callers may ask for an empty result to delete the file instead.
 */
package evdator.actions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.vecmath.Matrix4d;

import melvotra.cad.bim.BIMType;
import melvotra.cad.out.TeciGeomWriter;
import melvotra.gui.guiJFXFileChooser;
import melvotra.image.IImage;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.util.FileFilters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.image.BGImage;
import evdator.gui.guiUtil;
import evdator.io.FileUtil;
import evdator.util.MerlinUtil;

/**
 * write a geometry file
 */
public class WriteVis extends AMerlinOp {

    /**
     * The menu label and the tooltip are packed into one localized string, separated by ",-,".
     */
    public static final UIHook UI_HOOK = new UIHook(new WriteVis(),
            Intl.intl("Save Imported Geometry file...,-,Write Imported Geometry file"));

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        
        var chooser = new guiJFXFileChooser(md.getNewFilename(FileUtil.Types.GEOM), MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                null, false, false, false,
                new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_GEOM});
        var f = chooser.showSaveDialog();
        if (f == null) {
            return;
        }
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

        // force is true here, so a scene with no geometry and no images still produces a file.
        try {
            writeVis(md, f, true);
        } catch (IOException e) {
            guiUtil.showError(app, Intl.intl("Geom File Error"), Intl.intl("Could not create file"), e);
        }
    }

    /**
     * Wraps a model object so it can be written to the geometry file.
     */
    private static abstract class AGeomWrapper<T extends IMerlinObj> implements TeciGeomWriter.IObject {

        public final T obj;

        public AGeomWrapper(T o) {
            obj = o;
        }

        public String getName() {
            return MerlinUtil.getName(obj);
        }

        public long getId() {
            return obj.getResultsId();
        }

        /**
         * Returns 0 when the parent is not a model object or is the domain itself. Top-level
         * objects therefore point at no parent, and the domain is never written as a group.
         */
        public long getParentId() {
            var parent = obj.getParent();
            if (parent instanceof IMerlinObj && parent != obj.getDomain()) {
                return ((IMerlinObj) parent).getResultsId();
            }
            return 0l;
        }

        public Collection<Integer> getFDSRepIds() {
            return Collections.emptyList();
        }
    }

    private static class ImportedGeomWrapper extends AGeomWrapper<ImportedGeom> {

        public ImportedGeomWrapper(ImportedGeom ig) {
            super(ig);
        }

        public DisplayGeom getDisplay() {
            return obj.getDisplayGeom();
        }

        public TeciGeomWriter.Type getType() {
            return TeciGeomWriter.Type.GENERIC;
        }
    }

    private static class CompositeWrapper extends AGeomWrapper<ICompElement> {

        public CompositeWrapper(ICompElement elem) {
            super(elem);
        }

        public TeciGeomWriter.Type getType() {
            return TeciGeomWriter.Type.GROUP;
        }

        public DisplayGeom getDisplay() {
            return DisplayGeom.EMPTY;
        }
    }

    /**
     * Collects the objects to write in two lists: the groups that must exist to hold them, and the
     * objects themselves.
     */
    private static class DisplayRecorder {

        public final Set<ICompElement> usedGroups;
        public final List<TeciGeomWriter.IObject> nonGroups;

        public DisplayRecorder() {
            usedGroups = new LinkedIdentityHashSet<>();
            nonGroups = new ArrayList<>();
        }

        /**
         * Recurses up to the root before adding, so outer groups are added before inner ones. For
         * geometry G in group B in group A under the root, the set becomes [A, B]. The root is
         * never added, and a group shared by several objects is added once, because a set ignores
         * duplicates.
         */
        public void recordAncestors(Object root, ICompElement obj) {
            if (obj == root) {
                return;
            }
            var parent = obj.getParent();
            if (parent instanceof ICompElement && parent != root) {
                recordAncestors(root, (ICompElement) parent);
                usedGroups.add((ICompElement) parent);
            }
        }

        /**
         * Every ancestor is recorded before any object is converted. Each object in objs is
         * converted exactly once, even if it also appears as a group.
         */
        public <T extends ICompElement> void record(Object root, Collection<T> objs, Function<T, TeciGeomWriter.IObject> convert) {
            for (ICompElement obj : objs) {
                recordAncestors(root, obj);
            }
            for (T obj : objs) {
                nonGroups.add(convert.apply(obj));
            }
        }

        /**
         * Groups come first, wrapped as GROUP objects with empty display geometry, then the
         * recorded objects, so parents precede the children that reference them.
         */
        public List<TeciGeomWriter.IObject> getAllDisplays() {
            List<TeciGeomWriter.IObject> objects = new ArrayList<>(usedGroups.size() + nonGroups.size());
            objects.addAll(theUtil.map(usedGroups, CompositeWrapper::new));
            objects.addAll(nonGroups);
            return objects;
        }

    }

    public static boolean writeVis(EvdatorData md, File f, boolean force) throws IOException {
        var displays = new DisplayRecorder();

        var bgImages = md.sceneGeom.getDeepMembers(BGImage.class);
        var bgWrappers = bgImages.stream().map(BGWrapper::new).collect(Collectors.toList());

        // BIM Space elements are filtered out here, so they are not written and do not pull their
        // groups into the file.
        displays.record(md.sceneGeom, md.sceneGeom.flatten(ImportedGeom.class, obj -> !obj.isA(BIMType.Space)),
                ImportedGeomWrapper::new);

        var objects = displays.getAllDisplays();

        // When there is nothing to write and force is false, the target file is deleted and false
        // is returned, so no empty file is left behind.
        if (!force && objects.isEmpty() && bgWrappers.isEmpty()) {
            f.delete();
            return false;
        }

        // Edge and face tolerances for the display geometry come from the user preferences at the
        // time of writing.
        TeciGeomWriter.writeVis(f,
                new TeciGeomWriter.Options(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR),
                        MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR)),
                objects, bgWrappers);
        return true;
    }

    /**
     * Exposes a background image to the writer by handing through its transform, opacity, name and
     * image data.
     */
    private static class BGWrapper implements TeciGeomWriter.BGImage {

        public final BGImage img;

        public BGWrapper(BGImage img) {
            this.img = img;
        }

        public Matrix4d getLWXform() {
            return img.getLWXform();
        }

        public float getOpacity() {
            return img.getOpacity();
        }

        public String getName() {
            return img.getName();
        }

        public IImage getImage() {
            return img.getImage();
        }

    }
}
