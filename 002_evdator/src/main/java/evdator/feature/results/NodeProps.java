/*
 * Declares the typed property keys used on results nodes, each pairing a string id with the value
 * type stored under it. Keys cover project input data, output file path and content, the
 * node-zone-flow and link-path tables, and differential-pressure and flow values with their 3D
 * anchor point and direction. OpenFileAction reads the file content through STR_CONTENT as a
 * String. The two Boolean keys are built from a value rather than a class: visibility starts true
 * and staleness false.
 */
package evdator.feature.results;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.units.UnitDouble;
import melvotra.util.TypedProp;

import evdator.io.contamx.PrjData;

public class NodeProps {
    public static final TypedProp PRJDATA= new TypedProp("prjdata.input",PrjData.class);
    
    public static final TypedProp STR_PATH = new TypedProp("output.file.path", String.class);
    public static final TypedProp TABLE_NZFLOW = new TypedProp("output.dt.nzflow", DataTable.class);
    public static final TypedProp TABLE_LINKPATH = new TypedProp("output.dt.linkpath", DataTable.class);
    
    public static final TypedProp STR_CONTENT = new TypedProp("output.file.content", String.class);
    
    public static final TypedProp DP = new TypedProp("output.dp", UnitDouble.class);
    public static final TypedProp DP_ROOT = new TypedProp("output.dp.root", Point3d.class);
    public static final TypedProp DP_DIR = new TypedProp("output.dp.dir", Vector3d.class);
    
    public static final TypedProp FLOW0 = new TypedProp("output.flow0", UnitDouble.class);
    public static final TypedProp FLOW0_ROOT = new TypedProp("output.flow0.root", Point3d.class);
    public static final TypedProp FLOW0_DIR = new TypedProp("output.flow0.dir", Vector3d.class);
    
    public static final TypedProp<Boolean> IS_VISIBLE = new TypedProp<>("output.visible", true);
    public static final TypedProp<Boolean> IS_STALE = new TypedProp<>("output.stale", false);
}
