/*
 * Saves the camera views and camera tours of the loaded data as one JSON array. The menu action
 * asks for a target path and remembers its folder; the static writers can also be called directly.
 * Each item under the cameras tree becomes a JSON object tagged by a "type" field. Plain views and
 * tour key frames share one camera-state encoding: eye, target and up vectors, zoom, clip
 * distances and field of view.
 */
package evdator.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javafx.stage.FileChooser;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import melvotra.gui.guiJFXFileChooser;
import melvotra.io.IOUtil;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.util.FileFilters;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.camera.Camera;
import evdator.data.camera.CameraTour;
import evdator.data.camera.CameraTourKeyFrame;
import evdator.data.camera.ICameraObj;
import evdator.gui.guiUtil;
import evdator.io.FileUtil;

/**
 * Write camera views and tours to a JSON views file.
 */
public class WriteViews extends AMerlinOp {

  /**
   * Registers the action under a menu label and a tooltip, separated in the localized string by
   * ",-,".
   */
  public static final UIHook UI_HOOK = new UIHook(new WriteViews(), 
          Intl.intl("Save Views File...,-,Update the 3D Results Views file"));

  @Override
  public void run(EvdatorApp app, EvdatorData md) {
    
    // Suggests a views filename derived from the data and starts in the last folder used, showing
    // only JSON files.
    var chooser = new guiJFXFileChooser(md.getNewFilename(FileUtil.Types.VIEWS), MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), 
                                    null, false, false, false, 
                                    new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_JSON});
    var f = chooser.showSaveDialog();
    // A null result means the dialog was cancelled, so nothing is written and the stored folder is
    // left as it was.
    if (f == null) 
        return;
    MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
    writeInputFile(app, md, f.getAbsolutePath());
  }

  
  /**
   * Write the views file, showing an error dialog on failure.
   * @return true if the file was written
   */
  public static boolean  writeInputFile(EvdatorApp app, EvdatorData md, String fn) {
    // Turns an IOException into an error dialog, so menu callers get a boolean instead of an
    // exception.
    try {
      writeInputFile(md, fn);
      return true;
    } catch (IOException ex) {
      guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), fn), ex);
      return false;
    }
  }

  
  /**
   * Write the camera views and tours of the evdator data to the supplied file.
   * @throws IOException if the file could not be written
   */
  public static void writeInputFile(EvdatorData md, String fn) throws IOException {
    // The try-with-resources closes the UTF-8 writer even when conversion or writing fails.
    try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8(fn)) {
      
      var objects = new JSONArray();
      for (var obj : md.cameras.flatten(ICameraObj.class)) {
        
        // Cameras with the PROP_SECURITY flag set are not written as views; any other ICameraObj
        // type is skipped without a word.
        if (obj instanceof Camera && !((Camera) obj).get(Camera.PROP_SECURITY)) {
          objects.add(toJSON((Camera) obj));
        } else if (obj instanceof CameraTour){
          objects.add(toJSON((CameraTour) obj));
        }
      }
      
      // The whole file is a single JSON array written on one line, in the order that flatten
      // returns the objects.
      var text = objects.toJSONString();
      fWrite.println(text);
    } catch (IOException ex) {
      throw ex;
    } 
  }
  
  
  public static JSONObject toJSON(Camera view) {
    var obj = new JSONObject();
    obj.put("type", "camera_view");
    obj.put("name", view.getName());
    
    var cr = view.getCameraState();
    
    var state = toJSON(cr);
    obj.put("state", state);
    
    return obj;
  }
    
    
  public static JSONObject toJSON(CameraTour cscript) {
    var obj = new JSONObject();
    obj.put("type", "camera_script");
    obj.put("name", cscript.getName());
    // Times are converted to seconds before writing, so a start time of 2500 ms is stored as 2.5.
    obj.put("tstart", cscript.get(CameraTour.TSTART).get(SI.SECOND));
    obj.put("loop", cscript.get(CameraTour.LOOP));
    obj.put("repeat", cscript.get(CameraTour.REPEAT));
    obj.put("crsalpha", cscript.get(CameraTour.CRSTYPE).alpha);
    var nodes = new JSONArray();
    // Each key frame is the shared camera-state object plus its reach and wait times in seconds.
    for (var node: cscript.flatten(CameraTourKeyFrame.class)) {
      var cr = node.get(CameraTourKeyFrame.CAMDATA);      
      var jsnode = toJSON(cr);
      jsnode.put("treach", node.get(CameraTourKeyFrame.TREACH).get(SI.SECOND));
      jsnode.put("twait", node.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND));
      
      nodes.add(jsnode);
    }
    obj.put("nodes", nodes);
    
    return obj;
  }
  
  private static JSONObject toJSON(CameraRecord cr) {
    var jsnode = new JSONObject();
    jsnode.put("loc", toArray(cr.loc));
    jsnode.put("ref", toArray(cr.ref));
    jsnode.put("up", toArray(cr.up));
    
    jsnode.put("zoom", cr.zoom);
    jsnode.put("zoomloc", toArray(cr.zoomLoc));
    jsnode.put("near", cr.near);
    jsnode.put("far", cr.far);
    // Perspective frusta supply their own field of view. The fallback 45 degrees is written in
    // radians, about 0.785.
    if (cr.frustum instanceof PerspectiveCamera.FrustumRecord) {
      var pfr = (PerspectiveCamera.FrustumRecord) cr.frustum;
      jsnode.put("fov", pfr.fov);
    } else {
      //default field of view for non-perspective cameras
      jsnode.put("fov", Math.toRadians(45));
    }
    return jsnode;
  }
  
  
  /**
   * Vectors become plain [x, y, z] or [x, y] number arrays, so a reader must know the field to
   * know the length.
   */
  private static JSONArray toArray(Tuple3d t) {
    var arr = new JSONArray();
    arr.add(t.x);
    arr.add(t.y);
    arr.add(t.z);
    return arr;
  }
  
  private static JSONArray toArray(Tuple2d t) {
    var arr = new JSONArray();
    arr.add(t.x);
    arr.add(t.y);
    return arr;
  }
  
}
