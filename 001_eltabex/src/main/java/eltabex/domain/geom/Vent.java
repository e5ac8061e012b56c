package eltabex.domain.geom;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A vent: a plane area on an obstruction or on a mesh boundary that gets a surface (a supply, an exhaust, a
 * burner, an opening...), written as a VENT record. HVAC systems connect to vents.
 */
public class Vent extends AGeomFDSObject implements ISurfObj
{
	private static final long serialVersionUID = 1L;

	/** Option: the vent shows as an outline. */
	public static final int OPTION_OUTLINE = 0x1;

	static
	{
		// a changed surface changes how the objects having it look
		TVEntryPoint.registerReferencedUpdateTypes(Surface.class);
	}

	private Surface d_surf;
	private int d_options;

	/** A vent of the model's default surface. */
	public Vent(String name, IGeomNode geom)
	{
		this(name, geom, null);
	}

	/** @param surf the surface, null for the model's default surface */
	public Vent(String name, IGeomNode geom, Surface surf)
	{
		super(name, geom, "VENT");
		d_surf = surf;
	}

	/** The surfaces a vent may have: all but the stand-in for the default surface of obstructions. */
	public static Predicate<Surface> getSurfaceFilter()
	{
		return surf -> !(surf instanceof DefaultSurface);
	}

	@Override
	public Vent clone()
	{
		return (Vent) super.clone();
	}

	public Surface getSurface()
	{
		if (d_surf == null && getDomain() != null)
		{
			return getDomain().getDefaultSurface();
		}
		return d_surf;
	}

	public void setSurface(Surface surf)
	{
		if (d_surf != surf)
		{
			d_surf = surf;
			changedEvt();
		}
	}

	@Override
	public Surface[] getSurfaces()
	{
		return new Surface[] { getSurface() };
	}

	/** A vent has one surface: the first given. */
	@Override
	public void setSurfaces(Surface... surfs)
	{
		setSurface(surfs[0]);
	}

	public boolean getOptions(int option)
	{
		return (d_options & option) == option;
	}

	public void setOptions(int option, boolean set)
	{
		int options = set ? d_options | option : d_options & ~option;
		if (options != d_options)
		{
			d_options = options;
			changedEvt();
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return new DisplayGeom(getGeom(), new UniformProps(FDSUtil.newObstFaceProps(getColors()[0], getSurface(), 0)));
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		deps.add(DLink.WEAK, d_surf);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		super.removeInvalidReplacements(old, objs);
		if (old instanceof Surface)
		{
			Util.keepIfNullOr(objs, o -> o instanceof Surface surf && getSurfaceFilter().test(surf));
		}
	}

	/** A surface replaced by none gives the vent the default surface. */
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		if (old == null || old != d_surf)
		{
			return super.taskReplaceDep(old, replacement);
		}
		return new AReplaceRefTask<Surface>(old, replacement)
		{
			@Override
			protected void set(Surface obj)
			{
				setSurface(obj);
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return dep == d_surf ? GeomUtil.taskChanged(this) : EmptyTask.INSTANCE;
	}
}
