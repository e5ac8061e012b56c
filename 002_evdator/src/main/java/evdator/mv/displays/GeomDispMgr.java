package evdator.mv.displays;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.PrimTransformAnim;
import melvotra.scene3d.transformpreview.GeomDispTransformPreview;
import melvotra.scene3d.transformpreview.ITransformPreview;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

import evdator.MerlinPrefs;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.scenefinders.ISceneProvider;
import evdator.util.Dependencies;

/**
 * <p>Display manager encapsulating rules for how to display IGeomSources & what to do
 * when they are changed<br>
 * This class works on the assumptions that:
 * <ul>
 * <li>geometry never changes in a displayed object (outside of the transforms that are applied
 * through the transform preview)</li>
 * <li>we dont need to create new display objects to distinguish between different geometries unless
 * they have different textures</li>
 * </ul>
 * <p>If these change the rules here will have to change
 * 
 * <p>This manages {@link Display}s, which are {@link GeomDisplay} with some additional
 * application level logic
 * @param <T> type of object this display manager handles
 */
public class GeomDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T,GeomDispMgr.Display>
{
	private final ModelView d_mv;
	
	/**
	 * @param data model data
	 * @param mv parent modelview
	 * @param type type of geom source handled
	 * @param sceneFinder tracks what scenes this manager pushes data to
	 */
	public GeomDispMgr(EvdatorData data, ModelView mv, Class<T> type, ISceneProvider<T> sceneFinder)
	{
		super(data,type,sceneFinder);
		d_mv=mv;
	}
	
	public ModelView getMV() {return d_mv;}
	
	@Override
	protected Display createDisplay(T obj, boolean visible, boolean selected)
	{
		// The initial visibility and selection are applied as soon as the display is created.
		Display disp=new Display(d_mv.getDisplayProps(), obj);
		disp.setVisible(visible);
		disp.setSelected(selected);
		return disp;
	}

	/**
	 * {@inheritDoc}
	 * <p>This really needs to be split up into class by class handlers
	 */
	@Override
	public void update(Events events)
	{
		// Base handling runs first, then the pref and material checks below.
		super.update(events);
		
		boolean updateAll=false;
		
		IEventRecord<EvdatorData> mdevts = events.getEvents(EvdatorData.class);
			
			// Toggling edge or face error display rebuilds every display. The material check is
			// then skipped.
			if(mdevts.containsChange(MerlinPrefs.DISPLAY_EDGE_ERROR) ||
				mdevts.containsChange(MerlinPrefs.DISPLAY_FACE_ERROR))
			{
				updateAll=true;
			}
		
		if(updateAll) {updateAll();}
		else
		{
			// Otherwise only displays whose objects reference a changed material are rebuilt.
			IEventRecord<Material> texEvts =events.getEvents(Material.class);
				Set<Material> changedMats =texEvts.getChangedObjs();
			
			if(!changedMats.isEmpty())
			{
				//we could try to do timestamp buffering to store the reference graph and improve speed
				//or just keep a mat.->geom.src graph subsystem going
				//we could change the events scheme to be more fine grained merging change & pre-image

				Set<IMerlinObj> referencingObjs=new LinkedIdentityHashSet<>();
				// The search only covers objects held by this manager that are IMerlinObj. The
				// source of each reference is collected.
				Dependencies.getObjReferences(changedMats, Material.class,
						Filters.accept(theUtil.filter(getObjs(), IMerlinObj.class)), (src,target)->referencingObjs.add(src));
				
				// The result is narrowed to this manager's type and filter, so only managed
				// objects are updated.
				updateDisplays(theUtil.filter(referencingObjs, getType(), getFilter()));
			}
		}
	}
	
	public static class Display extends GeomDisplay implements IMerlinDisplay
	{
		private static final long serialVersionUID = 1L;

		public Display(INativeDisplayProps dispProps, IDisplayableGeomSrc source)
		{
			// A new display starts with the identity transform anim until a preview sets one.
			super(dispProps, source, GeomDispTransformPreview.IDENTITY_ANIM);
		}
	}
	
	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr,
			Collection<? extends T> objs, boolean copyMode)
	{
		// Copy targets that are not GeomDispMgr fall back to the base preview.
		if(!(copyMgr instanceof GeomDispMgr)) {return super.getTransformPreview(copyMgr, objs, copyMode);}
		
		return new GeomDispTransformPreview(this, (GeomDispMgr<T>) copyMgr, objs, copyMode,
				new GeomDispTransformPreview.IAppHook<T, Display>()
				{
					@Override
					public void copyVis(IDisplayMgr<T> srcMgr,
							IDisplayMgr<T> destMgr,
							Collection<Pair<Display, Display>> displays)
					{
						for(Pair<Display, Display> entry: displays)
						{
							// Visibility and selection are copied from the source display (v1) to
							// the destination (v2).
							entry.v2.setVisible(entry.v1.isVisible());
							entry.v2.setSelected(entry.v1.isSelected());
						}
					}

					@Override
					public void hide(IDisplayMgr<T> mgr,
							Collection<? extends Display> cdisps)
					{
							for(Display cdisp: cdisps)
							{
								// Hidden displays are also deselected.
								cdisp.setVisible(false);
								cdisp.setSelected(false);
							}
					}

					@Override
					public Display getDisplay(IDisplayMgr<T> mgr, T obj)
					{
						return ((GeomDispMgr<T>) mgr).getDisplay(obj);
					}

					@Override
					public void setDispAnim(IDisplayMgr<T> mgr,
							Collection<? extends Display> displays,
							Function<Display, PrimTransformAnim> anims)
					{
							for(Display disp: displays)
							{
								// Each display gets its own anim from the supplied function.
								disp.setTransformAnim(anims.apply(disp));
							}
					}

					@Override
					public void transformUpdated(IDisplayMgr<T> mgr) {/*noop - we create no new displays*/}
				});
	}
}
