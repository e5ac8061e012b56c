/*
 * Carries one owner object's handles and, optionally, a preview of its changed geometry, and
 * serves them to display and picking. getDisplayGeom flattens each handle's geometry, styles every
 * primitive type in the handle color, and appends the preview with a dashed edge style in another
 * color. getBounds spans the same geometry. Point picking tests each handle the filter accepts and
 * reports hits on the handle itself. ManipMgr builds a new group with the changed geometry on each
 * drag.
 */
package melvotra.scene3d.manip;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.IPrimContainer;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;

/**
 * The handles of one object, shown and picked as the handles themselves (picking reports the handle), with the
 * object's changed geometry shown while it is manipulated.
 */
public class HandleGroup implements IDisplayableGeomSrc, IPickable
{
	private static final Color HANDLE_COLOR = new Color(0, 220, 255), PREVIEW_COLOR = new Color(255, 220, 0);
	public final Object owner;
	private final List<IHandle> d_handles;
	private final IGeomNode d_preview;
	private final double d_handleSize;
	private boolean d_visible = true;

	/** @param preview the changed geometry of the owner to show, null for none */
	public HandleGroup(Object owner, List<? extends IHandle> handles, IGeomNode preview, double handleSize)
	{
		this.owner = owner;
		// List.copyOf takes a snapshot, so later changes to the caller's list do not reach the
		// group. It throws on a null list or null elements.
		d_handles = List.copyOf(handles);
		d_preview = preview;
		d_handleSize = handleSize;
	}

	public List<IHandle> getHandles()
	{
		return Collections.unmodifiableList(d_handles);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		List<IGeomNode> nodes = new ArrayList<>();
		PropsBuilder pb = new PropsBuilder();
		IPrimProps point = new IPrimProps.Vertex(HANDLE_COLOR, d_handleSize);
		IPrimProps line = new IPrimProps.Edge(HANDLE_COLOR, 2, IPrimProps.DEF_STIPPLE, 0);
		IPrimProps face = new IPrimProps.Face(HANDLE_COLOR, null, 0);
		for (IHandle h : d_handles)
		{
			IGeomNode n = h.getGeom().flatten();
			nodes.add(n);
			// Styles are added in the same order as the nodes, one per primitive type starting at
			// index 0. Points get a point style sized by d_handleSize, curves a 2-wide edge, and
			// any other type a face.
			for (Iterator<Byte> types = n.getLocalGeom().iteratePrimTypes(0); types.hasNext(); )
			{
				byte type = types.next();
				pb.add(type == IPrimContainer.POINTS ? point : type == IPrimContainer.CURVES ? line : face);
			}
		}
		if (d_preview != null)
		{
			nodes.add(d_preview);
			// The preview adds one dashed edge style, whose count is taken from
			// d_preview.getNumPrims(7).
			pb.add(new IPrimProps.Edge(PREVIEW_COLOR, 2, IPrimProps.Edge.makeStipple(2, (short)0xF0F0), 0), d_preview.getNumPrims(7));
		}
		return new DisplayGeom(GeomNodeUtil.newNode(nodes), pb);
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		d_visible = visible;
	}

	@Override
	public AABox getBounds()
	{
		// The box starts empty and grows by each handle's box and the preview's, so a group with
		// neither returns an empty box.
		AABox box = new AABox();
		for (IHandle h : d_handles)
			box.add(h.getGeom().getBoundingBox(new AABox()));
		if (d_preview != null)
			box.add(d_preview.getBoundingBox(new AABox()));
		return box;
	}

	/** Picks the handles: the found points are reported on the handle. */
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps props)
	{
		for (IHandle h : d_handles)
			if (filter.acceptPickObject(h))
			{
				// Each handle is flattened at pick time. Its CREASE elements are passed, with the
				// handle as the object that hits are reported on.
				IGeomNode flat = h.getGeom().flatten();
				flat.getLocalGeom().pickPoints(isects, filter, h, flat.getElements(Elements.CREASE), rayBegin, rayDirN, maxDist, tester);
			}
	}

	/** Handles are not picked by region. */
	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps props)
	{
	}
}
