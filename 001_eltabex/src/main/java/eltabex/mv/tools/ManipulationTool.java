/*
 * CursorTool for use while object manipulation is active, carrying a threeDim flag that is fixed
 * at construction and readable by callers.
 */
package eltabex.mv.tools;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.MultiFunc;

/**
 * Specialized CursorTool for use when object manipulation is activated.
 */
public class ManipulationTool extends CursorTool {
    public final boolean threeDim;

    public ManipulationTool(IToolController mv,
            MultiFunc function, boolean threeDim) {
        super(mv, function);
        this.threeDim = threeDim;
    }
}
