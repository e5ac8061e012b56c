/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;

/**
 * Shows the display geometry of a source: faces filled (or outlined in wireframe), lines and points, each in
 * the color of its primitive properties. The geometry is read from the source on construction and on
 * {@link #update()}.
 */
public class GeomDisplay extends Object3D
{
	private static final Color SELECTED_COLOR = new Color(255, 200, 40);

	/** A primitive of the display geometry in world coordinates: a face (loops), a line (2 points) or a point. */
	private record Prim(List<Point3d[]> loops, Point3d[] pts, IPrimProps props)
	{
	}

	private final INativeDisplayProps d_props;
	private volatile IDisplayableGeomSrc d_source;
	private volatile PrimTransformAnim d_anim;
	private volatile boolean d_selected;
	private volatile List<Prim> d_prims = List.of();

	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc source)
	{
		this(props, source, null);
	}

	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc source, PrimTransformAnim anim)
	{
		d_props = props;
		d_source = source;
		d_anim = anim;
		update();
	}

	public IDisplayableGeomSrc getSource()
	{
		return d_source;
	}

	public void setSource(IDisplayableGeomSrc source)
	{
		d_source = source;
		update();
	}

	/** Reads the display geometry from the source again. */
	public void update()
	{
		d_prims = build(d_source.getDisplayGeom(d_props));
	}

	public void setTransformAnim(PrimTransformAnim anim)
	{
		d_anim = anim;
	}

	public void setSelected(boolean selected)
	{
		d_selected = selected;
	}

	public boolean isSelected()
	{
		return d_selected;
	}

	public IDisplayable[] getDisplayObjs()
	{
		return new IDisplayable[] {this};
	}

	private List<Prim> build(DisplayGeom dg)
	{
		List<Prim> out = new ArrayList<>();
		if (dg == null)
			return out;
		IGeomNode flat = dg.node.flatten();
		List<IPrimitive> prims = GeomUtil.explodeToTypes(flat.getLocalGeom(), 7);
		for (int ix = 0; ix < prims.size(); ix++)
			addPrim(out, prims.get(ix), dg.props.get(ix));
		return out;
	}

	private void addPrim(List<Prim> out, IPrimitive prim, IPrimProps props)
	{
		if (prim instanceof IPolygon poly)
		{
			List<Point3d[]> loops = new ArrayList<>();
			for (int l = 0; l < poly.getNumLoops(); l++)
			{
				Point3d[] loop = new Point3d[poly.getNumPoints(l)];
				for (int m = 0; m < loop.length; m++)
					loop[m] = new Point3d(poly.getPoint(l, m));
				loops.add(loop);
			}
			out.add(new Prim(loops, null, props));
		}
		else if (prim instanceof IFace face)
			addMesh(out, face.triangulate(d_props.getFaceError()), props);
		else if (prim instanceof LineSeg ls)
			out.add(new Prim(null, new Point3d[] {new Point3d(ls.p1), new Point3d(ls.p2)}, props));
		else if (prim instanceof ICurve curve)
			addMesh(out, curve.getSegments(d_props.getCurveError()), props);
		else if (prim instanceof Point pt)
			out.add(new Prim(null, new Point3d[] {new Point3d(pt.loc)}, props));
	}

	/** Adds the primitives of a mesh: polygons, or lines for 2 vertices a primitive. */
	private static void addMesh(List<Prim> out, Mesh mesh, IPrimProps props)
	{
		int n = mesh.getNumVertsPerPrim();
		for (int m = 0; m + n <= mesh.indices.length; m += n)
		{
			Point3d[] pts = new Point3d[n];
			for (int k = 0; k < n; k++)
				pts[k] = new Point3d(mesh.vertices[mesh.indices[m + k]]);
			out.add(n >= 3 ? new Prim(List.<Point3d[]>of(pts), null, props) : new Prim(null, pts, props));
		}
	}

	@Override
	void paint(Painter painter)
	{
		PrimTransformAnim anim = d_anim;
		Painter p = anim == null ? painter : painter.transformed(anim.getTransform());
		SceneRenderOptions opts = painter.opts;
		boolean wire = opts.drawWireframe() || d_props.isWireframe(d_source);
		boolean selected = d_selected;
		boolean outlines = opts.drawOutlines() || (selected && opts.get(ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE));
		float opacity = opts.get(ISceneRenderOptions.OPACITY_FACTOR);
		for (Prim prim : d_prims)
		{
			Color c = color(prim.props, opts.showMaterials());
			if (selected)
				c = blend(c, SELECTED_COLOR);
			if (prim.loops != null)
			{
				if (wire)
					p.polygon(prim.loops, null, opaque(c), selected ? 2 : 1);
				else
					p.polygon(prim.loops, withAlpha(c, c.getAlpha() * opacity), outlines ? c.darker().darker() : null, 1);
			}
			else if (prim.pts.length == 2)
				p.line(prim.pts[0], prim.pts[1], c, (float)prim.props.getEdgeWidth() + (selected ? 1 : 0),
						prim.props instanceof IPrimProps.Edge e ? e.stipple : IPrimProps.DEF_STIPPLE);
			else
				p.point(prim.pts[0], c, (float)prim.props.getEdgeWidth());
		}
	}

	private Color color(IPrimProps props, boolean materials)
	{
		IMaterial mat = props.getMaterial();
		if (!materials || mat == null)
			return props.getColor();
		return d_props instanceof DefNativeDisplayProps dp ? dp.getMaterialColor(mat) : DefNativeDisplayProps.colorOf(mat);
	}

	private static Color blend(Color c, Color with)
	{
		return new Color((c.getRed() + with.getRed()) / 2, (c.getGreen() + with.getGreen()) / 2, (c.getBlue() + with.getBlue()) / 2,
				c.getAlpha());
	}

	private static Color opaque(Color c)
	{
		return withAlpha(c, 255);
	}

	private static Color withAlpha(Color c, float alpha)
	{
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, Math.round(alpha))));
	}

	@Override
	void addBounds(AABox box)
	{
		PrimTransformAnim anim = d_anim;
		Matrix4d x = anim == null ? null : anim.getTransform();
		for (Prim prim : d_prims)
			for (Point3d[] pts : prim.loops != null ? prim.loops : List.<Point3d[]>of(prim.pts))
				for (Point3d q : pts)
				{
					Point3d w = new Point3d(q);
					if (x != null)
						x.transform(w);
					box.add(w);
				}
	}
}
