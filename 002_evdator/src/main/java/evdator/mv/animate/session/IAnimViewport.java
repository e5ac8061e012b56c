/*
 * Lets an animation session choose the camera it drives and append extra animators to a list the
 * caller supplies.
 */
package evdator.mv.animate.session;

import java.util.List;

import melvotra.animate.IAnimator;
import melvotra.scene3d.nativebuffered.Camera;

import evdator.mv.ModelView;

public interface IAnimViewport {
    public Camera getCamera(ModelView mv);

    public void getAnimators(List<IAnimator> animators, ModelView mv, MVAnimSession session);
}
