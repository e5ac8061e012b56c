/*
 * Renders a RasterImage as a native raster object whose only displayable is itself. Update copies
 * the image, the transform and the opacity from the source.
 */
package evdator.mv.displays;

import javax.vecmath.Matrix4d;

import melvotra.image.IImage;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.NativeImageMgr;
import melvotra.scene3d.nativebuffered.RasterObj;

import evdator.data.image.RasterImage;

public class ImageDisplay extends RasterObj implements IMerlinDisplay, IDisplayable {
	private static final long serialVersionUID = 3854716983938938371L;

	private final RasterImage d_bgImage;

	public ImageDisplay(RasterImage bgImage) {
		d_bgImage = bgImage;
		update();
	}

	@Override
	public IDisplayable[] getDisplayObjs() {
		return new IDisplayable[] {this};
	}

	/**
	 * Source image behind the current native image, or null when no native image is set; update
	 * compares against it by identity.
	 */
	private IImage getBaseImg() {
		return getImage() != null ? getImage().getBaseImage() : null;
	}

	@Override
	public void update() {
		if (d_bgImage.getImage() != null) {
			// only reload the native image when the source image has changed
			if (d_bgImage.getImage() != getBaseImg()) {
				setImage(NativeImageMgr.getImage(d_bgImage.getImage()));
			}
		} else {
			// A source without an image clears the native image instead of keeping the previous
			// one.
			setImage(null);
		}

		Matrix4d xform = d_bgImage.getLWXform();
		setTransform(xform);

		setOpacity(d_bgImage.getOpacity());
	}

}
