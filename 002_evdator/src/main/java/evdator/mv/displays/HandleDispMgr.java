/*
 * Displays HandleGroup objects in one given handle scene. Each display is a GeomDispMgr.Display
 * built from the model view's current display properties, with its visibility and selection state
 * set. Handles offer no transform preview.
 */
package evdator.mv.displays;

import java.util.Collection;

import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.manip.HandleGroup;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.transformpreview.EmptyTransformPreview;
import melvotra.scene3d.transformpreview.ITransformPreview;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.mv.displays.scenefinders.DefSceneProvider;

/** Manager for UI handles. */
public class HandleDispMgr extends AMerlinDispMgr<HandleGroup, GeomDispMgr.Display> {
    /**
     * Every handle goes into the single scene passed in.
     */
    public HandleDispMgr(final EvdatorData md, final ModelScene handleScene) {
        super(md, HandleGroup.class, new DefSceneProvider<>(handleScene));
    }
    
    @Override
    protected GeomDispMgr.Display createDisplay(final HandleGroup obj, final boolean visible, final boolean selected) {
    	// Props are read when each display is created, so a later change applies only to displays
    	// created after it.
    	final MerlinDispProps dispProps = EvdatorApp.getApp().getModelView().getDisplayProps();
        final GeomDispMgr.Display disp = new GeomDispMgr.Display(dispProps, obj);
        disp.setVisible(visible);
        disp.setSelected(selected);
        return disp;
    }

	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super HandleGroup> copyMgr, Collection<? extends HandleGroup> objs, boolean copyMode) {
		// Handles are never previewed while being transformed.
		return EmptyTransformPreview.INSTANCE;
	}
}
