package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.ModelImage;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.mv.ModelView;
import eltabex.mv.PyroDrawProps;

import melvotra.geometry.AABox;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.Events;

/**
 * Keeps the displays of the model in the scenes of a model view: the geometry of the model objects in the main
 * scene, the meshes, the background images, the cameras and section boxes of the views (outside the scene bounds),
 * the floors and the labels; it owns the display filter of the view. As a display manager of any object it passes
 * each object to the manager of its kind (the handle manipulation uses this).
 */
public class DisplayManager implements IDisplayMgr<Object>
{
	private final PyroMod d_mediator;
	private final ModelView d_mv;

	public final DisplayFilter d_dispFilter;
	/** The model objects with geometry. */
	public final GeomDispMgr<IPyroGeomSrc> d_geomDispMan;
	public final GridDispMgr d_gridDispMan;
	public final GeomDispMgr<Floor> d_floorDispMan;
	public final LabelMgr d_labelMan;
	private final GeomDispMgr<IPyroGeomSrc> d_viewDispMan;
	private final GeomDispMgr<ModelImage> d_imageDispMan;
	private final List<GeomDispMgr<?>> d_managers = new ArrayList<>();

	/**
	 * @param scene the main scene (model objects, meshes).
	 * @param caps the scene of the caps of clipped objects; may be null.
	 * @param patch the scene of the clip patches.
	 * @param background the scene of the background images.
	 * @param gridScene the scene of the drawing grid.
	 * @param noclip what the section boxes do not cut (floors, labels).
	 * @param excludedNoClip what is not cut and not counted in the bounds of the model (cameras, section boxes).
	 */
	public DisplayManager(PyroMod mediator, ModelView mv, ModelScene scene, ModelScene caps, ModelScene patch,
			ModelScene background, ModelScene gridScene, ModelScene noclip, ModelScene excludedNoClip)
	{
		d_mediator = mediator;
		d_mv = mv;
		d_dispFilter = new DisplayFilter(mediator);
		d_geomDispMan = new GeomDispMgr<>(this, IPyroGeomSrc.class,
				o -> !(o instanceof Grid || o instanceof CameraState || o instanceof SectionBox || o instanceof ModelImage), scene,
				o -> List.of(o));
		d_geomDispMan.setRasterSources(o -> List.of(o instanceof FDSObject fo ? new RasterSrc(fo) : o));
		d_gridDispMan = new GridDispMgr(this, scene);
		d_viewDispMan = new GeomDispMgr<>(this, IPyroGeomSrc.class, o -> o instanceof CameraState || o instanceof SectionBox,
				excludedNoClip, o -> List.of(o));
		d_imageDispMan = new GeomDispMgr<>(this, ModelImage.class, o -> o instanceof IDisplayableGeomSrc, background, asSource());
		d_floorDispMan = new GeomDispMgr<>(this, Floor.class, o -> o instanceof IDisplayableGeomSrc, noclip, asSource());
		d_labelMan = new LabelMgr(this, noclip);
		d_managers.addAll(List.of(d_geomDispMan, d_gridDispMan, d_viewDispMan, d_imageDispMan, d_floorDispMan));
	}

	private static <T> Function<T, List<IDisplayableGeomSrc>> asSource()
	{
		return o -> o instanceof IDisplayableGeomSrc d ? List.of(d) : List.of();
	}

	public PyroMod getMediator()
	{
		return d_mediator;
	}

	/** The display properties the displays are built with. */
	public PyroDrawProps getDrawProps()
	{
		return d_mv.getDrawProps();
	}

	/** The meshes shown, whose divisions are drawn merged. */
	public List<Grid> getMergedGrids()
	{
		return d_gridDispMan.getGrids();
	}

	/** Shows everything of the model. */
	public void addAll()
	{
		for (GeomDispMgr<?> mgr : d_managers)
		{
			mgr.addAll(d_mediator);
		}
		d_labelMan.addAll(d_mediator);
	}

	@Override
	public void removeAll()
	{
		for (GeomDispMgr<?> mgr : d_managers)
		{
			mgr.removeAll();
		}
		d_labelMan.removeAll();
	}

	/** Brings the displays up to date with the events of the model. */
	public void processEvents(Events events, EventResult result)
	{
		for (GeomDispMgr<?> mgr : d_managers)
		{
			mgr.processEvents(events);
		}
		d_labelMan.processEvents(events);
	}

	/** Shows the meshes as in the view mode (2D or 3D). */
	public void updateMode(ModelView.IViewMode mode)
	{
		d_gridDispMan.set2D(mode instanceof ModelView.ViewMode2D);
	}

	/** The displays of the objects. */
	public Collection<Object> getDisplayObjs(Collection<? extends IPyroGeomSrc> objs)
	{
		List<Object> disps = new ArrayList<>();
		for (Object obj : objs)
		{
			for (GeomDispMgr<?> mgr : d_managers)
			{
				disps.addAll(mgr.getDisplays(obj));
			}
		}
		return disps;
	}

	// --- as a display manager of any object

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void forEach(Collection<?> objs, java.util.function.BiConsumer<GeomDispMgr, List<Object>> action)
	{
		for (GeomDispMgr<?> mgr : d_managers)
		{
			List<Object> mine = new ArrayList<>();
			for (Object o : objs)
			{
				if (mgr.isManaged(o))
				{
					mine.add(o);
				}
			}
			if (!mine.isEmpty())
			{
				action.accept(mgr, mine);
			}
		}
	}

	@Override
	public void addDisplays(Collection<? extends Object> objs)
	{
		forEach(objs, GeomDispMgr::addDisplays);
	}

	@Override
	public void updateDisplays(Collection<? extends Object> objs)
	{
		forEach(objs, GeomDispMgr::updateDisplays);
	}

	@Override
	public void removeDisplays(Collection<? extends Object> objs)
	{
		forEach(objs, GeomDispMgr::removeDisplays);
	}

	@Override
	public void removeFromScene(Collection<? extends Object> objs)
	{
		forEach(objs, GeomDispMgr::removeFromScene);
	}

	@Override
	public void addToScene(Collection<? extends Object> objs)
	{
		forEach(objs, GeomDispMgr::addToScene);
	}

	@Override
	public void updateVisibility(Collection<? extends Object> objs)
	{
		forEach(objs, GeomDispMgr::updateVisibility);
	}

	/** An FDS object shown as the blocks FDS makes of it (as drawn if it makes none). */
	private final class RasterSrc implements IDisplayableGeomSrc
	{
		private final FDSObject d_obj;

		RasterSrc(FDSObject obj)
		{
			d_obj = obj;
		}

		@Override
		public DisplayGeom getDisplayGeom(IDisplayProps props)
		{
			FDSRasterization raster = getDrawProps().getRasterizer();
			FDSObjectRasterization r = raster == null ? null : raster.rasterize(d_obj);
			return r == null ? d_obj.getDisplayGeom(props) : r.getDisplayGeom();
		}

		@Override
		public boolean isVisible()
		{
			return d_obj.isVisible();
		}

		@Override
		public void setVisible(boolean visible)
		{
			d_obj.setVisible(visible);
		}

		@Override
		public AABox getBounds()
		{
			return d_obj.getBounds();
		}
	}
}
