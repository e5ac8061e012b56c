package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.mv.GridVis;

import melvotra.geometry.AABox;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.ModelScene;

/**
 * Shows the meshes of the model, each as its boundary, divisions and outline ({@link GridVis}). In the 2D view the
 * boundary faces are left out (they would cover the drawing), and while a floor is active only the meshes reaching
 * into it show.
 */
public class GridDispMgr extends GeomDispMgr<Grid>
{
	private Floor d_floor;
	private boolean d_2d;

	public GridDispMgr(DisplayManager owner, ModelScene scene)
	{
		super(owner, Grid.class, g -> true, scene, GridVis::getParts);
	}

	/** Shows only the meshes reaching into the floor (all if null). */
	public void setActiveFloor(Floor floor)
	{
		d_floor = floor;
		updateVisibility(getObjs());
	}

	/** Shows the meshes as in a 2D or a 3D view. */
	void set2D(boolean twoD)
	{
		d_2d = twoD;
		updateVisibility(getObjs());
	}

	/** The meshes shown (their divisions merged in the view). */
	public List<Grid> getGrids()
	{
		return new ArrayList<>(getObjs());
	}

	/** True if some part of the mesh shows. */
	public boolean isShown(Grid grid)
	{
		for (GeomDisplay disp : getDisplays(grid))
		{
			if (disp.isVisible())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isVisible(Grid grid, IDisplayableGeomSrc src)
	{
		if (d_2d && src instanceof GridVis.Boundary)
		{
			return false;
		}
		if (d_floor != null)
		{
			AABox b = grid.getBounds();
			double bottom = d_floor.getSlabBottom().getValue(Geometry.LU);
			double top = d_floor.getElevation().add(d_floor.getWallHeight()).getValue(Geometry.LU);
			if (b.getMaxZ() <= bottom || b.getMinZ() >= top)
			{
				return false;
			}
		}
		return super.isVisible(grid, src);
	}
}
