package eltabex.mv;

import java.util.List;
import java.util.function.Supplier;

import eltabex.domain.Grid;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;

import melvotra.scene3d.nativebuffered.INativeDisplayProps;

/**
 * The display properties the model objects are shown with in a model view: those of the native renderer, whether
 * holes are cut from the obstructions, the rasterization objects show as while the FDS blocks are previewed (null
 * otherwise), and the meshes the view shows merged.
 */
public class PyroDrawProps implements INativeDisplayProps, IPyroDisplayProps
{
	private final PyroNativeProps d_native;
	private final Supplier<List<Grid>> d_mergedGrids;
	private boolean d_cutHoles = true;
	private FDSRasterization d_rasterizer;

	/** @param mergedGrids gives the meshes shown merged (may give null: none). */
	public PyroDrawProps(PyroNativeProps nativeProps, Supplier<List<Grid>> mergedGrids)
	{
		d_native = nativeProps;
		d_mergedGrids = mergedGrids;
	}

	public PyroNativeProps getNativeProps()
	{
		return d_native;
	}

	@Override
	public double getCurveError()
	{
		return d_native.getCurveError();
	}

	@Override
	public double getFaceError()
	{
		return d_native.getFaceError();
	}

	@Override
	public boolean isWireframe(Object obj)
	{
		return d_native.isWireframe(obj);
	}

	/** Whether holes are cut from the obstructions they cross. */
	public boolean cutHoles()
	{
		return d_cutHoles;
	}

	public void setCutHoles(boolean cutHoles)
	{
		d_cutHoles = cutHoles;
	}

	/** The rasterization objects show as, null when they show as drawn. */
	public FDSRasterization getRasterizer()
	{
		return d_rasterizer;
	}

	public void setRasterizer(FDSRasterization rasterizer)
	{
		d_rasterizer = rasterizer;
	}

	/** The meshes shown merged, empty if none. */
	public List<Grid> getMergedGrids()
	{
		List<Grid> grids = d_mergedGrids.get();
		return grids == null ? List.of() : grids;
	}
}
