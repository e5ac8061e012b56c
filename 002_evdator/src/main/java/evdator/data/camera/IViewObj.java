package evdator.data.camera;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.nativebuffered.CameraRecord;

/**
 * A model object that holds a camera state the 3D view can show. Its geometry is the point the camera
 * stands at; moving that point moves the camera and what it looks at.
 */
public interface IViewObj extends IMutableGeomSrc
{
	CameraRecord getCameraState();

	void setCameraState(CameraRecord state);

	@Override
	default IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(new Point(getCameraState().loc));
	}

	@Override
	default void setGeom(IGeomNode geom)
	{
		CameraRecord cr = getCameraState();
		Point3d loc = geom.getBoundingBox(new AABox()).getCenter();
		Point3d ref = new Point3d(cr.ref);
		ref.add(loc);
		ref.sub(cr.loc);
		setCameraState(new CameraRecord(loc, ref, cr.up, cr.zoom, cr.zoomLoc, cr.near, cr.far, cr.frustum));
	}
}
