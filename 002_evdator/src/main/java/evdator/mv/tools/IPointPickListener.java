/*
 * Listener contract for tools that pick a point by snapping: it supplies the snap mode and filter,
 * receives the picked geometry and point, and is told when picking stops. Picking from the floor Z
 * is refused unless an implementation overrides allowPickFromFloorZ.
 */
package evdator.mv.tools;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;

import evdator.geom.IMerlinGeomSrc;
import evdator.util.MerlinUtil;

public interface IPointPickListener {

    public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool);

    public default void pointSnapped(SnapInfo snap) {
        // Takes only the first snap hit and casts its object to IMerlinGeomSrc, so the snap filter
        // must only let such objects through and at least one snap must exist.
        IsectInfo isect = snap.snaps.iterator().next();
        UnitPoint3D pickedPoint = MerlinUtil.getUPoint3D(isect.isectPoint);
        pointPicked((IMerlinGeomSrc)isect.obj, pickedPoint);
    }

    public void pointPicked(IMerlinGeomSrc geom, UnitPoint3D pt);

    public void stopPicking();

    public default boolean allowPickFromFloorZ() {
        return false;
    }

}
