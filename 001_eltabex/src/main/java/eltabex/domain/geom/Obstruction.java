package eltabex.domain.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import melvotra.cad.bim.BIMType;
import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Pair;
import melvotra.util.Task;

/**
 * A solid obstruction, written as OBST records (or as a GEOM with {@link #OPTION_WRITEGEOM}). Its faces have
 * surfaces (one for all faces or one a face; none given means the model's default surface) and colors that
 * override the surfaces' colors.
 */
public class Obstruction extends AGeomFDSObject implements IObstruction
{
	private static final long serialVersionUID = 1L;

	/** The surfaces FDS allows on vents only. */
	private static final PredefSurf[] VENT_ONLY = { PredefSurf.OPEN, PredefSurf.MIRROR, PredefSurf.PERIODIC,
			PredefSurf.HVAC };

	static
	{
		// a changed surface changes how the objects having it look
		TVEntryPoint.registerReferencedUpdateTypes(Surface.class);
	}

	private Surface[] d_surfs;
	private int d_options = DEF_OPTIONS;
	private UnitDouble d_bulkDensity;
	private BIMType d_bimType = BIMType.UNKNOWN;
	private String d_objectType;
	private ImportType d_importType;

	/** An obstruction whose faces have the model's default surface. */
	public Obstruction(String name, IGeomNode geom)
	{
		this(name, geom, new Surface[] { null });
	}

	/** @param surfs one surface for all faces or one a face (null for the default surface) */
	public Obstruction(String name, IGeomNode geom, Surface... surfs)
	{
		super(name, geom, "OBST");
		d_surfs = surfs.clone();
	}

	/** The surfaces obstructions may have: all but those FDS allows on vents only. */
	public static Predicate<Surface> getSurfaceFilter()
	{
		return surf -> Arrays.stream(VENT_ONLY).noneMatch(surf::isPredefined);
	}

	@Override
	public Obstruction clone()
	{
		return (Obstruction) super.clone();
	}

	/** The surfaces; a face given none has the model's default surface. */
	@Override
	public Surface[] getSurfaces()
	{
		Surface[] surfs = d_surfs.clone();
		for (int m = 0; m < surfs.length; m++)
		{
			if (surfs[m] == null)
			{
				surfs[m] = getDefaultFillSurface();
			}
		}
		return surfs;
	}

	@Override
	public void setSurfaces(Surface... surfs)
	{
		if (!Arrays.equals(d_surfs, surfs))
		{
			d_surfs = surfs.clone();
			changedEvt();
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return new DisplayGeom(getGeom(), getDisplayProps());
	}

	@Override
	public UnitDouble getBulkDensity()
	{
		return d_bulkDensity;
	}

	@Override
	public void setBulkDensity(UnitDouble bulkDensity)
	{
		d_bulkDensity = bulkDensity;
		changedEvt();
	}

	@Override
	public BIMType getBIMType()
	{
		return d_bimType;
	}

	@Override
	public void setBIMType(BIMType type)
	{
		d_bimType = type;
		changedEvt();
	}

	@Override
	public String getObjectType()
	{
		return d_objectType;
	}

	@Override
	public void setObjectType(String objectType)
	{
		d_objectType = objectType;
		changedEvt();
	}

	@Override
	public ImportType getImportType()
	{
		return d_importType;
	}

	@Override
	public void setImportType(ImportType type)
	{
		d_importType = type;
		changedEvt();
	}

	@Override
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
	public boolean getOptions(int option)
	{
		return (d_options & option) == option;
	}

	@Override
	public int getSetOptions()
	{
		return d_options;
	}

	/**
	 * The parts of this obstruction that the holes remove: for each hole the filter accepts whose bounds
	 * overlap this obstruction's, a copy of this obstruction reduced to the overlap of the two bounds (exact
	 * for blocks) and faced with <tt>insideSurf</tt>, with the hole. Empty if the obstruction does not permit
	 * holes.
	 */
	@Override
	public List<Pair<IObstruction, IHole>> intersectHoles(Supplier<Collection<? extends IHole>> holes,
			Predicate<IHole> filter, Surface insideSurf)
	{
		List<Pair<IObstruction, IHole>> result = new ArrayList<>();
		if (!getOptions(OPTION_PERMIT_HOLE))
		{
			return result;
		}
		AABox bounds = getBounds();
		for (IHole hole : holes.get())
		{
			if (!filter.test(hole))
			{
				continue;
			}
			AABox hbounds = hole.getBounds();
			AABox overlap = new AABox(Math.max(bounds.getMinX(), hbounds.getMinX()),
					Math.max(bounds.getMinY(), hbounds.getMinY()), Math.max(bounds.getMinZ(), hbounds.getMinZ()),
					Math.min(bounds.getMaxX(), hbounds.getMaxX()), Math.min(bounds.getMaxY(), hbounds.getMaxY()),
					Math.min(bounds.getMaxZ(), hbounds.getMaxZ()));
			if (overlap.getWidth() > 0 && overlap.getDepth() > 0 && overlap.getHeight() > 0)
			{
				Obstruction part = clone();
				part.d_surfs = new Surface[] { insideSurf };
				part.setGeom(GeomNodeUtil.newNode(new AABoxGeom(overlap)));
				result.add(new Pair<>(part, hole));
			}
		}
		return result;
	}

	// dependencies: the surfaces, besides the tags and the evacuation mesh

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		deps.add(DLink.WEAK, d_surfs);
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

	/** A surface replaced by none gives its faces the default surface. */
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		if (!(old instanceof Surface) || !Arrays.asList(d_surfs).contains(old))
		{
			return super.taskReplaceDep(old, replacement);
		}
		Surface[] surfs = d_surfs.clone();
		for (int m = 0; m < surfs.length; m++)
		{
			if (surfs[m] == old)
			{
				surfs[m] = (Surface) replacement;
			}
		}
		return new AReplaceRefTask<Surface[]>(d_surfs, surfs)
		{
			@Override
			protected void set(Surface[] obj)
			{
				setSurfaces(obj);
			}
		};
	}

	/** A change of a surface changes how the faces show. */
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		if (Arrays.asList(d_surfs).contains(dep))
		{
			return GeomUtil.taskChanged(this);
		}
		return EmptyTask.INSTANCE;
	}
}
