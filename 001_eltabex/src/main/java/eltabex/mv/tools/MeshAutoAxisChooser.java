package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.Grid;

import melvotra.geometry.AABox;

/**
 * Chooses the axis a plane drawn through a point is laid across, from the meshes at the point: the axis along
 * which they reach farthest, so that the plane cuts them across their length. Considers the selected meshes only,
 * or all meshes.
 */
public class MeshAutoAxisChooser
{
	private final PyroMod d_mediator;
	private final boolean d_selectedOnly;

	public MeshAutoAxisChooser(PyroMod mediator, boolean selectedOnly)
	{
		d_mediator = mediator;
		d_selectedOnly = selectedOnly;
	}

	/** The meshes considered. */
	public Collection<Grid> getGrids()
	{
		return d_selectedOnly ? d_mediator.getSelectionModel().flatten(Grid.class) : d_mediator.getGridManager().flatten();
	}

	/** The meshes whose bounds hold p on every axis but the given one (all meshes considered if none does). */
	private List<AABox> getBoundsAt(Point3d p, int skipAxis)
	{
		List<AABox> all = new ArrayList<>(), at = new ArrayList<>();
		for (Grid g : getGrids())
		{
			AABox b = g.getBounds();
			all.add(b);
			boolean inside = true;
			for (int m = 0; m < 3; m++)
			{
				double v = coord(p, m), min = coord(b.getMin(), m), max = coord(b.getMax(), m);
				if (m != skipAxis && (v < min - 1e-9 || v > max + 1e-9))
				{
					inside = false;
				}
			}
			if (inside)
			{
				at.add(b);
			}
		}
		return at.isEmpty() ? all : at;
	}

	/**
	 * The axis across the plane through p; viewAxis (the axis the view looks along, -1 in 3D) is not chosen, the
	 * plane being seen edge on.
	 */
	public int chooseAxis(Point3d p, int viewAxis)
	{
		AABox bounds = getBounds(getBoundsAt(p, viewAxis));
		int best = viewAxis == 0 ? 1 : 0;
		if (bounds == null)
		{
			return best;
		}
		double bestLen = -1;
		for (int m = 0; m < 3; m++)
		{
			double len = coord(bounds.getMax(), m) - coord(bounds.getMin(), m);
			if (m != viewAxis && len > bestLen)
			{
				best = m;
				bestLen = len;
			}
		}
		return best;
	}

	/** The inner mesh division nearest to the coordinate of p along the axis, among the meshes considered; NaN if none. */
	public double snapToDivision(Point3d p, int axis)
	{
		double v = coord(p, axis), best = Double.NaN;
		for (Grid g : getGrids())
		{
			double[] faces = g.getCellFaces(axis);
			// the inner divisions only: a cut on a boundary splits nothing
			for (int m = 1; m + 1 < faces.length; m++)
			{
				if (Double.isNaN(best) || Math.abs(faces[m] - v) < Math.abs(best - v))
				{
					best = faces[m];
				}
			}
		}
		return best;
	}

	/** The bounds of all meshes considered, null if there are none. */
	public AABox getBounds()
	{
		List<AABox> boxes = new ArrayList<>();
		for (Grid g : getGrids())
		{
			boxes.add(g.getBounds());
		}
		return getBounds(boxes);
	}

	private static AABox getBounds(List<AABox> boxes)
	{
		if (boxes.isEmpty())
		{
			return null;
		}
		AABox box = new AABox();
		boxes.forEach(box::add);
		return box;
	}

	static double coord(Point3d p, int axis)
	{
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}
}
