/*
 * Decides how point picking snaps for a cursor tool. When the view uses an orthographic camera
 * looking straight along +Z or −Z, picking runs one filtered pass that skips grid snappers. Every
 * other view allows any snap target with no filter.
 */
package evdator.mv.tools;

import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

import evdator.mv.snappers.GridSnapper;

public abstract class ZPickListener implements IPointPickListener
{
	@Override
	public Pair<SnapMode, IIsectFilter>	getSnapInfo(CursorTool tool)
	{
		Camera cam = tool.getView().getCamera();
		if(cam instanceof OrthoCamera)
		{
			Vector3d	viewVec = Util3D.normalize(cam.getViewVector());
			// epsilonEquals compares each component of the normalized vector within 1e-06, so even
			// a slightly tilted view keeps grid snapping.
			if(viewVec.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-06) 			||
				viewVec.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-06)			)
				return(new Pair<>(SnapMode.FILTERED_ONE_PASS, new IgnoreSnapGridFilter()));
		}
	
		return(new Pair<>(SnapMode.ANY, null));
	}
	
	private static class IgnoreSnapGridFilter extends DefaultFilter
	{
		/**
		 * Rejects GridSnapper and its subclasses and accepts every other pick type.
		 */
		@Override public boolean	acceptPickObjType(Class type)
			{ return(!GridSnapper.class.isAssignableFrom(type)); }
	}
}
