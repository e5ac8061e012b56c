/*
 * Writes the imported scene geometry as a Wavefront OBJ file. run picks a default name and prompts
 * for a save file, remembering its folder. Only a target ending in obj is written. For each
 * imported object, the geometry is flattened and split into faces. Each face is triangulated and
 * appended as its own vertex block and triangle list. Because OBJ indices are 1-based and count
 * across the whole file, a running vertex offset links each mesh's local indices to the lines
 * already written.
 */
package evdator.actions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.gui.guiJFXFileChooser;
import melvotra.io.FilenameManager;
import melvotra.util.FileFilters;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;

public class ExportObj extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(
            new ExportObj(),
            Intl.intl("Export Imported Geometry..."));
    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        String filename = md.filename;
        if (filename == null) {
            filename = "untitled";
        }
        
        String result = promptForSaveFile(app, md, filename);
        if (result == null) {
            return;
        }
        filename = result;
        
        // Writing happens only for an obj extension, in any letter case; any other name returns
        // without writing a file.
        final String ext = FilenameManager.getExtension(filename);
        try {
            if (ext.equalsIgnoreCase("obj")) {
                exportWavefront(md, filename);
            }
        } catch (IOException e) {
            // The exception is shown in an error dialog, so run does not fail on I/O.
            guiUtil.showError(app, "Export Error", "Could not export imported geometry", e);
        }
    }


    /**
     * Prompt the user for a file save filename.
     * @param app The Merlin app.
     * @param md The Merlin data object.
     * @param fn The default name to export the file as.
     * @return The file save filename
     */
    private static String promptForSaveFile(EvdatorApp app, EvdatorData md, String fn) {
        if (fn == null) {
            fn = Intl.intl("untitled.obj");
        }
        
        guiJFXFileChooser chooser = new guiJFXFileChooser(
                fn, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
                false, false, false,
                new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_WAVEFRONT});
        File saveFile = chooser.showSaveDialog();
        if (saveFile == null) {
            return null;
        }
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, saveFile.getParent());
        return saveFile.getAbsolutePath();
    }


    /**
     * Export imported geometry as a Wavefront OBJ file.
     * @param md The Merlin data object.
     * @param filename The file to export wavefront data to.
     * @throws IOException If there's problems writing to the file.
     */
    private static void exportWavefront(EvdatorData md, String filename) throws IOException {
        File f = new File(filename);
        PrintStream out = null;
        try {
            out = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
            
            // The mtllib line names a .mtl file built from the chosen file name; only the .obj is
            // written here, and each mesh below selects the Default material from that library.
            out.printf("mtllib %s.mtl%n", FilenameManager.splitFilename(f.getName())[0]);
            out.printf("o %s%n", f.getName());
            
            // Starts at 1 because OBJ vertex numbers are 1-based. After a first mesh of 4
            // vertices, index 0 of the next mesh is written as 5.
            int voffset = 1;
            
            for (ImportedGeom gobj : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
                IGeom geom = gobj.getGeom().flatten().getLocalGeom();

                for (IFace face : GeomUtil.explode(geom, IFace.class)) {
                    // Faces are triangulated with the same error tolerance the display preference
                    // uses, so the export has the same tessellation density as the view.
                    Mesh mesh = face.triangulate(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));

                    // Vertices are written as (x, z, -y), swapping the up axis from Z to Y; for
                    // example, point (1, 2, 3) becomes "v 1.0 3.0 -2.0".
                    for (Point3d p : mesh.vertices) {
                        out.print("v ");
                        out.print(p.x);
                        out.print(' ');
                        out.print(p.z);
                        out.print(' ');
                        out.println(-p.y);
                    }

                    // One placeholder normal and one placeholder texture coordinate are written
                    // per vertex, so the v, vt and vn counts stay equal and a face can use one
                    // number for all three.
                    for (int m = 0; m < mesh.vertices.length; m++) {
                        out.println("vn 0.0 1.0 0.0");
                    }

                    for (int m = 0; m < mesh.vertices.length; m++) {
                        out.println("vt 0.0 0.0");
                    }

                    out.println("g Generic");
                    out.println("usemtl Default");
                    // Indices are consecutive triangle triples, so their count must be a multiple
                    // of three or the reads run past the array and throw.
                    for (int m = 0; m < mesh.indices.length;) {
                        final int i1 = voffset + mesh.indices[m++];
                        final int i2 = voffset + mesh.indices[m++];
                        final int i3 = voffset + mesh.indices[m++];
                        final int[] i = {i1, i2, i3};

                        // Each corner is written as n/n/n; mesh index 2 with offset 1 gives "3/3/3
                        // ".
                        out.print("f ");
                        for(int iv : i) {
                            out.print(iv);
                            out.print('/');
                            out.print(iv);
                            out.print('/');
                            out.print(iv);
                            out.print(' ');
                        }
                        out.println();
                    }

                    // The offset grows only after this mesh's faces are written, so they refer to
                    // its own vertices.
                    voffset += mesh.vertices.length; 
                }
            }
        } finally {
            // Closing flushes the buffered output. PrintStream records write errors instead of
            // throwing them, so the declared IOException comes from opening the file.
            if (out != null) {
                out.close();
            }
        }
    }

}
