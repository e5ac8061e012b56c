/*
 * Display manager for raster images: the base class receives the RasterImage type and a default
 * scene provider over the given scene, and this class builds one ImageDisplay per image with the
 * requested visibility and selection.
 */
package evdator.mv.displays;

import melvotra.scene3d.nativebuffered.ModelScene;

import evdator.data.EvdatorData;
import evdator.data.image.RasterImage;
import evdator.mv.ModelView;
import evdator.mv.displays.scenefinders.DefSceneProvider;

public class ImageDispMgr extends AMerlinDispMgr<RasterImage, IMerlinDisplay> {

	public ImageDispMgr(EvdatorData data, ModelView mv, ModelScene scene) {
		super(data, RasterImage.class, new DefSceneProvider(scene));
	}

	@Override
	protected IMerlinDisplay createDisplay(RasterImage obj, boolean isVisible, boolean isSelected) {
		final ImageDisplay id = new ImageDisplay(obj);
		id.setVisible(isVisible);
		id.setSelected(isSelected);
		return id;
	}

}
