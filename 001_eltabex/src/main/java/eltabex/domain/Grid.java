package eltabex.domain;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;

/**
 * A computational mesh (FDS <tt>MESH</tt>): an axis-aligned box (<tt>XB</tt>, in {@link eltabex.geom.Geometry#LU})
 * divided into the same number of cells along each axis (<tt>IJK</tt>).
 */
public class Grid extends NamedPyroObject implements IPyroGeomSrc, ICustomFDSPropsContainer
{
	private static final long serialVersionUID = 1L;

	/** The color a mesh shows in by default. */
	private static final Color OUTLINE_COLOR = new Color(0x3C, 0x8C, 0xFF);

	private AABox d_bounds;
	private int[] d_cells;
	private Color d_color;
	private boolean d_evacuation;
	private boolean d_visible = true;
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	/** A mesh over the bounds with the given numbers of cells along x, y and z. */
	public Grid(String name, AABox bounds, int[] ijk)
	{
		super(name);
		checkCells(ijk);
		d_bounds = new AABox(bounds);
		d_cells = ijk.clone();
	}

	private static void checkCells(int[] ijk)
	{
		if (ijk.length != 3 || ijk[0] < 1 || ijk[1] < 1 || ijk[2] < 1)
		{
			throw new IllegalArgumentException(Intl.intl("A mesh needs one cell at least along each axis."));
		}
	}

	@Override
	public AABox getBounds()
	{
		return new AABox(d_bounds);
	}

	/** Moves the mesh to the bounds, keeping its numbers of cells. */
	public void setBounds(AABox bounds)
	{
		if (!d_bounds.equals(bounds))
		{
			d_bounds = new AABox(bounds);
			changedEvt();
		}
	}

	/** The numbers of cells along x, y and z (FDS <tt>IJK</tt>). */
	public int[] getIJK()
	{
		return d_cells.clone();
	}

	public void setIJK(int[] ijk)
	{
		checkCells(ijk);
		if (!Arrays.equals(d_cells, ijk))
		{
			d_cells = ijk.clone();
			changedEvt();
		}
	}

	/**
	 * The coordinates of the cell faces along the axis (0 x, 1 y, 2 z), ascending: the cells plus one, from the
	 * mesh's minimum to its maximum.
	 */
	public double[] getCellFaces(int axis)
	{
		double min = axis == 0 ? d_bounds.getMinX() : axis == 1 ? d_bounds.getMinY() : d_bounds.getMinZ();
		double max = axis == 0 ? d_bounds.getMaxX() : axis == 1 ? d_bounds.getMaxY() : d_bounds.getMaxZ();
		int n = d_cells[axis];
		double[] faces = new double[n + 1];
		for (int m = 0; m < n; m++)
		{
			faces[m] = min + (max - min) * m / n;
		}
		faces[n] = max;
		return faces;
	}

	/** The number of cells of the mesh. */
	public long getNumCells()
	{
		return (long) d_cells[0] * d_cells[1] * d_cells[2];
	}

	private double getExtent(int axis)
	{
		switch (axis)
		{
			case 0:
				return d_bounds.getMaxX() - d_bounds.getMinX();
			case 1:
				return d_bounds.getMaxY() - d_bounds.getMinY();
			default:
				return d_bounds.getMaxZ() - d_bounds.getMinZ();
		}
	}

	/** The volume the mesh covers. */
	public UnitDouble getVolume()
	{
		return SIUS.newud(getExtent(0) * getExtent(1) * getExtent(2), UnitSystem.VOLUME);
	}

	/** The color the mesh shows in, or null for the default. */
	public Color getColor()
	{
		return d_color;
	}

	public void setColor(Color color)
	{
		if (!Objects.equals(d_color, color))
		{
			d_color = color;
			changedEvt(PyroMod.EVT_APPEARANCE);
		}
	}

	/** True for an evacuation mesh (FDS+Evac <tt>EVACUATION</tt>). */
	public boolean getEvacuation()
	{
		return d_evacuation;
	}

	public void setEvacuation(boolean evacuation)
	{
		if (d_evacuation != evacuation)
		{
			d_evacuation = evacuation;
			changedEvt();
		}
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(new AABoxGeom(d_bounds));
	}

	/** Takes the bounds of the geometry (a moved or resized box), keeping the numbers of cells. */
	@Override
	public void setGeom(IGeomNode geom)
	{
		setBounds(geom.getBoundingBox(new AABox()));
	}

	/** The twelve edges of the box. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		Point3d[] c = new Point3d[8];
		for (int m = 0; m < 8; m++)
		{
			c[m] = new Point3d();
			d_bounds.getCorner(m, c[m]);
		}
		List<IGeom> edges = new ArrayList<>();
		for (int a = 0; a < 8; a++)
		{
			for (int b = a + 1; b < 8; b++)
			{
				// the corners of an edge differ in one coordinate: one bit of their index
				if (Integer.bitCount(a ^ b) == 1)
				{
					edges.add(new LineSeg(c[a], c[b]));
				}
			}
		}
		return new DisplayGeom(GeomNodeUtil.newNode(new GeomGroup(edges)),
				new IPrimProps.Edge(d_color != null ? d_color : OUTLINE_COLOR, 1.0, IPrimProps.DEF_STIPPLE, 0));
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible != visible)
		{
			d_visible = visible;
			changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
		}
	}

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes)
	{
		recTypes.add("MESH");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType)
	{
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{
		d_customFDSProps = props;
		changedEvt();
	}

	/** The same name, bounds, cells, color and settings. */
	@Override
	public boolean isEquiv(Object obj)
	{
		return equals(obj) && ((Grid) obj).d_bounds.equals(d_bounds) && Arrays.equals(((Grid) obj).d_cells, d_cells)
				&& ((Grid) obj).d_evacuation == d_evacuation && Objects.equals(((Grid) obj).d_color, d_color)
				&& ((Grid) obj).d_customFDSProps.equals(d_customFDSProps);
	}

	@Override
	public Object clone()
	{
		Grid clone = (Grid) super.clone();
		clone.d_bounds = new AABox(d_bounds);
		clone.d_cells = d_cells.clone();
		return clone;
	}
}
