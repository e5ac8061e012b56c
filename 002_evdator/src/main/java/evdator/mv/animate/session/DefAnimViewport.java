/*
 * Default viewport for an animation session: it drives the main view's camera and adds no
 * animators of its own.
 */
package evdator.mv.animate.session;

import java.util.List;

import melvotra.animate.IAnimator;
import melvotra.scene3d.nativebuffered.Camera;

import evdator.mv.ModelView;

public class DefAnimViewport implements IAnimViewport {
    @Override
    public Camera getCamera(ModelView mv) {
        return mv.getMainView().getCamera();
    }

    /**
     * Leaves the caller's list exactly as passed in.
     */
    @Override
    public void getAnimators(List<IAnimator> animators, ModelView mv, MVAnimSession session) {}
}
